/*
 * Bridges a Capacitor web layer to native Android audio playback, file storage, widgets and a few
 * public HTTP fetches. Most calls are forwarded to the static PlaybackService.instance, and the
 * plugin starts that service first when it is missing. Playback commands, deep links, exports and
 * cache cleanup run on the main thread, while network, journal and file writes go to the bridge
 * executor. The static instance field lets other classes reach the plugin to push "state" and
 * "sleepTimer" events. The exportingFile field and the service's mediaFiles together decide which
 * cached audio files cleanCache may delete.
 */
package dev.fenlanex.sleepy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "SleepyAudio")
public class SleepyAudioPlugin extends Plugin {

    /**
     * Set in load and cleared in handleOnDestroy only when it still points at this plugin, so a
     * newer plugin instance is never cleared by an older one being destroyed.
     */
    static SleepyAudioPlugin instance;

    /**
     * One-shot deep link: filled from the launch intent or a later new intent, and cleared when
     * the web side reads it.
     */
    private String initialUrl;

    /**
     * Path of the cached file being exported while the document picker is open, so cleanCache
     * leaves it alone during that time.
     */
    private String exportingFile;

    @Override
    public void load() {
        instance = this;
        // Captures the launch intent's link once, because handleOnNewIntent skips that same
        // intent.
        initialUrl = getActivity().getIntent().getDataString();
    }

    void sendState(JSObject state) {
        notifyListeners("state", state);
    }

    void sendSleep(JSONObject timer) {
        try {
            // The last value is retained until a listener consumes it, so a web listener that
            // registers late still gets the current timer.
            notifyListeners("sleepTimer", JSObject.fromJSONObject(timer), true);
        } catch (JSONException ignored) {
            Logger.warn("SleepyAudio", "Sleep timer state could not be serialized");
        }
    }

    @PluginMethod
    public void publicMetadata(PluginCall call) {
        getBridge().execute(() -> {
            HttpURLConnection connection = null;
            try {
                String kind = call.getString("kind", "");
                String id = call.getString("id", "");
                String storefront = call.getString("storefront", "");
                // Only three request kinds map to a URL. The Apple playlist kind also needs a
                // two-letter lowercase storefront and an id of the form "pl." followed by 4 to 120
                // letters, digits or hyphens; anything else leaves url null.
                String url =
                        kind.equals("release_manifest")
                                ? "https://updates.example/release.json"
                                : kind.equals("yandex_chart")
                                        ? "https://api.music.yandex.net/landing3/chart"
                                        : kind.equals("apple_playlist") && storefront.matches("[a-z]{2}") && id.matches("pl\\.[a-zA-Z0-9-]{4,120}")
                                                ? "https://music.apple.com/" + storefront + "/playlist/" + id
                                                : null;
                if (url == null) throw new IllegalArgumentException("invalid_public_metadata");
                // Follows at most three redirects, and only within the same Apple Music playlist
                int redirects = 0;
                // The loop makes at most three requests. A redirect on the third leaves connection
                // null after the loop, and the call then rejects as unavailable.
                while (redirects++ < 3) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(12000);
                    // Automatic redirects are off so that every Location target passes the host
                    // and path checks below before it is requested.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", kind.equals("apple_playlist") ? "text/html" : "application/json");
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_MOVED_PERM
                            && status != HttpURLConnection.HTTP_MOVED_TEMP
                            && status != 307
                            && status != 308) break;
                    // A relative Location is resolved against the current URL before it is
                    // checked.
                    URL target = new URL(new URL(url), connection.getHeaderField("Location"));
                    connection.disconnect();
                    // Only Apple playlist requests may redirect. The target must use HTTPS on the
                    // default port with no user info, and its path must still end in the requested
                    // id.
                    if (!kind.equals("apple_playlist")
                            || !target.getProtocol().equals("https")
                            || !target.getHost().equals("music.apple.com")
                            || target.getPort() != -1
                            || target.getUserInfo() != null
                            || !target.getPath().endsWith("/" + id)) throw new Exception("invalid_metadata_redirect");
                    url = target.toString();
                    connection = null;
                }
                if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("public_metadata_unavailable");
                try (java.io.InputStream input = connection.getInputStream(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16384];
                    // The size cap is 64 KiB for the release manifest and 3 MiB otherwise. It is
                    // checked against the running total before each chunk is written, so an
                    // oversized body rejects without buffering more than the cap plus one chunk.
                    int read, total = 0, limit = kind.equals("release_manifest") ? 65536 : 3 * 1024 * 1024;
                    while ((read = input.read(buffer)) != -1) {
                        if ((total += read) > limit) throw new Exception("public_metadata_too_large");
                        output.write(buffer, 0, read);
                    }
                    call.resolve(new JSObject().put("text", new String(output.toByteArray(), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                // Every failure, whether bad input, a bad redirect, an HTTP error or an oversized
                // body, reaches the web side as the same generic message.
                call.reject("Public playlist or chart unavailable");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(getContext());
            // The short-circuit means requestPinAppWidget is called only on API 26+ with launcher
            // support. "requested" reports that the prompt was issued, not that the widget was
            // added.
            boolean requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && manager.isRequestPinAppWidgetSupported()
                    && manager.requestPinAppWidget(new android.content.ComponentName(getContext(), PlaybackWidget.class), null, null);
            call.resolve(new JSObject().put("requested", requested));
        });
    }

    @PluginMethod
    public void sleepState(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Prefers the live runtime's timer and falls back to the copy persisted under the
                // "sleep" key. A missing key parses as an empty object.
                JSONObject state = PlaybackService.instance != null && PlaybackService.instance.runtime != null
                        ? PlaybackService.instance.runtime.sleepState()
                        : new JSONObject(getContext().getSharedPreferences("sleepy-native-runtime", Context.MODE_PRIVATE).getString("sleep", "{}"));
                call.resolve(JSObject.fromJSONObject(state));
            } catch (Exception e) {
                call.reject("Native sleep state unavailable");
            }
        });
    }

