/*
 * Turns an account's DNA data into user-facing events, each holding paired _ru and _en titles and
 * descriptions plus picture URLs, and stores them with EventQueueEntity.addEventList. Each public
 * method then resolves to the account it was given. welcome builds a fixed pair of events from the
 * MAIN context of a new account. compare first reduces an old and a new snapshot to a Changes
 * value, then maps that to network, rank, score and friend-joined events. Every stage runs on
 * DatabaseManager's execution context, and each public method starts a JAMon monitor that is
 * stopped when its final future completes, whether it succeeds or fails.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.EventCollection;
import constants.SocialNetworks;

import db.DatabaseManager;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

/**
 * Holds only static methods and a logger, so every call is independent and shares no mutable
 * state.
 */
public class EventQueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

    /**
     * Add welcome events for new account into DB.
     */
    public static Future<Level3DNAAccountEntity> welcome(final Level3DNAAccountEntity dnaAccountEntity, final Token token) {
        logger.info("welcome() : start");
        // The monitor is stopped only by the andThen callback below, so it measures the whole
        // asynchronous chain rather than the time taken to return the future.
        final Monitor monitor = MonitorFactory.start("DATA: EventQueueBuilder.welcome");

        // Event construction runs inside Futures.future, so an exception here, such as one from
        // findMainContext, becomes a failed future for the caller instead of being thrown from
        // welcome.
        Future<List<EventVO>> constructEvent = Futures.future(new Callable<List<EventVO>>() {
            @Override
            public List<EventVO> call() throws Exception {
                List<EventVO> eventVOList = new ArrayList<EventVO>();
                // A missing MAIN context counts as score 0, as in compare.
                ContextVO finalMainContext = findMainContext(dnaAccountEntity.getDnaContexts());
                if (finalMainContext == null) {
                    finalMainContext = new ContextVO(Contexts.MAIN.name(), 0);
                }

                // Welcome event with the score of the main context
                EventCollection eventCollection = EventCollection.WELCOME;
                // The welcome description is formatted with the MAIN score, which is 0 when the
                // account has no MAIN context.
                EventVO welcomeEvent = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescription_ru(finalMainContext.getScore()),
                        eventCollection.getTitle_en(), eventCollection.getDescription_en(finalMainContext.getScore()), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                eventVOList.add(welcomeEvent);

                // Rank event with the rank of the main context
                eventCollection = EventCollection.NEW_RANK_PLUS;
                // The NEW_RANK_PLUS template is reused so that a new account also gets a rank
                // event, queued after the welcome event in list order.
                EventVO newRankEvent = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescriptionWithoutScores_ru(finalMainContext.getRank().getRank_ru()),
                        eventCollection.getTitle_en(), eventCollection.getDescriptionWithoutScores_en(finalMainContext.getRank().getRank_en()), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                eventVOList.add(newRankEvent);

                return eventVOList;
            }
        }, DatabaseManager.getExecutionContext());

        // flatMap makes the database write wait for the event list; if addEventList's future
        // fails, the returned future fails too and the account is not delivered.
        Future<Level3DNAAccountEntity> addedL3 = constructEvent.flatMap(new Mapper<List<EventVO>, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(List<EventVO> eventList) {

                Future<EventQueueEntity> eventQueue = EventQueueEntity.addEventList(dnaAccountEntity.getLevel3DNAAccountId(), eventList, token);
                return eventQueue.flatMap(new Mapper<EventQueueEntity, Future<Level3DNAAccountEntity>>() {
                    public Future<Level3DNAAccountEntity> apply(EventQueueEntity parameter) {
                        // The stored queue entity is discarded; the caller receives the same
                        // account instance that was passed in.
                        return Futures.successful(dnaAccountEntity);
                    }
                }, DatabaseManager.getExecutionContext());
            }
        }, DatabaseManager.getExecutionContext());

        // andThen runs the callback on success and on failure and yields a future with the same
        // outcome as addedL3, so the monitor is always stopped.
        Future<Level3DNAAccountEntity> monitoredL3 = addedL3.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity dnaAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());

        return monitoredL3;
    }

    /**
     * Diffs two snapshots of an account, queues any resulting events under newOne's account id,
     * and resolves to newOne whether or not any event was produced.
     */
    public static Future<Level3DNAAccountEntity> compare(final Level3DNAAccountEntity old, final Level3DNAAccountEntity newOne, final Token token) {
        logger.info("compare() : start");
        final Monitor monitor = MonitorFactory.start("DATA: EventQueueBuilder.compare");

        // First stage: read both snapshots into a Changes value off the caller's thread; the
        // second stage decides which events to build.
        Future<Changes> finalScoreFuture = Futures.future(new Callable<Changes>() {
            @Override
            public Changes call() throws Exception {
                Set<ContextVO> oldContexts = old.getDnaContexts();
                Set<ContextVO> newContexts = newOne.getDnaContexts();

                ContextVO oldMainContext = findMainContext(oldContexts);
                ContextVO newMainContext = findMainContext(newContexts);

                // A missing MAIN context counts as score 0, so an old snapshot without MAIN and a
                // new one scoring 3.5 give a delta of 3.5.
                final double oldScore = oldMainContext != null ? oldMainContext.getScore() : 0;
                final double newScore = newMainContext != null ? newMainContext.getScore() : 0;

                // can be null
                ContextVO.Rank oldRank = oldMainContext != null ? oldMainContext.getRank() : null;
                ContextVO.Rank newRank = newMainContext != null ? newMainContext.getRank() : null;

                // ================= NETWORKS ================================
                Map<String, Level3DNAAccountEntity.ContextBundle> oldMapForEachNetwork = old.getContextBundleForEachNetworkMap();
                Map<String, Level3DNAAccountEntity.ContextBundle> newMapForEachNetwork = newOne.getContextBundleForEachNetworkMap();

                Set<String> oldNetworks = new HashSet<String>();
                Set<String> newNetworks = new HashSet<String>();

                // A network counts only if its bundle is non-null, and SocialDNA is always
                // excluded, so it can never trigger a connect or disconnect event.
                for (String eachNetwork : oldMapForEachNetwork.keySet()) {
                    if (oldMapForEachNetwork.get(eachNetwork) != null &&
                            !eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        oldNetworks.add(eachNetwork);
                    }
                }

                for (String eachNetwork : newMapForEachNetwork.keySet()) {
                    if (newMapForEachNetwork.get(eachNetwork) != null &&
                            !eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        newNetworks.add(eachNetwork);
                    }
                }


                // ============================ friends ============================
                Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends = new HashSet<Level3DNAAccountEntity.SocialDnaProfile>();
                Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends = new HashSet<Level3DNAAccountEntity.SocialDnaProfile>();

                Map<String, Level3DNAAccountEntity.FriendBundle> oldfriendsBundleForEachNetworkMap = old.getFriendsBundleForEachNetworkMap();
                // Friends from every network except SocialDNA are merged into one set, so a
                // profile reported by two networks counts once, as far as SocialDnaProfile
                // equality allows.
                for (String eachNetwork : oldfriendsBundleForEachNetworkMap.keySet()) {
                    if (!eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        Level3DNAAccountEntity.FriendBundle friendBundle = oldfriendsBundleForEachNetworkMap.get(eachNetwork);
                        if (friendBundle != null) {
                            oldDnaFriends.addAll(friendBundle.getSocialDNAfriends());
                        }
                    }
                }

                Map<String, Level3DNAAccountEntity.FriendBundle> newfriendsBundleForEachNetworkMap = newOne.getFriendsBundleForEachNetworkMap();
                for (String eachNetwork : newfriendsBundleForEachNetworkMap.keySet()) {
                    if (!eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        Level3DNAAccountEntity.FriendBundle friendBundle = newfriendsBundleForEachNetworkMap.get(eachNetwork);
                        if (friendBundle != null) {
                            newDnaFriends.addAll(friendBundle.getSocialDNAfriends());
                        }
                    }
                }

                // Scores, ranks and network sets are stored as they are; the friend sets are
                // copied by the Changes getters.
                Changes result = new Changes(oldScore, newScore, oldRank, newRank, oldNetworks, newNetworks, oldDnaFriends, newDnaFriends);
                return result;
            }
        }, DatabaseManager.getExecutionContext());

        Future<Level3DNAAccountEntity> mappedEventListFuture = finalScoreFuture.flatMap(new Mapper<Changes, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Changes changes) {
                List<EventVO> eventVOList = new ArrayList<EventVO>();

                // Afterwards delta is either 0 or a magnitude of at least 1, with the sign
                // dropped. For example, 10.4 to 11.2 gives 0.8, which becomes 0; 12 to 9.5 gives
                // -2.5, which becomes 2.5.
                double delta = changes.getNewScore() - changes.getOldScore();
                if (delta > -1 && delta < 1) {
                    delta = 0;
                }
                if (delta <= -1) {
                    delta = (-1) * delta;
                }

                // ==================== RENDER NETWORKS ====================
                Set<String> oldNetworks = changes.getOldNetworks();
                Set<String> newNetworks = changes.getNewNetworks();

                boolean changesInSocialNetworks = false;
                // Информационное (My Social Networks): - если подключили соцсеть;
                if (newNetworks.size() > oldNetworks.size()) {
                    changesInSocialNetworks = true;
                    EventCollection eventCollection = EventCollection.CONNECT_SOCIAL_NETWORK;
                    // The connect and disconnect descriptions carry the normalized delta, which
                    // may be 0.
                    EventVO wasAdded = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescription_ru(delta),
                            eventCollection.getTitle_en(), eventCollection.getDescription_en(delta), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(wasAdded);
                } else if (newNetworks.size() < oldNetworks.size()) {
                    changesInSocialNetworks = true;
                    // - если отключили соцсеть
                    EventCollection eventCollection = EventCollection.DISCONNECT_SOCIAL_NETWORK;
                    EventVO wasAdded = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescription_ru(delta),
                            eventCollection.getTitle_en(), eventCollection.getDescription_en(delta), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(wasAdded);
                }

                // A rank event needs a non-null new rank that differs from the old one, and a null
                // old rank counts as different. The direction comes from the raw scores, so a rank
                // change with equal scores is reported as NEW_RANK_MINUS.
                if (changes.getNewRank() != null && !changes.getNewRank().equals(changes.getOldRank())) {
                    if (changes.getNewScore() > changes.getOldScore()) {
                        EventCollection eventCollection = EventCollection.NEW_RANK_PLUS;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescriptionWithoutScores_ru(changes.getNewRank().getRank_ru()),
                                eventCollection.getTitle_en(), eventCollection.getDescriptionWithoutScores_en(changes.getNewRank().getRank_en()), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    } else {
                        EventCollection eventCollection = EventCollection.NEW_RANK_MINUS;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescriptionWithoutScores_ru(changes.getNewRank().getRank_ru()),
                                eventCollection.getTitle_en(), eventCollection.getDescriptionWithoutScores_en(changes.getNewRank().getRank_en()), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    }
                }

                // A score event is skipped when a network event was added, because that event
                // already carries the delta. Because of the normalization above, delta >= 1 means
                // the raw change was at least 1 in either direction.
                if (!changesInSocialNetworks && delta >= 1) {
                    // v.vv -- фактические изменения счета — дельта
                    // (!) При значении дельта меньше 1, сообщение об изменении счета пользователю не приходит!

                    if (changes.getNewScore() > changes.getOldScore()) {
                        // The raw scores decide between increase and decrease, because delta has
                        // already lost its sign.
                        EventCollection eventCollection = EventCollection.INCREASE_OWN_SCORE;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescription_ru(delta),
                                eventCollection.getTitle_en(), eventCollection.getDescription_en(delta), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    } else {
                        EventCollection eventCollection = EventCollection.DECREASE_OWN_SCORE;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescription_ru(delta),
                                eventCollection.getTitle_en(), eventCollection.getDescription_en(delta), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    }
                }

                // A user has joined the social DNA.
                Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends = changes.getOldDnaFriends();
                Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends = changes.getNewDnaFriends();
                // Both getters return copies, so removeAll leaves the Changes value untouched.
                // What remains are profiles present now but absent before: old {A,B} and new {B,C}
                // leave {C}.
                newDnaFriends.removeAll(oldDnaFriends);

                // One FRIEND_HAS_JOINED event is added for each newly present profile, with the
                // profile's name as the description text.
                for (Level3DNAAccountEntity.SocialDnaProfile eachNewFriend : newDnaFriends) {
                    EventCollection eventCollection = EventCollection.FRIEND_HAS_JOINED;
                    EventVO eventVO = new EventVO(eventCollection.getTitle_ru(), eventCollection.getDescriptionWithoutScores_ru(eachNewFriend.getName()),
                            eventCollection.getTitle_en(), eventCollection.getDescriptionWithoutScores_en(eachNewFriend.getName()), eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(eventVO);
                }

                // ============== EVENT LIST TO DB ==================
                if (eventVOList.size() > 0) {
                    // The database is written only when at least one event was built; an empty
                    // list goes to the else branch and returns newOne without any call.
                    Future<EventQueueEntity> eventQueueFuture = EventQueueEntity.addEventList(newOne.getLevel3DNAAccountId(), eventVOList, token);
                    return eventQueueFuture.flatMap(new Mapper<EventQueueEntity, Future<Level3DNAAccountEntity>>() {
                        public Future<Level3DNAAccountEntity> apply(EventQueueEntity parameter) {
                            return Futures.successful(newOne);
                        }
                    }, DatabaseManager.getExecutionContext());
                } else {
                    return Futures.successful(newOne);
                }
            }
        }, DatabaseManager.getExecutionContext());

        // The monitor is stopped on success and on failure; the returned future keeps the outcome
        // of mappedEventListFuture.
        Future<Level3DNAAccountEntity> monitoredFuture = mappedEventListFuture.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, DatabaseManager.getExecutionContext());

        return monitoredFuture;
    }


    /**
     * Linear search by context name that returns the first MAIN match, or null when there is none.
     * A null set or a null context name throws NullPointerException.
     */
    private static ContextVO findMainContext(Set<ContextVO> contexts) {
        for (ContextVO eachContext : contexts) {
            if (eachContext.getContextName().equals(Contexts.MAIN.name())) {
                return eachContext;
            }
        }
        return null;
    }


    /**
     * Immutable snapshot of the compared values, passed between compare's two stages. The network
     * sets are returned as they are stored, while the friend sets are returned as fresh copies.
     */
    public static class Changes {
        private final double oldScore;
        private final double newScore;

        private final ContextVO.Rank oldRank; // can be null
        private final ContextVO.Rank newRank; // can be null

        private final Set<String> oldNetworks;
        private final Set<String> newNetworks;

        private final Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends;
        private final Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends;

        public Changes(double oldScore, double newScore, ContextVO.Rank oldRank, ContextVO.Rank newRank, Set<String> oldNetworks, Set<String> newNetworks, Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends, Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends) {
            this.oldScore = oldScore;
            this.newScore = newScore;
            this.oldRank = oldRank;
            this.newRank = newRank;
            this.oldNetworks = oldNetworks;
            this.newNetworks = newNetworks;
            this.oldDnaFriends = oldDnaFriends;
            this.newDnaFriends = newDnaFriends;
        }

        public double getOldScore() {
            return oldScore;
        }

        public double getNewScore() {
            return newScore;
        }

        public ContextVO.Rank getOldRank() {
            return oldRank;
        }

        public ContextVO.Rank getNewRank() {
            return newRank;
        }

        /**
         * Returns the stored set itself, not a copy; compare only reads its size.
         */
        public Set<String> getOldNetworks() {
            return oldNetworks;
        }

        public Set<String> getNewNetworks() {
            return newNetworks;
        }

        public Set<Level3DNAAccountEntity.SocialDnaProfile> getOldDnaFriends() {
            return new HashSet<Level3DNAAccountEntity.SocialDnaProfile>(oldDnaFriends); // copy
        }

        /**
         * The copy is what allows compare to call removeAll on the result without changing this
         * Changes value.
         */
        public Set<Level3DNAAccountEntity.SocialDnaProfile> getNewDnaFriends() {
            return new HashSet<Level3DNAAccountEntity.SocialDnaProfile>(newDnaFriends); // copy
        }
    }
}
