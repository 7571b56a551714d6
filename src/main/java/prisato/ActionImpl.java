/*
 * Holds an action's name and a VariableManager that each action creates for itself and keeps for
 * its whole life. Subclasses widen getHiddenVariableNames by adding their own names to the set it
 * returns.
 */
package prisato;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The base of an action: its name and its own variables.
 */
public class ActionImpl implements Serializable {
    private String name;
    /**
     * Final and made with the action, so getVariableManager always returns this same manager.
     */
    private final VariableManager variableManager = new VariableManager();

    public ActionImpl(FlowChartImpl flowChart, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a new set on each call, which subclasses add their hidden variable names to.
     */
    public Set<String> getHiddenVariableNames() {
        return new HashSet<String>();
    }

    public VariableManager getVariableManager() {
        return variableManager;
    }
}
