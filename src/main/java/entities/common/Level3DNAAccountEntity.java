/*
 * Models a combined account that gathers several per-network accounts. It holds per-network logs
 * of add and remove transactions, per-network context bundles from which aggregate DNA contexts
 * are scored, per-network friend bundles, and tagged sets of linked level-1 and level-2 account
 * ids. Each updating method leaves this instance unchanged: it builds a new entity through the
 * thirteen-argument constructor with the current version, stores it through DatabaseManager and
 * returns it in an Akka future. The methods that add or remove a network then pass the old and new
 * entity to EventQueueBuilder.compare and finally attach or detach the level-2 account, so the
 * caller receives the entity only after all stages succeed. Static helpers create, fetch and list
 * accounts through the creationTime secondary index, and most async methods time themselves with a
 * JAMon monitor that stops when the final future completes.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import aws.sqs.SqsManager;

import calculator.DnaScoreCalculator;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.Dates;
import constants.SocialNetworks;
import constants.Tags;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.NetworkRegisterException;
import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.AccountIdGenerator;
import util.EventQueueBuilder;
import util.FriendsHelper;

/**
 * The Dynamo and Riak mappings use the same table or bucket name. creationTime is the Dynamo range
 * key and, through the RiakIndex on that field, also the Riak secondary index that
 * grabAllKeysByDate searches.
 */
@DynamoEntity(tableName = "dna.account", allowSiblings = true, rangeKeyName = Level3DNAAccountEntity.CREATION_TIME_INDEX_NAME)
@RiakEntity(bucketName = "dna.account", allowSiblings = true)
public class Level3DNAAccountEntity implements DynamoEntityInterface{
    /**
     * Shared name of the range key and the secondary index. The values stored under it are
     * LocalDate.toString() strings in yyyy-MM-dd form.
     */
    public static final String CREATION_TIME_INDEX_NAME = "creationTime";

    /**
     * Primary key in both stores. equals and hashCode read only this field, so it must be non-null
     * for either to work.
     */
    @JsonProperty
    @RiakKey
    private final String level3DNAAccountId;
    @JsonProperty
    private final String socialNetworkName;
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String gender;
    @JsonProperty
    private final String locale;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String pictureUrl;
    @JsonProperty
    private final boolean active;
    /**
     * Keyed by SocialNetworks constant name. Both constructors seed an empty TreeSet for every
     * constant, so a lookup by a valid network name never yields null.
     */
    @JsonProperty
    private final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork;
    /**
     * Keyed by network name, with at most one bundle per network. The aggregate dnaContexts are
     * derived from this map and from nothing else.
     */
    @JsonProperty
    private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
    /**
     * Keyed by network name. It is filled from FriendsHelper.divideFriends when a network is
     * added, and is rebuilt by inviteFriend and generateFakeFriends.
     */
    @JsonProperty
    private final Map<String, FriendBundle> friendsBundleForEachNetworkMap;
    /**
     * Computed in each constructor by DnaScoreCalculator from the copied context bundles and never
     * taken from a parameter, so it always matches the bundle map of this instance.
     */
    @JsonProperty
    private final Set<ContextVO> dnaContexts;
    /**
     * Day of creation as a LocalDate string. grabAllKeysByDate matches it exactly, so each
     * calendar day maps to one index value.
     */
    @JsonProperty
    @RiakIndex(name = CREATION_TIME_INDEX_NAME)
    private final String creationTime;
    /**
     * Maps a Tags constant name to the ids linked under that tag. The constructors never keep a
     * null or empty set, so a tag whose last id is removed disappears from the map.
     */
    @JsonProperty
    private final Map<String, Set<String>> accountLinks;

    /**
     * Carried into every copy built by the update methods through setVersion, so the stored copy
     * has the version this instance was read with. Accounts built by create keep the default 0.
     */
    @JsonProperty
    private long version = 0;

    @JsonIgnore
    public String getID() {
        return level3DNAAccountId;
    }

    @JsonIgnore
    public long getVersion() {
        return version;
    }

    /**
     * Called by each update method on its freshly built copy before storing, and presumably by the
     * storage layer through DynamoEntityInterface.
     */
    @JsonIgnore
    public void setVersion(long number) {
        this.version = number;
    }

    /**
     * Supplies the Dynamo range key, which is the same creationTime string named by
     * CREATION_TIME_INDEX_NAME on the class annotation.
     */
    @JsonIgnore
    public String getRangeKeyValue() {
        return creationTime;
    }

