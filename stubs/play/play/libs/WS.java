/*
 * Stand-in for Play 2.1/2.2's Java WS client (play.libs.WS), which no registry here serves: only
 * the POST this project makes, sent through the Scala stand-in's JDK client.
 */
package play.libs;

import akka.dispatch.Mapper;
import akka.dispatch.ExecutionContexts;

import scala.concurrent.Future;

public class WS {

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    public static class WSRequestHolder {
        private final String url;
        private String contentType;

        WSRequestHolder(String url) {
            this.url = url;
        }

        public WSRequestHolder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public F.Promise<Response> post(String body) {
            return new F.Promise<Response>(play.api.libs.ws.WS.execute("POST", url, contentType, body)
                    .map(new Mapper<play.api.libs.ws.Response, Response>() {
                        public Response apply(play.api.libs.ws.Response response) {
                            return new Response(response);
                        }
                    }, ExecutionContexts.global()));
        }
    }

    public static class Response {
        private final play.api.libs.ws.Response response;

        Response(play.api.libs.ws.Response response) {
            this.response = response;
        }

        public int getStatus() {
            return response.status();
        }

        public String getBody() {
            return response.body();
        }
    }
}
