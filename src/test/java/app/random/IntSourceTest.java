/*
 * Checks that IntSource.Default gives more than ten distinct values over 20 draws, and that
 * ThreadLocalRandomSource returns the same Random on repeated calls in one thread but a different
 * one on another thread.
 */
package app.random;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class IntSourceTest {
    @Test
    public void defaultSourceGivesRandomInts() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 20; i++) seen.add(IntSource.Default.nextInt());
        assertTrue(seen.size() > 10);
    }

    @Test
    public void eachThreadHasItsOwnRandom() throws Exception {
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        Random mine = source.getRandom();
        assertSame(mine, source.getRandom());
        Random[] other = {null};
        Thread t = new Thread(() -> other[0] = source.getRandom());
        t.start();
        t.join(10000);
        assertNotNull(other[0]);
        assertNotSame(mine, other[0]);
    }
}
