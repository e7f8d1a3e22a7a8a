/*
 * Wraps Android logging for one tag: the constructor builds a facet prefix and caches the lowest
 * level Log.isLoggable accepts, debug checks that cached level, and error logs unconditionally.
 */
package app.log;

import Q1.TagSanitizer;

import android.util.Log;

import java.util.Locale;

public class TaggedLogger {
    private final String prefix;
    private final String tag;
    private final TagSanitizer tagHelper;
    private final int level;

    public TaggedLogger(String rawTag, String... facets) {
        // Facets "a","b" give the prefix "[a,b] "; no facets leave messages unprefixed.
        if (facets.length == 0) {
            prefix = "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (String facet : facets) {
                // Length above one means a facet already follows the bracket, so commas land only
                // between facets.
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(facet);
            }
            prefix = builder.append("] ").toString();
        }
        tag = rawTag;
        tagHelper = new TagSanitizer(rawTag);
        // Lowest level loggable for the tag; above ASSERT when none is
        int lvl = Log.ASSERT + 1;
        for (int probe = Log.VERBOSE; probe <= Log.ASSERT; ++probe) {
            if (Log.isLoggable(tag, probe)) {
                lvl = probe;
                break;
            }
        }
        level = lvl;
    }

    public void debug(String pattern, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(pattern, args));
        }
    }

    public void error(String pattern, Object... args) {
        Log.e(tag, formatMessage(pattern, args));
    }

    protected String formatMessage(String pattern, Object... args) {
        // Without arguments the pattern is used verbatim, so a literal % is not parsed as a format
        // specifier.
        String message = (args != null && args.length > 0) ? String.format(Locale.US, pattern, args) : pattern;
        return prefix.concat(message);
    }

    public boolean isLoggable(int probe) {
        // The level is fixed at construction; when it is ASSERT plus one, every check fails.
        return level <= probe;
    }
}
