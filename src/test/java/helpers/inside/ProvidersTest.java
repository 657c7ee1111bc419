/*
 * Checks the Facebook and Vkontakte network providers, the JSON helpers and the permission lists
 * against a fixed fixture reached through the shared test context. Each test passes a fixture
 * access token to a provider method and compares the parsed profiles, posts, comments or likes
 * with known values. Expired, unknown or under-permitted tokens check which exception each failure
 * maps to. Providers are built from NetworkProviderFactory per test instance. Two small helpers
 * index posts by id and collect profile names, so results compare as maps and sets.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import util.SocialNetworkPermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestDatabase.CONTEXT;
import static support.TestDatabase.await;

/**
 * The Facebook and VK clients, the permission lists and the parsers against the social stand-in's
 * fixture.
 */
public class ProvidersTest {

    /**
     * Token passed to every provider and helper call in the class.
     */
    private static final Token TOKEN = new Token("device-providers");
    /**
     * Built per test instance from the factory and the shared CONTEXT, so every test reaches the
     * same fixture.
     */
    private final NetworkProvider facebook = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, CONTEXT);
    private final NetworkProvider vkontakte = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, CONTEXT);

    /**
     * Indexes posts by id so tests can look one up; a repeated id keeps the last post seen.
     */
    private static Map<String, Post> byId(Set<Post> posts) {
        Map<String, Post> result = new HashMap<>();
        for (Post each : posts) {
            result.put(each.getPostId(), each);
        }
        return result;
    }

    /**
     * Collects display names into a set, so order and duplicates drop out of the comparison.
     */
    private static Set<String> names(Set<UserProfile> profiles) {
        Set<String> result = new HashSet<>();
        for (UserProfile each : profiles) {
            result.add(each.getName());
        }
        return result;
    }

    @Test
    public void facebookPermissionsAndLikes() throws Exception {
        // Each requested permission maps to whether the token's user granted it: this token has
        // user_likes but not publish_actions.
        Map<String, Boolean> permissions = facebook.checkPermissionsStatusByAccessTokenSync("fb-boris", Arrays.asList("user_likes", "publish_actions"), TOKEN);
        assertEquals(Boolean.TRUE, permissions.get("user_likes"));
        assertEquals(Boolean.FALSE, permissions.get("publish_actions"));
        assertEquals(new HashSet<>(Arrays.asList("9001", "9002", "9003")), facebook.fetchUserAllUserLikesByAccessTokenSync("fb-anna", TOKEN));
        // Fetching another user's likes by user id is refused with IllegalStateException at call
        // time.
        assertThrows(IllegalStateException.class, () -> facebook.fetchUserAllUserLikesByUserId("101", "fb-anna", TOKEN));
    }

    @Test
    public void facebookProfilesFriendsAndSubscribers() throws Exception {
        UserProfile anna = facebook.fetchUserProfileByAccessTokenSync("fb-anna", TOKEN);
        assertEquals("100", anna.getId());
        assertEquals("Anna Petrova", anna.getName());
        // A profile by user id is fetched with a different user's token.
        assertEquals("Boris Ivanov", facebook.fetchUserProfileByUserIdSync("101", "fb-anna", TOKEN).getName());
        assertEquals(new HashSet<>(Arrays.asList("Boris Ivanov", "Clara Smith", "Dmitry Orlov")), names(facebook.fetchUserFriendsByAccessTokenSync("fb-anna", TOKEN)));
        Set<String> subscribers = new HashSet<>(Arrays.asList("Eva Brown", "Felix Green"));
        assertEquals(subscribers, names(facebook.fetchUserSubscribersByAccessTokenSync("fb-anna", TOKEN)));
        // User 100's subscribers are the same whether read with that user's own token or by id
        // with another user's token.
        assertEquals(subscribers, names(facebook.fetchUserSubscribersByUserIdSync("100", "fb-boris", TOKEN)));
        // Fetching another user's friends by id is refused the same way as likes.
        assertThrows(IllegalStateException.class, () -> facebook.fetchUserFriendsByUserId("101", "fb-anna", TOKEN));
    }

    @Test
    public void facebookPostsCarryTheirCommentsWithinNinetyDays() throws Exception {
        // Own-wall posts come back with their comments attached and like counts filled in.
        Map<String, Post> posts = byId(facebook.fetchUserPostsFromOwnWallByAccessTokenSync("fb-anna", TOKEN));
        assertEquals(new HashSet<>(Arrays.asList("100_1", "100_2")), posts.keySet());
        Post first = posts.get("100_1");
        assertEquals(12, first.getLikes());
        assertEquals(2, first.getComments().size());
        Set<String> authors = new HashSet<>();
        for (Comment each : first.getComments()) {
            authors.add(each.getFromId());
        }
        // Comment authors on the first post include the wall owner, 100, as well as user 101.
        assertEquals(new HashSet<>(Arrays.asList("100", "101")), authors);
        assertEquals(1, posts.get("100_2").getCommentsSize());
        // A friend's wall read by user id yields only that friend's post.
        assertEquals(byId(facebook.fetchUserPostsFromFriendWallByUserIdSync("101", "fb-anna", TOKEN)).keySet(), new HashSet<>(Arrays.asList("101_1")));
    }

    @Test
    public void facebookShareAndTokenExchange() throws Exception {
        // Shares in English and Russian and reads the wall back; the message text comes from a
        // template chosen by kind and language and filled with score and rank.
        await(facebook.shareOnOwnWall("score", "en", "fb-anna", "Star", 81, TOKEN));
        await(facebook.shareOnOwnWall("rank", "ru", "fb-anna", "Звезда", 82, TOKEN));
        Set<String> messages = new HashSet<>();
        for (Post each : facebook.fetchUserPostsFromOwnWallByAccessTokenSync("fb-anna", TOKEN)) {
            messages.add(each.getMessage());
        }
        assertTrue(messages.contains("My Social DNA score is 81, rank: Star"));
        assertTrue(messages.contains("Мой счёт 82, и у меня новый ранг: Звезда"));

        // Exchanging a token returns the new token and its expiry as strings, and the new token
        // works for a later profile fetch.
        Map<String, String> extended = facebook.extendSocialNetworkAccessTokenSync("fb-anna", TOKEN);
        assertEquals("5183999", extended.get("expires"));
        assertEquals("Anna Petrova", facebook.fetchUserProfileByAccessTokenSync(extended.get("access_token"), TOKEN).getName());
        // An unknown token makes the exchange throw SocialNetworkException, while the friends call
        // with the same token throws ForbiddenException.
        assertThrows(SocialNetworkException.class, () -> facebook.extendSocialNetworkAccessTokenSync("fb-unknown", TOKEN));
    }

    @Test
    public void facebookErrorsMapToExceptions() {
        // An expired token maps to SessionHasExpiredException and an unknown token to
        // ForbiddenException.
        assertThrows(SessionHasExpiredException.class, () -> facebook.fetchUserProfileByAccessTokenSync("fb-expired-anna", TOKEN));
        assertThrows(ForbiddenException.class, () -> facebook.fetchUserFriendsByAccessTokenSync("fb-unknown", TOKEN));
        // Awaiting a share with a token that lacks publish permission fails with
        // NotEnoughPermissionsException.
        assertThrows(NotEnoughPermissionsException.class, () -> await(facebook.shareOnOwnWall("score", "en", "fb-boris", "Star", 1, TOKEN)));
        // An unknown user id maps to the general SocialNetworkException.
        assertThrows(SocialNetworkException.class, () -> facebook.fetchUserSubscribersByUserIdSync("999", "fb-anna", TOKEN));
    }

    @Test
    public void vkontakteReadsProfilesFriendsPostsAndLikes() throws Exception {
        // Vkontakte permissions are checked per token: wall is granted to the first user and not
        // to the second.
        assertEquals(Boolean.TRUE, vkontakte.checkPermissionsStatusByAccessTokenSync("vk-ivan", Arrays.asList("friends", "wall"), TOKEN).get("wall"));
        assertEquals(Boolean.FALSE, vkontakte.checkPermissionsStatusByAccessTokenSync("vk-maria", Arrays.asList("friends", "wall"), TOKEN).get("wall"));
        assertEquals(new HashSet<>(Arrays.asList("201_7")), vkontakte.fetchUserAllUserLikesByAccessTokenSync("vk-ivan", TOKEN));

        UserProfile ivan = vkontakte.fetchUserProfileByAccessTokenSync("vk-ivan", TOKEN);
        assertEquals("200", ivan.getId());
        assertEquals("Ivan Sokolov", ivan.getName());
        assertEquals("Maria Volkova", vkontakte.fetchUserProfileByUserIdSync("201", "vk-ivan", TOKEN).getName());
        assertEquals(new HashSet<>(Arrays.asList("Maria Volkova", "Oleg Kuznetsov")), names(vkontakte.fetchUserFriendsByAccessTokenSync("vk-ivan", TOKEN)));
        assertEquals(new HashSet<>(Arrays.asList("Pavel Morozov")), names(vkontakte.fetchUserSubscribersByAccessTokenSync("vk-ivan", TOKEN)));
        assertEquals(new HashSet<>(Arrays.asList("Pavel Morozov")), names(vkontakte.fetchUserSubscribersByUserIdSync("200", "vk-maria", TOKEN)));

        Map<String, Post> posts = byId(vkontakte.fetchUserPostsFromOwnWallByAccessTokenSync("vk-ivan", TOKEN));
        // Post 13 of the fixture wall is left out of the own-wall result.
        assertFalse(posts.containsKey("13"));
        assertEquals(2, posts.get("11").getComments().size());
        assertEquals(8, posts.get("11").getLikes());
        // A post without comments reports a comment count of 0 rather than failing.
        assertEquals(0, posts.get("12").getCommentsSize());
        Set<Post> friendPosts = vkontakte.fetchUserPostsFromFriendWallByUserIdSync("201", "vk-ivan", TOKEN);
        assertEquals(1, friendPosts.size());
        // The only comment on the friend's single post is by user 200, the token's own user.
        assertEquals("200", friendPosts.iterator().next().getComments().iterator().next().getFromId());
        assertThrows(IllegalStateException.class, () -> vkontakte.fetchUserFriendsByUserId("201", "vk-ivan", TOKEN));
    }

    @Test
    public void vkontakteShareTokenAndErrors() throws Exception {
        await(vkontakte.shareOnOwnWall("score", "ru", "vk-ivan", "Звезда", 90, TOKEN));
        Set<String> texts = new HashSet<>();
        for (Post each : vkontakte.fetchUserPostsFromOwnWallByAccessTokenSync("vk-ivan", TOKEN)) {
            texts.add(each.getMessage());
        }
        assertTrue(texts.contains("Мой счёт в Social DNA: 90, ранг: Звезда"));
        // Vkontakte's exchange returns an expiry of "0", the same value updateAccessToken stores
        // as a far-future expiry.
        assertEquals("0", vkontakte.extendSocialNetworkAccessTokenSync("vk-ivan", TOKEN).get("expires"));

        // A token without wall permission fails the share with NotEnoughPermissionsException once
        // awaited.
        assertThrows(NotEnoughPermissionsException.class, () -> await(vkontakte.shareOnOwnWall("score", "en", "vk-maria", "Star", 1, TOKEN)));
        assertThrows(SessionHasExpiredException.class, () -> vkontakte.fetchUserProfileByAccessTokenSync("vk-expired-ivan", TOKEN));
        assertThrows(ForbiddenException.class, () -> vkontakte.extendSocialNetworkAccessTokenSync("vk-unknown", TOKEN));
        // An unknown friend id on the wall fetch maps to SocialNetworkException.
        assertThrows(SocialNetworkException.class, () -> vkontakte.fetchUserPostsFromFriendWallByUserIdSync("299", "vk-ivan", TOKEN));
    }

    @Test
    public void helpersParseRowsAndRejectErrorBodies() throws Exception {
        // A body holding an error object makes each parser throw ForbiddenException instead of
        // building an entity.
        String error = "{\"error\":{\"code\":190}}";
        assertThrows(ForbiddenException.class, () -> UserProfileHelper.constructUserProfile(error, SocialNetworks.Facebook, TOKEN));
        assertThrows(ForbiddenException.class, () -> PostHelper.constructPost(error, SocialNetworks.Vkontakte, TOKEN));
        assertThrows(ForbiddenException.class, () -> CommentHelper.constructComment(error, SocialNetworks.Facebook, TOKEN));
        // An empty object is not a valid Vkontakte subscriber row and is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> UserProfileHelper.constructUserSubscriberProfile("{}", SocialNetworks.Vkontakte, TOKEN));

        // The top-level likes value 7 does not reach getLikes, which returns 0 for this row.
        assertEquals(0, PostHelper.constructPost("{\"post_id\":\"1_2\",\"message\":\"m\",\"likes\":7}", SocialNetworks.Facebook, TOKEN).getLikes());
        // parseComments groups a flat data array by post_id: p1 gets two comments and p2 gets one.
        Map<String, Set<Comment>> comments = CommentHelper.parseComments("{\"data\":["
                + "{\"post_id\":\"p1\",\"id\":\"c1\",\"fromid\":\"1\",\"time\":5,\"likes\":0,\"text\":\"a\"},"
                + "{\"post_id\":\"p1\",\"id\":\"c2\",\"fromid\":\"2\",\"time\":6,\"likes\":1,\"text\":\"b\"},"
                + "{\"post_id\":\"p2\",\"id\":\"c3\",\"fromid\":\"3\",\"time\":7,\"likes\":2,\"text\":\"c\"}]}", TOKEN);
        assertEquals(2, comments.get("p1").size());
        assertEquals(1, comments.get("p2").size());
        // Vkontakte's sex code 1 maps to the gender string female.
        assertEquals("female", UserProfileHelper.createVkontakteUserProfileFromJSON(
                "{\"uid\":5,\"first_name\":\"A\",\"last_name\":\"B\",\"sex\":1}", TOKEN).getGender());
    }

    @Test
    public void permissionListsPerNetwork() {
        // Facebook's required list has five entries and leaves out publish_actions, which only the
        // list with optional permissions includes.
        assertEquals(5, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook).size());
        assertFalse(SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook).contains("publish_actions"));
        assertTrue(SocialNetworkPermissions.permissionListOfStringIncludeOptional(SocialNetworks.Facebook).contains("publish_actions"));
        // Vkontakte's required permissions come back as an exact ordered list.
        assertEquals(Arrays.asList("friends", "wall", "offline"), SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Vkontakte));
        // SocialDNA has no permission list, so the lookup throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.SocialDNA));
    }
}
