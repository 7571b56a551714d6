/*
 * A thin wrapper over a HashMap. put replaces any earlier value, and get gives null both for a
 * missing name and for a stored null, which contains tells apart. Serializing the manager needs
 * serializable values.
 */
package prisato;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An action's own variables, by name.
 */
public class VariableManager implements Serializable {
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public boolean contains(String name) {
        return variables.containsKey(name);
    }

    public Object get(String name) {
        return variables.get(name);
    }

    public void put(String name, Object value) {
        variables.put(name, value);
    }
}
