/*
 * Keeps the offline data in one SQLite file with three tables: rosters, entries that point at a
 * roster row through their roster column, and records keyed by scope plus key. Reads map rows to
 * Roster and CacheEntry objects through fixed column lists whose order readRoster and readEntry
 * depend on, and writes go the other way through toValues. saveRoster stores a roster and its
 * listed entries in one transaction and writes the new keys back into the objects. Deleting
 * rosters leaves their entry rows behind, and findOrphanedIds reports them.
 */
package app.storage;

import app.bridge.AppLog;
import app.offline.CacheEntry;
import app.offline.Roster;
import app.offline.RosterManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


/**
 * The offline store: rosters, their cache entries, and scoped records. A roster's key is
 * Roster.index, an entry's key is CacheEntry.variant, and an entry names its roster in
 * CacheEntry.rosterIndex. Every method is synchronized, since callers run on several threads.
 */
public class RosterDatabase extends SQLiteOpenHelper {

    /**
     * readRoster reads these by position 0 to 5, so reordering this list means changing that
     * method too.
     */
    private static final String ROSTER_COLUMNS = "idx, id, version, grp, health, role";
    /**
     * Order matches readEntry's positions 0 to 14.
     */
    private static final String ENTRY_COLUMNS = "variant, roster, url, mime_type, bytes, equivalence, request_url, request_method, "
            + "request_body, request_headers, response_status, response_headers, signature, extension, timestamp";

    public RosterDatabase(Context context) {
        // Database version 1; raising it runs onUpgrade, which discards all stored data.
        super(context, "offline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE rosters (idx INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, version TEXT, grp TEXT, health TEXT, role TEXT)");
        // variant is an INTEGER PRIMARY KEY, so it is the row id that insertOrThrow returns and
        // saveRoster writes back.
        db.execSQL("CREATE TABLE entries (variant INTEGER PRIMARY KEY AUTOINCREMENT, roster INTEGER, url TEXT, mime_type TEXT, "
                + "bytes INTEGER, equivalence TEXT, request_url TEXT, request_method TEXT, request_body TEXT, request_headers TEXT, "
                + "response_status INTEGER, response_headers TEXT, signature TEXT, extension TEXT, timestamp INTEGER)");
        // These three indexes serve the url, signature and roster lookups that getEntriesForUrl,
        // findBySignature/findEntryByKey and getEntries run.
        db.execSQL("CREATE INDEX entries_url ON entries (url)");
        db.execSQL("CREATE INDEX entries_signature ON entries (signature)");
        db.execSQL("CREATE INDEX entries_roster ON entries (roster)");
        // The composite primary key is what makes saveRecord's CONFLICT_REPLACE overwrite an
        // existing scope and key pair instead of adding a row.
        db.execSQL("CREATE TABLE records (scope TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (scope, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: every table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS rosters");
        db.execSQL("DROP TABLE IF EXISTS entries");
        db.execSQL("DROP TABLE IF EXISTS records");
        onCreate(db);
    }

    //region ROSTERS

