/*
 * Maps each permission constant to the scope string it was declared with, and builds the scope
 * lists to request from a social network. The two static methods differ only for Facebook, where
 * the optional list adds publish_actions at the end. Both methods return a new list on each call
 * and reject any network other than Facebook or Vkontakte.
 */
package util;

import com.google.common.collect.Lists;

import constants.SocialNetworks;

import java.util.List;

public enum SocialNetworkPermissions {

    FB_USER_SUBSCRIPTIONS("user_subscriptions"),
    FB_FRIENDS_SUBSCRIPTIONS("friends_subscriptions"),
    FB_READ_STREAM("read_stream"),
    FB_USER_LIKES("user_likes"),
    FB_FRIENDS_LIKES("friends_likes"),
    FB_PUBLISH_ACTIONS("publish_actions"),

    VK_FRIENDS("friends"),
    VK_WALL("wall"),
    VK_OFFLINE("offline"),
    VK_REQUIRED_PREMISSION_BIT_MASK("73730");

    private String permission;

    private SocialNetworkPermissions(String permission) {
        this.permission = permission;
    }
    
    /**
     * Returns the string given at declaration unchanged, e.g. FB_READ_STREAM yields "read_stream".
     */
    public String asString() {
        return permission;
    }

    /**
     * Facebook yields five scopes in the order listed and Vkontakte yields three. Each call builds
     * a new mutable ArrayList, so a caller can edit its copy without affecting other callers. Any
     * other constant reaches the default branch and throws IllegalArgumentException, and a null
     * argument fails in the switch itself with NullPointerException.
     */
    public static List<String> requiredPermissionListOfString(SocialNetworks socialNetworks) {
        switch (socialNetworks) {
            case Facebook: return Lists.newArrayList(
                    FB_USER_SUBSCRIPTIONS.asString(),
                    FB_FRIENDS_SUBSCRIPTIONS.asString(),
                    FB_USER_LIKES.asString(),
                    FB_FRIENDS_LIKES.asString(),
                    FB_READ_STREAM.asString()
                    );
            case Vkontakte : return Lists.newArrayList(
                    VK_FRIENDS.asString(),
                    VK_WALL.asString(),
                    VK_OFFLINE.asString()
                    );
            default: throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Same as the required list, except that Facebook also gets publish_actions as a sixth entry.
     * The Vkontakte list is identical to the required one.
     */
    public static List<String> permissionListOfStringIncludeOptional(SocialNetworks socialNetworks) {
        switch (socialNetworks) {
            case Facebook: return Lists.newArrayList(
                FB_USER_SUBSCRIPTIONS.asString(),
                FB_FRIENDS_SUBSCRIPTIONS.asString(),
                FB_USER_LIKES.asString(),
                FB_FRIENDS_LIKES.asString(),
                FB_READ_STREAM.asString(),
                FB_PUBLISH_ACTIONS.asString()
            );
            case Vkontakte : return Lists.newArrayList(
                VK_FRIENDS.asString(),
                VK_WALL.asString(),
                VK_OFFLINE.asString()
            );
            default: throw new IllegalArgumentException("Illegal social network");
        }
    }


}
