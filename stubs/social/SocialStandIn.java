/*
 * Stand-in for Facebook (Graph API and FQL) and the VK API, which can't be had here: one small
 * HTTP server on this machine, answering what the project's providers send, computed from the
 * fixture in fixture.json (users with tokens, friends, subscribers, wall posts with likes and
 * comments, liked ids, permissions). Posts shared through it are added to the user's wall, and
 * exchanged tokens are kept, for as long as it runs.
 * Run: java SocialStandIn <port> <fixture.json>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialStandIn {

    private static final Pattern STREAM = Pattern.compile("from stream where source_id=(\\S+) and actor_id=(\\S+) and created_time > (\\d+)");

    private final JSONObject facebook;
    private final JSONObject vkontakte;
    private final Map<String, String> extraFacebookTokens = new HashMap<>();
    private int sharedPosts = 0;

    SocialStandIn(JSONObject fixture) throws JSONException {
        this.facebook = fixture.getJSONObject("facebook");
        this.vkontakte = fixture.getJSONObject("vkontakte");
    }

    public static void main(String[] args) throws Exception {
        SocialStandIn standIn = new SocialStandIn(new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Social stand-in listening on 127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/method/")) {
                body = vk(path.substring("/method/".length()), params).toString();
            } else if (path.equals("/oauth/access_token")) {
                body = exchangeToken(params);
            } else {
                body = facebook(path, params).toString();
            }
        } catch (FacebookError e) {
            status = 400;
            body = e.body;
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":{\"message\":\"" + e + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static JSONObject user(JSONObject network, String uid) throws JSONException {
        JSONArray users = network.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static long secondsAgo(JSONObject item) throws JSONException {
        return System.currentTimeMillis() / 1000 - item.getLong("daysAgo") * 86400;
    }

    // ------------------------------------------------------------------ Facebook

    private static class FacebookError extends Exception {
        final String body;

        FacebookError(String message, int code, Integer subcode) {
            super(message);
            this.body = "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code
                    + (subcode != null ? ",\"error_subcode\":" + subcode : "") + "}}";
        }
    }

    private JSONObject facebookUserByToken(String token) throws Exception {
        if (token != null && facebook.getJSONObject("expiredTokens").has(token)) {
            throw new FacebookError("Error validating access token: Session has expired.", 190, 463);
        }
        String uid = extraFacebookTokens.get(token);
        JSONArray users = facebook.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject each = users.getJSONObject(i);
            if (each.getString("token").equals(token) || each.getString("uid").equals(uid)) {
                return each;
            }
        }
        throw new FacebookError("Invalid OAuth access token.", 190, null);
    }

    private JSONObject facebook(String path, Map<String, String> params) throws Exception {
        JSONObject me = facebookUserByToken(params.get("access_token"));
        if (path.equals("/fql")) {
            return new JSONObject().put("data", fql(params.get("q").toLowerCase(), me));
        }
        if (path.equals("/me/feed")) {
            if (!contains(me.getJSONArray("permissions"), "publish_actions")) {
                throw new FacebookError("(#200) The user hasn't authorized the application to perform this action", 200, null);
            }
            String id = "shared" + (++sharedPosts);
            me.getJSONArray("posts").put(new JSONObject().put("id", id).put("message", params.get("message"))
                    .put("link", params.get("link")).put("daysAgo", 0).put("likes", 0).put("comments", new JSONArray()));
            return new JSONObject().put("id", me.getString("uid") + "_" + id);
        }
        Matcher subscribers = Pattern.compile("/(\\w+)/subscribers").matcher(path);
        if (subscribers.matches()) {
            JSONObject owner = subscribers.group(1).equals("me") ? me : user(facebook, subscribers.group(1));
            if (owner == null) {
                throw new FacebookError("Unsupported get request.", 100, null);
            }
            JSONArray data = new JSONArray();
            JSONArray ids = owner.getJSONArray("subscribers");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject each = user(facebook, ids.getString(i));
                data.put(new JSONObject().put("id", each.getString("uid")).put("name", each.getString("name"))
                        .put("gender", each.getString("sex")).put("locale", each.getString("locale"))
                        .put("picture", new JSONObject().put("data", new JSONObject().put("url", each.opt("pic_big")))));
            }
            // Every subscriber comes back in one list with no paging object, where the Graph API
            // pages long lists.
            return new JSONObject().put("data", data);
        }
        throw new FacebookError("Unknown path " + path, 2500, null);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject facebookRow(JSONObject user) throws JSONException {
        return new JSONObject().put("uid", user.getString("uid")).put("name", user.getString("name"))
                .put("locale", user.getString("locale")).put("email", user.opt("email") == null ? JSONObject.NULL : user.get("email"))
                .put("pic_big", user.opt("pic_big") == null ? JSONObject.NULL : user.get("pic_big"))
                .put("sex", user.getString("sex")).put("friend_count", user.getJSONArray("friends").length());
    }

    private JSONArray fql(String query, JSONObject me) throws Exception {
        JSONArray rows = new JSONArray();
        if (query.contains("from permissions where uid=me()")) {
            JSONObject row = new JSONObject();
            for (String each : query.substring("select ".length(), query.indexOf(" from")).split(",")) {
                row.put(each.trim(), contains(me.getJSONArray("permissions"), each.trim()) ? 1 : 0);
            }
            return rows.put(row);
        }
        if (query.contains("from like where user_id=me()")) {
            JSONArray likes = me.getJSONArray("likes");
            for (int i = 0; i < likes.length(); i++) {
                rows.put(new JSONObject().put("object_id", likes.getString(i)));
            }
            return rows;
        }
        if (query.contains("from user where uid in (select uid2 from friend where uid1=me())")) {
            JSONArray friends = me.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                rows.put(facebookRow(user(facebook, friends.getString(i))));
            }
            return rows;
        }
        Matcher userQuery = Pattern.compile("from user where uid=(me\\(\\)|\\w+)$").matcher(query);
        if (userQuery.find()) {
            JSONObject user = userQuery.group(1).equals("me()") ? me : user(facebook, userQuery.group(1));
            return user == null ? rows : rows.put(facebookRow(user));
        }
        Matcher stream = STREAM.matcher(query);
        if (!stream.find()) {
            // Real FQL accepts any valid query. Here only the query shapes matched above are
            // answered, after lowercasing, and anything else gets this 601 error.
            throw new FacebookError("(#601) Parser error: unexpected query", 601, null);
        }
        String source = stream.group(1).equals("me()") ? me.getString("uid") : stream.group(1);
        String actor = stream.group(2).equals("me()") ? me.getString("uid") : stream.group(2);
        long after = Long.parseLong(stream.group(3));
        JSONObject owner = source.equals(actor) ? user(facebook, source) : null;
        JSONArray posts = owner == null ? new JSONArray() : owner.getJSONArray("posts");
        boolean comments = query.startsWith("select id, post_id, text, time, fromid, likes from comment");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (secondsAgo(post) <= after) {
                continue;
            }
            String postId = source + "_" + post.getString("id");
            JSONArray postComments = post.getJSONArray("comments");
            if (!comments) {
                rows.put(new JSONObject().put("post_id", postId).put("message", post.getString("message"))
                        .put("likes", new JSONObject().put("count", post.getInt("likes")))
                        .put("comment_info", new JSONObject().put("comment_count", postComments.length())));
                continue;
            }
            for (int j = 0; j < postComments.length(); j++) {
                JSONObject comment = postComments.getJSONObject(j);
                rows.put(new JSONObject().put("id", comment.getString("id")).put("post_id", postId)
                        .put("text", comment.getString("text")).put("time", secondsAgo(comment))
                        .put("fromid", comment.getString("fromid")).put("likes", comment.getInt("likes")));
            }
        }
        return rows;
    }

    private String exchangeToken(Map<String, String> params) throws Exception {
        JSONObject app = facebook.getJSONObject("app");
        if (!app.getString("id").equals(params.get("client_id")) || !app.getString("secret").equals(params.get("client_secret"))) {
            throw new FacebookError("Error validating client secret.", 1, null);
        }
        JSONObject user = facebookUserByToken(params.get("fb_exchange_token"));
        String newToken = "fb-extended-" + user.getString("uid") + "-" + (extraFacebookTokens.size() + 1);
        extraFacebookTokens.put(newToken, user.getString("uid"));
        // Facebook reports the lifetime it actually grants; here expires is always 5183999,
        // whatever the token.
        return "access_token=" + newToken + "&expires=5183999";
    }

    // ------------------------------------------------------------------ VK

    private static JSONObject vkError(int code, String message) throws JSONException {
        // VK's own error objects also carry request_params; this one holds only the code and the
        // message.
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    private JSONObject vkRow(JSONObject user) throws JSONException {
        return new JSONObject().put("uid", user.getInt("uid")).put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name")).put("sex", user.getInt("sex"))
                .put("photo_200_orig", user.opt("photo_200_orig") == null ? JSONObject.NULL : user.get("photo_200_orig"))
                .put("counters", new JSONObject().put("friends", user.getJSONArray("friends").length()));
    }

    // a post row as wall.get and fave.getPosts give it; to_id names the wall's owner
    private static JSONObject vkPost(JSONObject owner, JSONObject post) throws JSONException {
        return new JSONObject().put("id", post.getInt("id")).put("to_id", owner.getInt("uid")).put("from_id", owner.getInt("uid"))
                .put("date", secondsAgo(post)).put("text", post.getString("text"))
                .put("likes", new JSONObject().put("count", post.getInt("likes")))
                .put("comments", new JSONObject().put("count", post.getJSONArray("comments").length()));
    }

    private static JSONObject vkPostById(JSONObject owner, String id) throws JSONException {
        JSONArray posts = owner.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("id").equals(id)) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray vkUsers(JSONArray ids) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            rows.put(vkRow(user(vkontakte, ids.getString(i))));
        }
        return rows;
    }

    private JSONObject vk(String method, Map<String, String> params) throws Exception {
        String token = params.get("access_token");
        if (token != null && vkontakte.getJSONObject("expiredTokens").has(token)) {
            return vkError(5, "User authorization failed: access_token has expired.");
        }
        JSONObject me = null;
        JSONArray users = vkontakte.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("token").equals(token)) {
                me = users.getJSONObject(i);
            }
        }
        if (me == null) {
            return vkError(5, "User authorization failed: invalid access_token.");
        }
        String ownerId = params.containsKey("owner_id") ? params.get("owner_id") : method.equals("users.getFollowers") ? params.get("uid") : null;
        JSONObject owner = ownerId == null ? me : user(vkontakte, ownerId);
        if (owner == null) {
            return vkError(113, "Invalid user id");
        }
        switch (method) {
            case "account.getAppPermissions":
                return new JSONObject().put("response", me.getInt("permissionMask"));
            case "users.get": {
                // uids is looked up as a single id, so a comma-separated list finds nobody and
                // gives an empty array, while VK returns one row for each listed id.
                JSONObject user = params.containsKey("uids") ? user(vkontakte, params.get("uids")) : me;
                return new JSONObject().put("response", user == null ? new JSONArray() : new JSONArray().put(vkRow(user)));
            }
            case "friends.get":
                // fields, count and offset are ignored, so every friend comes back as a full row,
                // where VK gives bare ids unless fields is set.
                return new JSONObject().put("response", vkUsers(me.getJSONArray("friends")));
            case "users.getFollowers": {
                JSONArray items = vkUsers(owner.getJSONArray("followers"));
                return new JSONObject().put("response", new JSONObject().put("count", items.length()).put("items", items));
            }
            case "fave.getPosts": {
                JSONArray faves = me.getJSONArray("faves");
                JSONArray response = new JSONArray().put(faves.length());
                for (int i = 0; i < faves.length(); i++) {
                    JSONObject wallOwner = user(vkontakte, faves.getJSONObject(i).getString("owner_id"));
                    response.put(vkPost(wallOwner, vkPostById(wallOwner, faves.getJSONObject(i).getString("id"))));
                }
                return new JSONObject().put("response", response);
            }
            case "wall.get": {
                // count and offset are ignored, so the whole wall comes back, where VK returns at
                // most count posts, 20 by default.
                JSONArray posts = owner.getJSONArray("posts");
                JSONArray response = new JSONArray().put(posts.length());
                for (int i = 0; i < posts.length(); i++) {
                    response.put(vkPost(owner, posts.getJSONObject(i)));
                }
                return new JSONObject().put("response", response);
            }
            case "wall.getComments": {
                JSONObject post = vkPostById(owner, params.get("post_id"));
                if (post == null) {
                    return vkError(100, "One of the parameters specified was missing or invalid: post_id");
                }
                JSONArray comments = post.getJSONArray("comments");
                JSONArray response = new JSONArray().put(comments.length());
                for (int j = 0; j < comments.length(); j++) {
                    JSONObject comment = comments.getJSONObject(j);
                    response.put(new JSONObject().put("cid", comment.getInt("cid")).put("uid", comment.getInt("uid"))
                            .put("date", secondsAgo(comment)).put("text", comment.getString("text"))
                            .put("likes", new JSONObject().put("count", comment.getInt("likes"))));
                }
                return new JSONObject().put("response", response);
            }
            case "wall.post": {
                if ((me.getInt("permissionMask") & 8192) == 0) {
                    return vkError(15, "Access denied: no access to call this method");
                }
                JSONArray posts = me.getJSONArray("posts");
                int id = 1000 + posts.length();
                posts.put(new JSONObject().put("id", id).put("text", params.get("message")).put("attachments", params.get("attachments"))
                        .put("daysAgo", 0).put("likes", 0).put("comments", new JSONArray()));
                return new JSONObject().put("response", new JSONObject().put("post_id", id));
            }
            default:
                return vkError(3, "Unknown method passed");
        }
    }
}
