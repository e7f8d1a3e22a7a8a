package events;

/**
 * Registers subscribers for an event type.
 */
public interface Registry {
    void register(Class<?> eventType, Subscriber subscriber);
}
