package constants;

/**
 * Locales for which texts exist.
 */
public enum LocaleCollection {
    /**
     * The constants are lower case, so name() gives "en" and "ru", the same suffixes as the _en
     * and _ru getters.
     */
    en,
    ru
}
