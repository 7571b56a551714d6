/*
 * Sends real requests from TwitterActionImpl to an in-process TwitterStandIn server, which the JVM
 * reaches by routing all HTTP and HTTPS through it as a proxy. One server serves every test in the
 * class, so statuses posted by one test stay for the others. The assertions pick pages so that any
 * test order gives the same result. Each run calls verify and then execute, in that order.
 */
package prisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flux.EngineException;
import flux.RestActionType;
import flux.StringMapEntry;
import flux.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import twitter.TwitterStandIn;

/**
 * Runs the action against the Twitter stand-in, reached through the JVM's proxy settings.
 */
public class TwitterActionRunTest {
    /**
     * Real host names are used because the server answers by Host header and path, not by address.
     */
    private static final String SEARCH_URL = "http://search.twitter.com/search.json";
    private static final String UPDATE_URL = "http://api.twitter.com/1/statuses/update.json";
    private static final String TIMELINE_URL = "http://api.twitter.com/1/statuses/user_timeline.json";

    private static TwitterStandIn twitter;

    /**
     * Collects info lines as they are and severe lines with a SEVERE prefix; finest lines are
     * dropped.
     */
    private final List<String> log = new ArrayList<>();
    private final Logger logger = new Logger() {
        public void info(String message) {
            log.add(message);
        }

        public void severe(String message) {
            log.add("SEVERE " + message);
        }

        public void finest(String message) {
        }
    };

    @BeforeClass
    public static void startTwitter() throws Exception {
        // Port 0 lets the system pick free ports; the single account is given as name:password.
        twitter = new TwitterStandIn(0, 0, "alice:wonderland");
        // These settings apply to the whole JVM. The trust store settings must be in place before
        // the first HTTPS connection, because the default SSL context reads them only once.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(twitter.httpProxyPort()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(twitter.httpsProxyPort()));
        System.setProperty("javax.net.ssl.trustStore", "stubs/twitter.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopTwitter() throws Exception {
        twitter.stop();
    }

    private static TwitterActionImpl action(RestActionType method, String url, String... parameters)
            throws EngineException {
        TwitterActionImpl action = new TwitterActionImpl();
        action.setRequestMethod(method);
        action.setResourceUrl(url);
        for (String parameter : parameters) {
            // The limit of 2 keeps any later "=" inside the value. Writing at index
            // getIndexedParameters().length is the append case of setIndexedParameters.
            String[] nameAndValue = parameter.split("=", 2);
            action.setIndexedParameters(action.getIndexedParameters().length,
                    new StringMapEntry(nameAndValue[0], nameAndValue[1]));
        }
        return action;
    }

    private static TwitterActionImpl signedIn(String password, RestActionType method, String url,
            String... parameters) throws EngineException {
        TwitterActionImpl action = action(method, url, parameters);
        action.setOAuthEnabled(true);
        action.setConsumerKey("key");
        action.setConsumerSecret("secret");
        action.setUsername("alice");
        action.setPassword(password);
        return action;
    }

    private TwitterActionResult run(TwitterActionImpl action) throws Exception {
        action.verify();
        // FlowContext has one method, so a lambda that returns the test logger serves as the
        // context.
        return (TwitterActionResult) action.execute(() -> logger);
    }

    @Test
    public void searchSendsQueryCountPageAndParameters() throws Exception {
        // Both statuses match KIWI without regard to case. Newest first, they are "second Kiwi"
        // and "first kiwi", so page 2 with a size of 1 is "first kiwi".
        run(signedIn("wonderland", RestActionType.POST, UPDATE_URL, "status=first kiwi"));
        run(signedIn("wonderland", RestActionType.POST, UPDATE_URL, "status=second Kiwi"));

        TwitterActionImpl search = action(RestActionType.GET, SEARCH_URL);
        search.setSearchQuery("KIWI");
        search.setCount(1);
        search.setPage(2);
        TwitterActionResult result = run(search);
        assertEquals(200, result.responseCode);
        assertTrue(result.response, result.response.matches(
                "\\{\"query\":\"KIWI\",\"page\":2,\"results\":\\[\\{\"id\":\\d+,\"user\":\"alice\",\"text\":\"first kiwi\"}]}"));

        // Once a q parameter is sent as well, the search finds nothing, so that value, not KIWI,
        // reaches the server as q.
        search.setIndexedParameters(0, new StringMapEntry("q", "nothing like it"));
        assertTrue(run(search).response.contains("\"results\":[]"));
    }

    @Test
    public void plainRequestSendsOnlyCountAndPageAndLogsFailures() throws Exception {
        // With a URL that is not exactly the search URL, neither the search query nor the q
        // parameter is sent: the server echoes an empty query, and page 3 in the reply shows that
        // page is still sent.
        TwitterActionImpl plain = action(RestActionType.GET, SEARCH_URL + "?src=plain", "q=kiwi");
        plain.setSearchQuery("kiwi");
        plain.setCount(1);
        plain.setPage(3);
        TwitterActionResult result = run(plain);
        assertEquals(200, result.responseCode);
        assertTrue(result.response, result.response.startsWith("{\"query\":\"\",\"page\":3,"));

        // The 404 leaves code 0 and a null response; the status is logged as info, and a severe
        // line ends the log.
        result = run(action(RestActionType.GET, "http://api.twitter.com/1/unknown.json"));
        assertEquals(0, result.responseCode);
        assertNull(result.response);
        assertTrue(log.toString(), log.contains("Response status : 404"));
        assertTrue(log.get(log.size() - 1).startsWith("SEVERE Failed to process request."));
    }

    @Test
    public void oAuthPostsAndReadsTheTimeline() throws Exception {
        TwitterActionResult posted = run(signedIn("wonderland", RestActionType.POST, UPDATE_URL, "status=hello"));
        assertEquals(200, posted.responseCode);
        // The update call answers with the stored status, so its JSON ends with the user and the
        // text.
        assertTrue(posted.response, posted.response.endsWith("\"user\":\"alice\",\"text\":\"hello\"}"));
        run(signedIn("wonderland", RestActionType.POST, UPDATE_URL, "status=world"));

        TwitterActionImpl timeline = signedIn("wonderland", RestActionType.GET, TIMELINE_URL);
        timeline.setCount(1);
        timeline.setPage(2);
        // The timeline is a GET with count and page added to the URL. Newest first, page 2 of size
        // 1 is the user's second-newest status, hello, whichever test ran first.
        TwitterActionResult result = run(timeline);
        assertEquals(200, result.responseCode);
        assertTrue(log.contains("Performing GET operation on " + TIMELINE_URL + "?count=1&page=2"));
        assertTrue(result.response, result.response.matches("\\[\\{\"id\":\\d+,\"user\":\"alice\",\"text\":\"hello\"}]"));

        try {
            // A wrong password gets no PIN from the sign-in page, and the action reports this as
            // an EngineException.
            run(signedIn("wrong", RestActionType.GET, TIMELINE_URL));
            fail();
        } catch (EngineException e) {
            assertEquals("Error retrieving consumer PIN.", e.getMessage());
        }
    }
}
