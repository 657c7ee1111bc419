package constants;

/**
 * The networks an account can be linked to; SocialDNA names the scored level3 account itself.
 */
public enum SocialNetworks {
    /**
     * The conflict resolver uses name() as map keys, so renaming a constant changes which keys
     * match.
     */
    Facebook,
    Vkontakte,
    SocialDNA
}
