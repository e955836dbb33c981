/*
 * Holds one server reply as an immutable pair of body text and status code. The two-string
 * constructor keeps the body and takes AppUtils.DEFAULT_RESPONSE_CODE as its status.
 */
package network;

import utils.AppUtils;

/** What the server answered: the body as text and the HTTP status. */
public class ApiResponse {
    private final String body;
    private final int statusCode;

    public ApiResponse(String body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    /** A placeholder for an answer not (yet) received: status 0; the text only names the failure. */
    public ApiResponse(String body, String failure) {
        this(body, AppUtils.DEFAULT_RESPONSE_CODE);
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