    /**
     * Jackson entry point. It builds fresh maps and fresh transaction sets from the arguments, so
     * later changes to the caller's maps do not reach this entity, while the bundle objects
     * themselves are shared. It then derives dnaContexts from the copied bundles.
     */
    @Deprecated
    @JsonCreator
    public Level3DNAAccountEntity(@JsonProperty("level3DNAAccountId") String level3DNAAccountId,
                                  @JsonProperty("socialNetworkName") String socialNetworkName,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("gender") String gender,
                                  @JsonProperty("locale") String locale,
                                  @JsonProperty("email") String email,
                                  @JsonProperty("pictureUrl") String pictureUrl,
                                  @JsonProperty("active") boolean active,
                                  @JsonProperty("transactionSetForEachNetwork") Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  @JsonProperty("friendsBundleForEachNetworkMap") Map<String, FriendBundle> friendsBundleForEachNetworkMap) {

        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        // Seeds one empty set per SocialNetworks constant before merging, so every network key is
        // always present. Keys of the given map must be constant names, because only those have a
        // seeded set for addAll to fill.
        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(),transactionTree);
        }
        // Null or empty input leaves only the seeded empty sets. Empty per-network sets are
        // skipped because they would add nothing.
        if( transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        this.contextBundleForEachNetworkMap = new HashMap<>();
        if(contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        // Runs after the bundle map is filled because the calculator reads this copy. Calling it
        // earlier would score an empty map.
        this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);

        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if(friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        this.creationTime = LocalDate.now().toString();

        this.accountLinks = new HashMap<>();
    }



    /**
     * Full constructor used by create and by every update path. It applies the same normalisation
     * as the Jackson constructor, keeps creationTime as given, and deep-copies accountLinks.
     */
    @Deprecated
    public Level3DNAAccountEntity(String level3DNAAccountId,
                                  String socialNetworkName,
                                  String name,
                                  String gender,
                                  String locale,
                                  String email,
                                  String pictureUrl,
                                  boolean active,
                                  Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  Map<String, FriendBundle> friendsBundleForEachNetworkMap,
                                  String creationTime,
                                  Map<String, Set<String>> accountLinks) {

        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        // As above, only SocialNetworks constant names can be merged, because a foreign key has no
        // seeded set and the get on it returns null.
        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(),transactionTree);
        }
        if( transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if ( transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        this.contextBundleForEachNetworkMap = new HashMap<>();
        if(contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        // Scores are recomputed on every rebuild, so adding or removing a context bundle in an
        // update changes dnaContexts of the new entity.
        this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);

        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if(friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        // Kept as given, so every updated copy stays under the original creation day's range key
        // and index value.
        this.creationTime = creationTime;

        this.accountLinks = new HashMap<>();
        // Each non-empty set is copied into a new HashSet, and null or empty sets are discarded
        // together with their key. For example, removing the only id from LEVEL_2_ACCOUNTS leaves
        // an empty set, and that tag is absent from the rebuilt entity.
        if(accountLinks != null && !accountLinks.isEmpty()) {
            for (String eachKey : accountLinks.keySet()) {
                Set<String> eachValues = accountLinks.get(eachKey);
                if(eachValues != null && !eachValues.isEmpty()){
                    Set<String> values = new HashSet<>();
                    values.addAll(eachValues);
                    this.accountLinks.put(eachKey,values);
                }
            }
        }
    }

    @JsonIgnore
    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    @JsonIgnore
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getGender() {
        return gender;
    }

    @JsonIgnore
    public String getLocale() {
        return locale;
    }

    @JsonIgnore
    public String getEmail() {
        return email;
    }

    @JsonIgnore
    public String getPictureUrl() {
        return pictureUrl;
    }

    @JsonIgnore
    public boolean getActive() {
        return active;
    }

    /**
     * Returns a fresh map with fresh TreeSets on each call, so callers can add transactions
     * without touching this entity; the Transaction objects are shared. Every SocialNetworks name
     * is present even when the stored map lacks it.
     */
    @JsonIgnore
    public Map<String, TreeSet<Transaction>> getTransactionSetForEachNetwork() {
        HashMap<String, TreeSet<Transaction>> result = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            result.put(eachSocialNetwork.name(),transactionTree);
        }
        if(transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if ( transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    result.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new map holding the same ContextBundle objects, so callers can put or remove
     * entries without affecting this entity. Null bundles are left out.
     */
    @JsonIgnore
    public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
        HashMap<String, ContextBundle> result = new HashMap<>();
        if(contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new map with the same FriendBundle objects. The update methods edit this copy and
     * pass it to the constructor.
     */
    @JsonIgnore
    public Map<String, FriendBundle> getFriendsBundleForEachNetworkMap() {
        HashMap<String, FriendBundle> result = new HashMap<>();
        if(friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Returns a copy, so changes to the returned set do not alter the scores held here.
     */
    @JsonIgnore
    public Set<ContextVO> getDnaContexts() {
        return new HashSet<>(dnaContexts);
    }

    /**
     * Returns a deep copy with new sets, so the link-updating methods can add or remove ids in the
     * returned sets before rebuilding. Empty sets are omitted, so a missing tag and an empty tag
     * look the same to callers.
     */
    @JsonIgnore
    public Map<String, Set<String>> getAccountLinks() {
        Map<String, Set<String>> newAccountLinks = new HashMap<>();
        if(accountLinks != null && !accountLinks.isEmpty()) {
            for (String eachKey : accountLinks.keySet()) {
                Set<String> eachValues =  accountLinks.get(eachKey);
                if(eachValues != null && !eachValues.isEmpty()){
                    Set<String> values = new HashSet<>();
                    values.addAll(eachValues);
                    newAccountLinks.put(eachKey,values);
                }
            }
        }
        return newAccountLinks;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        // Identity is the account id alone. Two instances with different contents but the same id
        // are equal, so hash-based collections keep one entity per id.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level3DNAAccountEntity that = (Level3DNAAccountEntity) o;

        if (!level3DNAAccountId.equals(that.level3DNAAccountId)) return false;

        return true;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        return level3DNAAccountId.hashCode();
    }

    /**
     * One add or remove event of a level-2 account on a network. Transactions are kept in
     * per-network TreeSets that iterate oldest first.
     */
    public static class Transaction implements Comparable<Transaction> {
        /**
         * ACTION_ADD is written by create and by the first registration in
         * updateWithSocialNetwork; ACTION_REMOVE is written by removeSocialNetwork.
         */
        public static final String ACTION_ADD = "add";
        public static final String ACTION_REMOVE = "remove";

        @JsonProperty
        private final String id;
        @JsonProperty
        private final long timestamp;
        @JsonProperty
        private final String socialNetworkName;
        @JsonProperty
        private final String level2accountId;
        @JsonProperty
        private final String action;

        /**
         * Each call draws a new random id and reads the current time, so two transactions built
         * with identical arguments are still distinct under equals and compareTo.
         */
        @Deprecated
        @JsonCreator
        public Transaction(@JsonProperty("socialNetworkName") String socialNetworkName,
                           @JsonProperty("level2accountId") String level2accountId,
                           @JsonProperty("action") String action) {
            this.id = UUID.randomUUID().toString();
            // Wall-clock millis, so transactions made in different processes order by time.
            this.timestamp = DateTime.now().getMillis();
            this.socialNetworkName = socialNetworkName;
            this.level2accountId = level2accountId;
            this.action = action;
        }

        @JsonIgnore
        public String getSocialNetworkName() {
            return socialNetworkName;
        }

        @JsonIgnore
        public String getLevel2accountId() {
            return level2accountId;
        }

        @JsonIgnore
        public String getAction() {
            return action;
        }

        @JsonIgnore
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Ordering uses timestamp, then id for equal timestamps, so a TreeSet keeps two distinct
         * transactions of the same millisecond and drops only copies of one transaction.
         */
        @JsonIgnore
        public int compareTo(Transaction o) {
            // For timestamps 1500 and 1000 this returns 1, so the later transaction sorts after
            // the earlier one. Only at equal timestamps does the id string decide.
            if (this.timestamp == o.timestamp) {
                return this.id.compareTo(o.id);
            } else {
                if (this.timestamp > o.timestamp) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Transaction that = (Transaction) o;

            if (!id.equals(that.id)) return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Snapshot of another combined account used as a friend entry in FriendBundle. It carries its
     * own context bundles and the dnaContexts derived from them.
     */
    public static class SocialDnaProfile implements Comparable<SocialDnaProfile> {
        @JsonProperty
        private final String level3dnaAccountId;
        @JsonProperty
        private final String name;
        @JsonProperty
        private final String gender;
        @JsonProperty
        private final String locale;
        @JsonProperty
        private final String email;
        @JsonProperty
        private final String pictureUrl;
        @JsonProperty
        private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
        @JsonProperty
        private final Set<ContextVO> dnaContexts;

        /**
         * Reads the account id from the JSON property named id. It skips null bundles and derives
         * dnaContexts from the copied map, as the outer entity does.
         */
        @JsonCreator
        public SocialDnaProfile(@JsonProperty("id") String level3dnaAccountId,
                                @JsonProperty("name") String name,
                                @JsonProperty("gender") String gender,
                                @JsonProperty("locale") String locale,
                                @JsonProperty("email") String email,
                                @JsonProperty("pictureUrl") String pictureUrl,
                                @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap) {

            this.level3dnaAccountId = level3dnaAccountId;
            this.name = name;
            this.gender = gender;
            this.locale = locale;
            this.email = email;
            this.pictureUrl = pictureUrl;

            this.contextBundleForEachNetworkMap = new HashMap<>();
            if(contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
                for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                    ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                    if (bundle != null) {
                        this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                    }
                }
            }
            this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);
        }

        @JsonIgnore
        public String getLevel3dnaAccountId() {
            return level3dnaAccountId;
        }

        @JsonIgnore
        public String getName() {
            return name;
        }

        @JsonIgnore
        public String getGender() {
            return gender;
        }

        @JsonIgnore
        public String getLocale() {
            return locale;
        }

        @JsonIgnore
        public String getEmail() {
            return email;
        }

        @JsonIgnore
        public String getPictureUrl() {
            return pictureUrl;
        }

        @JsonIgnore
        public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
            // Returns the stored map itself rather than a copy, so changes made through it reach
            // this profile.
            return contextBundleForEachNetworkMap;
        }

        @JsonIgnore
        public Set<ContextVO> getDnaContexts() {
            return dnaContexts;
        }

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SocialDnaProfile that = (SocialDnaProfile) o;

            if (!level3dnaAccountId.equals(that.level3dnaAccountId)) return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            return level3dnaAccountId.hashCode();
        }

        /**
         * Joins name, gender and pictureUrl with no separator and returns String.hashCode of the
         * joined text as a decimal string. For example, name Ann, gender f and pictureUrl p hash
         * the text Annfp. Other fields do not affect the value. A null name throws in the
         * StringBuilder constructor, while a null gender or pictureUrl is appended as the text
         * null.
         */
        @JsonIgnore
        public String generateHash() {
            StringBuilder hashBuilder = new StringBuilder(name);
            hashBuilder.append(gender);
            hashBuilder.append(pictureUrl);
            return Integer.toString(hashBuilder.toString().hashCode());
        }

        @JsonIgnore
        @Override
        public int compareTo(SocialDnaProfile other) {
            return this.level3dnaAccountId.compareTo(other.level3dnaAccountId);
        }
    }

    /**
     * Contexts of one network for one level-2 account, stamped with the time the bundle was
     * constructed.
     */
    public static class ContextBundle implements Comparable<ContextBundle>{
        @JsonProperty
        private final String level2AccountId;
        /**
         * Set to the current time in the constructor. updateWithSocialNetwork builds a new bundle
         * each time, which moves this time forward on re-registration.
         */
        @JsonProperty
        private long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<ContextVO> contexts;

        /**
         * Copies the given contexts; null or empty input gives an empty set.
         */
        @JsonCreator
        public ContextBundle(@JsonProperty("level2AccountId") String level2AccountId,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.contexts = new HashSet<>();
            if(contexts != null && !contexts.isEmpty()) {
                this.contexts.addAll(contexts);
            }
        }

        @JsonIgnore
        public String getLevel2AccountId() {
            return level2AccountId;
        }

        @JsonIgnore
        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        @JsonIgnore
        public Set<ContextVO> getContexts() {
            return new HashSet<>(contexts);
        }

        @JsonIgnore
        @Override
        public int compareTo(ContextBundle o) {
            if (this.whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            } else {
                if (this.whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Friend data of one network: plain friend profiles, friends who have combined accounts, ids
     * of invited friends and the time each was invited.
     */
    public static class FriendBundle implements Comparable<FriendBundle>{
        @JsonProperty
        private final String level2AccountId;
        @JsonProperty
        private final long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<UserProfileVO> friends;
        @JsonProperty
        private final Set<SocialDnaProfile> socialDNAfriends;
        @JsonProperty
        private final Set<String> invitedFriends;
        /**
         * Friend id mapped to the invite time in epoch milliseconds, as written by inviteFriend.
         * Inviting the same id again overwrites its time.
         */
        @JsonProperty
        private final Map<String, Long> timeWhenUserWasInvitedMap;

        /**
         * Returns a new bundle with the existing combined-account friends plus howMuch generated
         * profiles, and leaves this bundle unchanged. Each generated profile gets random UUIDs,
         * one score used both in its name and in its single MAIN context, and one context bundle
         * for every network except SocialDNA. A zero or negative howMuch only copies the bundle.
         */
        @JsonIgnore
        public FriendBundle createFakeDnaFriends(int howMuch){
            Random rand = new Random();
            int min = 1;
            int max = 100;
            Set<SocialDnaProfile> finalSet = new HashSet<>();
            finalSet.addAll(this.socialDNAfriends);

            for(int i=0; i<howMuch; i++) {
                // nextInt(100) returns 0 to 99, and adding min shifts this to 1 to 100 inclusive,
                // because (max - min) + 1 is 100.
                int fakeScores = rand.nextInt((max - min) + 1) + min;
                String fakeLevel2Account = UUID.randomUUID().toString();
                String dnaAccountId = UUID.randomUUID().toString();
                String name = "fakeDnaFriend_" + Integer.toString(fakeScores);
                String pictureUrl = "https://cdn.example/profile/fake_friend_s.jpg";
                ContextVO fakeMainContext = new ContextVO(Contexts.MAIN.name(), fakeScores);
                Set<ContextVO> contexts = new HashSet<>();
                contexts.add(fakeMainContext);
                Map<String, ContextBundle> contextBundleMap = new HashMap<>();
                // All bundles of one generated profile share one level-2 id and one context set.
                // Two profiles with the same score still stay separate in finalSet, because
                // profiles compare by their UUID ids.
                for( SocialNetworks networks : SocialNetworks.values()){
                    if( networks != SocialNetworks.SocialDNA) {
                        ContextBundle fakeBundle = new ContextBundle(fakeLevel2Account, contexts);
                        contextBundleMap.put(networks.name(), fakeBundle);
                    }
                }
                SocialDnaProfile fakeFriend = new SocialDnaProfile(dnaAccountId, name, "male", "ru", "fake.friend@mail.example", pictureUrl, contextBundleMap);
                finalSet.add(fakeFriend);
            }
            // Goes through the five-argument constructor, so every collection is copied again and
            // the bundle's timestamp resets to now.
            FriendBundle newFriendBundle = new FriendBundle(this.level2AccountId, this.friends, finalSet, this.invitedFriends, this.timeWhenUserWasInvitedMap);
            return newFriendBundle;
        }

        /**
         * Used for freshly computed bundles and by Jackson. The invited set and the invite-time
         * map start empty here.
         */
        @JsonCreator
        public FriendBundle(@JsonProperty("level2AccountId") String level2AccountId,
                            @JsonProperty("friends") Set<UserProfileVO> friends,
                            @JsonProperty("socialDNAfriends") Set<SocialDnaProfile> socialDNAfriends) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.friends = new HashSet<>();
            if(friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }
            this.socialDNAfriends = new HashSet<>();
            if(socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }

            this.invitedFriends = new HashSet<>();
            this.timeWhenUserWasInvitedMap = new HashMap<>();
        }

        /**
         * Copies all four collections, each null or empty argument giving an empty one. The
         * timestamp is set to now and not carried over, so each rebuild, for instance in
         * inviteFriend, gives the bundle a newer time.
         */
        public FriendBundle(String level2AccountId,
                            Set<UserProfileVO> friends,
                            Set<SocialDnaProfile> socialDNAfriends,
                            Set<String> invitedFriends,
                            Map<String, Long> timeWhenUserWasInvitedMap) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.friends = new HashSet<>();
            if(friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }

            this.socialDNAfriends = new HashSet<>();
            if(socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }

            this.invitedFriends = new HashSet<>();
            if(invitedFriends != null && !invitedFriends.isEmpty()) {
                this.invitedFriends.addAll(invitedFriends);
            }

            this.timeWhenUserWasInvitedMap = new HashMap<>();
            if(timeWhenUserWasInvitedMap != null && !timeWhenUserWasInvitedMap.isEmpty()){
                this.timeWhenUserWasInvitedMap.putAll(timeWhenUserWasInvitedMap);
            }
        }

        @JsonIgnore
        public String getLevel2AccountId() {
            return level2AccountId;
        }

        @JsonIgnore
        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        @JsonIgnore
        public Set<UserProfileVO> getFriends() {
            // A TreeSet copy sorts by natural ordering, so friend profiles must be mutually
            // Comparable or the copy throws ClassCastException.
            return new TreeSet<>(friends);
        }

        @JsonIgnore
        public Set<SocialDnaProfile> getSocialDNAfriends() {
            // Copy sorted by account id through SocialDnaProfile.compareTo.
            return new TreeSet<>(socialDNAfriends);
        }

        @JsonIgnore
        public Set<String> getInvitedFriends() {
            // Copies are returned so inviteFriend can add to them before building a replacement
            // bundle.
            return new HashSet<>(invitedFriends);
        }

        @JsonIgnore
        public Map<String, Long> getTimeWhenUserWasInvitedMap() {
            HashMap<String, Long> result = new HashMap<>();
            result.putAll(timeWhenUserWasInvitedMap);
            return result;
        }

        @JsonIgnore
        @Override
        public int compareTo(FriendBundle o) {
            if (this.whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            } else {
                if (this.whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Detaches one network account. It builds a copy without that network's context and friend
     * bundles and without the level-2 id under LEVEL_2_ACCOUNTS, logging a remove transaction only
     * if a context bundle existed. The stages then run in order: store, EventQueueBuilder.compare
     * of the old and new entity, and level2Account.detachFromLevel3DNAAccount. A failure at any
     * stage fails the returned future and skips the stages after it.
     */
    @JsonIgnore
    public Future<Level3DNAAccountEntity> removeSocialNetwork(final Level2Account level2Account, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.removeSocialNetwork");

        // Captured before the rebuild so that compare sees the state before removal.
        final Level3DNAAccountEntity oldOneLevel3Entity = this;

        Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();
        Map<String, TreeSet<Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();

        // Logs the removal only when the network has a context bundle, so removing a network that
        // was never added writes no transaction. The friend bundle and the link are still cleared
        // below.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null) {
            TreeSet<Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            // Null only when the network name is not a SocialNetworks constant, because the getter
            // seeds every constant.
            if(transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Transaction(
                    level2Account.getSocialNetworkName(),
                    level2Account.getLevel2AcountId(),
                    Transaction.ACTION_REMOVE));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
            newContextBundleMap.remove(level2Account.getSocialNetworkName());
        }

        Map<String, FriendBundle> newFriendBundle = this.getFriendsBundleForEachNetworkMap();
        // Removing an absent key does nothing, so this is harmless for networks without a friend
        // bundle.
        newFriendBundle.remove(level2Account.getSocialNetworkName());

        Map<String, Set<String>> newAccountLinks = this.getAccountLinks();
        Set<String> idsByTag = newAccountLinks.get(Tags.LEVEL_2_ACCOUNTS.name());
        if(idsByTag != null) {
            idsByTag.remove(level2Account.getLevel2AcountId());
        }
        // May store null or a set that became empty; the constructor drops both, so the tag
        // vanishes once its last id is removed.
        newAccountLinks.put(Tags.LEVEL_2_ACCOUNTS.name(), idsByTag);

        Level3DNAAccountEntity result = new Level3DNAAccountEntity( this.level3DNAAccountId,
                this.socialNetworkName,
                this.name,
                this.gender,
                this.locale,
                this.email,
                this.pictureUrl,
                this.active,
                newTransactionHistorySet,
                newContextBundleMap,
                newFriendBundle,
                this.creationTime,
                newAccountLinks);
        // The copy keeps this entity's version.
        result.setVersion(version);

        // storeEntity completes with Void, and the mapper replaces it with the built entity so the
        // later stages receive that entity.
        Future<Level3DNAAccountEntity> resultFuture =  DatabaseManager.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }}, DatabaseManager.getExecutionContext());

        // Runs only after a successful store. Later stages continue with whatever entity compare
        // yields.
        Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity newOne) {
                return EventQueueBuilder.compare(oldOneLevel3Entity, newOne, token);
            }
        }, DatabaseManager.getExecutionContext());

        return afterEventsCalculatorfuture
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity attachToThisLevel3Account) {
                        // Detaching happens only after the events are computed. The Void result is
                        // replaced with the entity so the caller receives it.
                        return level2Account.detachFromLevel3DNAAccount(token)
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(attachToThisLevel3Account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext())
        .andThen(new OnComplete<Level3DNAAccountEntity>() {
            // The monitor stops on success and on failure. andThen does not change the value or
            // error of the returned future.
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    @Deprecated
    @JsonIgnore
    public Future<Level3DNAAccountEntity> generateFakeFriends(int howMuch, Token token) {

        Map<String, FriendBundle> newFriendBundle = this.getFriendsBundleForEachNetworkMap();

        Map<String, FriendBundle> finalFriendBundle = new HashMap<>();

        for( String eachNetwork : newFriendBundle.keySet()){
            FriendBundle oldBundle = newFriendBundle.get(eachNetwork);
            if(oldBundle != null){
                FriendBundle finalBundle = oldBundle.createFakeDnaFriends(howMuch);
                finalFriendBundle.put(eachNetwork, finalBundle);
            }
        }

        // Passes this entity's own maps; the constructor copies them, so this instance stays
        // unchanged.
        Level3DNAAccountEntity result = new Level3DNAAccountEntity( this.level3DNAAccountId,
                this.socialNetworkName,
                this.name,
                this.gender,
                this.locale,
                this.email,
                this.pictureUrl,
                this.active,
                this.transactionSetForEachNetwork,
                this.contextBundleForEachNetworkMap,
                finalFriendBundle,
                this.creationTime,
                this.accountLinks);
        result.setVersion(version);

        Future<Level3DNAAccountEntity> resultFuture =  DatabaseManager.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }}, DatabaseManager.getExecutionContext());
        return  resultFuture;
    }

    /**
     * Adds or refreshes one network. It rejects a different level-2 account on a network that is
     * already taken, logs an add transaction only on the first registration, replaces the
     * network's context bundle with the user's current contexts and links the level-2 id. It then
     * computes the friend bundle asynchronously and, in order, stores the entity, runs compare on
     * the old and new entity, and attaches the level-2 account.
     */
    @JsonIgnore
    public Future<Level3DNAAccountEntity> updateWithSocialNetwork(final UserState userState,
                                                                  final Level2Account level2Account,
                                                                  final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.updateWithSocialNetwork");

        final Level3DNAAccountEntity oldOneLevel3Entity = this;

        Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();

        // Re-registering the same level-2 id passes. A different id throws here synchronously
        // instead of failing the future, so callers must catch the exception as well as handle a
        // failed future.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null
                && !newContextBundleMap.get(level2Account.getSocialNetworkName()).getLevel2AccountId().equals(level2Account.getLevel2AcountId())) {
            throw new NetworkRegisterException(level2Account.getSocialNetworkName() + " already registered", token.getAccountId());
        }

        Map<String, TreeSet<Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();
        // A re-registration of the same account skips this block, so the log records one add for
        // each first registration.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) == null) {
            //we haven't this network!
            TreeSet<Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            if(transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Transaction(
                    level2Account.getSocialNetworkName(),
                    level2Account.getLevel2AcountId(),
                    Transaction.ACTION_ADD));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
        }

        // The bundle is always replaced, so a re-registration refreshes the contexts and the
        // timestamp, and the new entity's DNA scores are recomputed from it.
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        newContextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        Map<String, Set<String>> newAccountLinks = this.getAccountLinks();
        Set<String> idsByTag = newAccountLinks.get(Tags.LEVEL_2_ACCOUNTS.name());
        if(idsByTag == null) {
            idsByTag = new HashSet<>();
        }
        // Set semantics ignore a duplicate id, so re-registering leaves the id once.
        idsByTag.add(level2Account.getLevel2AcountId());
        newAccountLinks.put(Tags.LEVEL_2_ACCOUNTS.name(), idsByTag);

        // Declared final because the callback below puts the computed bundle into it once
        // divideFriends completes.
        final Map<String, FriendBundle> newFriendBundleMap = this.getFriendsBundleForEachNetworkMap();
        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            // SocialNetworks.valueOf throws IllegalArgumentException for a name that is not a
            // constant, which fails the future. For a valid name it yields the same string back.
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                //add bundle to the map
                newFriendBundleMap.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                // Built inside the callback because the friend bundle exists only after
                // divideFriends completes. All other maps were prepared before the async step.
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(
                        Level3DNAAccountEntity.this.level3DNAAccountId,
                        Level3DNAAccountEntity.this.socialNetworkName,
                        Level3DNAAccountEntity.this.name,
                        Level3DNAAccountEntity.this.gender,
                        Level3DNAAccountEntity.this.locale,
                        Level3DNAAccountEntity.this.email,
                        Level3DNAAccountEntity.this.pictureUrl,
                        Level3DNAAccountEntity.this.active,
                        newTransactionHistorySet,
                        newContextBundleMap,
                        newFriendBundleMap,
                        Level3DNAAccountEntity.this.creationTime,
                        newAccountLinks);
                // The copy keeps the version this instance was read with.
                result.setVersion(Level3DNAAccountEntity.this.version);

                return DatabaseManager.storeEntity(result, token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(result);
                            }
                        }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());

        // Runs only after the store succeeded; its result is the entity that the attach stage
        // uses.
        Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity newOne) {
                return EventQueueBuilder.compare(oldOneLevel3Entity, newOne, token);
            }
        }, DatabaseManager.getExecutionContext());

        return afterEventsCalculatorfuture
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity attachToThisLevel3Account) {
                        // Attaches using the id of the entity from the compare stage, then returns
                        // that same entity.
                        Future<Void> attachToLevel2AccountFuture = level2Account
                                .attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                        return attachToLevel2AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(attachToThisLevel3Account);
                            }
                        }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext())
        .andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Records an invitation on one network's friend bundle and stores the entity, with no event
     * comparison or linking. A network without a friend bundle throws ServiceException
     * synchronously.
     */
    @JsonIgnore
    public Future<Level3DNAAccountEntity> inviteFriend(String socialNetworkFriendId, SocialNetworks socialNetwork, Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.inviteFriend");

        Map<String, FriendBundle> newBundleForEachNetworkMap = this.getFriendsBundleForEachNetworkMap();
        if (newBundleForEachNetworkMap.get(socialNetwork.name()) == null) {
            throw  new ServiceException("There is no " + socialNetwork.name(), token.getAccountId());
        }

        FriendBundle currentBundle = newBundleForEachNetworkMap.get(socialNetwork.name());

        // The getters return copies, so these additions leave currentBundle unchanged until the
        // new bundle replaces it. Inviting the same id twice keeps one entry and updates its time.
        Set<String> currentInvitedSet =  currentBundle.getInvitedFriends();
        currentInvitedSet.add(socialNetworkFriendId);

        Map<String, Long> timeWhenUserWasInvitedMap = currentBundle.getTimeWhenUserWasInvitedMap();
        timeWhenUserWasInvitedMap.put(socialNetworkFriendId, System.currentTimeMillis());

        // The rebuilt bundle's timestamp resets to now, and its friends arrive as TreeSet copies.
        FriendBundle newFriendsBundle = new FriendBundle(
                currentBundle.getLevel2AccountId(),
                currentBundle.getFriends(),
                currentBundle.getSocialDNAfriends(),
                currentInvitedSet,
                timeWhenUserWasInvitedMap);

        newBundleForEachNetworkMap.put(socialNetwork.name(), newFriendsBundle);

        // The other maps are passed as stored; the constructor copies them.
        Level3DNAAccountEntity result = new Level3DNAAccountEntity(this.level3DNAAccountId,
                this.socialNetworkName,
                this.name,
                this.gender,
                this.locale,
                this.email,
                this.pictureUrl,
                this.active,
                this.transactionSetForEachNetwork,
                this.contextBundleForEachNetworkMap,
                newBundleForEachNetworkMap,
                this.creationTime,
                this.accountLinks);

        // The copy keeps this entity's version.
        result.setVersion(this.version);

        return DatabaseManager.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }}, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Links a level-1 account by adding its id under LEVEL_1_ACCOUNTS, storing the entity and then
     * calling level1AccountEntity.attachLevel3DNAAccount, with no event comparison. An id that is
     * already linked leaves the set unchanged, but both the store and the attach still run.
     */
    @JsonIgnore
    public Future<Level3DNAAccountEntity> attachLevel1Account(
            final Level1AccountEntity level1AccountEntity,
            final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.attachLevel1Account");

        Map<String, Set<String>> newAccountLinks = this.getAccountLinks();
        Set<String> idsByTag = newAccountLinks.get(Tags.LEVEL_1_ACCOUNTS.name());
        if(idsByTag == null) {
            idsByTag = new HashSet<>();
        }
        idsByTag.add(level1AccountEntity.getLevel1AccountId());
        newAccountLinks.put(Tags.LEVEL_1_ACCOUNTS.name(), idsByTag);

        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(
                level3DNAAccountId,
                this.socialNetworkName,
                this.name,
                this.gender,
                this.locale,
                this.email,
                this.pictureUrl,
                this.active,
                this.transactionSetForEachNetwork,
                this.contextBundleForEachNetworkMap,
                this.friendsBundleForEachNetworkMap,
                this.creationTime,
                newAccountLinks);
        result.setVersion(version);

        Future<Level3DNAAccountEntity> resultFuture = DatabaseManager.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }}, DatabaseManager.getExecutionContext());


        return resultFuture
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity finalLevel3account) {
                        // Uses result's id, which equals this entity's id because the copy keeps
                        // it.
                        Future<Void> attachToLevel1AccountFuture = level1AccountEntity
                                .attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
                        return attachToLevel1AccountFuture
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(finalLevel3account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Reverses attachLevel1Account: it removes the id under LEVEL_1_ACCOUNTS, stores the entity,
     * then calls level1AccountEntity.detachFromLevel3DNAAccount. Removing an id that is not linked
     * still stores and detaches.
     */
    @JsonIgnore
    public Future<Level3DNAAccountEntity> detachLevel1Account(final Level1AccountEntity level1AccountEntity,
                                                              final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.detachLevel1Account");

        Map<String, Set<String>> newAccountLinks = this.getAccountLinks();
        Set<String> idsByTag = newAccountLinks.get(Tags.LEVEL_1_ACCOUNTS.name());

        if(idsByTag != null) {
            idsByTag.remove(level1AccountEntity.getLevel1AccountId());
        }
        // May store null or an emptied set; the constructor drops both, so the tag vanishes once
        // its last level-1 id is removed.
        newAccountLinks.put(Tags.LEVEL_1_ACCOUNTS.name(), idsByTag);

        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(
                level3DNAAccountId,
                this.socialNetworkName,
                this.name,
                this.gender,
                this.locale,
                this.email,
                this.pictureUrl,
                this.active,
                this.transactionSetForEachNetwork,
                this.contextBundleForEachNetworkMap,
                this.friendsBundleForEachNetworkMap,
                this.creationTime,
                newAccountLinks);
        result.setVersion(version);

        Future<Level3DNAAccountEntity> resultFuture =  DatabaseManager.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }}, DatabaseManager.getExecutionContext());

        return resultFuture
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                        // Detaching the level-1 side runs only after the store succeeded, and the
                        // stored entity is passed through to the caller.
                        return level1AccountEntity.detachFromLevel3DNAAccount(token)
                                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                        return Futures.successful(finalLevel3account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Builds and stores a new combined account from a user's state and its first level-1 and
     * level-2 accounts. The order is: divideFriends computes the friend bundle, the entity is
     * stored, EventQueueBuilder.welcome runs, and both accounts are attached. Then the monitor
     * stops and, only on success, the id is queued through SqsManager.
     */
    public static Future<Level3DNAAccountEntity> create(
            final UserState userState,
            final Level1AccountEntity level1Account,
            final Level2Account level2Account,
            final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.create");

        // A new random id with the SocialDNA prefix; the profile fields come from
        // userState.getMe().
        final String level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);
        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();
        // Starts with one add transaction and one context bundle for the level-2 network, whose
        // name must be a SocialNetworks constant so the constructor can merge it into a seeded
        // key.
        final Map<String, TreeSet<Transaction>> transactionLog = new HashMap<>();
        TreeSet<Transaction> treeSet = new TreeSet<>();
        Transaction transaction = new Transaction(level2Account.getSocialNetworkName(),
                level2Account.getLevel2AcountId(),
                Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);
        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        // Both link tags start with exactly one id each.
        Map<String, Set<String>> newAccountLinks = new HashMap<>();
        Set<String> level_1_set = new HashSet<>();
        Set<String> level_2_set = new HashSet<>();
        level_1_set.add(level1Account.getLevel1AccountId());
        level_2_set.add(level2Account.getLevel2AcountId());
        newAccountLinks.put(Tags.LEVEL_1_ACCOUNTS.name(), level_1_set);
        newAccountLinks.put(Tags.LEVEL_2_ACCOUNTS.name(), level_2_set);

        final Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(),
                userState,
                token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                Map<String, FriendBundle> map = new HashMap<>();
                map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                // setVersion is not called, so the new account keeps the default version 0.
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId,
                        socialNetworkName,
                        name,
                        gender,
                        locale,
                        email,
                        pictureUrl,
                        true,
                        transactionLog,
                        contextBundleMap,
                        map,
                        LocalDate.now().toString(),
                        newAccountLinks);

                return DatabaseManager.storeEntity(result, token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(result);
                            }
                        }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity dnaAccountEntity) {
                // Runs only after the store succeeded; later stages attach using the entity it
                // yields.
                return EventQueueBuilder.welcome(dnaAccountEntity, token);
            }
        }, DatabaseManager.getExecutionContext());

        return afterEventsCalculatorfuture
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity attachToThisLevel3Account) {
                        // Both attach calls start at once with no order between them.
                        // Futures.sequence completes when both succeed and fails if either fails.
                        Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                        Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                        return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture,attachToLevel2AccountFuture), DatabaseManager.getExecutionContext())
                                .flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                                    @Override
                                    public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                        return Futures.successful(attachToThisLevel3Account);
                                    }
                                }, DatabaseManager.getExecutionContext());
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    // Chained andThen callbacks run in order, so this runs after the monitor
                    // stops. Queueing is skipped on any failure in the chain, and the callback
                    // does not change the returned future.
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity dnaAccountEntity) throws Throwable {
                        if (throwable == null) {
                            SqsManager.putDnaAccountIdIntoQueue(dnaAccountEntity.getLevel3DNAAccountId());
                        }
                    }
                }, DatabaseManager.getExecutionContext());
    }

    public static Future<Level3DNAAccountEntity> fetch(String level3DNAAccountId, Token token) {
        // Asynchronous lookup by primary key through DatabaseManager.
        return DatabaseManager.fetchEntityById(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    public static Level3DNAAccountEntity fetchSync(String level3DNAAccountId, Token token) {
        // Blocking variant of fetch that returns the entity directly.
        return DatabaseManager.fetchEntityByIdSync(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    @Deprecated
    public static Future<Level3DNAAccountEntity> createFromJunitWithGivenIdAndWithoutSaving(
            final String level3dnaId,
            final UserState userState,
            final Level1AccountEntity level1Account,
            final Level2Account level2Account,
            final Token token) throws Exception {


        final String level3DNAAccountId = level3dnaId;
        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();
        final Map<String, TreeSet<Transaction>> transactionLog = new HashMap<>();
        TreeSet<Transaction> treeSet = new TreeSet<>();
        Transaction transaction = new Transaction(level2Account.getSocialNetworkName(),
                                                  level2Account.getLevel2AcountId(),
                                                  Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);
        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        Map<String, Set<String>> newAccountLinks = new HashMap<>();
        Set<String> level_1_set = new HashSet<>();
        Set<String> level_2_set = new HashSet<>();
        level_1_set.add(level1Account.getLevel1AccountId());
        level_2_set.add(level2Account.getLevel2AcountId());
        newAccountLinks.put(Tags.LEVEL_1_ACCOUNTS.name(), level_1_set);
        newAccountLinks.put(Tags.LEVEL_2_ACCOUNTS.name(), level_2_set);

        final Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(),
                                                                              userState,
                                                                              token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                Map<String, FriendBundle> map = new HashMap<>();
                map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId,
                        socialNetworkName,
                        name,
                        gender,
                        locale,
                        email,
                        pictureUrl,
                        true,
                        transactionLog,
                        contextBundleMap,
                        map,
                        LocalDate.now().toString(),
                        newAccountLinks);

                return Futures.successful(result);
            }
        }, DatabaseManager.getExecutionContext());

        // Duration.Inf waits with no timeout. A failure in divideFriends or in the mapper is
        // rethrown here, which the throws clause passes on.
        Level3DNAAccountEntity result = Await.result(resultFuture, Duration.Inf());

        Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
        Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
        // Both attach calls run concurrently, and the future fails if either fails.
        return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture,attachToLevel2AccountFuture), DatabaseManager.getExecutionContext())
                .flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                        return Futures.successful(result);
                    }
                }, DatabaseManager.getExecutionContext());
    }

    /**
     * Lists the ids of accounts whose creationTime equals localDate.toString(), using a secondary
     * index search that matches only that exact day.
     */
    public static Future<List<String>> grabAllKeysByDate(LocalDate localDate, Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.grabAllKeysByDate");
        return DatabaseManager.binaryIndexSearch(Level3DNAAccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(), token)
                .andThen(new OnComplete<List<String>>() {
                    @Override
                    public void onComplete(Throwable throwable, List<String> strings) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }


    /**
     * Sweeps every day from Dates.BEGINNING_OF_TIME up to today and starts one lookup per day at
     * once. The result holds one list per day in date order, and it fails if any lookup fails.
     */
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.grabAllKeysFromBeginningOfTime");
        LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();

        // one index lookup per day, today included
        List<Future<List<String>>> futureList = new ArrayList<>();
        // A start three days before today gives four lookups: three earlier days and today. A
        // start after today never enters the loop, and the sequence completes with an empty
        // iterable.
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)){
            futureList.add(grabAllKeysByDate(tmpDate,token));
            tmpDate = tmpDate.plusDays(1);
        }
        return Futures.sequence(futureList, DatabaseManager.getExecutionContext())
                .andThen(new OnComplete<Iterable<List<String>>>() {
                    @Override
                    public void onComplete(Throwable throwable, Iterable<List<String>> listIterable) throws Throwable {
                        monitor.stop();
                    }
                }, DatabaseManager.getExecutionContext());
    }
}
