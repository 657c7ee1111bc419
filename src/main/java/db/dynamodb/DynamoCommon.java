/*
 * Stores and loads entities in DynamoDB, each item holding the entity as gzip-compressed Jackson
 * JSON in a binary VALUE attribute, keyed by a string ID and carrying a numeric VERSION. Most
 * public calls have a Future form that runs a Sync method on Dynamo's execution context. The Sync
 * methods validate arguments, time themselves with JaMON monitors and hand failures to
 * Dynamo.throwAmazonException. Classes with a conflict resolver get optimistic versioning: a write
 * whose expected VERSION no longer matches is saved in a separate siblings table and its ID is
 * added to the main item's SIBLINGS set. The next fetch merges those siblings through the
 * resolver, writes the result back and deletes them. The class also scans tables for IDs, scans by
 * one attribute's value, collects the accounts linked from a DNA entity and empties a class's
 * tables.
 */
package db.dynamodb;

import akka.dispatch.Futures;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.basho.riak.client.cap.ConflictResolver;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import static db.dynamodb.Dynamo.getDynamoDBClient;
import static db.dynamodb.Dynamo.getFinalTableName;
import static db.dynamodb.Dynamo.getRangeKeyName;
import static db.dynamodb.Dynamo.throwAmazonException;

/**
 * Holds only static methods and the attribute names they share; every table it touches is reached
 * through the client, table names and execution context that Dynamo supplies.
 */
public class DynamoCommon {


    /**
     * Attribute names written on every stored item: ID is the only key put in get, delete and
     * batch requests, VALUE holds the compressed JSON, and VERSION holds the number that
     * sibling-aware writes check before overwriting.
     */
    public static final String ID_ATTR_NAME = "ID";
    public static final String VALUE_ATTR_NAME = "VALUE";
    public static final String VERSION_ATTR_NAME = "VERSION";
    /**
     * String set on a main item listing IDs of rows in the class's siblings table that still wait
     * to be merged; it is grown with ADD and read back only by fetchUsingSiblings.
     */
    public static final String SIBLING_IDS_ATTR_NAME = "SIBLINGS";


    /**
     * Query table with given id
     * @param entityId  Given id
     * @param clazz Class
     * @param token Token with accountID and request time
     * @return Entity of given generic type
     */
    public static <T> Future<T> fetchEntityById(final String entityId, final Class clazz, final Token token) {
        // Runs the blocking fetch on Dynamo's execution context, so a failure thrown there fails
        // the returned Future instead of reaching the caller directly.
        return Futures.future(new Callable<T>() {
            @Override public T call() throws Exception {
                return fetchEntityByIdSync(entityId, clazz, token);
            }
        }, Dynamo.getExecutionContext());
    }

