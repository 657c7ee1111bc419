/*
 * Builds one social network snapshot of a user. The network's provider is asked for five kinds of
 * data at once, and the results are joined. The user is scored with NetworksScoreCalculator, and
 * everything is wrapped in the Facebook or the Vkontakte state entity, which is stored before it
 * is handed back. All callbacks run on DatabaseManager's execution context, so
 * DatabaseManager.initialize must have run first.
 */
package helpers;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import calculator.NetworksScoreCalculator;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import db.DatabaseManager;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import helpers.inside.NetworkProviderFactory;

import identity.Token;

import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

/**
 * Reads a user's state from a social network, scores it and stores it as that network's state
 * entity.
 */
public class UserStateHelper {

    private static final Logger logger = LoggerFactory.getLogger(UserStateHelper.class);

    /**
     * Profile, friends, subscribers, own-wall posts and liked ids are requested at once; the state
     * is built, scored and stored when all have come, under a new state id.
     */
    public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(final String accessToken,
                                                                                       final SocialNetworks socialNetwork,
                                                                                       final Token token) {
        logger.info("UserStateHelper : constructUserStateFromSocialNetworkWithAccessToken() : " + socialNetwork.name());
        final Monitor monitor = MonitorFactory.start("DATA: UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken");

        // All five requests below start here, before any is awaited, so the network calls overlap;
        // the nested flatMaps only join their results.
        NetworkProvider provider = NetworkProviderFactory.createProvider(socialNetwork, DatabaseManager.getExecutionContext());
        final Future<UserProfile> meFuture = provider.fetchUserProfileByAccessToken(accessToken, token);
        final Future<Set<UserProfile>> friendsFuture = provider.fetchUserFriendsByAccessToken(accessToken, token);
        final Future<Set<UserProfile>> subscribersFuture = provider.fetchUserSubscribersByAccessToken(accessToken, token);
        final Future<Set<Post>> postsFuture = provider.fetchUserPostsFromOwnWallByAccessToken(accessToken, token);
        final Future<Set<String>> likesFuture = provider.fetchUserAllUserLikesByAccessToken(accessToken, token);

        // Each level waits for one more future. A failure in any request, in scoring or in the
        // store skips the remaining steps and fails the returned future with that exception, and
        // nothing is stored when the failure comes before storeEntity.
        return meFuture.flatMap(new Mapper<UserProfile, Future<UserState>>() {
            public Future<UserState> apply(final UserProfile me) {
                return friendsFuture.flatMap(new Mapper<Set<UserProfile>, Future<UserState>>() {
                    public Future<UserState> apply(final Set<UserProfile> friends) {
                        return subscribersFuture.flatMap(new Mapper<Set<UserProfile>, Future<UserState>>() {
                            public Future<UserState> apply(final Set<UserProfile> subscribers) {
                                return postsFuture.flatMap(new Mapper<Set<Post>, Future<UserState>>() {
                                    public Future<UserState> apply(final Set<Post> posts) {
                                        return likesFuture.flatMap(new Mapper<Set<String>, Future<UserState>>() {
                                            public Future<UserState> apply(final Set<String> likes) {
                                                final UserState userState = createUserState(me, friends, subscribers, posts, likes, socialNetwork, token);
                                                // The state reaches the caller only after the store
                                                // future has completed successfully; a failed store
                                                // fails the whole result.
                                                return DatabaseManager.storeEntity(userState, token).flatMap(new Mapper<Void, Future<UserState>>() {
                                                    public Future<UserState> apply(Void parameter) {
                                                        return Futures.successful(userState);
                                                    }
                                                }, DatabaseManager.getExecutionContext());
                                            }
                                        }, DatabaseManager.getExecutionContext());
                                    }
                                }, DatabaseManager.getExecutionContext());
                            }
                        }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<UserState>() {
            // andThen stops the timer on success and failure alike and passes the result or the
            // failure on unchanged.
            public void onComplete(Throwable throwable, UserState userState) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * The providers build their profiles and posts as UserProfileVO and PostVO, which the state
     * entities hold.
     */
    @SuppressWarnings("unchecked")
    private static UserState createUserState(UserProfile me, Set<UserProfile> friends, Set<UserProfile> subscribers, Set<Post> posts,
                                             Set<String> likes, SocialNetworks socialNetwork, Token token) {
        // Scores are computed from the provider's sets as they came, keyed by the user's own
        // network id.
        Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, posts, socialNetwork, token);
        // A fresh random UUID on every call, so reading the same user twice gives two states with
        // different ids.
        String userStateId = UUID.randomUUID().toString();
        // Unchecked casts. They hold only when the provider filled the sets with UserProfileVO and
        // PostVO objects. Otherwise a ClassCastException appears later, where the elements are
        // read as those types.
        Set<UserProfileVO> friendVOs = (Set) friends;
        Set<UserProfileVO> subscriberVOs = (Set) subscribers;
        Set<PostVO> postVOs = (Set) posts;
        // Any network other than Facebook gets a VkUserStateEntity, SocialDNA included.
        if (socialNetwork == SocialNetworks.Facebook) {
            return new FbUserStateEntity(userStateId, me.getId(), socialNetwork.name(), (UserProfileVO) me,
                    friendVOs, subscriberVOs, postVOs, likes, contexts);
        }
        return new VkUserStateEntity(userStateId, me.getId(), socialNetwork.name(), (UserProfileVO) me,
                friendVOs, subscriberVOs, postVOs, likes, contexts);
    }
}
