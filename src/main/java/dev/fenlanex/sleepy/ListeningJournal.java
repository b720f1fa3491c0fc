/*
 * Keeps listening plays in a local SQLite table, one row per occurrence id, scoped by account and
 * destination. start() creates rows, add() grows them, and finish() deletes a row unless it was
 * marked eligible. pending() reads eligible rows in batches and acknowledge() removes them, while
 * purge() and removeAbandoned() clear rows by account or by ineligibility.
 */
package dev.fenlanex.sleepy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListeningJournal extends SQLiteOpenHelper {
    ListeningJournal(Context context) {
        this(context, "sleepy-listening-v1.db");
    }

    ListeningJournal(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE plays (id TEXT PRIMARY KEY, account TEXT NOT NULL, destination TEXT NOT NULL, track TEXT NOT NULL, started INTEGER NOT NULL, listened INTEGER NOT NULL DEFAULT 0, eligible INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE INDEX plays_scope ON plays(account,destination,eligible)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only version 1 exists, so any version change makes opening fail instead of migrating.
        throw new IllegalStateException("Unsupported listening journal version");
    }

    boolean start(String id, String account, String destination, JSONObject track, long started) throws JSONException {
        var database = getWritableDatabase();
        // Each account may hold at most 2000 rows of any kind; with 2000 already stored, start()
        // returns false and inserts nothing.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM plays WHERE account=?", new String[] { account })) {
            cursor.moveToFirst();
            if (cursor.getLong(0) >= 2000) return false;
        }
        var values = new ContentValues();
        values.put("id", id);
        values.put("account", account);
        // Only key, title, artist and duration are kept, plus album when present; a missing
        // required field throws JSONException before any insert.
        var stored = new JSONObject()
            .put("key", track.getString("key"))
            .put("title", track.getString("title"))
            .put("artist", track.getString("artist"))
            .put("duration", track.getDouble("duration"));
        if (track.has("album")) stored.put("album", track.optString("album"));
        values.put("destination", destination);
        values.put("track", stored.toString());
        values.put("started", started);
        // insertOrThrow throws on a duplicate id rather than returning -1.
        return database.insertOrThrow("plays", null, values) != -1L;
    }

    void add(String id, long milliseconds, boolean eligible) {
        // MAX keeps eligible at 1 once set, so a later non-eligible update cannot undo it, while
        // listened grows by the given milliseconds.
        getWritableDatabase().execSQL(
            "UPDATE plays SET listened=listened+?, eligible=MAX(eligible,?) WHERE id=?",
            new Object[] { milliseconds, eligible ? 1 : 0, id }
        );
    }

    void finish(String id) {
        // Eligible rows survive so they can still be reported through pending().
        getWritableDatabase().delete("plays", "id=? AND eligible=0", new String[] { id });
    }

    void purge(String account) {
        getWritableDatabase().delete("plays", "account=?", new String[] { account });
    }

    JSONArray pending(String account, String destination) throws Exception {
        var events = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT id,track,started,listened FROM plays WHERE account=? AND destination=? AND eligible=1 ORDER BY started,id LIMIT 100",
            new String[] { account, destination }
        )) {
            while (cursor.moveToNext()) {
                var event = new JSONObject(cursor.getString(1));
                event.remove("key");
                event.put("startedAt", cursor.getLong(2));
                // Milliseconds become seconds, e.g. 95000 becomes 95.0, and the key removed above
                // is not reported.
                event.put("listened", cursor.getLong(3) / 1000.0);
                event.put("destination", destination);
                events.put(new JSONObject().put("id", cursor.getString(0)).put("event", event));
            }
        }
        return events;
    }

    void acknowledge(String account, String destination, JSONArray ids) {
        var database = getWritableDatabase();
        database.beginTransaction();
        try {
            // At most the first 100 ids are deleted, matching the pending() batch size, and all
            // deletes commit together.
            for (int index = 0; index < Math.min(100, ids.length()); index++) {
                database.delete("plays", "id=? AND account=? AND destination=? AND eligible=1",
                    new String[] { ids.optString(index), account, destination });
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void removeAbandoned() {
        getWritableDatabase().delete("plays", "eligible=0", null);
    }
}
