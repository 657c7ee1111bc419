/*
 * Converts the JSON text of one user into a UserProfileVO tagged with its network's name.
 * constructUserProfile dispatches to a Facebook or VK parser, and constructUserSubscriberProfile
 * to a Facebook-only parser for a differently shaped record. The Facebook parsers throw
 * ForbiddenException when the payload has an "error" key. Optional fields follow one pattern: a
 * missing key or the text "null", compared ignoring case, leaves the value null. The id and name
 * keys are required and throw JSONException when absent.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.UserProfileVO;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds user profiles from their JSON text representation.
 */
public class UserProfileHelper {
    /**
     * Constructs profile
     * @throws JSONException
     */
    public static UserProfile constructUserProfile(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return  createFacebookUserProfileFromFqlJSON(sourceObject, token);
            case Vkontakte:
                return createVkontakteUserProfileFromJSON(sourceObject, token);
        }
        throw new IllegalArgumentException("Illegal social network");
    }
    /**
     * Constructs subscriber profile
     * @throws JSONException
     */
    public static UserProfile constructUserSubscriberProfile(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        // Only Facebook is handled here; Vkontakte reaches the exception below.
        switch (socialNetwork) {
            case Facebook:
                return createFacebookUserProfileSubscribersFromFqlJSON(sourceObject, token);
        }
        throw new IllegalArgumentException("Illegal social network");
    }
    /**
     * Creates profile from VK JSON Object
     * @throws JSONException
     * @throws ForbiddenException
     */
    public static UserProfileVO createVkontakteUserProfileFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        // This parser is public and reads fields straight away; "uid", "first_name" and
        // "last_name" are required.
        JSONObject object = new JSONObject(jsonString);
        String id = object.getString("uid");
        String firstName = object.getString("first_name");
        String lastName = object.getString("last_name");
        // Example: first name A and last name B give "A B".
        String name = firstName +" " + lastName;
        String gender = null;
        // A "null" value is skipped before getInt is tried. A sex of 2 maps to male and 1 to
        // female, and any other number leaves gender null.
        if (object.has("sex") && !object.getString("sex").equalsIgnoreCase("null")) {
            int sex = object.getInt("sex");
            if (sex == 2) {
                gender = "male";
            } else if (sex == 1){
                gender = "female";
            }
        }
        // Locale is fixed for every VK profile, and email is never read from VK data.
        String locale ="ru_RU";
        String email = null;

        String pictureUrl = null;
        if (object.has("photo_200_orig") && !object.getString("photo_200_orig").equalsIgnoreCase("null")) {
            pictureUrl = object.getString("photo_200_orig");
        }

        // -1 stays when "counters" or its "friends" entry is missing or "null".
        int friendCount = -1;

        if (object.has("counters")) {
            JSONObject counters = object.getJSONObject("counters");

            if (counters.has("friends") && !counters.getString("friends").equalsIgnoreCase("null")) {
                friendCount = counters.getInt("friends");
            }
        }


        return new UserProfileVO(id,name, gender, locale, email, pictureUrl, friendCount, SocialNetworks.Vkontakte.name());
    }
    /**
     * Creates profile from fb JSON Object
     * @throws JSONException
     * @throws ForbiddenException
     */
    private static UserProfileVO createFacebookUserProfileFromFqlJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        // FQL-style keys are read here ("uid", "sex", "pic_big"), unlike the "id", "gender" and
        // "picture" keys of the subscriber parser below.
        String id = object.getString("uid");
        String name = object.getString("name");
        String gender = null;
        if (object.has("sex") && !object.getString("sex").equalsIgnoreCase("null")) {
            gender = object.getString("sex");
        }
        String locale = null;
        if (object.has("locale") && !object.getString("locale").equalsIgnoreCase("null")) {
            locale = object.getString("locale");
        }
        String email = null;
        if (object.has("email") && !object.getString("email").equalsIgnoreCase("null")) {
             email = object.getString("email");
        }
        String pictureUrl = null;
        if (object.has("pic_big") && !object.getString("pic_big").equalsIgnoreCase("null")) {
            pictureUrl = object.getString("pic_big");
        }
        // There are three outcomes: 0 when the key is absent, -1 when it holds "null", otherwise
        // the parsed number. A non-numeric string makes Integer.parseInt throw
        // NumberFormatException. Example: "150" gives 150.
        int friendCount = 0;
         if (object.has("friend_count")) {

             String friendCountString = object.getString("friend_count");

             if (friendCountString != null && !friendCountString.equalsIgnoreCase("null")) {
                 friendCount = Integer.parseInt(friendCountString);
             } else {
                 friendCount = -1;
             }

        }
        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, SocialNetworks.Facebook.name());
    }
    /**
     * Creates profile from fb JSON subscribers Object
     * @throws JSONException
     * @throws ForbiddenException
     */
    private static UserProfileVO createFacebookUserProfileSubscribersFromFqlJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        // Email is never set for subscriber records.
        String id = object.getString("id");
        String name = object.getString("name");
        String gender = null;
        if (object.has("gender") && !object.getString("gender").equalsIgnoreCase("null")) {
            gender = object.getString("gender");
        }
        String locale = null;
        if (object.has("locale") && !object.getString("locale").equalsIgnoreCase("null")) {
            locale = object.getString("locale");
        }
        String email = null;
        String pictureUrl = null;
        // The URL is nested as picture.data.url. A missing level leaves pictureUrl null, but a
        // level that exists and is not an object makes getJSONObject throw.
        if (object.has("picture")) {
            JSONObject pictureChildJSONObject = object.getJSONObject("picture");
            if (pictureChildJSONObject.has("data")) {
               JSONObject dataChildJsonObject = pictureChildJSONObject.getJSONObject("data");
               if (dataChildJsonObject.has("url") && !dataChildJsonObject.getString("url").equalsIgnoreCase("null")) {
                   pictureUrl = dataChildJsonObject.getString("url");
               }
            }
        }
        // The friend count here is a fixed value, not read from the JSON.
        int friendCount = 1;

        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, SocialNetworks.Facebook.name());
    }


}
