/*
 * Fetches one cache entry over HTTP for offline use, resuming from a partial pending file with a
 * Range header when that file is not empty, and streams the body through writeStream before the
 * entry is swapped back into its roster's entry list. run checks free storage first, builds the
 * request from the entry's method, headers and body, and posts per-entry results and storage
 * errors on the default EventBus. Failures go through shouldRetry, which may requeue the entry or
 * call run again on the same instance, so retries, size and progress carry across attempts. The
 * pinned flag, set in the constructor and cleared on success or by a storage error, is what the
 * final roster check counts.
 */
package app.offline;

import app.bridge.AppLog;
import app.bridge.IoUtils;
import org.greenrobot.eventbus.EventBus;
import app.reading.BookSession;
import app.webbridge.ClientEvent;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads one roster entry into its pending file, then renames it to the data file. Each attempt
 * posts its result as client events, and every run that is not handed on to a rerun or a requeued
 * download ends with a check of whether the whole roster has finished.
 */
public class EntryDownloader implements Runnable {
    /**
     * Shared by every rerun on this instance and incremented both by shouldRetry and by the 416
     * restart, so a 416 also uses up one of the shouldRetry reruns.
     */
    private volatile int retries = 0;
    private int maxRetries = 3;
    /**
     * Refreshed from offlineStore.isActive before the first write and after each buffer; once true
     * the copy loop stops and the pending file is deleted instead of renamed.
     */
    private boolean cancelled = false;
    private CacheEntry entry;
    private Roster roster;
    private File dataFile;
    private File pendingFile;
    private NautilusApp app;
    /**
     * Last fraction sent by reportProgress, used to space out progress messages.
     */
    private float progress = 0;
    private long size = 0;
    /**
     * Starts as entry.bytes for the storage check, then becomes the response's content-length
     * (falling back to entry.bytes) before streaming; the IOException handler compares it with
     * free space again.
     */
    private long requiredBytes = 0;
    private long availableBytes = 0;

    public EntryDownloader(NautilusApp app, Roster roster, CacheEntry entry) {
        this.app = app;
        this.roster = roster;
        this.entry = entry;
        // Marks the entry as in flight; the roster check at the end of run acts only when no entry
        // in the roster is pinned.
        this.entry.pinned = true;
    }

