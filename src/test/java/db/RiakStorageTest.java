/*
 * Exercises Riak storage through RiakCommon, and also through the Riak client directly. The riak
 * backend is started once for the class, each test uses fresh UUID-based keys, and the database
 * manager is torn down at the end. storeBlind skips RiakCommon and writes with no prior fetch.
 * This gives a key a second concurrent value, so the tests can check what a normal fetch returns
 * afterwards. The tests cover index search by creation date, delete, bucket-name lookup, merging
 * for three entity types, link walking from a level3 account and clearing a whole bucket.
 */
package db;

import com.basho.riak.client.bucket.Bucket;

import constants.SocialNetworks;
import constants.Tags;

import db.riak.Riak;
import db.riak.RiakCommon;

import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.common.TimeStartUpdateEntity;

import identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.TestDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.TestDatabase.await;

/**
 * Storage on the Riak stand-in, siblings merged on fetch by the entities' resolvers.
 */
public class RiakStorageTest {

    /**
     * Token passed to every storage call in the class; keys stay distinct between tests through
     * random UUIDs, not through the token.
     */
    private static final Token TOKEN = new Token("device-riak");

    /**
     * Selects the riak backend once before any test runs; all tests then share that database.
     */
    @BeforeClass
    public static void start() {
        TestDatabase.start("riak");
    }

    /**
     * Releases the database manager once every test in the class has run.
     */
    @AfterClass
    public static void stop() {
        DatabaseManager.tearDown();
    }

    /** Stores without reading first, so the write carries no vclock and becomes a sibling. */
    private static void storeBlind(Object entity) throws Exception {
        // Resolves the bucket from the entity class's final bucket name; lazy loading defers
        // reading the bucket properties instead of fetching them before the store.
        Bucket bucket = Riak.pbcClient().fetchBucket(Riak.getFinalBucketName(entity.getClass())).lazyLoadBucketProperties().execute();
        // Skips the client's fetch-and-resolve step before writing. Whether the server then
        // replaces the value or keeps both depends on the bucket, as the two tests below show.
        bucket.store(entity).withoutFetch().execute();
    }

    /**
     * Builds a level3 account with fixed filler fields, today's date as creation time and the
     * given link map, so calls differ only in id and links.
     */
    private static Level3DNAAccountEntity dna(String id, Map<String, Set<String>> links) {
        return new Level3DNAAccountEntity(id, "SocialDNA", "n", "g", "l", "e", "p", true, null, null, null, LocalDate.now().toString(), links);
    }

