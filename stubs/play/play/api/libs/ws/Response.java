/*
 * Stand-in for Play 2.1/2.2's play.api.libs.ws.Response: the status and body of an answer.
 */
package play.api.libs.ws;

public class Response {
    private final int status;
    private final String body;

    public Response(int status, String body) {
        // Redirects are not followed here, unlike Play's WS, which follows them by default.
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }
}
