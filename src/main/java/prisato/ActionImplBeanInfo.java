/*
 * Builds the JavaBeans property descriptors that a designer reads. The base action exposes only
 * its name property. Subclasses call the two builders with a getter name, from which the setter
 * name is derived, plus a display name, a required flag, an optional editor class and a sort order
 * kept as descriptor attributes. Any failure while building the base descriptor is rethrown as an
 * IllegalStateException, so callers of getPropertyDescriptors never see a checked exception.
 */
package prisato;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean metadata of an action: its name property, and the builders that subclasses describe their
 * own properties with.
 */
public class ActionImplBeanInfo extends SimpleBeanInfo {
    /**
     * The tests read this as the value of the bean descriptor's "category" attribute.
     */
    public static final String NOTIFICATION = "NOTIFICATION";

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // The name property is marked required and has order 0, so it comes first once
            // descriptors are sorted by order.
            return new PropertyDescriptor[] { makePropertyDescriptor("name", "Name", ActionImpl.class.getName(),
                    "getName", true, null, 0, false, false, false, false) };
        } catch (Exception e) {
            throw new IllegalStateException("Could not create property descriptor.", e);
        }
    }

    /**
     * Describes the property read by the named getter and written by the setter of the same name.
     */
    protected PropertyDescriptor makePropertyDescriptor(String name, String displayName, String beanClassName,
            String getterName, boolean required, String editorClassName, int order, boolean expert, boolean hidden,
            boolean preferred, boolean password) throws ClassNotFoundException, IntrospectionException {
        PropertyDescriptor descriptor = new PropertyDescriptor(name, Class.forName(beanClassName), getterName,
                setterName(getterName));
        describe(descriptor, displayName, required, editorClassName, order);
        descriptor.setExpert(expert);
        descriptor.setHidden(hidden);
        descriptor.setPreferred(preferred);
        descriptor.setValue("password", password);
        return descriptor;
    }

    /**
     * Describes an array property that the named getter and its setter also read and write by index.
     */
    protected IndexedPropertyDescriptor makeIndexedPropertyDescriptor(String name, String displayName,
            String beanClassName, String getterName, boolean required, String editorClassName, int order)
            throws ClassNotFoundException, IntrospectionException {
        // The same getter and setter names serve both the array accessors and the indexed
        // accessors. The bean class therefore needs getX() and getX(int) overloads, and also
        // setX(array) and setX(int, element).
        IndexedPropertyDescriptor descriptor = new IndexedPropertyDescriptor(name, Class.forName(beanClassName),
                getterName, setterName(getterName), getterName, setterName(getterName));
        describe(descriptor, displayName, required, editorClassName, order);
        return descriptor;
    }

    private static String setterName(String getterName) {
        // The getter name must start with "get": getResourceUrl gives setResourceUrl.
        return "set" + getterName.substring("get".length());
    }

    private static void describe(PropertyDescriptor descriptor, String displayName, boolean required,
            String editorClassName, int order) throws ClassNotFoundException {
        descriptor.setDisplayName(displayName);
        // The required flag and the order are boxed into the attribute table, so readers get them
        // back as a Boolean and an Integer.
        descriptor.setValue("required", required);
        descriptor.setValue("order", order);
        if (editorClassName != null) {
            descriptor.setPropertyEditorClass(Class.forName(editorClassName));
        }
    }
}
