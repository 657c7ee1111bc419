/*
 * Stand-in for Play 2.1/2.2's play.libs.F: only the promise that wraps a Scala future.
 */
package play.libs;

import scala.concurrent.Future;

public class F {
    public static class Promise<A> {
        private final Future<A> wrapped;

        public Promise(Future<A> wrapped) {
            this.wrapped = wrapped;
        }

        public Future<A> getWrappedPromise() {
            return wrapped;
        }
    }
}
