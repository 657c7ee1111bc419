/*
 * Records, for each calendar day, which user state ids were added under each social network, as
 * one entity per day keyed by that day's date string in a store that allows siblings. Writers call
 * addUserStateIdToHistory or its blocking twin. These fetch today's record and either store a new
 * one holding the single id or go through addUserStateId. addUserStateId copies the sets, adds the
 * id and stores a new entity carrying the old version. Readers fetch one day with
 * grabAllKeysByDate, or every day from Dates.BEGINNING_OF_TIME to today with
 * grabAllKeysFromBeginningOfTime. The id sets are filled only in the constructor, and each
 * addition builds a new object.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Dates;
import constants.SocialNetworks;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

import scala.concurrent.Future;

/**
 * This class is a DS that holds information about the history of users
 */

@DynamoEntity(tableName = "state.history", allowSiblings = true)
@RiakEntity(bucketName = "state.history", allowSiblings = true)
public class StateHistoryEntity implements DynamoEntityInterface {

    /**
     * Record key; the writers below set it to LocalDate.toString() of the current day, so there is
     * one record per day.
     */
    @JsonProperty
    @RiakKey
    private final String historyId;

    /**
     * Holds a set, possibly empty, for every SocialNetworks name, because the constructor
     * pre-creates them all.
     */
    @JsonProperty
    // Map<KEY = SocialNetworks.name(), Set of all Ids in that day>
    private final Map<String, Set<String>> historyForEachNetwork;

    /**
     * Carried unchanged onto each new entity built by addUserStateId and addUserStateIdSync; the
     * conflict resolver keeps the largest sibling value.
     */
    @JsonProperty
    private long version = 0L;

    @Override
    @JsonIgnore
    public String getID() {
        return historyId;
    }

    @Override
    @JsonIgnore
    public long getVersion() {
        return version;
    }

    @Override
    @JsonIgnore
    public void setVersion(long number) {
        version = number;
    }

    @Override
    @JsonIgnore
    public String getRangeKeyValue() {
        // No range key: a record is addressed by historyId alone.
        return null;
    }

    /**
     * Builds its own map with a fresh empty set per network, then copies in the given ids, so the
     * caller's sets are not shared and a null or partial map still yields every network key. Input
     * keys must be SocialNetworks names, since ids are only added to the pre-created sets; null or
     * empty input sets are skipped.
     */
    @JsonCreator
    public StateHistoryEntity(@JsonProperty("historyId") String historyId, @JsonProperty("historyForEachNetwork") Map<String, Set<String>> historyForEachNetwork) {
        this.historyId = historyId;

        //Initialize map
        this.historyForEachNetwork = new HashMap<>();
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            Set<String> set = new HashSet<>();
            this.historyForEachNetwork.put(eachNetwork.name(), set);
        }

