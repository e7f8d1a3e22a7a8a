/*
 * Shares text, links and files through Android share sheets. Files are staged in a sharing folder
 * under the app's external documents directory and exposed through a FileProvider.
 * handleShareAction routes NavAction requests to helpers that end in sendShareIntent. When a
 * file's inline base64 data cannot be written, the file is queued with DownloadManager instead,
 * and openDownloadedFile can share a finished download that landed in the folder. shareContent
 * builds the log report send, putting the attachment inline when it cannot be written, and
 * clearSharedFiles empties the folder.
 */
package app.bridge;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import app.webbridge.NavAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

public abstract class ShareHelper {

    /**
     * Deletes only the direct children of the sharing folder and counts successes for the debug
     * log; a file that fails to delete just lowers the removed count. getSharedDirectory creates
     * the folder if it is absent.
     */
    public static void clearSharedFiles() {
        try{
            File sharedDir = getSharedDirectory();
            if (sharedDir.exists() && sharedDir.isDirectory()) {
                File[] files = sharedDir.listFiles();
                // listFiles can return null on an I/O error, which is treated as zero files.
                int totalFiles = (files == null ? 0 : files.length);
                int deletedFiles = 0;
                if (totalFiles > 0) {
                    for (File file : files) {
                        if (file.delete()) {
                            deletedFiles++;
                        }
                    }
                }
                if (NautilusApp.isLoggingEnabled()) {
                    Log.i("nautilus",
                            String.format("shared files found: %s. removed: %s", totalFiles, deletedFiles));
                }
            }
        }catch(Throwable t){
            AppLog.logError(8100, t);
        }
    }

    /**
     * Does nothing when the name resolves outside the sharing folder or no URL is given. The
     * download goes straight into the sharing folder, hidden from the downloads list but with a
     * visible notification.
     */
    private static void enqueueDownload(String title, String filename, String url, String mimeType) {
        try{
            File targetFile = getSharedFile(filename);
            if (targetFile != null && !TextUtils.isEmpty(url)) {

                // DownloadManager takes a file: URI as destination, not a content URI.
                Uri targetUri = Uri.parse("file://" + targetFile.getAbsolutePath());
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(title);
                request.setMimeType(mimeType);
                request.setDestinationUri(targetUri);
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                DownloadManager downloadManager = (DownloadManager) NautilusApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
            }
        }catch(Throwable t){
            AppLog.logError(8102, t);
        }
    }

