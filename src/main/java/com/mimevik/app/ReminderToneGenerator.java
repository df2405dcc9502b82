package com.mimevik.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Generates alarm-stream reminder tones synthesised entirely from PCM audio.
 */
public class ReminderToneGenerator {
  private static final String TAG = "ReminderToneGenerator";
  private static final int SAMPLE_RATE = 44100;

  private final String soundId;
  private final float volume;

  private volatile boolean playing;
  private volatile AudioTrack audioTrack;
  private volatile Thread playbackThread;

  /**
   * @param soundId  one of: gentle-bells, morning-harp, soft-marimba, lullaby,
   *                 chime, beacon, pulse
   * @param volume   0.0..1.0 scalar applied to the tone amplitude and the AudioTrack volume;
   *                 values outside the range are clamped
   */
  public ReminderToneGenerator(String soundId, float volume) {
    // A null or blank id falls back to "gentle-bells"; unknown ids also end up there through the
    // default branch in buildPattern.
    this.soundId = soundId != null && !soundId.trim().isEmpty() ? soundId.trim() : "gentle-bells";
    this.volume = Math.max(0f, Math.min(1f, volume));
  }

  /** Starts a looping tone on a background thread. Safe to call on the main thread. */
  public synchronized void start() {
    // Repeated calls while playing are no-ops, so at most one playback thread runs per instance.
    if (playing) return;
    playing = true;
    playbackThread = new Thread(this::runPlayback, "ReminderToneGenerator");
    // Daemon, so a tone left running does not keep the process from exiting.
    playbackThread.setDaemon(true);
    playbackThread.start();
  }

  /** Signals the playback thread to stop and releases the current track. */
  public synchronized void stop() {
    // Cleared before the interrupt so both the sleep loop and the locked check in runPlayback see
    // it.
    playing = false;
    final Thread t = playbackThread;
    playbackThread = null;
    if (t != null) t.interrupt();
    // runPlayback's finally also calls this; releaseTrack takes and nulls the field under the
    // lock, so each track is released by only one caller.
    releaseTrack();
  }

  public boolean isPlaying() {
    return playing;
  }

  // ── Playback ─────────────────────────────────────────────────────────

