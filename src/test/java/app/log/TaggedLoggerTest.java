/*
 * Checks, through Robolectric's recorded log, that TaggedLogger puts its facets in brackets,
 * joined by commas, before each message, formats arguments into the message, and respects the
 * loggable level set for its tag.
 */
package app.log;

import static org.junit.Assert.*;

import android.util.Log;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaggedLoggerTest {
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Each item becomes priority number, colon, message, so an expectation such as Log.DEBUG +
        // ":[a,b] n=3" checks the level and the text together.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.type + ":" + item.msg);
        return out;
    }

    @Test
    public void messagesCarryTheirFacets() {
        ShadowLog.setLoggable("Lib", Log.DEBUG);
        TaggedLogger log = new TaggedLogger("Lib", "a", "b");
        log.debug("n=%d", 3);
        // With no arguments, the percent sign reaches the log unchanged.
        log.error("100%");
        assertEquals(Arrays.asList(Log.DEBUG + ":[a,b] n=3", Log.ERROR + ":[a,b] 100%"), logs("Lib"));
    }

    @Test
    public void levelAndPrefixRules() {
        ShadowLog.setLoggable("Quiet", Log.WARN);
        // With no facets there is no bracket prefix at all, as the "e x" expectation shows.
        TaggedLogger quiet = new TaggedLogger("Quiet");
        quiet.debug("hidden");
        quiet.error("e %s", "x");
        assertEquals(Collections.singletonList(Log.ERROR + ":e x"), logs("Quiet"));
        assertFalse(quiet.isLoggable(Log.INFO));
        assertTrue(quiet.isLoggable(Log.WARN));
        // An empty facet is left out of the prefix.
        assertEquals("[b] m", new TaggedLogger("T", "", "b").formatMessage("m"));
        assertEquals("[a] 1.5", new TaggedLogger("T", "a").formatMessage("%.1f", 1.5));
    }
}