    /**
     * Null arguments match anything; the group matches ignoring case. With withEntries each
     * roster's entries are loaded too.
     */
    public synchronized List<Roster> queryRosters(String id, String version, String group, boolean withEntries) {
        List<Roster> result = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // The constant-true start lets each filter append " AND ..." without tracking whether it
        // is the first one.
        StringBuilder where = new StringBuilder("1 = 1");

        if (id != null) {
            where.append(" AND id = ?");
            args.add(id);
        }
        if (version != null) {
            where.append(" AND version = ?");
            args.add(version);
        }
        if (group != null) {
            where.append(" AND grp = ? COLLATE NOCASE");
            args.add(group);
        }

        // The WHERE text is built only from fixed fragments; caller values go in as bound
        // arguments.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + ROSTER_COLUMNS + " FROM rosters WHERE " + where + " ORDER BY idx",
                args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                result.add(readRoster(cursor));
            }
        } finally {
            cursor.close();
        }

        // Entries are loaded after the cursor is closed, one query per roster; the nested
        // synchronized call re-enters the lock this thread already holds.
        if (withEntries) {
            for (Roster roster : result) {
                roster.entries = getEntries(roster.index);
            }
        }
        return result;
    }

    public synchronized List<Roster> queryRostersByGroup(String group, boolean withEntries) {
        return queryRosters(null, null, group, withEntries);
    }

    /**
     * Without its entries; null when there is no such roster.
     */
    public synchronized Roster getRosterByKey(int index) {
        Roster result = null;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + ROSTER_COLUMNS + " FROM rosters WHERE idx = ?",
                new String[] { String.valueOf(index) });
        try {
            if (cursor.moveToFirst()) {
                result = readRoster(cursor);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts a new roster (index -1) or updates it, and writes its index back; then each of the
     * listed entries the same way, writing back its variant. Entries not listed are left alone.
     */
    public void saveRoster(Roster roster) {
        List<CacheEntry> entries;
        // Entry lists from queryEntries are Collections.synchronizedList, whose lock is the list
        // itself, so copying under it gives the loop below a stable snapshot taken before this
        // object's lock.
        synchronized (roster.entries) {
            entries = new ArrayList<>(roster.entries);
        }

        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("id", roster.id);
                values.put("version", roster.version);
                values.put("grp", roster.group);
                values.put("health", roster.health);
                values.put("role", roster.role);

                // A negative index inserts; otherwise the update runs first, and 0 rows changed
                // means the row is gone, so it is reinserted under the same idx. For example,
                // roster 7 removed by deleteRoster comes back as idx 7.
                if (roster.index < 0 || db.update("rosters", values, "idx = ?", new String[] { String.valueOf(roster.index) }) == 0) {
                    if (roster.index >= 0) {
                        values.put("idx", roster.index);
                    }
                    // If this or any later insert throws, the transaction rolls back, but indexes
                    // and variants already written into the objects keep their new values.
                    roster.index = (int) db.insertOrThrow("rosters", null, values);
                }

                for (CacheEntry entry : entries) {
                    // Every listed entry is bound to this roster, even one whose row pointed at
                    // another roster.
                    entry.rosterIndex = roster.index;
                    ContentValues entryValues = toValues(entry);

                    // Same insert-or-update rule as the roster, keyed by variant.
                    if (entry.variant < 0 || db.update("entries", entryValues, "variant = ?", new String[] { String.valueOf(entry.variant) }) == 0) {
                        if (entry.variant >= 0) {
                            entryValues.put("variant", entry.variant);
                        }
                        entry.variant = (int) db.insertOrThrow("entries", null, entryValues);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the roster row only; its entries go one by one through CacheEntry.deleteFiles.
     */
    public synchronized void deleteRoster(int index) {
        // The entry rows keep the old roster value, so findOrphanedIds lists them until they are
        // removed.
        getWritableDatabase().delete("rosters", "idx = ?", new String[] { String.valueOf(index) });
    }

    public synchronized void clearRosters() {
        // After this every entry row counts as orphaned.
        getWritableDatabase().delete("rosters", null, null);
    }

    //endregion

    //region ENTRIES

    public synchronized List<CacheEntry> getEntries(int rosterIndex) {
        // The roster column has INTEGER affinity, so the text argument "5" compares as the number
        // 5.
        return queryEntries("roster = ?", String.valueOf(rosterIndex));
    }

    public synchronized List<CacheEntry> getEntriesForUrl(String url) {
        // url = ? never matches NULL in SQL, so a null url returns an empty list without running a
        // query.
        if (url == null) {
            return new ArrayList<>();
        }
        return queryEntries("url = ?", url);
    }

    public synchronized CacheEntry getEntryById(int variant) {
        List<CacheEntry> list = queryEntries("variant = ?", String.valueOf(variant));
        return list.size() > 0 ? list.get(0) : null;
    }

    public synchronized CacheEntry findBySignature(String signature) {
        if (signature == null) {
            return null;
        }
        // Signatures are not unique; queryEntries orders by variant, so the lowest variant wins.
        List<CacheEntry> list = queryEntries("signature = ?", signature);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * The entry whose files are named by the key: its data file ("signature", "signature.1") or
     * its pending file ("signature-variant.x", "signature-variant.x1").
     */
    public synchronized CacheEntry findEntryByKey(String key) {
        // The concatenation builds "signature-variant", so for signature "abc" and variant 12 the
        // key "abc-12" matches, as does "abc" on its own. An entry with a null signature matches
        // neither form.
        List<CacheEntry> list = queryEntries("signature = ? OR signature || '-' || variant = ?", key, key);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Variants of entries whose roster row is gone.
     */
    public synchronized List<Integer> findOrphanedIds() {
        List<Integer> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT variant FROM entries WHERE roster IS NULL OR roster NOT IN (SELECT idx FROM rosters)", null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Updates a stored entry after its download; an entry removed meanwhile stays removed.
     */
    public synchronized void saveEntry(CacheEntry entry) {
        ContentValues values = toValues(entry);
        // Without the roster column the row keeps the roster link the database already has,
        // whatever rosterIndex the object carries; update never inserts, so a missing row stays
        // missing.
        values.remove("roster");
        getWritableDatabase().update("entries", values, "variant = ?", new String[] { String.valueOf(entry.variant) });
    }

    public synchronized void removeVariant(int variant) {
        // Deletes the row only; this class never touches the entry's files.
        getWritableDatabase().delete("entries", "variant = ?", new String[] { String.valueOf(variant) });
    }

    //endregion

    //region SCOPED RECORDS

    /**
     * One record holding the scope's value for the key, or all its values when the key is null;
     * an empty list when nothing is stored.
     */
    public synchronized List<ScopedRecord> queryRecords(String scope, String key) {
        List<ScopedRecord> result = new ArrayList<>();
        if (scope == null) {
            return result;
        }

        Cursor cursor = key == null
                ? getReadableDatabase().rawQuery("SELECT key, value FROM records WHERE scope = ?", new String[] { scope })
                : getReadableDatabase().rawQuery("SELECT key, value FROM records WHERE scope = ? AND key = ?", new String[] { scope, key });
        try {
            // Every matching row is folded into one record, so the list holds zero or one element.
            // For example, keys a and b in scope s give one record with both values.
            ScopedRecord record = null;
            while (cursor.moveToNext()) {
                if (record == null) {
                    record = new ScopedRecord();
                    record.scope = scope;
                    result.add(record);
                }
                record.values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Stores each value under the record's scope; a null value removes its key.
     */
    public synchronized void saveRecord(ScopedRecord record) {
        if (record == null || record.scope == null || record.values == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Raw types: keys and values of any class are stored as String.valueOf text, so the
            // Integer 5 is stored as "5". Null keys are skipped.
            Iterator iterator = record.values.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry item = (Map.Entry) iterator.next();
                if (item.getKey() == null) {
                    continue;
                }
                String key = String.valueOf(item.getKey());

                if (item.getValue() == null) {
                    db.delete("records", "scope = ? AND key = ?", new String[] { record.scope, key });
                } else {
                    ContentValues values = new ContentValues();
                    values.put("scope", record.scope);
                    values.put("key", key);
                    values.put("value", String.valueOf(item.getValue()));
                    // Replaces any existing row with the same scope and key.
                    db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // All puts and deletes for the record commit together or not at all.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteRecord(String scope, String key) {
        // With a null scope or key nothing is deleted; wipe is the only way to clear many records
        // at once.
        if (scope != null && key != null) {
            getWritableDatabase().delete("records", "scope = ? AND key = ?", new String[] { scope, key });
        }
    }

    /**
     * Deletes every scoped record; rosters are left alone.
     */
    public synchronized void wipe() {
        getWritableDatabase().delete("records", null, null);
    }

    //endregion

    //region ROWS

    private Roster readRoster(Cursor cursor) {
        Roster roster = new Roster();
        roster.index = cursor.getInt(0);
        roster.id = cursor.getString(1);
        roster.version = cursor.getString(2);
        roster.group = cursor.getString(3);
        roster.health = cursor.getString(4);
        // A null role leaves whatever role the new Roster already holds.
        if (cursor.getString(5) != null) {
            roster.role = cursor.getString(5);
        }
        return roster;
    }

    private List<CacheEntry> queryEntries(String where, String... args) {
        // The synchronized wrapper is what saveRoster locks on when it copies a roster's entries.
        List<CacheEntry> result = Collections.synchronizedList(new ArrayList<CacheEntry>());
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + ENTRY_COLUMNS + " FROM entries WHERE " + where + " ORDER BY variant", args);
        try {
            while (cursor.moveToNext()) {
                result.add(readEntry(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private CacheEntry readEntry(Cursor cursor) {
        CacheEntry entry = new CacheEntry();
        entry.variant = cursor.getInt(0);
        // A NULL roster reads as -1, the same negative value saveRoster treats as unsaved.
        entry.rosterIndex = cursor.isNull(1) ? -1 : cursor.getInt(1);
        entry.url = cursor.getString(2);
        entry.mimeType = cursor.getString(3);
        // A NULL byte count reads as 0.
        entry.bytes = cursor.isNull(4) ? 0 : cursor.getInt(4);
        entry.equivalence = cursor.getString(5);
        entry.requestUrl = cursor.getString(6);
        entry.requestMethod = cursor.getString(7);
        entry.requestBody = cursor.getString(8);
        entry.requestHeaders = entry.parseHeaders(cursor.getString(9));
        // A NULL status stays null rather than becoming 0.
        entry.responseStatus = cursor.isNull(10) ? null : cursor.getInt(10);
        entry.responseHeaders = readHeaders(entry, cursor.getString(11));
        entry.signature = cursor.getString(12);
        entry.extension = cursor.getString(13);
        // Stored as epoch milliseconds; NULL leaves the field as the new CacheEntry has it.
        if (!cursor.isNull(14)) {
            entry.timestamp = new Date(cursor.getLong(14));
        }
        return entry;
    }

    private ContentValues toValues(CacheEntry entry) {
        ContentValues values = new ContentValues();
        // rosterIndex is stored as it is, -1 included, and saveRoster overwrites it before calling
        // this method.
        values.put("roster", entry.rosterIndex);
        values.put("url", entry.url);
        values.put("mime_type", entry.mimeType);
        values.put("bytes", entry.bytes);
        values.put("equivalence", entry.equivalence);
        values.put("request_url", entry.requestUrl);
        values.put("request_method", entry.requestMethod);
        values.put("request_body", entry.requestBody);
        values.put("request_headers", writeHeaders(entry.requestHeaders));
        values.put("response_status", entry.responseStatus);
        values.put("response_headers", writeHeaders(entry.responseHeaders));
        values.put("signature", entry.signature);
        values.put("extension", entry.extension);
        values.put("timestamp", entry.timestamp != null ? entry.timestamp.getTime() : null);
        return values;
    }

    // headers as {"name": ["value", ...]}
    private String writeHeaders(Map headers) {
        try {
            // A failed conversion is logged as 2008 and the column is stored as NULL, so the row
            // still saves without those headers.
            return headers != null ? RosterManager.headersToJson(headers).toString() : null;
        } catch (Throwable tr) {
            AppLog.logError(2008, tr);
            return null;
        }
    }

    // the stored headers, read back by CacheEntry.parseHeaders into a case-insensitive map
    private Map readHeaders(CacheEntry entry, String text) {
        Map parsed = entry.parseHeaders(text);
        if (parsed == null) {
            return null;
        }
        // Lookups ignore case, so "content-type" finds "Content-Type". If the parsed map holds
        // both spellings, only one value survives, because putAll overwrites equal keys.
        Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(parsed);
        return headers;
    }

    //endregion
}
