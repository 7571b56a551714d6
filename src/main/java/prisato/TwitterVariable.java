/*
 * Serializable settings of one Twitter action, stored whole in the variable manager; defaults are
 * GET, OAuth off, zero page and count, and empty parameters.
 */
package prisato;

import java.io.Serializable;
import java.util.Properties;

public class TwitterVariable implements Serializable {
    public String consumerKey;
    public String consumerSecret;
    public boolean oAuthEnabled = false;
    public String requestMethod = "GET";
    public String resourceUrl;
    public String searchQuery;
    public String username;
    public Password password;
    public int page;
    public int count;
    public Properties parameters = new Properties();
}
