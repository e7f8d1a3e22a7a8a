/*
 * Reads a text asset as UTF-8 and expands @string/name and @color/name references to the app's
 * resource values. resolveAllRefs runs a string pass and then a color pass, and each replacement
 * value is itself resolved again, so references inside resource values are expanded too. Any
 * failure while reading or resolving makes loadAsset return null.
 */
package app.bridge;

import android.content.Context;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringAssetLoader {
    /*
     * Load the string content of the specified asset, with string and color references resolved
     */
    public static String loadAsset(String assetName) {
        String content = null;
        BufferedReader source = null;

        // open the specified asset, build a string from file
        try {
            StringBuilder stringBuilder = new StringBuilder();
            InputStream assetStream = NautilusApp.getInstance().getAssets().open(assetName);
            source = new BufferedReader(new InputStreamReader(assetStream, StandardCharsets.UTF_8));
            String line;
            // Each line gets a newline, so the result always ends with one and CRLF line endings
            // become LF.
            while ((line = source.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            content = resolveAllRefs(NautilusApp.getInstance(), stringBuilder.toString());
        } catch (Throwable t) {
            // on failure null is returned
        }

        // cleanup
        IoUtils.closeQuietly(source);

        return content;
    }

    private static int getResourceId(Context ctx, String resType, String name) {
        return ctx.getResources().getIdentifier(name, resType, ctx.getPackageName());
    }

    private static String getResourceValue(Context ctx, String resType, String name) {
        String value = null;
        int id = getResourceId(ctx, resType, name);
        if (id != 0) {
            value = ctx.getString(id);
        }
        // tweak for color which is a bit different
        if (value != null && resType.equals("color")) {
            // The value becomes '#' plus its text from the fourth character on; for a text like
            // "#ff336699" that gives "#336699".
            value = String.format("#%s", ctx.getString(id).substring(3));
        }

        return value;
    }

    private static String replaceResourceRefs(Context ctx, String resType, String input) {
        String refPattern = null;

        switch (resType) {
            case "string":
                // A name is letters, digits, '-' and '_', so a dot ends it; an empty name as in
                // "@string/" finds no resource and is replaced by nothing.
                refPattern = "@string/([A-Za-z0-9-_]*)";
                break;
            case "color":
                refPattern = "@color/([A-Za-z0-9-_]*)";
        }

        if (refPattern == null) {
            return input;
        }
        Matcher matcher = Pattern.compile(refPattern).matcher(input);

        // iterate over all matches within the input string
        StringBuffer resolvedString = new StringBuffer();
        while (matcher.find()) {
            String resName = matcher.group(1);
            String resValue = getResourceValue(ctx, resType, resName);
            // An unknown name is replaced by the bare name, e.g. "@string/missing" becomes
            // "missing".
            if (resValue == null) {
                resValue = matcher.group(1);
            }
            // The value is resolved recursively, then quoted so any '$' or '\' in it is inserted
            // literally.
            matcher.appendReplacement(resolvedString, Matcher.quoteReplacement(resolveAllRefs(ctx, resValue)));
        }
        matcher.appendTail(resolvedString);

        return resolvedString.toString();
    }

    private static String resolveAllRefs(Context ctx, String rawValue) {
        // find and substitute all string and color references
        String result = replaceResourceRefs(ctx, "string", rawValue);
        // The color pass works on text already expanded for strings, and string values were fully
        // resolved by the recursion.
        result = replaceResourceRefs(ctx, "color", result);

        return result;
    }
}
