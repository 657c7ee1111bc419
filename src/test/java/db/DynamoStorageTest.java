/*
 * Starts the storage once for the class and runs DynamoCommon's store, fetch, delete, id listing,
 * index search, link walk and table maintenance against it, along with Dynamo's table-name,
 * range-key and resolver lookups. The race tests read one item twice and store both copies, so the
 * second store is a stale write. They then fetch again and check the merged result and the emptied
 * sibling state. Ids are built from fresh UUIDs, so the tests share tables without touching each
 * other's items.
 */
package db;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;
import constants.Tags;

import db.dynamodb.Dynamo;
import db.dynamodb.DynamoCommon;

import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.common.TimeStartUpdateEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Future;

import support.TestDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestDatabase.await;

/**
 * DynamoDB storage on dynalite, with version-checked writes whose lost race becomes a
 * sibling merged on the next fetch.
 */
public class DynamoStorageTest {

    /**
     * Every call in these tests is made with this one token, so all of them act for the same
     * account id.
     */
    private static final Token TOKEN = new Token("device-dynamo");

    @BeforeClass
    public static void start() {
        // Runs once before any test, so tables and items persist from one test to the next.
        TestDatabase.start("dynamo");
    }

    @AfterClass
    public static void stop() {
        // Runs once, after the last test of the class.
        DatabaseManager.tearDown();
    }

    /**
     * Only the title varies, and it fills two of the six fields; the merge test tells events apart
     * through getTitle_en.
     */
    private static EventVO event(String title) {
        return new EventVO(title, "d", title, "d", "p", "r");
    }

    /**
     * Builds a copy of base with one more event and base's version. Storing it is checked against
     * the version base was read at, so a base read before a later write makes this store lose.
     */
    private static EventQueueEntity withEvent(EventQueueEntity base, EventVO event) {
        PriorityQueue<EventVO> queue = base.getQueue();
        queue.add(event);
        EventQueueEntity result = new EventQueueEntity(base.getEventQueueId(), queue, base.getHistory(), 0);
        result.setVersion(base.getVersion());
        return result;
    }

    @Test
    public void storeFetchDeleteAndTableLookups() throws Exception {
        // The inner entity gives the device id; the outer one adds the linked DNA account id.
        Level1AccountEntity account = new Level1AccountEntity(new Level1AccountEntity("device-" + UUID.randomUUID()), "SocialDNA.x");
        await(DynamoCommon.storeEntity(account, TOKEN));
        Level1AccountEntity fetched = await(DynamoCommon.<Level1AccountEntity>fetchEntityById(account.getID(), Level1AccountEntity.class, TOKEN));
        assertEquals("SocialDNA.x", fetched.getLevel3DNAAccountId());
        // The first store of a new item gives it version 1.
        assertEquals(1L, fetched.getVersion());

        String table = Dynamo.getFinalTableName(Level1AccountEntity.class);
        // The stored table name is the class's table name with a "test-" prefix, while the reverse
        // lookup below takes the name without it.
        assertEquals("test-level1.base.account", table);
        assertSame(Level1AccountEntity.class, Dynamo.getClassByTableName("level1.base.account"));
        assertEquals("creationTime", Dynamo.getRangeKeyName(Level1AccountEntity.class));
        // Only classes with a conflict resolver can merge siblings; the level-1 account has none,
        // the DNA account has one.
        assertNull(Dynamo.getConflictResolver(Level1AccountEntity.class));
        assertNotNull(Dynamo.getConflictResolver(Level3DNAAccountEntity.class));
        // A limit of -1 lists every id; a limit of 1 returns exactly one.
        assertTrue(await(DynamoCommon.getIdsFromTable(table, -1, TOKEN)).contains(account.getID()));
        assertEquals(1, await(DynamoCommon.getIdsFromTable(table, 1, TOKEN)).size());
        // The range key holds an ISO date string, so searching it for today's date finds the
        // account created above.
        assertTrue(await(DynamoCommon.binaryIndexSearch(Level1AccountEntity.class, "creationTime", LocalDate.now().toString(), TOKEN)).contains(account.getID()));

        await(DynamoCommon.deleteEntity(fetched, TOKEN));
        // Fetching a deleted id gives null rather than throwing.
        assertNull(DynamoCommon.fetchEntityByIdSync(account.getID(), Level1AccountEntity.class, TOKEN));
        assertThrows(IllegalArgumentException.class, () -> DynamoCommon.deleteEntity(null, TOKEN));
        // A class with no table mapping is refused with a ServiceException.
        assertThrows(exceptions.ServiceException.class, () -> Dynamo.getFinalTableName(String.class));
    }

