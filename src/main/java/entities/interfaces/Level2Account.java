/*
 * Contract for a linked social-network account that carries an access token, its expiry and
 * refresh date, and links to a user state and a Level3DNA account. Changes return Scala Futures.
 * Detaching and setting the user state id also have blocking Sync variants.
 */
package entities.interfaces;

import identity.Token;

import scala.concurrent.Future;

public interface Level2Account {

    String getLevel2AcountId();

    String getUserStateId();

    String getLevel3DNAAccountId();

    String getSocialNetworkName();

    String getSocialNetworkUserId();

    String getAccessToken();

    long getTimeWhenTokenWillBeExpiredMillis();

    String getRefreshDate();

    Class getClazz();

    String getCreationTime();

    boolean deepEquals(Object o);

    Future<Void> detachFromLevel3DNAAccount(Token requestorToken);
    void detachFromLevel3DNAAccountSync(Token requestorToken);

    Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token requestorToken);

    /**
     * The Future yields a Level2Account, so callers should take the account from the result.
     */
    Future<Level2Account> updateAccessToken(String accessToken, String numberOfSecondsUntilTokenExpire, String refreshDate, Token requestorToken);

    Future<Void> updateUserStateId(String userStateId, Token requestorToken);
    void updateUserStateIdSync(String userStateId, Token requestorToken);
}
