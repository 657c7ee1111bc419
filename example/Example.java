/*
 * Example: plays the web app that calls this library (the app is not in this repository). It
 * starts the library on the backend named by the setting db.backend, registers a friend's
 * Facebook login, then a Facebook login and a VK login from one device, and prints the DNA
 * account that results. ./run.sh example [riak] runs it against the stand-ins.
 */
import akka.dispatch.ExecutionContexts;

import constants.SocialNetworks;

import db.DatabaseManager;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;
import entities.common.UserProfileVO;

import identity.Token;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import util.SocialNetworkService;

public class Example {

    /**
     * Each Await.result below throws a TimeoutException if its future takes longer than 60
     * seconds, so the run cannot hang on a stalled backend.
     */
    private static final Duration TIMEOUT = Duration.create(60, TimeUnit.SECONDS);

    public static void main(String[] args) throws Exception {
        // The library blocks inside its futures, so the pool grows as needed and never starves.
        ExecutorService pool = Executors.newCachedThreadPool();
        DatabaseManager.initialize("example", "US_EAST_1", 3, ExecutionContexts.fromExecutorService(pool));
        // Joda's LocalDate.toString gives the ISO form yyyy-MM-dd. The same string is passed to
        // all three registrations.
        String today = LocalDate.now().toString();

        // Runs first and under its own device token, so this account already exists before the two
        // logins on device-1.
        Await.result(SocialNetworkService.registerSocialNetwork("fb-boris", "5183999", today, SocialNetworks.Facebook, new Token("device-of-a-friend")), TIMEOUT);

        Token device = new Token("device-1");
        // The same Token object is passed to both logins below and to nextEvents, so all three
        // calls carry one device.
        Await.result(SocialNetworkService.registerSocialNetwork("fb-anna", "5183999", today, SocialNetworks.Facebook, device), TIMEOUT);
        // Only the result of the last login is kept; everything printed below comes from it.
        Level3DNAAccountEntity account = Await.result(
                SocialNetworkService.registerSocialNetwork("vk-ivan", "0", today, SocialNetworks.Vkontakte, device), TIMEOUT);

        System.out.println("DNA account : " + account.getLevel3DNAAccountId() + " (" + account.getName() + ")");
        for (ContextVO each : account.getDnaContexts()) {
            System.out.println(each.getContextName() + " score : " + each.getScore() + ", rank : " + each.getRank().getRank_en());
        }
        System.out.println("Networks : " + account.getContextBundleForEachNetworkMap().keySet());
        for (String network : account.getFriendsBundleForEachNetworkMap().keySet()) {
            Level3DNAAccountEntity.FriendBundle bundle = account.getFriendsBundleForEachNetworkMap().get(network);
            for (Level3DNAAccountEntity.SocialDnaProfile each : bundle.getSocialDNAfriends()) {
                System.out.println(network + " DNA friend : " + each.getName() + " (" + each.getLevel3dnaAccountId() + ")");
            }
            for (UserProfileVO each : bundle.getFriends()) {
                System.out.println(network + " social friend : " + each.getName());
            }
        }
        List<EventVO> events = Await.result(EventQueueEntity.nextEvents(account.getLevel3DNAAccountId(), 10, device), TIMEOUT);
        for (EventVO each : events) {
            System.out.println("Event : " + each.getTitle_en() + " - " + each.getDescription_en());
        }

        // The backend is torn down while the pool still runs. shutdown then lets queued tasks
        // finish but accepts no new ones.
        DatabaseManager.tearDown();
        pool.shutdown();
    }
}
