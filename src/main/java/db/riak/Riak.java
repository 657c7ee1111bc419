/*
 * Keeps process-wide Riak state: an HTTP client used only to create buckets, a protocol-buffers
 * client handed to data-access code, the execution context for futures, and a database name
 * prefixed onto every bucket. initialize must run first, then addEntityClass for each entity
 * class, because getFinalBucketName and getConflictResolver reject any class whose bucket is not
 * in bucketMap, and only addEntityClass fills it. Final bucket names are the database name, a dash
 * and the annotation's bucketName, so database "prod" with bucket "users" gives "prod-users".
 */
package db.riak;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.cap.DefaultRetrier;
import com.basho.riak.client.raw.http.HTTPClientConfig;
import com.basho.riak.client.raw.pbc.PBClientConfig;

import exceptions.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

/**
 * Static holder for the two Riak clients, the execution context and the per-bucket registries.
 * Every accessor calls isInitialized first, so initialize must run once before anything else. The
 * maps are shared by all callers; the one filled on request threads is a ConcurrentHashMap.
 */
public class Riak {

    private final static Logger logger = LoggerFactory.getLogger(Riak.class);
    private static final String CONFLICT_RESOLVER_CLASS_END = "ConflictResolver";

    private static IRiakClient httpClient = null;
    private static IRiakClient pbClient = null;
    private static ExecutionContext executionContext = null;


    /**
     * MAX_CONNECTIONS caps the HTTP client, the two pool sizes configure the protocol-buffers
     * client, and MAX_ATTEMPTS is the retry count for bucket creation.
     */
    private static final int MAX_CONNECTIONS = 50;
    private static final int INITIAL_POOL_SIZE = 5;
    private static final int POOL_SIZE = 50;
    private static final int MAX_ATTEMPTS = 3;


    /**
     * Keys are final bucket names, written only after a bucket was created; callers test for
     * presence, and the stored value is always true.
     */
    private static HashMap<String, Boolean> bucketMap = new HashMap<>();
    /**
     * Filled as a side effect of getFinalBucketName, so a name not yet resolved in this process
     * has no entry here.
     */
    private static Map<String, Class> finalBucketNamesByClassMap = new ConcurrentHashMap<>();
    /**
     * Holds a resolver only for classes whose annotation sets allowSiblings, so lookups for other
     * classes yield null.
     */
    private static HashMap<Class, ConflictResolver> conflictResolverMap = new HashMap<>();
    private static String databaseName;

    /**
     * Throws ServiceException unless initialize completed; databaseName is assigned last there, so
     * a failure while building either client leaves this check failing.
     */
    public static void isInitialized() {
        if (httpClient == null || pbClient == null || executionContext == null || databaseName == null || databaseName.isEmpty()) {
            throw new ServiceException("Riak has not been initialized correctly", null);
        }
    }

    /**
     * The context is stored before the clients are built, and any Throwable during client creation
     * is rethrown wrapped in ServiceException.
     */
    public static void initialize(String name, ExecutionContext context) {

        logger.info("Initialize Riak with databaseName : " + name);
        executionContext = context;

        try {
            final HTTPClientConfig httpClientConfig = new HTTPClientConfig.Builder().withMaxConnections(MAX_CONNECTIONS).build();
            httpClient = RiakFactory.newClient(httpClientConfig);

            final PBClientConfig pbClientConfig = new PBClientConfig.Builder().withInitialPoolSize(INITIAL_POOL_SIZE).withPoolSize(POOL_SIZE).build();
            pbClient = RiakFactory.newClient(pbClientConfig);

            databaseName = name;

        } catch (Throwable throwable) {
            throw new ServiceException("Riak has not been initialized correctly", throwable, null);
        }
    }

    /**
     * Shuts both clients down but resets no field, so isInitialized still passes afterwards.
     */
    public static void tearDown() {
        logger.info("Riak tearDown");

        isInitialized();

        httpClient.shutdown();
        pbClient.shutdown();
    }

