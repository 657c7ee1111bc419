package entities.interfaces;

public interface Comment {

    String getId();

    String getFromId();

    int getLikes();
}
