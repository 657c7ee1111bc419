/*
 * Wraps Facebook HTTP calls behind NetworkProvider. Each async method builds a request URL, sends
 * it with Play WS, and parses the body into one of: a permissions map, liked ids, profiles, posts
 * with comments, or an extended token. Most reads are FQL strings made by the private static
 * builders and joined to the base URL and access token by createFullRequestWithFql. In most
 * methods a non-200 response goes to throwExceptionDependsOnError, which always throws, so parsing
 * after it runs only on 200. getInstance hands out the single instance, and its first caller fixes
 * the shared static executionContext used by every future.
 */
package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.FbConstants;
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

/**
 * Implements NetworkProvider for Facebook. Most reads are FQL queries sent as GET requests to the
 * Graph host. Subscribers go through the Graph API instead, and sharing is a form POST. Every
 * async method runs the response parsing as a separate future on the stored executionContext.
 * Every async method also stops its Monitor when the future finishes, whether it succeeded or
 * failed.
 */
public class FbNetwokProvider implements NetworkProvider {
	
	private static final Logger logger = LoggerFactory.getLogger(FbNetwokProvider.class);
	
	private static final String BASE_REQUEST = FbConstants.HTTPS_SCHEMA.asString()
															.concat("://")
															.concat(FbConstants.FACEBOOK_GRAPH_HOST.asString())
															.concat("/fql?");
	
    /**
     * Created lazily by getInstance under the class lock; null until the first call.
     */
    private static FbNetwokProvider INSTANCE;
    /**
     * Static, so the context given to the constructor is shared by every future this class
     * creates; it is written once, when INSTANCE is built.
     */
    private static ExecutionContext executionContext;

    /**
     * Graph API field list requested for subscriber profiles; the subscriber methods send it as a
     * plain query parameter, not through FQL.
     */
    private final static String FACEBOOK_USER_PROFILE_FIELDS = "id,name,locale,gender,email,picture";
	
	/**
	 * Later calls return the existing instance and ignore their context argument; synchronized so
	 * two racing first calls cannot build two instances.
	 */
	public static synchronized FbNetwokProvider getInstance(ExecutionContext context) {
		if(INSTANCE == null)
			INSTANCE = new FbNetwokProvider(context);
		return INSTANCE;
	}
	
	/**
	 * Only reached from getInstance while INSTANCE is null, so executionContext is assigned at
	 * most once.
	 */
	private FbNetwokProvider(ExecutionContext context) {
		executionContext = context;
	}
	
	/**
	 * Joins the names into one FQL column list: [x, y] builds "x,y," and then the last comma is
	 * dropped, giving SELECT+x,y+from+permissions+where+uid=me(). An empty list leaves no comma,
	 * so lastIndexOf returns -1 and deleteCharAt throws StringIndexOutOfBoundsException before any
	 * request is sent.
	 */
	private static String fqlQueryFetchPermissionsStatus(List<String> permissions) {
		StringBuilder permissionStringBuilder = new StringBuilder();
		for(String eachPermission : permissions) {
			permissionStringBuilder.append(eachPermission);
			permissionStringBuilder.append(",");
		}
		int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");
		String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();
		return "SELECT+"+permissionString+"+from+permissions+where+uid=me()";
	}
	
	/**
	 * Ids of objects the token's user liked, capped at 500 rows by the query itself.
	 */
	private static String fqlQueryFetchAllLikesByAccessToken() {
		return "SELECT+object_id+FROM+like+WHERE+user_id=me()+LIMIT+500";
	}
	
	/**
	 * Same column set as the by-id and friends queries, so UserProfileHelper.constructUserProfile
	 * sees one row shape for all three.
	 */
	private static String fqlQueryFetchUserProfileByAccessToken() {
		return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count+FROM+user+WHERE+uid=me()";
	}
	
	/**
	 * Inserts userId unquoted as the uid value in the WHERE clause.
	 */
	private static String fqlQueryFetchUserProfileByUserId(String userId) {
		return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count+FROM+user+WHERE+uid="+userId;
	}
	