    /**
     * Looks up the download by the id carried in the intent and shares it only when its decoded
     * local path lies within the sharing folder; any other download is ignored. The path is
     * URL-decoded before the check, and its file: prefix is removed before the FileProvider builds
     * a content URI.
     */
    public static void openDownloadedFile(Activity activity, Intent intent) {
        if (intent != null && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
            // If no row matches this id, moveToFirst fails and reading the column throws, which
            // the catch logs with code 8101.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            Cursor c = null;
            try {
                c = downloadManager.query(query);
                if (c != null) {
                    c.moveToFirst();
                    String localUri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    String folderName = String.format("%s/%s",  activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), activity.getString(R.string.sharing_folder_name));
                    String decodedUri = URLDecoder.decode(localUri, "UTF-8");
                    // This is a plain substring test of the decoded path against the folder path.
                    if (decodedUri.contains(folderName)) {
                        String file_title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                        String mediaType = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                        Uri sharedUri =  FileProvider.getUriForFile(activity, activity.getString(R.string.share_file_authority),
                                new File(decodedUri.replace("file://","")));
                        sendShareIntent(activity, file_title, file_title, sharedUri, mediaType);
                    }
                }
            }catch (Throwable t) {
                AppLog.logError(8101, t);
            }finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Returns a fresh target in the sharing folder, deleting any existing file of that name so the
     * write or download starts empty. Returns null when the folder is absent or the name resolves
     * outside it, e.g. "../x.pdf".
     */
    private static File getSharedFile(String filename) {
        File sharedDir = getSharedDirectory();
        if (sharedDir.exists()) {
            File targetFile = new File(sharedDir, filename);
            if (!isInsideDirectory(sharedDir, targetFile)) {
                return null;
            }
            if(targetFile.exists()){
                targetFile.delete();
            }
            return targetFile;
        }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." first, and the trailing separator stops a sibling such
            // as "shared2/x" from passing as inside "shared".
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up the text after the last dot. A name with no dot is looked up whole, since
     * lastIndexOf gives -1 and the substring then starts at 0. Unknown extensions give null.
     */
    private static String getMimeType(String fileName) {
        String type = null;
        if (!TextUtils.isEmpty(fileName)) {
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private static File getSharedDirectory() {
        NautilusApp app = NautilusApp.getInstance();
        File sharingDir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.sharing_folder_name));
        if (!sharingDir.exists()){
            sharingDir.mkdirs();
        }
        return sharingDir;
    }

    /**
     * Returns a FileProvider content URI for the written file, or null when the name is rejected,
     * the data is empty or writing fails; callers use null to pick a fallback. Base64 input is
     * decoded to bytes before writing.
     */
    private static Uri writeSharedFile(Context context, String filename, String data, boolean isBase64Encoded) {
        Uri uri = null;
        FileOutputStream outputStream = null;
        try {
            File outputFile = getSharedFile(filename);
            if (outputFile != null && !TextUtils.isEmpty(data)) {
                outputStream = new FileOutputStream(outputFile);
                if (isBase64Encoded){
                    outputStream.write(Base64.decode(data, Base64.DEFAULT));
                } else {
                    outputStream.write(data.getBytes());
                }
                uri = FileProvider.getUriForFile(context,
                        context.getString(R.string.share_file_authority),
                        outputFile);
            }
        } catch (Throwable t) {
            AppLog.logError(8103, t);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
        return uri;
    }
    /**
     * Builds a send intent with optional address, subject, text and attachment, then starts a
     * chooser from the application context, which is why NEW_TASK is set on the chooser. Some
     * devices, per DeviceInfo, get text/plain instead of message/rfc822.
     */
    public static void shareContent(String email, String subject, String message,
                                    String filename, String attachment) {
        try{
            Context context = NautilusApp.getInstance();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(DeviceInfo.isAmazonDevice() ? "text/plain" : "message/rfc822");
            if (!TextUtils.isEmpty(email)) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(attachment)) {
                Uri uri = writeSharedFile(context, filename, attachment, false);
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }else {
                    // When the file cannot be written, the attachment text is appended to the
                    // message after two blank lines, or becomes the whole message if there is
                    // none.
                    message = TextUtils.isEmpty(message) ?
                        String.format("%s", attachment) :
                        String.format("%s\n\n\n%s", message, attachment);
                }
            }

            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            Intent chooser = Intent.createChooser(intent, context.getResources().getString(R.string.share_feedback));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }catch(Throwable t){
            AppLog.logError(8107, t);
        }
    }

    /**
     * Null or unknown actions do nothing; file and image actions take the same path.
     */
    public static void handleShareAction(Activity activity, NavAction action){
        if (action != null) {
            switch (action.getAction()){
                case "nav:share:text":
                    shareTextAction(activity, action);
                    break;
                case "nav:share:url":
                    shareLinkAction(activity, action);
                    break;
                case "nav:share:file":
                case "nav:share:image":
                    shareFileAction(activity, action);
                    break;
            }
        }
    }

    /**
     * optString gives empty strings for missing keys, so absent data makes writeSharedFile return
     * null and the URL download path runs instead. The MIME type comes from the filename and is
     * used on both paths.
     */
    private static void shareFileAction(Activity activity, NavAction action) {
        try{
            JSONObject values = action.getPayload();
            String title = values.optString("title");
            String base64EncodedData = values.optString("data");
            String url = values.optString("url");
            String filename = values.optString("filename");
            String mimeType = getMimeType(filename);
            Uri uri = writeSharedFile(activity, filename, base64EncodedData, true);
            if (uri != null) {
                sendShareIntent(activity, title, title, uri, mimeType);
            }else {
                enqueueDownload(title, filename, url, mimeType);
            }
        }catch(Throwable t){
            AppLog.logError(8106, t);
        }
    }

    private static void shareTextAction(Activity activity, NavAction action) {
        if (action != null) {
            try {
                JSONObject payload = action.getPayload();
                String title = payload.optString("title");
                String text = payload.optString("text");
                sendShareIntent(activity, title, text, null,"text/plain");
            } catch (Throwable t) {
                AppLog.logError(8104, t);
            }
        }
    }

    /**
     * A non-empty subtitle is appended to the title, e.g. "Title - Part 2", and the URL itself is
     * the shared text.
     */
    private static void shareLinkAction(Activity activity, NavAction action) {
        if (action != null) {
            try{
                JSONObject payload = action.getPayload();
                String title = payload.optString("title");
                String subtitle = payload.optString("subtitle");
                String url = payload.optString("url");
                if(!TextUtils.isEmpty(subtitle)) {
                    title = String.format("%s - %s", title, subtitle);
                }
                sendShareIntent(activity, title, url, null, "text/plain");
            }catch(Throwable t){
                AppLog.logError(8105, t);
            }
        }
    }

    /**
     * The chooser title doubles as the subject. A stream is attached only when a content URI is
     * given, and the builder starts the chooser from the activity.
     */
    private static void sendShareIntent(Activity activity, String chooserTitle, String text, Uri contentUri, String mimeType) {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setChooserTitle(chooserTitle);
        builder.setSubject(chooserTitle);
        builder.setText(text);
        builder.setType(mimeType);
        if (contentUri != null) {
            builder.setStream(contentUri);
        }
        builder.startChooser();
    }
}
