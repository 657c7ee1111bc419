package support;

import akka.dispatch.ExecutionContexts;

import db.DatabaseManager;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Starts the library once a JVM on the stand-ins that ./run.sh starts.
 */
public class TestDatabase {

    // The library blocks inside its futures, so the pool grows as needed and never starves.
    public static final ExecutionContext CONTEXT = ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool());

    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started;

    /**
     * The backend must be set as a system property before initialize; later calls are ignored even
     * when they name a different backend.
     */
    public static synchronized void start(String backend) {
        if (!started) {
            System.setProperty(DatabaseManager.BACKEND_SETTING, backend);
            DatabaseManager.initialize("test", "US_EAST_1", 3, CONTEXT);
            started = true;
        }
    }

    public static <T> T await(Future<T> future) throws Exception {
        // Waits 60 seconds at most, and a timeout or a failed future throws here.
        return Await.result(future, Duration.create(60, TimeUnit.SECONDS));
    }
}
