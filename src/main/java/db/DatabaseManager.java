/*
 * Chooses the storage backend once, in initialize, and afterwards routes each fetch, store, delete
 * and index search to the Riak or the DynamoDB helpers by one static flag. initialize also
 * registers a fixed list of entity classes with the chosen backend, so it has to run before any
 * other call here. tearDown closes whichever backend the flag names.
 */
package db;

import db.dynamodb.Dynamo;
import db.dynamodb.DynamoCommon;
import db.riak.Riak;
import db.riak.RiakCommon;

import entities.common.EventQueueEntity;
import entities.common.FormulaArgumentsEntity;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.common.TimeStartUpdateEntity;
import entities.fb.FbUserStateEntity;
import entities.vk.VkUserStateEntity;

import identity.Token;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * The library's start: hands every storage call to the backend chosen at initialize, DynamoDB or
 * Riak (the setting db.backend, "dynamo" unless it says "riak"). The calls block inside futures,
 * so the ExecutionContext handed in must have threads enough not to starve.
 */
public class DatabaseManager {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

    public static final String BACKEND_SETTING = "db.backend";
    public static final String RIAK = "riak";

    /**
     * initialize registers exactly these classes with the chosen backend, one by one in this
     * order.
     */
    private static final Class[] ENTITY_CLASSES = {
            Level1AccountEntity.class, Level2AccountEntity.class, Level3DNAAccountEntity.class,
            FbUserStateEntity.class, VkUserStateEntity.class, EventQueueEntity.class,
            StateHistoryEntity.class, FormulaArgumentsEntity.class, TimeStartUpdateEntity.class};

    /**
     * Set by initialize and read by every routing method. Before initialize it is false, so calls
     * go to the DynamoDB side.
     */
    private static boolean riak;

    public static void initialize(String databaseName, String regionName, int maxErrorRetry, ExecutionContext context) {
        // Any value other than exactly riak selects DynamoDB, including an unset setting or RIAK
        // in capitals.
        riak = RIAK.equals(System.getProperty(BACKEND_SETTING));
        logger.info("Initialize DatabaseManager with databaseName : " + databaseName + " on " + (riak ? "Riak" : "Dynamo"));
        // regionName and maxErrorRetry reach only the DynamoDB side; Riak takes just the name and
        // the context.
        if (riak) {
            Riak.initialize(databaseName, context);
        } else {
            Dynamo.initialize(databaseName, regionName, context, maxErrorRetry);
        }
        for (Class eachClass : ENTITY_CLASSES) {
            if (riak) {
                Riak.addEntityClass(eachClass);
            } else {
                Dynamo.addEntityClass(eachClass);
            }
        }
    }

    public static void tearDown() {
        if (riak) {
            Riak.tearDown();
        } else {
            Dynamo.tearDown();
        }
    }

    /**
     * UserStateHelper runs all of its future callbacks on the context returned here, so it must be
     * called after initialize.
     */
    public static ExecutionContext getExecutionContext() {
        return riak ? Riak.getExecutionContext() : Dynamo.getExecutionContext();
    }

    /**
     * The type argument is stated for the DynamoDB call only; the Riak call infers it from clazz.
     */
    public static <T> Future<T> fetchEntityById(String id, Class<T> clazz, Token token) {
        return riak ? RiakCommon.fetchEntityById(id, clazz, token) : DynamoCommon.<T>fetchEntityById(id, clazz, token);
    }

    public static <T> T fetchEntityByIdSync(String id, Class<T> clazz, Token token) {
        return riak ? RiakCommon.fetchEntityByIdSync(id, clazz, token) : DynamoCommon.<T>fetchEntityByIdSync(id, clazz, token);
    }

    public static <T> Future<Void> storeEntity(T entity, Token token) {
        return riak ? RiakCommon.storeEntity(entity, token) : DynamoCommon.storeEntity(entity, token);
    }

    public static <T> void storeEntitySync(T entity, Token token) {
        if (riak) {
            RiakCommon.storeEntitySync(entity, token);
        } else {
            DynamoCommon.storeEntitySync(entity, token);
        }
    }

    public static <T> Future<Void> deleteEntity(T entity, Token token) {
        return riak ? RiakCommon.deleteEntity(entity, token) : DynamoCommon.deleteEntity(entity, token);
    }

    public static Future<List<String>> binaryIndexSearch(Class clazz, String indexName, String indexValue, Token token) {
        return riak ? RiakCommon.binaryIndexSearch(clazz, indexName, indexValue, token) : DynamoCommon.binaryIndexSearch(clazz, indexName, indexValue, token);
    }
}
