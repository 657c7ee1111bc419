/*
 * Models one social network account that belongs to a user state and may point to one Level3
 * account, and persists it through DatabaseManager under an id built from the network and its user
 * id. Every field except version is final, so each change (attaching or detaching a Level3
 * account, a new user state id, a new access token) builds a copy with one of the copy
 * constructors and stores that copy. The object the method was called on keeps its old values. The
 * asynchronous methods return Akka futures and stop a JAMon monitor when the future completes,
 * whether it succeeded or failed. The creation day, kept as a yyyy-MM-dd string from Joda's
 * LocalDate, is both the Riak secondary index and the Dynamo range key, which is what lets keys be
 * listed day by day.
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
import constants.SocialNetworks;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

import util.AccountIdGenerator;

/**
 * This class is used to define a social network account (for example Facebook, Twitter, etc).
 *
 * On this object we store different information about the social network account. For example we store the state id of the user AND we
 * have a reference to the Level3 account which owns this Level2. A Level3 account can have multiple Level2Accounts,
 * on the other hand a Level2Account can only reference one Level3 account.
 */
@DynamoEntity(tableName = "level2.account", rangeKeyName = Level2AccountEntity.CREATION_TIME_INDEX_NAME)
@RiakEntity(bucketName = "level2.account", lastWriteWins = true)
public class Level2AccountEntity  implements Level2Account, DynamoEntityInterface {

    /* Constants */
    private static final Logger logger = LoggerFactory.getLogger( Level2AccountEntity.class );

    /**
     * Name of the secondary index and of the Dynamo range key. grabAllKeysByDate queries it with
     * LocalDate.toString(), the same format the creating constructor writes into creationTime, so
     * an entry created on a given day matches a query for that day.
     */
    public static final String CREATION_TIME_INDEX_NAME = "creationTime";

    /* Instance variables */
    @JsonProperty
    @RiakKey
    private final String level2AcountId; // key, built from the social network and the social network user id
    @JsonProperty
    private final String socialNetworkUserId;
    @JsonProperty
    private final String userStateId;           // reference to the user state id
    @JsonProperty
    private final String level3DNAAccountId;
    @JsonProperty
    private final String socialNetworkName;         // name of the SocialNetworks constant
    @JsonProperty
    private final String accessToken;               // access token which need to be used when we make API call to the social network
    @JsonProperty
    private final long timeWhenTokenWillBeExpiredMillis;// point in time in millis when the access token will be expired
    @JsonProperty
    private final String refreshDate;               // the last point in time when the access token was successfully updated
    @JsonProperty
    @RiakIndex(name = CREATION_TIME_INDEX_NAME)
    private final String creationTime;              // we use this attribute to create our index
    /**
     * The only mutable field. It starts at 0, is changed only through setVersion, and takes no
     * part in equals, hashCode or deepEquals.
     */
    @JsonProperty
    private long version = 0;

    @JsonIgnore
    public String getID() { return level2AcountId; }

    @JsonIgnore
    public long getVersion() { return version; }

    @JsonIgnore
    public void setVersion(long number) { this.version = number; }

    @JsonIgnore
    public String getRangeKeyValue(){
        return this.creationTime;
    }

    /**
     * This constructor is used from Jackson to deserialize it and convert to Java object
     * @param level2AcountId
     * @param socialNetworkUserId
     * @param userStateId
     * @param socialNetworkName
     * @param accessToken
     * @param timeWhenTokenWillBeExpiredMillis
     * @param refreshDate
     */
    @Deprecated
    @JsonCreator
    public Level2AccountEntity(
            @JsonProperty("level2AcountId") String level2AcountId,
            @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
            @JsonProperty("userStateId") String userStateId,
            @JsonProperty("socialNetworkName") String socialNetworkName,
            @JsonProperty("accessToken") String accessToken,
            @JsonProperty("timeWhenTokenWillBeExpiredMillis") long timeWhenTokenWillBeExpiredMillis,
            @JsonProperty("refreshDate") String refreshDate) {
        // Used by create as well as by Jackson. The constructor itself never sets a Level3 link
        // (level3DNAAccountId is null) and stamps creationTime with today's date, so an account
        // built here is unattached and indexed under the day it was built.
        this.level2AcountId = level2AcountId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.userStateId = userStateId;
        this.level3DNAAccountId = null;
        this.socialNetworkName = socialNetworkName;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpiredMillis = timeWhenTokenWillBeExpiredMillis;
        this.refreshDate = refreshDate;
        this.creationTime = LocalDate.now().toString();
    }

