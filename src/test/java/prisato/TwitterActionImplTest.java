/*
 * Checks TwitterActionImpl without a network. It tests that the setters store every setting in one
 * hidden TwitterVariable, that the password is stored encrypted, and that parameters follow the
 * sorted-index rules of BodyPropertiesHelper. It also tests that verify reports failures in a
 * fixed order with exact messages, and that the BeanInfo found by the Introspector describes every
 * property for the designer.
 */
package prisato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flux.EngineException;
import flux.RestActionType;
import flux.StringMapEntry;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Settings, verify and designer metadata, as the engine and its designer use them.
 */
public class TwitterActionImplTest {
    /**
     * Only a GET on exactly this URL requires a search query; see the last verify test.
     */
    private static final String SEARCH_URL = "http://search.twitter.com/search.json";

    /**
     * JUnit makes a new test instance for each test method, so every test starts from a fresh
     * action.
     */
    private final TwitterActionImpl action = new TwitterActionImpl();

    /**
     * The cast assumes that the value stored under this name is a TwitterVariable; an absent
     * variable gives null.
     */
    private TwitterVariable variable() {
        return (TwitterVariable) action.getVariableManager().get("TWITTER_ACTION_VARIABLE");
    }

    @Test
    public void settingsLiveInOneHiddenTwitterVariable() throws Exception {
        action.setConsumerKey("key");
        action.setConsumerSecret("secret");
        action.setSearchQuery("java");
        action.setOAuthEnabled(true);
        action.setRequestMethod(RestActionType.POST);
        action.setResourceUrl("http://api.twitter.com/1/statuses/update.json");
        action.setCount(5);
        action.setPage(2);
        action.setUsername("alice");
        action.setParameters(new Properties());
        action.setIndexedParameters(new StringMapEntry[] { new StringMapEntry("status", "hi") });

        TwitterVariable variable = variable();
        // The request method is stored as the constant's name, a String, while getRequestMethod
        // still returns the enum constant.
        assertEquals(Arrays.asList("key", "secret", "java", true, "POST",
                "http://api.twitter.com/1/statuses/update.json", 5, 2, "alice", "hi"),
                Arrays.asList(variable.consumerKey, variable.consumerSecret, variable.searchQuery,
                        variable.oAuthEnabled, variable.requestMethod, variable.resourceUrl, variable.count,
                        variable.page, variable.username, variable.parameters.getProperty("status")));
        assertEquals(RestActionType.POST, action.getRequestMethod());
        assertTrue(action.getHiddenVariableNames().contains("TWITTER_ACTION_VARIABLE"));
    }

    @Test
    public void passwordIsKeptEncryptedAndNullKeepsTheEarlierOne() {
        // A new action has no password, so the getter gives null.
        assertNull(action.getPassword());
        action.setPassword("s3cret");
        String encrypted = action.getPassword();
        assertFalse(encrypted.contains("s3cret"));

        // Null means keep the stored password, so the encrypted form stays exactly the same and
        // still decrypts to the earlier clear text.
        action.setPassword(null);
        assertEquals(encrypted, action.getPassword());
        assertEquals("s3cret", variable().password.getClearTextPassword());
    }

    @Test
    public void parametersAreReadAndWrittenWholeOrByIndex() throws Exception {
        action.setIndexedParameters(new StringMapEntry[] { new StringMapEntry("until", "2"),
                new StringMapEntry("lang", "en") });
        // Indexes follow the sorted keys, so lang, although written second, is at index 0.
        assertEquals("lang", action.getIndexedParameters(0).getKey());

        // Index 1 replaces until, and index 2, equal to the length, appends; the sorted result is
        // geocode, lang, q.
        action.setIndexedParameters(1, new StringMapEntry("geocode", "3"));
        action.setIndexedParameters(2, new StringMapEntry("q", "4"));
        assertArrayEquals(new String[] { "geocode=3", "lang=en", "q=4" }, Arrays.stream(action.getIndexedParameters())
                .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray());

        // 4 is past the append position 3, -1 is negative, and a null value is refused; each
        // attempt leaves the three parameters unchanged.
        assertNotStored(4, new StringMapEntry("e", "5"));
        assertNotStored(-1, new StringMapEntry("e", "5"));
        assertNotStored(0, new StringMapEntry("e", null));
        try {
            // The valid x entry is not stored either, because the whole array is checked before
            // anything is replaced.
            action.setIndexedParameters(new StringMapEntry[] { new StringMapEntry("x", "1"), null });
            fail();
        } catch (EngineException expected) {
            assertEquals(3, action.getParameters().size());
        }
    }

    private void assertNotStored(int index, StringMapEntry entry) {
        try {
            action.setIndexedParameters(index, entry);
            fail("stored " + index);
        } catch (EngineException expected) {
            assertEquals(3, action.getParameters().size());
        }
    }

