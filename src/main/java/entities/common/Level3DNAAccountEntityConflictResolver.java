/*
 * Merges several versions of a DNA account into one. The Riak conflict-resolver entry passes in
 * the stored siblings and keeps the first active sibling's id. mergeTwoConflictsAccounts merges
 * two accounts under a newly generated id and then rewrites the database around the result. The
 * merge itself is resolve(list, flag): it unions transaction histories, context bundles, friend
 * bundles and account links across the active siblings, and replays each network's transactions to
 * find the one level-2 account still attached. It then keeps only the bundles and level-2 links
 * that belong to those winners, and detaches losing level-2 accounts in the database synchronously
 * while it runs.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.cap.ConflictResolver;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;
import constants.Tags;

import db.DatabaseManager;

import entities.interfaces.Level2Account;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

import util.AccountIdGenerator;

/**
 * Merges DNA accounts: the siblings a backend finds for one key, and two accounts that a login
 * shows to be one person's.
 */
public class Level3DNAAccountEntityConflictResolver implements ConflictResolver<Level3DNAAccountEntity> {

    /**
     * The Riak client calls this with every sibling stored for one key. Copying them into a list
     * gives resolve index access, and false keeps the first active sibling's id and the highest
     * version among the siblings.
     */
    @Override
    public Level3DNAAccountEntity resolve(Collection<Level3DNAAccountEntity> siblings) {
        return resolve(Lists.newArrayList(siblings), false);
    }

    /**
     * Each stage below is chained with flatMap on the DatabaseManager execution context. A stage
     * starts only after the previous future succeeds, and a failure at any stage skips all later
     * stages and fails the returned future. The inputs are deleted only after the merged account
     * is stored and its linked level-2 and level-1 accounts are re-attached, so a failure before
     * that leaves both inputs stored.
     */
    public static Future<Level3DNAAccountEntity> mergeTwoConflictsAccounts(final Level3DNAAccountEntity firstLevel3Account, final Level3DNAAccountEntity secondLevel3Account, final Token token) {
        // The JAMon monitor starts here and stops only in the final andThen, so it times the whole
        // chain, failed runs included.
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntityConflictResolver.mergeTwoConflictsAccounts");
        Future<Level3DNAAccountEntity> level3DNAAccountEntityFuture = Futures.future(
                new Callable<Level3DNAAccountEntity>() {
                    public Level3DNAAccountEntity call() throws Exception {
                        // The merge runs off the caller's thread. With true it always gets a new
                        // id and version 0, and it may block on synchronous detaches of level-2
                        // accounts that lost on their network.
                        return resolve(Lists.newArrayList(firstLevel3Account, secondLevel3Account), true);
                    }
                },
                DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity> storeLevelNewLevel3 =
                level3DNAAccountEntityFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {
                        // storeEntity yields Void, so the inner mapper passes the merged account
                        // on to the next stage once the write has finished.
                        return DatabaseManager.storeEntity(mergedLevel3account, token)
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(mergedLevel3account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity> reatachAllLevel2AccountsFuture = storeLevelNewLevel3.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3Account) {
                // The links are read from the merged account, so only the level-2 accounts that
                // survived filtering are fetched and pointed at the new id; the losing ones were
                // already detached inside resolve.
                List<Future<Void>> reatachLevel2FutureList = new ArrayList<>();
                Map<String, Set<String>> accountLinks = mergedLevel3Account.getAccountLinks();
                // When the merge has no level-2 links the tag has no entry, and sequencing the
                // empty list completes at once.
                Set<String> level2ids = accountLinks.get(Tags.LEVEL_2_ACCOUNTS.name());
                if (level2ids != null) {
                    for (String eachLevel2Id : level2ids) {
                        Future<Level2Account> level2AccountFuture =
                                Level2AccountEntity.fetch(eachLevel2Id, token);
                        Future<Void> attachLevel3Future =
                                level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Void>>() {
                                    @Override
                                    public Future<Void> apply(Level2Account fetchedLevel2account) {
                                        return fetchedLevel2account.attachLevel3DNAAccount(mergedLevel3Account.getLevel3DNAAccountId(), token);
                                    }
                                }, DatabaseManager.getExecutionContext());
                        reatachLevel2FutureList.add(attachLevel3Future);
                    }
                }
                // sequence waits for all the fetch-and-attach futures, which run concurrently, and
                // fails if any one of them fails; the merged account is passed on unchanged.
                return Futures.sequence(reatachLevel2FutureList, DatabaseManager.getExecutionContext()).
                        flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                return Futures.successful(mergedLevel3Account);
                            }
                        }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());


