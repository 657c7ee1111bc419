/*
 * Runs the entity classes' static store, fetch and query helpers against DynamoDB, which is
 * started once for the class. Most tests build fresh random ids, so their data does not meet that
 * of other tests in the shared database. The tests cover the event queue's ordering, hand-out
 * history and archiving, level2 account creation and updates, and the per-day key indexes. They
 * also cover the two singletons and the score calculators, whose results are checked after formula
 * arguments are stored.
 */
package entities.common;

import calculator.DnaScoreCalculator;
import calculator.NetworksScoreCalculator;

import constants.Contexts;
import constants.SocialNetworks;

import db.DatabaseManager;

import entities.interfaces.Comment;
import entities.interfaces.Level2Account;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import support.TestDatabase;

import util.EventQueueBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestDatabase.await;

/**
 * The event queue, level2 upkeep, state history, keys by date, the singletons and the scores
 * through DatabaseManager on DynamoDB (dynalite).
 */
public class EntitiesTest {

    /**
     * Token passed to every entity call in the class.
     */
    private static final Token TOKEN = new Token("device-entities");

    /**
     * Selects the dynamo backend once before any test; there is no matching teardown in this
     * class.
     */
    @BeforeClass
    public static void start() {
        TestDatabase.start("dynamo");
    }

    /**
     * Prefixes a random UUID with SocialDNA. so each call yields an id no earlier test has used.
     */
    private static String newId() {
        return "SocialDNA." + UUID.randomUUID();
    }

    /**
     * Builds an event whose title also fills the third field; tests read the title back through
     * getTitle_en to check order.
     */
    private static EventVO event(String title) {
        return new EventVO(title, "d", title, "d", "p", "r");
    }

    /**
     * Synchronous fetch through DatabaseManager with the shared token.
     */
    private static <T> T fetch(String id, Class<T> clazz) {
        return DatabaseManager.fetchEntityByIdSync(id, clazz, TOKEN);
    }

    @Test
    public void eventQueueAddsAndHandsOutOldestEventsFirst() throws Exception {
        String id = newId();
        await(EventQueueEntity.addEvent(id, event("first"), TOKEN));
        // Sleeps two milliseconds so the later batch is added after the first event in time,
        // keeping first strictly the oldest.
        Thread.sleep(2);
        await(EventQueueEntity.addEventList(id, Arrays.asList(event("second"), event("third")), TOKEN));

        // Asks for two of the three queued events. The oldest comes first, and the stored entity
        // keeps the one left while recording both handed-out events in its history.
        List<EventVO> next = await(EventQueueEntity.nextEvents(id, 2, TOKEN));
        assertEquals(2, next.size());
        assertEquals("first", next.get(0).getTitle_en());
        EventQueueEntity stored = fetch(id, EventQueueEntity.class);
        assertEquals(1, stored.getQueue().size());
        assertEquals(new HashSet<>(next), stored.getHistory());

        // A count larger than what remains returns just the remainder, and an id with no queue
        // returns an empty list rather than failing.
        assertEquals(1, await(EventQueueEntity.nextEvents(id, 5, TOKEN)).size());
        assertTrue(await(EventQueueEntity.nextEvents(newId(), 5, TOKEN)).isEmpty());
        // A count of 0 is rejected with IllegalArgumentException at call time, before any future
        // exists, which is why there is no await.
        assertThrows(IllegalArgumentException.class, () -> EventQueueEntity.nextEvents(id, 0, TOKEN));
    }

    @Test
    public void eventQueueArchivesOldestPeriodPastTheLimit() throws Exception {
        // The limits are mutable statics seen by every test, so their values are saved here and
        // restored in finally even when an assertion fails.
        int maxQueue = EventQueueEntity.MAX_QUEUEU_SIZE;
        int period = EventQueueEntity.PERIOD;
        // With a limit of 4 and a period of 3, the second batch brings the queue to four events.
        // The oldest three move to an archive under id + SEPARATOR + 1, and the live queue keeps
        // one and records archive index 1.
        EventQueueEntity.MAX_QUEUEU_SIZE = 4;
        EventQueueEntity.PERIOD = 3;
        try {
            String id = newId();
            await(EventQueueEntity.addEventList(id, Arrays.asList(event("a"), event("b")), TOKEN));
            Thread.sleep(2);
            await(EventQueueEntity.addEventList(id, Arrays.asList(event("c"), event("d")), TOKEN));

            EventQueueEntity live = fetch(id, EventQueueEntity.class);
            EventQueueEntity archive = fetch(id + EventQueueEntity.SEPARATOR + 1, EventQueueEntity.class);
            assertEquals(1, live.getPreviousArchivedEventQueueIdx());
            assertEquals(1, live.getQueue().size());
            assertEquals(3, archive.getQueue().size());
            // The archive starts with an empty hand-out history, as nothing was handed out before
            // archiving.
            assertEquals(0, archive.getHistory().size());
        } finally {
            EventQueueEntity.MAX_QUEUEU_SIZE = maxQueue;
            EventQueueEntity.PERIOD = period;
        }
    }

