/*
 * Maps an event code to a wall message in Russian and English and the link posted with it.
 * findByEventCode scans the constants in declaration order and returns the first whose code
 * matches.
 */
package constants;

/**
 * Texts shared on a user's wall, found by event code. Messages take the score, then the rank.
 */
public enum MessageCollection {
    SCORE("score", "Мой счёт в Social DNA: %s, ранг: %s", "My Social DNA score is %s, rank: %s", "https://socialdna.example/score"),
    NEW_RANK("rank", "Мой счёт %s, и у меня новый ранг: %s", "My score is %s and my new rank is %s", "https://socialdna.example/rank");

    private final String eventCode;
    private final String message_ru;
    private final String message_en;
    private final String fbUrl;

    private MessageCollection(String eventCode, String message_ru, String message_en, String fbUrl) {
        this.eventCode = eventCode;
        this.message_ru = message_ru;
        this.message_en = message_en;
        this.fbUrl = fbUrl;
    }

    /**
     * The match is exact and case-sensitive, so "Score" finds nothing. An unknown or null code
     * ends in IllegalArgumentException, since equals with null is false.
     */
    public static MessageCollection findByEventCode(String eventCode) {
        for (MessageCollection each : values()) {
            if (each.eventCode.equals(eventCode)) {
                return each;
            }
        }
        throw new IllegalArgumentException("Unknown event code : " + eventCode);
    }

    public String getMessage_ru() {
        return message_ru;
    }

    public String getMessage_en() {
        return message_en;
    }

    public String getFbUrl() {
        return fbUrl;
    }
}