	/**
	 * The subquery picks uid2 from friend rows whose uid1 is the token user; the outer query then
	 * loads the same profile columns for each of them.
	 */
	private static String fqlQueryFetchAllFriendsByAccessToken() {
		return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count+FROM+user"
				+ "+WHERE+uid+IN+(SELECT+uid2+FROM+friend+WHERE+uid1=me())";
	}
	
	/**
	 * The cutoff is now minus allAfterDaysAgo days, turned from milliseconds into Unix seconds by
	 * dividing by 1000; with 90 it is the instant 90 days back. %3E is the URL-encoded '>', so
	 * only newer posts match. The inner query picks up to 500 post ids the user wrote on their own
	 * wall, and the outer query loads the comments on those posts.
	 */
	private static String fqlQueryFetchAllCommentsFromOwnWall(int allAfterDaysAgo) {
		DateTime now = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = now.getMillis() / 1000;
		String postsId = "SELECT+post_id"
				+ "+FROM+stream"
				+ "+WHERE+source_id=me()+AND+actor_id=me()"
				+ "+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
		return "SELECT+id,+post_id,+text,+time,+fromid,+likes+FROM+comment+WHERE+post_id+IN+("+postsId+")";
	}
	
	/**
	 * Same as the own-wall comment query, but source_id and actor_id are both the friend's id, so
	 * only posts the friend wrote on their own wall are covered.
	 */
	private static String fqlQueryFetchAllCommentsFromFriendsWall(String friendFacebookId, int allAfterDaysAgo) {
		DateTime now = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = now.getMillis() / 1000;
		//SELECT post_id FROM stream WHERE source_id=UID AND actor_id=UID AND created_time>UNIXTIME
		String postsId = "SELECT+post_id"
				+ "+FROM+stream"
				+ "+WHERE+source_id="+friendFacebookId+"+AND+actor_id="+friendFacebookId
				+ "+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
		return "SELECT+id,+post_id,+text,+time,+fromid,+likes+FROM+comment+WHERE+post_id+IN+("+postsId+")";
	}
	
