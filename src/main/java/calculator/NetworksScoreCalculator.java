/*
 * Turns one user's friends, subscribers and posts on a social network into a set of named score
 * contexts. calculateScores dispatches on the network to one of two near-identical routines. Each
 * routine converts raw counts into percentiles using normal distributions fetched from DataCache
 * for the given token, and weights them into breadth, activity and authority sub-scores. These are
 * then combined into an influence score between 0 and 100. Every intermediate value is added to
 * the result alongside a MAIN context holding the influence truncated to an integer, and the
 * Vkontakte routine also counts comments reported only by size.
 */
package calculator;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DataCache;

public class NetworksScoreCalculator {

    private static final Logger logger = LoggerFactory.getLogger(NetworksScoreCalculator.class);


    /**
     * Facebook and Vkontakte are the only networks handled; any other value falls out of the
     * switch into the IllegalArgumentException.
     */
    public static Set<ContextVO> calculateScores(String socialNetworkUserId, Set<UserProfile> friends, Set<UserProfile> subscribers, Set<Post> posts, SocialNetworks socialNetwork, Token token) {
        switch (socialNetwork) {
            case Facebook:
                return calculateFacebookScores(socialNetworkUserId, friends, subscribers, posts, token);
            case Vkontakte:
                return calculateVkontakteScores(socialNetworkUserId, friends, subscribers, posts, token);
        }
        throw new IllegalArgumentException("Illegal social network");
    }


