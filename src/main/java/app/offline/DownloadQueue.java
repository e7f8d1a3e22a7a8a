/*
 * Tracks every download by its variant in one map, which decides whether a pooled task may still
 * run. submit records the downloader and start hands it to the pool. When a thread picks the task
 * up, begin checks that it is still the recorded downloader and that its role is not paused, and
 * finish drops it afterwards. Releasing a variant, a roster or everything only removes map and
 * hold-list entries and does not stop a downloader that is already running. All shared state is
 * touched only under the instance lock.
 */
package app.offline;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs entry downloads on a fixed pool. A variant counts as active from submit until it is
 * released or its downloader returns; downloads of a paused role are held until it resumes.
 */
public class DownloadQueue {

    private final ExecutorService pool;

    // queued, held or running downloaders by variant
    private final Map<Integer, EntryDownloader> active = new HashMap<>();
    /**
     * Downloaders parked because their role was paused, either at submit or when a pool thread
     * reached them; resumeRole restarts them.
     */
    private final List<EntryDownloader> held = new ArrayList<>();
    private final Set<String> blockedRoles = new HashSet<>();
    /**
     * Registered rosters by index; releaseRoster and haltAll remove them, and nothing else here
     * reads them.
     */
    private final Map<Integer, Roster> rosters = new HashMap<>();

    public DownloadQueue(int poolSize) {
        pool = Executors.newFixedThreadPool(poolSize);
    }

    public synchronized void submit(EntryDownloader downloader) {
        // A second submit for the same variant replaces the first downloader in the map, so the
        // earlier one fails begin's identity check and its finish leaves the new one in place.
        active.put(downloader.getVariant(), downloader);

        if (blockedRoles.contains(downloader.getRole())) {
            held.add(downloader);
        } else {
            start(downloader);
        }
    }

    private void start(final EntryDownloader downloader) {
        pool.execute(new Runnable() {
            public void run() {
                // The check happens on the pool thread, so a release or pause between submit and
                // this point still takes effect.
                if (begin(downloader)) {
                    try {
                        downloader.run();
                    } finally {
                        // finally ensures the variant stops counting as active even when run
                        // throws.
                        finish(downloader);
                    }
                }
            }
        });
    }

    // a downloader released while waiting does not run; one whose role was paused meanwhile is held
    private synchronized boolean begin(EntryDownloader downloader) {
        // Identity, not equality: a released variant, or one taken over by a newer downloader,
        // makes this one return without running.
        if (active.get(downloader.getVariant()) != downloader) {
            return false;
        }
        if (blockedRoles.contains(downloader.getRole())) {
            held.add(downloader);
            return false;
        }
        return true;
    }

    private synchronized void finish(EntryDownloader downloader) {
        // Only removes the map entry if it still holds this downloader, so a newer submit for the
        // variant survives the old one finishing.
        if (active.get(downloader.getVariant()) == downloader) {
            active.remove(downloader.getVariant());
        }
    }

    public synchronized boolean isActive(int variant) {
        return active.containsKey(variant);
    }

    public synchronized void release(Integer variant) {
        // Removing from held as well keeps resumeRole from restarting a released downloader.
        EntryDownloader downloader = active.remove(variant);
        if (downloader != null) {
            held.remove(downloader);
        }
    }

    public synchronized void releaseRoster(Roster roster) {
        rosters.remove(roster.index);

        // Removes by the downloader's roster index through the values view, which also removes the
        // map entries; running ones finish on their own and then find no match in finish.
        Iterator<EntryDownloader> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            EntryDownloader downloader = iterator.next();
            if (downloader.getIndex() == roster.index) {
                iterator.remove();
                held.remove(downloader);
            }
        }
    }

    /**
     * Not synchronized as a whole: the store lookup runs outside the lock and each isActive call
     * locks on its own, so the answer can change between iterations.
     */
    public boolean hasEntry(String url) {
        for (CacheEntry entry : NautilusApp.getInstance().contentStore.getEntriesForUrl(url)) {
            if (isActive(entry.variant)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void register(Roster roster) {
        rosters.put(roster.index, roster);
    }

    /**
     * Tasks still queued in the pool find no map entry in begin and return without running.
     */
    public synchronized void haltAll() {
        active.clear();
        held.clear();
        rosters.clear();
    }

    public synchronized void pauseRole(String role) {
        blockedRoles.add(role);
    }

    public synchronized void resumeRole(String role) {
        blockedRoles.remove(role);

        Iterator<EntryDownloader> iterator = held.iterator();
        while (iterator.hasNext()) {
            EntryDownloader downloader = iterator.next();
            // Checked per downloader, so when roles A and B are paused and A resumes, B's
            // downloaders stay held; each restarted one passes through begin again.
            if (!blockedRoles.contains(downloader.getRole())) {
                iterator.remove();
                start(downloader);
            }
        }
    }

    public synchronized boolean isRoleBlocked(String role) {
        return blockedRoles.contains(role);
    }
}
