/*
 * Unit tests for EventBus, MemoizedProvider and ProviderSet. The bus tests check three things:
 * events posted before drainQueue are queued and replayed in order to the subscribers of their
 * exact class, later posts reach subscribers at once, and each subscriber runs on the executor it
 * was added with. The provider tests check that delegates are called only once.
 */
package app.inject;

import static org.junit.Assert.*;

import events.Event;
import events.Subscriber;
import java.util.*;
import java.util.concurrent.Executor;
import org.junit.Test;
import providers.Provider;

public class InjectTest {
    static class A implements Event {}
    static class B implements Event {}

    @Test
    public void queuedEventsReplayToSubscribersOfTheirType() {
        List<String> got = new ArrayList<>();
        EventBus bus = new EventBus(Runnable::run);
        Event a1 = new A(), b1 = new B(), a2 = new A();
        // The trailing 3 covers any A other than a1 and a2, here the one posted after draining.
        bus.register(A.class, e -> got.add("A" + (e == a1 ? 1 : e == a2 ? 2 : 3)));
        bus.register(B.class, e -> got.add(e == b1 ? "B1" : "B?"));
        bus.post(a1);
        bus.post(b1);
        bus.post(a2);
        assertTrue(got.isEmpty());
        bus.drainQueue();
        assertEquals(Arrays.asList("A1", "B1", "A2"), got);
        bus.drainQueue();
        // After draining, a post reaches its subscriber at once through the direct executor.
        bus.post(new A());
        assertEquals(Arrays.asList("A1", "B1", "A2", "A3"), got);
    }

    @Test
    public void subscriberRunsOnItsOwnExecutorAndMissesAreQuiet() {
        List<Runnable> own = new ArrayList<>(), other = new ArrayList<>();
        List<Event> got = new ArrayList<>();
        EventBus bus = new EventBus(r -> fail("bus executor used"));
        Subscriber s = got::add;
        bus.addSubscriber(A.class, other::add, s);
        // The same subscriber is added twice for A, but only the later executor receives the task,
        // so the second add replaces the first.
        bus.addSubscriber(A.class, own::add, s);
        bus.drainQueue();
        // B has no subscriber, so the post is dropped without error.
        bus.post(new B());
        Event a = new A();
        bus.post(a);
        assertTrue(other.isEmpty());
        assertEquals(1, own.size());
        assertTrue(got.isEmpty());
        own.get(0).run();
        assertEquals(Collections.singletonList(a), got);
        assertThrows(NullPointerException.class, () -> bus.post(null));
        assertThrows(NullPointerException.class, () -> bus.addSubscriber(A.class, (Executor) null, s));
    }

    @Test
    public void memoizedProviderCallsDelegateOnce() {
        int[] calls = {0, 0};
        // The delegates count their calls, and each must run once. The second provider shows that
        // a null result is memoized too.
        MemoizedProvider p = new MemoizedProvider(() -> "v" + calls[0]++);
        assertEquals("v0", p.get());
        assertEquals("v0", p.get());
        MemoizedProvider n = new MemoizedProvider(() -> { calls[1]++; return null; });
        assertNull(n.get());
        assertNull(n.get());
        assertArrayEquals(new int[] {1, 1}, calls);
    }

    @Test
    public void providerSetResolvesOnceAndAddsLateProvidersAtOnce() {
        int[] calls = {0};
        Provider x1 = () -> { calls[0]++; return "x"; }, x2 = () -> "x", y = () -> "y";
        // x1 and x2 both give 'x', so the set holds three values, and nothing is called until get.
        // The returned view is live and unmodifiable: a provider added later shows up in it at
        // once, and a repeated get does not call x1 again.
        ProviderSet set = ProviderSet.fromProviders(new HashSet<>(Arrays.asList(x1, x2, y)));
        set.addProvider(() -> "w");
        assertEquals(0, calls[0]);
        Set<Object> view = set.get();
        assertEquals(new HashSet<>(Arrays.asList("x", "y", "w")), view);
        set.addProvider(() -> "z");
        assertTrue(view.contains("z"));
        set.get();
        assertEquals(1, calls[0]);
        assertThrows(UnsupportedOperationException.class, () -> view.add("q"));
    }
}