    /**
     * The checks run in this order: count and page, where only negative values fail; then resource
     * URL; then search query, which is required here even with no request method set; then, with
     * OAuth on, consumer key, secret, username and password.
     */
    @Test
    public void verifyReportsTheFirstFailureInOrder() throws Exception {
        action.setCount(-1);
        assertVerifyFails("Invalid page number or count.");
        action.setCount(0);
        action.setPage(-1);
        assertVerifyFails("Invalid page number or count.");
        action.setPage(0);
        assertVerifyFails("Expected \"Resource URL\" to be non-null or non-empty, but it was null or empty.");
        action.setResourceUrl(SEARCH_URL);
        assertVerifyFails("Expected \"Search query\" to be non-null or non-empty, but it was null or empty.");
        action.setSearchQuery("java");
        // With OAuth off, a URL and a query are enough to pass.
        action.verify();

        action.setOAuthEnabled(true);
        assertVerifyFails("Expected \"Consumer Key\" to be non-null or non-empty, but it was null or empty.");
        action.setConsumerKey("key");
        assertVerifyFails("Expected \"Consumer Secret\" to be non-null or non-empty, but it was null or empty.");
        action.setConsumerSecret("secret");
        assertVerifyFails("Expected \"Username\" to be non-null or non-empty, but it was null or empty.");
        action.setUsername("alice");
        assertVerifyFails("Expected \"Password\" to be non-null or non-empty, but it was null or empty.");
        action.setPassword("s3cret");
        action.verify();
    }

    @Test
    public void searchQueryIsRequiredOnlyForGetOnTheExactSearchUrl() throws Exception {
        // A trailing slash makes the URL differ from the search URL, so no query is needed; a POST
        // on the exact URL needs none either.
        action.setResourceUrl(SEARCH_URL + "/");
        action.verify();
        action.setResourceUrl(SEARCH_URL);
        action.setRequestMethod(RestActionType.POST);
        action.verify();
    }

    private void assertVerifyFails(String message) {
        try {
            action.verify();
            fail("verify passed, expected: " + message);
        } catch (EngineException e) {
            // Messages are compared exactly, so changing a display name inside a message breaks
            // these tests.
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void designerReadsTheBeanInfo() throws Exception {
        // The Introspector finds TwitterActionImplBeanInfo by its name, which is the bean class
        // name plus BeanInfo.
        BeanInfo info = Introspector.getBeanInfo(TwitterActionImpl.class);
        BeanDescriptor bean = info.getBeanDescriptor();
        assertEquals("Twitter Action", bean.getDisplayName());
        assertEquals("Performs Twitter search or any other Twitter API requests.", bean.getShortDescription());
        assertEquals(ActionImplBeanInfo.NOTIFICATION, bean.getValue("category"));
        // Color icons exist in 16- and 32-pixel widths; no monochrome icon is given.
        assertEquals(16, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_16x16)).getIconWidth());
        assertEquals(32, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_32x32)).getIconWidth());
        assertNull(info.getIcon(BeanInfo.ICON_MONO_16x16));

        PropertyDescriptor[] properties = info.getPropertyDescriptors();
        // The sort casts the order attribute to Integer, so every descriptor needs one. name, with
        // order 0, comes first, and password, with order 20, comes last.
        Arrays.sort(properties, Comparator.comparing(property -> (Integer) property.getValue("order")));
        assertEquals(Arrays.asList("name", "consumerKey", "consumerSecret", "searchQuery", "oAuthEnabled",
                "requestMethod", "resourceUrl", "count", "page", "indexedParameters", "username", "password"),
                Arrays.stream(properties).map(PropertyDescriptor::getName).collect(Collectors.toList()));
        assertEquals(20, properties[11].getValue("order"));
        for (PropertyDescriptor property : properties) {
            // Every property, the indexed one included, needs a setter found from its getter name.
            // Only password carries the password flag.
            assertNotNull(property.getName(), property.getWriteMethod());
            assertEquals(property.getName().equals("password"), Boolean.TRUE.equals(property.getValue("password")));
        }
        // After the sort, index 5 is requestMethod, whose editor lists the constant names.
        assertEquals(RestActionTypeEditor.class, properties[5].getPropertyEditorClass());

        BeanDescriptor given = new BeanDescriptor(TwitterActionImpl.class);
        // When built on a given descriptor, the BeanInfo sets the category but leaves the display
        // name at its default, the simple class name.
        new TwitterActionImplBeanInfo(given);
        assertEquals("TwitterActionImpl", given.getDisplayName());
        assertEquals(ActionImplBeanInfo.NOTIFICATION, given.getValue("category"));
    }
}
