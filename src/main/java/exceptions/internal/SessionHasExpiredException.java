package exceptions.internal;

import exceptions.ServiceException;

/**
 * The social network's session behind the access token has expired.
 */
public class SessionHasExpiredException extends ServiceException {
    /**
     * Thrown for VK error 5 whose message contains "expired". Catching ServiceException also
     * catches this.
     */
    public SessionHasExpiredException(String message, String accountId) {
        super(message, accountId);
    }
}