    @Test
    public void welcomeWithoutAMainContextStillStoresItsEvents() throws Exception {
        // A level3 account with null context fields and no links; welcome still stores two events
        // in the queue keyed by the account id.
        Level3DNAAccountEntity account = new Level3DNAAccountEntity(newId(), "SocialDNA", "n", "g", "l", "e", "p", true,
                null, null, null, LocalDate.now().toString(), null);
        await(EventQueueBuilder.welcome(account, TOKEN));
        assertEquals(2, fetch(account.getLevel3DNAAccountId(), EventQueueEntity.class).getQueue().size());
    }

    @Test
    public void level2AccountUpkeepKeepsHistoryOfStates() throws Exception {
        String userId = UUID.randomUUID().toString();
        // The first call creates the account with state-1, token-1 and expiry 1, dated today.
        Level2Account created = await(Level2AccountEntity.fetchOrCreate(userId, "state-1", SocialNetworks.Facebook, "token-1", 1L, "r1", TOKEN));
        // A second call for the same user and network returns the existing account: the new state
        // and token are ignored and the creation date stays today.
        Level2Account again = await(Level2AccountEntity.fetchOrCreate(userId, "state-other", SocialNetworks.Facebook, "token-other", 2L, "r2", TOKEN));
        assertEquals("state-1", again.getUserStateId());
        assertEquals(LocalDate.now().toString(), again.getCreationTime());

        // An expiry of "0" is stored as a far-future expiry, more than 49 years ahead. The new
        // token is also persisted, not just set on the returned object.
        Level2Account updated = await(again.updateAccessToken("token-2", "0", "r3", TOKEN));
        assertEquals("token-2", Level2AccountEntity.fetchSync(created.getLevel2AcountId(), TOKEN).getAccessToken());
        assertTrue(updated.getTimeWhenTokenWillBeExpiredMillis() > DateTime.now().plusYears(49).getMillis());

        await(updated.attachLevel3DNAAccount("SocialDNA.owner", TOKEN));
        // Fetches a fresh copy so the owner is checked in storage rather than on the in-memory
        // object.
        Level2Account attached = await(Level2AccountEntity.fetch(created.getLevel2AcountId(), TOKEN));
        assertEquals("SocialDNA.owner", attached.getLevel3DNAAccountId());
        // Detaching clears the owner in storage, as the next fetch shows.
        attached.detachFromLevel3DNAAccountSync(TOKEN);
        assertNull(Level2AccountEntity.fetchSync(created.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());

        // Updating the state id on the object fetched before the detach brings the owner back in
        // storage. A state-id update therefore persists the object's other fields as they stand in
        // memory.
        await(attached.updateUserStateId("state-2", TOKEN));
        Level2Account second = Level2AccountEntity.fetchSync(created.getLevel2AcountId(), TOKEN);
        assertEquals("state-2", second.getUserStateId());
        assertEquals("SocialDNA.owner", second.getLevel3DNAAccountId());
        second.updateUserStateIdSync("state-3", TOKEN);
        // Each state change is also logged in today's Facebook history, so both the initial and
        // the updated state ids appear there.
        Set<String> history = await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now(), SocialNetworks.Facebook, TOKEN));
        assertTrue(history.containsAll(Arrays.asList("state-1", "state-2")));
    }

    @Test
    public void stateHistoryCollectsIdsByDayAndNetwork() throws Exception {
        String asyncId = UUID.randomUUID().toString();
        String syncId = UUID.randomUUID().toString();
        // History is added three ways here: the async static call, the sync static call and an
        // instance method on today's fetched entity, all under one day key.
        await(StateHistoryEntity.addUserStateIdToHistory(asyncId, SocialNetworks.Vkontakte, TOKEN));
        StateHistoryEntity.addUserStateIdToHistorySync(syncId, SocialNetworks.Vkontakte, TOKEN);
        // Today's history is keyed by the LocalDate string, the same form the static helpers use.
        StateHistoryEntity today = fetch(LocalDate.now().toString(), StateHistoryEntity.class);
        String direct = UUID.randomUUID().toString();
        today.addUserStateIdSync(direct, SocialNetworks.Vkontakte, TOKEN);

        Set<String> vk = await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now(), SocialNetworks.Vkontakte, TOKEN));
        assertTrue(vk.containsAll(Arrays.asList(asyncId, syncId, direct)));
        // Yesterday's date has no entry in this database, so its set is empty.
        assertTrue(await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now().minusDays(1), SocialNetworks.Vkontakte, TOKEN)).isEmpty());
        Set<String> lastDay = null;
        // Walks the iterable to its end; the last element must equal today's set, so days come
        // back in date order ending today.
        for (Set<String> each : await(StateHistoryEntity.grabAllKeysFromBeginningOfTime(SocialNetworks.Vkontakte, TOKEN))) {
            lastDay = each;
        }
        assertEquals(vk, lastDay);
    }

    @Test
    public void accountsAreFoundByCreationDate() throws Exception {
        Token device = new Token("device-" + UUID.randomUUID());
        // A new device token creates a level1 account that is not yet linked to any level3
        // account.
        Level1AccountEntity level1 = await(Level1AccountEntity.fetchOrCreate(device));
        assertSame(null, level1.getLevel3DNAAccountId());
        Level2Account level2 = await(Level2AccountEntity.create(UUID.randomUUID().toString(), "s", SocialNetworks.Vkontakte, "t", 1L, "r", TOKEN));
        Level3DNAAccountEntity level3 = new Level3DNAAccountEntity(newId(), "SocialDNA", "n", "g", "l", "e", "p", true,
                null, null, null, LocalDate.now().toString(), null);
        DatabaseManager.storeEntitySync(level3, TOKEN);

        // Each account level has its own per-day key index, and today's lists include the keys
        // just created.
        assertTrue(await(Level1AccountEntity.grabAllKeysByDate(LocalDate.now(), TOKEN)).contains(device.getAccountId()));
        assertTrue(await(Level2AccountEntity.grabAllKeysByDate(LocalDate.now(), TOKEN)).contains(level2.getLevel2AcountId()));
        assertTrue(await(Level3DNAAccountEntity.grabAllKeysByDate(LocalDate.now(), TOKEN)).contains(level3.getLevel3DNAAccountId()));
        assertTrue(await(Level1AccountEntity.grabAllKeysByDate(LocalDate.now().minusDays(1), TOKEN)).isEmpty());

        List<String> lastDay = null;
        // days counts level3 day groups up and level2 day groups down; ending at 0 means both
        // iterables span the same number of days.
        int days = 0;
        for (List<String> each : await(Level3DNAAccountEntity.grabAllKeysFromBeginningOfTime(TOKEN))) {
            lastDay = each;
            days++;
        }
        assertTrue(lastDay.contains(level3.getLevel3DNAAccountId()));
        // The level1 iterable is walked only for its last day, which must hold the new device
        // account.
        for (List<String> each : await(Level1AccountEntity.grabAllKeysFromBeginningOfTime(TOKEN))) {
            lastDay = each;
        }
        assertTrue(lastDay.contains(device.getAccountId()));
        for (List<String> each : await(Level2AccountEntity.grabAllKeysFromBeginningOfTime(TOKEN))) {
            lastDay = each;
            days--;
        }
        assertEquals(0, days);
        assertTrue(lastDay.contains(level2.getLevel2AcountId()));
    }

    @Test
    public void singletonsAndScoresFromStoredFormulaArguments() throws Exception {
        // The async and sync singleton stores each overwrite the one stored value, so each fetch
        // reflects the latest write.
        await(TimeStartUpdateEntity.store(new TimeStartUpdateEntity(1234L), TOKEN));
        assertEquals(1234L, await(TimeStartUpdateEntity.fetch(TOKEN)).getStartUpdateTime());
        TimeStartUpdateEntity.storeSync(new TimeStartUpdateEntity(5678L), TOKEN);
        assertEquals(5678L, TimeStartUpdateEntity.fetchSync(TOKEN).getStartUpdateTime());

        // every figure above 0.5 is certain, 0 is not; others' comments need more than 2
        FormulaArgumentsEntity arguments = new FormulaArgumentsEntity(0.5, 0.001, 0.5, 0.001, 0.5, 0.001, 2, 0.001, 0.5, 0.001, 0.5, 0.001);
        FormulaArgumentsEntity.storeSync(arguments, TOKEN);
        // The seventh constructor argument, 2, reads back as the mean of others' comments on a
        // user's post.
        assertEquals(2.0, await(FormulaArgumentsEntity.fetch(TOKEN)).getOtherCommentsOnUserPostMean(), 0);

        Set<UserProfile> one = Collections.<UserProfile>singleton(new UserProfileVO("9", "n", null, null, null, null, 1, "Facebook"));
        Set<Post> posts = Collections.<Post>singleton(new PostVO("p", "m", 1, 3));
        // The same profile, subscriber and post inputs give a MAIN score of 68 on Facebook and 92
        // on Vkontakte.
        assertEquals(68.0, main(NetworksScoreCalculator.calculateScores("1", one, one, posts, SocialNetworks.Facebook, TOKEN)), 0);
        assertEquals(92.0, main(NetworksScoreCalculator.calculateScores("1", one, one, posts, SocialNetworks.Vkontakte, TOKEN)), 0);

        Set<Comment> comments = new HashSet<>(Arrays.<Comment>asList(new CommentVO("c1", "2", 1L, "t", 0), new CommentVO("c2", "3", 1L, "t", 0),
                new CommentVO("c3", "4", 1L, "t", 0), new CommentVO("c4", "1", 1L, "t", 1)));
        // Swapping in a post that carries four comment objects raises the Facebook MAIN score to
        // 100.
        Set<Post> commented = Collections.<Post>singleton(new PostVO("p", "m", 1, comments));
        assertEquals(100.0, main(NetworksScoreCalculator.calculateScores("1", one, one, commented, SocialNetworks.Facebook, TOKEN)), 0);
        // SocialDNA is not a scored network, so calculateScores throws IllegalArgumentException
        // for it.
        assertThrows(IllegalArgumentException.class, () -> NetworksScoreCalculator.calculateScores("1", one, one, posts, SocialNetworks.SocialDNA, TOKEN));
    }

    /**
     * Returns the score of the MAIN context from a result set, ignoring every other context.
     */
    private static double main(Set<ContextVO> contexts) {
        for (ContextVO each : contexts) {
            if (each.getContextName().equals(Contexts.MAIN.name())) {
                return each.getScore();
            }
        }
        // Fails the calling test when no MAIN context exists, instead of returning a default
        // score.
        throw new AssertionError("no MAIN context");
    }

    @Test
    public void dnaScoreCombinesNetworksAndPenalisesASingleOne() {
        Map<String, Level3DNAAccountEntity.ContextBundle> bundles = new HashMap<>();
        // A single network with MAIN 50 yields a DNA MAIN of 37, below its input. Adding Vkontakte
        // at 60 yields 80, with no single-network drop.
        bundles.put("Facebook", new Level3DNAAccountEntity.ContextBundle("fb", Collections.singleton(new ContextVO("MAIN", 50))));
        assertEquals(37.0, main(DnaScoreCalculator.calculateDnaScores(bundles)), 0);
        bundles.put("Vkontakte", new Level3DNAAccountEntity.ContextBundle("vk", Collections.singleton(new ContextVO("MAIN", 60))));
        assertEquals(80.0, main(DnaScoreCalculator.calculateDnaScores(bundles)), 0);
        // No networks give an empty result set rather than a zero score.
        assertTrue(DnaScoreCalculator.calculateDnaScores(new HashMap<String, Level3DNAAccountEntity.ContextBundle>()).isEmpty());

        // plus adds scores of contexts with the same name: 3.5 + 2.0 = 5.5.
        ContextVO sum = new ContextVO("MAIN", 3.5).plus(new ContextVO("MAIN", 2.0));
        assertEquals(5.5, sum.getScore(), 0);
        // Adding a context with a different name throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> sum.plus(new ContextVO("other", 1)));
        // A penalty factor of 1 returns the same instance rather than a copy.
        assertSame(sum, sum.applyPenalty(1));
        // A penalty of 0.25 applied to 10.9 yields exactly 8.0.
        assertEquals(8.0, new ContextVO("MAIN", 10.9).applyPenalty(0.25).getScore(), 0);
        // The rank boundary sits between 79.9 and 80: 80 ranks Star, 79.9 ranks Expert.
        assertEquals("Star", new ContextVO("MAIN", 80).getRank().getRank_en());
        assertEquals("Expert", new ContextVO("MAIN", 79.9).getRank().getRank_en());
    }
}
