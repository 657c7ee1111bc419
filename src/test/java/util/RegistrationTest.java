/*
 * Each test calls SocialNetworkService.registerSocialNetwork through register and blocks on the
 * returned future with TestDatabase.await, which waits up to 60 seconds. It then checks the result
 * twice: on the returned Level3DNAAccountEntity, and by reading the level-1 (device) and level-2
 * (network login) records back with fetchSync, which hold the links to the level-3 account. All
 * tests share one database, initialized once per JVM by start, and they use different login tokens
 * and device ids from one another. Several tests read the event queue before an action, because
 * the assertions expect each read to consume the events it returns.
 */
package util;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import constants.SocialNetworks;
import constants.Tags;

import db.DatabaseManager;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.FormulaArgumentsEntity;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntityConflictResolver;
import entities.common.UserProfileVO;

import exceptions.NetworkRegisterException;
import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import support.TestDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestDatabase.await;

/**
 * Registration of a social-network login in its five branches on the stand-ins, then removing a
 * network, inviting a friend, device links and fake DNA friends on the accounts it makes.
 */
public class RegistrationTest {

    /**
     * Must run before any test: it points the library at the dynamo backend once for the JVM and
     * synchronously stores the default FormulaArgumentsEntity under the background token, so it
     * exists before the first registration.
     */
    @BeforeClass
    public static void start() {
        TestDatabase.start("dynamo");
        FormulaArgumentsEntity.storeSync(FormulaArgumentsEntity.defaultValue(), Token.backGroundAccessToke());
    }

    /**
     * Returns the level-3 account that the login ends up in. The token carries the device string,
     * so reusing a device string registers on the same device, as the level-1 lookups by that
     * string confirm.
     */
    private static Level3DNAAccountEntity register(String accessToken, SocialNetworks network, String device) throws Exception {
        return await(SocialNetworkService.registerSocialNetwork(accessToken, network == SocialNetworks.Facebook ? "5183999" : "0",
                "2026-12-12", network, new Token(device)));
    }

    /**
     * Takes whichever context the set's iterator yields first; an account with no contexts throws
     * NoSuchElementException here.
     */
    private static ContextVO main(Level3DNAAccountEntity account) {
        return account.getDnaContexts().iterator().next();
    }

    /**
     * Reads up to 20 queued events for the account and keeps their English titles in the order
     * returned. The tests rely on a read consuming its events: in sameLoginAgainReturnsTheAccount,
     * a first read after registering leaves the second read empty.
     */
    private static List<String> eventTitles(String level3Id) throws Exception {
        List<String> titles = new ArrayList<>();
        for (EventVO each : await(EventQueueEntity.nextEvents(level3Id, 20, new Token("reader")))) {
            titles.add(each.getTitle_en());
        }
        return titles;
    }

    /**
     * Friend sets hold UserProfileVO or SocialDnaProfile entries; an element of any other type
     * fails with ClassCastException, and equal names collapse into one entry.
     */
    private static Set<String> names(Set<?> profiles) {
        Set<String> result = new HashSet<>();
        for (Object each : profiles) {
            result.add(each instanceof UserProfileVO ? ((UserProfileVO) each).getName() : ((Level3DNAAccountEntity.SocialDnaProfile) each).getName());
        }
        return result;
    }

    /**
     * Follows a network login's level-2 record to the level-3 id it links to; if fetchSync yields
     * null, this throws NullPointerException.
     */
    private static String level3Of(String level2Id) {
        return Level2AccountEntity.fetchSync(level2Id, new Token("reader")).getLevel3DNAAccountId();
    }

