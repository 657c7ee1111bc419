/*
 * Stores one level1 account record per account id, stamped with its creation date and optionally
 * linked to a level3 DNA account id. The record is immutable, so attaching or detaching a level3
 * account builds a copy that keeps the id and creation date and stores it over the old record.
 * fetchOrCreate looks up the record for the token's account and calls create when the lookup
 * yields null. The creation date doubles as a Riak secondary index and a DynamoDB range key;
 * grabAllKeysByDate queries it for one day, and grabAllKeysFromBeginningOfTime fans that out over
 * every day up to today. JAMon monitors time each composite operation and stop whether it succeeds
 * or fails.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Dates;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

import scala.concurrent.Future;

@DynamoEntity(tableName = "level1.base.account", rangeKeyName = Level1AccountEntity.CREATION_TIME_INDEX_NAME)
@RiakEntity(bucketName = "level1.base.account", lastWriteWins = true)
public class Level1AccountEntity implements DynamoEntityInterface {
    /**
     * Key of the level1 accounts in a link walk's result, beside the network names of level2 ones.
     */
    public final static String ACCOUNT_PREFIX = "BA";
    /**
     * The name shared by the Riak secondary index and the Dynamo range key on creationTime;
     * grabAllKeysByDate searches by it.
     */
    public final static String CREATION_TIME_INDEX_NAME = "creationTime";

    /**
     * The record key; equals and hashCode depend on it alone and dereference it, so it must be
     * non-null.
     */
    @JsonProperty
    @RiakKey
    private final String level1AccountId;

    /**
     * The linked level3 DNA account id, or null when none is attached.
     */
    @JsonProperty
    private final String level3DNAAccountId;

    /**
     * The creation day in the ISO year-month-day form that LocalDate.toString() gives.
     * grabAllKeysByDate searches with the same format, so writing it any other way would hide
     * records from those searches.
     */
    @JsonProperty
    @RiakIndex(name = CREATION_TIME_INDEX_NAME)
    private final String creationTime;

    /**
     * A version counter held through DynamoEntityInterface; a new instance starts at 0.
     */
    @JsonProperty
    private long version = 0;

    @Override
    @JsonIgnore
    public String getID() {
        return this.level1AccountId;
    }

    @Override
    @JsonIgnore
    public long getVersion() {
        return version;
    }
    @Override
    @JsonIgnore
    public void setVersion(final long number)  {
        version = number;
    }

    /**
     * The creation day serves as range key, so a stored copy must keep it to land on the same
     * item.
     */
    @Override
    @JsonIgnore
    public String getRangeKeyValue() {
        return this.creationTime;
    }

    /**
     * Used by create and by Jackson; it takes only the id, leaves the level3 link null and stamps
     * today's local date.
     */
    @Deprecated
    @JsonCreator
    public Level1AccountEntity(
        @JsonProperty("level1AccountId") String level1AccountId
    ) {
        this.level1AccountId = level1AccountId;
        this.level3DNAAccountId = null;
        this.creationTime = LocalDate.now().toString();
    }

    /**
     * Copies the id and creationTime of baseAccount so the copy replaces the same stored record,
     * and sets the given level3 id, which may be null.
     */
    @Deprecated
    public Level1AccountEntity(final Level1AccountEntity baseAccount, final String level3DNAAccountId) {
        this.level1AccountId = baseAccount.getLevel1AccountId();
        this.creationTime = baseAccount.getCreationTime();
        this.level3DNAAccountId = level3DNAAccountId;
    }

    @JsonIgnore
    public String getLevel1AccountId() {
        return level1AccountId;
    }

    @JsonIgnore
    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    @JsonIgnore
    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Identity is the account id only, so copies that differ in level3 link, creation time or
     * version are equal; hashCode stays consistent by hashing the same id.
     */
    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Level1AccountEntity that = (Level1AccountEntity) o;
        if (!level1AccountId.equals(that.level1AccountId))
            return false;
        return true;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        return level1AccountId.hashCode();
    }

    /**
     * Works like equals but also compares level3DNAAccountId; creationTime and version are still
     * ignored.
     */
    @JsonIgnore
    public boolean deepEquals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Level1AccountEntity that = (Level1AccountEntity) o;
        if (!level1AccountId.equals(that.level1AccountId))
            return false;
        // A null-aware comparison: two null links are equal, and a null link never equals a
        // non-null one.
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null)
            return false;
        return true;
    }

    /**
     * Attach an account from level3 DNA layer to the level1 layer
     */
    @JsonIgnore
    public Future<Void> attachLevel3DNAAccount(final String level3DNAAccountId, final Token token) {
        // The monitor is stopped in the OnComplete below, which runs on success and failure alike,
        // so it times the whole store.
        Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.attachLevel3DNAAccount");

        // This instance is left unchanged; only the stored copy carries the new link, so a caller
        // holding this object still sees the old level3 id.
        final Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, level3DNAAccountId);
        return DatabaseManager.storeEntity(
                newLevel1Account,
                token
        ).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Detach the current account from level3 DNA layer
     */
    @JsonIgnore
    public Future<Void> detachFromLevel3DNAAccount(final Token token) {
        Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.detachFromLevel3DNAAccount");

        // Passing null to the copy constructor clears the link while keeping the id and creation
        // time.
        final Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, null);
        return DatabaseManager.storeEntity(
                newLevel1Account,
                token
        ).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Fetch a level1 account entity (Note: This will return null if nothing is found)
     */
    public static Future<Level1AccountEntity> fetch(final String level1AccountId, final Token token) {
        return DatabaseManager.fetchEntityById(
                level1AccountId,
                Level1AccountEntity.class,
                token
        );
    }

    /**
     * Fetch the account entity, and if nothing found, create and return it.
     */
    public static Future<Level1AccountEntity> fetchOrCreate(final Token token) {
        // The token's account id is used as the level1 key, so the record fetched or created is
        // the caller's own.
        Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.fetchOrCreate");
        return DatabaseManager.fetchEntityById(
                token.getAccountId(),
                Level1AccountEntity.class,
                token
        ).flatMap(new Mapper<Level1AccountEntity, Future<Level1AccountEntity>>() {
            @Override
            public Future<Level1AccountEntity> apply(Level1AccountEntity fetchedLevel1account) {
                // A null result means no record was found, so create stores and returns a new one.
                // Otherwise the fetched entity is wrapped in an already-completed future, so both
                // branches return the same type.
                if (fetchedLevel1account == null) {
                    return Level1AccountEntity.create(token);
                } else {
                    return Futures.successful(fetchedLevel1account);
                }
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Level1AccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level1AccountEntity level1AccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * The blocking form of fetch, with the same key and token.
     */
    public static Level1AccountEntity fetchSync(final String level1AccountId, final Token token) {
        return DatabaseManager.fetchEntityByIdSync(
                level1AccountId,
                Level1AccountEntity.class,
                token
        );
    }

    /**
     * Builds a record for the token's account with no level3 link and today's creation date,
     * stores it, and yields that same instance once the store succeeds.
     */
    public static Future<Level1AccountEntity> create(final Token token) {
        Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.create");

        final Level1AccountEntity level1AccountEntity = new Level1AccountEntity(
                token.getAccountId()
        );
        return DatabaseManager.storeEntity(
               level1AccountEntity,
                token
        ).flatMap(new Mapper<Void, Future<Level1AccountEntity>>() {
            // Turns the Void result of the store into the entity; if the store fails, this mapper
            // is skipped and the returned future fails with the same error.
            @Override
            public Future<Level1AccountEntity> apply(Void parameter) {
                return Futures.successful(level1AccountEntity);
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Level1AccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level1AccountEntity level1AccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Returns the keys of records created on the given day, found by an exact match on the
     * creationTime index.
     */
    public static Future<List<String>> grabAllKeysByDate(
            final LocalDate localDate,
            final Token token
    ) {
        // localDate.toString() gives the same ISO form the constructor writes, which is what lets
        // the exact match find them.
        return DatabaseManager.binaryIndexSearch(
                Level1AccountEntity.class,
                CREATION_TIME_INDEX_NAME,
                localDate.toString(),
                token
        );
    }

    /**
     * This method will grab all keys from the beginning of the time until today
     */
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(final Token token) {
        // Starts one index query per day, from Dates.BEGINNING_OF_TIME through today inclusive,
        // all in flight at once; for example, a start two days before today gives three queries.
        Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.grabAllKeysFromBeginningOfTime");
        final LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();

        List<Future<List<String>>> futureList = new ArrayList<Future<List<String>>>();
        // isEqual keeps today in range; if the start date were after today, the loop would not run
        // and the result would be an empty Iterable.
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)) {
            futureList.add(grabAllKeysByDate(tmpDate, token));
            tmpDate = tmpDate.plusDays(1);
        }

        // Futures.sequence keeps the per-day lists in date order, and the whole result fails if
        // any single day's query fails.
        return Futures.sequence(futureList, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Iterable<List<String>>>() {
            @Override
            public void onComplete(Throwable throwable, Iterable<List<String>> listIterable) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

}
