package exceptions;

/**
 * A network is already registered on the DNA account with another login.
 */
public class NetworkRegisterException extends ServiceException {
    /**
     * Like every ServiceException it is unchecked and carries the account id it was raised for.
     */
    public NetworkRegisterException(String message, String accountId) {
        super(message, accountId);
    }
}
