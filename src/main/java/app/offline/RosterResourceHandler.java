/*
 * Answers WebView resource requests from completed offline cache entries and fronts a
 * DownloadQueue that runs EntryDownloader tasks. resolveResponse asks app.clientState for an entry
 * of a roster that is not invalid. It serves that entry when it is Complete, or else another
 * variant of the same URL that has a data file. Returning null lets the WebView load the resource
 * from the network. The other public methods pass queue work through: submitting, releasing,
 * halting, and pausing or resuming by role.
 */
package app.offline;

import app.bridge.AppLog;

import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import org.json.JSONObject;

public class RosterResourceHandler  {

    //region FIELDS


    NautilusApp app;

    private DownloadQueue queue;

    /**
     * Passed to the DownloadQueue constructor.
     */
    private final int poolSize = 4;

    //endregion

    //region CONSTRUCTORS


    public RosterResourceHandler(NautilusApp app)  {

        this.app = app;

        queue = new DownloadQueue(poolSize);
    }

    //endregion

    //region PUBLIC METHODS


    private WebResourceResponse buildResponse(CacheEntry entry) {

        WebResourceResponse response = null;

        try {

            // Every status is sent with the reason phrase "OK", because WebResourceResponse does
            // not accept an empty reason phrase.
            response = new WebResourceResponse(
                    entry.mimeType,
                    "UTF-8",
                    entry.responseStatus,
                    "OK",
                    entry.getResponseHeaders(),
                    null);

            response.setData(entry.openStream());

            // a cached file that cannot be opened is left to the network
            if (response.getData() == null) {

                response = null;
            }
        }
        catch(Throwable tr) {

            // On an exception the response may still be set with data, and it is returned as
            // built.
            AppLog.logError(1403, tr);
        }

        return response;
    }

    public void dequeue(Integer variant) {
        queue.release(variant);
    }

    public void removeRoster(Roster roster) {
        queue.releaseRoster(roster);
    }

    public boolean isRoleBlocked(String role) {
        return queue.isRoleBlocked(role);
    }


    public boolean isCached(String url) {

        return queue.hasEntry(url);
    }

    public WebResourceResponse resolveResponse(String url) {

        WebResourceResponse response = null;

        // Only http and https URLs can be served from the cache, and favicon requests are always
        // left to the network.
        if (url.startsWith("http")) {

            if (!url.endsWith("favicon.ico")) {

                Pair<Roster, CacheEntry> match = app.clientState.findValidEntry(url);

                if (match != null) {

                    // A Complete entry is served directly; an entry in any other state falls back
                    // to another variant of the same URL.
                    if (match.second != null && match.second.getState().equals(EntryState.Complete)) {

                        response = buildResponse(match.second);
                    }
                    else {
                        // look for alternate entries to serve
                        CacheEntry otherEntry = app.clientState.findAlternateEntry(match.second);

                        if (otherEntry != null) {

                            response = buildResponse(otherEntry);
                        }
                    }
                }
            }
        }


        return response;
    }

    //endregion

    //region MODE-AGNOSTIC PUBLIC METHODS


    public void haltAll() {

        queue.haltAll();
    }

    public void track(Roster roster) {

        queue.register(roster);
    }


    // queue entry for download unless already active
    public void enqueue(Roster roster, CacheEntry entry) {

        // Checking isActive first stops a second download of a variant that is already running.
        if (!queue.isActive(entry.variant)) {

            // Matching media is paused before the download is queued.
            app.pauseMediaIfMatching(entry.url);

            EntryDownloader downloader = new EntryDownloader(app, roster, entry);

            queue.submit(downloader);
        }
    }

    public boolean isActive(int variant) {

        return queue.isActive(variant);
    }


    //endregion

    //region PUBLIC METHODS - PAUSE/RESUME INTERNET (ROLE-DEPENDENT)


    public void handleRoleState(String verb, JSONObject data) {

        if (data != null) {

            try {

                String role = data.optString("role");
                // Pause always applies. Resume is skipped while the connection is cellular unless
                // the message sets "cellular" true. Example: on cellular with "cellular" false,
                // the role stays paused.
                Boolean cellular = false;

                switch (verb) {

                    case ("roster:pause:role"):

                        queue.pauseRole(role);

                        break;

                    case ("roster:resume:role"):

                        cellular = data.optBoolean("cellular");

                        String networkType = app.buildNetworkInfo().optString("connection", "");
                        String cellularName = app.getString(R.string.network_cellular);

                        if (networkType.equals(cellularName) && !cellular) {

                            break;
                        }

                        queue.resumeRole(role);

                        break;
                }
            }
            catch(Throwable tr) {

                AppLog.logError(1401, tr);
            }
        }
    }

    //endregion

    //region WEBVIEWCLIENT METHODS - SHOULD INTERCEPT REQUEST (API 21+)


    public WebResourceResponse interceptRequest(WebResourceRequest request) {

        return resolveResponse(request.getUrl().toString());
    }

    //endregion

    //region WEBVIEWCLIENT METHODS - SHOULD INTERCEPT REQUEST (< API 21)


    public WebResourceResponse getCachedResponse(String url, boolean online) {

        WebResourceResponse response = null;

        try {

            // While online, the cache is used only for audiobook sessions; while offline it is
            // always checked.
            if (online) {

                if (!app.currentSession.isAudiobook()) {

                    return null;
                }
            }

            response = resolveResponse(url);
        }
        catch(Throwable tr) {

            AppLog.logError(1402, tr);
        }

        // Returning null makes the WebView fetch the URL itself; the miss is logged only when
        // logging is enabled.
        if (response == null) {

            if (NautilusApp.isLoggingEnabled()) Log.v("nautilus", "NOT CACHED: " + url);
        }

        return response;
    }

    //endregion

}
