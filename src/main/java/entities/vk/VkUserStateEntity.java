/*
 * Stores one user's social-network state under a single userStateId key: profile, friends,
 * subscribers, posts, liked object ids and contexts. The annotations bind it to a DynamoDB table
 * and to a last-write-wins Riak bucket with the same name. JSON input arrives through the
 * annotated constructor, which places every collection into a new HashSet of its own. The getters
 * return further copies, so no caller ever holds the internal sets. Plain equality uses the key
 * alone, and deepEquals checks the data.
 */
package entities.vk;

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

@DynamoEntity(tableName = "vk.user.state")
@RiakEntity(bucketName = "vk.user.state", lastWriteWins = true)
@SuppressWarnings("unused")
public class VkUserStateEntity implements UserState, DynamoEntityInterface {

    /**
     * Riak key and the value of getID. equals and hashCode look only at this field.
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
     * Not passed to the constructor: it stays 0 until setVersion runs or Jackson fills the
     * annotated field. deepEquals leaves it out.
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

    @Override
    @JsonIgnore
    public String getRangeKeyValue() { return null; }

    @Deprecated
    @JsonCreator
    public VkUserStateEntity(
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
        // The profile is kept as given and may be null, unlike the sets below.
        this.me = me;

        // A missing or empty argument leaves an empty set, so every set field is non-null
        // afterwards. For example, contexts = null gives an empty contexts set, while a
        // three-element friends set is copied element by element.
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
        // Each call returns a separate HashSet. Changing it does not affect the entity, though the
        // elements themselves are not copied.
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
        // Posts follow the same rule: a new set containing the stored PostVO objects.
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
        // Only identity of userStateId counts here; content differences do not affect the result.
        if (this == o) return true;
        // Matching on getClass rather than instanceof keeps subclass instances unequal to this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        final VkUserStateEntity that = (VkUserStateEntity) o;
        if (!userStateId.equals(that.userStateId)) return false;
        return true;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // Agrees with equals, so a HashSet of entities holds one entry per userStateId.
        return this.userStateId.hashCode();
    }

    // deep equals
    @JsonIgnore
    public boolean deepEquals(final Object o) {
        // Covers all fields except version. Set comparison ignores iteration order, so entities
        // sharing an id but holding different posts pass equals and fail here.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VkUserStateEntity that = (VkUserStateEntity) o;
        if (!allLikedObjectId.equals(that.allLikedObjectId)) return false;
        if (!friends.equals(that.friends)) return false;
        // Null-safe check for the optional profile: null equals null, and null never equals a
        // profile.
        if (me != null ? !me.equals(that.me) : that.me != null) return false;
        if (!posts.equals(that.posts)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!subscribers.equals(that.subscribers)) return false;
        if (!userStateId.equals(that.userStateId)) return false;
        if (!contexts.equals(that.contexts)) return false;

        return true;
    }
}
