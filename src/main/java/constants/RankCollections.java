/*
 * Turns a score into a pair of Russian and English rank names by scanning the lower bounds in
 * declaration order.
 */
package constants;

import entities.common.ContextVO;

/**
 * Ranks by score: each rank starts at its lower bound and holds until the next one.
 */
public enum RankCollections {
    NEWCOMER(0, "Новичок", "Newcomer"),
    ACTIVE(20, "Активный", "Active"),
    INFLUENCER(40, "Влиятельный", "Influencer"),
    EXPERT(60, "Эксперт", "Expert"),
    STAR(80, "Звезда", "Star");

    private final double lowerBound;
    private final String rank_ru;
    private final String rank_en;

    private RankCollections(double lowerBound, String rank_ru, String rank_en) {
        this.lowerBound = lowerBound;
        this.rank_ru = rank_ru;
        this.rank_en = rank_en;
    }

    /**
     * Every bound at or below the score overwrites result, so the last match wins. A score of 45
     * passes 0, 20 and 40 and gives Influencer, and a negative score keeps Newcomer. This relies
     * on the constants staying in ascending order.
     */
    public static ContextVO.Rank getRankByScore(double score) {
        RankCollections result = NEWCOMER;
        for (RankCollections each : values()) {
            if (score >= each.lowerBound) {
                result = each;
            }
        }
        return new ContextVO.Rank(result.rank_ru, result.rank_en);
    }
}
