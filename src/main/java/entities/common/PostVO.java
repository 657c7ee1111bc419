/*
 * Holds one post with its message, like count and comments, and is serialized with Jackson. The
 * comment set is always a fresh HashSet built by the constructor. commentsSize is either the size
 * of that set or, with the count-only constructor, a number given by the caller while the set
 * stays empty. attachComments builds a new post rather than changing this one, and getComments
 * hands out a copy of the set.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.HashSet;
import java.util.Set;

/**
 * Value object holding the information of a post: id, message, likes and comments.
 */
public class PostVO implements Post {

    /* Instance variables */
    @JsonProperty
    private final String postId;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final int likes;
    @JsonProperty
    private final Set<CommentVO> comments;
    @JsonProperty
    private final int commentsSize;

    /* Constructor */
    @Deprecated
    public PostVO(String postId, String message, int likes, Set<Comment> comments) {

        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<>();
        if (comments != null && !comments.isEmpty()) {
            for (Comment eachComment : comments) {
                // Every element is cast to CommentVO, so passing any other Comment implementation
                // throws ClassCastException. A null or empty set leaves the post with no comments.
                this.comments.add((CommentVO) eachComment);
            }
        }

        // Derived from the set after insertion, so comments that the HashSet treats as equal are
        // counted once: three comments of which two are equal give 2.
        this.commentsSize = this.comments.size();
    }

    /**
     * Creator used by Jackson. With likes last, its erased signature differs from the first
     * constructor, whose Set parameter erases to the same type. A commentsSize value in the JSON
     * is not read here; it is recomputed from the comments given.
     */
    @Deprecated
    @JsonCreator
    public PostVO(@JsonProperty("postId") String postId,
                  @JsonProperty("message") String message,
                  @JsonProperty("comments")Set<CommentVO> comments,
                  @JsonProperty("likes") int likes) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<>();
        if (comments != null && !comments.isEmpty()) {
            this.comments.addAll(comments);
        }

        this.commentsSize = this.comments.size();
    }

    @Deprecated
    public PostVO(String postId, String message, int likes, int commentsSize) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<>();
        // Count-only form: the count comes from the caller and the set stays empty, so
        // getCommentsSize can return, say, 12 while getComments returns an empty set.
        this.commentsSize = commentsSize;
    }
    /* Getter and Setter */
    @JsonIgnore
    public String getPostId() { return postId; }
    @JsonIgnore
    public String getMessage() { return message; }
    @JsonIgnore
    public int getLikes() { return likes; }
    @JsonIgnore
    public Set<Comment> getComments() {
        // Builds a new set on each call, so adding to or removing from the result does not change
        // this post; the comment objects themselves are shared.
        Set<Comment> result = new HashSet<>();
        if (comments != null && !comments.isEmpty()){
            result.addAll(comments);
        }
        return result;
    }
    @JsonIgnore
    public int getCommentsSize() { return commentsSize; }

    @JsonIgnore
    public PostVO attachComments(Set<Comment> comments){
        // Goes through the casting constructor, so the new post's commentsSize is recomputed from
        // the given set, and any count set by the count-only constructor is dropped.
        return new PostVO(this.postId, this.message, this.likes, comments);
    }

    /**
     * Two objects are equals if they have the same id
     * @param o
     * @return
     */
    @JsonIgnore @Override
    public boolean equals(Object o) {
        // Equality is by postId only, matching hashCode. A null postId throws
        // NullPointerException.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO postVO = (PostVO) o;

        if (!postId.equals(postVO.postId)) return false;

        return true;
    }

    /**
     * The hash code of this object is equals to the hash code of the post id
     * @return
     */
    @JsonIgnore @Override
    public int hashCode() {
        return postId.hashCode();
    }

    /**
     * Make a deep object compare between this object with another.
     * This compare every single field
     * @param o
     * @return
     */
    @JsonIgnore
    public boolean deepEquals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO postVO = (PostVO) o;

        if (likes != postVO.likes) return false;
        if (message != null ? !message.equals(postVO.message) : postVO.message != null) return false;
        if (!postId.equals(postVO.postId)) return false;
        // Set equality ignores order. commentsSize is not compared, so two posts built with the
        // count-only constructor that have different counts but the same id, message and likes are
        // deepEquals.
        if (!comments.equals(postVO.comments)) return false;

        return true;
    }
}
