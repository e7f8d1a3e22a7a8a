/*
 * Holds one cached HTTP response: the request and response metadata, a signature taken from digest
 * headers, and the body files named after that signature. readResponse fills the metadata from a
 * live connection, and toJson and fromJson persist it. hasDataFile and hasPendingFile find the
 * complete file and the in-progress file, and getState reports which of them exists. Bodies are
 * AES-encrypted with a key and IV derived from the signature, and openOutput and openDecrypted
 * pick the cipher mode by the same rules. The signature must be set before any file or key method
 * runs, because paths, key and IV are computed from it and then cached.
 */
package app.offline;

import app.bridge.AppLog;
import app.bridge.IoUtils;
import app.reading.BookSession;
import com.google.gson.reflect.TypeToken;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONObject;

public class CacheEntry {

    public String mimeType;
    /**
     * Total body length; set from Content-Length or, for a resumed download, from the total in
     * Content-Range.
     */
    public Integer bytes;
    public String equivalence;
    public String url;
    public String requestUrl;
    public String requestMethod;
    public String requestBody;

    /**
     * Maps each header name to a list of string values; after readResponse the map is
     * case-insensitive, after fromJson it is whatever parseHeaders returns.
     */
    public Map responseHeaders;
    public Integer responseStatus;
    public Map requestHeaders;
    /**
     * Names the body files and seeds the key and IV; needs at least two characters, since
     * getPrefixDir uses its first two as a subfolder name.
     */
    public String signature;
    public Date timestamp;
    /**
     * Decides isAudio and so which cipher mode the body files use.
     */
    public String extension;

    /**
     * Part of the pending file's name, so the default gives names such as abc--1.x.
     */
    public int variant = -1;
    public int rosterIndex;
    public boolean pinned;
    /**
     * Resolved by hasDataFile and hasPendingFile on first use, then reused.
     */
    private File dataFile;
    private File pendingFile;
    /**
     * Derived from signature on first use and cached, so changing signature later does not change
     * them.
     */
    private javax.crypto.spec.SecretKeySpec secretKey;
    private javax.crypto.spec.IvParameterSpec iv;

    public CacheEntry() {
        timestamp = new Date();
    }

    /**
     * Looks for seed under the signature's prefix folder, then asks clientState for another
     * location; if neither exists, it returns the prefix-folder path, so callers must still check
     * exists().
     */
    private File findFile(String seed) {
        File result = null;
        File dir = getPrefixDir();
        if (dir != null) {
            result = new File(dir, seed);
        }
        if (!result.exists()) {
            File target = NautilusApp.getInstance().clientState.findResponseFile(seed);
            if (target != null && target.exists()) {
                result = target;
            }
        }
        return result;
    }

