package util;

import constants.SocialNetworks;

import java.util.UUID;

/**
 * Account ids are the network's name, a dot and either the network's user id or a random UUID.
 */
public class AccountIdGenerator {
    private static final String SEPARATOR = ".";

    public static String createIdBasedOnSocialNetwork(String socialNetworkUserId, SocialNetworks socialNetwork) {
        // Facebook with user 42 gives "Facebook.42", so the same network user always maps to the
        // same id.
        return socialNetwork.name() + SEPARATOR + socialNetworkUserId;
    }

    public static String createRandomIdWithSocialNetworkPrefix(SocialNetworks socialNetwork) {
        // Each call gives a new id, so two calls never return the same account.
        return socialNetwork.name() + SEPARATOR + UUID.randomUUID().toString();
    }
}