    /**
     * Used for a 410 response: creates an empty data file if none exists and removes any partial
     * pending file. Exceptions are swallowed.
     */
    private void prepareFiles() {
        try {
            if (dataFile != null && !dataFile.exists())
                dataFile.createNewFile();

            if (pendingFile != null && pendingFile.exists())
                pendingFile.delete();
        } catch (Exception ex) {}
    }
    /**
     * Waits 500 ms before deciding. When offline or when the role is blocked, the entry is
     * requeued and this returns true, so the caller does not report failure. Otherwise it reruns
     * synchronously, for up to maxRetries extra attempts (four in all). After true, the caller
     * leaves the reports to the rerun or the requeued download.
     */
    private boolean shouldRetry() {
        try {
            Thread.sleep(500);

        } catch (Throwable ex) { }

        if (!app.isNetworkConnected() || app.offlineStore.isRoleBlocked(roster.role)) {
            app.offlineStore.dequeue(entry.variant);
            app.offlineStore.enqueue(roster, entry);
            return true;

        } else if (retries < maxRetries) {
            retries++;
            // The rerun happens synchronously on this thread with the same fields, so each retry
            // nests one more run frame, bounded by maxRetries.
            run();
            return true;

        } else return false;
    }
    private void reportProgress() {
        // Fraction of the expected bytes received in this response, e.g. 300000 of 1000000 bytes
        // gives 0.3.
        float incrementalProgress = (float) size / requiredBytes;

        // A message goes out only when the fraction beats the last sent one by more than 0.2, e.g.
        // first at 0.21 after 0, then only once it exceeds 0.41.
        if (incrementalProgress > progress + 0.2) {
            progress = incrementalProgress;
            app.clientState.sendProgress(roster, entry, incrementalProgress);
        }
    }
    /**
     * Copies the response body into the pending file in 1 KB chunks, opening it in append mode
     * only when the server answered 206 and a partial file was already on disk. Both streams are
     * closed in the finally block before the pending file is renamed to the data file or, on
     * cancellation, deleted.
     */
    private void writeStream(InputStream stream, int responseCode, long pendingFilesize) throws IOException {
        boolean complete;
        OutputStream os = null;

        try {
            if (pendingFile == null)
                return;

            File folder = pendingFile.getParentFile();
            if (folder != null && !folder.exists())
                folder.mkdirs();

            // complete only means the pending file exists or was just created; if creation fails
            // the method returns without reading, though the finally block still closes the
            // stream.
            if (!pendingFile.exists())
                complete = pendingFile.createNewFile();

            else
                complete = true;

            if (!complete)
                return;

            // E.g. a 206 with 4096 bytes already on disk appends; a 200 after a Range request
            // means the server sent the whole body, so the file is opened without append.
            boolean append = (responseCode == HttpURLConnection.HTTP_PARTIAL && pendingFilesize > 0);

            // Progress counts the bytes of this response against its length, afresh on each attempt.
            size = 0;
            progress = 0;

            os = entry.openOutput(pendingFile, append);
            byte[] buf = new byte[1024];
            int bytesRead;

            // Checked before the first write too, so a download deactivated before streaming
            // starts writes nothing to the file.
            cancelled = !app.offlineStore.isActive(entry.variant);

            while (((bytesRead = stream.read(buf)) != -1) && !cancelled) {
                size += bytesRead;
                reportProgress();
                os.write(buf, 0, bytesRead);
                cancelled = !app.offlineStore.isActive(entry.variant);
            }

        } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(os);
        }

