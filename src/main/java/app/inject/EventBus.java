/*
 * Delivers events to subscribers chosen by the event's exact runtime class, running each one on
 * the Executor it was registered with. Until drainQueue is called, post only appends to an
 * internal queue. drainQueue detaches that queue and re-posts its events in arrival order, and
 * from then on every post dispatches at once. The subscriber map and the queue are guarded by the
 * bus's own monitor, while executors are handed work outside it.
 */
package app.inject;

import events.Event;
import events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements events.Poster, events.Registry {
    private final Executor executor;

    /**
     * Keyed by exact event class. Registering one subscriber twice for a class keeps only the
     * latest executor, because the inner map's put replaces the old value.
     */
    private final Map<Class<?>, ConcurrentHashMap<Subscriber, Executor>> subscribers = new HashMap<>();

    private Queue<Event> queue = new ArrayDeque<>();
    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void register(Class eventType, Subscriber subscriber) {
        addSubscriber(eventType, executor, subscriber);
    }

    void drainQueue() {
        Collection<Event> drainedQueue = null;
        synchronized (this) {
            if (queue != null) {
                drainedQueue = queue;
                // The null queue is permanent, so a second drainQueue finds nothing and later
                // posts skip queuing. The re-posts below run after the lock is released and so go
                // down the dispatch path instead of being queued again.
                queue = null;
            }
        }
        if (drainedQueue != null) {
            for (Event event : drainedQueue) {
                post(event);
            }
        }
    }

    public void post(Event event) {
        Checks.checkNotNull(event);
        /*
         * While the queue exists, events are held back until it is drained.
         */
        synchronized (this) {
            Queue<Event> queueLocal = queue;
            if (queueLocal != null) {
                queueLocal.add(event);
                return;
            }
        }
        // Only event.getClass() is looked up, so an event of a subclass never reaches subscribers
        // of its supertype. The loop walks the live ConcurrentHashMap entry set, whose iteration
        // tolerates registrations made meanwhile.
        for (Map.Entry<Subscriber, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(() -> dispatch(entry, event));
        }
    }

    private synchronized Set<Map.Entry<Subscriber, Executor>> getSubscribers(Event event) {
        ConcurrentHashMap<Subscriber, Executor> typeSubscribers = subscribers.get(event.getClass());
        return typeSubscribers == null ? Collections.emptySet() : typeSubscribers.entrySet();
    }

    /** Dispatches the event to the subscriber of the given pair */
    public static void dispatch(Map.Entry<Subscriber, Executor> subscriberExecutorPair, Event event) {
        deliver(subscriberExecutorPair, event);
    }

    /** Delivers the event to the subscriber */
    private static void deliver(Map.Entry<Subscriber, Executor> subscriberExecutorPair, Event event) {
        Subscriber subscriber = subscriberExecutorPair.getKey();
            subscriber.handle(event);
    }

    public synchronized void addSubscriber(
            Class eventType, Executor executor, Subscriber subscriber) {
        Checks.checkNotNull(eventType);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(executor);
        if (!subscribers.containsKey(eventType)) {
            subscribers.put(eventType, new ConcurrentHashMap<Subscriber, Executor>());
        }
        subscribers.get(eventType).put(subscriber, executor);
    }
}
