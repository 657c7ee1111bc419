package exceptions;

/**
 * The access token lacks a permission the call needs.
 */
public class NotEnoughPermissionsException extends ServiceException {
    /**
     * VkNetworkProvider throws this for VK error codes 7 and 15, carrying VK's own error message.
     */
    public NotEnoughPermissionsException(String message, String accountId) {
        super(message, accountId);
    }
}