    /**
     * Query table with given id
     * @param entityId  Given id
     * @param clazz Class
     * @param token Token with accountID and request time
     * @return Entity of given generic type
     */
    public static <T> T fetchEntityByIdSync(final String entityId, final Class clazz, final Token token) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.fetchEntityByIdSync : " + clazz.getName());
        try {
            // Only nulls are rejected; an empty entityId goes on to the get request.
            if (clazz == null || entityId == null || token == null) throw new IllegalArgumentException("Argument null or empty string");
            String finalTableName = getFinalTableName(clazz);
            // The presence of a resolver decides the read path: without one this is a plain get,
            // with one any pending siblings are merged into the result before it is returned.
            ConflictResolver conflictResolver = Dynamo.getConflictResolver(clazz);
            if (conflictResolver == null) {
                return fetchWithoutSiblings(finalTableName, clazz, entityId);
            } else {
                return fetchUsingSiblings(finalTableName, clazz, entityId, conflictResolver);
            }
        } catch (Throwable throwable) {
            // Every failure, the IllegalArgumentException above included, is passed to
            // Dynamo.throwAmazonException with the token; the null below is returned only if that
            // call comes back normally.
            Dynamo.throwAmazonException("Error during fetching entity", throwable, token);
        } finally {
            monitor.stop();
        }
        return null;
    }

    /**
     * Reads one item by ID and rebuilds the entity, yielding null for a missing or empty item. The
     * stored VERSION is copied onto the entity so that a later sibling-aware store can check
     * against it.
     */
    private static <T> T fetchWithoutSiblings(String finalTableName, Class clazz, String id) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.fetchWithoutSiblings : " + finalTableName);
        try {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put(ID_ATTR_NAME, new AttributeValue().withS(id));
            GetItemRequest getItemRequest = new GetItemRequest().withTableName(finalTableName).withKey(key);
            AmazonDynamoDBClient client = getDynamoDBClient();
            GetItemResult getItemResult = client.getItem(getItemRequest);
            Map<String, AttributeValue> mapAttribute = getItemResult.getItem();
            if (mapAttribute == null || mapAttribute.isEmpty()) {
                return null;
            } else {
                // Every item written by this class carries VERSION as a number string; a stored 7
                // becomes version 7 on the entity.
                long version = Long.parseLong(mapAttribute.get(VERSION_ATTR_NAME).getN());
                T entity = (T) transformAttributeIntoEntity(mapAttribute, clazz);
                ((DynamoEntityInterface)entity).setVersion(version);
                return entity;
            }
        } finally {
            monitor.stop();
        }
    }

    /**
     * Does the same read as fetchWithoutSiblings. If SIBLINGS lists IDs, it then loads those rows
     * from the siblings table and asks the resolver for one winner. It writes the winner back with
     * a version check and deletes the merged sibling rows.
     */
    private static <T> T fetchUsingSiblings(String finalTableName, Class clazz, String id, ConflictResolver conflictResolver) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.fetchUsingSiblings : " + finalTableName);
        try {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put(ID_ATTR_NAME, new AttributeValue().withS(id));
            GetItemRequest getItemRequest = new GetItemRequest().withTableName(finalTableName).withKey(key);
            AmazonDynamoDBClient client = getDynamoDBClient();
            GetItemResult getItemResult = client.getItem(getItemRequest);

            Map<String, AttributeValue> mapAttribute = getItemResult.getItem();
            if (mapAttribute == null || mapAttribute.isEmpty()) {
                return null;
            } else {
                long version = Long.parseLong(mapAttribute.get(VERSION_ATTR_NAME).getN());
                T entity = (T) transformAttributeIntoEntity(mapAttribute, clazz);
                ((DynamoEntityInterface)entity).setVersion(version);

                // A missing attribute and an empty set both mean nothing is waiting to merge, so
                // the entity is returned as read.
                if (mapAttribute.get(SIBLING_IDS_ATTR_NAME) == null) {
                    return entity;
                }
                List<String> siblingIds = mapAttribute.get(SIBLING_IDS_ATTR_NAME).getSS();
                if (siblingIds == null || siblingIds.isEmpty()) {
                    return entity;
                } else {
                    String siblingTableName = Dynamo.getSiblingsFinalTableName(clazz);
                    List<Map<String, AttributeValue>> items = batchGet(siblingTableName, siblingIds);
                    // If none of the listed sibling rows is found, the entity is returned
                    // unchanged and SIBLINGS is left as it is.
                    if (items == null || items.isEmpty()) {
                        return entity;
                    } else {
                        List<T> siblingList = new ArrayList<>();
                        for (Map<String, AttributeValue> eachEntity : items) {
                            // Sibling rows are rebuilt without their own VERSION; only the main
                            // item's version matters for the write-back.
                            T sibling = (T) transformAttributeIntoEntity(eachEntity, clazz);
                            siblingList.add(sibling);
                        }
                        siblingList.add(entity);
                        // The resolver receives the siblings first and the stored main entity
                        // last. Whichever object it returns, a sibling included, is written
                        // against the main item's version read above.
                        entity = (T) conflictResolver.resolve(siblingList);
                        ((DynamoEntityInterface)entity).setVersion(version);
                        // Example: the main item is at VERSION 5 and lists two siblings. The
                        // resolved entity is put with VERSION 6, expecting 5, and gets version 6.
                        // If another write changed VERSION in the meantime, storeUsingSiblings
                        // instead saves the resolved entity as a new sibling and returns 5.
                        long finalVersion = storeUsingSiblings(entity);
                        ((DynamoEntityInterface)entity).setVersion(finalVersion);
                        // Only the IDs read above are deleted, after the write-back, so a sibling
                        // whose ID another writer added after the read is kept for a later fetch.
                        batchDelete(siblingTableName, siblingIds);
                        return entity;
                    }
                }
            }
        } finally {
            monitor.stop();
        }
    }

    /**
     * Deletes every given ID from one table through BatchWriteItem; an empty list makes no
     * partitions and so sends no request.
     */
    private static void batchDelete(String finalTableName, List<String> ids) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.batchDelete : " + finalTableName);
        try {
            List<WriteRequest> writeRequests = new ArrayList<>();
            for (String eachId : ids) {
                Map<String, AttributeValue> eachIdMap = new HashMap<>();
                eachIdMap.put(ID_ATTR_NAME, new AttributeValue().withS(eachId));
                DeleteRequest deleteRequest = new DeleteRequest().withKey(eachIdMap);
                WriteRequest deleteReq = new WriteRequest().withDeleteRequest(deleteRequest);
                writeRequests.add(deleteReq);
            }

            // One request object is reused; withRequestItems replaces its items map on each call,
            // so no batch carries keys from an earlier one.
            BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest();

            AmazonDynamoDBClient client = getDynamoDBClient();
            BatchWriteItemResult result;
            // One batch takes at most 25 deletes. Each loop repeats with whatever DynamoDB reports
            // as unprocessed until nothing is left, so every delete is retried until it is
            // accepted.
            for (List<WriteRequest> eachBatch : Lists.partition(writeRequests, 25)) {
                // Example: 60 IDs go out as batches of 25, 25 and 10.
                Map<String, List<WriteRequest>> requests = new HashMap<>();
                requests.put(finalTableName, eachBatch);
                do {
                    batchWriteItemRequest.withRequestItems(requests);
                    result = client.batchWriteItem(batchWriteItemRequest);
                    // The next round sends only the leftover requests DynamoDB returned, which are
                    // keyed by table name as before.
                    requests = result.getUnprocessedItems();
                } while (result.getUnprocessedItems().size() > 0);
            }
        } finally {
            monitor.stop();
        }
    }

    /**
     * Fetches all given IDs from one table, at most 100 keys a BatchGetItem call, asking again for
     * whatever DynamoDB reports as unprocessed, so every stored item is returned, in any order.
     * IDs that are not stored are left out.
     */
    private static List<Map<String, AttributeValue>> batchGet(String finalTableName, List<String> ids) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.batchGet : " + finalTableName);
        try {
            List<Map<String, AttributeValue>> keys = new ArrayList<>();
            for (String eachId : ids) {
                Map<String, AttributeValue> eachIdMap = new HashMap<>();
                eachIdMap.put(ID_ATTR_NAME, new AttributeValue().withS(eachId));
                keys.add(eachIdMap);
            }

            AmazonDynamoDBClient client = getDynamoDBClient();
            List<Map<String, AttributeValue>> items = new ArrayList<>();
            // Example: 230 IDs become batches of 100, 100 and 30 keys, each repeated for its own
            // unprocessed keys.
            for (List<Map<String, AttributeValue>> eachBatch : Lists.partition(keys, 100)) {
                Map<String, KeysAndAttributes> requestItems = new HashMap<>();
                requestItems.put(finalTableName, new KeysAndAttributes().withKeys(eachBatch));
                do {
                    BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest().withRequestItems(requestItems);
                    BatchGetItemResult batchGetItemResult = client.batchGetItem(batchGetItemRequest);

                    // Responses are keyed by table name, and the items found in each round, first
                    // try or retry, are appended to the same list.
                    items.addAll(batchGetItemResult.getResponses().get(finalTableName));
                    requestItems = batchGetItemResult.getUnprocessedKeys();
                } while (requestItems != null && !requestItems.isEmpty());
            }
            return items;
        } finally {
            monitor.stop();
        }
    }

    /**
     * Serializes the entity to JSON with a fresh Jackson ObjectMapper and gzips the UTF-8 bytes.
     * It returns a new mutable map holding only VALUE, to which callers add ID, VERSION and any
     * range key.
     */
    private static<T> Map<String, AttributeValue> transformEntityIntoValueAttribute(T entity) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.transformEntityIntoValueAttribute : " + entity.getClass().getName());
        try {
            ObjectMapper mapper = new ObjectMapper();
            String objectJson = mapper.writeValueAsString(entity);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream os = new GZIPOutputStream(baos);
            os.write(objectJson.getBytes("UTF-8"));
            // finish writes the gzip trailer into baos; without it the bytes taken below would not
            // form a complete gzip stream.
            os.finish();
            byte[] compressedBytes = baos.toByteArray();
            Map<String, AttributeValue> attributeValueMap = new HashMap<>();
            attributeValueMap.put(VALUE_ATTR_NAME, new AttributeValue().withB(ByteBuffer.wrap(compressedBytes)));
            return attributeValueMap;
        } finally {
            monitor.stop();
        }
    }

    /**
     * Reverses transformEntityIntoValueAttribute: it takes the VALUE bytes, gunzips them in reads
     * of up to 1024 bytes, decodes the result as UTF-8 and lets Jackson build an instance of
     * clazz.
     */
    private static<T> T transformAttributeIntoEntity(Map<String, AttributeValue> attributeValueMap, Class<T> clazz) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.transformAttributeIntoEntity : " + clazz.getName());
        try {
            ByteBuffer byteBuffer = attributeValueMap.get(VALUE_ATTR_NAME).getB();
            byte[] bytes = byteBuffer.array();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPInputStream is = new GZIPInputStream(bais);
            int chunkSize = 1024;
            byte[] buffer = new byte[chunkSize];
            int length = 0;
            while ((length = is.read(buffer, 0, chunkSize)) != -1) {
                baos.write(buffer, 0, length);
            }
            String strRepresentation = new String(baos.toByteArray(), "UTF-8");
            // An empty decompressed payload is refused rather than handed to Jackson; new String
            // never yields null, so only the empty check can fire.
            if (strRepresentation == null || strRepresentation.isEmpty()) {
                throw new IllegalArgumentException("Value is null");
            } else {
                ObjectMapper mapper = new ObjectMapper();
                T entity = mapper.readValue(strRepresentation, clazz);
                return entity;
            }
        } finally {
            monitor.stop();
        }
    }

    public static <T> Future<Void> storeEntity(final T entity, final Token token) {
        // Wraps storeEntitySync in a Future on Dynamo's execution context, completing with null
        // once the write is done.
        return Futures.future(new Callable<Void>() {
            @Override public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Dynamo.getExecutionContext());
    }

    public static <T> void storeEntitySync(final T entity, final Token token) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.storeEntitySync : " + entity.getClass().getName());
        try {
            if (entity == null || token == null) throw new IllegalArgumentException("Argument null or empty string");
            // Picks the write path by whether the entity's class has a conflict resolver. Without
            // one, the item is overwritten unconditionally; with one, the version-checked write
            // runs and the entity receives the version it returns.
            ConflictResolver conflictResolver = Dynamo.getConflictResolver(entity.getClass());
            if (conflictResolver == null) {
                // This path leaves the entity's own version field as it was.
                storeWithoutSiblings(entity, false);
            } else {
                ((DynamoEntityInterface)entity).setVersion(storeUsingSiblings(entity));
            }
        } catch (Throwable throwable) {
            // Failures, the null check included, go to throwAmazonException together with the
            // token.
            Dynamo.throwAmazonException("Error during storing entity", throwable, token);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Writes the entity to the main table only if the stored VERSION still equals the entity's
     * version, then returns that version plus one. The entity must carry the version it was read
     * with; 0 means it was never stored.
     */
    private static<T> long storeUsingSiblings(T entity) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.storeUsingSiblings : " + entity.getClass().getName());
        long currentVersionNumber = ((DynamoEntityInterface)entity).getVersion();
        long newVersionNumber = currentVersionNumber + 1;
        try {
            String finalTableName = getFinalTableName(entity.getClass());
            Map<String, AttributeValue> attributeValueMap = transformEntityIntoValueAttribute(entity);
            attributeValueMap.put(ID_ATTR_NAME, new AttributeValue().withS(((DynamoEntityInterface)entity).getID()));
            attributeValueMap.put(VERSION_ATTR_NAME, new AttributeValue().withN(Long.toString(newVersionNumber)));

            String rangeKeyName = getRangeKeyName(entity.getClass());
            // Dynamo.WITHOUT_RANGE_KEY, in any case, marks a class as having no range key.
            if (rangeKeyName != null && !rangeKeyName.equalsIgnoreCase(Dynamo.WITHOUT_RANGE_KEY)) {
                attributeValueMap.put(rangeKeyName, new AttributeValue().withS(((DynamoEntityInterface)entity).getRangeKeyValue()));
            }

            Map<String, ExpectedAttributeValue> expectedAttributeValueMap = new HashMap<>();
            if (currentVersionNumber == 0) {
                // Version 0 means a first write, so the put requires that no item with this key
                // has a VERSION yet; two first writes of one ID therefore cannot both succeed.
                expectedAttributeValueMap.put(VERSION_ATTR_NAME, new ExpectedAttributeValue(false));
            } else {
                // Otherwise the stored VERSION must equal the one read; for example, an entity at
                // 3 puts VERSION 4 only if the item still shows 3.
                expectedAttributeValueMap.put(VERSION_ATTR_NAME, new ExpectedAttributeValue(new AttributeValue().withN(Long.toString(currentVersionNumber))));
            }

            PutItemRequest putItemRequest = new PutItemRequest().withTableName(finalTableName).withItem(attributeValueMap).withExpected(expectedAttributeValueMap);
            AmazonDynamoDBClient client = getDynamoDBClient();
            client.putItem(putItemRequest);
            return newVersionNumber;
        } catch (ConditionalCheckFailedException ex) {
            // Concurrent modification: store this version as a sibling to be resolved on next fetch
            ((DynamoEntityInterface)entity).setVersion(0);
            // Version 0 here makes the sibling row's VERSION 1; the row goes to the siblings table
            // under a new random UUID.
            String siblingId = storeWithoutSiblings(entity, true);
            // The sibling ID is added to the SIBLINGS string set with ADD, so concurrent losers
            // each append their own ID instead of overwriting one another, and VERSION goes up by
            // one, so a fetch that read the item before cannot write over the new ID. The
            // conflict is merged on the next fetch.
            addSiblingToEntity(entity, siblingId);
            // The caller gets back the version the entity was read with, not a new one, since the
            // entity itself was not written to the main table.
            return currentVersionNumber;
        } finally {
            monitor.stop();
        }
    }

    /**
     * Sends a single UpdateItem on the main item keyed by ID and holding both ADD actions, so the
     * set entry and the version increment are applied together.
     */
    private static <T> void addSiblingToEntity(T entity, String siblingId) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.addSiblingToEntity : " + entity.getClass().getName());
        try {
            String finalTableName = getFinalTableName(entity.getClass());
            Map<String, AttributeValue> key = new HashMap<>();
            key.put(ID_ATTR_NAME, new AttributeValue().withS(((DynamoEntityInterface)entity).getID()));
            Map<String, AttributeValueUpdate> updateMap = new HashMap<>();
            AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate().withValue(new AttributeValue().withSS(siblingId)).withAction(AttributeAction.ADD);
            updateMap.put(SIBLING_IDS_ATTR_NAME, attributeValueUpdate);
            updateMap.put(VERSION_ATTR_NAME, new AttributeValueUpdate().withValue(new AttributeValue().withN("1")).withAction(AttributeAction.ADD));
            UpdateItemRequest updateItemRequest = new UpdateItemRequest().withTableName(finalTableName).withKey(key).withAttributeUpdates(updateMap);
            AmazonDynamoDBClient client = getDynamoDBClient();
            client.updateItem(updateItemRequest);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Puts the entity unconditionally, replacing any item with the same key. As the main row it
     * keeps its own ID; as a sibling it gets a new random UUID in the siblings table, and that ID
     * is returned so the caller can record it.
     */
    private static<T> String storeWithoutSiblings(T entity, boolean isItSibling) throws IOException {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.storeWithoutSiblings : " + entity.getClass().getName());
        try {
            String finalTableName = isItSibling ? Dynamo.getSiblingsFinalTableName(entity.getClass()) : getFinalTableName(entity.getClass());
            String finalID = isItSibling ? UUID.randomUUID().toString() : ((DynamoEntityInterface)entity).getID();
            // The stored VERSION is one above the entity's, so 0 becomes 1; the entity's own field
            // is not changed here.
            long newVersion = ((DynamoEntityInterface)entity).getVersion() + 1;
            Map<String, AttributeValue> attributeValueMap = transformEntityIntoValueAttribute(entity);
            attributeValueMap.put(ID_ATTR_NAME, new AttributeValue().withS(finalID));
            attributeValueMap.put(VERSION_ATTR_NAME, new AttributeValue().withN(Long.toString(newVersion)));

            String rangeKeyName = getRangeKeyName(entity.getClass());
            // The range key attribute is written only for classes that declare one, and its value
            // is taken from the entity.
            if (rangeKeyName != null && !rangeKeyName.equalsIgnoreCase(Dynamo.WITHOUT_RANGE_KEY)) {
                attributeValueMap.put(rangeKeyName, new AttributeValue().withS(((DynamoEntityInterface)entity).getRangeKeyValue()));
            }

            PutItemRequest putItemRequest = new PutItemRequest().withTableName(finalTableName).withItem(attributeValueMap);
            AmazonDynamoDBClient client = getDynamoDBClient();
            client.putItem(putItemRequest);
            return finalID;
        } finally {
            monitor.stop();
        }
    }

    public static <T> Future<Void> deleteEntity(T entity, Token token) {
        // Validates and resolves the table on the calling thread, so null arguments throw at once
        // instead of failing the returned Future; the delete itself runs asynchronously by ID.
        if (entity == null || token == null)     {
            throw new IllegalArgumentException("Argument null or empty string");
        }
        String finalTableName = getFinalTableName(entity.getClass());
        String id = ((DynamoEntityInterface) entity).getID();
        return deleteEntity(id, finalTableName, token);
    }

    public static Future<Void> deleteEntity(final String id, final String finalTableName, final Token token) {
        // Deletes by ID from a table name that is already resolved, which lets callers such as
        // clearBucket target the siblings table as well.
        return Futures.future(new Callable<Void>() {
            @Override public Void call() throws Exception {
                deleteEntitySync(id, finalTableName, token);
                return null;
            }
        }, Dynamo.getExecutionContext());
    }

    /**
     * Makes a single DeleteItem keyed by ID against tableName exactly as given; deleting an ID
     * that is not stored still completes, because DynamoDB treats that as a no-op.
     */
    private static void deleteEntitySync(String id, String tableName, Token token) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.deleteEntity : table : " + tableName);
        try {
            if (id == null || tableName == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            Map<String, AttributeValue> key = new HashMap<>();
            key.put(ID_ATTR_NAME, new AttributeValue().withS(id));
            DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withTableName(tableName).withKey(key);
            AmazonDynamoDBClient client = getDynamoDBClient();
            client.deleteItem(deleteItemRequest);
        } catch (Throwable throwable) {
            Dynamo.throwAmazonException("Error during delete entity", throwable, token);
        } finally {
            monitor.stop();
        }
    }


    public static Future<Set<String>> getIdsFromTable(final String tableName, final int count, final Token token) {
        // Collects IDs from a raw table name asynchronously; a count of -1 asks for every ID.
        return Futures.future(new Callable<Set<String>>() {
            @Override public Set<String> call() throws Exception {
                return getIdsFromTableSync(tableName, count, token);
            }
        }, Dynamo.getExecutionContext());
    }


    /**
     * Scans page by page, asking only for ID, and follows LastEvaluatedKey until the table is
     * exhausted or enough items have been seen.
     */
    private static Set<String> getIdsFromTableSync(String tableName, int count, Token token) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.storeEntitySync : " + tableName);
        Set<String> resultSet = new HashSet<String>();
        try {
            if (tableName == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }

            // count of -1 means fetch all ids
            boolean fetchThemAll = count == -1;

            Map<String, AttributeValue> lastEvaluatedKey = null;
            int sum = 0;
            do {
                ScanRequest scanRequest = new ScanRequest().withTableName(tableName).withAttributesToGet(ID_ATTR_NAME).withExclusiveStartKey(lastEvaluatedKey);
                AmazonDynamoDBClient client = getDynamoDBClient();
                ScanResult result = client.scan(scanRequest);
                lastEvaluatedKey = result.getLastEvaluatedKey();
                for (Map<String, AttributeValue> eachMap : result.getItems()) {
                    // Each item is expected to carry ID; because the result is a set, its size is
                    // at most the number of items counted.
                    resultSet.add(eachMap.get(ID_ATTR_NAME).getS());
                    sum++;
                    // Example: a count of 2 returns as soon as the second item of the current page
                    // is read, without fetching further pages.
                    if (fetchThemAll == false && sum >= count) {
                        return resultSet;
                    }
                }

            } while (lastEvaluatedKey != null);

        } catch (Throwable throwable) {
            // On failure, the IDs gathered so far are returned if throwAmazonException comes back
            // normally.
            throwAmazonException("Error during scan table", throwable, token);
            return resultSet;
        } finally {
            monitor.stop();
        }
        return resultSet;
    }


    public static Future<Map<String, Object>> linkWalk(final String fromEntityId, final Class fromClazz, final Class targetClazz, final String tag, final Token token) {
        // Asynchronous form of linkWalkSync, run on Dynamo's execution context.
        return Futures.future(
                new Callable<Map<String, Object>>() {
                    @Override public Map<String, Object> call() throws Exception {
                        return linkWalkSync(fromEntityId, fromClazz, targetClazz, tag, token);
                    }
                },
                Dynamo.getExecutionContext()
        );
    }

    public static Map<String, Object> linkWalkSync(String fromEntityId, Class fromClazz, Class targetClazz, String tag, Token token) {
        String targetClassName = targetClazz != null ? targetClazz.getName() : "null";
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.linkWalkSync fromClazz : " + fromClazz.getName() + ": targetClazz : " + targetClassName + " tag : " + tag);
        try {
            // Checks the arguments, then loads the accounts linked from the Level3DNAAccountEntity
            // with the given ID; failures go through throwAmazonException, and null is returned
            // only if that call comes back.
            if (fromEntityId == null || fromEntityId.isEmpty() || fromClazz == null || token == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            return linkWalkWithMultiFetchSync(fromEntityId, tag, token);
        } catch (Throwable throwable) {
            Dynamo.throwAmazonException("Error during link walk", throwable, token);
        } finally {
            monitor.stop();
        }
        return null;
    }

    /**
     * Builds a map with three keys, each bound to a list that may be empty: Level1 accounts under
     * ACCOUNT_PREFIX, and Level2 accounts split by the two SocialNetworks names.
     */
    private static Map<String, Object> linkWalkWithMultiFetchSync(String fromEntityId, String tag, Token token) throws IOException {
        Map<String, Object> result = new HashMap<>();

        // Goes through fetchEntityByIdSync, so any pending DNA siblings are merged first when that
        // class has a resolver.
        Level3DNAAccountEntity dnaAccountEntity = fetchEntityByIdSync(fromEntityId, Level3DNAAccountEntity.class, token);
        Map<String, Set<String>> accountLinks = dnaAccountEntity.getAccountLinks();
        List<Level1AccountEntity> level1AccountEntities = new ArrayList<>();
        List<Level2AccountEntity> level2AccountEntitiesVK= new ArrayList<>();
        List<Level2AccountEntity> level2AccountEntitiesFb= new ArrayList<>();
            // A null tag or "_" selects both link groups, and a tag naming one group loads only
            // that group; any other tag leaves all lists empty.
            if (tag == null || tag.equals("_") || tag.equals(Tags.LEVEL_1_ACCOUNTS.name())) {
                Set<String> level1_ids = accountLinks.get(Tags.LEVEL_1_ACCOUNTS.name());
                if (level1_ids != null && !level1_ids.isEmpty()) {
                    String finalLevel1TableName = getFinalTableName(Level1AccountEntity.class);
                    // All linked IDs come back through one batchGet, and IDs with no stored item
                    // are simply absent from the list.
                    List<Map<String, AttributeValue>> level1List = batchGet(finalLevel1TableName, Lists.newArrayList(level1_ids));
                    for (Map<String, AttributeValue> eachAttrMap : level1List) {
                        Level1AccountEntity accountEntity = transformAttributeIntoEntity(eachAttrMap, Level1AccountEntity.class);
                        level1AccountEntities.add(accountEntity);
                    }
                }
            }

            if (tag == null || tag.equals("_") || tag.equals(Tags.LEVEL_2_ACCOUNTS.name())) {
                Set<String> level2_ids = accountLinks.get(Tags.LEVEL_2_ACCOUNTS.name());
                if (level2_ids != null && !level2_ids.isEmpty()) {
                    List<Level2AccountEntity> mixedList = new ArrayList<>();
                    String finalLevel2TableName = getFinalTableName(Level2AccountEntity.class);
                    List<Map<String, AttributeValue>> level2List = batchGet(finalLevel2TableName, Lists.newArrayList(level2_ids));
                    for (Map<String, AttributeValue> eachAttrMap : level2List) {
                        Level2AccountEntity accountLevel2Entity = transformAttributeIntoEntity(eachAttrMap, Level2AccountEntity.class);
                        mixedList.add(accountLevel2Entity);
                    }
                    // Level2 accounts whose network name matches neither of the two SocialNetworks
                    // names checked are left out of the result.
                    for (Level2AccountEntity each : mixedList) {
                        if (each.getSocialNetworkName().equals(SocialNetworks.Facebook.name())) {
                            level2AccountEntitiesFb.add(each);
                        } else if (each.getSocialNetworkName().equals(SocialNetworks.Vkontakte.name())) {
                            level2AccountEntitiesVK.add(each);
                        }
                    }
                }
            }

        // All three keys are put even when nothing was loaded, so each key is always present in
        // the returned map.
        result.put(Level1AccountEntity.ACCOUNT_PREFIX, level1AccountEntities);
        result.put(SocialNetworks.Facebook.name(), level2AccountEntitiesFb);
        result.put(SocialNetworks.Vkontakte.name(), level2AccountEntitiesVK);

        return result;
    }



    /**
     * Search ids of entities of class clazz using binary index name and value
     * @param clazz Class that should be used to search
     * @param token Token with accountId and request time
     * @return List of matching entity ids
     */
    public static Future<List<String>> binaryIndexSearch(final Class clazz, final String indexName, final String indexValue, final Token token) {
        // Runs the filtered scan on Dynamo's execution context.
        return Futures.future(new Callable<List<String>>() {
            @Override public List<String> call() throws Exception {
                return DynamoCommon.binaryIndexSearchSync(clazz, indexName, indexValue, token);
            }
        }, Dynamo.getExecutionContext());
    }


    /**
     * Scans the class's table for items whose attribute indexName equals indexValue as a string,
     * returning their IDs in scan order.
     */
    private static List<String> binaryIndexSearchSync(Class clazz, String indexName, String indexValue, Token token) {
        Monitor monitor = MonitorFactory.start("DB: DynamoCommon.binaryIndexSearchSync : " + clazz.getName());
        List<String> result = new ArrayList<String>();
        try {
            if (indexName == null || indexName.isEmpty() || clazz == null || token == null || indexValue == null) {
                throw new IllegalArgumentException("Argument null or empty string");
            }
            String finalTableName = getFinalTableName(clazz);

            Map<String, Condition> conditionMap = new HashMap<>();
            Condition condition = new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(indexValue));
            conditionMap.put(indexName, condition);

            Map<String, AttributeValue> lastEvaluatedKey = null;

            do {
                // Limit 25 caps the items read per page before the filter is applied, so a page
                // can hold fewer matches, or none, while more pages remain; the loop keeps going
                // until no LastEvaluatedKey comes back.
                ScanRequest scanRequest = new ScanRequest()
                        .withTableName(finalTableName)
                        .withLimit(25)
                        .withExclusiveStartKey(lastEvaluatedKey)
                        .withAttributesToGet(ID_ATTR_NAME)
                        .withScanFilter(conditionMap);

                AmazonDynamoDBClient client = getDynamoDBClient();

                ScanResult scanResult = client.scan(scanRequest);
                for (Map<String, AttributeValue> eachId : scanResult.getItems()) {
                    String id = eachId.get(ID_ATTR_NAME).getS();
                    result.add(id);
                }
                lastEvaluatedKey = scanResult.getLastEvaluatedKey();
            } while (lastEvaluatedKey != null);
        } catch (Throwable throwable) {
            // If throwAmazonException returns, the IDs found before the failure are returned.
            throwAmazonException("Error during search by binary index", throwable, token);
            return result;
        } finally {
            monitor.stop();
        }
        return result;
    }


    /**
     * Warning - use this method on with buckets that contains small amount of entities
     * Removes all entities from the table of the given class and from its siblings table
     * @param clazz Entity class whose tables are cleared
     */
    public static void clearBucket(Class clazz) throws Exception {
        // Collects every main-table ID and then deletes them one request at a time, waiting
        // without a time limit for each and using the background token.
        String finalTableName = getFinalTableName(clazz);
        ConflictResolver conflictResolver = Dynamo.getConflictResolver(clazz);
        Set<String> allIds = Await.result(getIdsFromTable(finalTableName, -1, Token.backGroundAccessToke()), Duration.Inf());
        for (String eachId : allIds) {
            Await.result(deleteEntity(eachId, finalTableName, Token.backGroundAccessToke()), Duration.Inf());
        }
        // The siblings table is cleared only for classes with a resolver, since only those classes
        // write sibling rows.
        if (conflictResolver != null) {
            String siblingsTableName = Dynamo.getSiblingsFinalTableName(clazz);
            Set<String> siblingIds = Await.result(getIdsFromTable(siblingsTableName, -1, Token.backGroundAccessToke()), Duration.Inf());
            for (String eachId : siblingIds) {
                Await.result(deleteEntity(eachId, siblingsTableName, Token.backGroundAccessToke()), Duration.Inf());
            }
        }
    }
}
