/*
 * Treats a Properties object as a list of name/value pairs, where a pair's position is the rank of
 * its name in sorted order, rebuilt on every call. An index read takes one element of that sorted
 * array. An index write reads the array, changes one slot and writes the whole list back, so a new
 * name can end up at a different index from the one it was written at.
 */
package prisato;

import flux.EngineException;
import flux.StringMapEntry;

import java.util.Arrays;
import java.util.Properties;

/**
 * Maps parameters Properties to StringMapEntry values by index, in the order of their sorted keys.
 */
public class BodyPropertiesHelper {

    public static StringMapEntry getIndexedBodyProperties(int index, Properties properties) {
        // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
        return getIndexedBodyProperties(properties)[index];
    }

    public static StringMapEntry[] getIndexedBodyProperties(Properties properties) {
        return properties.stringPropertyNames().stream().sorted()
                .map(key -> new StringMapEntry(key, properties.getProperty(key))).toArray(StringMapEntry[]::new);
    }

    /**
     * Replaces all the properties with the entries; nothing changes when one cannot be stored.
     */
    public static void setIndexedBodyProperties(StringMapEntry[] entries, Properties properties)
            throws EngineException {
        Properties updated = new Properties();
        // Entries that share a key leave one property holding the later entry's value. An empty
        // array leaves no properties.
        for (StringMapEntry entry : entries) {
            put(entry, updated);
        }
        // The old properties are cleared only after every entry has passed put, so a null entry,
        // key or value leaves them as they were.
        properties.clear();
        properties.putAll(updated);
    }

    /**
     * Replaces the entry at the index, or adds one when the index is the number of entries.
     */
    public static void setIndexedBodyProperties(int index, StringMapEntry entry, Properties properties)
            throws EngineException {
        StringMapEntry[] entries = getIndexedBodyProperties(properties);
        if (index < 0 || index > entries.length) {
            throw new EngineException("Invalid parameter index " + index + ".");
        }
        // An index equal to the length grows the array by one. For example, with keys lang and
        // until, writing geocode at index 1 gives lang, geocode, which is stored back and then
        // reads as geocode, lang.
        StringMapEntry[] updated = Arrays.copyOf(entries, Math.max(entries.length, index + 1));
        updated[index] = entry;
        setIndexedBodyProperties(updated, properties);
    }

    private static void put(StringMapEntry entry, Properties properties) throws EngineException {
        if (entry == null || entry.getKey() == null || entry.getValue() == null) {
            throw new EngineException("A parameter needs a name and a value.");
        }
        properties.setProperty(entry.getKey(), entry.getValue());
    }
}