        // A cancelled transfer discards the partial file, so a later attempt sends no Range
        // header.
        if (cancelled) {
            if (pendingFile != null)
                pendingFile.delete();

        } else {
            if (pendingFile == null || !pendingFile.renameTo(dataFile))
                pendingFile.delete();

            // After storing an entry whose request URL contains openbook.json, a BookSession is
            // constructed from that URL; the object is not kept.
            if (entry.requestUrl.contains("openbook.json")) {
                new BookSession(entry.requestUrl);
            }
        }
    }

    /**
     * Posts a roster error to the client: with a positive allocation it is a storage error
     * carrying the missing byte count, e.g. 5000000 needed with 3000000 free sends 2000000;
     * otherwise a plain error. The entry is then unpinned and dequeued; an exception before that
     * point skips both.
     */
    private void reportStorageError(long allocation) {
        try {
            JSONObject packet = new JSONObject();
            packet.accumulate("dest", "client");

            if (allocation > 0) {
                packet.accumulate("name", "roster:error:storage");
                packet.accumulate("bytes", allocation);
            } else {
                packet.accumulate("name", "roster:error");
            }

            JSONObject rosterData = new JSONObject();
            rosterData.accumulate("id", roster.id);
            rosterData.accumulate("version", roster.version);
            rosterData.accumulate("group", roster.group);
            packet.accumulate("roster", rosterData);

            JSONObject entryData = new JSONObject();
            entryData.accumulate("url", entry.url);
            packet.accumulate("entry", entryData);

            EventBus.getDefault().post(new ClientEvent(packet));

            entry.pinned = false;
            app.offlineStore.dequeue(entry.variant);

        } catch (Throwable ex) { }
    }

    public String getRole() {
        return roster != null ? roster.role : null;
    }
    public int getVariant() {
        return entry.variant;
    }
    public int getIndex() {
        return roster.index;
    }
    @Override
    public void run() {
        HttpURLConnection conn = null;
        RosterEntryResponse response = null;

        if (roster != null && entry != null) {
            // The labelled block lets the storage failure jump past the request straight to the
            // finally block and the roster check.
            download:
            try {
                response = new RosterEntryResponse();
                response.roster = roster;
                response.entry = entry;

                availableBytes = app.clientState.getAvailableBytes();
                requiredBytes = entry.bytes;

                // Not enough free space: posts status 0, then the storage error, which unpins and
                // dequeues the entry; no request is made.
                if (availableBytes < requiredBytes) {
                    response.status = 0;
                    EventBus.getDefault().post(new ClientEvent(response.toJson()));

                    reportStorageError(requiredBytes - availableBytes);
                    break download;
                }

                String requestUrl = entry.requestUrl;
                // Relative request URLs are prefixed with the API base URL from app resources.
                if (!requestUrl.startsWith("http"))
                    requestUrl = app.getString(R.string.API_SERVER_BASE_URL) + requestUrl;

                conn = (HttpURLConnection) new URL(requestUrl).openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setUseCaches(false);

                if (entry.requestMethod != null && entry.requestMethod.length() > 0)
                    conn.setRequestMethod(entry.requestMethod);

                if (entry.requestHeaders != null) {
                    for (Object key : entry.requestHeaders.keySet().toArray()) {
                        String name = (String) key;

                        for (String value : (List<String>) entry.requestHeaders.get(name)) {
                            conn.setRequestProperty(name, value);
                        }
                    }
                }
                pendingFile = entry.getPendingFile();
                long handledBytes = pendingFile != null ? pendingFile.length() : 0;

                // Only a non-empty pending file triggers a Range request, and the offset comes
                // from entry.countBytes, not the file length; e.g. 8192 sends Range bytes=8192-.
                if (handledBytes > 0) {
                    handledBytes = entry.countBytes();
                    conn.setRequestProperty("Range", String.format("bytes=%s-", handledBytes));
                }

                conn.setRequestProperty("Access-Control-Allow-Origin", "*");

                // A request body is written as UTF-8 before connect, which turns on output for the
                // connection.
                if (entry.requestBody != null && entry.requestBody.length() > 0) {
                    conn.setDoOutput(true);
                    OutputStream post = conn.getOutputStream();
                    post.write(entry.requestBody.getBytes("UTF-8"));
                    post.close();
                }

                conn.connect();

                final int responseCode = conn.getResponseCode();

                // Codes of 400 and above are failures except 410 Gone, which is handled on the
                // success path.
                if (responseCode >= 400 && responseCode != HttpURLConnection.HTTP_GONE) {

                    // requested range not satisfiable: drop the partial file and start over
                    if (responseCode == 416) {
                        if (entry.getPendingFile() != null)
                            entry.getPendingFile().delete();

                        // With the pending file gone, the rerun sends no Range header and
                        // downloads from the start. The rerun reports the entry and the roster.
                        retries++;
                        run();
                        return;
                    } else {
                        // Other error codes are reported with their status; the entry stays pinned
                        // and queued.
                        response.status = responseCode;
                        EventBus.getDefault().post(new ClientEvent(response.toJson()));
                    }

                } else {
                    entry.readResponse(conn);
                    app.contentStore.saveEntry(entry);

                    pendingFile = entry.getPendingFile();
                    dataFile = entry.getDataFile();

                    response.status = entry.responseStatus;
                    response.headers = entry.responseHeaders;

                    // 410 has no body to stream: the files are prepared and full progress is sent.
                    if (responseCode == HttpURLConnection.HTTP_GONE) {
                        prepareFiles();
                        app.clientState.sendProgress(roster, entry, 1);
                    }
                    if (responseCode < 400) {
                        // When the data file already exists the body is not read and response is
                        // cleared, so no per-entry result is posted for it later in run.
                        if (entry.hasDataFile()) {
                            response = null;
                        } else {
                            // save the content-length value
                            requiredBytes = conn.getHeaderFieldInt("content-length", entry.bytes);
                            // handledBytes is the resume offset; writeStream uses it only to
                            // decide whether to append.
                            writeStream(conn.getInputStream(), responseCode, handledBytes);
                        }
                    }
                }
                if (entry.hasDataFile()) {
                    if (response != null) {
                        EventBus.getDefault().post(new ClientEvent(response.toJson()));
                    }
                    // Under the list lock, unpins and dequeues the entry and puts this object in
                    // place of the list item with the same variant.
                    synchronized (roster.entries) {
                        app.offlineStore.dequeue(entry.variant);
                        entry.pinned = false;

                        for (int j = 0; j < roster.entries.size(); j++) {
                            CacheEntry e = roster.entries.get(j);

                            if (e.variant == entry.variant) {
                                roster.entries.remove(j);
                                roster.entries.add(j, entry);
                                break;
                            }
                        }
                    }
                }

            } catch (IOException ex) {
                if (NautilusApp.isLoggingEnabled()) {
                    AppLog.log(2001, String.format(Locale.US, "Count: %d Error: %s Url: %s Path: %s", retries, ex.getMessage(), entry != null ? entry.url : "none", pendingFile != null ? pendingFile.getAbsolutePath() : "none"));
                }
                // True means a rerun or the requeue has taken over, so this run returns without
                // the roster check.
                if (!shouldRetry()) {
                    AppLog.logError(2001, ex);

                    if (pendingFile != null) {
                        AppLog.log(2001, pendingFile.getAbsolutePath());
                        pendingFile.delete();
                    }

                    // Free space is read again; e.g. 2000000 required with 500000 free reports a
                    // storage error of 1500000.
                    availableBytes = app.clientState.getAvailableBytes();

                    long allocation = requiredBytes - availableBytes;
                    if (allocation > 0) {
                        reportStorageError(allocation);
                    }

                    if (response != null) {
                        response.status = 0;
                        EventBus.getDefault().post(new ClientEvent(response.toJson()));
                    }
                } else {
                    return;
                }

            } catch (Throwable ex) {
                if (NautilusApp.isLoggingEnabled()) {
                    AppLog.log(2001, String.format(Locale.US, "Count: %d Error: %s Url: %s Path: %s", retries, ex.getMessage(), entry != null ? entry.url : "none", pendingFile != null ? pendingFile.getAbsolutePath() : "none"));
                }
                // Non-IO failures leave the pending file on disk and raise no storage error.
                if (!shouldRetry()) {
                    AppLog.logError(2001, ex);

                    if (pendingFile != null) {
                        AppLog.log(2001, pendingFile.getAbsolutePath());
                    }

                    if (response != null) {
                        response.status = 0;
                        EventBus.getDefault().post(new ClientEvent(response.toJson()));
                    }
                } else {
                    return;
                }

            } finally {
                // Runs on every path, including the returns after a rerun or the 416 restart.
                IoUtils.disconnectQuietly(conn);
            }
        }

        // Reached by every attempt not handed on. With no pinned entry left, a complete roster is
        // finalized through clientState and posted; otherwise a still-held response is posted with
        // status 0.
        if (roster != null) {
            int pinned = 0;

            synchronized(roster.entries) {
                // This loop variable shadows the entry field.
                for (CacheEntry entry : roster.entries) {
                    if (entry.pinned) {
                        pinned++;
                    }
                }
            }
            if (pinned == 0) {
                boolean complete = roster.isComplete();

                if (complete) {
                    JSONObject userRosters = roster.toJson(true);
                    EventBus.getDefault().post(new ClientEvent(app.clientState.finalizeRoster(userRosters)));
                } else if (response != null) {
                    response.status = 0;
                    EventBus.getDefault().post(new ClientEvent(response.toJson()));
                }

                if (NautilusApp.isLoggingEnabled() && !complete) {
                    AppLog.log(0, String.format("Not queued, not complete: %s", roster.id));
                }
            }
        }
    }
}
