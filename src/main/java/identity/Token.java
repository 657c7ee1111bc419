package identity;

/**
 * Who a request is made for: the account id (a device's id for level1 accounts).
 */
public class Token {
    /**
     * Every background token carries this one account id, so background work cannot be told apart
     * by account.
     */
    private static final String BACKGROUND_ACCOUNT_ID = "background";

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Token for work the library does on its own, outside any user's request.
     */
    public static Token backGroundAccessToke() {
        return new Token(BACKGROUND_ACCOUNT_ID);
    }
}
