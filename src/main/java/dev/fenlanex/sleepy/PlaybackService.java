/*
 * Runs two independent ExoPlayer slots, 0 and 1, inside a media session service, and exposes one
 * slot at a time to session controllers through a ForwardingPlayer. That wrapper sends play and
 * pause through the sleep-timer check and audio-focus handling. play() moves the session to the
 * requested slot. A main-thread ticker calls runtime.tick every 500 ms, sends each slot's state to
 * SleepyAudioPlugin and redraws the widget when its fingerprint changes. Each slot's effective
 * volume is volumes × transitions × focusGain. onCreate must run first, because it builds the
 * players, session and runtime that every other method uses.
 */
package dev.fenlanex.sleepy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaybackService extends MediaSessionService {
  /**
   * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
   * PlaybackWidget reads it to reach the session player.
   */
  static PlaybackService instance;

  /**
   * Every per-slot array in this class is indexed by the same slot number, 0 or 1.
   */
  final ExoPlayer[] players = new ExoPlayer[2];
  /**
   * Forwarding wrappers that give the session its focus and sleep-timer behaviour; the session
   * holds one of them at a time.
   */
  private final Player[] sessionPlayers = new Player[2];
  private MediaSession session;
  private AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener focusListener;
  private AudioFocusRequest focusRequest;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Name of the last error that was not retried, or null. emit reports it; a new media item, load,
   * clear or a user-started prepare clears it.
   */
  private final String[] errors = new String[2];
  /**
   * User volume per slot. transitions is a second factor that pause() resets to 1; applyVolume
   * multiplies both by focusGain.
   */
  final float[] volumes = { 1, 1 };
  final float[] transitions = { 1, 1 };
  private final FocusResumeState focusResume = new FocusResumeState();
  /**
   * 0.2 while ducked, otherwise 1. For example, volume 0.5 with transition 1 while ducked gives
   * setVolume(0.1).
   */
  private float focusGain = 1;
  /**
   * Last widget fingerprint pushed, so unchanged ticks skip the RemoteViews update.
   */
  private String widgetState;
  /**
   * pauseAll also cancels retries and focus resumes for both slots, beyond the pause ExoPlayer's
   * own noisy handling makes.
   */
  private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pauseAll();
    }
  };
  PlaybackRuntime runtime;
  private final PlaybackRetryPolicy[] retries = { new PlaybackRetryPolicy(), new PlaybackRetryPolicy() };
  // Per-slot fade generation, bumped whenever a slot is paused or the service is destroyed.
  final int[] fadeGeneration = { 0, 0 };
  /**
   * Replaced as a whole by an unmodifiable set and never mutated in place, so volatile is enough
   * for other threads to see the latest snapshot.
   */
  volatile Set<String> mediaFiles = Collections.emptySet();
  final SleepyAudioProcessor[] processors = new SleepyAudioProcessor[2];

  /**
   * Reposts itself every 500 ms on the main looper until onDestroy removes all handler callbacks.
   */
  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      if (runtime != null) runtime.tick();
      for (int i = 0; i < 2; i++) emit(i);
      updateWidget();
      handler.postDelayed(this, 500);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    for (int i = 0; i < 2; i++) {
      final int slot = i;
      // Each slot's renderers factory captures its own processor, so the slot's audio sink feeds
      // that processor and emit can read its waveform.
      processors[i] = new SleepyAudioProcessor();
      final SleepyAudioProcessor processor = processors[i];
      final DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloat, boolean playbackParams) {
          return new DefaultAudioSink.Builder(context).setAudioProcessors(new AudioProcessor[] { processor }).build();
        }
      };
      // DefaultLoadControl order: keep at least 30 s and at most 90 s buffered, start after 1.5 s,
      // and resume after a rebuffer once 4 s are buffered.
      players[i] = new ExoPlayer.Builder(this, renderers)
        .setLoadControl(new DefaultLoadControl.Builder()
          .setBufferDurationsMs(30_000, 90_000, 1_500, 4_000)
          .build())
        .build();
      // Passing false turns off ExoPlayer's own focus handling, because requestFocus and
      // onAudioFocusChange manage focus for both slots together.
      players[i].setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build(), false);
      players[i].setHandleAudioBecomingNoisy(true);
      // Holds wake and Wi-Fi locks during playback so streamed audio keeps loading with the screen
      // off.
      players[i].setWakeMode(C.WAKE_MODE_NETWORK);
      players[i].addListener(new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
          // Emits after every batch of player events, so state reaches JS between the 500 ms
          // ticks.
          emit(slot);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
          if (runtime == null) return;
          runtime.discontinuity(slot);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
          // A repeat of the same item keeps its retry count and error; any other transition starts
          // them fresh.
          if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            retries[slot].reset();
            errors[slot] = null;
          }
          if (runtime != null) {
            // Auto and repeat transitions move on without passing through STATE_ENDED, so the
            // runtime learns here that the previous item finished, before it sees the new item.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) runtime.ended(slot);
            runtime.media(slot, mediaItem);
          }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
          if (runtime != null && state == Player.STATE_ENDED) runtime.ended(slot);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
          final int code = error.errorCode;
          final Throwable cause = error.getCause();
          // The HTTP status when the source returned a bad response code, otherwise 0.
          final int http = cause instanceof HttpDataSource.InvalidResponseCodeException invalid ? invalid.responseCode : 0;
          final ExoPlayer player = players[slot];
          final PlaybackRetryPolicy retry = retries[slot];
          // Only recoverable errors get a retry, and only while playback is still wanted. A zero
          // token from schedule() falls through to reporting the error.
          final long token = PlaybackRetryPolicy.recoverable(code, http) && player.getPlayWhenReady() ? retry.schedule() : 0;
          if (token != 0) {
            // The retry runs only if consume() accepts its token. It also aborts if the user paused
            // or the player left IDLE in the meantime.
            handler.postDelayed(() -> {
              if (!retry.consume(token) || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_IDLE) return;
              player.prepare();
              emit(slot);
            }, retry.delayMs());
            return;
          }
          // Reached only when no retry was scheduled: the error code name is kept until cleared.
          errors[slot] = error.getErrorCodeName();
          emit(slot);
        }
      });
      // Session controllers such as the widget act through this wrapper, so their play and pause
      // obey the sleep timer and audio focus.
      sessionPlayers[i] = new ForwardingPlayer(players[i]) {
        @Override
        public void play() {
          setPlayWhenReady(true);
        }

        @Override
        public void pause() {
          setPlayWhenReady(false);
        }

        @Override
        public void setPlayWhenReady(boolean ready) {
          // A refused start is ignored without notice. Any pause request pauses both slots, not
          // only this one.
          if (ready) {
            if (runtime == null || runtime.startAllowed()) {
              focusResume.cancelAll();
              if (requestFocus()) resumePlayer(slot, true);
            }
          } else pauseAll();
        }

        @Override
        public void stop() {
          // pauseAll runs first, so pending retries and focus resumes are cancelled before the
          // player stops.
          pauseAll();
          super.stop();
        }
      };
    }
    // The session starts on slot 0; play(slot) switches it.
    session = new MediaSession.Builder(this, sessionPlayers[0])
      .setSessionActivity(PlaybackWidget.openApp(this))
      .build();
    addSession(session);
    audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    focusListener = this::onAudioFocusChange;
    // On API 26+ focus is requested through an AudioFocusRequest whose callbacks run on the main
    // handler; older versions use the legacy listener call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
          .build())
        .setOnAudioFocusChangeListener(focusListener, handler)
        .build();
    }
    final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // On API 33+ the receiver is registered as not exported; the noisy broadcast is sent by the
    // system and still arrives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisyReceiver, filter);
    // The runtime is built last, so listener callbacks that check runtime for null skip their
    // runtime calls until setup is done.
    runtime = new PlaybackRuntime(this);
    handler.post(ticker);
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
    return session;
  }

  /**
   * A gain is ignored while the runtime refuses starts. On loss, focusResume records which slots
   * were playing, then the players pause directly, not through pause(i), which would cancel that
   * record. Any other change sets focusGain (0.2 when ducking, otherwise 1) and reapplies it. On
   * gain, each slot for which focusResume.take returns true resumes.
   */
  void onAudioFocusChange(int change) {
    if (change == AudioManager.AUDIOFOCUS_GAIN && runtime != null && !runtime.startAllowed()) return;
    if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      focusResume.lost(change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, players[0].getPlayWhenReady(), players[1].getPlayWhenReady());
      for (int i = 0; i < 2; i++) {
        retries[i].cancel();
        players[i].pause();
      }
      return;
    }
    focusGain = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? .2f : 1;
    for (int i = 0; i < 2; i++) {
      applyVolume(i);
      if (change == AudioManager.AUDIOFOCUS_GAIN && focusResume.take(i)) resumePlayer(i, false);
    }
  }

  /**
   * A failing runtime.track call is swallowed so the load still happens. The new item replaces the
   * playlist and is prepared but not played.
   */
  void load(int slot, String uri) {
    if (runtime != null) {
      try {
        runtime.track(slot, null);
      } catch (Exception ignored) {}
    }
    errors[slot] = null;
    retries[slot].reset();
    focusResume.cancel(slot);
    players[slot].setMediaItem(new MediaItem.Builder().setUri(uri).build());
    players[slot].prepare();
    refreshMediaFiles();
  }

  /**
   * Collects the paths of file: URIs across both players' whole playlists; items of other schemes
   * are left out.
   */
  void refreshMediaFiles() {
    final Set<String> files = new HashSet<>();
    for (ExoPlayer player : players) {
      for (int i = 0; i < player.getMediaItemCount(); i++) {
        MediaItem item = player.getMediaItemAt(i);
        if (item.localConfiguration != null && "file".equals(item.localConfiguration.uri.getScheme())) files.add(item.localConfiguration.uri.getPath());
      }
    }
    mediaFiles = Collections.unmodifiableSet(files);
  }

  /**
   * Does nothing when the slot has no current item. Artwork is set only for https URLs. The item
   * is rebuilt with the new metadata and replaced at its own index, so its URI and tag are kept.
   */
  void metadata(int slot, String title, String artist, String artworkUrl) {
    final MediaItem item = players[slot].getCurrentMediaItem();
    if (item == null) return;
    final MediaMetadata.Builder builder = new MediaMetadata.Builder().setTitle(title).setArtist(artist);
    if (artworkUrl != null && artworkUrl.startsWith("https://")) builder.setArtworkUri(Uri.parse(artworkUrl));
    final MediaMetadata metadata = builder.build();
    players[slot].replaceMediaItem(players[slot].getCurrentMediaItemIndex(), item.buildUpon().setMediaMetadata(metadata).build());
  }

  /**
   * A grant also resets focusGain to 1 and reapplies both volumes, which ends any ducking.
   */
  boolean requestFocus() {
    final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      : audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (granted) {
      focusGain = 1;
      for (int i = 0; i < 2; i++) applyVolume(i);
    }
    return granted;
  }

  void applyVolume(int slot) {
    players[slot].setVolume(volumes[slot] * transitions[slot] * focusGain);
  }

  /**
   * Cancels this slot's pending focus resume and retry, then resets transitions to 1 so the slot
   * resumes at its plain user volume.
   */
  void pause(int slot) {
    focusResume.cancel(slot);
    retries[slot].cancel();
    fadeGeneration[slot]++;
    players[slot].pause();
    transitions[slot] = 1;
    applyVolume(slot);
  }

  void pauseAll() {
    for (int i = 0; i < 2; i++) pause(i);
  }

  /**
   * stop() drops the loaded media; with the playlist cleared, refreshMediaFiles no longer lists
   * this slot's files.
   */
  void clear(int slot) {
    pause(slot);
    players[slot].stop();
    players[slot].clearMediaItems();
    errors[slot] = null;
    refreshMediaFiles();
  }

  /**
   * Throws IllegalStateException when the runtime refuses starts or focus is denied; the
   * exception's message goes to the caller. On success the session points at this slot, so the
   * widget and controllers control it.
   */
  void play(int slot) {
    if (runtime != null && !runtime.startAllowed()) throw new IllegalStateException("Sleep timer expired");
    if (!requestFocus()) throw new IllegalStateException("Другое приложение удерживает звук");
    focusResume.cancel(slot);
    session.setPlayer(sessionPlayers[slot]);
    resumePlayer(slot, true);
  }

  /**
   * Returns the session's current wrapper player, or null before onCreate has built the session.
   */
  Player widgetPlayer() {
    return session == null ? null : session.getPlayer();
  }

  private void updateWidget() {
    final Player player = widgetPlayer();
    if (player == null) return;
    final MediaMetadata metadata = player.getMediaMetadata();
    // Built from what the widget shows only; position is left out, so ordinary ticks do not redraw
    // it.
    final String fingerprint = String.valueOf(metadata.title) + '\n' + metadata.artist + '\n'
      + player.getPlayWhenReady() + '\n' + player.hasNextMediaItem() + '\n'
      + (player.getCurrentMediaItem() != null);
    if (fingerprint.equals(widgetState)) return;
    widgetState = fingerprint;
    PlaybackWidget.update(this, player);
  }

  /**
   * An IDLE player that still has an item, for example after an error or stop, must be prepared
   * before play. Only a user-started resume resets the retry count; a focus resume keeps it.
   */
  private void resumePlayer(int slot, boolean userInitiated) {
    final ExoPlayer player = players[slot];
    if (player.getPlaybackState() == Player.STATE_IDLE && player.getCurrentMediaItem() != null) {
      if (userInitiated) retries[slot].reset();
      errors[slot] = null;
      player.prepare();
    }
    player.play();
  }

  /**
   * Does nothing without a plugin instance. Position and duration are in seconds, and duration is
   * 0 while unknown. ready also counts STATE_ENDED. The waveform is sent only while playing.
   * buffering is also true while a retry is pending and playback is wanted. track is sent only for
   * a String tag.
   */
  void emit(int slot) {
    if (SleepyAudioPlugin.instance == null) return;
    final ExoPlayer player = players[slot];
    final JSObject state = new JSObject();
    state.put("slot", slot);
    state.put("position", player.getCurrentPosition() / 1000.0);
    state.put("duration", player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration() / 1000.0);
    state.put("ready", player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    if (player.isPlaying()) {
      try {
        state.put("waveform", new JSONArray(processors[slot].waveform()));
      } catch (JSONException ignored) {}
    }
    state.put("playing", player.isPlaying());
    state.put("playWhenReady", player.getPlayWhenReady());
    state.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlayWhenReady() && retries[slot].pending());
    state.put("ended", player.getPlaybackState() == Player.STATE_ENDED);
    if (errors[slot] != null) state.put("error", errors[slot]);
    final MediaItem current = player.getCurrentMediaItem();
    if (current != null && current.localConfiguration != null && current.localConfiguration.tag instanceof String track) {
      state.put("track", track);
    }
    SleepyAudioPlugin.instance.sendState(state);
  }

  @Override
  public void onDestroy() {
    // Generations are bumped and every handler callback (ticker and pending retries) is removed
    // before the players are released; the widget is then drawn with null, in its idle state.
    for (int i = 0; i < 2; i++) fadeGeneration[i]++;
    handler.removeCallbacksAndMessages(null);
    if (runtime != null) runtime.close();
    unregisterReceiver(noisyReceiver);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.abandonAudioFocusRequest(focusRequest);
    else audioManager.abandonAudioFocus(focusListener);
    for (ExoPlayer player : players) if (player != null) player.release();
    if (session != null) session.release();
    instance = null;
    PlaybackWidget.update(this, null);
    super.onDestroy();
  }
}