    public static <T> String getFinalBucketName(Class<T> clazz) {

        isInitialized();

        if ((clazz.getAnnotation(RiakEntity.class)) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        String finalBucketName = databaseName + "-" + bucketName;

        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        // Each call overwrites the entry, so if two classes share a bucketName the name maps to
        // whichever was resolved last.
        finalBucketNamesByClassMap.put(finalBucketName, clazz);

        return finalBucketName;
    }

    /**
     * Returns null for a name never passed through getFinalBucketName.
     */
    public static Class getClassByFinalBucketName(String finalBucketName) {

        isInitialized();

        return finalBucketNamesByClassMap.get(finalBucketName);

    }

    /**
     * Runs the same checks as getFinalBucketName without recording anything, and returns null for
     * classes registered with allowSiblings false.
     */
    protected static <T> ConflictResolver<T> getConflictResolver(Class<T> clazz) {
        isInitialized();

        if ((clazz.getAnnotation(RiakEntity.class)) == null)
            throw new ServiceException(clazz.getName() + " is not the Entity", null);

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        String finalBucketName = databaseName + "-" + bucketName;

        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        return conflictResolverMap.get(clazz);
    }

    /**
     * Registers one entity class: reads its annotation, clamps the quorums, loads its conflict
     * resolver when siblings are allowed, creates the bucket over the HTTP client, and only then
     * marks the bucket usable.
     */
    public static <T> void addEntityClass(Class<T> clazz) {

        logger.info("Add entity class : " + clazz.getName());

        isInitialized();

        if ((clazz.getAnnotation(RiakEntity.class)) == null)
            throw new ServiceException(clazz.getName() + " is not the Entity", null);

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        boolean allowSiblings = clazz.getAnnotation(RiakEntity.class).allowSiblings();
        boolean lastWriteWins = clazz.getAnnotation(RiakEntity.class).lastWriteWins();
        int r = clazz.getAnnotation(RiakEntity.class).R();
        int w = clazz.getAnnotation(RiakEntity.class).W();
        int n = clazz.getAnnotation(RiakEntity.class).N();

        // read/write quorums cannot exceed the replica count
        if (r > n || w > n) {
            // Both values are reset together: R=2, W=4, N=3 yields R=3 and W=3, so R rises even
            // though only W was too large.
            r = n;
            w = n;
        }

        if (allowSiblings) {
            // the resolver is expected to be named after the entity class with a "ConflictResolver" suffix
            String conflictResolverClassName = clazz.getName() + CONFLICT_RESOLVER_CLASS_END;
            // The resolver class needs a no-argument constructor; a missing class, a failed
            // construction or a class that is not a ConflictResolver all end in ServiceException
            // before any bucket is created.
            try {
                @SuppressWarnings({"unchecked"})
                final ConflictResolver resolverIml = (ConflictResolver) Class.forName(conflictResolverClassName).newInstance();
                conflictResolverMap.put(clazz, resolverIml);
            } catch (Exception e) {
                throw new ServiceException("Unable to create bucket with conflict resolver : " + conflictResolverClassName, e, null);
            }
        }

        String finalBucketName = databaseName + "-" + bucketName;

        logger.info("Creating bucket with finalBucketName : " + finalBucketName);

        try {

            // Bucket creation is retried up to MAX_ATTEMPTS times through the client's retrier; a
            // final RiakException becomes ServiceException.
            httpClient.createBucket(finalBucketName)
                    .allowSiblings(allowSiblings)
                    .lastWriteWins(lastWriteWins)
                    .disableSearch()
                    .r(r).w(w).nVal(n)
                    .lazyLoadBucketProperties()
                    .withRetrier(DefaultRetrier.attempts(MAX_ATTEMPTS))
                    .execute();


        } catch (RiakException e) {
            throw new ServiceException("Unable to create bucket with finalName : " + finalBucketName, e, null);
        }

        // Reached only when creation succeeded, so a class whose bucket failed stays rejected by
        // getFinalBucketName.
        bucketMap.put(finalBucketName, true);
    }

    public static IRiakClient httpClient() {

        isInitialized();

        return httpClient;

    }

    /**
     * This is the client RiakCommon uses for every fetch, store, delete and index query.
     */
    public static IRiakClient pbcClient() {

        isInitialized();

        return pbClient;

    }

    public static ExecutionContext getExecutionContext() {

        isInitialized();

        return executionContext;

    }
}