        Future<Level3DNAAccountEntity> reatachAllLevel1Future = reatachAllLevel2AccountsFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3Account) {
                List<Future<Void>> reatachLevel1FutureList = new ArrayList<>();
                Map<String, Set<String>> accountLinks = mergedLevel3Account.getAccountLinks();
                // Level-1 links are copied whole by the merge with no filtering, so every level-1
                // account linked from a merged sibling is re-attached here.
                Set<String> level1ids = accountLinks.get(Tags.LEVEL_1_ACCOUNTS.name());
                if (level1ids != null) {
                    for (String eachLevel1Id : level1ids) {
                        Future<Level1AccountEntity> level1account = Level1AccountEntity.fetch(eachLevel1Id, token);
                        Future<Void> attachLevel3Future =
                                level1account.flatMap(new Mapper<Level1AccountEntity, Future<Void>>() {
                                    @Override
                                    public Future<Void> apply(Level1AccountEntity fetchedLevel1account) {
                                        return fetchedLevel1account.attachLevel3DNAAccount(mergedLevel3Account.getLevel3DNAAccountId(), token);
                                    }
                                }, DatabaseManager.getExecutionContext());
                        reatachLevel1FutureList.add(attachLevel3Future);
                    }
                }
                return Futures.sequence(reatachLevel1FutureList, DatabaseManager.getExecutionContext()).
                        flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                return Futures.successful(mergedLevel3Account);
                            }
                        }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());


        Future<Level3DNAAccountEntity> deleteFirstAccount =
                reatachAllLevel1Future.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {
                        // The entity passed in is deleted, not the merged one, whose generated id
                        // replaces the inputs' ids.
                        return DatabaseManager.deleteEntity(firstLevel3Account, token)
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(mergedLevel3account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity> deleteSecondAccount =
                deleteFirstAccount.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {
                        // The second delete starts only after the first succeeds; if the first
                        // fails, the second input stays stored.
                        return DatabaseManager.deleteEntity(secondLevel3Account, token)
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(mergedLevel3account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext());

        // andThen runs the callback on success or failure, and the future it returns has the same
        // outcome as deleteSecondAccount, so callers still get the merged account or the error.
        return deleteSecondAccount.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        },DatabaseManager.getExecutionContext());
    }

    /*
  This method takes a list of Level3DNAAccountEntity and merges the active ones into a single entity
  It also handles: Transactions, Contexts, Level1 and Level2 links and so on
if shouldWeCreateNewIdForAccount is false the id of the first active sibling is kept
   */
    public static Level3DNAAccountEntity resolve(List<Level3DNAAccountEntity> siblings,
                                                 boolean shouldWeCreateNewIdForAccount) {
        // Only the active flag decides which siblings are merged; inactive siblings still count
        // toward the maximum version below.
        List<Level3DNAAccountEntity> activeSiblings = new ArrayList<>();
        for (Level3DNAAccountEntity eachSibling : siblings) {
            if (eachSibling.getActive()) {
                activeSiblings.add(eachSibling);
            }
        }

        if (activeSiblings.isEmpty() && !shouldWeCreateNewIdForAccount) {
            // When the existing id is kept and nothing is active, the first sibling is returned as
            // it is, or null for an empty list.
            return mergeDisabledOnlyAccounts(siblings);
        }
        // Under a new id no input is returned, since the inputs are deleted afterwards: with no
        // active sibling, the first one is merged alone.
        if (activeSiblings.isEmpty()) {
            // siblings must not be empty on this path, since get(0) on an empty list throws
            // IndexOutOfBoundsException.
            activeSiblings.add(siblings.get(0));
        }

        // A single active sibling is returned unchanged, unless shouldWeCreateNewIdForAccount
        // asks for a new id.
        if (activeSiblings.size() == 1 && !shouldWeCreateNewIdForAccount) {
            return activeSiblings.get(0);
        }

        // Every plain field, the active flag included, comes from the first active sibling in list
        // order. The other siblings contribute only histories, bundles and links.
        Level3DNAAccountEntity firstSibling = activeSiblings.get(0);

        String level3DNAAccountId = firstSibling.getLevel3DNAAccountId();
        if (shouldWeCreateNewIdForAccount) {
            // A random id with the SocialDNA prefix replaces the first sibling's id.
            level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);
        }

        String socialNetworkName = firstSibling.getSocialNetworkName();
        String name = firstSibling.getName();
        String gender = firstSibling.getGender();
        String locale = firstSibling.getLocale();
        String email = firstSibling.getEmail();
        String pictureUrl = firstSibling.getPictureUrl();
        boolean active = firstSibling.getActive();
        String creationTime = firstSibling.getCreationTime();

        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedTransactionHistory =
                collectTransactionHistoryFromAllSiblingsInOnePlace(activeSiblings);

        Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> combinedContextBundledFromAllSiblings =
                collectContextBundlesFromAllSiblingsInOnePlace(activeSiblings);

        // Maps each network name to the single level-2 account id that the merged history leaves
        // attached. Networks whose history ends empty get no entry, and the bundle and link
        // filters below use only these ids.
        Map<String, String> activeLevel2AccountIds = filterLevel2AccountsUsingTransactionHistory(combinedTransactionHistory);

        Map<String, Level3DNAAccountEntity.ContextBundle> finalContextBundleMap =
                findLatestContextsForEachNetwork(activeLevel2AccountIds, combinedContextBundledFromAllSiblings);

        Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> combinedFriendBundle =
                collectFriendBundlesFromAllSiblingsInOnePlace(activeSiblings);

        Map<String, Level3DNAAccountEntity.FriendBundle> finalFriendBundle =
                findLatestFriendForEachNetwork(activeLevel2AccountIds, combinedFriendBundle);
        // here we have final active level2ids, final friend bundles ( merged and sorted),
        // final context bundles (merged and sorted combinedTransactionHistory), full merged transaction history

        Map<String, Set<String>> allLinks = collectAccountLinksFromAllSiblingsInOnePlace(activeSiblings);

        // This step has a side effect: each linked level-2 id that won on no network is detached
        // in the database, synchronously, before resolve returns.
        Map<String, Set<String>> finalAccountLinks = filterAccountLinksUsingActiveLevel2AccountsOnly(activeLevel2AccountIds, allLinks);

        //finally finding max version number and create resulting Level3DNAEntity
        long maxVersion = 0;
        // All siblings are scanned, not just active ones, so the version is at least every
        // input's; for example, versions 3 (active) and 5 (inactive) give 5.
        for (Level3DNAAccountEntity eachSib : siblings) {
            if (eachSib.getVersion() > maxVersion) {
                maxVersion = eachSib.getVersion();
            }
        }

        Level3DNAAccountEntity resultEntity =
                new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName,
                        name, gender, locale, email, pictureUrl, active,
                        combinedTransactionHistory, finalContextBundleMap, finalFriendBundle, creationTime, finalAccountLinks);
        // The version is set after construction, from the maximum found above; an account under
        // a new id has never been stored, so it starts from 0.
        resultEntity.setVersion(shouldWeCreateNewIdForAccount ? 0 : maxVersion);
        return resultEntity;
    }

    /**
     * Only the LEVEL_1_ACCOUNTS and LEVEL_2_ACCOUNTS keys are carried over, and any other key is
     * dropped. Level-1 ids are copied whole; a level-2 id is kept only if it is some network's
     * winner.
     */
    private static Map<String, Set<String>> filterAccountLinksUsingActiveLevel2AccountsOnly(Map<String, String> activeLevel2Accounts, Map<String, Set<String>> sourceLinks) {
        // Winners are pooled across networks, so a level-2 id that won on any network passes,
        // whichever network its link came from.
        Set<String> activeLevel2AccountIds = new HashSet<>(activeLevel2Accounts.values());
        Map<String, Set<String>> resultLink = new HashMap<>();
        for (String eachKey : sourceLinks.keySet()) {
            Set<String> links = sourceLinks.get(eachKey);
            if (links != null) {
                if (eachKey.equals(Tags.LEVEL_1_ACCOUNTS.name())) {
                    resultLink.put(eachKey, new HashSet<>(links));
                } else if (eachKey.equals(Tags.LEVEL_2_ACCOUNTS.name())) {
                    Set<String> resultValues = new HashSet<String>();
                    for (String eachValue : links) {
                        if (activeLevel2AccountIds.contains(eachValue)) {
                            resultValues.add(eachValue);
                        } else {
                            //detaching fully
                            detachLevel2Account(eachValue);
                        }
                    }
                    resultLink.put(eachKey, resultValues);
                }
            }
        }
        return resultLink;
    }




    /**
     * Blocks the calling thread on both the fetch and the detach, and uses the background access
     * token, since resolve has no caller token to pass.
     */
    private static void detachLevel2Account(String level2accountId) {
        Level2Account level2Account =
				DatabaseManager.fetchEntityByIdSync(level2accountId, Level2AccountEntity.class, Token.backGroundAccessToke());
        level2Account.detachFromLevel3DNAAccountSync(Token.backGroundAccessToke());
    }

    /**
     * Replays each network's transactions in the iteration order of its TreeSet. An ADD moves the
     * id to its new timestamp, a REMOVE drops it, and any other action aborts the whole merge with
     * a ServiceException. The holder set is ordered newest first, so the winner is the id still
     * added with the latest timestamp. For example, ADD A at 100, ADD B at 200 and REMOVE B at 300
     * leave only A, so the network maps to A; without the REMOVE it maps to B.
     */
    private static Map<String, String> filterLevel2AccountsUsingTransactionHistory(Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedHistory) {
        Map<String, String> result = new HashMap<>();
        for (String eachNetworkName : combinedHistory.keySet()) {
            TreeSet<TmpLevel2IdHolder> tmpSet = new TreeSet<>();
            TreeSet<Level3DNAAccountEntity.Transaction> combinedHistoryForGivenNetwork = combinedHistory.get(eachNetworkName);
            for (Level3DNAAccountEntity.Transaction eachTransaction : combinedHistoryForGivenNetwork) {
                TmpLevel2IdHolder tmpLevel2IdHolder = new TmpLevel2IdHolder(eachTransaction.getLevel2accountId(), eachTransaction.getTimestamp());
                if (eachTransaction.getAction().equals(Level3DNAAccountEntity.Transaction.ACTION_ADD)) {
                    removeHoldersWithSameId(tmpSet, tmpLevel2IdHolder);
                    // Holders with equal timestamps compare as equal. An ADD whose timestamp
                    // matches another id's holder is therefore not inserted, and that id drops out
                    // of the set.
                    tmpSet.add(tmpLevel2IdHolder);
                } else if (eachTransaction.getAction().equals(Level3DNAAccountEntity.Transaction.ACTION_REMOVE)) {
                    removeHoldersWithSameId(tmpSet, tmpLevel2IdHolder);
                } else {
                    throw new ServiceException("Unknown transactions action", "conflictResolver");
                }
            }
            // Every SocialNetworks name is present in the combined history, so a network with no
            // transactions arrives here with an empty set and gets no entry.
            if (!tmpSet.isEmpty()) {
                result.put(eachNetworkName, tmpSet.first().getLevel2accountId());
            }
        }
        return result;
    }

    // the set is ordered by timestamp, so entries for the same account have to be found by id
    private static void removeHoldersWithSameId(TreeSet<TmpLevel2IdHolder> holders, TmpLevel2IdHolder holder) {
        // Removing through the iterator keeps the traversal valid. Each ADD clears its id first,
        // so at most one holder per id is expected.
        Iterator<TmpLevel2IdHolder> iterator = holders.iterator();
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getLevel2accountId(), holder.getLevel2accountId())) {
                iterator.remove();
            }
        }
    }

    /**
     * The winner's friend bundles for a network are stored under "network.level2Id", and the first
     * one in the TreeSet's own order is taken. A network whose winner has no bundle gets no entry.
     */
    private static Map<String, Level3DNAAccountEntity.FriendBundle> findLatestFriendForEachNetwork(Map<String, String> activeLevel2IdMap, Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> combinedFriendBundle) {
        Map<String, Level3DNAAccountEntity.FriendBundle> result = new HashMap<>();
        for (String eachNetworkName : activeLevel2IdMap.keySet()) {
            String activeLevel2AccountId = activeLevel2IdMap.get(eachNetworkName);
            String keyForBundleSet = eachNetworkName + "." + activeLevel2AccountId;
            TreeSet<Level3DNAAccountEntity.FriendBundle> bundleTreeSet = combinedFriendBundle.get(keyForBundleSet);
            if (bundleTreeSet != null && !bundleTreeSet.isEmpty()) {
                Level3DNAAccountEntity.FriendBundle resultBundle = bundleTreeSet.first();
                result.put(eachNetworkName, resultBundle);
            }
        }
        return result;
    }

    /**
     * Same lookup as for friend bundles, applied to context bundles.
     */
    private static Map<String, Level3DNAAccountEntity.ContextBundle> findLatestContextsForEachNetwork(Map<String, String> activeLevel2IdMap, Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> bundles) {
        Map<String, Level3DNAAccountEntity.ContextBundle> result = new HashMap<>();
        for (String eachNetworkName : activeLevel2IdMap.keySet()) {
            String activeLevel2AccountId = activeLevel2IdMap.get(eachNetworkName);
            String keyForBundleSet = eachNetworkName + "." + activeLevel2AccountId;
            TreeSet<Level3DNAAccountEntity.ContextBundle> bundleTreeSet = bundles.get(keyForBundleSet);
            if (bundleTreeSet != null && !bundleTreeSet.isEmpty()) {
                Level3DNAAccountEntity.ContextBundle resultBundle = bundleTreeSet.first();
                result.put(eachNetworkName, resultBundle);
            }
        }
        return result;
    }

    /**
     * Unions each link key across siblings. The first set seen for a key is copied, so later
     * addAll calls leave the sibling's own set alone. Null or empty sets are skipped, so a key
     * appears only when some sibling has at least one id under it.
     */
    private static Map<String, Set<String>> collectAccountLinksFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        Map<String, Set<String>> resultLinks = new HashMap<>();
        for (Level3DNAAccountEntity eachLevel3Account : siblings) {
            Map<String, Set<String>> eachLinks = eachLevel3Account.getAccountLinks();
            for (String eachKey : eachLinks.keySet()) {
                Set<String> eachValue = eachLinks.get(eachKey);
                if (eachValue != null && !eachValue.isEmpty()) {
                    if (resultLinks.get(eachKey) != null) {
                        resultLinks.get(eachKey).addAll(eachValue);
                    } else {
                        Set<String> newValue = new HashSet<String>(eachValue);
                        resultLinks.put(eachKey, newValue);
                    }
                }
            }
        }
        return resultLinks;
    }

    private static Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> collectTransactionHistoryFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedMap = new HashMap<>();
        // Seeds an empty set for every SocialNetworks name, so each such network has a set,
        // possibly empty, in the result.
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Level3DNAAccountEntity.Transaction> transactionTree = new TreeSet<>();
            combinedMap.put(eachSocialNetwork.name(), transactionTree);
        }
        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> eachMap = eachSibling.getTransactionSetForEachNetwork();
            for (String eachKey : eachMap.keySet()) {
                // Sibling history keys must be SocialNetworks names: for any other key get returns
                // null and addAll throws NullPointerException. Duplicates across siblings collapse
                // according to Transaction's ordering.
                combinedMap.get(eachKey).addAll(eachMap.get(eachKey));
            }
        }
        return combinedMap;
    }

    private static Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> collectContextBundlesFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> contextBundlesFromAllSiblings = new HashMap<>();
        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, Level3DNAAccountEntity.ContextBundle> contextBundleMap = eachSibling.getContextBundleForEachNetworkMap();
            for (String networkName : contextBundleMap.keySet()) {
                Level3DNAAccountEntity.ContextBundle contextBundle = contextBundleMap.get(networkName);
                if (contextBundle != null) {
                    // Keying by network and level-2 id keeps one network's bundles for different
                    // level-2 accounts apart until the winner is known.
                    String finalKeyInMap = networkName + "." + contextBundle.getLevel2AccountId();
                    TreeSet<Level3DNAAccountEntity.ContextBundle> finalTree = contextBundlesFromAllSiblings.get(finalKeyInMap);
                    if (finalTree == null) {
                        finalTree = new TreeSet<>();
                    }
                    finalTree.add(contextBundle);
                    // The put matters when the set was just created; for an existing set it stores
                    // the same reference again.
                    contextBundlesFromAllSiblings.put(finalKeyInMap, finalTree);
                }
            }
        }
        return contextBundlesFromAllSiblings;
    }



    /**
     * Builds the friend-bundle sets the same way as the context-bundle sets, null bundles skipped.
     */
    private static Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> collectFriendBundlesFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> friendBundlesFromAllSiblings = new HashMap<>();
        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, Level3DNAAccountEntity.FriendBundle> friendBundleMap = eachSibling.getFriendsBundleForEachNetworkMap();
            for (String networkName : friendBundleMap.keySet()) {
                Level3DNAAccountEntity.FriendBundle friendBundle = friendBundleMap.get(networkName);
                if (friendBundle != null) {
                    String finalKeyInMap = networkName + "." + friendBundle.getLevel2AccountId();
                    TreeSet<Level3DNAAccountEntity.FriendBundle> finalTree = friendBundlesFromAllSiblings.get(finalKeyInMap);
                    if (finalTree == null) {
                        finalTree = new TreeSet<>();
                    }
                    finalTree.add(friendBundle);
                    friendBundlesFromAllSiblings.put(finalKeyInMap, finalTree);
                }
            }
        }
        return friendBundlesFromAllSiblings;
    }

    /**
     * Holds one level-2 id with the timestamp of its latest ADD while a network's history is
     * replayed.
     */
    public static class TmpLevel2IdHolder implements Comparable<TmpLevel2IdHolder> {
        private String level2accountId;
        private long whenWasAdded;

        public TmpLevel2IdHolder(String level2accountId, long whenWasAdded) {
            this.level2accountId = level2accountId;
            this.whenWasAdded = whenWasAdded;
        }

        /**
         * Orders by timestamp descending, so first() is the newest; 200 against 100 gives -1.
         * Equal timestamps give 0 even for different ids.
         */
        @Override
        public int compareTo(TmpLevel2IdHolder o) {
            if (whenWasAdded == o.whenWasAdded) {
                return 0;
            } else {
                if (whenWasAdded > o.whenWasAdded) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

        public String getLevel2accountId() {
            return level2accountId;
        }

        /**
         * equals and hashCode use only the id, while compareTo uses only the timestamp. TreeSet
         * goes by compareTo, so finding a holder by id cannot use contains or remove, and
         * removeHoldersWithSameId scans instead.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TmpLevel2IdHolder that = (TmpLevel2IdHolder) o;

            if (!level2accountId.equals(that.level2accountId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return level2accountId.hashCode();
        }
    }

    /**
     * Returns the first sibling unchanged, inactive or not, or null when there are no siblings.
     */
    private static Level3DNAAccountEntity mergeDisabledOnlyAccounts(List<Level3DNAAccountEntity> disabledSiblings) {
        if (disabledSiblings.isEmpty()) return null;
        return disabledSiblings.get(0);
    }
}
