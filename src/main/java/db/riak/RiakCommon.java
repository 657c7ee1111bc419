/*
 * Data-access helpers for classes annotated with RiakEntity. Each public future-returning method
 * runs its synchronous counterpart on Riak's execution context. The synchronous methods resolve
 * the bucket name through Riak, fetch the bucket over the protocol-buffers client, run one
 * operation, and rethrow any failure as ServiceException carrying the token's account id, while a
 * JAMon monitor times the call and is stopped in finally. Conflict resolvers are applied to
 * fetches and stores only when Riak holds one for the class. Link walking reads the account links
 * of a Level3DNAAccountEntity and multi-fetches the linked level 1 and level 2 accounts.
 */
package db.riak;

import akka.dispatch.Futures;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.query.MultiFetchFuture;
import com.basho.riak.client.query.StreamingOperation;
import com.basho.riak.client.query.indexes.BinIndex;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public  class RiakCommon {

    public static <T> Future<Void> deleteEntity(final T entity, final Token token) {

        // Riak.getExecutionContext() is evaluated on the calling thread, so an uninitialized Riak
        // throws here directly instead of producing a failed future; the same holds for every
        // future-returning method below.
        return Futures.future(new Callable<Void>() {
            public Void call() throws Exception {
                deleteEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    private static <T> void  deleteEntitySync(T entity, Token token) {
        Monitor monitor  = MonitorFactory.start("DB: RiakCommon.deleteEntitySync : " + entity.getClass().getName());
        try {
            if (entity == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            String finalBucketName = Riak.getFinalBucketName(entity.getClass());


            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName)
                    .lazyLoadBucketProperties()
                    .execute();

            // The key to delete is taken from the entity object itself, since no separate key is
            // passed.
            bucket.delete(entity).execute();

        }  catch (Throwable throwable) {
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }

    }

    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, final Token token){

        return Futures.future(new Callable<T>() {
            public T call() throws Exception {
                return fetchEntityByIdSync(id, clazz, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * The result holds one element per stored object, in the order the futures come back; an id
     * that is not stored is left out. f.get() blocks on each future in turn, and the first failure
     * aborts the whole batch.
     */
    private static <T> List<T> multiFetchSync(Set<String> ids, Class<T> clazz, final Token token) {
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.multiFetchSync : " + clazz.getName());
        List<T> resultList = new ArrayList<>();

        try {
            String finalBucketName = Riak.getFinalBucketName(clazz);
            // Null for classes registered without allowSiblings, which selects the plain
            // multiFetch branch below.
            ConflictResolver conflictResolver = Riak.getConflictResolver(clazz);

            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName)
                    .lazyLoadBucketProperties()
                    .execute();

            List<MultiFetchFuture<T>> futures = null;
            if (conflictResolver == null) {
                futures = bucket.multiFetch(Lists.newArrayList(ids), clazz).execute();
            } else {
                futures = bucket.multiFetch(Lists.newArrayList(ids), clazz).withResolver(conflictResolver).execute();
            }
            for (MultiFetchFuture<T> f : futures) {
                T entity = f.get();
                if (entity != null) resultList.add(entity);
            }
            return resultList;
        }  catch (Throwable throwable) {
            throw new ServiceException("Error during multy fetching " + clazz.getName(), throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Requires a non-empty id, a class and a token, and is also called directly by the link walk.
     * The bucket is fetched before the resolver is looked up, and a resolver, when present,
     * decides among sibling values on read.
     */
    public static <T> T fetchEntityByIdSync(String id, Class<T> clazz, Token token) {
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.fetchEntityByIdSync : " + clazz.getName());
        try {
            if (id  == null || id.isEmpty() || clazz == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            String finalBucketName = Riak.getFinalBucketName(clazz);

            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName)
                    .lazyLoadBucketProperties()
                    .execute();

            ConflictResolver conflictResolver = Riak.getConflictResolver(clazz);

            if (conflictResolver == null) {
                T result = bucket.fetch(id, clazz).execute();
                return result;
            }

            // The resolver is a raw type, so the fetched value comes back unchecked and needs this
            // cast.
            T result = (T) bucket.fetch(id, clazz).withResolver(conflictResolver).execute();
            return result;
        } catch (Throwable throwable) {
            throw new ServiceException("Error during fetching " + clazz.getName(), throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }
    }

    public static <T> Future<Void> storeEntity(final T entity, final Token token){

        return Futures.future(new Callable<Void>() {
            public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Stores the entity in its class's bucket; the resolver branch is chosen per class exactly as
     * in fetchEntityByIdSync.
     */
    public static <T> void storeEntitySync(T entity, Token token) {
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.storeEntitySync : " + entity.getClass().getName());
        try {
            if (entity == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            String finalBucketName = Riak.getFinalBucketName(entity.getClass());

            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName)
                    .lazyLoadBucketProperties()
                    .execute();

            ConflictResolver conflictResolver = Riak.getConflictResolver(entity.getClass());

            if (conflictResolver == null) {
                // Without a resolver the write asks for no body back, since nothing would consume
                // it.
                bucket.store(entity)
                        .returnBody(false)
                        .execute();
            } else {
                // With a resolver the stored value is returned so the resolver can run over what
                // Riak now holds for the key.
                bucket.store(entity)
                        .returnBody(true)
                        .withResolver(conflictResolver)
                        .execute();
            }
        }  catch (Throwable throwable) {
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }

    }

    public static Future<Map<String, Object>> linkWalk(final String fromEntityId, final Class fromClazz, final Class targetClazz, final String tag,
                                                       final Token token){

        return Futures.future(new Callable<Map<String, Object>>() {
            public Map<String, Object> call() throws Exception {
                return linkWalkSync(fromEntityId, fromClazz, targetClazz, tag, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Loads the DNA entity, then fetches linked accounts chosen by tag: null or "_" fetches both
     * levels, a LEVEL_1_ACCOUNTS or LEVEL_2_ACCOUNTS tag fetches only that level, and any other
     * tag fetches nothing. The returned map always holds the same three lists, possibly empty;
     * with tag LEVEL_1_ACCOUNTS, for example, the Facebook and Vkontakte lists stay empty.
     */
    private static Map<String, Object> linkWalkWithMultiFetchSync(String fromEntityId, String tag, Token token) {
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.linkWalkWithMultiFetchSync fromClazz : " + Level3DNAAccountEntity.class.getName() + " tag : " + tag);
        Map<String, Object> result = new HashMap<>();
        try {
            Level3DNAAccountEntity dnaAccountEntity = fetchEntityByIdSync(fromEntityId, Level3DNAAccountEntity.class, token);
            Map<String, Set<String>> accountLinks =  dnaAccountEntity.getAccountLinks();

            List<Level1AccountEntity> level1AccountEntities = new ArrayList<Level1AccountEntity>();
            List<Level2AccountEntity> level2AccountEntitiesVK = new ArrayList<Level2AccountEntity>();
            List<Level2AccountEntity> level2AccountEntitiesFb = new ArrayList<Level2AccountEntity>();

            if (tag == null || tag.equals("_") || tag.equals(Tags.LEVEL_1_ACCOUNTS.name())) {
                Set<String> level1_ids = accountLinks.get(Tags.LEVEL_1_ACCOUNTS.name());
                // A missing or empty id set skips the multi-fetch entirely instead of querying
                // with no keys.
                if (level1_ids != null && !level1_ids.isEmpty()) {
                    level1AccountEntities.addAll(multiFetchSync(level1_ids, Level1AccountEntity.class, token));
                }
            }

            if (tag == null || tag.equals("_") || tag.equals(Tags.LEVEL_2_ACCOUNTS.name())) {
                Set<String> level2_ids = accountLinks.get(Tags.LEVEL_2_ACCOUNTS.name());
                if (level2_ids != null && !level2_ids.isEmpty()) {
                    List<Level2AccountEntity> mixedList = multiFetchSync(level2_ids, Level2AccountEntity.class, token);
                    // Level 2 accounts are split by social network name; an account whose network
                    // is neither Facebook nor Vkontakte appears in no list.
                    for (Level2AccountEntity each : mixedList) {
                        if (each.getSocialNetworkName().equals(SocialNetworks.Facebook.name())) {
                            level2AccountEntitiesFb.add(each);
                        } else if (each.getSocialNetworkName().equals(SocialNetworks.Vkontakte.name())) {
                            level2AccountEntitiesVK.add(each);
                        }
                    }

                }
            }

            // Level 1 accounts are keyed by the entity's ACCOUNT_PREFIX constant, while level 2
            // lists are keyed by network name.
            result.put(Level1AccountEntity.ACCOUNT_PREFIX, level1AccountEntities);
            result.put(SocialNetworks.Facebook.name(), level2AccountEntitiesFb);
            result.put(SocialNetworks.Vkontakte.name(), level2AccountEntitiesVK);

            return result;

        } catch (Throwable throwable) {
            throw new ServiceException("Error during linkWalkWithMultiFetchSync from : " + Level3DNAAccountEntity.class.getName() + " by tag : " + tag, throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Validates its arguments, then delegates; targetClazz may be null and is shown as "null" in
     * the monitor label.
     */
    public static Map<String, Object> linkWalkSync(String fromEntityId, Class fromClazz, Class targetClazz, String tag, Token token){
        String targetClassName = targetClazz != null ? targetClazz.getName(): "null";
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.linkWalkSync fromClazz : " + fromClazz.getName() + ": targetClazz : " + targetClassName + " tag : " + tag);

        String finalFromBucketName = null;
        String finalTargetBucketName = null;

        try {
            if (fromEntityId == null || fromEntityId.isEmpty() || fromClazz == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            // links are resolved through the account links of the DNA entity, whatever the target class
            return linkWalkWithMultiFetchSync(fromEntityId, tag, token);
        } catch (Throwable throwable) {
            // A failure inside the delegate already arrives as ServiceException, so it ends up as
            // the cause of this second ServiceException.
            throw new ServiceException("Error during link walking from : " + finalFromBucketName  + " to : " + finalTargetBucketName , throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Returns the keys, not the objects, whose binary index indexName equals indexValue. An empty
     * index name is rejected, but an empty value passes and is queried as is.
     */
    private static List<String> binaryIndexSearchSync (Class clazz, String indexName, String indexValue, Token token){
        Monitor monitor = MonitorFactory.start("DB: RiakCommon.binaryIndexSearchSync : " + clazz.getName());

        try {

            if (indexName == null || indexName.isEmpty() || clazz == null || token == null || indexValue == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            String finalBucketName = Riak.getFinalBucketName(clazz);

            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName)
                    .lazyLoadBucketProperties()
                    .execute();

            List<String> result = bucket.fetchIndex(BinIndex.named(indexName))
                    .withValue(indexValue).execute();
            return result;

        }  catch (Throwable throwable) {
            throw new ServiceException("Error during search by binary index " + clazz.getName() , throwable, token != null ? token.getAccountId() : null);
        } finally {
            monitor.stop();
        }
    }

    /**
     * The future completes with the list of matching keys from binaryIndexSearchSync.
     */
    public static Future<List<String>> binaryIndexSearch (final Class clazz, final String indexName, final String indexValue, final Token token){

        return Futures.future(new Callable<List<String>>() {
            public List<String> call() throws Exception {
                return binaryIndexSearchSync(clazz, indexName, indexValue, token);
            }
        }, Riak.getExecutionContext());
    }


    /**
     * Deletes every key of the class's bucket one at a time while streaming the key listing, so
     * the cost grows with the bucket's size. It has no monitor and no ServiceException wrapping,
     * so a RiakException from fetching the bucket or from a delete reaches the caller.
     */
    public static void clearBucket(Class clazz) throws RiakException {

        String finalBucketName = Riak.getFinalBucketName(clazz);
        IRiakClient pbClient = Riak.pbcClient();
        Bucket bucket = pbClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();

        StreamingOperation<String> keys = bucket.keys();
        try {
            for (String eachKey : keys) {
                bucket.delete(eachKey).execute();
            }
        } finally {
            // A failed delete leaves the key listing open; cancelling it releases its connection.
            keys.cancel();
        }

    }

}
