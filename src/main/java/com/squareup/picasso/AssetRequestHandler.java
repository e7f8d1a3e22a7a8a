/*
 * Serves image requests from the app's bundled assets. canHandle accepts file URIs whose first
 * path segment is android_asset, and load strips the fixed prefix, opens that asset and returns it
 * as a stream marked as read from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler
{
    // Length of "file:///android_asset/"
    private static final int ASSET_PREFIX_LENGTH = 22;

    private final Context context;
    private final Object lock = new Object();
    private AssetManager assetManager;

    AssetRequestHandler(Context context)
    {
        this.context = context;
    }

    @Override public boolean canHandle(Request data)
    {
        Uri uri = data.uri;
        // The isEmpty check must come before get(0), so a bare file URI with no path is rejected
        // instead of throwing.
        return android.content.ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Result load(Request data, int errorResId) throws IOException
    {
        if (assetManager == null)
        {
            // Checking again inside the lock lets concurrent first loads fetch the AssetManager
            // only once.
            synchronized (lock)
            {
                if (assetManager == null)
                {
                    assetManager = context.getAssets();
                }
            }
        }
        Source source = Okio.source(assetManager.open(getAssetPath(data)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }

    static String getAssetPath(Request data)
    {
        return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }
}