    /**
     * This constructor is used to attach a Level3 account to a Level2Account
     */
    public Level2AccountEntity(Level2Account baseAccount, String level3DNAAccountId){
        // Copy that replaces only level3DNAAccountId. attachLevel3DNAAccount passes an id here,
        // and both detach methods pass null, which is how the link is removed. All other fields,
        // creationTime included, come from baseAccount.
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = baseAccount.getUserStateId();
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.accessToken = baseAccount.getAccessToken();
        this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
        this.refreshDate = baseAccount.getRefreshDate();
        this.creationTime = baseAccount.getCreationTime();
    }

    /**
     * This constructor is used to update userStateId field
     */
    public Level2AccountEntity(String userStateId, Level2Account baseAccount){
        // The argument order (String first, then the account) is what separates this constructor
        // from the Level3 one above, since both take one String and one Level2Account. Swapping
        // the arguments at a call site would set the Level3 id instead of the user state id.
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = userStateId;
        this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.accessToken = baseAccount.getAccessToken();
        this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
        this.refreshDate = baseAccount.getRefreshDate();
        this.creationTime = baseAccount.getCreationTime();
    }

    /**
     * This constructor is used to update the access token on a level2 account
     * @param baseAccount
     * @param socialNetworkAccessToken
     * @param numberOfSecondsUntilTokenExpire
     * @param refreshDate
     */
    public Level2AccountEntity(Level2Account baseAccount,
                               String socialNetworkAccessToken,
                               String numberOfSecondsUntilTokenExpire,
                               String refreshDate){
        // Copy that keeps identity, owner, Level3 link and creationTime from baseAccount, and
        // takes the new token, its lifetime and refreshDate from the arguments.
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = baseAccount.getUserStateId();
        this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.creationTime = baseAccount.getCreationTime();
        this.accessToken = socialNetworkAccessToken;


        // set the expire date
        if (numberOfSecondsUntilTokenExpire.equals("0")) {
            // if we don't get any expiring date from the social network, we set the token to expire in 50 years
            this.timeWhenTokenWillBeExpiredMillis = LocalDate.now().plusYears(50).toDateTimeAtCurrentTime().getMillis();
        } else {
            // The string is parsed as a whole number of seconds added to the current time, so
            // "3600" gives now plus one hour in epoch millis. Only the exact string "0" takes the
            // 50-year branch above; "00" is parsed to 0 and expires the token at once. A null
            // value fails with NullPointerException at the equals check, and a non-numeric value
            // throws NumberFormatException here.
            this.timeWhenTokenWillBeExpiredMillis = DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis();
        }

        this.refreshDate = refreshDate;
    }

    /* Getter and Setter */
    @JsonIgnore
    public String getLevel2AcountId() { return level2AcountId; }
    @JsonIgnore
    public String getUserStateId() { return userStateId; }

    @JsonIgnore
    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    @JsonIgnore
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @JsonIgnore
    public String getAccessToken() {
        return accessToken;
    }

    public long getTimeWhenTokenWillBeExpiredMillis() {
        return timeWhenTokenWillBeExpiredMillis;
    }

    @JsonIgnore
    public String getRefreshDate() {
        return refreshDate;
    }

    @JsonIgnore
    public String getSocialNetworkUserId() { return socialNetworkUserId; }

    @JsonIgnore
    public Class getClazz(){
        return Level2AccountEntity.class;
    }

    @JsonIgnore
    public String getCreationTime() {
        return creationTime;
    }


    /**
     * Two objects are equal if they have the same id
     * @param o
     * @return true if objects are equal, otherwise false
     */
    @JsonIgnore @Override
    public boolean equals(Object o) {
        // Identity is the id alone: two copies of the same account with different tokens or state
        // ids are equal, which matches hashCode. level2AcountId must not be null, or this throws
        // NullPointerException.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level2AccountEntity that = (Level2AccountEntity) o;
        if (!level2AcountId.equals(that.level2AcountId)) return false;

        return true;
    }

    /**
     *
     * @return hash code based on the id
     */
    @JsonIgnore @Override
    public int hashCode() {
        // Kept consistent with equals. A null id throws NullPointerException here too.
        return level2AcountId.hashCode();
    }

