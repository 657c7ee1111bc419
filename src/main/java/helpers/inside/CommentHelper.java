/*
 * Turns JSON text from Facebook or VKontakte into Comment value objects. constructComment picks
 * one of two private parsers by network. Each parser rejects a payload that has an "error" key by
 * throwing ForbiddenException tagged with the token's account id, then reads fixed keys into a
 * CommentVO. parseComments handles a Facebook batch: it walks the "data" array and groups the
 * built comments by their "post_id". The token is read only for its account id when an error is
 * reported.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Comment;

import exceptions.ForbiddenException;

import identity.Token;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds comment VOs from their JSON text representation.
 */
public class CommentHelper {
    /**
     * Builds comment from text source
     * @throws JSONException
     */
    public static  Comment constructComment(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        // Each supported network returns from inside its case, so no break is needed; any other
        // enum constant leaves the switch and reaches the exception below.
        switch (socialNetwork) {
            case Facebook:
                return  createFacebookCommentFromJSON(sourceObject, token);
            case Vkontakte:
                return createVkontakteCommentFromJSON(sourceObject, token);

        }

        throw new IllegalArgumentException("Illegal social network");
    }

    /**
     * Creates comment from FB JSON Object.
     * @throws JSONException
     * @throws ForbiddenException
     */
    private static CommentVO createFacebookCommentFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        // The error check runs before any field is read, so an error payload produces
        // ForbiddenException with the error text appended instead of failing on a missing field.
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        String id = object.getString("id");
        String fromid = object.getString("fromid");
        // getLong and getInt throw JSONException when the key is absent or cannot be read as a
        // number, so all five fields are required.
        long time =  object.getLong("time");
        int likes = object.getInt("likes");
        String text = object.getString("text");

        return new CommentVO(id,fromid, time, text, likes);
    }

    /**
     * Creates comment from VK JSON Object.
     * @throws JSONException
     * @throws ForbiddenException
     */
    private static CommentVO createVkontakteCommentFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }
        // VK uses other key names: "cid" becomes the comment id, "uid" the author id and "date"
        // the time, while likes sit in a nested object under "count".
        String id = object.getString("cid");
        String fromid = object.getString("uid");
        Long unixTime =  object.getLong("date");
        JSONObject likesJsonObject = object.getJSONObject("likes");
        int likes = likesJsonObject.getInt("count");
        String text = object.getString("text");

        return new CommentVO(id,fromid, unixTime, text, likes);
    }

    /**
     * Builds all comments from FB comments data object and puts them into a map based on related post.
     * @throws JSONException
     */
    public static Map<String,Set<Comment>> parseComments(String sourceJsonObject, Token token) throws JSONException {
        JSONObject object = new JSONObject(sourceJsonObject);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        // get comment list
        JSONArray commentListJsonObject = object.getJSONArray("data");
        Map<String,Set<Comment>> result = new HashMap<>();

        // Every element must carry all six keys; one bad element aborts the whole parse with
        // JSONException, and no partial map is returned.
        for (int i=0; i < commentListJsonObject.length(); i++ ) {
            JSONObject eachJsonObject = commentListJsonObject.getJSONObject(i);
            String relatedPostId = eachJsonObject.getString("post_id");
            String id = eachJsonObject.getString("id");
            String fromid = eachJsonObject.getString("fromid");
            long time =  eachJsonObject.getLong("time");
            int likes = eachJsonObject.getInt("likes");
            String text = eachJsonObject.getString("text");

            CommentVO commentVO = new CommentVO(id,fromid, time, text, likes);

            // The first comment for a post creates its set and later ones reuse it; put stores the
            // same set again, which changes nothing. For example, elements with post_id A, B, A
            // give a set of two for A, if the two are not equal, and a set of one for B.
            Set<Comment> tmpSet = result.get(relatedPostId);
            if (tmpSet == null) {
                tmpSet = new HashSet<>();
            }
            tmpSet.add(commentVO);
            result.put(relatedPostId,tmpSet);
        }

        // An empty "data" array gives an empty map, not null.
        return result;
    }

}
