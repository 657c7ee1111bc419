/*
 * Splits a user's friends into plain social friends and friends whose Level2 account is linked to
 * a Level3 DNA account, and packages both into a FriendBundle for the source Level2 id.
 * divideFriends fetches every friend's Level2 account in parallel and keeps those that carry a
 * Level3 id. It then subtracts those accounts from the friend set by social-network user id, and
 * hands the remainder to futureMap. futureMap fetches the linked Level3 accounts and returns both
 * sets in a map keyed by FRIENDS and DNA_FRIENDS, which the last stage unpacks into
 * SocialDnaProfile objects. All stages run on DatabaseManager's execution context and are timed
 * with JAMon monitors.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import db.DatabaseManager;

import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class FriendsHelper {
    /**
     * Keys of the intermediate map: futureMap writes both and divideFriends reads both, so the two
     * sides must use the same constants.
     */
    private static final String FRIENDS = "friends";
    private static final String DNA_FRIENDS = "dna-friends";

    /**
     * divide friends from state to 2 set: social friends & social dna friends.
     */
    public static Future<Level3DNAAccountEntity.FriendBundle> divideFriends(final String sourceLevel2AccountId, final UserState userState, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: FriendsHelper.divideFriends");

        // The same friend set is read twice: once here to build the fetches, and later in
        // filterById to drop the linked accounts.
        final Set<? extends UserProfile> friends = userState.getFriends();

        // List Level2AccountEntity Future
        List<Future<Level2Account>> futureList = new ArrayList<Future<Level2Account>>();
        for (UserProfile eachUserProfile : friends) {
            // This loop runs on the caller's thread, so an unknown network name makes
            // SocialNetworks.valueOf throw IllegalArgumentException from divideFriends itself
            // rather than producing a failed future.
            String userLevel2Id = AccountIdGenerator.createIdBasedOnSocialNetwork(eachUserProfile.getId(), SocialNetworks.valueOf(eachUserProfile.getSocialNetworkName()));
            futureList.add(Level2AccountEntity.fetch(userLevel2Id, token));
        }

        // sequence fails if any single fetch fails; an empty friend set gives an empty iterable,
        // so the bundle ends up with two empty sets.
        Future<Iterable<Level2Account>> sequence = Futures.sequence(futureList, DatabaseManager.getExecutionContext());
        // keep only Level2 accounts that are linked to a DNA account
        Future<List<Level2Account>> level2accountListMapedToLevel3Future = sequence.flatMap(new Mapper<Iterable<Level2Account>, Future<List<Level2Account>>>() {
            @Override
            public Future<List<Level2Account>> apply(final Iterable<Level2Account> level2AccountIterable) {
                return Futures.future(new Callable<List<Level2Account>>() {
                    @Override
                    public List<Level2Account> call() throws Exception {
                        List<Level2Account> resultList = new ArrayList<Level2Account>();
                        // Null results and accounts with no Level3 id are dropped, leaving only
                        // accounts that have a DNA account to fetch.
                        if (level2AccountIterable != null) {
                            for (Level2Account eachLevel2AccountFromIterable : level2AccountIterable) {
                                if (eachLevel2AccountFromIterable != null &&
                                        eachLevel2AccountFromIterable.getLevel3DNAAccountId() != null) {
                                    // Level2AccountEntity mapped to DNA friends
                                    resultList.add(eachLevel2AccountFromIterable);
                                }
                            }
                        }
                        return resultList;
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());


        Future<Map<String, Object>> twoSetsFuture = level2accountListMapedToLevel3Future.flatMap(new Mapper<List<Level2Account>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final List<Level2Account> level2AccountList) {
                // Social friends <UserProfile> = Set<UserProfile> minus level2AccountList (filtered by ID)
                Set<UserProfile> socialFriends = filterById(friends, level2AccountList);

                // Passes the unlinked friends through futureMap so that both sets arrive together
                // in one map.
                return futureMap(socialFriends, level2AccountList, token);
            }
        }, DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity.FriendBundle> friendBundleFuture = twoSetsFuture.flatMap(new Mapper<Map<String, Object>, Future<Level3DNAAccountEntity.FriendBundle>>() {
            @Override
            public Future<Level3DNAAccountEntity.FriendBundle> apply(final Map<String, Object> map) {
                return Futures.future(new Callable<Level3DNAAccountEntity.FriendBundle>() {
                    @Override
                    public Level3DNAAccountEntity.FriendBundle call() throws Exception {
                        Level3DNAAccountEntity.FriendBundle bundle;
                        // These unchecked casts rely on futureMap having put a set under each key;
                        // erasure means no element type is checked here.
                        Set<UserProfileVO> socialFriends = (Set<UserProfileVO>) map.get(FRIENDS);
                        Set<Level3DNAAccountEntity> level3Hash = (Set<Level3DNAAccountEntity>) map.get(DNA_FRIENDS);

                        // completing
                        Set<Level3DNAAccountEntity.SocialDnaProfile> socialDnaSet = new HashSet<Level3DNAAccountEntity.SocialDnaProfile>();
                        // Each fetched Level3 account becomes a SocialDnaProfile that copies its
                        // id, name, gender, locale, email, picture URL and per-network context
                        // map.
                        for (Level3DNAAccountEntity eachL3 : level3Hash) {
                            Level3DNAAccountEntity.SocialDnaProfile socialDnaProfile = new Level3DNAAccountEntity.SocialDnaProfile(
                                    eachL3.getLevel3DNAAccountId(),
                                    eachL3.getName(),
                                    eachL3.getGender(),
                                    eachL3.getLocale(),
                                    eachL3.getEmail(),
                                    eachL3.getPictureUrl(),
                                    eachL3.getContextBundleForEachNetworkMap());
                            socialDnaSet.add(socialDnaProfile);
                        }



                        // The bundle records which Level2 account the friends came from, together
                        // with the unlinked friends and the DNA profiles.
                        bundle = new Level3DNAAccountEntity.FriendBundle(sourceLevel2AccountId, socialFriends, socialDnaSet);


                        return bundle;
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());

        // The monitor is stopped on completion either way, and the future keeps
        // friendBundleFuture's outcome.
        Future<Level3DNAAccountEntity.FriendBundle> future = friendBundleFuture.andThen(new OnComplete<Level3DNAAccountEntity.FriendBundle>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity.FriendBundle friendBundle) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());

        return future;
    }


    /**
     * Fetches the Level3 account for each linked Level2 account in parallel and returns a map
     * holding the unlinked friends and the fetched accounts.
     */
    private static Future<Map<String, Object>> futureMap(final Set<UserProfile> socialFriends, final List<Level2Account> level2AccountList, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: FriendsHelper.futureMap");

        final List<Future<Level3DNAAccountEntity>> dnaAccountEntityListFuture = new ArrayList<Future<Level3DNAAccountEntity>>();
        for (Level2Account eachLevel2 : level2AccountList) {
            dnaAccountEntityListFuture.add(Level3DNAAccountEntity.fetch(eachLevel2.getLevel3DNAAccountId(), token));
        }

        // As in divideFriends, one failed fetch fails the whole sequence and therefore the
        // returned map.
        Future<Iterable<Level3DNAAccountEntity>> sequenceList = Futures.sequence(dnaAccountEntityListFuture, DatabaseManager.getExecutionContext());
        Future<Map<String, Object>> objectFuture = sequenceList.flatMap(new Mapper<Iterable<Level3DNAAccountEntity>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Iterable<Level3DNAAccountEntity> level3DNAAccountEntityIterable) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        Map<String, Object> result = new HashMap<String, Object>();

                        // completing Set
                        Set<Level3DNAAccountEntity> level3Hash = new HashSet<Level3DNAAccountEntity>();
                        if (level3DNAAccountEntityIterable != null) {
                            for (Level3DNAAccountEntity each : level3DNAAccountEntityIterable) {
                                // Two Level2 accounts linked to the same DNA account cause two
                                // fetches; the set keeps one entry only if those results are
                                // equal.
                                level3Hash.add(each);
                            }
                        }
                        result.put(FRIENDS, socialFriends);
                        result.put(DNA_FRIENDS, level3Hash);
                        return result;
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());

        // This monitor times only the Level3 fetch stage and is stopped however that stage ends.
        Future<Map<String, Object>> monitoredFuture = objectFuture.andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());

        return monitoredFuture;
    }

    /**
     * Social friends <UserProfile> = Set<UserProfile> minus level2AccountList (filtered by ID).
     */
    private static Set<UserProfile> filterById(final Set<? extends UserProfile> friends, final List<Level2Account> level2AccountList) {
        // Keeps the friends whose id matches no linked account: friends with ids 1, 2 and 3 and
        // one linked account with user id 2 leave 1 and 3.
        Set<UserProfile> socialFriends = new HashSet<UserProfile>();
        for (UserProfile eachUserProfile : friends) {
            if (!existIntoList(level2AccountList, eachUserProfile.getId())) {
                socialFriends.add(eachUserProfile);
            }
        }
        return socialFriends;
    }

    private static boolean existIntoList(List<Level2Account> level2AccountList, String socialNetworkUserId) {
        // Each call scans the whole list, so filtering costs friends times linked accounts
        // comparisons; a null social-network user id throws NullPointerException.
        for (Level2Account eachLevel2Account : level2AccountList) {
            if (eachLevel2Account.getSocialNetworkUserId().equals(socialNetworkUserId)) {
                return true;
            }
        }
        return false;
    }
}
