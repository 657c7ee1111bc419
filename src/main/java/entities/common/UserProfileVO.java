/*
 * Holds one person's profile from a social network in immutable fields. Jackson fills them through
 * the annotated constructor and writes them out from the fields directly. equals, hashCode and
 * compareTo look only at the network name and the user id. Two reads of the same person with
 * different names or counts are therefore one element in a set and sort together.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserProfile;

/**
 * Value object for one user profile of a social network. Identity is the network and the user id;
 * the natural order is by network, then id.
 */
public class UserProfileVO implements UserProfile, Comparable<UserProfileVO> {

    @JsonProperty private final String id;
    @JsonProperty private final String name;
    @JsonProperty private final String gender;
    @JsonProperty private final String locale;
    @JsonProperty private final String email;
    @JsonProperty private final String pictureUrl;
    @JsonProperty private final int friendCount;
    @JsonProperty private final String socialNetworkName;

    /**
     * equals, hashCode and compareTo call methods on id and socialNetworkName, so both must be
     * non-null for a profile used in sets or sorting.
     */
    @JsonCreator
    public UserProfileVO(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("gender") String gender,
                         @JsonProperty("locale") String locale,
                         @JsonProperty("email") String email,
                         @JsonProperty("pictureUrl") String pictureUrl,
                         @JsonProperty("friendCount") int friendCount,
                         @JsonProperty("socialNetworkName") String socialNetworkName) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
        this.socialNetworkName = socialNetworkName;
    }

    @JsonIgnore
    public String getId() {
        return id;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getGender() {
        return gender;
    }

    @JsonIgnore
    public String getLocale() {
        return locale;
    }

    @JsonIgnore
    public String getEmail() {
        return email;
    }

    @JsonIgnore
    public String getPictureUrl() {
        return pictureUrl;
    }

    @JsonIgnore
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileVO that = (UserProfileVO) o;
        // Name, email, picture and friendCount play no part, so a HashSet keeps whichever copy of
        // a person was added first.
        return id.equals(that.id) && socialNetworkName.equals(that.socialNetworkName);
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // Built from the same two fields as equals, so equal profiles always get equal hash codes.
        return 31 * id.hashCode() + socialNetworkName.hashCode();
    }

    @Override
    @JsonIgnore
    public int compareTo(UserProfileVO o) {
        // Network first, then id, both compared as strings, so id 100 sorts before id 9.
        int byNetwork = socialNetworkName.compareTo(o.socialNetworkName);
        return byNetwork != 0 ? byNetwork : id.compareTo(o.id);
    }
}
