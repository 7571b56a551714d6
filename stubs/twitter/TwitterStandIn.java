/*
 * Stand-in for the parts of the Twitter service that prisato.TwitterActionImpl calls; it is not
 * Twitter. It is reached as a proxy through the JVM's own settings: plain HTTP proxy requests on one
 * port (http.proxyHost/Port), CONNECT tunnels on the other (https.proxyHost/Port) to an HTTPS server
 * whose certificate for twitter.com is in stubs/twitter.p12, which the client takes as its
 * javax.net.ssl.trustStore (password changeit). Sign-in is a plain stand-in: OAuth signatures are
 * not checked, tokens and passwords are. Statuses live in memory.
 *
 * Usage: TwitterStandIn HTTP_PROXY_PORT HTTPS_PROXY_PORT NAME:PASSWORD...
 */
package twitter;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterStandIn {
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> authenticityTokens = new HashSet<>();
    /** Request token to {user, PIN} once the user signed in, to an empty array before. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private final Map<String, String> accessTokenUsers = new HashMap<>();
    /** {user, text}, oldest first; a status's id is its place in the list, counted from 1. */
    private final List<String[]> statuses = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;

    private record Reply(int status, String type, String body) {
    }

    private interface IoTask {
        void run() throws IOException;
    }

    public static void main(String[] args) throws Exception {
        String[] accounts = Arrays.copyOfRange(args, 2, args.length);
        TwitterStandIn standIn = new TwitterStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), accounts);
        System.out.println("Twitter stand-in: HTTP proxy on port " + standIn.httpProxyPort() + ", HTTPS proxy on port "
                + standIn.httpsProxyPort());
    }

    /** Port 0 takes a free port. */
    public TwitterStandIn(int httpProxyPort, int httpsProxyPort, String... accounts) throws Exception {
        for (String account : accounts) {
            String[] nameAndPassword = account.split(":", 2);
            passwords.put(nameAndPassword[0], nameAndPassword[1]);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpProxyPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/twitter.p12"), KEY_STORE_PASSWORD), KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.start();
        }
        tunnel = new ServerSocket(httpsProxyPort, 50, loopback);
        daemon(() -> {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            }
        });
    }

    public int httpProxyPort() {
        return http.getAddress().getPort();
    }

    public int httpsProxyPort() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        tunnel.close();
        http.stop(0);
        https.stop(0);
    }

    private static void daemon(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // The peer or the stand-in closed the connection.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers CONNECT, whatever host it names, and pipes the tunnel to the HTTPS server. */
    private void connect(Socket client) throws IOException {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int lastFour = 0; lastFour != 0x0d0a0d0a;) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                lastFour = lastFour << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            daemon(() -> {
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
            });
            server.getInputStream().transferTo(client.getOutputStream());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        Map<String, String> oauth = new HashMap<>();
        // Only oauth_token and oauth_verifier are read from the Authorization header, and the
        // signature is never checked, unlike Twitter, which refuses any request whose OAuth
        // signature does not verify.
        Matcher header = OAUTH_PARAMETER.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        while (header.find()) {
            oauth.put(header.group(1), URLDecoder.decode(header.group(2), UTF_8));
        }
        Reply reply = reply(exchange.getRequestMethod(), host + exchange.getRequestURI().getPath(), params, oauth);
        byte[] body = reply.body().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                params.put(URLDecoder.decode(nameAndValue[0], UTF_8), URLDecoder.decode(nameAndValue[1], UTF_8));
            }
        }
        return params;
    }

    private synchronized Reply reply(String method, String target, Map<String, String> params,
            Map<String, String> oauth) {
        switch (target) {
        case "search.twitter.com/search.json":
            if (!method.equals("GET")) {
                return new Reply(405, "text/plain", "Search takes GET.");
            }
            String query = params.getOrDefault("q", "");
            // A status matches if its text contains the query as a substring, ignoring case;
            // Twitter's search instead reads the query as words and operators.
            List<String> found = page(status -> status[1].toLowerCase().contains(query.toLowerCase()),
                    params.getOrDefault("rpp", "15"), params);
            return new Reply(200, "application/json", "{\"query\":" + quote(query) + ",\"page\":"
                    + params.getOrDefault("page", "1") + ",\"results\":" + found + "}");
        case "api.twitter.com/oauth/request_token":
            String requestToken = token();
            requestTokens.put(requestToken, new String[0]);
            return new Reply(200, FORM, "oauth_token=" + requestToken + "&oauth_token_secret=" + token()
                    + "&oauth_callback_confirmed=true");
        case "twitter.com/oauth/authorize":
            return authorize(method, params.get("oauth_token"), params);
        case "api.twitter.com/oauth/access_token":
            String[] signedIn = requestTokens.getOrDefault(oauth.get("oauth_token"), new String[0]);
            if (signedIn.length == 0 || !signedIn[1].equals(oauth.get("oauth_verifier"))) {
                return new Reply(401, "text/plain", "Invalid request token or verifier.");
            }
            requestTokens.remove(oauth.get("oauth_token"));
            String accessToken = token();
            accessTokenUsers.put(accessToken, signedIn[0]);
            return new Reply(200, FORM, "oauth_token=" + accessToken + "&oauth_token_secret=" + token()
                    + "&screen_name=" + signedIn[0]);
        case "api.twitter.com/1/statuses/update.json":
        case "api.twitter.com/1/statuses/user_timeline.json":
            String user = accessTokenUsers.get(oauth.get("oauth_token"));
            if (user == null) {
                return new Reply(401, "text/plain", "Invalid or expired token.");
            }
            if (target.endsWith("user_timeline.json")) {
                return new Reply(200, "application/json", page(status -> status[0].equals(user),
                        params.getOrDefault("count", "20"), params).toString());
            }
            if (params.get("status") == null) {
                return new Reply(403, "text/plain", "Missing status.");
            }
            // A repeated text is stored again here, whereas Twitter refuses a status that
            // duplicates a recent one from the same user.
            statuses.add(new String[] { user, params.get("status") });
            return new Reply(200, "application/json", status(statuses.size()));
        default:
            return new Reply(404, "text/plain", "Not found: " + target);
        }
    }

    /** GET: the sign-in page. POST: the PIN once the authenticity token and the user's password are right. */
    private Reply authorize(String method, String requestToken, Map<String, String> params) {
        if (!requestTokens.containsKey(requestToken)) {
            return new Reply(401, "text/plain", "Invalid request token.");
        }
        if (method.equals("GET")) {
            String authenticityToken = token();
            authenticityTokens.add(authenticityToken);
            return new Reply(200, "text/html", "<html><body><div class=\"clearfix\"><form method=\"post\">"
                    + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + authenticityToken + "\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + requestToken + "\">"
                    + "<input name=\"session[username_or_email]\"><input type=\"password\" name=\"session[password]\">"
                    + "</form></div></body></html>");
        }
        String user = params.get("session[username_or_email]");
        String password = passwords.get(user);
        if (password != null && password.equals(params.get("session[password]"))
                && authenticityTokens.remove(params.get("authenticity_token"))) {
            String pin = String.format("%07d", random.nextInt(10_000_000));
            requestTokens.put(requestToken, new String[] { user, pin });
            return new Reply(200, "text/html", "<html><body><div class=\"message-content\"><h2>Access granted."
                    + "</h2><p>Your PIN: <code id=\"oauth_pin\">" + pin + "</code></p></div></body></html>");
        }
        return new Reply(200, "text/html", "<html><body><p>Wrong user name or password.</p></body></html>");
    }

    /** The statuses that match, newest first, as JSON objects: page "page" (from 1) of perPage. */
    private List<String> page(Predicate<String[]> matches, String perPage, Map<String, String> params) {
        List<String> found = new ArrayList<>();
        for (int id = statuses.size(); id > 0; id--) {
            if (matches.test(statuses.get(id - 1))) {
                found.add(status(id));
            }
        }
        int count = Integer.parseInt(perPage);
        int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * count;
        return found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String status(int id) {
        String[] status = statuses.get(id - 1);
        return "{\"id\":" + id + ",\"user\":" + quote(status[0]) + ",\"text\":" + quote(status[1]) + "}";
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
        }
        return json.append('"').toString();
    }
}
