/*
 * Builds Post value objects from the JSON text of a single post, choosing the parser by social
 * network. Both parsers throw ForbiddenException, with the token's account id, when the payload
 * contains "error". The Facebook path gives a post with an empty comment set. The VK path keeps
 * only the comment count taken from the nested "comments" object.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Post;

import exceptions.ForbiddenException;

import identity.Token;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct post objects from different sources.
 */
public class PostHelper {
    public static Post constructPost(final String sourceObject, final SocialNetworks socialNetwork, final Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return  createFacebookPostFromJSON(sourceObject, token);
            case Vkontakte:
                return createVkontaktePostWithoutComments(sourceObject, token);

        }

        throw new IllegalArgumentException("Illegal social network in current method");
    }


    private static PostVO createFacebookPostFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        String post_id = object.getString("post_id");
        String message = object.getString("message");
        // "likes" may hold an object with a "count" or some other value, and a leading brace in
        // its string form tells them apart. Any non-object value leaves likes at 0, while a
        // missing "likes" key makes get throw. For example, {"count":5} gives 5, but a plain 5
        // gives 0.
        String likesAsString = object.get("likes").toString();
        int likes = 0;
        if(likesAsString.startsWith("{")) {
            JSONObject likesJsonObject = object.getJSONObject("likes");
            likes = likesJsonObject.getInt("count");
        }

        return new PostVO(post_id, message, likes, new HashSet());
    }

    private static PostVO createVkontaktePostWithoutComments(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }
        // VK keys differ: "id" and "text" become the post id and message. Likes and comments are
        // nested objects, and each must have a "count".
        String post_id = object.getString("id");
        String message = object.getString("text");
        JSONObject likesJsonObject = object.getJSONObject("likes");
        int likes = likesJsonObject.getInt("count");
        JSONObject commentsJsonObject = object.getJSONObject("comments");
        int commentsCount = commentsJsonObject.getInt("count");


        return new PostVO(post_id, message, likes, commentsCount);
    }
}
