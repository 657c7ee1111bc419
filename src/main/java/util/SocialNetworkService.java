/*
 * Links a social network login to a device's account through a chain of Akka futures, each stage
 * starting only after the previous one completes. First the user state is built from the access
 * token. Then the second-level account is fetched or created, its token is updated, and any
 * third-level account it points to is loaded. Next the first-level account for the token is
 * fetched or created, along with the third-level account it points to. A final mapper then
 * creates, attaches, updates, returns or merges third-level accounts, depending on which of the
 * two links exist and whether their ids match. Bundle carries the partial results between stages,
 * and every callback runs on DatabaseManager's execution context.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import db.DatabaseManager;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntityConflictResolver;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

public class SocialNetworkService {

    private static final Logger logger = LoggerFactory.getLogger(SocialNetworkService.class);

    /**
     * numberOfSecondsUntilTokenExpire must parse as an int, while refreshDate is passed through as
     * given. If any stage fails, the returned future fails with that error.
     */
    public static Future<Level3DNAAccountEntity> registerSocialNetwork(
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDate,
            final SocialNetworks socialNetwork,
            final Token token) {

        logger.info("SocialNetworkService : registerSocialNetwork()");

        // The monitor is started before any async work and stopped in the final andThen, so the
        // time it records spans the whole chain, not just this call.
        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.registerSocialNetwork");

        //find user state
        Future<UserState> userStateFuture = UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(
                socialNetworkAccessToken,
                socialNetwork,
                token);

        //check if level2account is exist and is related to any level3account/ if not - create new level2account
        Future<Bundle> firstBundleFuture = findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(
                userStateFuture,
                socialNetworkAccessToken,
                numberOfSecondsUntilTokenExpire,
                refreshDate,
                token
        );

        //check if user already have level3account on this device if not - create new level1account
        //and return possibles all relations as bundle object
        Future<Bundle> completedBundleFuture = findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(
                firstBundleFuture,
                token
                );


        //choose algorithm and execute this algorithm
        return completedBundleFuture.flatMap(new Mapper<Bundle, Future<Level3DNAAccountEntity>>() {
            // Picks the action from the two nullable third-level fields. One field comes from the
            // network's second-level account and the other from this device's first-level account;
            // when both are present, their ids are compared.
            public Future<Level3DNAAccountEntity> apply(final Bundle completedBundle) {

                // Neither link exists, so a new third-level account is built from the user state,
                // the device's first-level account and the network's second-level account.
                if ( completedBundle.level3relatedToSocialNetwork == null && completedBundle.level3relatedToLevel1account == null) {
                    logger.info("SocialNetworkService : registerSocialNetwork() : new user with new device");
                    return Level3DNAAccountEntity.create(
                            completedBundle.userState,
                            completedBundle.level1AccountEntity,
                            completedBundle.level2Account,
                            token);
                } else if (completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account == null) {
                    // Only the network is linked, so this device's first-level account is attached
                    // to that existing third-level account.
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to use previously attached network on new device");
                    return completedBundle.level3relatedToSocialNetwork.attachLevel1Account(completedBundle.level1AccountEntity, token);
                } else if (completedBundle.level3relatedToSocialNetwork == null && completedBundle.level3relatedToLevel1account != null) {
                    // Only the device is linked, so the network's user state and second-level
                    // account are added to the device's third-level account.
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach new network to existing level3 account");
                    return completedBundle.level3relatedToLevel1account.updateWithSocialNetwork(
                            completedBundle.userState,
                            completedBundle.level2Account,
                            token);
                } else if (completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account != null &&
                        completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())) {
                    // Both links point to the same id, so nothing changes and the network's
                    // account is returned as an already completed future.
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach existing network to existing level3 without conflicts (possible only by mistake)");
                    return Futures.successful(completedBundle.level3relatedToSocialNetwork);
                } else if (completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account != null &&
                        !completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())) {
                        // The links point to different accounts; the network's account is passed
                        // first and the device's second.
                        logger.info("SocialNetworkService : registerSocialNetwork() : case of mergering level3 accounts");
                        return Level3DNAAccountEntityConflictResolver.mergeTwoConflictsAccounts(completedBundle.level3relatedToSocialNetwork, completedBundle.level3relatedToLevel1account, token);
                } else
                    throw new ServiceException("Unable connect the network", token.getAccountId());

            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            // andThen runs this on both success and failure and leaves the future's value or error
            // unchanged, so the monitor is stopped in every outcome.
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3AccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());

    }

    /**
     * First stage. It returns a Bundle holding the user state, the token-updated second-level
     * account and, if one is found, the third-level account that account points to. Both
     * first-level fields stay null until the next stage fills them.
     */
    private static Future<Bundle> findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(
            Future<UserState> userStateFuture,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final String refreshDate,
            final Token token
            ) {

        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2");

        return userStateFuture.flatMap(new Mapper<UserState, Future<Bundle>>() {
            public Future<Bundle> apply(final UserState userState) {

                // The expiry passed to fetchOrCreate is now plus the given seconds, in epoch
                // millis; for example, "3600" at 12:00 gives the millis for 13:00. A non-numeric
                // string throws NumberFormatException inside this mapper and fails the future.
                // Likewise, a network name that is not a SocialNetworks constant makes valueOf
                // throw IllegalArgumentException.
                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : fetch or create new level2account" );

                //Find level2 if exist if not - create new level2Account
                Future<Level2Account> level2AccountFuture = Level2AccountEntity.fetchOrCreate(
                        userState.getSocialNetworkUserId(),
                        userState.getUserStateId(),
                        SocialNetworks.valueOf(userState.getSocialNetworkName()),
                        socialNetworkAccessToken,
                        DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis(),
                        refreshDate,
                        token
                        );

                // The account goes through updateAccessToken with the same token, seconds string
                // and refresh date whether it was fetched or just created. Later steps use the
                // account that call returns, not the fetched one.
                return level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                    public Future<Bundle> apply(final Level2Account fetchedOrCreatedLevel2Account) {

                        logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : update accessToken in level2account" );

                        Future<Level2Account> updateAccessTokenFuture = fetchedOrCreatedLevel2Account.updateAccessToken(
                                socialNetworkAccessToken,
                                numberOfSecondsUntilTokenExpire,
                                refreshDate,
                                token);



                        Future<Bundle> fetchLevel3DNAAccountEntityFuture = updateAccessTokenFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                            public Future<Bundle> apply(final Level2Account updatedLevel2account) {

                                // With no stored third-level id, the bundle carries only the user
                                // state and the second-level account.
                                if (updatedLevel2account.getLevel3DNAAccountId() == null) {
                                    logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account does not related to dnaAccount" );
                                    Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
                                    return Futures.successful(resultBundle);
                                } else {
                                    logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account has related to dnaAccount : lets check if it exist" );
                                    return Level3DNAAccountEntity.fetch(updatedLevel2account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                        public Future<Bundle> apply(final Level3DNAAccountEntity fetchedLevel3) {
                                            // A stored id whose fetch yields null is handled like
                                            // no link at all, so registerSocialNetwork sees
                                            // level3relatedToSocialNetwork as null.
                                            if (fetchedLevel3 == null) {
                                                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is no dnaAccount" );

                                                Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
                                                return Futures.successful(resultBundle);
                                            } else {
                                                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is dnaAccount" );
                                                Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, fetchedLevel3, null);
                                                return Futures.successful(resultBundle);
                                            }
                                        }
                                    }, DatabaseManager.getExecutionContext());
                                }
                            }
                        }, DatabaseManager.getExecutionContext());

                        // flatMap flattens this nested future, so the stage completes only after
                        // the optional third-level lookup has finished.
                        return fetchLevel3DNAAccountEntityFuture;

                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Bundle>() {
            @Override
            public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Second stage. It copies the user state, second-level account and network-linked third-level
     * account from the given bundle, then adds the device's first-level account and the
     * third-level account that one points to.
     */
    private static Future<Bundle> findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(
            Future<Bundle> bundleFuture,
            final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist");

        return bundleFuture.flatMap(new Mapper<Bundle, Future<Bundle>>() {
            public Future<Bundle> apply(final Bundle givenBundle) {

                logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : first check is user already have level1account on this device connected to dnaAccount" );

                // The first-level account is looked up or created from the token alone, and only
                // after the first stage has succeeded, because this call sits inside the flatMap.
                Future<Level1AccountEntity> level1AccountFuture = Level1AccountEntity.fetchOrCreate(token);


                Future<Bundle> resultBundle = level1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<Bundle>>() {
                    public Future<Bundle> apply(final Level1AccountEntity fetchedOrCreatedLevel1account) {

                        // Without a stored third-level id, the last bundle field is null, which
                        // the final step reads as "device not yet linked".
                        if (fetchedOrCreatedLevel1account.getLevel3DNAAccountId() == null) {

                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user does not have level1account on this device connected to dnaAccount" );
                            // Futures.future runs this Callable on the execution context; it only
                            // wraps an already known bundle, so its result equals that of
                            // Futures.successful.
                            return Futures.future(new Callable<Bundle>() {
                                public Bundle call() throws Exception {
                                    Bundle newBundle = new Bundle(
                                            givenBundle.userState,
                                            fetchedOrCreatedLevel1account,
                                            givenBundle.level2Account,
                                            givenBundle.level3relatedToSocialNetwork,
                                            null
                                    );
                                    return newBundle;
                                }
                            }, DatabaseManager.getExecutionContext());
                        } else {

                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user has level1account on this device connected to dnaAccount" );
                            // If the fetch yields null, the last field of the new bundle is null,
                            // and registerSocialNetwork then treats the device as having no
                            // third-level account.
                            return Level3DNAAccountEntity.fetch(fetchedOrCreatedLevel1account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                public Future<Bundle> apply(final Level3DNAAccountEntity fetchedOldLevel3account) {
                                    return Futures.future(new Callable<Bundle>() {
                                        public Bundle call() throws Exception {
                                            Bundle newBundle = new Bundle(
                                                    givenBundle.userState,
                                                    fetchedOrCreatedLevel1account,
                                                    givenBundle.level2Account,
                                                    givenBundle.level3relatedToSocialNetwork,
                                                    fetchedOldLevel3account
                                            );
                                            return newBundle;
                                        }
                                    }, DatabaseManager.getExecutionContext());
                                }
                            },DatabaseManager.getExecutionContext());

                        }


                    }
                }, DatabaseManager.getExecutionContext());


                return resultBundle;
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Bundle>() {
            @Override
            public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Immutable carrier passed between the stages; each stage builds a new instance rather than
     * changing the old one. Any field may be null, and the constructor arguments follow the field
     * order.
     */
    public static class Bundle {

        public final UserState userState;
        public final Level1AccountEntity level1AccountEntity;

        public final Level2Account level2Account;
        /**
         * Filled by the first stage from the second-level account's stored third-level id.
         */
        public final Level3DNAAccountEntity level3relatedToSocialNetwork;
        /**
         * Filled by the second stage from the first-level account's stored third-level id.
         */
        public final Level3DNAAccountEntity level3relatedToLevel1account;

        public Bundle(UserState userState, Level1AccountEntity level1AccountEntity, Level2Account level2Account, Level3DNAAccountEntity level3relatedToSocialNetwork, Level3DNAAccountEntity level3relatedToLevel1account) {
            this.userState = userState;
            this.level1AccountEntity = level1AccountEntity;
            this.level2Account = level2Account;
            this.level3relatedToSocialNetwork = level3relatedToSocialNetwork;
            this.level3relatedToLevel1account = level3relatedToLevel1account;
        }

    }


}
