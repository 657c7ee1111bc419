/*
 * Keeps one static DynamoDB client and maps each annotated entity class to a table named after the
 * database, creating or enlarging tables as classes are registered. initialize must run first: it
 * builds the client, records the database name and takes a snapshot of every listed table's read
 * and write capacity. addEntityClass then compares the class's DynamoEntity settings with that
 * snapshot, creates or updates the main table and an optional ".siblings" table, marks them
 * initialized and loads a conflict resolver. The getters check isInitialized and the
 * initialized-table set before answering, and AWS failures are turned into ServiceException by
 * throwAmazonException.
 */
package db.dynamodb;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.basho.riak.client.cap.ConflictResolver;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

public class Dynamo {

    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);

    /**
     * Suffix added to an entity's full class name to find its resolver class, so model.User gives
     * model.UserConflictResolver.
     */
    private static final String CONFLICT_RESOLVER_CLASS_END = "ConflictResolver";
    /**
     * Suffix of the second table kept for an entity with allowSiblings; with database prod and
     * table users the name is prod-users.siblings.
     */
    private static final String CONFLICT_RESOLVER_TABLE_END = ".siblings";

    /**
     * Keys of the inner maps in the capacity snapshot built by listTablesWithProperties.
     */
    public static final String WRITE_CAP_NAME = "writeCap";
    public static final String READ_CAP_NAME = "readCap";

    /**
     * Default rangeKeyName of DynamoEntity, returned as it stands by getRangeKeyName.
     */
    public static final String WITHOUT_RANGE_KEY = "none";

    private static AmazonDynamoDBClient dynamoDB;
    private static ExecutionContext executionContext = null;
    /**
     * Full table names set to true once addEntityClass has found or created them; the getters test
     * only for a non-null entry, and false is never stored.
     */
    private static HashMap<String, Boolean> initializedTables = new HashMap<>();
    /**
     * Filled only by getFinalTableName and getSiblingsFinalTableName, so getClassByTableName finds
     * a class only after one of those has run for it.
     */
    private static HashMap<String, Class> finalTableMap = new HashMap<>();
    /**
     * One resolver per class registered with allowSiblings; other classes have no entry.
     */
    private static HashMap<Class, ConflictResolver> conflictResolverMap = new HashMap<>();
    private static String databaseName;
    /**
     * Table name to capacity map, read once in initialize; tables created or updated by
     * addEntityClass are not written back to it.
     */
    private static Map<String, Map<String, Long>> currentTablePropertieMap;

    /**
     * Passes only when initialize has set the client, the execution context and a non-empty
     * database name, and throws ServiceException otherwise; the getters and table operations call
     * it first.
     */
    public static void isInitialized() {
        if((dynamoDB != null) && (executionContext != null) && (databaseName != null) && !databaseName.isEmpty()) {
            return;
        }
        throw new ServiceException("Dynamo has not been initialized correctly", null);
    }

    public static ExecutionContext getExecutionContext() {
        isInitialized();
        return executionContext;
    }

    /**
     * Builds databaseName-tableName from the annotation, so prod and users give prod-users, and
     * refuses tables addEntityClass has not marked. It also records the class under that name,
     * which is what lets getClassByTableName resolve it later.
     */
    public static <T> String getFinalTableName(Class<T> clazz) {
        isInitialized();

        if (clazz.getAnnotation(DynamoEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Dynamo entity", null);
        }

        String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
        String finalTableName = databaseName + "-" + tableName;

        if (initializedTables.get(finalTableName) == null) {
            throw new ServiceException("Table has not been initialized correctly", null);
        }

        finalTableMap.put(finalTableName, clazz);
        return finalTableName;
    }

    /**
     * Checks the same conditions as getFinalTableName but returns the annotation's rangeKeyName,
     * which is none when left at its default, and does not record the class in finalTableMap.
     */
    public static <T> String getRangeKeyName(Class<T> clazz) {
        isInitialized();
        if(clazz.getAnnotation(DynamoEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Dynamo entity", null);
        }

        String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
        String finalTableName = databaseName + "-" + tableName;

        if(initializedTables.get(finalTableName) == null) {
            throw new ServiceException("Table has not been initialized correctly", null);
        }

        String rangeKeyName = clazz.getAnnotation(DynamoEntity.class).rangeKeyName();

        return rangeKeyName;
    }

    /**
     * Takes the short table name without the database prefix; a sibling table is looked up by
     * passing users.siblings. If the table is initialized but no getter has yet recorded its
     * class, the final exception is thrown.
     */
    public static Class getClassByTableName(String tableName) {
        isInitialized();
        String finalTableName = databaseName + "-" + tableName;
        if(initializedTables.get(finalTableName) == null) {
            throw new ServiceException("Table has not been initialized correctly", null);
        }
        for (String eachTableName : finalTableMap.keySet()) {
            if(finalTableName.equals(eachTableName)) {
                return finalTableMap.get(eachTableName);
            }
        }
        throw new ServiceException("Table has not been initialized correctly", null);
    }

    /**
     * Same as getFinalTableName but with the .siblings suffix, so it succeeds only for a sibling
     * table that addEntityClass found or created; the class is recorded under that name.
     */
    public static <T> String getSiblingsFinalTableName(Class<T> clazz) {
        isInitialized();

        if (clazz.getAnnotation(DynamoEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the dynamo entity", null);
        }

        String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
        String finalTableName = databaseName + "-" + tableName + CONFLICT_RESOLVER_TABLE_END;

        if (initializedTables.get(finalTableName) == null) {
            throw new ServiceException("Table has not been initialized correctly", null);
        }

        finalTableMap.put(finalTableName, clazz);
        return finalTableName;
    }

    /**
     * Called once per entity class after initialize. Existing tables keep whichever capacity is
     * larger: with stored read 10 and write 3 and annotation values 5 and 5, only write is higher,
     * so the table is updated to read 10 and write 5. Missing tables are created with the
     * annotation values.
     */
    public static <T> void addEntityClass(Class<T> clazz) {
        logger.info("Add dynamo entity class : " + clazz.getName());

        isInitialized();
        if(clazz.getAnnotation(DynamoEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the dynamo entity", null);
        }

        String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
        String finalTableName = databaseName + "-" + tableName;

        long readCap = clazz.getAnnotation(DynamoEntity.class).readCap();
        long writeCap = clazz.getAnnotation(DynamoEntity.class).writCap();
        boolean allowSiblings = clazz.getAnnotation(DynamoEntity.class).allowSiblings();

        // Check if table exists
        if (currentTablePropertieMap.get(finalTableName) != null) {
            long oldReadCap = currentTablePropertieMap.get(finalTableName).get(READ_CAP_NAME);
            long oldWriteCap = currentTablePropertieMap.get(finalTableName).get(WRITE_CAP_NAME);

            // Update Table
            if(readCap > oldReadCap || writeCap > oldWriteCap) {
                logger.info("New values for throughput is better : update for table : " + finalTableName);
                updateTable(finalTableName, Math.max(readCap, oldReadCap), Math.max(writeCap, oldWriteCap));
            }

            // Set table initialized
            initializedTables.put(finalTableName, true);
        }

        // Check if siblings table exists
        if(currentTablePropertieMap.get(finalTableName + CONFLICT_RESOLVER_TABLE_END) != null) {
            // An existing sibling table is checked and marked even when allowSiblings is false,
            // with the same capacity rule as the main table.
            long oldReadCap = currentTablePropertieMap.get(finalTableName + CONFLICT_RESOLVER_TABLE_END).get(READ_CAP_NAME);
            long oldWriteCap = currentTablePropertieMap.get(finalTableName + CONFLICT_RESOLVER_TABLE_END).get(WRITE_CAP_NAME);

            // Update Table
            if(readCap > oldReadCap || writeCap > oldWriteCap) {
                logger.info("New values for throughput is better : update for table : " + finalTableName + CONFLICT_RESOLVER_TABLE_END);
                updateTable(finalTableName + CONFLICT_RESOLVER_TABLE_END, Math.max(readCap, oldReadCap), Math.max(writeCap, oldWriteCap));
            }

            initializedTables.put(finalTableName + CONFLICT_RESOLVER_TABLE_END, true);
        }

        // Create table
        if (currentTablePropertieMap.get(finalTableName) == null) {
            logger.info("Creating table with finalTableName : " + finalTableName);

            // Blocks while waitForTableToBecomeAvailable polls the new table's status.
            createTable(finalTableName, readCap, writeCap);

            // Set initialized table
            initializedTables.put(finalTableName, true);
        }

        // Create siblings table
        if (currentTablePropertieMap.get(finalTableName + CONFLICT_RESOLVER_TABLE_END) == null && allowSiblings) {
            logger.info("Creating table with finalTableName : " + finalTableName);

            // Created only when the annotation asks for siblings, with the same capacities as the
            // main table.
            createSiblingsTable(finalTableName + CONFLICT_RESOLVER_TABLE_END, readCap, writeCap);

            // Set initialized
            initializedTables.put(finalTableName + CONFLICT_RESOLVER_TABLE_END, true);
        }

        // Runs whether or not the tables were just created, so the resolver class must exist for
        // every allowSiblings entity.
        if (allowSiblings) {
            String conflictResolverClassName = clazz.getName() + CONFLICT_RESOLVER_CLASS_END;

            try {
                // The resolver is loaded by name through its no-argument constructor; a missing
                // class, a failing constructor or a class that is not a ConflictResolver all end
                // in ServiceException, while tables marked above stay marked.
                ConflictResolver resolverIml = (ConflictResolver) Class.forName(conflictResolverClassName).newInstance();
                conflictResolverMap.put(clazz, resolverIml);
            } catch (Exception e) {
                throw new ServiceException("Unable to create table with conflict resolver : " + conflictResolverClassName, e, null);
            }
        }
    }

    /**
     * Returns null for a registered class without allowSiblings, since only those get a resolver
     * entry.
     */
    public static <T> ConflictResolver<T> getConflictResolver(Class<T> clazz) {
        isInitialized();

        if (clazz.getAnnotation(DynamoEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the dynamo entity", null);
        }

        String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
        String finalTableName = databaseName + "-" + tableName;

        if (initializedTables.get(finalTableName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        return conflictResolverMap.get(clazz);
    }

    /**
     * Sets both capacities to the given values rather than adding to them, then waits for the
     * table to report ACTIVE again. Any runtime failure, including AWS errors, is rethrown as
     * ServiceException.
     */
    public static void updateTable(String tableName, long readCap, long writeCap) {
        isInitialized();

        logger.info("updateTable() : table : " + tableName + " newReadCap : " + Long.toString(readCap) +
                    " newWriteCap : " + Long.toString(writeCap));


        try {
            ProvisionedThroughput newThroughtput = new ProvisionedThroughput()
                    .withReadCapacityUnits(readCap)
                    .withWriteCapacityUnits(writeCap);

            UpdateTableRequest updateTableRequest = new UpdateTableRequest()
                    .withTableName(tableName)
                    .withProvisionedThroughput(newThroughtput);

            // The returned description is not used; the status is read again by
            // waitForTableToBecomeAvailable.
            dynamoDB.updateTable(updateTableRequest).getTableDescription();
            waitForTableToBecomeAvailable(tableName);
        }
        catch (RuntimeException ex) {
            throwAmazonException("Unable to update tables properties", ex, null);
        }
    }

    /**
     * The key schema has only a hash key on DynamoCommon.ID_ATTR_NAME of string type; the
     * annotation's rangeKeyName plays no part in it.
     */
    public static void createTable(String tableName, long readCap, long writeCap) {
        isInitialized();

        logger.info("createTable() : table : " + tableName + " readCap : " + Long.toString(readCap) +
                    " writeCap : " + Long.toString(writeCap));

        try {
            List<KeySchemaElement> keys = new ArrayList<>();
            List<AttributeDefinition> attributeDefinitionList = new ArrayList<>();
            KeySchemaElement keySchemaElement = new KeySchemaElement();
            keySchemaElement.withKeyType(KeyType.HASH).withAttributeName(DynamoCommon.ID_ATTR_NAME);
            keys.add(keySchemaElement);

            AttributeDefinition attributeDefinition = new AttributeDefinition();
            attributeDefinition.
                    withAttributeName(DynamoCommon.ID_ATTR_NAME).
                    withAttributeType(ScalarAttributeType.S);
            attributeDefinitionList.add(attributeDefinition);

            ProvisionedThroughput throughput = new ProvisionedThroughput()
                    .withReadCapacityUnits(readCap)
                    .withWriteCapacityUnits(writeCap);

            CreateTableRequest createTableRequest = new CreateTableRequest()
                    .withTableName(tableName)
                    .withKeySchema(keys)
                    .withAttributeDefinitions(attributeDefinitionList)
                    .withProvisionedThroughput(throughput);

            dynamoDB.createTable(createTableRequest).getTableDescription();
            waitForTableToBecomeAvailable(tableName);
        }
        catch (RuntimeException ex) {
            throwAmazonException("Unable to create table", ex, null);
        }
    }

    /**
     * Builds the same schema and capacities as createTable; only the name passed in marks it as a
     * sibling table.
     */
    public static void createSiblingsTable(String tableName, long readCap, long writeCap) {
        isInitialized();
        logger.info("createTable() : table : " + tableName + " readCap : " + Long.toString(readCap) +
                " writeCap : " + Long.toString(writeCap));

        try {

            List<KeySchemaElement> keySchemaElements = new ArrayList<>();
            KeySchemaElement keySchemaElement = new KeySchemaElement()
                    .withKeyType(KeyType.HASH).
                            withAttributeName(DynamoCommon.ID_ATTR_NAME);

            keySchemaElements.add(keySchemaElement);

            List<AttributeDefinition> attributeDefinitionList = new ArrayList<>();

            AttributeDefinition attributeDefinition = new AttributeDefinition();
            attributeDefinition.
                    withAttributeName(DynamoCommon.ID_ATTR_NAME).
                    withAttributeType(ScalarAttributeType.S);

            attributeDefinitionList.add(attributeDefinition);

            ProvisionedThroughput throughput = new ProvisionedThroughput()
                    .withReadCapacityUnits(readCap)
                    .withWriteCapacityUnits(writeCap);

            CreateTableRequest createTableRequest = new CreateTableRequest()
                    .withTableName(tableName)
                    .withKeySchema(keySchemaElements)
                    .withAttributeDefinitions(attributeDefinitionList)
                    .withProvisionedThroughput(throughput);

            dynamoDB.createTable(createTableRequest).getTableDescription();
            waitForTableToBecomeAvailable(tableName);
        }
        catch (RuntimeException ex) {
            throwAmazonException("Unable to create table", ex, null);
        }
    }


    /**
     * Polls every 20 seconds for at most 10 minutes (600000 ms). It returns silently on timeout or
     * interrupt, so callers cannot tell either from success.
     */
    private static void waitForTableToBecomeAvailable(String tableName) {
        isInitialized();
        logger.info("waitForTableToBecomeAvailable()");

        long endTime = System.currentTimeMillis() + (10 * 60 * 1000);
        while (System.currentTimeMillis() < endTime) {
            try {
                DescribeTableRequest describeTableRequest = new DescribeTableRequest().withTableName(tableName);
                TableDescription tableDescription = dynamoDB.describeTable(describeTableRequest).getTable();
                String tableStatus = tableDescription.getTableStatus();
                logger.info("waitForTableToBecomeAvailable() : -- current  status : " + tableStatus);

                if (tableStatus.equalsIgnoreCase(TableStatus.ACTIVE.toString())) {
                    return;
                } else {
                    try {
                        Thread.sleep(20 * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait and stays set for the caller.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } catch (AmazonServiceException e) {
                // ResourceNotFoundException can occur just after a create, before the table is
                // visible; it is ignored and describeTable is retried at once without the
                // 20-second sleep. Any other service error is thrown.
                if (!e.getErrorCode().equalsIgnoreCase("ResourceNotFoundException")) {
                    throwAmazonException("Error during waiting ACTIVE status of table " + tableName, e, null);
                }
            }
        }
    }

    /**
     * Returns every table the client can list in its region, not only those with this database's
     * prefix, keyed by full name with readCap and writeCap entries. Names arrive in pages of at
     * most ten, and each name costs one describeTable call.
     */
    public static Map<String, Map<String, Long>> listTablesWithProperties() {
        isInitialized();
        logger.info("listTablesWithProperties()");

        Map<String, Map<String, Long>> resultMap = new HashMap<>();

        try {
            String lastEvaluatedTable = null;

            do {
                ListTablesRequest listTablesRequest = new ListTablesRequest()
                        .withLimit(10)
                        .withExclusiveStartTableName(lastEvaluatedTable);

                ListTablesResult result = dynamoDB.listTables(listTablesRequest);
                // A null last-evaluated name means the final page was read and ends the loop.
                lastEvaluatedTable = result.getLastEvaluatedTableName();
                for (String name : result.getTableNames()) {
                    DescribeTableRequest describeTableRequest = new DescribeTableRequest().withTableName(name);
                    TableDescription tableDescription = dynamoDB.describeTable(describeTableRequest).getTable();

                    Long readCap = tableDescription.getProvisionedThroughput().getReadCapacityUnits();
                    Long writeCap = tableDescription.getProvisionedThroughput().getWriteCapacityUnits();
                    Map<String, Long> capResult = new HashMap<>();
                    capResult.put(READ_CAP_NAME, readCap);
                    capResult.put(WRITE_CAP_NAME, writeCap);
                    resultMap.put(name, capResult);
                }

            } while (lastEvaluatedTable != null);
        } catch (RuntimeException ex) {
            throwAmazonException("Unable to list tables properties", ex, null);
        }
        // Reached only on success, because throwAmazonException always throws.
        return resultMap;
    }

    /**
     * The region is an enum constant name, so EU_WEST_1 works where eu-west-1 makes
     * Regions.valueOf fail. Credentials come from a properties file on the classpath and
     * maxErrorRetry becomes the SDK's retry count. The context is stored before the try and the
     * database name last inside it, because listTablesWithProperties calls isInitialized and needs
     * all three set.
     */
    public static void initialize(String nameOfDatabase, String regionName, ExecutionContext context, int maxErrorRetry) {
        logger.info("Initialize Dynamo with databaseName : " + nameOfDatabase + " and region : " + regionName);
        executionContext = context;
        try {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setMaxErrorRetry(maxErrorRetry);
            dynamoDB = new AmazonDynamoDBClient(new ClasspathPropertiesFileCredentialsProvider(), configuration);
            Region region = Region.getRegion(Regions.valueOf(regionName));
            dynamoDB.setRegion(region);
            // The setting dynamo.endpoint points the client at another server, such as a local one.
            if (System.getProperty("dynamo.endpoint") != null) dynamoDB.setEndpoint(System.getProperty("dynamo.endpoint"));
            databaseName = nameOfDatabase;
        } catch (Throwable throwable) {
            throw new ServiceException("Dynamo has not been initialized correctly", throwable, null);
        }
        // The snapshot is taken outside the try, so its failures arrive through
        // throwAmazonException rather than the message above.
        currentTablePropertieMap = listTablesWithProperties();
    }

    /**
     * Never returns normally. Service errors report message, HTTP status, error code, type and
     * request id; client errors report only the message; anything else is rethrown with an empty
     * message. The token's account id is attached in the first two cases, null when there is no
     * token.
     */
    public static void throwAmazonException(String title, Throwable source, Token token){
        if (source instanceof AmazonServiceException) {
            AmazonServiceException ase = (AmazonServiceException) source;
            StringBuilder errorBuilder = new StringBuilder(title);
            errorBuilder.append(" : ");
            errorBuilder.append("Caught an AmazonServiceException, which means your request made it ");
            errorBuilder.append("to AWS, but was rejected with an error response for some reason.");
            errorBuilder.append("Error Message:");
            errorBuilder.append(ase.getMessage());
            errorBuilder.append(" ");
            errorBuilder.append("HTTP Status Code:");
            errorBuilder.append(ase.getStatusCode());
            errorBuilder.append(" ");
            errorBuilder.append("AWS Error Code:");
            errorBuilder.append(ase.getErrorCode());
            errorBuilder.append(" ");
            errorBuilder.append("Error Type:");
            errorBuilder.append(ase.getErrorType());
            errorBuilder.append(" ");
            errorBuilder.append("Request ID:");
            errorBuilder.append(ase.getRequestId());
            throw new ServiceException(errorBuilder.toString(), ase, token != null ? token.getAccountId() : null);
        }
        else if (source instanceof AmazonClientException) {
            AmazonClientException ace = (AmazonClientException) source;
            StringBuilder errorBuilder = new StringBuilder(title);
            errorBuilder.append(" : ");
            errorBuilder.append("aught an AmazonClientException, which means the client encountered ");
            errorBuilder.append("a serious internal problem while trying to communicate with AWS, ");
            errorBuilder.append("such as not being able to access the network.");
            errorBuilder.append("Error Message:");
            errorBuilder.append(ace.getMessage());
            throw new ServiceException(errorBuilder.toString(), ace, token != null ? token.getAccountId() : null);
        }
        else {
            throw new ServiceException("", source, null);
        }
    }

    public static AmazonDynamoDBClient getDynamoDBClient() {
        isInitialized();
        return dynamoDB;
    }

    /**
     * Shuts the client and its connection pool down. The maps are not cleared.
     */
    public static void tearDown(){
        isInitialized();
        logger.info("tearDown()");
        // The client field stays set, so isInitialized still passes afterwards.
        dynamoDB.shutdown();
    }
}
