/*
 * Holds one user's social-network state under a single userStateId key: own profile, friends,
 * subscribers, posts, liked object ids and contexts. The class annotations map it to a DynamoDB
 * table and a Riak bucket with the same name. Jackson builds the entity through the annotated
 * constructor, which copies each incoming collection into a fresh HashSet. Every collection getter
 * returns another copy, so the entity's own sets are never handed out. equals and hashCode rest on
 * userStateId alone, while deepEquals compares the content.
 */
package entities.fb;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

/**
 * Both stores share one name. With lastWriteWins, Riak resolves concurrent writes by keeping the
 * latest value instead of merging siblings.
 */
@DynamoEntity(tableName = "fb.user.state")
@RiakEntity(bucketName = "fb.user.state", lastWriteWins = true)
@SuppressWarnings("unused")
public class FbUserStateEntity implements UserState, DynamoEntityInterface {

    /**
     * Primary key: it is the Riak key, the value getID returns, and the only input to equals and
     * hashCode.
     */
    @JsonProperty
    @RiakKey
    private final String userStateId;

    @JsonProperty
    private final String socialNetworkUserId;

    @JsonProperty
    private final String socialNetworkName;

    @JsonProperty
    private final UserProfileVO me;

    @JsonProperty
    private final Set<UserProfileVO> friends;

    @JsonProperty
    private final Set<UserProfileVO> subscribers;

    @JsonProperty
    private final Set<PostVO> posts;

    @JsonProperty
    private final Set<String> allLikedObjectId;

    @JsonProperty
    private final Set<ContextVO> contexts;

    /**
     * Not a constructor argument, so it starts at 0 and changes only through setVersion or when
     * Jackson binds this annotated field. deepEquals ignores it.
     */
    @JsonProperty
    private long version = 0;

    @JsonIgnore
    @Override
    public String getID() {
        return userStateId;
    }

    @JsonIgnore
    @Override
    public long getVersion() {
        return version;
    }

    @JsonIgnore
    @Override
    public void setVersion(final long number) {
        version = number;
    }

    /**
     * Returns null, which leaves userStateId from getID as the only key value this class supplies.
     */
    @Override
    @JsonIgnore
    public String getRangeKeyValue() {
        return null;
    }

    /**
     * Null or empty collections become empty HashSets, so no set field is null after construction.
     * For example, friends = null gives an empty friends set. A two-element posts set is copied,
     * so later changes to the caller's set leave this entity unchanged.
     */
    @Deprecated
    @JsonCreator
    public FbUserStateEntity(
            @JsonProperty("userStateId") final String userStateId,
            @JsonProperty("socialNetworkUserId") final String socialNetworkUserId,
            @JsonProperty("socialNetworkName") final String socialNetworkName,
            @JsonProperty("me") final UserProfileVO me,
            @JsonProperty("friends") final Set<UserProfileVO> friends,
            @JsonProperty("subscribers") final Set<UserProfileVO> subscribers,
            @JsonProperty("posts") final Set<PostVO> posts,
            @JsonProperty("allLikedObjectId") final Set<String> allLikedObjectId,
            @JsonProperty("contexts") final Set<ContextVO> contexts
    ) {
        this.userStateId = userStateId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.socialNetworkName = socialNetworkName;
        // Kept as given and may be null.
        this.me = me;

        this.friends = new HashSet<>();
        if (friends != null && !friends.isEmpty()) {
            this.friends.addAll(friends);
        }

        this.subscribers = new HashSet<>();
        if (subscribers != null && !subscribers.isEmpty()) {
            this.subscribers.addAll(subscribers);
        }

        this.posts = new HashSet<>();
        if (posts != null && !posts.isEmpty()) {
            this.posts.addAll(posts);
        }

        this.allLikedObjectId = new HashSet<>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            this.allLikedObjectId.addAll(allLikedObjectId);
        }

        this.contexts = new HashSet<>();
        if (contexts != null && !contexts.isEmpty()) {
            this.contexts.addAll(contexts);
        }
    }

    @JsonIgnore
    @Override
    public String getUserStateId() {
        return userStateId;
    }

    @JsonIgnore
    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @JsonIgnore
    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @JsonIgnore
    @Override
    public Set<String> getAllLikedObjectId() {
        // A new set is built on each call, so adding to or clearing the result leaves the stored
        // ids untouched. Only the set is copied; the elements are shared.
        Set<String> result = new HashSet<>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            result.addAll(allLikedObjectId);
        }
        return result;
    }

    @JsonIgnore
    @Override
    public UserProfileVO getMe() {
        return me;
    }

    @JsonIgnore
    @Override
    public Set<UserProfileVO> getFriends() {
        // Same copy pattern as the liked ids: the caller gets its own set of the same profile
        // objects.
        Set<UserProfileVO> result = new HashSet<>();
        if (friends != null && !friends.isEmpty()) {
            result.addAll(friends);
        }
        return result;
    }

    @JsonIgnore
    @Override
    public Set<UserProfileVO> getSubscribers() {
        Set<UserProfileVO> result = new HashSet<>();
        if (subscribers != null && !subscribers.isEmpty()) {
            result.addAll(subscribers);
        }
        return result;
    }

    @JsonIgnore
    @Override
    public Set<PostVO> getPosts() {
        Set<PostVO> result = new HashSet<>();
        if (posts != null && !posts.isEmpty()) {
            result.addAll(posts);
        }
        return result;
    }

    @JsonIgnore
    @Override
    public Set<ContextVO> getContexts() {
        Set<ContextVO> result = new HashSet<>();
        if (contexts != null && !contexts.isEmpty()) {
            result.addAll(contexts);
        }
        return result;
    }

    //strict object equality based on primary key only
    @Override
    @JsonIgnore
    public boolean equals(final Object o) {
        // Two entities with the same userStateId are equal even when their friends, posts or other
        // content differ.
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals an FbUserStateEntity.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FbUserStateEntity that = (FbUserStateEntity) o;
        if (!userStateId.equals(that.userStateId)) {
            return false;
        }
        return true;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // Hashes the same field that equals compares, so hash-based sets and maps keep at most one
        // entity per userStateId.
        return this.userStateId.hashCode();
    }

    // deep equals
    @JsonIgnore
    public boolean deepEquals(final Object o) {
        // Checks every field except version. The sets compare by content regardless of order, so
        // two entities with the same id but different friends are equals yet not deepEquals.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FbUserStateEntity that = (FbUserStateEntity) o;
        if (!allLikedObjectId.equals(that.allLikedObjectId)) {
            return false;
        }
        if (!friends.equals(that.friends)) {
            return false;
        }
        // me is the only field compared null-safely. Two null profiles match, but null against a
        // profile does not.
        if (me != null ? !me.equals(that.me) : that.me != null) {
            return false;
        }
        if (!posts.equals(that.posts)) {
            return false;
        }
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) {
            return false;
        }
        if (!socialNetworkName.equals(that.socialNetworkName)) {
            return false;
        }
        if (!subscribers.equals(that.subscribers)) {
            return false;
        }
        if (!userStateId.equals(that.userStateId)) {
            return false;
        }
        if (!contexts.equals(that.contexts)) {
            return false;
        }

        return true;
    }
}
