package events;

/**
 * Receives the events of the type it was registered for.
 */
public interface Subscriber {
    void handle(Event event);
}
