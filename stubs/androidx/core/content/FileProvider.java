// Stand-in for androidx.core.content.FileProvider: a ContentProvider that serves the files under the
// <external-files-path name=... path=...> folders its manifest meta-data android.support.FILE_PROVIDER_PATHS
// names, as content://<authority>/<name>/<path below that folder>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

    // The shared folders of the provider with this authority, by name.
    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("no provider for " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, PATHS_META_DATA)) {
            // Only external-files-path entries are read here; androidx also maps root, files,
            // cache and external path tags.
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next())
                if (type == XmlPullParser.START_TAG && "external-files-path".equals(xml.getName()))
                    roots.put(xml.getAttributeValue(null, "name"),
                            new File(context.getExternalFilesDir(null), xml.getAttributeValue(null, "path")).getCanonicalFile());
        } catch (Exception e) {
            throw new IllegalArgumentException("no paths for " + authority, e);
        }
        return roots;
    }

    private static boolean isInside(File root, File file) throws IOException {
        return file.getCanonicalPath().startsWith(root.getPath() + File.separator);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            // The first matching root in HashMap order wins; androidx picks the longest matching
            // root and encodes the path.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet())
                if (isInside(root.getValue(), file))
                    return new Uri.Builder().scheme("content").authority(authority)
                            .path(root.getKey() + file.getCanonicalPath().substring(root.getValue().getPath().length()))
                            .build();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve " + file, e);
        }
        throw new IllegalArgumentException("not in a shared folder: " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root != null) {
            File file = new File(root, uri.getPath().substring(segments.get(0).length() + 1));
            try {
                if (isInside(root, file))
                    return file;
            } catch (IOException ignored) {
            }
        }
        throw new FileNotFoundException("not a shared file: " + uri);
    }

    /**
     * There is no attachInfo check here; androidx throws SecurityException if the provider is
     * exported or does not grant URI permissions.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = (projection != null) ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        // Unknown projection columns stay in the cursor with null values; androidx drops them.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
                row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i]))
                row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = (name == null) ? "" : name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (type != null) ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx deletes the shared file and returns 1 or 0; here delete always throws.
        throw new UnsupportedOperationException("read-only provider");
    }
}
