package entities.interfaces;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;

import java.util.Set;

/**
 * What was read from one social network about a user at one time, with the scores computed from
 * it.
 */
public interface UserState {

    /**
     * UserStateHelper gives each state a new random UUID, so two reads of the same user never
     * share a state id.
     */
    String getUserStateId();

    String getSocialNetworkUserId();

    String getSocialNetworkName();

    UserProfileVO getMe();

    Set<UserProfileVO> getFriends();

    Set<UserProfileVO> getSubscribers();

    Set<PostVO> getPosts();

    Set<String> getAllLikedObjectId();

    Set<ContextVO> getContexts();
}