    /**
     * Make a deep object compare between this object with another.
     * This compare every single field
     * @param o
     * @return true if every field is equal, otherwise false
     */
    @JsonIgnore
    public boolean deepEquals(Object o){
        // Unlike equals, this compares content, so it tells an updated copy apart from the one it
        // was made from. refreshDate and level3DNAAccountId may be null on either side.
        // accessToken, level2AcountId, socialNetworkName, socialNetworkUserId and userStateId are
        // dereferenced on this object, so they must be non-null. creationTime and version are not
        // compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level2AccountEntity that = (Level2AccountEntity) o;

        if (timeWhenTokenWillBeExpiredMillis != that.timeWhenTokenWillBeExpiredMillis) return false;
        if (refreshDate != null ? !refreshDate.equals(that.refreshDate) : that.refreshDate != null) return false;
        if (!accessToken.equals(that.accessToken)) return false;
        if (!level2AcountId.equals(that.level2AcountId)) return false;
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null) return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }

    /**
     * This method attach a Level3DNAAccountEntity to this Level2Account.
     * @param level3DNAAccountId
     * @param token
     * @return
     */
    @JsonIgnore
    public Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token) {
        // Nothing changes on this object; only the stored copy carries the new link, so a caller
        // that needs the linked account must fetch it again.
        logger.info("attachLevel3DNAAccount() : start");

        // The monitor is started before the store call and stopped in andThen, so the measured
        // time covers the asynchronous write whether it succeeds or fails.
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.attachLevel3DNAAccount");

        // create a copy of this entity
        Level2Account newLevel2Account = new Level2AccountEntity(this, level3DNAAccountId);

        // andThen only adds the side effect; the returned future completes with the store's own
        // result or failure.
        return DatabaseManager.storeEntity(newLevel2Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable failure, Void success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    @JsonIgnore
    public Future<Void> updateUserStateId(String userStateId, Token token) {
        logger.info("updateUserStateId() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateUserStateId");

        // Captured before the copy is stored because the history call in the flatMap below runs
        // later, on the database execution context, and must record the state id this account had
        // before the update.
        final String previousUserStateId = this.userStateId;
        Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);

        // flatMap runs the history step only after the store has succeeded. If the store fails, no
        // history entry is written and the returned future fails with the store's error.
        return DatabaseManager.storeEntity(newLevel2Account, token)
                .flatMap(new Mapper<Void, Future<Void>>() {
                    public Future<Void> apply(final Void parameter) {
                        logger.info("updateUserStateId() : addUserStateIdToHistory");
                        // SocialNetworks.valueOf needs socialNetworkName to be the exact name of a
                        // constant, which is how create stores it through socialNetwork.name().
                        // Any other value throws IllegalArgumentException inside the mapper, which
                        // fails the returned future after the new state id has already been
                        // stored.
                        return StateHistoryEntity.addUserStateIdToHistory(previousUserStateId,
                                SocialNetworks.valueOf(Level2AccountEntity.this.socialNetworkName), token);

                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Void>() {

                    @Override
                    public void onComplete(Throwable failure, Void success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    @JsonIgnore
    public void updateUserStateIdSync(String userStateId, Token token) {
        logger.info("updateUserStateIdSync() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateUserStateIdSync");

        // Blocking twin of updateUserStateId, with the same order of steps: the copy is stored
        // first and the previous state id goes to history second. A failing store throws before
        // any history is written, and the finally block stops the monitor on both paths.
        try {
            final String previousUserStateId = this.userStateId;
            Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);
            DatabaseManager.storeEntitySync(newLevel2Account, token);
            StateHistoryEntity.addUserStateIdToHistorySync(previousUserStateId, SocialNetworks.valueOf(this.socialNetworkName), token);
        }
        finally {
            monitor.stop();
        }

    }

    /**
     * This function break the connection to a Level3DNAAccountEntity
     * @param token
     * @return
     */
    @JsonIgnore
    public Future<Void> detachFromLevel3DNAAccount(Token token) {
        logger.info("detachFromLevel3DNAAccount() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.detachFromLevel3DNAAccount");

        // create a copy of this entity
        Level2Account newLevel2Account = new Level2AccountEntity(this, null);

        return DatabaseManager.storeEntity(newLevel2Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable failure, Void success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }
    /**
     * Blocking form of detachFromLevel3DNAAccount. Unlike the other methods, it logs nothing and
     * starts no monitor.
     */
    @JsonIgnore
    public void detachFromLevel3DNAAccountSync(Token token) {
        // create a copy of this entity
        Level2Account newLevel2Account = new Level2AccountEntity(this, null);
        DatabaseManager.storeEntitySync(newLevel2Account, token);
    }

    /**
     * Returns the stored copy rather than this object, so callers get the new token and expiry
     * only from the future's value; this instance still holds the old token.
     */
    @JsonIgnore
    public Future<Level2Account> updateAccessToken(String socialNetworkAccessToken,
                                                   String numberOfSecondsUntilTokenExpire,
                                                   String refreshDate,
                                                   Token token) {
        logger.info("updateAccessToken() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateAccessToken");

        // create a copy of this entity
        final Level2Account newLevel2Account = new Level2AccountEntity(this, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate);

        return DatabaseManager.storeEntity(newLevel2Account, token)
                .flatMap(new Mapper<Void, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(final Void parameter) {
                        // Reached only after the store succeeded, so the future never yields a
                        // copy whose write failed.
                        return Futures.successful(newLevel2Account);
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(Throwable failure, Level2Account success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /* Static Methods */

    /**
     * Create a new Level2Account object and save it into the database.
     *
     * @return the new created Level2Account object
     */
    public static Future<Level2Account> create(String socialNetworkUserId,
                                               String userStateId,
                                               SocialNetworks socialNetwork,
                                               String accessToken,
                                               long timeWhenTokenWillBeExpiredMillis,
                                               String refreshDate,
                                               final Token token) {
        logger.info("create() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.create");

        // The id is derived only from the network and its user id, so creating the same user on
        // the same network again yields the same key as before. fetchOrCreate relies on this to
        // find an existing account before calling create.
        String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork);
        final Level2AccountEntity level2Account = new Level2AccountEntity(level2AcountId, socialNetworkUserId, userStateId,
                socialNetwork.name(), accessToken, timeWhenTokenWillBeExpiredMillis, refreshDate);

        // The Void store result is replaced with the entity itself, so callers receive the object
        // that was just written.
        return DatabaseManager.storeEntity(level2Account, token)
                .flatMap(new Mapper<Void, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(final Void parameter) {
                        return Futures.successful(level2Account);
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(Throwable failure, Level2Account success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Looks the account up by the same generated id that create would use, and stores a new one
     * only when nothing is found. When an account exists, it is returned as stored, and the
     * userStateId, accessToken, expiry and refreshDate arguments are ignored; they are used only
     * for a new account.
     */
    public static Future<Level2Account> fetchOrCreate(final String socialNetworkUserId,
                                                      final String userStateId,
                                                      final SocialNetworks socialNetwork,
                                                      final String accessToken,
                                                      final long timeWhenTokenWillBeExpiredMillis,
                                                      final String refreshDate,
                                                      final Token token ) {
        logger.info("fetchOrCreate() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.fetchOrCreate");

        String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork);
        return DatabaseManager.fetchEntityById(level2AcountId, Level2AccountEntity.class, token)
                .flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(Level2AccountEntity fetchedLevel2AccountEntity) {
                        // A missing entry arrives as a null value rather than a failed future.
                        // create is then chained in, so the returned future completes only after
                        // the new account has been stored.
                        if (fetchedLevel2AccountEntity == null) {
                            return create(socialNetworkUserId, userStateId, socialNetwork, accessToken,
                                    timeWhenTokenWillBeExpiredMillis, refreshDate, token);
                        } else {
                            return Futures.successful(fetchedLevel2AccountEntity);
                        }
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(Throwable failure, Level2Account success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Only widens the result type from Level2AccountEntity to Level2Account. A missing entry is
     * passed through as null, as the null check in fetchOrCreate shows, and no monitor is used.
     */
    public static Future<Level2Account> fetch(final String level2AccountId, final Token token) {
        return DatabaseManager.fetchEntityById(level2AccountId, Level2AccountEntity.class, token)
                .flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(Level2AccountEntity fetchedLevel2AccountEntity) {
                        return Futures.successful(fetchedLevel2AccountEntity);
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Blocking counterpart of fetch.
     */
    public static Level2Account fetchSync(final String level2AccountId, final Token token) {
        return DatabaseManager.fetchEntityByIdSync(level2AccountId, Level2AccountEntity.class, token);
    }

    /**
     * This function return a List<String> containing the id of all Level2AccountEntity created on the date passed
     * in the parameter
     * @param localDate
     * @return List<String>
     */
    public static Future<List<String>> grabAllKeysByDate(final LocalDate localDate, final Token token) {
        // The date is turned into the index value with LocalDate.toString(), the same yyyy-MM-dd
        // form written into creationTime, so only accounts whose creationTime string equals that
        // day are returned.
        logger.info("grabAllKeysByDate() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysByDate");

        // get all Level2
        return DatabaseManager.binaryIndexSearch(Level2AccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(), token)
                .andThen(new OnComplete<List<String>>() {
                    @Override
                    public void onComplete(Throwable failure, List<String> success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * This function return a Iterable<List<String> containing the id of Level2AccountEntity created since the beginning of all the times
     * @return Iterable<List<String>
     */
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(final Token token) {
        logger.info("grabAllKeysFromBeginningOfTime() : start");

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysFromBeginningOfTime");

        LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();

        List<Future<List<String>>> futureList = new ArrayList<>();

        // Launches one index query per calendar day, from Dates.BEGINNING_OF_TIME up to and
        // including today. If the start were three days ago, four queries would be launched. All
        // of them are started before any is awaited, so the number of concurrent queries grows
        // with the number of days covered. If the start date is after today, the list stays empty.
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)) {
            futureList.add(grabAllKeysByDate(tmpDate, token));
            tmpDate = tmpDate.plusDays(1);
        }

        // Futures.sequence keeps the per-day lists in date order, oldest first, and the combined
        // result fails if any single day's query fails.
        return Futures.sequence(futureList, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Iterable<List<String>>>() {
                    @Override
                    public void onComplete(Throwable failure, Iterable<List<String>> success) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());

    }
}
