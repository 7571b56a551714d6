/*
 * Offers the RestActionType constant names as tags and turns a chosen name back into its constant.
 * The inherited getAsText gives the name back.
 */
package prisato;

import flux.RestActionType;

import java.beans.PropertyEditorSupport;
import java.util.Arrays;

/**
 * Edits a RestActionType by its name.
 */
public class RestActionTypeEditor extends PropertyEditorSupport {
    public String[] getTags() {
        return Arrays.stream(RestActionType.values()).map(Enum::name).toArray(String[]::new);
    }

    public void setAsText(String text) {
        // valueOf is exact and case-sensitive: an unknown name throws IllegalArgumentException and
        // null throws NullPointerException.
        setValue(RestActionType.valueOf(text));
    }
}
