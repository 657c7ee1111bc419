/*
 * Stand-in for Play 2.1/2.2's Scala WS client (play.api.libs.ws.WS), which no registry here
 * serves: only the calls this project makes, doing real HTTP with the JDK's client.
 */
package play.api.libs.ws;

import akka.dispatch.Futures;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import scala.concurrent.Future;
import scala.concurrent.Promise;

public class WS {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    /**
     * Sends the request; the future completes with the response of any status, or fails when no
     * response came.
     */
    public static Future<Response> execute(String method, String url, String contentType, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        final Promise<Response> promise = Futures.promise();
        CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).whenComplete((response, failure) -> {
            if (failure != null) {
                promise.failure(failure);
            } else {
                promise.success(new Response(response.statusCode(), response.body()));
            }
        });
        return promise.future();
    }

    public static class WSRequestHolder {
        private final String url;

        WSRequestHolder(String url) {
            this.url = url;
        }

        public Future<Response> get() {
            return execute("GET", url, null, null);
        }
    }
}
