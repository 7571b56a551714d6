/*
 * Describes TwitterActionImpl to JavaBeans tooling: display name, description, category, lazily
 * loaded icons, and property descriptors appended after the parent's in a fixed order starting at
 * 10.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class TwitterActionImplBeanInfo extends ActionImplBeanInfo {
    private Image smallImage;
    private Image bigImage;
    /**
     * Targets TwitterActionImpl by default; the one-argument constructor replaces it with the
     * descriptor it is given.
     */
    protected BeanDescriptor bd = new BeanDescriptor(TwitterActionImpl.class);

    public TwitterActionImplBeanInfo(BeanDescriptor bd) {
        // Uses the given descriptor as is and only sets its category, leaving its name and
        // description untouched.
        this.bd = bd;
        setCategory(bd, NOTIFICATION);
    }

    public TwitterActionImplBeanInfo() {
        bd.setDisplayName("Twitter Action");
        bd.setShortDescription("Performs Twitter search or any other Twitter API requests.");
        setCategory(bd, NOTIFICATION);
    }

    public Image getIcon(int type) {
        // Only the 16x16 and 32x32 color icons exist; every other type, mono included, returns
        // null.
        if (type == BeanInfo.ICON_COLOR_16x16) {
            return getSmallImage();
        } else if (type == BeanInfo.ICON_COLOR_32x32) {
            return getBigImage();
        }

        return null;
    }

    private Image getSmallImage() {
        // Loaded on first request and cached in the field for later calls.
        if (smallImage == null) {
            smallImage = loadImage("/TwitterActionImpl_small.png");
        }

        return smallImage;
    }

    private Image getBigImage() {
        if (bigImage == null) {
            bigImage = loadImage("/TwitterActionImpl_big.png");
        }

        return bigImage;
    }

    public BeanDescriptor getBeanDescriptor() {
        return bd;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super
                .getPropertyDescriptors()));

        try {
            // Orders run from 10 upward: consumerKey 10 through username 19, and password 20,
            // which uses order without incrementing since it is last.
            int order = 10;

            descriptors.add(makePropertyDescriptor("consumerKey", "Consumer Key", TwitterActionImpl.class.getName(),
                    "getConsumerKey", false, null, order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("consumerSecret", "Consumer Secret",
                    TwitterActionImpl.class.getName(), "getConsumerSecret", false, null, order++, false, false, false,
                    false));

            descriptors.add(makePropertyDescriptor("searchQuery", "Search query", TwitterActionImpl.class.getName(),
                    "getSearchQuery", false, null, order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("oAuthEnabled", "Enable OAuth", TwitterActionImpl.class.getName(),
                    "getOAuthEnabled", false, null, order++, false, false, false, false));

            // Request method is the only property given a custom editor, named by class.
            descriptors.add(makePropertyDescriptor("requestMethod", "Request Method", TwitterActionImpl.class.getName(),
                    "getRequestMethod", true, "prisato.RestActionTypeEditor", order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("resourceUrl", "Resource URL", TwitterActionImpl.class.getName(),
                    "getResourceUrl", true, null, order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("count", "Count", TwitterActionImpl.class.getName(), "getCount",
                    false, null, order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("page", "Page", TwitterActionImpl.class.getName(), "getPage", false,
                    null, order++, false, false, false, false));

            descriptors.add(makeIndexedPropertyDescriptor("indexedParameters", "Parameters",
                    TwitterActionImpl.class.getName(), "getIndexedParameters", false, null, order++));

            descriptors.add(makePropertyDescriptor("username", "Username", TwitterActionImpl.class.getName(),
                    "getUsername", false, null, order++, false, false, false, false));

            descriptors.add(makePropertyDescriptor("password", "Password", TwitterActionImpl.class.getName(),
                    "getPassword", false, null, order, false, false, false, true));

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not create property descriptor.");
        }
        return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);

    }

    public void setCategory(BeanDescriptor beanDescriptor, String category) {
        // The category is stored as a named value under "category" on the descriptor.
        beanDescriptor.setValue("category", category);
    }
}
