/*
 * Drives the playback service through the command plugin method. Tests write tone WAV files into
 * the cache, load them into slot 0 or 1, and check PlaybackService.instance's ExoPlayer objects,
 * the state events and other replies after pumping. They cover transport and parameter commands,
 * the queue and metadata, fades and transition gain, effects and the waveform, audio focus and
 * unplugging, the sleep timer by deadline or by tracks, listening records, the widget, and media
 * buttons.
 */
package dev.fenlanex.sleepy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlaybackTest extends Phone {
    /** Saves a 16-bit mono 8 kHz 440 Hz tone through writeChunk and returns its uri. */
    private String tone(String name, int seconds) throws Exception {
        // One 16-bit mono sample is 2 bytes after a 44-byte header. For 4 s that is 32,000
        // samples, 64,000 data bytes and a file of 64,044.
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The fmt chunk is 16 bytes: PCM, one channel,
        // 8,000 Hz, 16,000 bytes per second, block align 2, 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        // A peak of 16,000 is about 0.49 of full scale, the level the waveform test expects before
        // effects.
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 16000));
        JSONObject options = new JSONObject().put("name", name).put("data", Base64.encodeToString(wav.array(), Base64.NO_WRAP));
        return call("writeChunk", options.toString()).getJSONObject("data").getString("uri");
    }

    private JSONObject command(String action, int slot, Object... more) throws Exception {
        JSONObject options = new JSONObject().put("action", action).put("slot", slot);
        // more holds extra name-value pairs for the command.
        for (int i = 0; i < more.length; i += 2) options.put((String) more[i], more[i + 1]);
        return call("command", options.toString());
    }

    private ExoPlayer player(int slot) {
        return PlaybackService.instance.players[slot];
    }

    private JSONObject track(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist", "Лагуна");
    }

    @Test
    public void twoSlotsLoadPlayPauseSeekSpeedVolumeAndRepeatWithStateEvents() throws Exception {
        launch(null);
        listen("state");
        String a = tone("a.wav", 4), b = tone("b.wav", 4);
        // Plain http is refused as an audio source.
        assertEquals("Недопустимый аудиопоток", command("load", 0, "url", "http://example.com/a.wav").getString("error"));
        command("load", 0, "url", a);
        command("load", 1, "url", b);
        // Only slots 0 and 1 exist.
        assertEquals("Неверный плеер", command("play", 2).getString("error"));
        command("play", 0);
        pump(60);
        JSONObject playing = state(0);
        assertTrue(playing.getBoolean("playing") && playing.getBoolean("ready") && !playing.getBoolean("ended"));
        // Duration and position are in seconds: a 4 s tone reports 4.
        assertEquals(4, playing.getDouble("duration"), 0.01);
        assertTrue(playing.getDouble("position") > 0);
        assertFalse(state(1).getBoolean("playing"));
        command("seek", 0, "position", 2.5);
        assertEquals(2.5, state(0).getDouble("position"), 0.05);
        command("speed", 0, "speed", 1.5);
        command("volume", 1, "volume", 0.5);
        command("repeat", 0, "one", true);
        assertEquals(1.5f, player(0).getPlaybackParameters().speed, 0);
        assertEquals(0.5f, player(1).getVolume(), 0);
        assertEquals(Player.REPEAT_MODE_ONE, player(0).getRepeatMode());
        command("pause", 0);
        assertFalse(state(0).getBoolean("playWhenReady"));
        // Loading an empty url clears the slot.
        command("load", 0, "url", "");
        assertEquals(0, player(0).getMediaItemCount());
    }

    @Test
    public void queueKeepsThreeNextItemsAndMetadataTakesOnlyHttpsArtwork() throws Exception {
        launch(null);
        listen("state");
        String a = tone("a.wav", 1), b = tone("b.wav", 1);
        command("load", 0, "url", a);
        command("metadata", 0, "title", "Первый", "artist", "Лагуна", "artwork", "https://img.example/1.jpg");
        assertEquals("Первый", player(0).getMediaMetadata().title.toString());
        assertEquals(Uri.parse("https://img.example/1.jpg"), player(0).getMediaMetadata().artworkUri);
        // Artwork that is not https is dropped, so artworkUri becomes null.
        command("metadata", 0, "title", "Первый", "artist", "Лагуна", "artwork", "http://img.example/1.jpg");
        assertNull(player(0).getMediaMetadata().artworkUri);
        JSONArray items = new JSONArray();
        for (int i = 2; i <= 5; i++) items.put(new JSONObject().put("url", b).put("track", track("t" + i, "Трек " + i)));
        command("queue", 0, "items", items);
        // Four queued items plus the loaded one would be five, but the player holds four, so three
        // items follow the current one.
        assertEquals(4, player(0).getMediaItemCount());
        items = new JSONArray().put(items.get(0)).put(new JSONObject().put("url", "ftp://x/b.wav").put("track", track("t9", "Плохой")));
        assertEquals("Недопустимый поток очереди", command("queue", 0, "items", items).getString("error"));
        // The bad ftp entry fails the queue command, yet the player then holds two items: the
        // current one and the valid first entry.
        assertEquals(2, player(0).getMediaItemCount());
        command("play", 0);
        pump(150);
        // After the 1 s tone the state names the queued track as a JSON string, and the player's
        // metadata follows it.
        assertEquals(track("t2", "Трек 2").toString(), state(0).getString("track"));
        assertEquals("Трек 2", player(0).getMediaMetadata().title.toString());
    }

    @Test
    public void fadeRampsTheGainAndMayPauseWhileTransitionSetsIt() throws Exception {
        launch(null);
        command("load", 0, "url", tone("a.wav", 5));
        command("play", 0);
        // A fade from 1 to 0 over 1 s, then pause: about halfway the gain is near 0.5; once done
        // the player is paused with volume back at 1.
        command("fade", 0, "from", 1, "to", 0, "seconds", 1, "pauseAfter", true);
        pump(50);
        assertEquals(0.5f, player(0).getVolume(), 0.1f);
        pump(60);
        assertFalse(player(0).getPlayWhenReady());
        assertEquals(1f, player(0).getVolume(), 0);
        command("volume", 0, "volume", 0.8);
        command("transition", 0, "gain", 0.25);
        // Volume 0.8 times transition gain 0.25 gives 0.2, so the two multiply.
        assertEquals(0.2f, player(0).getVolume(), 0.001f);
    }

    @Test
    public void effectsChangeTheSoundAndStateCarriesAWaveformWhilePlaying() throws Exception {
        launch(null);
        listen("state");
        command("load", 0, "url", tone("a.wav", 5));
        command("play", 0);
        pump(100);
        JSONArray plain = state(0).getJSONArray("waveform");
        assertEquals(48, plain.length());
        assertEquals(0.49, plain.getDouble(24), 0.02);
        // Flat ten-band gains with preamp 0.5 and normalisation off halve the waveform peak, 0.49
        // to 0.245.
        command("effects", 0, "gains", new JSONArray("[0,0,0,0,0,0,0,0,0,0]"), "preamp", 0.5, "normalize", false);
        pump(100);
        assertEquals(0.245, state(0).getJSONArray("waveform").getDouble(24), 0.02);
    }

    @Test
    public void focusLossPausesTransientLossResumesDuckLowersAndUnpluggingPausesBoth() throws Exception {
        launch(null);
        command("load", 0, "url", tone("a.wav", 8));
        command("load", 1, "url", tone("b.wav", 8));
        command("play", 0);
        command("play", 1);
        // A transient loss pauses both slots and the next gain resumes both.
        focus("transient");
        assertFalse(player(0).getPlayWhenReady() || player(1).getPlayWhenReady());
        focus("gain");
        assertTrue(player(0).getPlayWhenReady() && player(1).getPlayWhenReady());
        // Ducking lowers the volume to 0.2 and the next gain restores 1.
        focus("duck");
        assertEquals(0.2f, player(0).getVolume(), 0.001f);
        focus("gain");
        assertEquals(1f, player(1).getVolume(), 0);
        // After a full loss, a later gain leaves both slots paused; unplugging (noisy) also pauses
        // both.
        focus("loss");
        focus("gain");
        assertFalse(player(0).getPlayWhenReady() || player(1).getPlayWhenReady());
        command("play", 0);
        command("play", 1);
        noisy();
        assertFalse(player(0).getPlayWhenReady() || player(1).getPlayWhenReady());
    }

    @Test
    public void sleepTimerByTimeSurvivesARestartPausesBothEndsRepeatAndQueueAndIsNotStartedAgain() throws Exception {
        launch(null);
        listen("sleepTimer");
        String a = tone("a.wav", 8);
        // The deadline is wall-clock time, so the service's cold start comes before it.
        command("load", 0, "url", a);
        // The deadline is 1.5 s of wall time ahead and must outlast restart(), which the test name
        // says the timer survives.
        JSONObject timer = new JSONObject().put("id", "s1").put("deadline", System.currentTimeMillis() + 1500);
        command("sleepTimer", 0, "account", "anna", "timer", timer);
        restart();
        command("load", 0, "url", a);
        command("load", 1, "url", a);
        command("queue", 0, "items", new JSONArray().put(new JSONObject().put("url", a).put("track", track("t2", "Трек 2"))));
        command("repeat", 0, "one", true);
        command("play", 0);
        command("play", 1);
        pump(200);
        // When it fires, both slots pause, repeat-one is switched off and the queued item is
        // dropped, leaving one.
        assertTrue(lines.toString().contains("{\"event\":\"sleepTimer\",\"data\":{\"id\":\"s1\",\"account\":\"anna\",\"fired\":true}}"));
        assertFalse(player(0).getPlayWhenReady() || player(1).getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_OFF, player(0).getRepeatMode());
        assertEquals(1, player(0).getMediaItemCount());
        // Setting the same id again does not rearm it; sleepState still reports it fired.
        command("sleepTimer", 0, "account", "anna", "timer", timer);
        assertEquals("{\"id\":\"s1\",\"account\":\"anna\",\"fired\":true}", call("sleepState").getString("data"));
    }

    @Test
    public void sleepTimerAfterASetOfTracksFiresWhenTheLastOneEnds() throws Exception {
        launch(null);
        listen("sleepTimer");
        command("load", 0, "url", tone("a.wav", 1));
        command("queue", 0, "items", new JSONArray().put(new JSONObject().put("url", tone("b.wav", 1)).put("track", track("t2", "Трек 2"))));
        // remaining lists the key local:t2, so the timer waits for the queued track to end, not
        // the first 1 s tone.
        command("sleepTimer", 0, "account", "anna", "timer", new JSONObject().put("id", "s2").put("remaining", new JSONArray().put("local:t2")));
        command("play", 0);
        pump(100);
        assertFalse(lines.toString().contains("\"fired\":true"));
        pump(300);
        assertTrue(lines.toString().contains("{\"event\":\"sleepTimer\",\"data\":{\"id\":\"s2\",\"account\":\"anna\",\"fired\":true}}"));
    }

    @Test
    public void listenedTimeMakesAPlaySendableUntilAcknowledged() throws Exception {
        launch(null);
        command("listeningConfigure", 0, "account", "anna", "destination", "lastfm", "enabled", true);
        command("load", 0, "url", tone("a.wav", 20));
        JSONObject listened = new JSONObject().put("key", "local:1").put("title", "Колыбельная").put("artist", "Лагуна").put("duration", 31);
        // The test expects the play to become readable after at least 15.5 s listened, half the 31
        // s duration given here; none is readable after 1,400 pumps.
        command("metadata", 0, "title", "Колыбельная", "artist", "Лагуна", "listeningTrack", listened);
        command("play", 0);
        String scope = new JSONObject().put("account", "anna").put("destination", "lastfm").toString();
        pump(1400);
        assertEquals(0, call("readListening", scope).getJSONObject("data").getJSONArray("events").length());
        pump(500);
        JSONArray events = call("readListening", scope).getJSONObject("data").getJSONArray("events");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0).getJSONObject("event");
        assertEquals("Колыбельная", event.getString("title"));
        assertTrue(event.getDouble("listened") >= 15.5);
        // Acknowledging the id removes it from later reads for this account and destination.
        call("ackListening", new JSONObject(scope).put("ids", new JSONArray().put(events.getJSONObject(0).getString("id"))).toString());
        assertEquals(0, call("readListening", scope).getJSONObject("data").getJSONArray("events").length());
    }

    @Test
    public void widgetShowsTheSessionPlayerAndItsButtonsControlIt() throws Exception {
        launch(null);
        // With nothing loaded, the widget shows the idle texts.
        assertEquals("{\"title\":\"Sleepy\",\"artist\":\"Ничего не играет\",\"toggle\":\"Играть\"}", widget("place").toString());
        String a = tone("a.wav", 8);
        command("load", 0, "url", a);
        command("metadata", 0, "title", "Первый", "artist", "Лагуна");
        command("queue", 0, "items", new JSONArray().put(new JSONObject().put("url", a).put("track", track("t2", "Второй"))));
        command("play", 0);
        pump(60);
        assertEquals("{\"title\":\"Первый\",\"artist\":\"Лагуна\",\"toggle\":\"Пауза\"}", widget("show").toString());
        // Each toggle flips between play and pause.
        assertEquals("Играть", widget("toggle").getString("toggle"));
        assertEquals("Пауза", widget("toggle").getString("toggle"));
        assertEquals("Второй", widget("next").getString("title"));
        assertEquals("Первый", widget("previous").getString("title"));
        service.destroy();
        service = null;
        // Once the service is gone, the widget falls back to the idle text.
        assertEquals("Ничего не играет", widget("show").getString("artist"));
    }

    @Test
    public void mediaControlsFollowTheLastPlayedSlotAndAreGatedBySleepAndFocus() throws Exception {
        launch(null);
        String a = tone("a.wav", 8);
        command("load", 0, "url", a);
        command("load", 1, "url", a);
        command("play", 0);
        command("play", 1);
        media("pause");
        // Pause stops both slots, while play resumes only slot 1, the last one played.
        assertFalse(player(0).getPlayWhenReady() || player(1).getPlayWhenReady());
        media("play");
        assertTrue(player(1).getPlayWhenReady());
        assertFalse(player(0).getPlayWhenReady());
        media("stop");
        assertFalse(player(1).getPlayWhenReady());
        // With the focus request denied, play leaves the player paused.
        shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        media("play");
        assertFalse(player(1).getPlayWhenReady());
        shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        listen("state");
        // Right after the service's tick, so that the deadline passes before the next one.
        for (int seen = lines.size(); lines.size() == seen; ) pump(1);
        // A deadline of 0 has already passed, so the timer fires on the next tick; after that,
        // media play is refused.
        command("sleepTimer", 0, "account", "anna", "timer", new JSONObject().put("id", "s3").put("deadline", 0));
        pump(1);
        media("play");
        assertFalse(player(1).getPlayWhenReady());
        assertTrue(call("sleepState").getJSONObject("data").getBoolean("fired"));
    }
}
