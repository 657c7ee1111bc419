/*
 * Maps a SocialNetworks value to its NetworkProvider, obtained through that provider's getInstance
 * with the given execution context. Only Facebook and Vkontakte are handled; any other value
 * raises IllegalArgumentException.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;

import helpers.inside.fb.FbNetwokProvider;
import helpers.inside.vk.VkNetworkProvider;

import scala.concurrent.ExecutionContext;

/**
 * Provides particular network provider for given input.
 */
public class NetworkProviderFactory {
    public static NetworkProvider createProvider(SocialNetworks socialNetworks, ExecutionContext executionContext) {
        switch (socialNetworks) {
            case Facebook:
                return FbNetwokProvider.getInstance(executionContext);
            case Vkontakte:
                return VkNetworkProvider.getInstance(executionContext);
        }
        throw new IllegalArgumentException("Illegal social network");
    }

}