	/**
	 * Post rows the user wrote on their own wall after the cutoff, limit 500, with like and
	 * comment counts; the comment text comes from the separate comment query.
	 */
	private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo) {
		DateTime now = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = now.getMillis() / 1000;
		
		String finalQuery = "SELECT+post_id,+message,+likes.count,+comment_info.comment_count"
				+ "+FROM+stream"
				+ "+WHERE+source_id=me()+AND+actor_id=me()"
				+ "+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
		
		return finalQuery;
	}
	
	/**
	 * Friend-wall twin of fqlQueryFetchPostsFromOwnWall, filtering on the given id in both
	 * source_id and actor_id.
	 */
	private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int allAfterDaysAgo) {
		DateTime now = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = now.getMillis() / 1000;
		
		String finalQuery = "SELECT+post_id,+message,+likes.count,+comment_info.comment_count"
				+ "+FROM+stream"
				+ "+WHERE+source_id="+friendFacebookId+"+AND+actor_id="+friendFacebookId
				+ "+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";

		return finalQuery;
	}
	
	/**
	 * Neither argument is encoded here; the FQL builders already use + for spaces and %3E for '>',
	 * so their output goes straight into the URL.
	 */
	private static String createFullRequestWithFql(String accessToken, String fqlRequest) {
		StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
		queryBuilder.append("q=");
		queryBuilder.append(fqlRequest);
		queryBuilder.append("&access_token=");
		queryBuilder.append(accessToken);
		return queryBuilder.toString();
	}
	
	@Override
	public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, final List<String> permissions, final Token token) {

		logger.info("FbNetwokProvider : checkPermissionsStatusByAccessToken()");
		// The timer starts before the request is sent, so it measures network time plus parsing.
		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.checkPermissionsStatusByAccessToken");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPermissionsStatus(permissions));

		// flatMap runs the parser as its own future on executionContext once the HTTP response
		// arrives; a transport failure skips the parser and fails the returned future directly.
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {
			public Future<Map<String, Boolean>> apply(final Response response) {
				return Futures.future(new Callable<Map<String, Boolean>>() {
					public Map<String, Boolean> call() throws Exception {

						try {
							int statusCode = response.status();
							// A non-200 body is parsed only for its error object, and
							// throwExceptionDependsOnError never returns, so the data parsing
							// below runs only on 200. A body that is not JSON fails with
							// JSONException here and becomes ServiceException in the catch.
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
							// FQL returns one permissions row for me(), and more than one row is
							// rejected. Zero rows make getJSONObject(0) throw JSONException, which
							// the catch turns into ServiceException.
							if(jsonMainArr.length() > 1)
								throw new ServiceException("Cannot parse Facebook fql response : "+object.toString(), token.getAccountId());

							JSONObject childJSONObject = jsonMainArr.getJSONObject(0);
							// Every requested permission gets an entry: a column of 0 maps to
							// false, any other number to true, and a missing column to false. For
							// [x, y] and the row {x:1}, the result is {x=true, y=false}.
							for(String eachPermission: permissions) {

								if(childJSONObject.has(eachPermission)) {
									int perm = childJSONObject.getInt(eachPermission);
									if(perm == 0)
										resultMap.put(eachPermission, Boolean.FALSE);
									else
										resultMap.put(eachPermission, Boolean.TRUE);
								}
								else resultMap.put(eachPermission, Boolean.FALSE);
							}

							return resultMap;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : checkPermissionsStatusByAccessToken() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Map<String, Boolean>>() {
			public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	/**
	 * Blocks the caller for up to 15 seconds. Await.result throws TimeoutException when that time
	 * passes, and rethrows the future's own exception when it fails.
	 */
	@Override
	public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, final List<String> permissions, final Token token) throws Exception {
		return Await.result(checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, final Token token) {

		logger.info("FbNetwokProvider : fetchUserAllUserLikesByAccessToken()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserAllUserLikesByAccessToken");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllLikesByAccessToken());

		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<String>>>() {
			public Future<Set<String>> apply(final Response response) {
				return Futures.future(new Callable<Set<String>>() {
					public Set<String> call() throws Exception {

						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Set<String> allLikes = new HashSet<String>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								
								// Rows with no object_id, or an empty one, are skipped, and the
								// Set drops repeated ids.
								if(childJSONObject.has("object_id") && !childJSONObject.getString("object_id").isEmpty())
									allLikes.add(childJSONObject.getString("object_id"));
							}

							return allLikes;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserAllUserLikesByAccessToken() : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Set<String>>() {
			public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	@Override
	public Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token) {
		// Always throws IllegalStateException; likes are read only through the access-token query.
		throw new IllegalStateException("Unsupported operation");
	}
	
	@Override
	public Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken,final Token token) {

		logger.info("FbNetwokProvider : fetchUserProfileByAccessToken()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByAccessToken");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByAccessToken());

		return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
			public Future<UserProfile> apply(final Response response) {
				return Futures.future(new Callable<UserProfile>() {
					public UserProfile call() throws Exception {

						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final List<UserProfile> friendList = new ArrayList<UserProfile>();
							// Each row becomes a profile through UserProfileHelper; the row count
							// is checked after the loop.
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								final UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendList.add(userProfile);
							}

							// Exactly one row is accepted. Zero rows or several rows are both
							// reported as SocialNetworkException carrying the raw body.
							if(friendList.isEmpty() || friendList.size() != 1) {
								logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Can not parse user profile");
								throw new SocialNetworkException("Can not parse user profile : response : "+response.body(), token.getAccountId());
							}
							return friendList.get(0);
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Cannot parse Facebook profile response");
							throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<UserProfile>() {
			public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}
	
	@Override
	public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserProfileByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}

	/**
	 * Same flow as fetchUserProfileByAccessToken, but the row is chosen by uid instead of me(); an
	 * id that matches no user gives zero rows and so SocialNetworkException.
	 */
	@Override
	public Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, final Token token) {

		logger.info("FbNetwokProvider : fetchUserProfileByUserId()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByUserId");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByUserId(userId));
		
		return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
			public Future<UserProfile> apply(final Response response) {
				return Futures.future(new Callable<UserProfile>() {
					public UserProfile call() throws Exception {
						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final List<UserProfile> friendList = new ArrayList<UserProfile>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								final UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendList.add(userProfile);
							}
							if(friendList.isEmpty() || friendList.size() != 1) {
								logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Can not parse user profile");
								throw new SocialNetworkException("Can not parse user profile : response : "+response.body(), token.getAccountId());
							}
							return friendList.get(0);
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Cannot parse Facebook profile response");
							throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<UserProfile>() {
			public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	@Override
	public UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserProfileByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	/**
	 * Both URLs are built up front, but the comments request is sent only after the posts future
	 * succeeds. If the posts step fails, the comments request is never made and that failure
	 * reaches the caller.
	 */
	@Override
	public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, final Token token) {
		
		logger.info("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken()");
		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromOwnWallByAccessToken");
		
		// The same 90-day window is used for posts and comments, so the comment query's post
		// filter matches the posts fetched here.
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromOwnWall(90));
		final String urlForComments = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllCommentsFromOwnWall(90));

		Future<Set<Post>> postsWithoutCommentsFuture = WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
			public Future<Set<Post>> apply(final Response response) {
				return Futures.future(new Callable<Set<Post>>() {
					public Set<Post> call() throws Exception {
						try {
							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							// A HashSet, so posts equal by Post.equals collapse into one.
							final Set<Post> postList = new HashSet<Post>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								Post postVO = PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Facebook, token);
								postList.add(postVO);
							}
							return postList;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
		
		// Second request: fetch the comments and attach them to the posts they belong to
		Future<Set<Post>> postWithComments = postsWithoutCommentsFuture.flatMap(new Mapper<Set<Post>, Future<Set<Post>>>() {
			public Future<Set<Post>> apply(final Set<Post> fetchedPosts) {
				
				return WS.url(urlForComments).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
					public Future<Set<Post>> apply(final Response response) {
						return Futures.future(new Callable<Set<Post>>() {
							public Set<Post> call() throws Exception {
								try {
									int statusCode = response.status();
									if(statusCode != 200) {
										JSONObject object = new JSONObject(response.body());
										throwExceptionDependsOnError(object, token);
									}

									final JSONObject object = new JSONObject(response.body());
									
									// CommentHelper groups comments by post id. A post with no
									// entry is kept as it is; a post with an entry is replaced by
									// the Post that attachComments returns. Comments whose post id
									// is not among fetchedPosts are dropped, because only
									// fetchedPosts is walked.
									final Map<String, Set<Comment>> map = CommentHelper.parseComments(object.toString(), token);
									final Set<Post> resultPosts = new HashSet<Post>();
									for(Post eachPost : fetchedPosts) {
										
										if(map.get(eachPost.getPostId()) != null) {
											Post newPost = eachPost.attachComments(map.get(eachPost.getPostId()));
											resultPosts.add(newPost);
										}
										else resultPosts.add(eachPost);
										
									}
									return resultPosts;
								}
								catch (JSONException e) {
									logger.error("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken() : error : Cannot parse Facebook fql response");
									throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
								}
							}
						}, executionContext);
					}
				}, executionContext);
			}
		}, executionContext);
		
		// The timer wraps the combined future, so it covers both HTTP requests and both parsing
		// steps.
		return postWithComments.andThen(new OnComplete<Set<Post>>() {
			public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
				monitor.stop();
			}
		}, executionContext); 
	}

	@Override
	public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	/**
	 * Same two-step flow as the own-wall method, with userId placed in both FQL queries.
	 */
	@Override
	public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, final Token token) {
		
		logger.info("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId()");
		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromFriendWallByUserId");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromFriendWall(userId, 90));
		
		final String urlForComments = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllCommentsFromFriendsWall(userId, 90));

		Future<Set<Post>> postsWithoutCommentsFuture = WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
			public Future<Set<Post>> apply(final Response response) {
				return Futures.future(new Callable<Set<Post>>() {
					public Set<Post> call() throws Exception {
						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Set<Post> postList = new HashSet<Post>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								Post postVO = PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Facebook, token);
								postList.add(postVO);
							}
							return postList;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
		
		// Runs only after the friend's posts are parsed, so a posts failure means no comments
		// request is sent.
		Future<Set<Post>> postWithComments = postsWithoutCommentsFuture.flatMap(new Mapper<Set<Post>, Future<Set<Post>>>() {
			public Future<Set<Post>> apply(final Set<Post> fetchedPosts) {
				
				return WS.url(urlForComments).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
					public Future<Set<Post>> apply(final Response response) {
						return Futures.future(new Callable<Set<Post>>() {
							public Set<Post> call() throws Exception {
								try {
									int statusCode = response.status();
									if(statusCode != 200) {
										JSONObject object = new JSONObject(response.body());
										throwExceptionDependsOnError(object, token);
									}

									final JSONObject object = new JSONObject(response.body());
									
									final Map<String, Set<Comment>> map = CommentHelper.parseComments(object.toString(), token);
									final Set<Post> resultPosts = new HashSet<Post>();
									for(Post eachPost : fetchedPosts) {
										
										if(map.get(eachPost.getPostId()) != null) {
											Post newPost = eachPost.attachComments(map.get(eachPost.getPostId()));
											resultPosts.add(newPost);
										}
										else resultPosts.add(eachPost);
									}
									return resultPosts;
								}
								catch (JSONException e) {
									logger.error("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId() : error : Cannot parse Facebook fql response");
									throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
								}
							}
						}, executionContext);
					}
				}, executionContext);
			}
		}, executionContext);
		
		return postWithComments.andThen(new OnComplete<Set<Post>>() {
			public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	@Override
	public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserPostsFromFriendWallByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	/**
	 * Uses the Graph API subscribers edge instead of FQL, so the rows carry the
	 * FACEBOOK_USER_PROFILE_FIELDS names and go through constructUserSubscriberProfile rather than
	 * constructUserProfile.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, final Token token) {

		logger.info("FbNetwokProvider : fetchUserSubscribersByAccessToken()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByAccessToken");

		String url = FbConstants.HTTPS_SCHEMA.asString()
				.concat("://")
				.concat(FbConstants.FACEBOOK_GRAPH_HOST.asString())
				.concat("/me/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS);
		
		url += "&access_token="+socialNetworkAccessToken;

		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			public Future<Set<UserProfile>> apply(final Response response) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					public Set<UserProfile> call() throws Exception {

						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							// Only the rows under data are read; any other keys in the body are
							// ignored.
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Set<UserProfile> friendSet = new HashSet<UserProfile>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								final UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendSet.add(userProfile);
							}
							return friendSet;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserSubscribersByAccessToken() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
			public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	@Override
	public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	/**
	 * Same as fetchUserSubscribersByAccessToken, but with the given user id in the path in place
	 * of me.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, final Token token) {

		logger.info("FbNetwokProvider : fetchUserSubscribersByUserId()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByUserId");

		String url = FbConstants.HTTPS_SCHEMA.asString()
				.concat("://")
				.concat(FbConstants.FACEBOOK_GRAPH_HOST.asString())
				.concat("/")
				.concat(userId)
				.concat("/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS);
		
		url += "&access_token="+socialNetworkAccessToken;

		url += "&fields="+FACEBOOK_USER_PROFILE_FIELDS;

		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			public Future<Set<UserProfile>> apply(final Response response) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					public Set<UserProfile> call() throws Exception {

						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Set<UserProfile> friendSet = new HashSet<UserProfile>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								final UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendSet.add(userProfile);
							}
							return friendSet;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserSubscribersByUserId() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
			public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	@Override
	public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserSubscribersByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	/**
	 * Runs the friend FQL query and maps every row to a profile. There is no row-count check, so
	 * an empty data array gives an empty set.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, final Token token) {

		logger.info("FbNetwokProvider : fetchUserFriendsByAccessToken()");

		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserFriendsByAccessToken");

		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllFriendsByAccessToken());

		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			public Future<Set<UserProfile>> apply(final Response response) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					public Set<UserProfile> call() throws Exception {

						try {

							int statusCode = response.status();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}

							final JSONObject object = new JSONObject(response.body());
							final JSONArray jsonMainArr = object.getJSONArray("data");

							final Set<UserProfile> friendSet = new HashSet<UserProfile>();
							for(int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								final UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendSet.add(userProfile);
							}
							return friendSet;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserFriendsByAccessToken() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
			public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}

	/**
	 * Posts a form-encoded body to /me/feed holding the token, a localized message and a link
	 * taken from MessageCollection. The future completes with null on 200.
	 */
	@Override
	public Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, final Token token) {

		logger.info("FbNetwokProvider : shareOnOwnWall()");
		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.shareOnOwnWall");

		String url = FbConstants.HTTPS_SCHEMA.asString()
				.concat("://")
				.concat(FbConstants.FACEBOOK_GRAPH_HOST.asString())
				.concat("/me/feed");

		// The token goes in the POST body here, not in the URL as in the GET methods.
		final StringBuilder contentBuilder = new StringBuilder("access_token=");
		contentBuilder.append(socialNetworkAccessToken);
		contentBuilder.append("&");
		contentBuilder.append("message=");

		// Templates are looked up by event code; String.format is given the scores as text and the
		// rank, in that order.
		MessageCollection message = MessageCollection.findByEventCode(eventCode);

		// Only en and ru select a template. For any other locale nothing is appended after
		// message=, and the link is still added.
		if(locale.equals(LocaleCollection.en.name())) {
			String messageStr = String.format(message.getMessage_en(), Integer.toString(scores), rank);
			contentBuilder.append(messageStr);
		}
		else if(locale.equals(LocaleCollection.ru.name())) {
			String messageStr = String.format(message.getMessage_ru(), Integer.toString(scores), rank);
			contentBuilder.append(messageStr);
		}
		contentBuilder.append("&");
		contentBuilder.append("link=");
		contentBuilder.append(message.getFbUrl());

		// Uses Play's Java WS client here, unlike the other methods; getWrappedPromise exposes the
		// Scala Future so the same flatMap and andThen chain applies.
		Future<play.libs.WS.Response> responseFuture = play.libs.WS.url(url).setContentType("application/x-www-form-urlencoded").post(contentBuilder.toString()).getWrappedPromise();
		
		return responseFuture.flatMap(new Mapper<play.libs.WS.Response, Future<Void>>() {
			public Future<Void> apply(final play.libs.WS.Response response) {
				return Futures.future(new Callable<Void>() {
					public Void call() throws Exception {
						try {

							// A non-200 reply goes through throwExceptionDependsOnError like the
							// reads do; a 200 body is never read.
							int statusCode = response.getStatus();
							if(statusCode != 200) {
								JSONObject object = new JSONObject(response.getBody());
								throwExceptionDependsOnError(object, token);
							}
							return null;
						}
						catch (JSONException e) {
							logger.error("FbNetwokProvider : shareOnOwnWall() : error : Cannot parse Facebook fql response");
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Void>() {
			public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
				monitor.stop();
			}
		}, executionContext);

	}
	
	@Override
	public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
		return Await.result(fetchUserFriendsByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}

	@Override
	public Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token) {
		// Always throws IllegalStateException; friends are read only for the token's own user
		// through fetchUserFriendsByAccessToken.
		throw new IllegalStateException("Unsupported operation");
	}
	
	/**
	 * Exchanges a short-lived token at the token endpoint and returns a map with exactly two keys,
	 * access_token and expires.
	 */
	@Override
	public Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, final Token token) {
		
		logger.info("FbNetwokProvider : extendSocialNetworkAccessToken()");
		
		final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.extendSocialNetworkAccessToken");
		
		final StringBuilder queryBuilder = new StringBuilder(
				FbConstants.HTTPS_SCHEMA.asString()
				.concat("://")
				.concat(FbConstants.FACEBOOK_GRAPH_HOST.asString())
				.concat(FbConstants.FACEBOOK_TOCKEN_PATH.asString())
				);
		
		// Parameters are added in this order: grant type, client id, client secret, then the
		// short-lived token under the same name constant used as the grant type value.
		queryBuilder.append("?");
		queryBuilder.append(FbConstants.PARAM_GRANT_TYPE.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
		queryBuilder.append("&");
		
		queryBuilder.append(FbConstants.PARAM_CLIENT_ID.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.APPLICATION_ID.asString());
		queryBuilder.append("&");
		
		queryBuilder.append(FbConstants.PARAM_CLIENT_SECRET.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.APPLICATION_SECRET.asString());
		queryBuilder.append("&");
		
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
		queryBuilder.append("=");
		queryBuilder.append(sourceShortLivedToken);
		
		String url = queryBuilder.toString();
		
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, String>>>() {
			
			@Override
			public Future<Map<String, String>> apply(final Response responseWS) {
				return Futures.future(new Callable<Map<String, String>>() {
					
					@Override
					public Map<String, String> call() throws Exception {
						
						// Here a non-200 status always becomes SocialNetworkException carrying the
						// status and body; no error object is read and
						// throwExceptionDependsOnError is not called.
						int statusCode = responseWS.status();
						if(statusCode != 200)
							throw new SocialNetworkException("Facebook request returned error status code : " + statusCode + " response : " + responseWS.body(), token.getAccountId());
						
						final String response = responseWS.body();
						
						// The response is a form-encoded string: access_token=...&expires=...
						String[] responseArray = response.split("&");
						// Fewer than two parts means at least one of the two needed pairs is
						// missing, so the body is rejected before the loop.
						if(responseArray.length < 2)
							throw new SocialNetworkException("Facebook request returned response in wrong format : "+response, token.getAccountId());
						
						final Map<String, String> result = new HashMap<String, String>();
						// access_token=T&expires=N gives {access_token=T, expires=N}. Other pairs
						// are ignored, and a repeated key keeps its last value.
						for(String eachString : responseArray) {
							if(eachString.startsWith("access_token=")) {
								result.put("access_token", eachString.replaceFirst("access_token=", ""));
							}
							else if(eachString.startsWith("expires=")) {
								result.put("expires", eachString.replaceFirst("expires=", ""));
							}
						}
						
						// Catches bodies that have two or more parts but still lack one of the
						// keys, such as a=1&b=2.
						if(result.get("access_token") == null || result.get("expires") == null) {
							logger.error("FbNetwokProvider : extendSocialNetworkAccessToken() : Facebook request returned response in wrong format");
							throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, token.getAccountId());
						}
						
						return result;
					}
				}, executionContext);
			}
		}, executionContext).andThen(new OnComplete<Map<String, String>>() {
			
			@Override
			public void onComplete(Throwable throwable, Map<String, String> stringStringMap) throws Throwable {
				monitor.stop();
			}
		}, executionContext);
	}
	
	@Override
	public Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception {
		return Await.result(extendSocialNetworkAccessToken(sourceShortLivedToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	// Always throws: maps a Facebook error response to the matching exception
	private void throwExceptionDependsOnError(JSONObject object, Token token) {

		// No path returns normally: a recognised error code throws its own exception, a JSON read
		// failure throws ServiceException, and anything else falls through to the
		// SocialNetworkException at the end. The method declares no checked exceptions, so all of
		// these are unchecked and make the calling Callable fail its future.
		try {

			if(object.has("error")) {

				JSONObject errorObject = object.getJSONObject("error");
				if(errorObject.has("code")) {

					int code = errorObject.getInt("code");

					// 190: access token error; subcode 463 marks an expired session
					if(code == 190) {
						// Code 190 without a subcode, or with a subcode other than 463, becomes
						// ForbiddenException.
						if(errorObject.has("error_subcode")) {

							int subcode = errorObject.getInt("error_subcode");

							if(subcode == 463) {
								logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Session has expired");
								throw new SessionHasExpiredException("Session has expired", token.getAccountId());
							}
							logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook communication failed");
							throw new ForbiddenException("Facebook communication failed"+object.getString("error"), token.getAccountId());
						}
						logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook communication failed");
						throw new ForbiddenException("Facebook communication failed"+object.getString("error"), token.getAccountId());
					}
					else if(code == 200 && errorObject.has("message")) {
						String errorMessage = errorObject.getString("message");
						logger.error(errorMessage);
						throw new NotEnoughPermissionsException(errorMessage, token.getAccountId());
					}
				}
			}
		} catch (JSONException e) {
			logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Cannot parse Facebook fql response");
			throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
		}

		// Reached when there is no error object, no code, or a code other than 190 and 200, for
		// example {"error":{"code":4}}.
		logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook request returned response in wrong format");
		throw new SocialNetworkException("Facebook request returned response in wrong format : "+object.toString(), token.getAccountId());
	}

}
