/*
 * Checks two executors under Robolectric. A serial wrapper over a four-thread pool must run 200
 * tasks one at a time and in submission order. The main-thread executor must hold its task until
 * the main looper is idled, then run it on that looper.
 */
package executor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExecutorsTest {
    @Test
    public void serialExecutorRunsOneAtATimeInOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            Executor serial = ExecutorFactory.serialExecutor(pool);
            List<Integer> order = Collections.synchronizedList(new ArrayList<>());
            // running counts tasks that are inside their body at the same moment; any value above
            // 1 on entry means two tasks overlapped, which overlaps records.
            AtomicInteger running = new AtomicInteger(), overlaps = new AtomicInteger();
            CountDownLatch done = new CountDownLatch(200);
            for (int i = 0; i < 200; i++) {
                int n = i;
                serial.execute(() -> {
                    if (running.incrementAndGet() > 1) overlaps.incrementAndGet();
                    // Yielding mid-task widens the window in which a second pool thread could
                    // start the next task if the executor allowed it.
                    Thread.yield();
                    order.add(n);
                    running.decrementAndGet();
                    done.countDown();
                });
            }
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(0, overlaps.get());
            for (int i = 0; i < 200; i++) assertEquals(i, (int) order.get(i));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void mainThreadExecutorRunsOnTheMainLooper() {
        Looper[] ranOn = {null};
        MainThreadExecutor.INSTANCE.execute(() -> ranOn[0] = Looper.myLooper());
        // Nothing has run yet: the task waits in the main looper's queue until the shadow idles
        // it.
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), ranOn[0]);
    }
}
