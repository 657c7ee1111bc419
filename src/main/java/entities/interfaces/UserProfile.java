package entities.interfaces;

/**
 * A person as a social network describes them.
 */
public interface UserProfile {

    /**
     * Together with getSocialNetworkName, this id is what UserProfileVO compares and hashes on.
     */
    String getId();

    String getName();

    String getSocialNetworkName();
}