    /**
     * Returns responseDir plus the first two characters of signature, creating the folder if
     * needed, or null when there is no signature; e.g. signature abc123 maps to the subfolder ab.
     */
    private File getPrefixDir() {
        File result = null;
        if (signature != null) {
            File responseDir = NautilusApp.getInstance().clientState.ensureResponseDir();
            result = new File(responseDir, signature.substring(0, 2));
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }

    /**
     * Audio files named ...1 or ...x1 are read as AES-CTR, other audio files are read as is, and
     * every non-audio file is read as AES-CBC with PKCS5 padding. Returns null on any failure,
     * including a missing file.
     */
    private InputStream openDecrypted(File file) {
        InputStream result = null;
        try {
            if (isAudio()) {
                if (file.getName().endsWith(".1") || file.getName().endsWith(".x1")) {
                    initKey();
                    initIv();
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                    result = new CipherInputStream(new FileInputStream(file), cipher);
                } else {
                    result = new FileInputStream(file);
                }
            } else {
                initKey();
                initIv();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                result = new CipherInputStream(new FileInputStream(file), cipher);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * True when the extension contains mp3, m4a or wav in any case, e.g. MP3 or xm4a.
     */
    private boolean isAudio() {
        boolean result = false;
        if (extension != null) {
            String ext = extension.toLowerCase(Locale.US);
            result = ext.contains("mp3") || ext.contains("m4a") || ext.contains("wav");
        }
        return result;
    }

    /**
     * Fills status, headers, length, MIME type, signature and extension from the connection; a
     * null connection leaves the entry unchanged.
     */
    public void readResponse(HttpURLConnection connection) throws IOException {
        if (connection != null) {
            requestMethod = connection.getRequestMethod();

            responseStatus = connection.getResponseCode();
            // Case-insensitive, so the Content-Type, Content-Range and digest lookups below match
            // any capitalization of the header names.
            responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);

            Map<String, List<String>> headers = connection.getHeaderFields();
            Object[] keys = headers.keySet().toArray();
            for (int index = 0, count = keys.length; index < count; index++) {
                String key = (String)keys[index];
                // HttpURLConnection reports the status line under a null key, which is skipped
                // here.
                if (key != null) {
                    responseHeaders.put(key, headers.get(key));
                }
            }

            timestamp = new Date();
            int fileLength = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown; bytes then keeps its previous
            // value.
            if (fileLength > 0) {
                bytes = fileLength;
            }

            // A resumed download (206) appends to the pending file, so the stored response
            // describes the whole file: its status, its length and no range.
            List range = (List)responseHeaders.get("Content-Range");
            // E.g. Content-Range bytes 500-999/1000 gives bytes 1000, status 200 and
            // Content-Length 1000. A range whose total is * does not match the pattern and is
            // stored as received.
            if (responseStatus == HttpURLConnection.HTTP_PARTIAL && range != null && ((String)range.get(0)).matches(".*/\\d+")) {
                String total = (String)range.get(0);
                bytes = Integer.parseInt(total.substring(total.lastIndexOf('/') + 1));
                responseStatus = HttpURLConnection.HTTP_OK;
                responseHeaders.remove("Content-Range");
                responseHeaders.put("Content-Length", java.util.Collections.singletonList(String.valueOf(bytes)));
            }

            List signatureParts = null;
            if (responseHeaders.containsKey("Content-Type")) {
                mimeType = (String)((List)responseHeaders.get("Content-Type")).get(0);
                // Drops parameters, e.g. text/html; charset=utf-8 becomes text/html. Without a
                // Content-Type header, mimeType keeps its previous value.
                if (mimeType.contains(";")) {
                    mimeType = mimeType.substring(0, mimeType.indexOf(";"));
                }
            }

            // 410 Gone: fixed signature, no extension lookup
            if (responseStatus == HttpURLConnection.HTTP_GONE) {
                signature = "410";
                this.extension = "unknown";
            } else {

            // Signature comes from the first digest header present
            if (responseHeaders.containsKey("X-OD-Digest"))
                signatureParts = (List)responseHeaders.get("X-OD-Digest");
            else if (responseHeaders.containsKey("X-CFHash"))
                signatureParts = (List)responseHeaders.get("X-CFHash");
            else if (responseHeaders.containsKey("ETag"))
                signatureParts = (List)responseHeaders.get("ETag");

            if (signatureParts != null && signatureParts.size() > 0) {
                // Keeps only letters, digits and underscores, e.g. an ETag "abc-12" becomes abc12.
                signature = ((String)signatureParts.get(0)).replaceAll("(\\W+)", "");
            }
            // If none of the three headers is present, an already-set signature is kept; otherwise
            // a random UUID gives the entry its file names.
            if (signature == null) {
                signature = java.util.UUID.randomUUID().toString();
            }

            // The MIME type is used only when the connection reports a content type; MimeTypeMap
            // returns null for unknown types, which falls through to the URL.
            if (connection.getContentType() != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if (extension == null) {
                // Takes the text after the last dot once the query is removed, e.g.
                // .../track.mp3?t=1 gives mp3; a null url throws inside this try and leaves
                // extension null.
                try {
                    String source = url;
                    if (source.contains("?")) {
                        source = source.substring(0, source.indexOf("?"));
                    }
                    if (source.contains(".")) {
                        extension = source.substring(source.lastIndexOf(".") + 1);
                    }

                } catch (Throwable ignored) {
                }
            }
            if (extension == null) {
                extension = "unknown";
            }
            } // end else 410
        }
    }

    /**
     * Restores an entry written by toJson. Request fields are read whenever present, and response
     * fields only when load is true. An error is logged and keeps the fields read so far. A
     * missing bytes key yields 0, not null.
     */
    public void fromJson(org.json.JSONObject json, boolean load) {
        try {
            url = json.optString("url", null);
            mimeType = json.optString("mimeType", null);
            bytes = json.optInt("bytes");
            equivalence = json.optString("equivalence", null);
            if (json.has("request")) {
                JSONObject request = json.getJSONObject("request");
                // toJson stores headers as a nested object, and optString returns that object's
                // JSON text, which parseHeaders reads back.
                requestHeaders = parseHeaders(request.optString("headers", null));
                requestUrl = request.optString("url", null);
                requestBody = request.optString("body", null);
                requestMethod = request.optString("method", null);
            }

            if (load) {
                responseStatus = json.optInt("responseStatus");
                signature = json.optString("responseDataSignature", null);
                extension = json.optString("responseDataExtension", null);
                responseHeaders = parseHeaders(json.optString("responseHeaders", null));
                // -1 marks a missing timestamp and keeps the creation time set by the constructor.
                long ts = json.optLong("responseTimestamp", -1);
                if (ts != -1) {
                    timestamp = new Date(ts);
                }
                if (signature != null) {
                    signature.length();
                }
            }
        } catch (Throwable ex) {
            AppLog.logError(2005, ex);
        }
    }

    /**
     * Reads a JSON object mapping header names to lists of values. If that fails, it reads the
     * older name-to-string form and wraps each value in a one-element list. Returns null for null
     * input and an empty map if both forms fail.
     */
    public Map parseHeaders(String headers) {
        Map dict = null;
        if (headers != null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try {
                dict = gson.fromJson(headers, new TypeToken<Map<String, List<String>>>(){}.getType());
            } catch (Throwable ignored) {
                try { // legacy format with single string values
                    dict = new HashMap();
                    Map temporary = gson.fromJson(headers, new TypeToken<Map<String, String>>(){}.getType());
                    if (temporary != null) {
                        int count = temporary.size();
                        Object[] keys = temporary.keySet().toArray();
                        for (int index = 0; index < count; index++) {
                            Object key = keys[index];
                            if (key != null) {
                                List values = new ArrayList();
                                values.add((String) temporary.get(key));
                                dict.put((String) key, values);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    AppLog.logError(2007, ex);
                }

            }
        }
        return dict;
    }

    /**
     * Resolves the data file first; the result may be null or a path that does not exist.
     */
    public File getDataFile() {
        hasDataFile();
        return dataFile;
    }

    /**
     * Null when there is no complete file or it cannot be opened; the caller closes the stream.
     */
    public InputStream openStream() {
        InputStream result = null;
        try {
            if (hasDataFile()) {
                result = openDecrypted(dataFile);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Joins each header's value list into one string, e.g. [a, b] becomes a,b, and drops
     * Content-Encoding and Transfer-Encoding. Entries that fail to convert are skipped, and a null
     * header map gives an empty result.
     */
    public Map getResponseHeaders() {
        Map result = new HashMap();
        try {
            for (int index = 0, count = responseHeaders.size(); index < count; index++) {
                try {
                    Object[] keys = responseHeaders.keySet().toArray();
                    String key = (String)keys[index];
                    if (!key.equalsIgnoreCase("content-encoding")
                            && !key.equalsIgnoreCase("transfer-encoding")) {
                        result.put(key, TextUtils.join(",", (Iterable)responseHeaders.get(key)));
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Repeats the signature until it has at least 20 characters, then takes characters 3 to 18 as
     * a 16-byte IV. E.g. abcdefgh grows to abcdefghabcdefghabcdefghabcdefgh, and the IV is
     * defghabcdefghabc.
     */
    public void initIv() {
        if (iv == null) {
            String intermediate = signature;
            while (intermediate.length() < 20) {
                intermediate += intermediate;
            }
            byte[] bytes = intermediate.substring(3, 19).getBytes();
            iv = new javax.crypto.spec.IvParameterSpec(bytes);
        }
    }

    public byte[] getKeyBytes() {
        initKey();
        return secretKey.getEncoded();
    }

    /**
     * Upper-cases and reverses the signature, repeats it until it has at least 17 characters, then
     * takes the first 16 as a 16-byte AES key. E.g. ab12 becomes 21BA, grows to 32 characters, and
     * the key is 21BA21BA21BA21BA.
     */
    public void initKey() {
        if (secretKey == null) {
            String intermediate = new StringBuilder(signature.toUpperCase(Locale.US)).reverse().toString();
            while (intermediate.length() < 17) {
                intermediate += intermediate;
            }
            String key = intermediate.substring(0, 16);
            secretKey = new javax.crypto.spec.SecretKeySpec(key.getBytes(), "AES");
        }
    }

    /**
     * Chooses the stream by the same rules as openDecrypted: CTR for audio named ...1 or ...x1,
     * plain for other audio, CBC for everything else; append continues an existing partial file.
     */
    protected OutputStream openOutput(File pendingFile, boolean append) throws IOException {
        OutputStream fos = null;
        if (isAudio()) {
            if (pendingFile.getName().endsWith(".1") || pendingFile.getName().endsWith(".x1")) {
                initKey();
                initIv();
                fos = new CtrOutputStream(pendingFile, secretKey.getEncoded(), iv.getIV(), append);
            } else {
                fos = new FileOutputStream(pendingFile, append);
            }
        } else {
            initKey();
            initIv();
            fos = new CbcOutputStream(pendingFile, secretKey, iv, append, true);
        }
        return fos;
    }

    public File getPendingFile() {
        hasPendingFile();
        return pendingFile;
    }

    /**
     * Counts the pending file's bytes after decryption, so it reports plaintext length; returns 0
     * when the file cannot be opened. Uses the pendingFile field as set by an earlier
     * hasPendingFile or getPendingFile call, and reads the whole file.
     */
    public long countBytes() {
        long result = 0;
        InputStream input = openDecrypted(pendingFile);
        if (input != null) {
            try {
                int bytesRead;
                byte[] buffer = new byte[1024];
                while ((bytesRead = input.read(buffer)) != -1) {
                    result += bytesRead;
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                IoUtils.closeQuietly(input);
            }
        }
        return result;
    }

    /**
     * The complete file wins when both files exist.
     */
    public EntryState getState() {
        EntryState result = EntryState.Empty;
        if (hasPendingFile()) {
            result = EntryState.Pending;
        }
        if (hasDataFile()) {
            result = EntryState.Complete;
        }
        return result;
    }

    /**
     * Tries the bare signature name, then signature.1. Once a path is stored it is kept, so later
     * calls only re-check whether that path exists.
     */
    public boolean hasDataFile() {
        // Check for cached, complete file
        if (dataFile == null) {
            if (signature != null) {
                dataFile = findFile(signature);
                if (dataFile == null || !dataFile.exists()) {
                    dataFile = findFile(signature + ".1");
                }
            }
        }
        return dataFile != null && dataFile.exists();
    }

    /**
     * The seed has the form signature-variant.x, e.g. abc-3.x, with a fallback to abc-3.x1. Audio
     * always uses the .x1 name, which openOutput and openDecrypted treat as CTR.
     */
    public boolean hasPendingFile() {
        // Check for incomplete data
        if (pendingFile == null) {
            if (signature != null) {
                String seed = String.format("%s-%s.x", signature, variant);
                pendingFile = findFile(seed);
                if (pendingFile == null || !pendingFile.exists() || isAudio()) {
                    pendingFile = findFile(seed + "1");
                }
            }
        }
        return pendingFile != null && pendingFile.exists();
    }

    /**
     * Acts only when no complete file exists: it clears the signature and deletes a pending file
     * found by an earlier call.
     */
    public void removeFiles() {
        if (!hasDataFile()) {
            signature = null;
            dataFile = null;
            if (pendingFile != null) {
                pendingFile.delete();
                pendingFile = null;
            }
        }
    }

    /**
     * With save false, writes only url, bytes and equivalence. With save true, adds the status,
     * MIME type, signature, extension, headers, timestamp and the request. Null fields are left
     * out, and header maps become nested objects.
     */
    public org.json.JSONObject toJson(boolean save) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            if (url != null) {
                json.accumulate("url", url);
            }
            if (bytes != null) {
                json.accumulate("bytes", bytes);
            }
            if (equivalence != null) {
                json.accumulate("equivalence", equivalence);
            }
            if (save) {
                if (responseStatus != null) {
                    json.accumulate("responseStatus", responseStatus);
                }
                if (mimeType != null) {
                    json.accumulate("mimeType", mimeType);
                }
                if (signature != null) {
                    json.accumulate("responseDataSignature", signature);
                }
                if (extension != null) {
                    json.accumulate("responseDataExtension", extension);
                }
                if (responseHeaders != null) {
                    json.accumulate("responseHeaders", new org.json.JSONObject(responseHeaders));
                }
                json.accumulate("responseTimestamp", timestamp.getTime());

                org.json.JSONObject request = new org.json.JSONObject();
                if (requestMethod != null) {
                    request.accumulate("method", requestMethod);
                }
                if (requestBody != null) {
                    request.accumulate("body", requestBody);
                }
                if (requestHeaders != null) {
                    request.accumulate("headers", new org.json.JSONObject(requestHeaders));
                }
                if (requestUrl != null) {
                    request.accumulate("url", requestUrl);
                }
                json.accumulate("request", request);
            }
        } catch (Throwable ex) {
            AppLog.logError(2006, ex);
        }
        return json;
    }

    /**
     * Removes this entry's variant and pauses matching media before the signature lookup. The
     * files are deleted only when findBySignature finds no entry; otherwise the shared file is
     * kept. Each step has its own try, so one failure does not stop the rest.
     */
    public void deleteFiles(NautilusApp app) {
        app.contentStore.removeVariant(variant);
        app.pauseMediaIfMatching(url);
        if (app.contentStore.findBySignature(signature) == null) {
            try {
                if (requestUrl != null && requestUrl.contains("openbook.json")) {
                    new BookSession(requestUrl).clearPossessionExpiry();
                }
            } catch (Throwable ignored) {
            }

            try {
                // Find incomplete file
                hasPendingFile();
                if (pendingFile != null && pendingFile.exists()) {
                    pendingFile.delete();
                }
            } catch (Throwable ignored) {
            }

            try {
                // Find completed file
                hasDataFile();
                if (dataFile != null && dataFile.exists()) {
                    dataFile.delete();
                }
            } catch (Throwable ignored) {
            }

            try {
                // Clean up empty subfolder
                File subfolder = getPrefixDir();
                if (subfolder != null && subfolder.exists()) {
                    File[] items = subfolder.listFiles();
                    if (items == null || items.length == 0) {
                        subfolder.delete();
                    }
                }
            } catch (Throwable ignored) {
            }
        } else {
            if (NautilusApp.isLoggingEnabled())
                android.util.Log.i("nautilus", "Shared file, not wiped: " + url);
        }
    }
}
