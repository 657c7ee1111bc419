/*
 * Answers the NetworkProvider calls for Vkontakte. Each public method builds a method URL carrying
 * the access token and passes it to request, where a small Parser turns the JSON answer into
 * profiles, posts, like ids, a permission map or a token map. request maps VK errors to the
 * library's exceptions before any parser runs. Each Sync variant waits up to 15 seconds on its
 * asynchronous twin. Wall posts take two rounds: one wall.get, then one wall.getComments for each
 * post with comments, joined with Futures.sequence. One instance and one execution context are
 * shared by the whole process.
 */
package helpers.inside.vk;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.LocaleCollection;
import constants.MessageCollection;
import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
import exceptions.ServiceException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.CommentHelper;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.api.libs.ws.Response;
import play.api.libs.ws.WS;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.SocialNetworkPermissions;

/**
 * Implements NetworkProvider for Vkontakte through the VK API, "<schema>://<host>/method/<name>"
 * (the settings vk.schema and vk.host, "https" and "api.vk.com" by default). Every call is a WS
 * request whose body is parsed in a future on the stored executionContext; VK reports errors in
 * the body, which is checked whatever the status.
 */
public class VkNetworkProvider implements NetworkProvider {

    private static final Logger logger = LoggerFactory.getLogger(VkNetworkProvider.class);

    /**
     * Built once, when the class loads, so the vk.schema and vk.host settings must be set before
     * its first use; later changes have no effect.
     */
    private static final String BASE_REQUEST = System.getProperty("vk.schema", "https")
            .concat("://")
            .concat(System.getProperty("vk.host", "api.vk.com"))
            .concat("/method/");

    /**
     * Sent with every profile, friend and follower request, so all profile lists carry the same
     * fields.
     */
    private static final String VK_USER_PROFILE_FIELDS = "uid,first_name,last_name,sex,photo_200_orig,counters";

    // VK error codes: 5 authorization failed, 7 and 15 access denied
    private static final int ERROR_AUTHORIZATION_FAILED = 5;
    private static final int ERROR_PERMISSION_DENIED = 7;
    /**
     * Codes other than these three end in SocialNetworkException, carrying the whole answer.
     */
    private static final int ERROR_ACCESS_DENIED = 15;

    /**
     * Shared by all callers; getInstance creates it once.
     */
    private static VkNetworkProvider INSTANCE;
    /**
     * Static, but set in the constructor, which runs only once. Every request callback, parse and
     * sequence in this class runs on it.
     */
    private static ExecutionContext executionContext;

    /**
     * Synchronized, so two first calls cannot create two instances. The context from the first
     * call is kept, and the context passed on any later call is ignored.
     */
    public static synchronized VkNetworkProvider getInstance(ExecutionContext context) {
        if (INSTANCE == null)
            INSTANCE = new VkNetworkProvider(context);
        return INSTANCE;
    }

    private VkNetworkProvider(ExecutionContext context) {
        executionContext = context;
    }

    /**
     * Turns a VK answer into a result; it runs only on an answer without an error.
     */
    private interface Parser<T> {
        /**
         * Implementations read the whole answer object, whose payload sits under response.
         */
        T parse(JSONObject object) throws JSONException;
    }

    /**
     * Parameters go in as they are, so a caller has to URL-encode any value that needs it, as
     * shareOnOwnWall does. The token is always appended last, after &access_token=.
     */
    private static String createFullRequest(String method, String parameters, String accessToken) {
        StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
        queryBuilder.append(method);
        queryBuilder.append("?");
        queryBuilder.append(parameters);
        queryBuilder.append("&access_token=");
        queryBuilder.append(accessToken);
        return queryBuilder.toString();
    }