    @Test
    public void newUserOnNewDevice() throws Exception {
        Level3DNAAccountEntity boris = register("fb-boris", SocialNetworks.Facebook, "device-boris");
        // A fresh Facebook registration is expected to score 21, reach the Active rank and queue
        // exactly two events, in this order.
        assertEquals(21.0, main(boris).getScore(), 0);
        assertEquals("Active", main(boris).getRank().getRank_en());
        assertEquals("Boris Ivanov", boris.getName());
        assertEquals(Arrays.asList("Welcome", "New rank"), eventTitles(boris.getLevel3DNAAccountId()));
        // The login is linked from both sides: the level-2 record of the Facebook user and the
        // level-1 record of the device both point to the new account.
        assertEquals(boris.getLevel3DNAAccountId(), level3Of("Facebook.101"));
        assertEquals(boris.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync("device-boris", new Token("reader")).getLevel3DNAAccountId());

        // This user is registered after the first account in the same test, so the first user is
        // expected among the SocialDNA friends, while the friend who has not registered stays in
        // the plain friends set.
        Level3DNAAccountEntity clara = register("fb-clara", SocialNetworks.Facebook, "device-clara");
        Level3DNAAccountEntity.FriendBundle friends = clara.getFriendsBundleForEachNetworkMap().get("Facebook");
        assertEquals(new HashSet<>(Arrays.asList("Boris Ivanov")), names(friends.getSocialDNAfriends()));
        assertEquals(new HashSet<>(Arrays.asList("Anna Petrova")), names(friends.getFriends()));

        // Polls the dna-accounts queue at the endpoint named by the sqs.endpoint property: up to
        // 10 receives, each waiting up to one second for at most 10 messages, stopping as soon as
        // the new account's id appears as a message body.
        AmazonSQSClient sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setEndpoint(System.getProperty("sqs.endpoint"));
        String queueUrl = sqs.getQueueUrl("dna-accounts").getQueueUrl();
        Set<String> queued = new HashSet<>();
        for (int i = 0; i < 10 && !queued.contains(boris.getLevel3DNAAccountId()); i++) {
            for (Message each : sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10).withWaitTimeSeconds(1)).getMessages()) {
                queued.add(each.getBody());
            }
        }
        assertTrue(queued.contains(boris.getLevel3DNAAccountId()));
    }

    @Test
    public void knownNetworkOnNewDevice() throws Exception {
        // A second device logging in with the same Facebook token joins the existing account
        // instead of creating a new one; both device ids end up in its level-1 links, and the new
        // device's record points to it.
        Level3DNAAccountEntity first = register("fb-dmitry", SocialNetworks.Facebook, "device-dmitry-1");
        Level3DNAAccountEntity second = register("fb-dmitry", SocialNetworks.Facebook, "device-dmitry-2");
        assertEquals(first.getLevel3DNAAccountId(), second.getLevel3DNAAccountId());
        assertEquals(new HashSet<>(Arrays.asList("device-dmitry-1", "device-dmitry-2")), second.getAccountLinks().get(Tags.LEVEL_1_ACCOUNTS.name()));
        assertEquals(first.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync("device-dmitry-2", new Token("reader")).getLevel3DNAAccountId());
    }

    @Test
    public void newNetworkOnTheDevicesAccount() throws Exception {
        Level3DNAAccountEntity eva = register("fb-eva", SocialNetworks.Facebook, "device-eva");
        // Drains the registration's events, so the later read shows only what the second login
        // added.
        eventTitles(eva.getLevel3DNAAccountId());
        // A Vkontakte login on a device that already belongs to an account adds that network to
        // the account. The expected result is two context bundles, two level-2 links, a higher
        // score and a Network connected event.
        Level3DNAAccountEntity both = register("vk-pavel", SocialNetworks.Vkontakte, "device-eva");
        assertEquals(eva.getLevel3DNAAccountId(), both.getLevel3DNAAccountId());
        assertEquals(new HashSet<>(Arrays.asList("Facebook", "Vkontakte")), both.getContextBundleForEachNetworkMap().keySet());
        assertEquals(new HashSet<>(Arrays.asList("Facebook.104", "Vkontakte.203")), both.getAccountLinks().get(Tags.LEVEL_2_ACCOUNTS.name()));
        assertTrue(main(both).getScore() > main(eva).getScore());
        assertTrue(eventTitles(eva.getLevel3DNAAccountId()).contains("Network connected"));
        assertEquals(eva.getLevel3DNAAccountId(), level3Of("Vkontakte.203"));

        // A second Facebook login on the same device is expected to fail with
        // NetworkRegisterException while the account already holds a Facebook login.
        assertThrows(NetworkRegisterException.class, () -> register("fb-felix", SocialNetworks.Facebook, "device-eva"));
    }

    @Test
    public void sameLoginAgainReturnsTheAccount() throws Exception {
        Level3DNAAccountEntity first = register("vk-oleg", SocialNetworks.Vkontakte, "device-oleg");
        eventTitles(first.getLevel3DNAAccountId());
        // Repeating the same login on the same device returns the same account, with no second
        // Vkontakte transaction and no new events.
        Level3DNAAccountEntity again = register("vk-oleg", SocialNetworks.Vkontakte, "device-oleg");
        assertEquals(first.getLevel3DNAAccountId(), again.getLevel3DNAAccountId());
        assertEquals(1, again.getTransactionSetForEachNetwork().get("Vkontakte").size());
        assertTrue(eventTitles(first.getLevel3DNAAccountId()).isEmpty());
    }

    @Test
    public void twoAccountsOfOnePersonAreMerged() throws Exception {
        Level3DNAAccountEntity anna = register("fb-anna", SocialNetworks.Facebook, "device-anna");
        Level3DNAAccountEntity maria = register("vk-maria", SocialNetworks.Vkontakte, "device-maria");
        // Using the second account's Vkontakte login on the first account's device makes the two
        // accounts conflict. The expected outcome is a third account with a new id that holds both
        // networks and takes over every level-1 and level-2 link. Both original accounts are gone,
        // so fetchSync no longer finds them.
        Level3DNAAccountEntity merged = register("vk-maria", SocialNetworks.Vkontakte, "device-anna");

        assertNotEquals(anna.getLevel3DNAAccountId(), merged.getLevel3DNAAccountId());
        assertNotEquals(maria.getLevel3DNAAccountId(), merged.getLevel3DNAAccountId());
        assertEquals(new HashSet<>(Arrays.asList("Facebook", "Vkontakte")), merged.getContextBundleForEachNetworkMap().keySet());
        Token reader = new Token("reader");
        for (String each : Arrays.asList("Facebook.100", "Vkontakte.201")) {
            assertEquals(merged.getLevel3DNAAccountId(), level3Of(each));
        }
        for (String each : Arrays.asList("device-anna", "device-maria")) {
            assertEquals(merged.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync(each, reader).getLevel3DNAAccountId());
        }
        assertNull(Level3DNAAccountEntity.fetchSync(anna.getLevel3DNAAccountId(), reader));
        assertNull(Level3DNAAccountEntity.fetchSync(maria.getLevel3DNAAccountId(), reader));
        // The links on the returned account must equal the stored ones, so the merge is checked
        // against storage and not only in memory.
        assertEquals(merged.getAccountLinks(), Level3DNAAccountEntity.fetchSync(merged.getLevel3DNAAccountId(), reader).getAccountLinks());
    }

    /**
     * Builds and synchronously stores a bare SocialDNA account with a random id, the given active
     * flag and the given links; null links gives an account without links.
     */
    private static Level3DNAAccountEntity stored(boolean active, Map<String, Set<String>> links) {
        Level3DNAAccountEntity account = new Level3DNAAccountEntity("SocialDNA." + UUID.randomUUID(), "SocialDNA", "n", "g", "l", "e", "p", active,
                null, null, null, LocalDate.now().toString(), links);
        DatabaseManager.storeEntitySync(account, new Token("writer"));
        return account;
    }

    @Test
    public void mergeWithInactiveAccountsKeepsTheMergedOne() throws Exception {
        Token token = new Token("device-merge");
        Level1AccountEntity device = await(Level1AccountEntity.fetchOrCreate(new Token("device-" + UUID.randomUUID())));
        Map<String, Set<String>> links = new HashMap<>();
        links.put(Tags.LEVEL_1_ACCOUNTS.name(), new HashSet<>(Arrays.asList(device.getLevel1AccountId())));

        // Merges an active account that owns a device with an inactive account that has no links.
        // The stored result keeps exactly the active account's links, and the device record is
        // repointed to the merged id.
        Level3DNAAccountEntity merged = await(Level3DNAAccountEntityConflictResolver.mergeTwoConflictsAccounts(stored(true, links), stored(false, null), token));
        assertEquals(links, Level3DNAAccountEntity.fetchSync(merged.getLevel3DNAAccountId(), token).getAccountLinks());
        assertEquals(merged.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync(device.getLevel1AccountId(), token).getLevel3DNAAccountId());

        // Two inactive accounts merge into an account that is stored inactive.
        Level3DNAAccountEntity mergedInactive = await(Level3DNAAccountEntityConflictResolver.mergeTwoConflictsAccounts(stored(false, null), stored(false, null), token));
        assertFalse(Level3DNAAccountEntity.fetchSync(mergedInactive.getLevel3DNAAccountId(), token).getActive());
    }

    @Test
    public void removingANetworkDetachesIt() throws Exception {
        Token token = new Token("device-nina");
        Level3DNAAccountEntity nina = register("vk-nina", SocialNetworks.Vkontakte, "device-nina");
        eventTitles(nina.getLevel3DNAAccountId());
        // Removes the account's only network through its level-2 record. The result has no
        // contexts, no friends and no LEVEL_2_ACCOUNTS entry at all (null, not an empty set).
        Level3DNAAccountEntity removed = await(nina.removeSocialNetwork(Level2AccountEntity.fetchSync("Vkontakte.204", token), token));
        assertTrue(removed.getContextBundleForEachNetworkMap().isEmpty());
        assertTrue(removed.getFriendsBundleForEachNetworkMap().isEmpty());
        assertNull(removed.getAccountLinks().get(Tags.LEVEL_2_ACCOUNTS.name()));
        // The network's transaction set keeps its history: one entry from registering and one from
        // removing.
        assertEquals(2, removed.getTransactionSetForEachNetwork().get("Vkontakte").size());
        assertEquals(Arrays.asList("Network disconnected"), eventTitles(nina.getLevel3DNAAccountId()));
        // The level-2 record must still exist, or level3Of would throw, but it no longer links to
        // any level-3 account.
        assertNull(level3Of("Vkontakte.204"));
    }

    @Test
    public void invitesDevicesAndFakeFriendsOnARegisteredAccount() throws Exception {
        Token token = new Token("device-ivan");
        Level3DNAAccountEntity ivan = register("vk-ivan", SocialNetworks.Vkontakte, "device-ivan");

        Level3DNAAccountEntity invited = await(ivan.inviteFriend("201", SocialNetworks.Vkontakte, token));
        Level3DNAAccountEntity stored = Level3DNAAccountEntity.fetchSync(ivan.getLevel3DNAAccountId(), token);
        assertEquals(new HashSet<>(Arrays.asList("201")), stored.getFriendsBundleForEachNetworkMap().get("Vkontakte").getInvitedFriends());
        // Inviting on a network the account lacks must throw when called. assertThrows only sees
        // an exception raised synchronously, and the returned future is never awaited.
        assertThrows(ServiceException.class, () -> stored.inviteFriend("100", SocialNetworks.Facebook, token));

        // Attaching a second device adds it to the level-1 links and points its record at the
        // account. Detaching undoes both, and this is checked on the returned object, on the
        // stored account and on the device record.
        Level1AccountEntity tablet = await(Level1AccountEntity.fetchOrCreate(new Token("device-ivan-tablet")));
        Level3DNAAccountEntity withTablet = await(stored.attachLevel1Account(tablet, token));
        assertTrue(withTablet.getAccountLinks().get(Tags.LEVEL_1_ACCOUNTS.name()).contains("device-ivan-tablet"));
        assertEquals(ivan.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync("device-ivan-tablet", token).getLevel3DNAAccountId());
        Level3DNAAccountEntity withoutTablet = await(withTablet.detachLevel1Account(Level1AccountEntity.fetchSync("device-ivan-tablet", token), token));
        assertEquals(new HashSet<>(Arrays.asList("device-ivan")), withoutTablet.getAccountLinks().get(Tags.LEVEL_1_ACCOUNTS.name()));
        assertEquals(new HashSet<>(Arrays.asList("device-ivan")), Level3DNAAccountEntity.fetchSync(ivan.getLevel3DNAAccountId(), token).getAccountLinks().get(Tags.LEVEL_1_ACCOUNTS.name()));
        assertNull(Level1AccountEntity.fetchSync("device-ivan-tablet", token).getLevel3DNAAccountId());

        // The baseline is taken from the invite result, read before any fake friends exist;
        // generating 3 must add exactly 3 SocialDNA friends to the Vkontakte bundle read back from
        // storage.
        int before = invited.getFriendsBundleForEachNetworkMap().get("Vkontakte").getSocialDNAfriends().size();
        await(Level3DNAAccountEntity.fetchSync(ivan.getLevel3DNAAccountId(), token).generateFakeFriends(3, token));
        Level3DNAAccountEntity faked = Level3DNAAccountEntity.fetchSync(ivan.getLevel3DNAAccountId(), token);
        assertEquals(before + 3, faked.getFriendsBundleForEachNetworkMap().get("Vkontakte").getSocialDNAfriends().size());
    }
}
