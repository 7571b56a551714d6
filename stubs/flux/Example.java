/*
 * Does the engine's part, as one short example; it is not the engine. It creates a
 * TwitterActionImpl, sets each NAME=VALUE argument through the property descriptors of its BeanInfo
 * as the designer would (p.NAME=VALUE arguments become the parameters), verifies the action, runs it
 * with a logger that prints to the console and prints the result.
 */
package flux;

import flux.logging.Logger;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prisato.TwitterActionImpl;
import prisato.TwitterActionResult;

public class Example {
    public static void main(String[] args) throws Exception {
        TwitterActionImpl action = new TwitterActionImpl();
        Map<String, PropertyDescriptor> properties = new HashMap<>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(TwitterActionImpl.class).getPropertyDescriptors()) {
            properties.put(property.getName(), property);
        }
        List<StringMapEntry> parameters = new ArrayList<>();
        for (String arg : args) {
            String[] nameAndValue = arg.split("=", 2);
            if (nameAndValue[0].startsWith("p.")) {
                parameters.add(new StringMapEntry(nameAndValue[0].substring(2), nameAndValue[1]));
                continue;
            }
            PropertyDescriptor property = properties.get(nameAndValue[0]);
            PropertyEditor editor = property.createPropertyEditor(action);
            if (editor == null) {
                editor = PropertyEditorManager.findEditor(property.getPropertyType());
            }
            editor.setAsText(nameAndValue[1]);
            property.getWriteMethod().invoke(action, editor.getValue());
        }
        properties.get("indexedParameters").getWriteMethod().invoke(action,
                (Object) parameters.toArray(new StringMapEntry[0]));

        try {
            action.verify();
        } catch (EngineException e) {
            System.out.println("Verify failed: " + e.getMessage());
            System.exit(1);
        }
        Logger console = new Logger() {
            public void info(String message) {
                System.out.println("INFO: " + message);
            }

            public void severe(String message) {
                System.out.println("SEVERE: " + message);
            }

            public void finest(String message) {
                System.out.println("FINEST: " + message);
            }
        };
        TwitterActionResult result = (TwitterActionResult) action.execute(() -> console);
        System.out.println("Response code: " + result.responseCode);
        System.out.println("Response: " + result.response);
    }
}
