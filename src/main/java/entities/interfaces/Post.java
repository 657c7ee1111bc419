/*
 * Read view of a post, including its likes and comments, with a way to attach comments.
 */
package entities.interfaces;

import java.util.Set;

public interface Post {

    String getPostId();

    String getMessage();

    int getLikes();

    Set<Comment> getComments();

    int getCommentsSize();

    Post attachComments(Set<Comment> comments);

    boolean deepEquals(Object o);
}
