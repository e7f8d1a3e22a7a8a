package events;

/**
 * An event posted on a bus. Subscribers are found by the event's class, the type they registered
 * for.
 */
public interface Event {
}
