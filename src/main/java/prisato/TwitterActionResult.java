/*
 * Plain public fields; the tests expect code 0 and a null response when a request fails.
 */
package prisato;

import java.io.Serializable;

/**
 * What a run returns to the engine: the response status and body.
 */
public class TwitterActionResult implements Serializable {
    public int responseCode;
    public String response;
}
