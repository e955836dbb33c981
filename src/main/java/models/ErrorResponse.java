/*
 * An immutable pair of HTTP status code and message, both set once by the constructor.
 */
package models;

/** Why a request for data failed: the HTTP status (0 when no answer came) and the answer's text. */
public class ErrorResponse {
    private final int statusCode;
    private final String message;

    public ErrorResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