    private <T> Future<T> request(final String url, final String callName, final Parser<T> parser, final Token token) {
        logger.info("VkNetworkProvider : " + callName + "()");
        final Monitor monitor = MonitorFactory.start("Network: VkNetworkProvider." + callName);

        // The body is parsed in a new future on executionContext rather than inside this flatMap
        // callback itself.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<T>>() {
            public Future<T> apply(final Response response) {
                return Futures.future(new Callable<T>() {
                    public T call() throws Exception {
                        try {
                            JSONObject object = new JSONObject(response.body());
                            // A non-200 status and an error field each lead to
                            // throwExceptionDependsOnError, which always throws. The parser
                            // therefore runs only on a 200 answer without an error.
                            if (response.status() != 200 || object.has("error")) {
                                throwExceptionDependsOnError(object, token);
                            }
                            return parser.parse(object);
                        }
                        catch (JSONException e) {
                            logger.error("VkNetworkProvider : " + callName + "() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<T>() {
            // Stops the timer on success and on failure; andThen does not change the result.
            public void onComplete(Throwable throwable, T result) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    /**
     * The rows of a list answer: VK puts the count first in a "response" array, or gives an object
     * with "items".
     */
    private static List<JSONObject> responseItems(JSONObject object) throws JSONException {
        // In the array form, the count comes before the rows. Entries that are not objects are
        // skipped below, so [3, {..}, {..}, {..}] yields three rows. If response is neither an
        // array nor an object holding items, getJSONObject throws JSONException, which request
        // reports as ServiceException.
        JSONArray array = object.optJSONArray("response");
        if (array == null) {
            array = object.getJSONObject("response").getJSONArray("items");
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Each row is handed to UserProfileHelper as its JSON text; the set is new for each parse.
     */
    private static Parser<Set<UserProfile>> profilesParser(final Token token) {
        return new Parser<Set<UserProfile>>() {
            public Set<UserProfile> parse(JSONObject object) throws JSONException {
                Set<UserProfile> profiles = new HashSet<UserProfile>();
                for (JSONObject each : responseItems(object)) {
                    profiles.add(UserProfileHelper.constructUserProfile(each.toString(), SocialNetworks.Vkontakte, token));
                }
                return profiles;
            }
        };
    }

    private static Parser<UserProfile> profileParser(final Token token) {
        return new Parser<UserProfile>() {
            public UserProfile parse(JSONObject object) throws JSONException {
                Set<UserProfile> profiles = profilesParser(token).parse(object);
                // users.get answers with a list. Anything other than exactly one profile is a
                // SocialNetworkException, whether it is none (for example for an unknown id) or
                // more than one.
                if (profiles.size() != 1) {
                    logger.error("VkNetworkProvider : profileParser() : error : Can not parse user profile");
                    throw new SocialNetworkException("Can not parse user profile : response : " + object.toString(), token.getAccountId());
                }
                return profiles.iterator().next();
            }
        };
    }

    /**
     * The required permissions are granted together or not at all: every asked permission is
     * reported as whether the app's permission mask holds the required bits.
     */
    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, final List<String> permissions, final Token token) {
        String url = createFullRequest("account.getAppPermissions", "v=3.0", socialNetworkAccessToken);
        return request(url, "checkPermissionsStatusByAccessToken", new Parser<Map<String, Boolean>>() {
            public Map<String, Boolean> parse(JSONObject object) throws JSONException {
                // The answer is a bare integer bit mask. A response that is not an integer makes
                // getInt throw, and request reports that as ServiceException.
                int mask = object.getInt("response");
                // The setting is parsed on every call and must be a decimal integer, or
                // Integer.parseInt throws NumberFormatException.
                int requiredMask = Integer.parseInt(SocialNetworkPermissions.VK_REQUIRED_PREMISSION_BIT_MASK.asString());
                Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
                for (String eachPermission : permissions) {
                    // All bits of the required mask must be present. With mask 6 and required mask
                    // 2 every permission is true; with mask 4 and required mask 6 every one is
                    // false.
                    resultMap.put(eachPermission, (mask & requiredMask) == requiredMask);
                }
                return resultMap;
            }
        }, token);
    }

    @Override
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception {
        // Waits at most 15 seconds. On timeout Await.result throws TimeoutException, and a failed
        // future rethrows its own exception.
        return Await.result(checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token), Duration.create(15, TimeUnit.SECONDS));
    }

    /**
     * The ids of the posts the user has liked, as "ownerId_postId".
     */
    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, Token token) {
        // count=100 asks for one page only, so at most 100 liked posts are read.
        String url = createFullRequest("fave.getPosts", "count=100", socialNetworkAccessToken);
        return request(url, "fetchUserAllUserLikesByAccessToken", new Parser<Set<String>>() {
            public Set<String> parse(JSONObject object) throws JSONException {
                Set<String> allLikes = new HashSet<String>();
                for (JSONObject each : responseItems(object)) {
                    // For example, to_id 123 and id 45 give 123_45.
                    allLikes.add(each.getString("to_id") + "_" + each.getString("id"));
                }
                return allLikes;
            }
        }, token);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // Not supported for Vkontakte: the caller gets IllegalStateException at once, not a failed
        // future.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, Token token) {
        String url = createFullRequest("users.get", "fields=" + VK_USER_PROFILE_FIELDS, socialNetworkAccessToken);
        return request(url, "fetchUserProfileByAccessToken", profileParser(token), token);
    }

    @Override
    public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserProfileByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // uids names the user to read; like the fields, it goes into the URL unencoded.
        String url = createFullRequest("users.get", "uids=" + userId + "&fields=" + VK_USER_PROFILE_FIELDS, socialNetworkAccessToken);
        return request(url, "fetchUserProfileByUserId", profileParser(token), token);
    }

    @Override
    public UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserProfileByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    /**
     * Wall posts of the owner (the token's user when ownerId is null) from the last 90 days, as
     * the Facebook client reads them, then for each post with comments its comments, attached to
     * it.
     */
    private Future<Set<Post>> fetchWallPosts(final String ownerId, final String socialNetworkAccessToken, final String callName, final Token token) {
        // Without ownerId, VK reads the token's own wall. filter=owner keeps only the owner's own
        // posts, and count=100 limits the read to one page.
        String parameters = ownerId == null ? "filter=owner&count=100" : "owner_id=" + ownerId + "&filter=owner&count=100";
        Future<Set<Post>> postsWithoutComments = request(createFullRequest("wall.get", parameters, socialNetworkAccessToken), callName, new Parser<Set<Post>>() {
            public Set<Post> parse(JSONObject object) throws JSONException {
                // VK dates are Unix seconds, so the cutoff is converted from milliseconds. A post
                // exactly 90 days old is left out, because the test is strictly greater.
                long cutoffInSeconds = DateTime.now().minusDays(90).getMillis() / 1000;
                Set<Post> posts = new HashSet<Post>();
                for (JSONObject each : responseItems(object)) {
                    if (each.getLong("date") > cutoffInSeconds) {
                        posts.add(PostHelper.constructPost(each.toString(), SocialNetworks.Vkontakte, token));
                    }
                }
                return posts;
            }
        }, token);

        // Runs only after wall.get succeeds; if it fails, no comment requests are sent.
        return postsWithoutComments.flatMap(new Mapper<Set<Post>, Future<Set<Post>>>() {
            public Future<Set<Post>> apply(final Set<Post> fetchedPosts) {
                List<Future<Post>> postFutures = new ArrayList<Future<Post>>();
                for (final Post eachPost : fetchedPosts) {
                    // Posts without comments skip the extra request and go in as completed
                    // futures, so the sequence below still holds every post.
                    if (eachPost.getCommentsSize() == 0) {
                        postFutures.add(Futures.successful(eachPost));
                        continue;
                    }
                    // Reads at most 100 comments per post, with their likes.
                    String commentParameters = (ownerId == null ? "" : "owner_id=" + ownerId + "&") + "post_id=" + eachPost.getPostId() + "&need_likes=1&count=100";
                    // Comment requests reuse the caller's name, so the logs and the timer count
                    // them under the same call as the wall read.
                    postFutures.add(request(createFullRequest("wall.getComments", commentParameters, socialNetworkAccessToken), callName, new Parser<Post>() {
                        public Post parse(JSONObject object) throws JSONException {
                            Set<Comment> comments = new HashSet<Comment>();
                            for (JSONObject each : responseItems(object)) {
                                comments.add(CommentHelper.constructComment(each.toString(), SocialNetworks.Vkontakte, token));
                            }
                            // The post returned by attachComments is what goes into the result in
                            // place of the fetched one.
                            return eachPost.attachComments(comments);
                        }
                    }, token));
                }
                // Futures.sequence fails as a whole if any one comment request fails, so one
                // failing post fails the entire wall read.
                return Futures.sequence(postFutures, executionContext).map(new Mapper<Iterable<Post>, Set<Post>>() {
                    public Set<Post> apply(Iterable<Post> posts) {
                        // Copied into a HashSet, because sequence yields an Iterable.
                        Set<Post> result = new HashSet<Post>();
                        for (Post each : posts) {
                            result.add(each);
                        }
                        return result;
                    }
                }, executionContext);
            }
        }, executionContext);
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, Token token) {
        // A null owner makes fetchWallPosts read the token's own wall.
        return fetchWallPosts(null, socialNetworkAccessToken, "fetchUserPostsFromOwnWallByAccessToken", token);
    }

    @Override
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, Token token) {
        return fetchWallPosts(userId, socialNetworkAccessToken, "fetchUserPostsFromFriendWallByUserId", token);
    }

    @Override
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserPostsFromFriendWallByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, Token token) {
        // Subscribers are read as VK followers and parsed into profiles in the same way as
        // friends.
        String url = createFullRequest("users.getFollowers", "fields=" + VK_USER_PROFILE_FIELDS, socialNetworkAccessToken);
        return request(url, "fetchUserSubscribersByAccessToken", profilesParser(token), token);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // uid picks whose followers are read.
        String url = createFullRequest("users.getFollowers", "uid=" + userId + "&fields=" + VK_USER_PROFILE_FIELDS, socialNetworkAccessToken);
        return request(url, "fetchUserSubscribersByUserId", profilesParser(token), token);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserSubscribersByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, Token token) {
        String url = createFullRequest("friends.get", "fields=" + VK_USER_PROFILE_FIELDS, socialNetworkAccessToken);
        return request(url, "fetchUserFriendsByAccessToken", profilesParser(token), token);
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserFriendsByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // Not supported for Vkontakte; it throws at once, like the likes lookup by user id.
        throw new IllegalStateException("Unsupported operation");
    }

    /**
     * Posts the MessageCollection text of the event, in en or ru, with its link attached.
     */
    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, Token token) {
        MessageCollection message = MessageCollection.findByEventCode(eventCode);
        String messageStr = "";
        // The locale is matched exactly against en and ru. The score goes in as text, so 42 prints
        // as 42 in the first %s and the rank fills the second.
        if (locale.equals(LocaleCollection.en.name())) {
            messageStr = String.format(message.getMessage_en(), Integer.toString(scores), rank);
        }
        else if (locale.equals(LocaleCollection.ru.name())) {
            messageStr = String.format(message.getMessage_ru(), Integer.toString(scores), rank);
        }
        try {
            // Both values are URL-encoded as UTF-8, because createFullRequest adds parameters as
            // they are; URLEncoder turns spaces into plus signs.
            String parameters = "message=" + URLEncoder.encode(messageStr, "UTF-8") + "&attachments=" + URLEncoder.encode(message.getFbUrl(), "UTF-8");
            return request(createFullRequest("wall.post", parameters, socialNetworkAccessToken), "shareOnOwnWall", new Parser<Void>() {
                public Void parse(JSONObject object) throws JSONException {
                    // The call succeeds only when the answer holds response.post_id. Its value is
                    // not kept, and a missing one becomes ServiceException through request.
                    object.getJSONObject("response").getString("post_id");
                    return null;
                }
            }, token);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this line is not expected to run. If
            // it did, the exception would be thrown straight from this method, not through the
            // future.
            throw new ServiceException("Cannot encode Vkontakte message", e, token.getAccountId());
        }
    }

    /**
     * VK tokens granted with the offline permission do not expire, so the token is checked with
     * VK and returned as it is, with an "expires" of "0".
     */
    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(final String sourceShortLivedToken, Token token) {
        String url = createFullRequest("account.getAppPermissions", "v=3.0", sourceShortLivedToken);
        return request(url, "extendSocialNetworkAccessToken", new Parser<Map<String, String>>() {
            public Map<String, String> parse(JSONObject object) throws JSONException {
                // Reading the integer mask only proves that VK accepted the token; the value is
                // discarded.
                object.getInt("response");
                Map<String, String> result = new HashMap<String, String>();
                result.put("access_token", sourceShortLivedToken);
                result.put("expires", "0");
                return result;
            }
        }, token);
    }

    @Override
    public Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception {
        return Await.result(extendSocialNetworkAccessToken(sourceShortLivedToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    // Always throws: maps a VK error body to the same exceptions as Facebook's
    private void throwExceptionDependsOnError(JSONObject object, Token token) {
        try {
            // Also reached for a non-200 answer without an error field; that case falls through to
            // the final SocialNetworkException.
            if (object.has("error")) {
                JSONObject errorObject = object.getJSONObject("error");
                int code = errorObject.getInt("error_code");
                String errorMessage = errorObject.getString("error_msg");
                if (code == ERROR_AUTHORIZATION_FAILED) {
                    // Code 5 is split by its message text. A message containing expired gives
                    // SessionHasExpiredException; any other gives ForbiddenException, with the VK
                    // message appended straight after the fixed text.
                    if (errorMessage.contains("expired")) {
                        logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Session has expired");
                        throw new SessionHasExpiredException("Session has expired", token.getAccountId());
                    }
                    logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Vkontakte communication failed");
                    throw new ForbiddenException("Vkontakte communication failed" + errorMessage, token.getAccountId());
                }
                else if (code == ERROR_PERMISSION_DENIED || code == ERROR_ACCESS_DENIED) {
                    logger.error(errorMessage);
                    throw new NotEnoughPermissionsException(errorMessage, token.getAccountId());
                }
            }
        } catch (JSONException e) {
            // An error object that lacks error_code or error_msg ends here.
            logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Cannot parse Vkontakte response");
            throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
        }
        logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Vkontakte request returned response in wrong format");
        throw new SocialNetworkException("Vkontakte request returned response in wrong format : " + object.toString(), token.getAccountId());
    }
}
