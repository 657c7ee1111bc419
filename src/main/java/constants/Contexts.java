package constants;

/**
 * Names of the scores computed for an account; MAIN is the one shown and ranked.
 */
public enum Contexts {
    /**
     * Declared first, so values() and ordinal() put it ahead of the sub-scores.
     */
    MAIN,
    friendsCumulativeProbability,
    subscribersCumulativeProbability,
    breadthSubScore,
    activitySubScore,
    othersCommentOnUserPostCumulativeProbability,
    othersLikesOnUserPostCumulativeProbability,
    othersLikesOnUserCommentCumulativeProbability,
    authoritySubScore,
    dnaInfluence
}
