/*
 * Holds one shared set of twelve statistics: six mean and standard-deviation pairs over friends,
 * subscribers, posts, and other users' comments and likes. The set is stored as a single record in
 * DynamoDB or Riak under the fixed key KEY. Both fetch methods always look that key up, and every
 * instance built by the constructor carries it as its id, so storing any instance writes over the
 * same record in a last-write-wins Riak bucket. defaultValue builds an instance from built-in
 * constants without touching storage. store and storeSync persist an instance through
 * DatabaseManager with the caller's token.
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
 * The same name is used for the Dynamo table and the Riak bucket; no range key name is declared,
 * which matches getRangeKeyValue returning null.
 */
@DynamoEntity(tableName = "dna.formula.arguments")
@RiakEntity(bucketName = "dna.formula.arguments", lastWriteWins = true)
public class FormulaArgumentsEntity implements DynamoEntityInterface {
    /**
     * The only record key this entity uses; fetch and fetchSync read it, and every new instance's
     * id starts as it.
     */
    public static final String KEY = "dna.formula.arguments.unique.key";

    /**
     * The Riak key of the record; the constructor never assigns it, so a new instance keeps KEY
     * and a store lands on the single shared record.
     */
    @JsonProperty
    @RiakKey
    private String id = KEY;

    /**
     * From here the statistics come in mean and standard-deviation pairs, six pairs in all; each
     * field name is also its JSON property name.
     */
    @JsonProperty
    private double friendsMean;

    @JsonProperty
    private double friendsStandartDeviation;

    @JsonProperty
    private double subscribersMean;

    @JsonProperty
    private double subscribersStandartDeviation;

    @JsonProperty
    private double postsMean;

    @JsonProperty
    private double postsStandartDeviation;

    @JsonProperty
    private double otherCommentsOnUserPostMean;

    @JsonProperty
    private double otherCommentsOnUserPostStandartDeviation;

    @JsonProperty
    private double otherLikesOnUserPostMean;

    @JsonProperty
    private double otherLikesOnUserPostStandartDeviation;

    @JsonProperty
    private double otherLikesOnUserCommentsMean;

    @JsonProperty
    private double otherLikesOnUserCommentsStandartDeviation;

    /**
     * A counter held through DynamoEntityInterface and serialized with the record; a new instance
     * starts at 0, and only setVersion changes it.
     */
    @JsonProperty
    private long version = 0;