    @Test
    public void storeFetchSearchAndDelete() throws Exception {
        // Copies a fresh device account into one that also names a level3 id, giving a stored
        // field whose value can be checked after each write.
        Level1AccountEntity account = new Level1AccountEntity(new Level1AccountEntity("device-" + UUID.randomUUID()), "SocialDNA.x");
        await(RiakCommon.storeEntity(account, TOKEN));
        assertEquals("SocialDNA.x", await(RiakCommon.fetchEntityById(account.getID(), Level1AccountEntity.class, TOKEN)).getLevel3DNAAccountId());
        // The creationTime binary index holds the date as a LocalDate string, so a search for
        // today finds the key and a date long past does not.
        assertTrue(await(RiakCommon.binaryIndexSearch(Level1AccountEntity.class, "creationTime", LocalDate.now().toString(), TOKEN)).contains(account.getID()));
        assertFalse(await(RiakCommon.binaryIndexSearch(Level1AccountEntity.class, "creationTime", "2000-01-01", TOKEN)).contains(account.getID()));
        // The prefixed final bucket name maps back to the entity class it was derived from.
        assertSame(Level1AccountEntity.class, Riak.getClassByFinalBucketName("test-level1.base.account"));

        await(RiakCommon.deleteEntity(account, TOKEN));
        // After delete, the sync fetch returns null rather than throwing.
        assertNull(RiakCommon.fetchEntityByIdSync(account.getID(), Level1AccountEntity.class, TOKEN));

        // the bucket was written without allow_mult, so a blind write replaces rather than adds a sibling
        RiakCommon.storeEntitySync(account, TOKEN);
        // The blind copy carries a different level3 id, so the fetch below tells whether it
        // replaced the earlier value.
        storeBlind(new Level1AccountEntity(account, "SocialDNA.y"));
        assertEquals("SocialDNA.y", RiakCommon.fetchEntityByIdSync(account.getID(), Level1AccountEntity.class, TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void siblingsAreMergedOnFetch() throws Exception {
        String id = "SocialDNA." + UUID.randomUUID();
        EventVO first = new EventVO("one", "d", "one", "d", "p", "r");
        EventVO second = new EventVO("two", "d", "two", "d", "p", "r");
        // One event is stored normally, then a queue holding that event plus a second one is
        // stored blind. The fetch resolves both into one queue of two, so the shared event is not
        // counted twice.
        RiakCommon.storeEntitySync(new EventQueueEntity(id, new PriorityQueue<>(Collections.singleton(first)), null, 0), TOKEN);
        storeBlind(new EventQueueEntity(id, new PriorityQueue<>(Arrays.asList(first, second)), null, 0));
        assertEquals(2, RiakCommon.fetchEntityByIdSync(id, EventQueueEntity.class, TOKEN).getQueue().size());

        // State history values for one day key merge per network by set union: {a} and {b} come
        // back as {a, b}.
        String day = "riak-" + UUID.randomUUID();
        Map<String, Set<String>> a = new HashMap<>();
        a.put(SocialNetworks.Facebook.name(), Collections.singleton("a"));
        Map<String, Set<String>> b = new HashMap<>();
        b.put(SocialNetworks.Facebook.name(), Collections.singleton("b"));
        RiakCommon.storeEntitySync(new StateHistoryEntity(day, a), TOKEN);
        storeBlind(new StateHistoryEntity(day, b));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")),
                RiakCommon.fetchEntityByIdSync(day, StateHistoryEntity.class, TOKEN).getHistoryForEachNetwork().get("Facebook"));

        // Level3 account links merge the same way: the LEVEL_1_ACCOUNTS sets from both values come
        // back united as {phone, tablet}.
        String dnaId = "SocialDNA." + UUID.randomUUID();
        Map<String, Set<String>> phone = new HashMap<>();
        phone.put(Tags.LEVEL_1_ACCOUNTS.name(), Collections.singleton("phone"));
        Map<String, Set<String>> tablet = new HashMap<>();
        tablet.put(Tags.LEVEL_1_ACCOUNTS.name(), Collections.singleton("tablet"));
        RiakCommon.storeEntitySync(dna(dnaId, phone), TOKEN);
        storeBlind(dna(dnaId, tablet));
        assertEquals(new HashSet<>(Arrays.asList("phone", "tablet")),
                RiakCommon.fetchEntityByIdSync(dnaId, Level3DNAAccountEntity.class, TOKEN).getAccountLinks().get(Tags.LEVEL_1_ACCOUNTS.name()));
    }

    @Test
    public void linkWalkAndClearBucket() throws Exception {
        // One random suffix ties the device, the Facebook account and the level3 account together
        // and keeps them apart from other runs.
        String suffix = UUID.randomUUID().toString();
        Level1AccountEntity device = new Level1AccountEntity("device-" + suffix);
        Level2AccountEntity facebook = new Level2AccountEntity("Facebook." + suffix, suffix, "s", "Facebook", "t", 1L, "r");
        Map<String, Set<String>> links = new HashMap<>();
        links.put(Tags.LEVEL_1_ACCOUNTS.name(), Collections.singleton(device.getID()));
        // a link to a level2 account that is no longer stored is skipped
        links.put(Tags.LEVEL_2_ACCOUNTS.name(), new HashSet<>(Arrays.asList(facebook.getID(), "Vkontakte.deleted-" + suffix)));
        Level3DNAAccountEntity account = dna("SocialDNA." + suffix, links);
        // Stores the linked accounts along with the level3 account so the walk can find them by
        // key.
        for (Object each : Arrays.asList(device, facebook, account)) {
            RiakCommon.storeEntitySync(each, TOKEN);
        }
        // The walk result is keyed by group. Level1 links come back under BA and level2 links
        // under their id's network prefix, each as a list of fetched entities.
        Map<String, Object> walked = await(RiakCommon.linkWalk(account.getID(), Level3DNAAccountEntity.class, null, null, TOKEN));
        assertEquals(Arrays.asList(device), walked.get("BA"));
        assertEquals(Arrays.asList(facebook), walked.get("Facebook"));
        // The only Vkontakte link points at a key that was never stored, so its list is present
        // but empty.
        assertTrue(((java.util.List) walked.get("Vkontakte")).isEmpty());

        // Stores one singleton so the bucket is not empty before the clear.
        RiakCommon.storeEntitySync(new TimeStartUpdateEntity(42L), TOKEN);
        RiakCommon.clearBucket(TimeStartUpdateEntity.class);
        Bucket bucket = Riak.pbcClient().fetchBucket(Riak.getFinalBucketName(TimeStartUpdateEntity.class)).lazyLoadBucketProperties().execute();
        // Lists keys through the client itself, so the check does not depend on RiakCommon's fetch
        // path.
        assertFalse(bucket.keys().iterator().hasNext());
        // With the bucket emptied, the singleton's sync fetch returns null.
        assertNull(TimeStartUpdateEntity.fetchSync(TOKEN));
    }
}