    private static Set<ContextVO> calculateFacebookScores(String socialNetworkUserId, Set<UserProfile> friends, Set<UserProfile> subscribers, Set<Post> posts, Token token) {
        // The JAMon monitor times the whole calculation and is stopped in the finally block, so
        // the timing is recorded even when a lookup or the comment scan throws.
        Monitor monitor = MonitorFactory.start("DATA: NetworksScoreCalculator.calculateFacebookScores");
        try {

            Set<ContextVO> result = new HashSet<>();

            double numberOfFriends, numberOfSubscribers, numberOfPost;

            NormalDistribution friendNormalDistribution, subscribersNormalDistribution, postsNormalDistribution;

            double friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, authoritySubScore, dnaInfluence;

            ContextVO tmpContext;
            numberOfFriends = friends.size();
            // Each count is scored against a distribution taken from DataCache for this token, so
            // every sub-score is a percentile rather than an absolute count.
            friendNormalDistribution = DataCache.getFriendsNormalDistribution(token);
            logger.debug("numberOfFriends : " + numberOfFriends);

            numberOfSubscribers = subscribers.size();
            subscribersNormalDistribution = DataCache.getSubscribersNormalDistribution(token);
            logger.debug("numberOfSubscribers : " + numberOfSubscribers);


            // calculate friendsCumulativeProbability,subscribersCumulativeProbability, breadthSubScore
            friendsCumulativeProbability = friendNormalDistribution.cumulativeProbability(numberOfFriends);
            // cumulativeProbability gives the share of the distribution at or below the count, in
            // 0..1; for example, a count equal to the distribution's mean gives 0.5.
            tmpContext = new ContextVO(Contexts.friendsCumulativeProbability.name(), friendsCumulativeProbability);
            result.add(tmpContext);

            subscribersCumulativeProbability = subscribersNormalDistribution.cumulativeProbability(numberOfSubscribers);
            tmpContext = new ContextVO(Contexts.subscribersCumulativeProbability.name(), subscribersCumulativeProbability);
            result.add(tmpContext);

            // Friends weigh 0.7 and subscribers 0.3, and since the weights sum to 1 the sub-score
            // stays in 0..1; for example, 0.9 and 0.5 give 0.63 + 0.15 = 0.78.
            breadthSubScore = 0.7 * friendsCumulativeProbability + 0.3 * subscribersCumulativeProbability;
            tmpContext = new ContextVO(Contexts.breadthSubScore.name(), breadthSubScore);
            result.add(tmpContext);

            logger.debug("friendsCumulativeProbability : " + friendsCumulativeProbability);
            logger.debug("subscribersCumulativeProbability : " + subscribersCumulativeProbability);
            logger.debug("breadthSubScore : " + breadthSubScore);


            // from 0 to 1

            numberOfPost = posts.size();
            postsNormalDistribution = DataCache.getPostsNormalDistribution(token);
            logger.debug("numberOfPost : " + numberOfPost);
            // Activity depends only on how many posts there are, not on their contents.
            activitySubScore = postsNormalDistribution.cumulativeProbability(numberOfPost);

            tmpContext = new ContextVO(Contexts.activitySubScore.name(), activitySubScore);
            result.add(tmpContext);
            logger.debug("activityScore : " + activitySubScore);

            // calculate other Comments On User Post, other Likes On User Post, other Likes On User Comment


            double othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment;

            // Kept as doubles because they are passed straight to cumulativeProbability.
            othersCommentOnUserPost = 0;
            othersLikesOnUserPost = 0;
            othersLikesOnUserComment = 0;

            for (Post eachPost : posts) {
                // Every like on the post is counted, with no filtering by who gave it.
                othersLikesOnUserPost = othersLikesOnUserPost + eachPost.getLikes();
                for (Comment eachComment : eachPost.getComments()) {
                    // A comment written by the user adds its likes to othersLikesOnUserComment,
                    // while any other comment adds one to othersCommentOnUserPost.
                    if (eachComment.getFromId().equals(socialNetworkUserId))
                        othersLikesOnUserComment = othersLikesOnUserComment + eachComment.getLikes();
                    else
                        othersCommentOnUserPost++;

                }

            }

            NormalDistribution othersCommentOnUserPostNormalDistribution, othersLikesOnUserPostNormalDistribution, othersLikesOnUserCommentNormalDistribution;

            // Each of the three totals is compared against its own distribution, so a like and a
            // comment are not worth the same amount.
            othersCommentOnUserPostNormalDistribution = DataCache.getOtherCommentsOnUserPostNormalDistribution(token);
            othersLikesOnUserPostNormalDistribution = DataCache.getOtherLikesOnUserPostNormalDistribution(token);
            othersLikesOnUserCommentNormalDistribution = DataCache.getOtherLikesOnUserCommentsNormalDistribution(token);

            double othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability;

            logger.debug("othersLikesOnUserPost : " + othersLikesOnUserPost);
            logger.debug("othersCommentOnUserPost : " + othersCommentOnUserPost);
            logger.debug("othersLikesOnUserComment : " + othersLikesOnUserComment);

            // A user with no posts has all three totals at zero, so each probability is the lower
            // tail of its distribution at zero rather than zero itself.
            othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
            tmpContext = new ContextVO(Contexts.othersCommentOnUserPostCumulativeProbability.name(), othersCommentOnUserPostCumulativeProbability);
            result.add(tmpContext);

            othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
            tmpContext = new ContextVO(Contexts.othersLikesOnUserPostCumulativeProbability.name(), othersLikesOnUserPostCumulativeProbability);
            result.add(tmpContext);

            othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentNormalDistribution.cumulativeProbability(othersLikesOnUserComment);
            tmpContext = new ContextVO(Contexts.othersLikesOnUserCommentCumulativeProbability.name(), othersLikesOnUserCommentCumulativeProbability);
            result.add(tmpContext);

            // Comments from others dominate with weight 0.6, and the two like percentiles take 0.2
            // each; for example, 0.5, 1.0 and 0.0 give 0.3 + 0.2 + 0.0 = 0.5.
            authoritySubScore = 0.6 * othersCommentOnUserPostCumulativeProbability + 0.2 * othersLikesOnUserPostCumulativeProbability + 0.2 * othersLikesOnUserCommentCumulativeProbability;
            tmpContext = new ContextVO(Contexts.authoritySubScore.name(), authoritySubScore);
            result.add(tmpContext);

            logger.debug("othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
            logger.debug("othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
            logger.debug("othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
            logger.debug("authoritySubScore : " + authoritySubScore);


            // calculate dna influence score ( from 0 to 100 )
            dnaInfluence = 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100);
            // Breadth and activity each carry 30 of the 100 points and authority carries 40. With
            // breadth 0.78, activity 0.5 and authority 0.5, this is 23.4 + 15 + 20 = 58.4.
            tmpContext = new ContextVO(Contexts.dnaInfluence.name(), dnaInfluence);
            result.add(tmpContext);

            logger.debug("Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
            logger.debug("dnaInfluence : " + dnaInfluence);
            // The cast truncates toward zero, so 58.4 becomes 58 and even 99.9 becomes 99. The
            // unrounded value remains in the dnaInfluence context added above.
            int finalDnaInfluence = (int) dnaInfluence;
            logger.debug("Final dnaInfluence : " + finalDnaInfluence);

            // MAIN is the context name DnaScoreCalculator looks for when merging scores across
            // networks.
            ContextVO mainContext = new ContextVO(Contexts.MAIN.name(), finalDnaInfluence);
            result.add(mainContext);

            return result;
        } finally {
            monitor.stop();
        }

    }



    /**
     * Same computation as calculateFacebookScores except for the extra comment count in the post
     * loop, so a change to any weight, distribution or context must be made in both.
     */
    private static Set<ContextVO> calculateVkontakteScores(String socialNetworkUserId, Set<UserProfile> friends, Set<UserProfile> subscribers, Set<Post> posts, Token token) {

        // A separate monitor label keeps Vkontakte timings apart from Facebook timings.
        Monitor monitor = MonitorFactory.start("DATA: NetworksScoreCalculator.calculateVkontakteScores");
        try {

            Set<ContextVO> result = new HashSet<>();

            double numberOfFriends, numberOfSubscribers, numberOfPost;

            NormalDistribution friendNormalDistribution, subscribersNormalDistribution, postsNormalDistribution;

            double friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, authoritySubScore, dnaInfluence;

            ContextVO tmpContext;
            numberOfFriends = friends.size();
            friendNormalDistribution = DataCache.getFriendsNormalDistribution(token);
            logger.debug("numberOfFriends : " + numberOfFriends);

            numberOfSubscribers = subscribers.size();
            subscribersNormalDistribution = DataCache.getSubscribersNormalDistribution(token);
            logger.debug("numberOfSubscribers : " + numberOfSubscribers);


            // calculate friendsCumulativeProbability,subscribersCumulativeProbability, breadthSubScore
            friendsCumulativeProbability = friendNormalDistribution.cumulativeProbability(numberOfFriends);
            tmpContext = new ContextVO(Contexts.friendsCumulativeProbability.name(), friendsCumulativeProbability);
            result.add(tmpContext);

            subscribersCumulativeProbability = subscribersNormalDistribution.cumulativeProbability(numberOfSubscribers);
            tmpContext = new ContextVO(Contexts.subscribersCumulativeProbability.name(), subscribersCumulativeProbability);
            result.add(tmpContext);

            breadthSubScore = 0.7 * friendsCumulativeProbability + 0.3 * subscribersCumulativeProbability;
            tmpContext = new ContextVO(Contexts.breadthSubScore.name(), breadthSubScore);
            result.add(tmpContext);

            logger.debug("friendsCumulativeProbability : " + friendsCumulativeProbability);
            logger.debug("subscribersCumulativeProbability : " + subscribersCumulativeProbability);
            logger.debug("breadthSubScore : " + breadthSubScore);


            // from 0 to 1

            numberOfPost = posts.size();
            postsNormalDistribution = DataCache.getPostsNormalDistribution(token);
            logger.debug("numberOfPost : " + numberOfPost);
            // As in the Facebook routine, activity uses only the post count, scored against the
            // posts distribution for this token.
            activitySubScore = postsNormalDistribution.cumulativeProbability(numberOfPost);

            tmpContext = new ContextVO(Contexts.activitySubScore.name(), activitySubScore);
            result.add(tmpContext);
            logger.debug("activityScore : " + activitySubScore);

            // calculate other Comments On User Post, other Likes On User Post, other Likes On User Comment


            double othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment;

            othersCommentOnUserPost = 0;
            othersLikesOnUserPost = 0;
            othersLikesOnUserComment = 0;

            for (Post eachPost : posts) {
                othersLikesOnUserPost = othersLikesOnUserPost + eachPost.getLikes();
                for (Comment eachComment : eachPost.getComments()) {
                    // Comments by the user contribute their likes; comments by anyone else are
                    // counted one each.
                    if (eachComment.getFromId().equals(socialNetworkUserId))
                        othersLikesOnUserComment = othersLikesOnUserComment + eachComment.getLikes();
                    else
                        othersCommentOnUserPost++;

                }
                // When a post carries no comment objects but reports a positive comment count,
                // none can be matched against the user's id, so all of them are counted as
                // comments from others. For example, an empty list with getCommentsSize() of 7
                // adds 7. When the list is non-empty, getCommentsSize() is ignored.
                if (eachPost.getComments().isEmpty() && eachPost.getCommentsSize() > 0)
                    othersCommentOnUserPost = othersCommentOnUserPost + eachPost.getCommentsSize();

            }

            NormalDistribution othersCommentOnUserPostNormalDistribution, othersLikesOnUserPostNormalDistribution, othersLikesOnUserCommentNormalDistribution;

            othersCommentOnUserPostNormalDistribution = DataCache.getOtherCommentsOnUserPostNormalDistribution(token);
            othersLikesOnUserPostNormalDistribution = DataCache.getOtherLikesOnUserPostNormalDistribution(token);
            othersLikesOnUserCommentNormalDistribution = DataCache.getOtherLikesOnUserCommentsNormalDistribution(token);

            double othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability;

            logger.debug("othersLikesOnUserPost : " + othersLikesOnUserPost);
            logger.debug("othersCommentOnUserPost : " + othersCommentOnUserPost);
            logger.debug("othersLikesOnUserComment : " + othersLikesOnUserComment);

            othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
            tmpContext = new ContextVO(Contexts.othersCommentOnUserPostCumulativeProbability.name(), othersCommentOnUserPostCumulativeProbability);
            result.add(tmpContext);

            othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
            tmpContext = new ContextVO(Contexts.othersLikesOnUserPostCumulativeProbability.name(), othersLikesOnUserPostCumulativeProbability);
            result.add(tmpContext);

            othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentNormalDistribution.cumulativeProbability(othersLikesOnUserComment);
            tmpContext = new ContextVO(Contexts.othersLikesOnUserCommentCumulativeProbability.name(), othersLikesOnUserCommentCumulativeProbability);
            result.add(tmpContext);

            // Same 0.6 / 0.2 / 0.2 weighting as for Facebook, so the authority sub-score stays in
            // 0..1.
            authoritySubScore = 0.6 * othersCommentOnUserPostCumulativeProbability + 0.2 * othersLikesOnUserPostCumulativeProbability + 0.2 * othersLikesOnUserCommentCumulativeProbability;
            tmpContext = new ContextVO(Contexts.authoritySubScore.name(), authoritySubScore);
            result.add(tmpContext);

            logger.debug("othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
            logger.debug("othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
            logger.debug("othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
            logger.debug("authoritySubScore : " + authoritySubScore);


            // calculate dna influence score ( from 0 to 100 )
            dnaInfluence = 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100);
            tmpContext = new ContextVO(Contexts.dnaInfluence.name(), dnaInfluence);
            result.add(tmpContext);

            logger.debug("Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
            logger.debug("dnaInfluence : " + dnaInfluence);
            // Truncated the same way as the Facebook score, so 58.9 becomes 58.
            int finalDnaInfluence = (int) dnaInfluence;
            logger.debug("Final dnaInfluence : " + finalDnaInfluence);

            ContextVO mainContext = new ContextVO(Contexts.MAIN.name(), finalDnaInfluence);
            result.add(mainContext);

            return result;

        } finally {
            monitor.stop();
        }

    }
}
