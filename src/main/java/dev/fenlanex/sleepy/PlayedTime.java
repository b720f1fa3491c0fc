package dev.fenlanex.sleepy;

// Counts played time only when two consecutive playing samples show the position advancing
// at roughly the expected rate.
final class PlayedTime {
  private long elapsed = -1;
  private long position;
  private boolean playing;
  private float rate = 1;

  void reset() {
    elapsed = -1;
  }

  long sample(long now, long position, boolean playing, float rate) {
    final long elapsedDelta = now - elapsed;
    final long positionDelta = position - this.position;
    // Nothing counts on the first sample after a reset, after a gap over 5 s, after a seek or
    // while paused. The previous sample's rate applies. E.g. 1000 ms at rate 1.5 with the position
    // up 1400 ms: |1400 − 1500| = 100 ≤ 750, so min(1000, 933) = 933 counts.
    final long time = elapsed >= 0 && this.playing && playing
      && elapsedDelta > 0 && elapsedDelta <= 5000
      && this.rate > 0 && positionDelta > 0
      && Math.abs(positionDelta - elapsedDelta * this.rate) <= 750
      ? Math.min(elapsedDelta, Math.round(positionDelta / this.rate))
      : 0;
    elapsed = now;
    this.position = position;
    this.playing = playing;
    this.rate = rate;
    return time;
  }
}
