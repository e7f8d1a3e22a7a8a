package app.bridge;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.brivavan.mobile.android.nautilus.NautilusApp;

public abstract class BitmapLoader {
    public static Bitmap decodeUri(Uri iconUri) {
        Bitmap bitmap = null;

        try {
            // load image
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(NautilusApp.getInstance().getContentResolver(), iconUri));
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(NautilusApp.getInstance().getContentResolver(), iconUri);
            }
        } catch (Throwable t) {
            AppLog.logError(8001, t);
        }

        return bitmap;
    }

    /**
     * Load a bitmap through a content uri built from the provided path.
     * If no path is provided, the placeholder user image is loaded.
     *
     * @param path the path appended to the content uri, or null
     * @return the decoded bitmap, or null if it could not be loaded
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;

        try {
            // get a content uri for the specified path
            Uri iconUri = BitmapLoader.buildResourceUri(path);
            bitmap = decodeUri(iconUri);
        } catch (Throwable t) {
            AppLog.logError(8002, t);
        }

        return bitmap;
    }

    public static Uri buildResourceUri(String path) {
        // no path given -> point to the placeholder image
        if (path == null) {
            Resources res = NautilusApp.getInstance().getResources();

            Uri.Builder builder = new Uri.Builder();
            return builder
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(res.getString(2131689560))
                    .appendPath(res.getResourceTypeName(2131165420))
                    .appendPath(res.getResourceEntryName(2131165420))
                    .build();
        }

        Uri.Builder builder = new Uri.Builder();
        return builder
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(NautilusApp.getInstance().getString(2131689560))
                .appendPath(path)
                .build();
    }

    public static Bitmap getPlaceholderBitmap() {
        return decodeResource(2131165420);
    }

    public static Bitmap decodeResource(int resourceId) {
        return BitmapFactory.decodeResource(NautilusApp.getInstance().getResources(), resourceId);
    }
}
