/*
 * Sends one HTTP request to a configured Twitter resource URL as a workflow action and returns the
 * status code and body in a TwitterActionResult. All settings live in a single TwitterVariable
 * kept in the action's variable manager under ACTION_VARIABLE. Each setter reads it through
 * getVariable, changes one field and stores it again with putVariable. execute branches on the
 * OAuth flag. Without it, count, page and, for a GET on SEARCH_URL, the search query and extra
 * parameters go to a plain HttpURLConnection. With it, a Scribe OAuth service gets a request
 * token, logs in on the authorize page to scrape the PIN, exchanges it for an access token and
 * sends a signed request, while verify rejects settings that are missing or negative.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.RestActionType;
import flux.StringMapEntry;
import flux.TwitterAction;
import flux.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.StreamUtils;
import org.scribe.utils.URLUtils;

public class TwitterActionImpl extends ActionImpl implements TwitterAction {

    /**
     * Key under which the single TwitterVariable is stored; getHiddenVariableNames adds it to the
     * hidden set.
     */
    private static final String ACTION_VARIABLE = "TWITTER_ACTION_VARIABLE";
    private static final String AUTHORIZE_URL = "https://twitter.com/oauth/authorize";
    /**
     * isSearchRequest compares the resource URL to this exact string, so only an identical URL
     * with GET counts as a search.
     */
    private static final String SEARCH_URL = "http://search.twitter.com/search.json";

    public TwitterActionImpl() {
        // The no-argument form creates its own FlowChartImpl for the action.
        super(new FlowChartImpl(), "Twitter Action");
    }

    public TwitterActionImpl(FlowChartImpl fc, String name) {
        super(fc, name);
    }

    public Set<String> getHiddenVariableNames() {
        // Adds the key to the set the superclass returns and hands that same set back.
        Set<String> set = super.getHiddenVariableNames();
        set.add(ACTION_VARIABLE);
        return set;
    }

    public String getConsumerKey() {
        return getVariable().consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        // Every setter follows the same read, modify, put-back cycle on the one TwitterVariable.
        TwitterVariable var = getVariable();
        var.consumerKey = consumerKey;
        putVariable(var);
    }

    public int getCount() {
        return getVariable().count;
    }

    public void setCount(int count) {
        TwitterVariable var = getVariable();
        var.count = count;
        putVariable(var);
    }

    public int getPage() {
        return getVariable().page;
    }

    public void setPage(int page) {
        TwitterVariable var = getVariable();
        var.page = page;
        putVariable(var);
    }

    public String getConsumerSecret() {
        return getVariable().consumerSecret;
    }

    public Properties getParameters() {
        return getVariable().parameters;
    }

    public void setParameters(Properties parameters) {
        TwitterVariable var = getVariable();
        var.parameters = parameters;
        putVariable(var);
    }

    public StringMapEntry getIndexedParameters(int index) {
        // Indexed access maps a position onto the parameters Properties through
        // BodyPropertiesHelper.
        return BodyPropertiesHelper.getIndexedBodyProperties(index, getVariable().parameters);
    }

    public StringMapEntry[] getIndexedParameters() {
        return BodyPropertiesHelper.getIndexedBodyProperties(getVariable().parameters);
    }

    public void setIndexedParameters(StringMapEntry[] parameters) throws EngineException {
        TwitterVariable var = getVariable();
        BodyPropertiesHelper.setIndexedBodyProperties(parameters, var.parameters);
        putVariable(var);
    }

    public void setIndexedParameters(int index, StringMapEntry parameter) throws EngineException {
        TwitterVariable var = getVariable();
        BodyPropertiesHelper.setIndexedBodyProperties(index, parameter, var.parameters);
        putVariable(var);
    }

    public void setConsumerSecret(String consumerSecret) {
        TwitterVariable var = getVariable();
        var.consumerSecret = consumerSecret;
        putVariable(var);
    }

    public boolean getOAuthEnabled() {
        return getVariable().oAuthEnabled;
    }

    public void setOAuthEnabled(boolean oAuthEnabled) {
        TwitterVariable var = getVariable();
        var.oAuthEnabled = oAuthEnabled;
        putVariable(var);
    }

    public String getSearchQuery() {
        return getVariable().searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        TwitterVariable var = getVariable();
        var.searchQuery = searchQuery;
        putVariable(var);
    }

    public RestActionType getRequestMethod() {
        // valueOf needs the stored string to be an exact constant name; a new TwitterVariable
        // holds "GET".
        return RestActionType.valueOf(getVariable().requestMethod);
    }

    public void setRequestMethod(RestActionType actionType) {
        TwitterVariable var = getVariable();
        // Stored as a string and rebuilt by getRequestMethod with valueOf.
        var.requestMethod = actionType.toString();
        putVariable(var);
    }

    public String getResourceUrl() {
        return getVariable().resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        TwitterVariable var = getVariable();
        var.resourceUrl = resourceUrl;
        putVariable(var);
    }

    public String getUsername() {
        return getVariable().username;
    }

    public void setUsername(String username) {
        TwitterVariable var = getVariable();
        var.username = username;
        putVariable(var);
    }

    public String getPassword() {
        // Returns the encrypted form, or null if no password was ever set; verify relies on this
        // null to detect a missing password.
        Password password = getVariable().password;

        if (password != null) {
            return password.getEncryptedPassword();
        }
        return null;
    }

    public void setPassword(String password) {
        TwitterVariable var = getVariable();
        // A null argument keeps any earlier password, but the variable is still written back.
        if (password != null) {
            var.password = Password.makePassword(password);
        }
        putVariable(var);
    }

    private boolean isSearchRequest() {
        // Both conditions must hold, so a POST to SEARCH_URL is treated as an ordinary request.
        return getResourceUrl().equals(SEARCH_URL) && getRequestMethod().equals(RestActionType.GET);
    }

    public Object execute(FlowContext flowContext) throws Exception {
        TwitterActionResult result;
        if (getOAuthEnabled()) {
            result = processOAuthRequest(flowContext);
        } else {
            Map<String, String> queryParams = new HashMap<String, String>();
            // In this non-OAuth path count is sent as "rpp", while the OAuth path sends it as
            // "count"; zero omits it.
            if (getCount() > 0) {
                queryParams.put("rpp", Integer.toString(getCount()));
            }

            if (getPage() > 0) {
                queryParams.put("page", Integer.toString(getPage()));
            }

            // Only searches add q and the extra parameters. They are put after q, so a parameter
            // named q replaces the search query. Example: count 20, page 2, query "java" gives
            // rpp=20, page=2, q=java.
            if (isSearchRequest()) {
                queryParams.put("q", getSearchQuery());
                for (Map.Entry<Object, Object> entry : getParameters().entrySet()) {
                    queryParams.put((String) entry.getKey(), (String) entry.getValue());
                }
                result = processRequest(flowContext, queryParams);
            } else {
                // A non-search request without OAuth sends only rpp and page and ignores the extra
                // parameters.
                result = processRequest(flowContext, queryParams);
            }
        }
        return result;
    }

    /**
     * Sends queryParams form-encoded in the URL query for GET, else in the request body. Failures
     * are logged rather than thrown, and the caller gets a result whose fields were never set.
     */
    private TwitterActionResult processRequest(FlowContext flowContext, Map<String, String> queryParams)
            throws EngineException {
        Logger log = flowContext.getLogger();

        TwitterActionResult result = new TwitterActionResult();
        HttpURLConnection connection = null;
        try {
            // content is used for logging and, for methods other than GET, as the body; nothing is
            // written when it is null or empty.
            String content = URLUtils.formURLEncodeMap(queryParams);
            // A body would turn a GET into a POST, so a GET carries the parameters in the URL.
            boolean get = getRequestMethod().equals(RestActionType.GET);
            String url = get ? URLUtils.appendParametersToQueryString(getResourceUrl(), queryParams)
                    : getResourceUrl();
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setRequestMethod(getRequestMethod().name());

            log.info("Performing " + getRequestMethod().name() + " operation on " + getResourceUrl());

            if (!StringUtil.isNullOrEmpty(content)) {
                log.info("Encoded query params : " + content);

                if (!get) {
                    // Content-Length is taken from the same default-charset bytes written next, so
                    // the header and the body agree.
                    connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(content.getBytes());
                }
            }

            connection.connect();
            int code = connection.getResponseCode();
            log.info("Response status : " + code);
            // For an error status HttpURLConnection's getInputStream throws, so the code is logged
            // but never copied into result.
            String body = StreamUtils.getStreamContents(connection.getInputStream());

            result.responseCode = code;
            result.response = body;

        } catch (Exception e) {
            log.severe("Failed to process request. " + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on success and on failure, closing the connection that was opened.
                connection.disconnect();
            }
        }

        return result;
    }

    // Obtains the verifier PIN by submitting the user's credentials to the authorize page,
    // then sends the signed request.
    private TwitterActionResult processOAuthRequest(FlowContext flowContext) throws EngineException {
        Logger log = flowContext.getLogger();

        // getRequestToken contacts the service outside the try, so its failures leave this method
        // unchanged.
        OAuthService service = new ServiceBuilder().provider(TwitterApi.class).apiKey(getConsumerKey())
                .apiSecret(getConsumerSecret()).build();
        Token requestToken = service.getRequestToken();

        String oauthToken = requestToken.getToken();

        TwitterActionResult result = new TwitterActionResult();
        HttpURLConnection connection = null;
        try {
            Map<String, String> bodyParams = new HashMap<String, String>();
            // This map first serves as the query string of the authorize GET; it is replaced for
            // the POST.
            bodyParams.put("oauth_token", oauthToken);

            // First step: GET the authorize page for this token to read the form's authenticity
            // token, which the login POST below needs. The token goes in the URL query.
            connection = (HttpURLConnection) (new URL(URLUtils.appendParametersToQueryString(AUTHORIZE_URL,
                    bodyParams)).openConnection());
            connection.setRequestMethod(Verb.GET.name());

            connection.connect();
            int code = connection.getResponseCode();
            log.info("Authorize GET Response code : " + code);
            String body = StreamUtils.getStreamContents(connection.getInputStream());
            log.finest("Authorize POST Response body : " + body);
            String authenticityToken = getAuthenticityTokenFromTwitterResponse(body);

            if (StringUtil.isNullOrEmpty(authenticityToken)) {
                throw new EngineException("Error authorizing consumer.");
            }

            // The GET connection is closed before the POST reuses the same variable.
            connection.disconnect();
            connection = (HttpURLConnection) (new URL(AUTHORIZE_URL).openConnection());
            connection.setRequestMethod(Verb.POST.name());

            bodyParams = new HashMap<String, String>();
            bodyParams.put("authenticity_token", authenticityToken);
            bodyParams.put("oauth_token", oauthToken);
            // The stored Password yields the clear text that the login form needs.
            String password = getVariable().password.getClearTextPassword();
            bodyParams.put("session[password]", password);
            bodyParams.put("session[username_or_email]", getUsername());

            // Four fields go form-encoded in the POST body: the scraped token, the OAuth token and
            // the credentials.
            String content = URLUtils.formURLEncodeMap(bodyParams);

            connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
            connection.setDoOutput(true);
            connection.getOutputStream().write(content.getBytes());

            connection.connect();
            code = connection.getResponseCode();
            log.info("Authorize POST Response code : " + code);
            body = StreamUtils.getStreamContents(connection.getInputStream());
            log.finest("Authorize POST Response body : " + body);
            // The PIN scraped from the login reply becomes the OAuth verifier for the access-token
            // exchange.
            String pin = getPinFromTwitterResponse(body, log);

            Verifier verifier = new Verifier(pin);
            Token accessToken = service.getAccessToken(requestToken, verifier);

            String endpoint = null;
            Map<String, String> queryParams = null;
            // For GET the parameters, count and page are appended to the URL after "?". Example:
            // count 50, page 0, no parameters gives resourceUrl?count=50. With none of them set
            // the bare URL is used.
            if (getRequestMethod().equals(RestActionType.GET)) {
                queryParams = new HashMap<String, String>();
                for (Map.Entry<Object, Object> entry : getParameters().entrySet()) {
                    queryParams.put((String) entry.getKey(), (String) entry.getValue());
                }
                if (getCount() > 0) {
                    queryParams.put("count", Integer.toString(getCount()));
                }
                if (getPage() > 0) {
                    queryParams.put("page", Integer.toString(getPage()));
                }
                if (queryParams.size() > 0) {
                    endpoint = getResourceUrl() + "?" + URLUtils.formURLEncodeMap(queryParams);
                } else {
                    endpoint = getResourceUrl();
                }
            } else if (getRequestMethod().equals(RestActionType.POST)) {
                queryParams = new HashMap<String, String>();
                for (Map.Entry<Object, Object> entry : getParameters().entrySet()) {
                    queryParams.put((String) entry.getKey(), (String) entry.getValue());
                }
                // For POST the parameters reach the request only through the body params added
                // below.
                endpoint = getResourceUrl();
            }

            OAuthRequest request = new OAuthRequest(Verb.valueOf(getRequestMethod().name()), endpoint);
            // The same map is copied into the OAuth request's body params for both GET and POST.
            request.getBodyParams().putAll(queryParams);
            // The access token from the PIN exchange signs the request before it is sent.
            service.signRequest(accessToken, request);
            log.info("Performing " + getRequestMethod().name() + " operation on " + endpoint);
            Response response = request.send();
            log.info("Response status : " + response.getCode());
            result.responseCode = response.getCode();
            result.response = response.getBody();

        } catch (IOException e) {
            throw new EngineException("Error opening connection. Reason: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Takes the value of the first input in a form inside div.clearfix, or null with no such input.
     */
    private String getAuthenticityTokenFromTwitterResponse(String html) {
        Document document = Jsoup.parse(html, "UTF-8");

        Element element = document.body();
        // In jsoup, input:eq(0) matches inputs that are their parent's first child element, and
        // first() keeps the earliest in document order.
        element = element.select("div.clearfix").select("form input:eq(0)").first();
        return element == null ? null : element.attr("value");
    }

    private String getPinFromTwitterResponse(String html, Logger log) throws EngineException {
        Document document = Jsoup.parse(html, "UTF-8");

        Element element = document.body();
        // The whole page text is logged at info level before the PIN lookup.
        log.info("Response from Twitter : " + element.text());
        try {
            // A missing div.message-content or #oauth_pin gives null; that NullPointerException
            // is turned into an EngineException.
            element = element.select("div.message-content").first().getElementById("oauth_pin");
            // The PIN is the text content of the oauth_pin element.
            return element.text();
        } catch (NullPointerException e) {
            throw new EngineException("Error retrieving consumer PIN.");
        }
    }

    public void verify() throws EngineException {
        if (StringUtil.isNullOrEmpty(getRequestMethod().name())) {
            throw new EngineException(
                    "Expected \"Request method\" to be non-null or non-empty, but it was null or empty.");
        }
        // Negative values are rejected; zero is allowed and means the parameter is left out.
        if (getPage() < 0 || getCount() < 0) {
            throw new EngineException("Invalid page number or count.");
        }
        if (StringUtil.isNullOrEmpty(getResourceUrl())) {
            throw new EngineException(
                    "Expected \"Resource URL\" to be non-null or non-empty, but it was null or empty.");
        }
        // A search query is required only when isSearchRequest holds.
        if (isSearchRequest() && StringUtil.isNullOrEmpty(getSearchQuery())) {
            throw new EngineException(
                    "Expected \"Search query\" to be non-null or non-empty, but it was null or empty.");
        }
        // Consumer key, consumer secret, username and password are demanded only when OAuth is on;
        // the password check uses the encrypted form from getPassword.
        if (getOAuthEnabled()) {
            if (StringUtil.isNullOrEmpty(getConsumerKey())) {
                throw new EngineException(
                        "Expected \"Consumer Key\" to be non-null or non-empty, but it was null or empty.");
            }
            if (StringUtil.isNullOrEmpty(getConsumerSecret())) {
                throw new EngineException(
                        "Expected \"Consumer Secret\" to be non-null or non-empty, but it was null or empty.");
            }
            if (StringUtil.isNullOrEmpty(getUsername())) {
                throw new EngineException(
                        "Expected \"Username\" to be non-null or non-empty, but it was null or empty.");
            }
            if (StringUtil.isNullOrEmpty(getPassword())) {
                throw new EngineException(
                        "Expected \"Password\" to be non-null or non-empty, but it was null or empty.");
            }
        }
    }

    private TwitterVariable getVariable() {
        // Creates a default TwitterVariable on first access, so getters never find the key
        // missing.
        if (!getVariableManager().contains(ACTION_VARIABLE)) {
            getVariableManager().put(ACTION_VARIABLE, new TwitterVariable());
        }
        return (TwitterVariable) getVariableManager().get(ACTION_VARIABLE);
    }

    private void putVariable(TwitterVariable var) {
        // Every setter ends here, replacing the stored entry under ACTION_VARIABLE with the
        // changed object.
        getVariableManager().put(ACTION_VARIABLE, var);
    }
}
