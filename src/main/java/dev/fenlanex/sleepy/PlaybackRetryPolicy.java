/*
 * Schedules at most three retries of failed playback, one at a time, handing out tokens so a stale
 * callback can be ignored.
 */
package dev.fenlanex.sleepy;

import androidx.media3.common.PlaybackException;

final class PlaybackRetryPolicy {
    static final int MAX_RETRIES = 3;
    private boolean pending;
    private int attempts;
    private long generation;

    long schedule() {
        if (pending || attempts >= MAX_RETRIES) return 0L;
        pending = true;
        attempts++;
        // The returned generation is the token consume() expects; 0 means no retry was scheduled.
        return ++generation;
    }

    long delayMs() {
        return delayMs(attempts);
    }

    boolean pending() {
        return pending;
    }

    boolean consume(long token) {
        if (!pending || token != generation) return false;
        pending = false;
        return true;
    }

    void cancel() {
        // A cancelled retry gives back its attempt.
        if (pending) attempts--;
        pending = false;
    }

    void reset() {
        cancel();
        attempts = 0;
    }

    static long delayMs(int attempts) {
        // The delay doubles per attempt and caps at 4 s: attempt 1 gives 1000 ms, attempt 2 gives
        // 2000, attempt 3 and later give 4000.
        return 1_000L << Math.max(0, Math.min(2, attempts - 1));
    }

    static boolean recoverable(int errorCode, int statusCode) {
        return errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || statusCode == 408
            || statusCode == 429
            || statusCode == 500
            || statusCode == 502
            || statusCode == 503
            || statusCode == 504;
    }
}