        if (historyForEachNetwork != null && !historyForEachNetwork.isEmpty()) {
            for (String eachKey : historyForEachNetwork.keySet()) {
                Set<String> eachSet = historyForEachNetwork.get(eachKey);
                if (eachSet != null && !eachSet.isEmpty()) {
                    this.historyForEachNetwork.get(eachKey).addAll(eachSet);
                }
            }
        }
    }

    @JsonIgnore
    public String getHistoryId() {
        return historyId;
    }

    /**
     * Returns a copy with fresh sets, so callers can add to it without touching this entity; the
     * add methods rely on this to build their updated copy.
     */
    @JsonIgnore
    public Map<String, Set<String>> getHistoryForEachNetwork() {
        Map<String, Set<String>> resultMap = new HashMap<>();
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            Set<String> set = new HashSet<>();
            resultMap.put(eachNetwork.name(), set);
        }

        if (historyForEachNetwork != null && !historyForEachNetwork.isEmpty()) {
            for (String eachKey : historyForEachNetwork.keySet()) {
                Set<String> eachSet = historyForEachNetwork.get(eachKey);
                if (eachSet != null && !eachSet.isEmpty()) {
                    resultMap.get(eachKey).addAll(eachSet);
                }
            }
        }
        return resultMap;
    }

    /**
     * Non-blocking append: adds the id to a copy of the sets and builds a new entity with the same
     * id and version. It stores that entity and completes with it once the store finishes; this
     * object is left as it was. An id already present leaves the set unchanged but is still
     * stored.
     */
    @JsonIgnore
    public Future<StateHistoryEntity> addUserStateId(String userStateId, SocialNetworks socialNetwork, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.addUserStateId");
        Map<String, Set<String>> map = getHistoryForEachNetwork();
        map.get(socialNetwork.name()).add(userStateId);
        final StateHistoryEntity result = new StateHistoryEntity(historyId, map);
        result.setVersion(this.version);

        return DatabaseManager.storeEntity(result, token).flatMap(new Mapper<Void, Future<StateHistoryEntity>>() {
            @Override
            public Future<StateHistoryEntity> apply(Void parameter) {
                // The store completes with Void, so the flatMap swaps in the entity that was
                // written.
                return Futures.successful(result);
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<StateHistoryEntity>() {
            @Override
            public void onComplete(Throwable throwable, StateHistoryEntity stateHistoryEntity) throws Throwable {
                // Runs on success and on failure alike, so the timing monitor is stopped either
                // way.
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Blocking form of addUserStateId: returns the new entity after storeEntitySync returns.
     */
    @JsonIgnore
    public StateHistoryEntity addUserStateIdSync(String userStateId, SocialNetworks socialNetwork, final Token token) {
        Map<String, Set<String>> map = getHistoryForEachNetwork();
        map.get(socialNetwork.name()).add(userStateId);
        StateHistoryEntity result = new StateHistoryEntity(historyId, map);
        result.setVersion(this.version);

        DatabaseManager.storeEntitySync(result, token);
        return result;
    }

    /**
     * Fetches today's record; if there is none, stores a new one holding only this id under the
     * given network, otherwise appends through addUserStateId. Both branches complete with Void.
     */
    public static Future<Void> addUserStateIdToHistory(String userStateId, SocialNetworks socialNetwork, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.addUserStateIdToHistory");
        // Today's date in ISO year-month-day form, in the JVM's default time zone, is the record
        // key; grabAllKeysByDate reads using the same toString format.
        final String historyId = LocalDate.now().toString();

        return DatabaseManager.fetchEntityById(historyId, StateHistoryEntity.class, token).flatMap(new Mapper<StateHistoryEntity, Future<Void>>() {
            @Override
            public Future<Void> apply(final StateHistoryEntity fetchedStateHistory) {
                if (fetchedStateHistory == null) {
                    Map<String, Set<String>> map = new HashMap<>();
                    Set<String> set = new HashSet<>();
                    set.add(userStateId);
                    map.put(socialNetwork.name(), set);
                    // The constructor fills every other network with an empty set.
                    StateHistoryEntity newStateHistoryEntity = new StateHistoryEntity(historyId, map);
                    return DatabaseManager.storeEntity(newStateHistoryEntity, token);
                } else {
                    return fetchedStateHistory.addUserStateId(userStateId, socialNetwork, token).flatMap(new Mapper<StateHistoryEntity, Future<Void>>() {
                        @Override
                        public Future<Void> apply(StateHistoryEntity parameter) {
                            // Drops the updated entity so both branches yield Future<Void>.
                            return Futures.successful(null);
                        }
                    }, DatabaseManager.getExecutionContext());
                }
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Blocking form of addUserStateIdToHistory, with the same create-or-append choice.
     */
    public static void addUserStateIdToHistorySync(String userStateId, SocialNetworks socialNetwork, final Token token) {
        String historyId = LocalDate.now().toString();
        StateHistoryEntity fetchedStateHistory = DatabaseManager.fetchEntityByIdSync(historyId, StateHistoryEntity.class, token);
        if (fetchedStateHistory == null) {
            Map<String, Set<String>> map = new HashMap<>();
            Set<String> set = new HashSet<>();
            set.add(userStateId);
            map.put(socialNetwork.name(), set);
            StateHistoryEntity newStateHistoryEntity = new StateHistoryEntity(historyId, map);
            DatabaseManager.storeEntitySync(newStateHistoryEntity, token);
        } else {
            fetchedStateHistory.addUserStateIdSync(userStateId, socialNetwork, token);
        }
    }

    /**
     * Reads one day's record. A missing record yields an empty set; otherwise it yields the
     * network's ids taken from a copy of the map, so the caller may change the result.
     */
    public static Future<Set<String>> grabAllKeysByDate(LocalDate localDate, final SocialNetworks socialNetwork, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.grabAllKeysByDate");
        return DatabaseManager.fetchEntityById(localDate.toString(), StateHistoryEntity.class, token).flatMap(new Mapper<StateHistoryEntity, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply(final StateHistoryEntity fetchedStateHistory) {
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        if (fetchedStateHistory == null) {
                            return new HashSet<>();
                        } else {
                            // Not null here, since the copied map has a set for every network.
                            return fetchedStateHistory.getHistoryForEachNetwork().get(socialNetwork.name());
                        }
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }

    /**
     * Starts one fetch for each day from Dates.BEGINNING_OF_TIME through today, all running at
     * once, and combines them with Futures.sequence into one result in date order. It fails if any
     * day's fetch fails. For example, a start three days before today gives four fetches, with an
     * empty set for each day that has no record; a start after today gives an empty result.
     */
    public static Future<Iterable<Set<String>>> grabAllKeysFromBeginningOfTime(SocialNetworks socialNetwork, Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.grabAllKeysFromBeginningOfTime");
        LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();
        List<Future<Set<String>>> futureList = new ArrayList<>();

        // Inclusive test, so today's record is read too.
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)) {
            futureList.add(grabAllKeysByDate(tmpDate, socialNetwork, token));
            tmpDate = tmpDate.plusDays(1);
        }

        return Futures.sequence(futureList, DatabaseManager.getExecutionContext()).andThen(new OnComplete<Iterable<Set<String>>>() {
            @Override
            public void onComplete(Throwable throwable, Iterable<Set<String>> sets) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());
    }
}
