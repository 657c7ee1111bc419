/*
 * Exposes the author id and the number of likes of one comment.
 */
package entities.interfaces;

public interface Comment {

    String getFromId();

    int getLikes();
}
