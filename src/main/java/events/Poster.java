package events;

/**
 * Posts events to the subscribers of their type.
 */
public interface Poster {
    void post(Event event);
}
