/*
 * Checks that the asset request handler accepts only file URIs whose path starts with
 * android_asset, strips that prefix to name the asset, and loads the asset's bytes from disk.
 */
package com.squareup.picasso;

import static org.junit.Assert.*;

import android.net.Uri;
import java.io.*;
import okio.Okio;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetRequestHandlerTest {
    static Request req(String uri) {
        return new Request(Uri.parse(uri));
    }

    @Test
    public void loadsAnAssetFromDisk() throws IOException {
        AssetRequestHandler h = new AssetRequestHandler(RuntimeEnvironment.getApplication());
        // The loaded content must match the asset read straight from the asset manager, and a
        // missing asset makes load throw IOException.
        RequestHandler.Result r = h.load(req("file:///android_asset/retrying.html"), 0);
        assertEquals(Picasso.LoadedFrom.DISK, r.getLoadedFrom());
        String got = Okio.buffer(r.getSource()).readUtf8();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("retrying.html")) {
            assertEquals(Okio.buffer(Okio.source(in)).readUtf8(), got);
        }
        assertFalse(got.isEmpty());
        assertThrows(IOException.class, () -> h.load(req("file:///android_asset/none.png"), 0));
    }

    @Test
    public void handlesOnlyFileAssetUris() {
        AssetRequestHandler h = new AssetRequestHandler(RuntimeEnvironment.getApplication());
        assertTrue(h.canHandle(req("file:///android_asset/img/a.png")));
        // android_asset must be the first path segment of a file URI; the same segment deeper in
        // the path, under http, or an empty path is rejected.
        assertFalse(h.canHandle(req("file:///sdcard/android_asset/a.png")));
        assertFalse(h.canHandle(req("http://host.test/android_asset/a.png")));
        assertFalse(h.canHandle(req("file:///")));
        assertEquals("img/a.png", AssetRequestHandler.getAssetPath(req("file:///android_asset/img/a.png")));
    }
}
