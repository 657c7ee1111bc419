package constants;

/**
 * Facebook request parts. Schema and host are the settings fb.schema and fb.host; the
 * application id and secret are fb.app.id and fb.app.secret, with no real value shipped.
 */
public enum FbConstants {
    /**
     * The properties are read once, when the enum class is first initialized. Setting them later
     * changes nothing.
     */
    HTTPS_SCHEMA(System.getProperty("fb.schema", "https")),
    FACEBOOK_GRAPH_HOST(System.getProperty("fb.host", "graph.facebook.com")),
    FACEBOOK_TOCKEN_PATH("/oauth/access_token"),
    PARAM_GRANT_TYPE("grant_type"),
    PARAM_FB_EXCHANGE_TOKEN("fb_exchange_token"),
    PARAM_CLIENT_ID("client_id"),
    PARAM_CLIENT_SECRET("client_secret"),
    APPLICATION_ID(System.getProperty("fb.app.id", "")),
    APPLICATION_SECRET(System.getProperty("fb.app.secret", ""));

    private final String value;

    private FbConstants(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
