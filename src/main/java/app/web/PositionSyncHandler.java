/*
 * Throttles and uploads reading progress on the looper it is built with. Each message carries a
 * ReadingPosition, which handleUpdate saves to the content store at most every 5 seconds unless
 * forced, and appends to a per-scope ActivityLog kept in the cache. At most once per 60 seconds,
 * or when forced, that log is POSTed as JSON to its own endpoint on a single worker thread if the
 * network is up; otherwise it is stored in a "shell" record. A 200 response deletes the stored
 * copy and drops the cached log back on the looper, while an exception stores the log again.
 * flushPending(true) resends the stored logs.
 */
package app.web;

import app.bridge.AppLog;
import app.bridge.IoUtils;
import app.reading.ActivityLog;
import app.reading.ReadingPosition;
import app.storage.ScopedRecord;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PositionSyncHandler extends Handler {
    private NautilusApp app;
    private ExecutorService executor;
    /**
     * Maps a position's scope to the ActivityLog collecting its positions; it is read and written
     * on the looper, including the removal posted after a successful send.
     */
    private HashMap cache;
    /**
     * Epoch milliseconds of the last stored position; starting at construction means the first
     * unforced position is not saved until 5 seconds have passed.
     */
    private long lastPositionTime;
    /**
     * Time of the last send attempt or successfully stored log, which gates how often handleUpdate
     * syncs.
     */
    private long lastSyncTime;
    private int positionIntervalMs;
    private int syncIntervalMs;

    public PositionSyncHandler(Looper looper) {
        super(looper);
        this.app = NautilusApp.getInstance();
        // One worker thread, so uploads run one at a time in the order they were queued.
        this.executor = Executors.newFixedThreadPool(1);
        this.lastPositionTime = System.currentTimeMillis();
        this.lastSyncTime = System.currentTimeMillis();
        this.positionIntervalMs = 5000;
        this.syncIntervalMs = 60000;
        this.cache = new HashMap();
    }

    private void handleUpdate(ReadingPosition position, boolean force) {
        if (position != null) {
            // The time must be strictly past the interval: with lastPositionTime 1000 and the 5000
            // ms interval, a position at 6000 is skipped and one at 6001 is saved.
            if (force || this.lastPositionTime + this.positionIntervalMs < System.currentTimeMillis()) {
                this.savePosition(position);
            }

            ActivityLog activityLog = null;
            // The cache is consulted first, so the store is read at most once per scope until a
            // successful send drops that scope's log.
            if (this.cache.containsKey(position.scope)) {
                activityLog = (ActivityLog)this.cache.get(position.scope);
            } else {
                // Stored logs live in records of scope "shell", keyed by the position's scope,
                // which is the layout saveState writes; only the first returned record is read.
                List<ScopedRecord> records = this.app.contentStore.queryRecords("shell", position.scope);
                if (records != null && records.size() > 0) {
                    try {
                        // A missing value or JSON that fails to parse is swallowed here and leaves
                        // activityLog null, so a fresh log is started.
                        activityLog = new ActivityLog(new JSONObject((String) records.get(0).values.get(position.scope)));
                    } catch (Throwable e) {
                    }
                }

                if (activityLog == null) {
                    activityLog = new ActivityLog();
                }

                // A fresh log is cached too, so later positions for this scope keep adding to the
                // same object.
                this.cache.put(position.scope, activityLog);
            }

            activityLog.addPosition(position);
            // Both branches reset lastSyncTime (saveState only when its write succeeds), so
            // without network the log is stored at most once per 60 seconds unless forced.
            if (force || this.lastSyncTime + this.syncIntervalMs < System.currentTimeMillis()) {
                if (this.app.isNetworkConnected()) {
                    this.sendToServer(activityLog);
                } else {
                    this.saveState(activityLog);
                }
            }
        }

    }

    private void sendToServer(final ActivityLog activityLog) {
        if (NautilusApp.isLoggingEnabled()) {
            Log.i("nautilus", "send Dervish activity");
        }

        // Set before the upload is queued, so a slow or failing send does not let the next
        // positions within 60 seconds start another one.
        this.lastSyncTime = System.currentTimeMillis();
        this.executor.execute(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                OutputStream stream = null;
                try {
                    if (activityLog != null) {
                        String endpoint = activityLog.getActivityEndpoint();
                        // An endpoint not starting with http ends the task without sending or
                        // storing anything, and the log stays in the cache.
                        if (!endpoint.startsWith("http")) {
                            return;
                        }

                        byte[] body = activityLog.toJson(false).toString().getBytes("UTF-8");
                        // the position the sent log ends with; one that arrives later keeps the log cached
                        final int sentSpine = activityLog.getLastSpinePosition();
                        final long sentMs = activityLog.getLastComponentMilliseconds();
                        URL url = new URL(endpoint);
                        connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setDoOutput(true);
                        // The body is serialized once up front, so its exact byte count can be
                        // declared and the request streamed without chunking.
                        connection.setFixedLengthStreamingMode(body.length);
                        // A connect or read timeout throws and ends in the catch below, which
                        // stores the log.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        stream = connection.getOutputStream();
                        stream.write(body);
                        stream.flush();
                        stream.close();
                        // Any code other than 200, even another 2xx, is only logged: the cached
                        // log keeps growing and is sent whole at the next due sync, and any stored
                        // copy stays.
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            if (NautilusApp.isLoggingEnabled()) {
                                Log.i("nautilus", "Dervish activity sent");
                            }

                            AppLog.log(2014, String.format("sync position success: scope: %s, spinePosition %s, componentMs %s ", activityLog.getScope(), activityLog.getLastSpinePosition(), activityLog.getLastComponentMilliseconds()));
                            if (NautilusApp.isLoggingEnabled()) {
                                AppLog.log(2014, activityLog.toJson(false).toString());
                            }

                            // Only a 200 drops both the cached and the stored log, so the next
                            // position for this scope starts a fresh log. The cached log is
                            // dropped on the looper, and only while it is the log sent, ending where it did.
                            post(new Runnable() {
                                public void run() {
                                    if (cache.get(activityLog.getScope()) == activityLog && activityLog.getLastSpinePosition() == sentSpine
                                            && activityLog.getLastComponentMilliseconds() == sentMs) {
                                        cache.remove(activityLog.getScope());
                                    }
                                }
                            });
                            // Runs on the worker thread without waiting for the posted cache
                            // removal; for a log sent by resendStored, this is what clears its
                            // stored entry.
                            app.contentStore.deleteRecord("shell", activityLog.getScope());
                        } else {
                            AppLog.log(2014, String.format("sync position fail: response %s %s", responseCode, activityLog.toJson(false).toString()));
                        }
                    }
                } catch (Throwable e) {
                    // Keep the activity locally so it can be resent later
                    saveState(activityLog);
                    AppLog.log(2014, "sync position error.");
                    AppLog.logError(2014, e);
                } finally {
                    IoUtils.closeQuietly(stream);
                    IoUtils.disconnectQuietly(connection);
                }
            }
        });
    }

    /**
     * Passes null instead of a scope and queues every value of every returned record as its own
     * upload; values that fail to parse are skipped silently, and each send resets lastSyncTime.
     */
    private void resendStored() {
        List<ScopedRecord> records = this.app.contentStore.queryRecords("shell", null);
        if (records != null && records.size() > 0) {
            for (ScopedRecord record : records) {
                // The keys are copied into an array first, so the loop walks a snapshot rather
                // than the live key set.
                Object[] keys = record.values.keySet().toArray();

                for (Object key : keys) {
                    try {
                        ActivityLog storedLog = new ActivityLog(new JSONObject((String)record.values.get(key)));
                        this.sendToServer(storedLog);
                    } catch (Throwable e) {
                    }
                }
            }
        }

    }

    /**
     * Writes the log under its own scope as key inside a "shell" record, the layout that
     * handleUpdate and resendStored read back; it stores toJson(true), while uploads send
     * toJson(false).
     */
    private void saveState(ActivityLog activityLog) {
        try {
            HashMap values = new HashMap();
            values.put(activityLog.getScope(), activityLog.toJson(true).toString());
            ScopedRecord record = new ScopedRecord();
            record.scope = "shell";
            record.values = values;
            this.app.contentStore.saveRecord(record);
            // Only a successful write restarts the sync interval; after a failure, the next
            // position tries again at once.
            this.lastSyncTime = System.currentTimeMillis();
        } catch (Throwable e) {
            AppLog.logError(2015, e);
        }

    }

    /**
     * With false this does nothing; with true it queues uploads of the stored logs.
     */
    public void flushPending(boolean resend) {
        if (resend) {
            this.resendStored();
        }

    }

    /**
     * message.obj must be a ReadingPosition: any other type throws a ClassCastException, which the
     * catch logs, as it does any failure inside handleUpdate.
     */
    public void handleMessage(Message message) {
        try {
            if (message != null && message.obj != null) {
                ReadingPosition position = (ReadingPosition)message.obj;
                // arg1 == 1 forces an immediate save and sync
                boolean force = message.arg1 == 1;
                if (position != null) {
                    this.handleUpdate(position, force);
                }
            }
        } catch (Throwable e) {
            AppLog.logError(2013, e);
        }

    }

    /**
     * Saves regardless of the interval but restarts it, so the next throttled save waits another 5
     * seconds; a failed write is logged and leaves lastPositionTime unchanged.
     */
    public void savePosition(ReadingPosition position) {
        if (position != null) {
            try {
                HashMap values = new HashMap();
                values.put("possession:position", position.toJson(true).toString());
                ScopedRecord record = new ScopedRecord();
                record.scope = position.scope;
                record.values = values;
                this.app.contentStore.saveRecord(record);
                this.lastPositionTime = System.currentTimeMillis();
            } catch (Throwable e) {
                AppLog.logError(2016, e);
            }
        }

    }
}