    @Test
    public void lostVersionRaceIsMergedOnNextFetch() throws Exception {
        String id = "SocialDNA." + UUID.randomUUID();
        // Creates the queue holding the single event "base".
        await(EventQueueEntity.addEvent(id, event("base"), TOKEN));
        EventQueueEntity first = DynamoCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN);
        // Both copies are read before either write, so they carry the same version.
        EventQueueEntity second = DynamoCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN);
        DynamoCommon.storeEntitySync(withEvent(first, event("one")), TOKEN);
        // Stored against a version that the previous line has already moved on, so this write
        // becomes a sibling.
        DynamoCommon.storeEntitySync(withEvent(second, event("two")), TOKEN);

        // This fetch merges the sibling into the main item: "base" plus "one" and "two" gives the
        // 3 events asserted below.
        EventQueueEntity merged = DynamoCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN);
        Set<String> titles = new HashSet<>();
        for (EventVO each : merged.getQueue()) {
            titles.add(each.getTitle_en());
        }
        assertEquals(3, merged.getQueue().size());
        assertEquals(new HashSet<>(Arrays.asList("base", "one", "two")), titles);
        String siblings = Dynamo.getSiblingsFinalTableName(EventQueueEntity.class);
        // After the merge no id is left in the siblings table.
        assertTrue(await(DynamoCommon.getIdsFromTable(siblings, -1, TOKEN)).isEmpty());

        String day = "race-" + UUID.randomUUID();
        DynamoCommon.storeEntitySync(new StateHistoryEntity(day, null), TOKEN);
        StateHistoryEntity historyA = DynamoCommon.fetchEntityByIdSync(day, StateHistoryEntity.class, TOKEN);
        StateHistoryEntity historyB = DynamoCommon.fetchEntityByIdSync(day, StateHistoryEntity.class, TOKEN);
        historyA.addUserStateIdSync("a", SocialNetworks.Facebook, TOKEN);
        // historyB still holds the version read before historyA's write, so this add loses and is
        // merged on the next fetch, giving the union {a, b} under the network name.
        historyB.addUserStateIdSync("b", SocialNetworks.Facebook, TOKEN);
        StateHistoryEntity history = DynamoCommon.fetchEntityByIdSync(day, StateHistoryEntity.class, TOKEN);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), history.getHistoryForEachNetwork().get("Facebook"));

        // losers that add their sibling while another fetch merges and rewrites the item lose nothing
        String raced = "SocialDNA." + UUID.randomUUID();
        List<Future<EventQueueEntity>> writes = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            // All 80 writes start before any is awaited, so many of them race on one item.
            writes.add(EventQueueEntity.addEvent(raced, event("raced"), TOKEN));
        }
        for (Future<EventQueueEntity> each : writes) {
            // Awaiting in order is enough, since the count is read only after every future has
            // finished.
            await(each);
        }
        assertEquals(80, DynamoCommon.<EventQueueEntity>fetchEntityByIdSync(raced, EventQueueEntity.class, TOKEN).getQueue().size());
    }

    private static Map<String, AttributeValue> mainItem(Class clazz, String id) {
        // Reads the raw item through the DynamoDB client, bypassing DynamoCommon's fetch, so no
        // merge runs and the sibling-ids attribute can be checked as stored.
        return Dynamo.getDynamoDBClient().getItem(Dynamo.getFinalTableName(clazz), Collections.singletonMap(DynamoCommon.ID_ATTR_NAME, new AttributeValue(id))).getItem();
    }

    @Test
    public void resolvedSiblingsReachTheMainItem() throws Exception {
        // an inactive account resolves to its first sibling, read back without a version
        String dnaId = "SocialDNA." + UUID.randomUUID();
        for (int i = 0; i < 2; i++) {
            DynamoCommon.storeEntitySync(new Level3DNAAccountEntity(dnaId, "SocialDNA", "n", "g", "l", "e", "p", false,
                    null, null, null, LocalDate.now().toString(), null), TOKEN);
        }
        assertEquals(dnaId, DynamoCommon.<Level3DNAAccountEntity>fetchEntityByIdSync(dnaId, Level3DNAAccountEntity.class, TOKEN).getID());
        // After the fetch resolves the siblings, the main item no longer lists sibling ids.
        assertNull(mainItem(Level3DNAAccountEntity.class, dnaId).get(DynamoCommon.SIBLING_IDS_ATTR_NAME));

        // more siblings than one batch write takes, and more sibling bytes than one batch get returns
        char[] letters = new char[150000];
        // The fixed seed makes the same string every run; '!' plus 0 to 89 keeps every character
        // printable, from '!' to 'z'.
        Random random = new Random(7);
        for (int i = 0; i < letters.length; i++) {
            letters[i] = (char) ('!' + random.nextInt(90));
        }
        // 26 siblings of a small event; then 8 siblings that each carry the 150000-character
        // event.
        for (int siblings : new int[] {26, 8}) {
            String id = "SocialDNA." + UUID.randomUUID();
            await(EventQueueEntity.addEvent(id, event("base"), TOKEN));
            // Read before "newer" is added, so every store of this copy below loses the version
            // check.
            EventQueueEntity stale = withEvent(DynamoCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN), event(siblings == 8 ? new String(letters) : "small"));
            await(EventQueueEntity.addEvent(id, event("newer"), TOKEN));
            for (int i = 0; i < siblings; i++) {
                DynamoCommon.storeEntitySync(withEvent(stale, event("sibling")), TOKEN);
            }
            // The merged queue holds "base", "newer", the stale copy's extra event and one
            // "sibling" event for each stored sibling; for 26 siblings that is 26 + 3 = 29.
            assertEquals(siblings + 3, DynamoCommon.<EventQueueEntity>fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN).getQueue().size());
            assertNull(mainItem(EventQueueEntity.class, id).get(DynamoCommon.SIBLING_IDS_ATTR_NAME));
        }
    }

    @Test
    public void linkWalkFetchesTheLinkedAccounts() throws Exception {
        String suffix = UUID.randomUUID().toString();
        Level1AccountEntity device = new Level1AccountEntity("device-" + suffix);
        Level2AccountEntity facebook = new Level2AccountEntity("Facebook." + suffix, suffix, "s", "Facebook", "t", 1L, "r");
        Level2AccountEntity vkontakte = new Level2AccountEntity("Vkontakte." + suffix, suffix, "s", "Vkontakte", "t", 1L, "r");
        Map<String, Set<String>> links = new HashMap<>();
        links.put(Tags.LEVEL_1_ACCOUNTS.name(), new HashSet<>(Arrays.asList(device.getID())));
        // Links are keyed by Tags names, so the walk below can be limited to one tag.
        links.put(Tags.LEVEL_2_ACCOUNTS.name(), new HashSet<>(Arrays.asList(facebook.getID(), vkontakte.getID())));
        Level3DNAAccountEntity dna = new Level3DNAAccountEntity("SocialDNA." + suffix, "SocialDNA", "n", "g", "l", "e", "p", true,
                null, null, null, LocalDate.now().toString(), links);
        for (Object each : Arrays.asList(device, facebook, vkontakte, dna)) {
            DynamoCommon.storeEntitySync(each, TOKEN);
        }

        // The "_" filter walks every link. The device is returned under "BA", and each level-2
        // account under its network's name.
        Map<String, Object> all = await(DynamoCommon.linkWalk(dna.getID(), Level3DNAAccountEntity.class, null, "_", TOKEN));
        assertEquals(Arrays.asList(device), all.get("BA"));
        assertEquals(Arrays.asList(facebook), all.get("Facebook"));
        assertEquals(Arrays.asList(vkontakte), all.get("Vkontakte"));
        Map<String, Object> level1Only = DynamoCommon.linkWalkSync(dna.getID(), Level3DNAAccountEntity.class, null, Tags.LEVEL_1_ACCOUNTS.name(), TOKEN);
        // With only level-1 links walked, the Facebook key is still present but its list is empty.
        assertTrue(((List) level1Only.get("Facebook")).isEmpty());
        // An empty id is refused with a ServiceException.
        assertThrows(exceptions.ServiceException.class, () -> DynamoCommon.linkWalkSync("", Level3DNAAccountEntity.class, null, "_", TOKEN));
    }

    @Test
    public void tablesAreUpdatedAndCleared() throws Exception {
        String table = Dynamo.getFinalTableName(TimeStartUpdateEntity.class);
        Dynamo.updateTable(table, 7, 8);
        // The first capacity figure passed to updateTable is reported back under READ_CAP_NAME.
        assertEquals(Long.valueOf(7), Dynamo.listTablesWithProperties().get(table).get(Dynamo.READ_CAP_NAME));

        String id = "SocialDNA." + UUID.randomUUID();
        await(EventQueueEntity.addEvent(id, event("base"), TOKEN));
        EventQueueEntity stale = DynamoCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN);
        await(EventQueueEntity.addEvent(id, event("newer"), TOKEN));
        // Loses to the "newer" write, and no fetch follows to merge it, so the sibling stays
        // stored.
        DynamoCommon.storeEntitySync(withEvent(stale, event("sibling")), TOKEN);
        String siblings = Dynamo.getSiblingsFinalTableName(EventQueueEntity.class);
        // Exactly one sibling id is waiting.
        assertEquals(1, await(DynamoCommon.getIdsFromTable(siblings, -1, TOKEN)).size());

        DynamoCommon.clearBucket(EventQueueEntity.class);
        assertTrue(await(DynamoCommon.getIdsFromTable(Dynamo.getFinalTableName(EventQueueEntity.class), -1, TOKEN)).isEmpty());
        // clearBucket empties the siblings table as well as the main table.
        assertTrue(await(DynamoCommon.getIdsFromTable(siblings, -1, TOKEN)).isEmpty());
    }
}
