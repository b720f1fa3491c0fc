/*
 * Checks, under Robolectric, the rules that playback rests on: the sleep timer's deadline and
 * track-set modes, how much of playback counts as played time, the retry back-off with its tokens,
 * resuming after a transient focus loss, the listening journal's pending queue per user and
 * destination, and the audio processor's equalizer, preamp, normalize limit and waveform. Each
 * test drives one object directly with chosen clock times, positions and samples.
 */
package dev.fenlanex.sleepy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the playback jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void sleepTimerFiresAtItsDeadlineOrWhenTheLastTrackOfItsSetEnds() {
        NativeSleepTimer timer = new NativeSleepTimer();
        // 604,800,000 ms is seven days, so a length one millisecond past that is expected to be
        // refused, and so is an empty track set.
        assertThrows(IllegalArgumentException.class, () -> timer.minutes(604_800_001L, 0));
        assertThrows(IllegalArgumentException.class, () -> timer.collection(List.of()));
        // Armed at clock 5000 for 1000 ms, the deadline is 6000. A tick at 5999 is early, and a
        // track ending does not fire a deadline timer.
        timer.minutes(1000, 5000);
        assertFalse(timer.tick(5999) || timer.ended("a"));
        assertTrue(timer.tick(6000));
        // Once fired, the timer gives false on later ticks.
        assertFalse(timer.tick(7000));
        timer.collection(List.of("a", "b", "c"));
        // With a track set, a tick fires nothing even at the largest clock. Neither does ending an
        // earlier track, ending it twice, or a retain that still keeps c.
        assertFalse(timer.tick(Long.MAX_VALUE) || timer.ended("a") || timer.ended("a") || timer.retain(List.of("b", "c", "d")));
        assertFalse(timer.ended("b"));
        // Only the end of the set's last track fires.
        assertTrue(timer.ended("c"));
        timer.collection(List.of("a", "b"));
        // A retain that keeps none of the set's tracks fires and leaves the timer disarmed.
        assertTrue(timer.retain(List.of("c")));
        assertFalse(timer.armed);
    }

    @Test
    public void playedTimeCountsOnlySteadyPlayback() {
        PlayedTime time = new PlayedTime();
        assertEquals(0, time.sample(1000, 0, true, 1.5f));
        // Position 0 to 1400 over 1000 ms at speed 1.5 counts 1400 / 1.5 = 933.3, given as 933.
        assertEquals(933, time.sample(2000, 1400, true, 1.5f));
        // 7600 ms of position in 1000 ms of clock is not steady playback, so it counts nothing.
        assertEquals(0, time.sample(3000, 9000, true, 1f));
        // 5000 ms of position over 6000 ms of clock does not match either.
        assertEquals(0, time.sample(9000, 14_000, true, 1f));
        // A paused sample counts nothing, and so does the first playing sample after it.
        assertEquals(0, time.sample(9500, 14_500, false, 1f));
        assertEquals(0, time.sample(10_000, 14_500, true, 1f));
        // 500 ms of position in 500 ms of clock counts 500.
        assertEquals(500, time.sample(10_500, 15_000, true, 1f));
        // After reset, the next sample again counts nothing.
        time.reset();
        assertEquals(0, time.sample(11_000, 15_500, true, 1f));
    }

    @Test
    public void retriesTakeTokensAndBackOffUpToThreeTimes() {
        PlaybackRetryPolicy retry = new PlaybackRetryPolicy();
        long first = retry.schedule();
        // While a retry is pending, another schedule gives 0 instead of a token.
        assertEquals(0, retry.schedule());
        assertEquals(1000, retry.delayMs());
        retry.cancel();
        // A cancelled retry's token no longer consumes.
        assertFalse(retry.consume(first));
        long second = retry.schedule();
        assertEquals(1000, retry.delayMs());
        // Consuming the current token clears pending. The delay starts at 1000 and doubles with
        // each consumed retry: 2000, then 4000.
        assertTrue(retry.consume(second) && !retry.pending());
        assertTrue(retry.consume(retry.schedule()));
        assertEquals(2000, retry.delayMs());
        assertTrue(retry.consume(retry.schedule()));
        assertEquals(4000, retry.delayMs());
        // After three consumed retries, schedule refuses with 0 until reset.
        assertEquals(0, retry.schedule());
        retry.reset();
        assertTrue(retry.schedule() > 0);
        // A failed connection and an HTTP 503 count as recoverable, but a 404 does not.
        assertTrue(PlaybackRetryPolicy.recoverable(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, 0));
        assertTrue(PlaybackRetryPolicy.recoverable(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 503));
        assertFalse(PlaybackRetryPolicy.recoverable(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 404));
    }

    @Test
    public void focusResumesOnlySlotsThatPlayedBeforeATransientLoss() {
        FocusResumeState focus = new FocusResumeState();
        focus.lost(true, true, false);
        // A second loss reporting slot 0 as not playing does not clear the mark the first loss
        // set.
        focus.lost(true, false, false);
        assertTrue(focus.take(0));
        // take clears the mark, so it answers true only once.
        assertFalse(focus.take(0) || focus.take(1));
        focus.lost(true, true, true);
        // cancel drops a slot's mark before it is taken.
        focus.cancel(1);
        assertFalse(focus.take(1));
        // A loss whose first argument is false clears slot 0's mark from the earlier transient
        // loss.
        focus.lost(false, true, true);
        assertFalse(focus.take(0));
    }

    @Test
    public void journalOffersEligiblePlaysOfItsScopeUntilAcknowledged() throws Exception {
        // The journal is a database named rules.db in the test application, closed by the try
        // block.
        try (ListeningJournal journal = new ListeningJournal(RuntimeEnvironment.getApplication(), "rules.db")) {
            JSONObject track = new JSONObject().put("key", "vk:1").put("title", "Снег").put("artist", "Зимний сад").put("duration", 176.0);
            assertTrue(journal.start("a", "anna", "lastfm", track, 100) && journal.start("b", "anna", "lastfm", track, 50));
            journal.start("c", "anna", "other", track, 10);
            // A track without title, artist and duration is refused with a JSONException.
            assertThrows(org.json.JSONException.class, () -> journal.start("d", "anna", "lastfm", new JSONObject().put("key", "x"), 1));
            // 90,500 ms is stored as 90.5 seconds listened.
            journal.add("a", 90_500, true);
            // b's add is flagged false and c belongs to another destination, so only a is pending
            // for lastfm.
            journal.add("b", 1000, false);
            journal.add("c", 1000, true);
            JSONArray pending = journal.pending("anna", "lastfm");
            assertEquals(1, pending.length());
            // The event carries title, artist, duration, start time, seconds listened and
            // destination, but not the track key.
            assertEquals("{\"title\":\"Снег\",\"artist\":\"Зимний сад\",\"duration\":176,\"startedAt\":100,\"listened\":90.5,\"destination\":\"lastfm\"}",
                pending.getJSONObject(0).getJSONObject("event").toString());
            journal.finish("a");
            journal.finish("b");
            // An add after finish leaves b out of the queue.
            journal.add("b", 1000, true);
            assertEquals(1, journal.pending("anna", "lastfm").length());
            // Acknowledging under another destination leaves the lastfm entry pending.
            journal.acknowledge("anna", "other", new JSONArray().put("a"));
            assertEquals(1, journal.pending("anna", "lastfm").length());
            journal.acknowledge("anna", "lastfm", new JSONArray().put("a"));
            assertEquals(0, journal.pending("anna", "lastfm").length());
            // c stays pending under its own destination.
            assertEquals(1, journal.pending("anna", "other").length());
        }
    }

    /** Runs one second of a tone, silent for its first `silent` seconds, and gives the peak of its second half. */
    private static double peak(SleepyAudioProcessor processor, double hz, double amplitude, double silent) {
        // Two bytes per 16-bit mono sample, in native byte order as Media3 audio buffers use.
        java.nio.ByteBuffer input = java.nio.ByteBuffer.allocateDirect(2 * 44100).order(java.nio.ByteOrder.nativeOrder());
        for (int i = 0; i < 44100; i++) input.putShort((short) (i < silent * 44100 ? 0 : Math.sin(2 * Math.PI * hz * i / 44100) * amplitude * 32767));
        input.flip();
        processor.queueInput(input);
        java.nio.ByteBuffer output = processor.getOutput();
        double peak = 0;
        // Only the second half is measured, so the start of the tone does not count.
        for (int i = 22050; i < 44100; i++) peak = Math.max(peak, Math.abs(output.getShort(2 * i) / 32768.0));
        return peak;
    }

    private static SleepyAudioProcessor processor(int band, double gain, double preamp, boolean normalize) throws Exception {
        SleepyAudioProcessor processor = new SleepyAudioProcessor();
        processor.configure(new AudioProcessor.AudioFormat(44100, 1, C.ENCODING_PCM_16BIT));
        // Media3 only makes a configured format active on flush, so flush must come before input
        // is queued.
        processor.flush();
        double[] gains = new double[10];
        gains[band] = gain;
        processor.settings(gains, preamp, normalize);
        return processor;
    }

    @Test
    public void equalizerRaisesItsBandPreampScalesNormalizeLimitsAndTheWaveformFollows() throws Exception {
        assertEquals(0.1, peak(processor(5, 0, 1, false), 1000, 0.1, 0), 0.001);
        // +12 dB at band 5 on a 1000 Hz tone multiplies 0.1 by 10^(12/20) ≈ 3.98, giving 0.398.
        assertEquals(0.398, peak(processor(5, 12, 1, false), 1000, 0.1, 0), 0.005);
        // The same boost barely moves a 125 Hz tone: 0.103.
        assertEquals(0.103, peak(processor(5, 12, 1, false), 125, 0.1, 0), 0.005);
        // A preamp of 0.5 halves the 0.1 peak.
        assertEquals(0.05, peak(processor(0, 0, 0.5, false), 125, 0.1, 0), 0.001);
        // With normalize, a full-scale tone is held to 0.4, while a 0.2 tone passes unchanged.
        assertEquals(0.4, peak(processor(0, 0, 1, true), 440, 1, 0), 0.01);
        assertEquals(0.2, peak(processor(0, 0, 1, true), 440, 0.2, 0), 0.001);
        SleepyAudioProcessor half = processor(0, 0, 1, false);
        peak(half, 440, 0.5, 0.5);
        // The 48 values span the queued second. The first 24 cover the silent half and read 0, and
        // the 25th reads the tone's 0.5.
        assertEquals(48, half.waveform().length);
        assertEquals(0, half.waveform()[23], 0);
        assertEquals(0.5, half.waveform()[24], 0.001);
    }
}
