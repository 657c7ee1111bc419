/*
 * Holds, for each kind of event in a DNA account's queue, a Russian and an English title, a
 * description template and a picture name. The description getters fill the template with
 * String.format. The two picture getters build the normal and the double-size image address from
 * one shared base and the picture name.
 */
package constants;

/**
 * Texts and pictures of the events put in a DNA account's queue. Descriptions are format strings:
 * the score variants take a number, the others a text such as a rank or a friend's name.
 */
public enum EventCollection {
    /**
     * The score constants take a number in %.2f, so a score of 3.456 prints as 3.46. The two rank
     * constants and FRIEND_HAS_JOINED take text in %s.
     */
    WELCOME("Добро пожаловать", "Ваш счёт: %.2f", "Welcome", "Your score: %.2f", "welcome"),
    NEW_RANK_PLUS("Новый ранг", "Вы достигли ранга %s", "New rank", "You have reached the rank %s", "rank_plus"),
    NEW_RANK_MINUS("Новый ранг", "Ваш ранг снизился до %s", "New rank", "Your rank has dropped to %s", "rank_minus"),
    CONNECT_SOCIAL_NETWORK("Соцсеть подключена", "Счёт изменился на %.2f", "Network connected", "Your score changed by %.2f", "connect"),
    DISCONNECT_SOCIAL_NETWORK("Соцсеть отключена", "Счёт изменился на %.2f", "Network disconnected", "Your score changed by %.2f", "disconnect"),
    INCREASE_OWN_SCORE("Счёт вырос", "Ваш счёт вырос на %.2f", "Score up", "Your score went up by %.2f", "score_up"),
    DECREASE_OWN_SCORE("Счёт снизился", "Ваш счёт снизился на %.2f", "Score down", "Your score went down by %.2f", "score_down"),
    FRIEND_HAS_JOINED("Друг присоединился", "%s теперь в Social DNA", "A friend has joined", "%s has joined Social DNA", "friend");

    private static final String PICTURE_BASE = "https://cdn.example/events/";

    private final String title_ru;
    private final String description_ru;
    private final String title_en;
    private final String description_en;
    private final String picture;

    private EventCollection(String title_ru, String description_ru, String title_en, String description_en, String picture) {
        this.title_ru = title_ru;
        this.description_ru = description_ru;
        this.title_en = title_en;
        this.description_en = description_en;
        this.picture = picture;
    }

    public String getTitle_ru() {
        return title_ru;
    }

    public String getTitle_en() {
        return title_en;
    }

    /**
     * Meant for the %.2f constants. A %s template prints the double as Java writes it, so 3.0
     * shows as 3.0.
     */
    public String getDescription_ru(double score) {
        return String.format(description_ru, score);
    }

    public String getDescription_en(double score) {
        return String.format(description_en, score);
    }

    /**
     * Passing text to a %.2f template throws IllegalFormatConversionException, so this pair fits
     * only the rank and friend constants.
     */
    public String getDescriptionWithoutScores_ru(String text) {
        return String.format(description_ru, text);
    }

    public String getDescriptionWithoutScores_en(String text) {
        return String.format(description_en, text);
    }

    public String getPictureUrl() {
        return PICTURE_BASE + picture + ".png";
    }

    public String getPictureRetinaUrl() {
        return PICTURE_BASE + picture + "@2x.png";
    }
}
