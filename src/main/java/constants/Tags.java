package constants;

/**
 * Keys of a DNA account's link map.
 */
public enum Tags {
    /**
     * name() is the key in the link map; the conflict resolver compares keys against these
     * strings.
     */
    LEVEL_1_ACCOUNTS,
    LEVEL_2_ACCOUNTS
}
