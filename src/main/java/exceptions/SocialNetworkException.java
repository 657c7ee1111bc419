package exceptions;

/**
 * The social network answered something that cannot be used.
 */
public class SocialNetworkException extends ServiceException {
    /**
     * Thrown when a VK error maps to no narrower exception, or when a profile answer does not hold
     * exactly one profile.
     */
    public SocialNetworkException(String message, String accountId) {
        super(message, accountId);
    }
}
