package identity;

/**
 * Who a request is made for: the account id (a device's id for level1 accounts) and the time the
 * request was made.
 */
public class Token {
    private static final String BACKGROUND_ACCOUNT_ID = "background";

    private final String accountId;
    private final long requestTime;

    public Token(String accountId) {
        this.accountId = accountId;
        this.requestTime = System.currentTimeMillis();
    }

    public String getAccountId() {
        return accountId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Token for work the library does on its own, outside any user's request.
     */
    public static Token backGroundAccessToke() {
        return new Token(BACKGROUND_ACCOUNT_ID);
    }
}