  private void runPlayback() {
    try {
      final short[] buffer = buildPattern(soundId);
      // 16-bit PCM takes two bytes per sample.
      final int byteCount = buffer.length * 2;

      final int rawMin = AudioTrack.getMinBufferSize(
          SAMPLE_RATE,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT
      );
      if (rawMin == AudioTrack.ERROR || rawMin == AudioTrack.ERROR_BAD_VALUE) {
        Log.w(TAG, "AudioTrack.getMinBufferSize returned error – skipping synthesis");
        return;
      }
      // MODE_STATIC needs the whole pattern in one buffer. For gentle-bells, 2200 ms gives 97020
      // samples, or 194040 bytes.
      final int bufSize = Math.max(rawMin, byteCount);

      final AudioTrack track = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build())
          .setAudioFormat(new AudioFormat.Builder()
              .setSampleRate(SAMPLE_RATE)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build())
          .setBufferSizeInBytes(bufSize)
          .setTransferMode(AudioTrack.MODE_STATIC)
          .build();

      // In static mode all data is written before play().
      final int written = track.write(buffer, 0, buffer.length);
      if (written < 0) {
        Log.w(TAG, "AudioTrack.write error: " + written);
        track.release();
        return;
      }

      track.setVolume(volume);
      // Loop the entire buffer indefinitely until stop() is called.
      track.setLoopPoints(0, buffer.length, -1);

      // stop() may run between building the track and storing it. Checking under the lock makes
      // this thread release the track itself instead of leaking it.
      synchronized (this) {
        if (!playing || playbackThread != Thread.currentThread()) {
          // stop() was called before we could start, or a later start() owns the playback now
          track.release();
          return;
        }
        audioTrack = track;
      }

      track.play();
      Log.d(TAG, "ReminderToneGenerator started: soundId=" + soundId + " volume=" + volume);

      // Spin until asked to stop.
      while (playing && !Thread.currentThread().isInterrupted()) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the loop condition still sees it.
          Thread.currentThread().interrupt();
          break;
        }
      }

      try {
        track.pause();
        track.stop();
      } catch (Exception ignored) { /* ignore on shutdown */ }

    } catch (Exception e) {
      Log.w(TAG, "ReminderToneGenerator playback error", e);
    } finally {
      // Releases only a track already stored in audioTrack; the earlier returns either had no
      // track or released their own. After stop() and a new start(), the stored track is the new
      // thread's, so it is left alone.
      synchronized (this) {
        if (playbackThread == null || playbackThread == Thread.currentThread()) releaseTrack();
      }
      Log.d(TAG, "ReminderToneGenerator stopped");
    }
  }

  private synchronized void releaseTrack() {
    final AudioTrack t = audioTrack;
    audioTrack = null;
    if (t != null) {
      try { t.release(); } catch (Exception ignored) { /* ignore */ }
    }
  }

  // ── Pattern builders ─────────────────────────────────────────────────

  private short[] buildPattern(String id) {
    switch (id) {
      case "morning-harp": return buildMorningHarpPattern();
      case "soft-marimba": return buildSoftMarimbaPattern();
      case "lullaby": return buildLullabyPattern();
      case "pulse": return buildPulsePattern();
      case "beacon": return buildBeaconPattern();
      case "chime": return buildChimePattern();
      case "gentle-bells":
      default: return buildGentleBellsPattern();
    }
  }

  private short[] buildGentleBellsPattern() {
    // Gaps and the tail stay silent because new short arrays are zero-filled. The tail is the
    // pause before the loop repeats.
    final int n1 = ms(240), g1 = ms(140), n2 = ms(220), g2 = ms(160), n3 = ms(260), t = ms(1180);
    final int total = n1 + g1 + n2 + g2 + n3 + t;
    final short[] buf = new short[total];
    int pos = 0;
    writeSine(buf, pos, n1, 784.0, volume * 0.55f); pos += n1 + g1;
    writeSine(buf, pos, n2, 988.0, volume * 0.50f); pos += n2 + g2;
    writeSine(buf, pos, n3, 1175.0, volume * 0.46f);
    return buf;
  }

  private short[] buildMorningHarpPattern() {
    final int n1 = ms(220), g1 = ms(200), n2 = ms(200), g2 = ms(200), n3 = ms(240), t = ms(1540);
    final int total = n1 + g1 + n2 + g2 + n3 + t;
    final short[] buf = new short[total];
    int pos = 0;
    writeTriangle(buf, pos, n1, 392.0, volume * 0.50f); pos += n1 + g1;
    writeTriangle(buf, pos, n2, 494.0, volume * 0.45f); pos += n2 + g2;
    writeTriangle(buf, pos, n3, 587.0, volume * 0.41f);
    return buf;
  }

  private short[] buildSoftMarimbaPattern() {
    final int note = ms(420), silence = ms(2180);
    final int total = note + silence;
    final short[] buf = new short[total];
    // Semi-plucked C5 → A4 glide
    writeSineSweep(buf, 0, note, 523.0, 440.0, volume * 0.52f);
    return buf;
  }

  private short[] buildLullabyPattern() {
    final int n1 = ms(340), g1 = ms(380), n2 = ms(340), g2 = ms(720), n3 = ms(380), t = ms(2720);
    final int total = n1 + g1 + n2 + g2 + n3 + t;
    final short[] buf = new short[total];
    int pos = 0;
    writeSine(buf, pos, n1, 440.0, volume * 0.42f); pos += n1 + g1;
    writeSine(buf, pos, n2, 523.0, volume * 0.39f); pos += n2 + g2;
    writeSine(buf, pos, n3, 659.0, volume * 0.36f);
    return buf;
  }

  private short[] buildChimePattern() {
    final int hit1 = ms(180), gap = ms(120), hit2 = ms(160), t = ms(1360);
    final int total = hit1 + gap + hit2 + t;
    final short[] buf = new short[total];
    int pos = 0;
    writeTriangle(buf, pos, hit1, 784.0, volume * 0.50f); pos += hit1 + gap;
    writeSine(buf, pos, hit2, 659.0, volume * 0.41f);
    return buf;
  }

  private short[] buildPulsePattern() {
    final int hit = ms(160), t = ms(1340);
    final int total = hit + t;
    final short[] buf = new short[total];
    writeTriangle(buf, 0, hit, 587.0, volume * 0.35f);
    return buf;
  }

  private short[] buildBeaconPattern() {
    // Notes run back to back with no gaps.
    final int n1 = ms(220), n2 = ms(200), n3 = ms(180), t = ms(1600);
    final int total = n1 + n2 + n3 + t;
    final short[] buf = new short[total];
    int pos = 0;
    writeSine(buf, pos, n1, 784.0, volume * 0.48f); pos += n1;
    writeSine(buf, pos, n2, 659.0, volume * 0.42f); pos += n2;
    writeSine(buf, pos, n3, 523.0, volume * 0.36f);
    return buf;
  }

  // ── Synthesis primitives ──────────────────────────────────────────────

  /** Writes a pure sine tone with a 10 % attack / 15 % release gain envelope. */
  private static void writeSine(
      short[] buf, int offset, int len, double freqHz, float amplitude) {
    final double omega = 2.0 * Math.PI * freqHz / SAMPLE_RATE;
    // With amplitude at most 0.55 of volume, peaks stay near 18021, well inside short range.
    final float scale = Short.MAX_VALUE * amplitude;
    for (int i = 0; i < len; i++) {
      float env = envelope(i, len);
      buf[offset + i] = clamp((float) (scale * env * Math.sin(i * omega)));
    }
  }

  /** Writes a pure triangle wave with envelope. */
  private static void writeTriangle(
      short[] buf, int offset, int len, double freqHz, float amplitude) {
    // The period is usually fractional, e.g. 44100 / 392 = 112.5 samples, so the modulo is done in
    // double.
    final double period = SAMPLE_RATE / freqHz; // samples per wave cycle
    final float scale = Short.MAX_VALUE * amplitude;
    for (int i = 0; i < len; i++) {
      float env = envelope(i, len);
      double phase = (i % period) / period; // 0..1
      // Phase 0 maps to -1, 0.5 to +1, and 1 back to -1.
      double tri = phase < 0.5 ? 4.0 * phase - 1.0 : 3.0 - 4.0 * phase;
      buf[offset + i] = clamp((float) (scale * env * tri));
    }
  }

  /** Writes a sine tone whose frequency moves linearly from {@code startHz} to {@code endHz}. */
  private static void writeSineSweep(
      short[] buf, int offset, int len,
      double startHz, double endHz,
      float amplitude) {
    final float scale = Short.MAX_VALUE * amplitude;
    double phase = 0;
    for (int i = 0; i < len; i++) {
      float env = envelope(i, len);
      // Frequency interpolated linearly across the note.
      double t = (double) i / Math.max(1, len - 1);
      double freq = startHz + (endHz - startHz) * t;
      double omega = 2.0 * Math.PI * freq / SAMPLE_RATE;
      buf[offset + i] = clamp((float) (scale * env * Math.sin(phase)));
      // Accumulated, so the pitch heard is the interpolated frequency.
      phase += omega;
    }
  }

  /** 10 % linear fade-in, flat sustain, 15 % fade-out. */
  private static float envelope(int i, int len) {
    // Because i < len, t stays below 1, so the release reaches zero only at the sample past the
    // end.
    float t = (float) i / len;
    if (t < 0.10f) return t / 0.10f;
    if (t < 0.85f) return 1f;
    return (1f - t) / 0.15f;
  }

  private static short clamp(float v) {
    if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
    if (v < Short.MIN_VALUE) return Short.MIN_VALUE;
    // The cast truncates toward zero.
    return (short) v;
  }

  private static int ms(int milliseconds) {
    // Double arithmetic avoids int overflow in the product. ms(240) = 10584 samples.
    return (int) ((double) SAMPLE_RATE * milliseconds / 1000.0);
  }
}
