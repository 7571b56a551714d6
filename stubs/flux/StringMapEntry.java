/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux;

import java.io.Serializable;

/**
 * One key/value pair of Strings.
 */
public class StringMapEntry implements Serializable {
    private final String key;
    private final String value;

    public StringMapEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
