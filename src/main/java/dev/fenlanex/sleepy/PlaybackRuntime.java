/*
 * Ties the two players of the playback service to a sleep timer and the listening journal. Each
 * tick() fires the sleep timer once its deadline passes, reads each player's current item into
 * tracks, and adds played time to journal rows, marking a play eligible after enough listening.
 * The sleep state is kept as JSON in shared preferences so a new instance can re-arm it. Failures
 * on the periodic paths are recorded in diagnostic rather than thrown.
 */
package dev.fenlanex.sleepy;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackRuntime {
    private final PlaybackService service;
    final ListeningJournal journal;
    private final NativeSleepTimer timer = new NativeSleepTimer();
    /**
     * Persisted sleep state; the keys used here are account, id, fired, deadline in wall-clock
     * milliseconds, and remaining track keys.
     */
    private JSONObject sleep = new JSONObject();
    private boolean enabled;
    private String account = "", destination = "", diagnostic;
    /**
     * Per-slot arrays hold one entry per player; occurrences holds the journal row id of the
     * current play, or null.
     */
    private final JSONObject[] tracks = new JSONObject[2];
    private final String[] occurrences = new String[2];
    private final long[] listened = new long[2];
    private final PlayedTime[] clocks = new PlayedTime[] { new PlayedTime(), new PlayedTime() };

    PlaybackRuntime(PlaybackService service) {
        this.service = service;
        ListeningJournal opened = null;
        try {
            opened = new ListeningJournal(service);
            // Rows an earlier run left non-eligible are dropped at start; if opening or cleanup
            // fails, the journal stays null and listening cannot be recorded.
            opened.removeAbandoned();
        } catch (Exception error) {
            if (opened != null) {
                opened.close();
                opened = null;
            }
            diagnostic = "listening_storage_failed";
        }
        journal = opened;
        try {
            var stored = service.getSharedPreferences("sleepy-native-runtime", Context.MODE_PRIVATE)
                .getString("sleep", "{}");
            sleep = new JSONObject(stored);
            // A timer that already fired is not re-armed.
            if (!sleep.optBoolean("fired")) arm(sleep);
        } catch (Exception error) {
            diagnostic = "sleep_restore_failed";
        }
    }

    private void persistSleep() {
        var stored = service.getSharedPreferences("sleepy-native-runtime", Context.MODE_PRIVATE)
            .edit().putString("sleep", sleep.toString()).commit();
        if (!stored) throw new IllegalStateException("Sleep timer storage unavailable");
    }

    private void arm(JSONObject state) throws Exception {
        if (state.has("deadline")) {
            // The wall-clock deadline becomes a duration on the elapsed-realtime clock; a deadline
            // already past becomes 1 ms, so the next tick fires it.
            timer.minutes(Math.max(1, state.getLong("deadline") - System.currentTimeMillis()), SystemClock.elapsedRealtime());
            return;
        }
        if (state.has("remaining")) {
            var remaining = new ArrayList<String>();
            var values = state.getJSONArray("remaining");
            for (int index = 0; index < values.length(); index++) remaining.add(values.getString(index));
            timer.collection(remaining);
            return;
        }
        // A state with neither deadline nor remaining disarms the timer.
        timer.cancel();
    }

    void setSleep(String scope, JSONObject nextState) throws Exception {
        if (scope.isEmpty() || scope.length() > 200) {
            throw new IllegalArgumentException("Invalid account scope");
        }
        var next = nextState == null ? new JSONObject() : new JSONObject(nextState.toString());
        var sameScope = scope.equals(sleep.optString("account"));
        var previousId = sleep.optString("id");
        var nextId = next.optString("id");
        // The same session means the same account and the same non-empty id; once it has fired,
        // further updates for it are ignored so it is not re-armed.
        var existingSession = sameScope && !nextId.isEmpty() && nextId.equals(previousId);
        if (existingSession && sleep.optBoolean("fired")) return;
        next.put("account", scope);
        next.put("fired", false);
        // For a running collection timer in the same session, the new list only narrows the
        // remaining keys, e.g. remaining {a,b,c} with a new list [b,d] leaves {b}; an empty result
        // fires at once.
        if (existingSession && next.has("remaining") && timer.armed && timer.deadline == 0L) {
            var remaining = new ArrayList<String>();
            var values = next.getJSONArray("remaining");
            for (int index = 0; index < values.length(); index++) remaining.add(values.getString(index));
            var fired = timer.retain(remaining);
            sleep = next;
            sleep.put("remaining", new JSONArray(timer.remaining));
            if (fired) fireSleep(); else persistSleep();
            return;
        }
        // A rejected state leaves the running timer and the stored state as they were.
        arm(next);
        sleep = next;
        persistSleep();
        // A deadline already past fires here instead of waiting for the next tick.
        tickSleep();
        // A successful update clears an earlier sleep error.
        if (diagnostic != null && diagnostic.startsWith("sleep_")) diagnostic = null;
    }

    JSONObject sleepState() throws Exception {
        var snapshot = new JSONObject(sleep.toString());
        if (diagnostic != null && diagnostic.startsWith("sleep_")) {
            snapshot.put("error", diagnostic);
        }
        return snapshot;
    }

    private void tickSleep() {
        if (timer.tick(SystemClock.elapsedRealtime())) fireSleep();
    }

    boolean startAllowed() {
        // Starting playback is refused when the deadline has just passed, and the sleep fires
        // instead.
        if (!timer.tick(SystemClock.elapsedRealtime())) return true;
        fireSleep();
        return false;
    }

    private void fireSleep() {
        service.pauseAll();
        // Repeat is turned off and every item after the current one is removed, so playback cannot
        // continue past the current track.
        for (ExoPlayer player : service.players) {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            int current = player.getCurrentMediaItemIndex();
            if (current >= 0 && player.getMediaItemCount() > current + 1) {
                player.removeMediaItems(current + 1, player.getMediaItemCount());
            }
        }
        try {
            sleep.put("fired", true);
            sleep.remove("remaining");
            sleep.remove("deadline");
            persistSleep();
        } catch (Exception error) {
            diagnostic = "sleep_persist_failed";
        }
        var plugin = SleepyAudioPlugin.instance;
        // The plugin is told of the fired state only when an instance exists.
        if (plugin != null) plugin.sendSleep(sleep);
    }

    void configure(String nextAccount, String nextDestination, boolean nextEnabled, boolean finalized) {
        if (nextAccount.length() > 200 || nextDestination.length() > 100) {
            throw new IllegalArgumentException("Invalid listening scope");
        }
        // Recording is active only when enabled for an account other than guest with a non-empty
        // destination, and then the journal must exist.
        var active = nextEnabled && !nextAccount.isEmpty() && !nextAccount.equals("guest") && !nextDestination.isEmpty();
        if (active && journal == null) {
            throw new IllegalStateException("Native listening storage unavailable");
        }
        if (!account.equals(nextAccount) || !destination.equals(nextDestination) || enabled != active) {
            // Any change of scope or activity closes both current plays, so time is never added to
            // a row of the old scope.
            for (int slot = 0; slot < occurrences.length; slot++) finish(slot);
        }
        // Switching from one account to another pauses playback and forgets both tracks.
        if (!account.isEmpty() && !account.equals(nextAccount)) {
            service.pauseAll();
            tracks[0] = null;
            tracks[1] = null;
        }
        account = nextAccount;
        destination = nextDestination;
        enabled = active;
        // A finalized, inactive configuration deletes all journal rows of the new account,
        // eligible ones included.
        if (finalized && !active && journal != null) journal.purge(account);
    }

    void listeningTrack(String owner, int slot, JSONObject browserTrack) throws Exception {
        // Updates for an account other than the current one are ignored.
        if (!account.equals(owner)) return;
        track(slot, browserTrack);
    }

    void track(int slot, JSONObject browserTrack) throws Exception {
        if (browserTrack == null) {
            finish(slot);
            tracks[slot] = null;
            return;
        }
        var key = browserTrack.optString("key");
        var title = browserTrack.optString("title");
        var artist = browserTrack.optString("artist");
        var duration = browserTrack.optDouble("duration", 0.0);
        if (key.isEmpty() || key.length() > 500 || title.isEmpty() || title.length() > 300
            || artist.isEmpty() || artist.length() > 300 || !Double.isFinite(duration) || duration < 0) {
            throw new IllegalArgumentException("Invalid listening metadata");
        }
        var normalized = new JSONObject()
            .put("key", key).put("title", title).put("artist", artist).put("duration", duration);
        if (browserTrack.has("album")) {
            // The album is cut to 300 characters.
            normalized.put("album", browserTrack.optString("album").substring(0, Math.min(300, browserTrack.optString("album").length())));
        }
        var current = tracks[slot];
        // The same key refreshes the metadata but keeps the running play; a different key closes
        // it first.
        if (current != null && current.optString("key").equals(key)) {
            tracks[slot] = normalized;
            return;
        }
        finish(slot);
        tracks[slot] = normalized;
    }

    void media(int slot, MediaItem item) {
        // Only items whose tag is a String are read; others leave the slot's track unchanged.
        if (item == null || item.localConfiguration == null || !(item.localConfiguration.tag instanceof String)) return;
        try {
            var metadata = new JSONObject((String)item.localConfiguration.tag);
            var source = metadata.optString("source", "local");
            // The key is the source and the id joined by a colon, with source defaulting to local,
            // e.g. id 42 gives local:42.
            metadata.put("key", source + ":" + metadata.getString("id"));
            // Without duration, durationMs is converted to seconds.
            if (!metadata.has("duration")) metadata.put("duration", metadata.optDouble("durationMs", 0.0) / 1000);
            var track = new JSONObject()
                .put("key", metadata.getString("key")).put("title", metadata.getString("title"))
                .put("artist", metadata.getString("artist")).put("duration", metadata.getDouble("duration"));
            if (metadata.has("album")) track.put("album", metadata.optString("album"));
            track(slot, track);
        } catch (Exception error) {
            diagnostic = "listening_metadata_invalid";
        }
    }

    void discontinuity(int slot) {
        clocks[slot].reset();
    }

    void ended(int slot) {
        var track = tracks[slot];
        // A slot with no track reports an empty key to the timer.
        var key = track == null ? "" : track.optString("key");
        finish(slot);
        if (timer.ended(key)) {
            fireSleep();
        } else if (timer.armed && timer.deadline == 0L) {
            try { sleep.put("remaining", new JSONArray(timer.remaining)); persistSleep(); }
            catch (Exception error) { diagnostic = "sleep_persist_failed"; }
        }
    }

    void finish(int slot) {
        clocks[slot].reset();
        var id = occurrences[slot];
        if (id != null && journal != null) {
            // Closing deletes the row only if it never became eligible.
            try { journal.finish(id); } catch (Exception error) { diagnostic = "listening_storage_failed"; }
        }
        occurrences[slot] = null;
        listened[slot] = 0;
    }

    void tick() {
        tickSleep();
        for (int slot = 0; slot < tracks.length; slot++) {
            ExoPlayer player = service.players[slot];
            // The player's current item is read into the slot on every tick, before time is
            // sampled.
            media(slot, player.getCurrentMediaItem());
            long advanced = clocks[slot].sample(
                SystemClock.elapsedRealtime(), player.getCurrentPosition(), player.isPlaying(),
                player.getPlaybackParameters().speed
            );
            JSONObject track = tracks[slot];
            // Nothing is journaled when recording is off, the slot has no track, no time advanced,
            // or the track lasts 30 seconds or less.
            if (!enabled || track == null || advanced == 0 || track.optDouble("duration") <= 30) continue;
            try {
                if (occurrences[slot] == null) {
                    var id = UUID.randomUUID().toString();
                    // The start time is in seconds and backdated by the advance just measured.
                    if (!journal.start(id, account, destination, track, (System.currentTimeMillis() - advanced) / 1000L)) {
                        diagnostic = "listening_journal_full";
                        continue;
                    }
                    occurrences[slot] = id;
                }
                // For example, a 200 s track becomes eligible at 100000 ms heard, while a 600 s
                // track is capped at 240000 ms.
                long total = listened[slot] + advanced;
                // A play counts once half the track, capped at four minutes, has been heard.
                boolean eligible = total >= Math.min(track.optDouble("duration") * 500, 240_000);
                journal.add(occurrences[slot], advanced, eligible);
                listened[slot] = total;
            } catch (Exception error) {
                diagnostic = "listening_storage_failed";
            }
        }
    }

    String diagnostic() {
        return diagnostic;
    }

    void close() {
        // Open plays are closed first, so only eligible rows remain in the journal.
        for (int slot = 0; slot < occurrences.length; slot++) finish(slot);
        if (journal != null) journal.close();
    }
}
