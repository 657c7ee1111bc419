/*
 * Serves normal distributions for six population figures: friends, subscribers, posts, other
 * users' comments on the user's posts, other users' likes on those posts, and likes on the user's
 * comments. Their means and standard deviations come from one FormulaArgumentsEntity shared by all
 * callers. Each public getter first calls the synchronized getArguments, which reloads that entity
 * when none is held or the held one has expired. The getter then builds a new distribution from
 * its pair of figures.
 */
package util;

import entities.common.FormulaArgumentsEntity;

import identity.Token;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Normal distributions of the population figures, built from the stored FormulaArgumentsEntity
 * (its defaultValue while none is stored). A set is kept for TIME_TO_LIVE_MILLIS, so a newly
 * stored one is used after that.
 */
public class DataCache {
    /**
     * Sixty seconds, checked only when a getter is called, so a reload happens on the first call
     * after expiry rather than on a timer.
     */
    private static final long TIME_TO_LIVE_MILLIS = 60 * 1000;

    /**
     * Shared by all callers; it and loadedAtMillis are read and written only inside the
     * synchronized getArguments.
     */
    private static FormulaArgumentsEntity arguments;
    private static long loadedAtMillis;

    /**
     * Synchronized on the class, so two callers that both find the cache stale cannot both fetch.
     * The token is passed only to the fetch, so the caller that triggers a reload decides the
     * token used, and later callers share the result whatever their token.
     */
    private static synchronized FormulaArgumentsEntity getArguments(Token token) {
        // A strict greater-than: with a load at 0 ms, a call at 60000 ms keeps the held arguments
        // and a call at 60001 ms reloads.
        if (arguments == null || System.currentTimeMillis() - loadedAtMillis > TIME_TO_LIVE_MILLIS) {
            FormulaArgumentsEntity stored = FormulaArgumentsEntity.fetchSync(token);
            arguments = stored != null ? stored : FormulaArgumentsEntity.defaultValue();
            // The timer restarts even when the default was used, so a missing stored entity is
            // looked for again only after the time to live.
            loadedAtMillis = System.currentTimeMillis();
        }
        return arguments;
    }

    /**
     * Commons Math's NormalDistribution rejects a standard deviation that is not strictly
     * positive, so a zero figure in the arguments makes this getter throw.
     */
    public static NormalDistribution getFriendsNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getFriendsMean(), a.getFriendsStandartDeviation());
    }

    public static NormalDistribution getSubscribersNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getSubscribersMean(), a.getSubscribersStandartDeviation());
    }

    public static NormalDistribution getPostsNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getPostsMean(), a.getPostsStandartDeviation());
    }

    public static NormalDistribution getOtherCommentsOnUserPostNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getOtherCommentsOnUserPostMean(), a.getOtherCommentsOnUserPostStandartDeviation());
    }

    public static NormalDistribution getOtherLikesOnUserPostNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getOtherLikesOnUserPostMean(), a.getOtherLikesOnUserPostStandartDeviation());
    }

    public static NormalDistribution getOtherLikesOnUserCommentsNormalDistribution(Token token) {
        FormulaArgumentsEntity a = getArguments(token);
        return new NormalDistribution(a.getOtherLikesOnUserCommentsMean(), a.getOtherLikesOnUserCommentsStandartDeviation());
    }
}
