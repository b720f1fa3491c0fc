/*
 * Runs 16-bit PCM through ten cascaded peaking-filter bands, a preamp gain and an optional
 * envelope compressor, and writes the result to a new output buffer. Another thread sets the
 * values through settings, and queueInput picks up changed gains through update before each
 * buffer. Each non-empty buffer also yields 48 peak bars, read through waveform. onConfigure must
 * run before queueInput, since it sets the rate, channel count and filter state.
 */
package dev.fenlanex.sleepy;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SleepyAudioProcessor extends BaseAudioProcessor {
  private static final double[] FREQUENCIES = {32.0, 64.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0};

  /**
   * Band gains in decibels: update turns 6 dB into an amplitude of 10^(6/40), about 1.41.
   */
  private volatile double[] gains = new double[10];
  private volatile double preamp = 1.0;
  private volatile boolean normalize;
  private volatile double[] waveform;

  private int rate;
  private int channels;
  private double[] applied;
  private double[][] coefficients = new double[10][5];
  /**
   * Two filter state values for each channel and band, so interleaved channels never share state.
   */
  private double[][][] history;
  private double envelope = 0.0;

  public SleepyAudioProcessor() {
    waveform = new double[48];
  }

  double[] waveform() {
    return waveform;
  }

  void settings(double[] newGains, double newPreamp, boolean newNormalize) {
    gains = newGains.clone();
    preamp = newPreamp;
    normalize = newNormalize;
  }

  @Override
  public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
      throws AudioProcessor.UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
      throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
    }

    rate = inputAudioFormat.sampleRate;
    channels = inputAudioFormat.channelCount;
    history = new double[channels][10][2];
    applied = null;
    return inputAudioFormat;
  }

  // Rebuilds the peaking-filter coefficients of each band when the gains changed.
  private void update() {
    double[] next = gains;
    // settings always stores a clone, so the arrays are compared by content and not by identity.
    if (applied != null && Arrays.equals(applied, next)) return;

    applied = next.clone();
    for (int i = 0; i < 10; i++) {
      double amplitude = Math.pow(10.0, applied[i] / 40.0);
      // Keeps each band below Nyquist: at 22050 Hz the 16000 Hz band is placed at 9922.5 Hz.
      double omega = 2.0 * Math.PI * Math.min(FREQUENCIES[i], rate * 0.45) / rate;
      double alpha = Math.sin(omega) / 2.0;
      double cosine = Math.cos(omega);
      double divisor = 1.0 + alpha / amplitude;
      coefficients[i] = new double[] {
        (1.0 + alpha * amplitude) / divisor,
        -2.0 * cosine / divisor,
        (1.0 - alpha * amplitude) / divisor,
        -2.0 * cosine / divisor,
        (1.0 - alpha / amplitude) / divisor
      };
    }
  }

  @Override
  public void queueInput(ByteBuffer source) {
    update();
    source.order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer output = replaceOutputBuffer(source.remaining()).order(ByteOrder.LITTLE_ENDIAN);
    double[] bars = new double[48];
    // Max of 1 avoids dividing by zero in the bar index when the buffer is empty.
    int totalSamples = Math.max(1, source.remaining() / 2);
    int index = 0;
    int channel = 0;
    while (source.remaining() >= 2) {
      double value = source.getShort() / 32768.0;
      for (int band = 0; band < 10; band++) {
        double[] c = coefficients[band];
        double[] h = history[channel][band];
        double result = c[0] * value + h[0];
        h[0] = c[1] * value - c[3] * result + h[1];
        h[1] = c[2] * value - c[4] * result;
        value = result;
      }
      value *= preamp;
      if (normalize) {
        // The envelope decays by 0.99995 per sample. At an envelope of 1.0 the gain is 0.25^0.66,
        // about 0.40.
        envelope = Math.max(Math.abs(value), envelope * 0.99995);
        if (envelope > 0.25) value *= Math.pow(0.25 / envelope, 0.66);
      }
      // With 960 samples, sample 500 falls in bar 500*48/960 = 25.
      int bar = Math.min(47, index * 48 / totalSamples);
      bars[bar] = Math.max(bars[bar], Math.min(1.0, Math.abs(value)));
      // The 0.99997 cap keeps the rounded product at 32767, inside the short range.
      output.putShort((short) Math.round(Math.max(-1.0, Math.min(0.99997, value)) * 32768.0));
      index++;
      channel = (channel + 1) % channels;
    }
    // The pipeline also queues empty buffers while draining; they keep the last bars.
    if (index > 0) waveform = bars;
    ((Buffer) output).flip();
  }

  @Override
  protected void onFlush() {
    // Skipped until onConfigure has set a channel count.
    if (channels > 0) history = new double[channels][10][2];
    envelope = 0.0;
    waveform = new double[48];
  }
}
