package exceptions;

/**
 * The social network refused the access token.
 */
public class ForbiddenException extends ServiceException {
    /**
     * VkNetworkProvider throws this for VK error 5 when the message does not contain "expired".
     */
    public ForbiddenException(String message, String accountId) {
        super(message, accountId);
    }
}