    @Override
    @JsonIgnore
    public String getID() {
        return this.id;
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
     * The table has no range key, so null is returned.
     */
    @Override
    @JsonIgnore
    public String getRangeKeyValue() {
        return null;
    }

    /**
     * Jackson builds instances through this constructor by matching each parameter to a JSON
     * property by name, so renaming an annotation here stops stored values from being read back;
     * defaultValue also relies on this argument order.
     */
    @Deprecated
    @JsonCreator
    public FormulaArgumentsEntity(
            @JsonProperty("friendsMean") double friendsMean,
            @JsonProperty("friendsStandartDeviation") double friendsStandartDeviation,
            @JsonProperty("subscribersMean") double subscribersMean,
            @JsonProperty("subscribersStandartDeviation") double subscribersStandartDeviation,
            @JsonProperty("postsMean") double postsMean,
            @JsonProperty("postsStandartDeviation") double postsStandartDeviation,
            @JsonProperty("otherCommentsOnUserPostMean") double otherCommentsOnUserPostMean,
            @JsonProperty("otherCommentsOnUserPostStandartDeviation") double otherCommentsOnUserPostStandartDeviation,
            @JsonProperty("otherLikesOnUserPostMean") double otherLikesOnUserPostMean,
            @JsonProperty("otherLikesOnUserPostStandartDeviation") double otherLikesOnUserPostStandartDeviation,
            @JsonProperty("otherLikesOnUserCommentsMean") double otherLikesOnUserCommentsMean,
            @JsonProperty("otherLikesOnUserCommentsStandartDeviation") double otherLikesOnUserCommentsStandartDeviation
    ) {
        this.friendsMean = friendsMean;
        this.friendsStandartDeviation = friendsStandartDeviation;
        this.subscribersMean = subscribersMean;
        this.subscribersStandartDeviation = subscribersStandartDeviation;
        this.postsMean = postsMean;
        this.postsStandartDeviation = postsStandartDeviation;
        this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
        this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
        this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * The getters are ignored by Jackson, so properties come only from the annotated fields and
     * are not written twice under getter-derived names.
     */
    @JsonIgnore
    public double getFriendsMean() {
        return friendsMean;
    }

    @JsonIgnore
    public double getFriendsStandartDeviation() {
        return friendsStandartDeviation;
    }

    @JsonIgnore
    public double getSubscribersMean() {
        return subscribersMean;
    }

    @JsonIgnore
    public double getSubscribersStandartDeviation() {
        return subscribersStandartDeviation;
    }

    @JsonIgnore
    public double getPostsMean() {
        return postsMean;
    }

    @JsonIgnore
    public double getPostsStandartDeviation() {
        return postsStandartDeviation;
    }

    @JsonIgnore
    public double getOtherCommentsOnUserPostMean() {
        return otherCommentsOnUserPostMean;
    }

    @JsonIgnore
    public double getOtherCommentsOnUserPostStandartDeviation() {
        return otherCommentsOnUserPostStandartDeviation;
    }

    @JsonIgnore
    public double getOtherLikesOnUserPostMean() {
        return otherLikesOnUserPostMean;
    }

    @JsonIgnore
    public double getOtherLikesOnUserPostStandartDeviation() {
        return otherLikesOnUserPostStandartDeviation;
    }

    @JsonIgnore
    public double getOtherLikesOnUserCommentsMean() {
        return otherLikesOnUserCommentsMean;
    }

    @JsonIgnore
    public double getOtherLikesOnUserCommentsStandartDeviation() {
        return otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * Reads the single record asynchronously, always by KEY, with the caller's token.
     */
    public static Future<FormulaArgumentsEntity> fetch(final Token token) {
        return DatabaseManager.fetchEntityById(
                KEY,
                FormulaArgumentsEntity.class,
                token
        );
    }

    /**
     * The blocking form of fetch, with the same key and token.
     */
    public static FormulaArgumentsEntity fetchSync(final Token token) {
        return DatabaseManager.fetchEntityByIdSync(
                KEY,
                FormulaArgumentsEntity.class,
                token
        );
    }

    /**
     * Persists the given instance through DatabaseManager; the Void future only signals completion
     * or failure of the write.
     */
    public static Future<Void> store(final FormulaArgumentsEntity formulaArgumentsEntity, final Token token) {
        return DatabaseManager.storeEntity(
                formulaArgumentsEntity,
                token
        );
    }

    /**
     * The blocking form of store; it returns once DatabaseManager.storeEntitySync returns.
     */
    public static void storeSync(final FormulaArgumentsEntity formulaArgumentsEntity, final Token token) {
        DatabaseManager.storeEntitySync(
                formulaArgumentsEntity,
                token
        );
    }

    /**
     * Builds a fresh instance from fixed constants without reading storage. The twelve values
     * follow the constructor order, so each mean is followed by its deviation: friendsMean is
     * 194.9268292682927, then friendsStandartDeviation is 215.35978933973314.
     */
    public static FormulaArgumentsEntity defaultValue() {
        return new FormulaArgumentsEntity(
                194.9268292682927,
                215.35978933973314,
                1.5365853658536586,
                5.123543668215579,
                33.27642276422764,
                61.06490779611212,
                14.682926829268293,
                28.714912180387902,
                70.5691056910569,
                240.80766018059458,
                1.2195121951219512,
                3.3401103971297106
        );
    }


    /**
     * Lists id and all twelve statistics, but not version.
     */
    @Override
    public String toString() {
        return "FormulaArgumentsEntity{" +
                "id='" + id + '\'' +
                ", friendsMean=" + friendsMean +
                ", friendsStandartDeviation=" + friendsStandartDeviation +
                ", subscribersMean=" + subscribersMean +
                ", subscribersStandartDeviation=" + subscribersStandartDeviation +
                ", postsMean=" + postsMean +
                ", postsStandartDeviation=" + postsStandartDeviation +
                ", otherCommentsOnUserPostMean=" + otherCommentsOnUserPostMean +
                ", otherCommentsOnUserPostStandartDeviation=" + otherCommentsOnUserPostStandartDeviation +
                ", otherLikesOnUserPostMean=" + otherLikesOnUserPostMean +
                ", otherLikesOnUserPostStandartDeviation=" + otherLikesOnUserPostStandartDeviation +
                ", otherLikesOnUserCommentsMean=" + otherLikesOnUserCommentsMean +
                ", otherLikesOnUserCommentsStandartDeviation=" + otherLikesOnUserCommentsStandartDeviation +
                '}';
    }
}
