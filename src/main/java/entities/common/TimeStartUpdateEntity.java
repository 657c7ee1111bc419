/*
 * Holds a single record, under the fixed KEY, with the start time of the latest update run. The
 * static fetch and store methods, async and blocking, pass that key or entity straight to
 * DatabaseManager. The Riak bucket is marked last-write-wins, so a later store replaces the
 * earlier value without a merge step.
 */
package entities.common;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import identity.Token;

import scala.concurrent.Future;

/**
 * The class is a single object container which is responsible for storing time of
 * start of the update performing. The sole responsibility of the class is maintaining
 * last updates process start time
 */

@DynamoEntity(tableName = "start.update")
@RiakEntity(bucketName = "start.update", lastWriteWins = true)
public class TimeStartUpdateEntity implements DynamoEntityInterface {
    // Unique key of object
    public static final String KEY = "start.update.unique.key";

    /**
     * Defaults to KEY, so every instance built by the constructor addresses the same record.
     */
    @JsonProperty
    @RiakKey
    private String id = KEY;

    /**
     * Unit and meaning are set by callers; this class only carries the value.
     */
    @JsonProperty
    private long startUpdateTime;

    @JsonProperty
    private long version = 0;

    @Override
    @JsonIgnore
    public String getID() {
        return id;
    }

    @Override
    @JsonIgnore
    public long getVersion() {
        return version;
    }

    @Override
    @JsonIgnore
    public void setVersion(long number) {
        version = number;
    }

    @Override
    @JsonIgnore
    public String getRangeKeyValue() {
        return null;
    }

    @JsonCreator
    public TimeStartUpdateEntity(@JsonProperty("startUpdateTime") long startUpdateTime) {
        this.startUpdateTime = startUpdateTime;
    }

    @JsonIgnore
    public long getStartUpdateTime() {
        return startUpdateTime;
    }

    /**
     * Non-blocking read of the one record; fetchSync is the blocking form.
     */
    public static Future<TimeStartUpdateEntity> fetch(Token token) {
        return DatabaseManager.fetchEntityById(KEY, TimeStartUpdateEntity.class, token);
    }

    public static TimeStartUpdateEntity fetchSync(Token token) {
        return DatabaseManager.fetchEntityByIdSync(KEY, TimeStartUpdateEntity.class, token);
    }

    /**
     * Blocks until DatabaseManager returns; store is the non-blocking form returning Future<Void>.
     */
    public static void storeSync(TimeStartUpdateEntity timeStartUpdateEntity, Token token) {
        DatabaseManager.storeEntitySync(timeStartUpdateEntity, token);
    }

    public static Future<Void> store(TimeStartUpdateEntity timeStartUpdateEntity, Token token) {
        return DatabaseManager.storeEntity(timeStartUpdateEntity, token);
    }
}