    @PluginMethod
    public void readListening(PluginCall call) {
        getBridge().execute(() -> {
            // try-with-resources closes the journal whether the read succeeds or fails.
            try (ListeningJournal journal = new ListeningJournal(getContext())) {
                JSObject result = new JSObject().put("events", journal.pending(call.getString("account", ""), call.getString("destination", "")));
                // The diagnostic is attached only while the service and its runtime exist.
                if (PlaybackService.instance != null && PlaybackService.instance.runtime != null && PlaybackService.instance.runtime.diagnostic() != null) {
                    result.put("diagnostic", PlaybackService.instance.runtime.diagnostic());
                }
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Native listening journal unavailable");
            }
        });
    }

    @PluginMethod
    public void ackListening(PluginCall call) {
        getBridge().execute(() -> {
            try (ListeningJournal journal = new ListeningJournal(getContext())) {
                org.json.JSONArray ids = call.getArray("ids");
                // A missing array or more than 100 ids rejects before the journal is touched.
                if (ids == null || ids.length() > 100) throw new IllegalArgumentException();
                journal.acknowledge(call.getString("account", ""), call.getString("destination", ""), ids);
                call.resolve();
            } catch (Exception e) {
                call.reject("Native listening acknowledgment failed");
            }
        });
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Capacitor also passes the launch intent here; its link is handed out by initialUrl alone.
        if (intent == getActivity().getIntent()) return;
        // The new link replaces initialUrl and is also pushed as a retained "authUrl" event, so it
        // can arrive by event or by the pull call.
        initialUrl = intent.getDataString();
        if (initialUrl != null) {
            JSObject data = new JSObject();
            data.put("url", initialUrl);
            notifyListeners("authUrl", data, true);
        }
    }

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        JSObject result = new JSObject();
        result.put("name", Build.MANUFACTURER + " " + Build.MODEL);
        // name and model carry the same manufacturer-plus-model string.
        result.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        result.put("osVersion", "Android " + Build.VERSION.RELEASE);
        call.resolve(result);
    }

    @PluginMethod
    public void initialUrl(PluginCall call) {
        JSObject result = new JSObject();
        result.put("url", initialUrl);
        // Clearing after the read means a second call does not hand out the same link again.
        initialUrl = null;
        call.resolve(result);
    }

    @PluginMethod
    public void exportFile(PluginCall call) {
        // Recorded before the picker opens because the user may take a while, and cached-file
        // cleanup can run meanwhile.
        exportingFile = Uri.parse(call.getString("uri", "")).getPath();
        startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(call.getString("mime", "application/octet-stream"))
                .putExtra(Intent.EXTRA_TITLE, call.getString("name", "Sleepy.audio")), "exportResult");
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call was not recovered, so there is nobody to answer.
        if (call == null) return;
        // A cancelled or empty picker result resolves with saved false and drops the export
        // protection.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            exportingFile = null;
            call.resolve(new JSObject().put("saved", false));
            return;
        }
        getBridge().execute(() -> {
            try {
                File file = new File(Uri.parse(call.getString("uri", "")).getPath());
                // The separator suffix makes the prefix test exact. For example, a file under
                // files/audio2 does not start with ".../files/audio/" and is rejected.
                if (!file.getCanonicalPath().startsWith(new File(getContext().getFilesDir(), "audio").getCanonicalPath() + File.separator)) throw new Exception("Недопустимый файл");
                try (FileInputStream input = new FileInputStream(file); OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
                    if (output == null) throw new Exception("Не удалось открыть выбранный файл");
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception e) {
                call.reject(e.getMessage());
            } finally {
                // Runs after both success and failure, so the exported file becomes eligible for
                // cleanup again.
                exportingFile = null;
            }
        });
    }

    @PluginMethod
    public void provider(PluginCall call) {
        getBridge().execute(() -> {
            try {
                // Runs on the bridge executor. The scope defaults to "guest", and the full call
                // data is passed along with the provider and action names.
                call.resolve(new MobileProviders(getContext(), call.getString("accountScope", "guest")).action(call.getString("provider", ""), call.getString("action", ""), call.getData()));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://")) {
            call.reject("Требуется HTTPS");
            return;
        }
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        call.resolve();
    }

    @PluginMethod
    public void writeChunk(PluginCall call) {
        getBridge().execute(() -> {
            try {
                String name = call.getString("name", "");
                // The pattern allows 1 to 100 letters, digits, dots, underscores and hyphens, and
                // excludes path separators.
                if (!name.matches("[A-Za-z0-9._-]{1,100}")) throw new Exception("Неверное имя файла");
                File directory = new File(getContext().getFilesDir(), "audio");
                directory.mkdirs();
                File file = new File(directory, name);
                // Only a non-append write, meaning the first chunk of a new file, triggers
                // cleanup. Appended chunks continue the same file without pruning.
                if (!call.getBoolean("append", false)) cleanCache(directory, file);
                try (FileOutputStream output = new FileOutputStream(file, call.getBoolean("append", false))) {
                    // Invalid Base64 throws, and the catch turns that into a rejection carrying
                    // the exception message.
                    output.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
                }
                JSObject result = new JSObject();
                result.put("uri", Uri.fromFile(file).toString());
                call.resolve(result);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Keeps the eight newest files plus any file that is still being written, exported or played
    private void cleanCache(File directory, File keep) {
        File[] files = directory.listFiles();
        // With fewer than eight files nothing happens. With exactly eight, the loop below has no
        // indices to visit.
        if (files == null || files.length < 8) return;
        // Sorting newest first means indices 8 and beyond are the oldest. For example, with 11
        // files, only the three oldest are candidates for deletion.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        java.util.Set<String> protect = new java.util.HashSet<>();
        protect.add(keep.getAbsolutePath());
        if (exportingFile != null) protect.add(exportingFile);
        if (PlaybackService.instance != null) protect.addAll(PlaybackService.instance.mediaFiles);
        // Candidates are compared by absolute path string against the protected set, which holds
        // the current write target, the export path and the service's media files.
        for (int i = 8; i < files.length; i++) if (!protect.contains(files[i].getAbsolutePath())) files[i].delete();
    }

    @PluginMethod
    public void command(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // "state" only re-emits both slots and never starts the service.
            if ("state".equals(call.getString("action", ""))) {
                if (PlaybackService.instance != null) {
                    PlaybackService.instance.emit(0);
                    PlaybackService.instance.emit(1);
                }
                call.resolve();
                return;
            }
            try {
                // startService is asynchronous, so waitService polls until the service's static
                // instance appears.
                if (PlaybackService.instance == null) getContext().startService(new Intent(getContext(), PlaybackService.class));
                waitService(call, 0);
            } catch (Exception e) {
                call.reject("Не удалось запустить аудиосервис: " + e.getMessage());
            }
        });
    }

    private void waitService(PluginCall call, int attempt) {
        PlaybackService service = PlaybackService.instance;
        if (service == null) {
            // Retries every 20 ms. Attempts 0 through 50 reschedule and attempt 51 rejects, giving
            // about one second in total.
            if (attempt > 50) call.reject("Аудиосервис не запустился");
            else new Handler(Looper.getMainLooper()).postDelayed(() -> waitService(call, attempt + 1), 20);
            return;
        }
        try {
            int slot = call.getInt("slot", 0);
            // Only slots 0 and 1 exist; any other value rejects before a player is indexed.
            if (slot < 0 || slot > 1) throw new Exception("Неверный плеер");
            ExoPlayer player = service.players[slot];
            switch (call.getString("action", "")) {
                case "load" -> {
                    String url = call.getString("url", "");
                    // An empty URL clears the slot instead of loading, and the state is still
                    // emitted afterwards.
                    if (url.isEmpty()) {
                        service.clear(slot);
                        break;
                    }
                    Uri uri = Uri.parse(url);
                    // Accepts HTTPS streams, or file URIs whose canonical path lies inside
                    // files/audio. Canonicalizing resolves ".." segments before the prefix test.
                    boolean localAudio = "file".equals(uri.getScheme())
                            && new File(uri.getPath()).getCanonicalPath()
                                    .startsWith(new File(getContext().getFilesDir(), "audio").getCanonicalPath() + File.separator);
                    if (!"https".equals(uri.getScheme()) && !localAudio)
                        throw new Exception("Недопустимый аудиопоток");
                    service.load(slot, url);
                }
                case "metadata" -> {
                    service.metadata(slot, call.getString("title", "Sleepy"),
                            call.getString("artist", ""), call.getString("artwork"));
                    // The optional listeningTrack is forwarded to the runtime alongside the
                    // display metadata.
                    if (call.getObject("listeningTrack") != null) service.runtime.track(slot, call.getObject("listeningTrack"));
                }
                case "play" -> service.play(slot);
                case "pause" -> service.pause(slot);
                // Seconds become milliseconds and negatives clamp to 0. For example, 12.5 seeks to
                // 12500 ms.
                case "seek" -> player.seekTo((long) (Math.max(0, call.getDouble("position", 0.0)) * 1000));
                case "speed" -> player.setPlaybackSpeed(call.getFloat("speed", 1f));
                case "volume" -> {
                    service.volumes[slot] = call.getFloat("volume", 1f);
                    service.applyVolume(slot);
                }
                case "repeat" -> player.setRepeatMode(call.getBoolean("one", false) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                case "transition" -> {
                    // Bumping the generation stops any fade still running on this slot, so it
                    // cannot overwrite the gain set here.
                    service.fadeGeneration[slot]++;
                    service.transitions[slot] = call.getFloat("gain", 1f);
                    service.applyVolume(slot);
                }
                case "effects" -> {
                    double[] gains = new double[10];
                    org.json.JSONArray values = call.getArray("gains");
                    // Ten bands, each clamped to between -15 and 15. With no gains array, every
                    // band stays 0.
                    for (int i = 0; i < gains.length && values != null; i++) gains[i] = Math.max(-15, Math.min(15, values.optDouble(i)));
                    service.processors[slot].settings(gains, call.getDouble("preamp", 1.0), call.getBoolean("normalize", false));
                }
                case "sleepTimer" -> service.runtime.setSleep(call.getString("account", ""), call.getObject("timer"));
                case "listeningTrack" -> service.runtime.listeningTrack(call.getString("account", ""), slot, call.getObject("track"));
                case "listeningConfigure" -> service.runtime.configure(call.getString("account", ""), call.getString("destination", ""), call.getBoolean("enabled", false), call.getBoolean("purge", false));
                case "queue" -> {
                    // With nothing playing there is no current item to keep, so the queue is left
                    // untouched.
                    if (player.getCurrentMediaItem() == null) break;
                    org.json.JSONArray items = call.getArray("items");
                    int index = player.getCurrentMediaItemIndex();
                    // Trailing items are removed before leading ones so the index stays valid. For
                    // example, at index 2 of 5, items 3 to 4 go first and then 0 to 1, leaving the
                    // current item alone at index 0.
                    if (player.getMediaItemCount() > index + 1) player.removeMediaItems(index + 1, player.getMediaItemCount());
                    if (index > 0) player.removeMediaItems(0, index);
                    // At most three upcoming items are appended. An invalid URL rejects the call
                    // after any earlier items in this loop have already been added.
                    for (int i = 0; items != null && i < Math.min(3, items.length()); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String url = item.getString("url");
                        Uri uri = Uri.parse(url);
                        boolean localAudio = "file".equals(uri.getScheme())
                                && new File(uri.getPath()).getCanonicalPath()
                                        .startsWith(new File(getContext().getFilesDir(), "audio").getCanonicalPath() + File.separator);
                        if (!"https".equals(uri.getScheme()) && !localAudio)
                            throw new Exception("Недопустимый поток очереди");
                        JSONObject track = item.getJSONObject("track");
                        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                                .setTitle(track.optString("title"))
                                .setArtist(track.optString("artist"));
                        // The track JSON is stored as the item's tag, and its id as the media id.
                        player.addMediaItem(new MediaItem.Builder()
                                .setUri(url)
                                .setMediaId(track.optString("id"))
                                .setTag(track.toString())
                                .setMediaMetadata(metadata.build())
                                .build());
                    }
                    service.refreshMediaFiles();
                }
                case "output" -> {
                    // On Android 14+ the system output switcher is tried first. If it is
                    // unavailable or returns false, Bluetooth settings open instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && android.media.MediaRouter2.getInstance(getContext()).showSystemOutputSwitcher()) break;
                    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                }
                case "fade" -> {
                    // The new generation is captured, so a later fade or transition that bumps the
                    // counter makes this runnable stop at its next tick.
                    int generation = ++service.fadeGeneration[slot];
                    float from = call.getFloat("from", 0f), to = call.getFloat("to", 1f);
                    long begin = android.os.SystemClock.elapsedRealtime(), span = (long) (call.getDouble("seconds", 3.0) * 1000);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (generation != service.fadeGeneration[slot]) return;
                            // Progress is linear in elapsed time. For example, from 0 to 1 over 3
                            // seconds gives progress 0.5 and gain 0.5 at 1.5 seconds, and progress
                            // is capped at 1.
                            float progress = Math.min(1f, (android.os.SystemClock.elapsedRealtime() - begin) / (float) span);
                            service.transitions[slot] = from + (to - from) * progress;
                            service.applyVolume(slot);
                            // Ticks every 25 ms until the span has elapsed.
                            if (progress < 1f) handler.postDelayed(this, 25);
                            else if (call.getBoolean("pauseAfter", false)) {
                                service.pause(slot);
                                // After pausing, the transition gain returns to 1 so the next play
                                // starts at full volume instead of at the faded level.
                                service.transitions[slot] = 1f;
                                service.applyVolume(slot);
                            }
                        }
                    });
                }
                default -> throw new Exception("Неизвестная команда");
            }
            // Every command that reaches this point pushes the slot's state before resolving. The
            // fade case resolves immediately, while its ramp continues on the handler.
            service.emit(slot);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static reference only if it still points at this plugin.
        if (instance == this) instance = null;
    }
}
