/*
 * Tracks, for slots 0 and 1, whether to resume after a focus loss: lost() keeps a set flag or
 * raises it for a playing slot, clearing both when not resumable, and take() reads and clears one.
 */
package dev.fenlanex.sleepy;

final class FocusResumeState {
    private final boolean[] resume = new boolean[2];

    void lost(boolean resumable, boolean playing0, boolean playing1) {
        resume[0] = resumable && (resume[0] || playing0);
        resume[1] = resumable && (resume[1] || playing1);
    }

    void cancel(int slot) {
        resume[slot] = false;
    }

    void cancelAll() {
        resume[0] = false;
        resume[1] = false;
    }

    boolean take(int slot) {
        boolean current = resume[slot];
        resume[slot] = false;
        return current;
    }
}
