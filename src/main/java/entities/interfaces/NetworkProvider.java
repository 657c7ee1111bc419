package entities.interfaces;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 * Per-network operations keyed by the user's access token; most exist as a Future-returning call
 * plus a deprecated blocking Sync variant that throws checked exceptions.
 */
public interface NetworkProvider {

    /**
     * Share a post on social network wall
     *
     * @param eventCode   code of the MessageCollection text to share
     * @param accessToken access token for the user
     */
    Future<Void> shareOnOwnWall(String eventCode, String locale, String accessToken, String rank, int scores, Token requestorToken);

    /**
     * Check if the specified access token still has the specified permissions
     *
     * @param accessToken,  access Token
     * @param PermissionKeys to check
     * @return map of permission status
     */
    Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String accessToken, List<String> PermissionKeys, Token requestorToken);

    /**
     * Blocking variant of checkPermissionsStatusByAccessToken; failures surface as thrown
     * exceptions rather than a failed Future.
     */
    @Deprecated
    Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String accessToken, List<String> PermissionKeys, Token requestorToken) throws Exception;

    /**
     * Fetch User all Likes ID
     *
     * @return user all likes key
     */
    Future<Set<String>> fetchUserAllUserLikesByAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserAllUserLikesByAccessToken.
     */
    @Deprecated
    Set<String> fetchUserAllUserLikesByAccessTokenSync(String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User all Likes ID by user id
     *
     * @param accessToken access token
     * @param userId      user Id
     * @return user all likes key
     */
    Set<String> fetchUserAllUserLikesByUserId(String userId, String accessToken, Token requestorToken);

    /**
     * Fetch User Profile by access token
     *
     * @param accessToken access token
     * @return User profile
     */
    Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserProfileByAccessToken.
     */
    @Deprecated
    UserProfile fetchUserProfileByAccessTokenSync(String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User Profile by user id
     *
     * @param accessToken access token
     * @param userId      user Id
     * @return User profile
     */
    Future<UserProfile> fetchUserProfileByUserId(String userId, String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserProfileByUserId.
     */
    @Deprecated
    UserProfile fetchUserProfileByUserIdSync(String userId, String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch user posts from own wall by access token
     *
     * @param accessToken access token
     * @return posts
     */
    Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserPostsFromOwnWallByAccessToken.
     */
    @Deprecated
    Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch user posts from friend wall by user id
     *
     * @param accessToken access token
     * @param userId      user Id
     * @return posts
     */
    Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserPostsFromFriendWallByUserId.
     */
    @Deprecated
    Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User Subscribes by access token
     *
     * @param accessToken access token
     * @return subscriber
     */
    Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserSubscribersByAccessToken.
     */
    @Deprecated
    Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User Subscribes by user id
     *
     * @param accessToken access token
     * @param userId      user Id
     * @return subscriber
     */
    Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserSubscribersByUserId.
     */
    @Deprecated
    Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User Friends by access token
     *
     * @param accessToken access token
     * @return friends
     */
    Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of fetchUserFriendsByAccessToken.
     */
    @Deprecated
    Set<UserProfile> fetchUserFriendsByAccessTokenSync(String accessToken, Token requestorToken) throws Exception;

    /**
     * Fetch User Friends by user id
     *
     * @param accessToken access token
     * @param userId      user ID
     * @return friends
     */
    @Deprecated
    Set<UserProfile> fetchUserFriendsByUserId(String userId, String accessToken, Token requestorToken);

    /**
     * Extend access-token.
     *
     * @return map of extended parameters
     */
    Future<Map<String, String>> extendSocialNetworkAccessToken(String accessToken, Token requestorToken);

    /**
     * Blocking variant of extendSocialNetworkAccessToken.
     */
    @Deprecated
    Map<String, String> extendSocialNetworkAccessTokenSync(String accessToken, Token requestorToken) throws Exception;
}
