package exceptions;

/**
 * Unchecked failure of a service call, carrying the account id the call was made for.
 */
public class ServiceException extends RuntimeException {
    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    /**
     * Used when wrapping a lower-level failure, such as a JSON parse error, so the cause stays in
     * the stack trace. The account id is stored as given and may be null.
     */
    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
