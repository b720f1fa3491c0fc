package dev.fenlanex.sleepy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone around the app under Robolectric: it launches the real MainActivity, posts the page's
 * calls through the bridge's message handler, and does what Android would where the app waits for
 * the system. Every reply and event that reaches the page, and every request to the system, is one
 * line of {@link #lines}. Start runs it from a calls file; the tests drive it directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Web.class, Phone.Widgets.class, Phone.Speaker.class})
public abstract class Phone {
    /** Keeps every script the app evaluates, with its callback, not just the last one. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<Object[]> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(new Object[] {script, callback});
        }
    }

    /** A home screen that shows what the app sends to its widget's component. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * A speaker that plays in real time: the play head follows the clock while playing, up to what
     * was written, and a write takes no more than the buffer's free room.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private double frames;
        private long last = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (last >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) frames += (now - last) * track.getSampleRate() / 1000.0;
            last = now;
            frames = Math.min(frames, super.getPlaybackHeadPosition());
            return (int) frames;
        }

        @Implementation
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            int frame = track.getFormat().getFrameSizeInBytes();
            int room = (track.getBufferSizeInFrames() - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * frame;
            return room <= 0 ? 0 : super.native_write_native_bytes(data, position, Math.min(size, room), format, blocking);
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            last = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            frames = 0;
        }
    }

    private static Process stub;

    protected final Application context = RuntimeEnvironment.getApplication();
    protected final List<JSONObject> lines = new ArrayList<>();
    protected ActivityController<MainActivity> app;
    protected ServiceController<PlaybackService> service;
    protected ByteArrayOutputStream document;
    private MessageHandler bridge;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private int ids, starts, widget;
    private long origin;
    private String back = "false";
    private Intent documentRequest;
    private boolean waitingForUser, movedToBack;

    /** Starts the stand-in servers of stubs/ once per JVM, on 127.0.0.1:443. */
    static synchronized void stub() throws Exception {
        if (stub != null) return;
        stub = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "Stub", "stubs", "target/stub")
            .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int attempt = 0; attempt < 600; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stubs/Stub.java did not start");
    }

    /** The launcher opens the app, or a link on the app's scheme does. */
    protected void launch(String link) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        PackageManager packages = context.getPackageManager();
        Intent intent = link == null ? packages.getLaunchIntentForPackage(context.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(Objects.requireNonNull(intent.resolveActivity(packages), "nothing opens " + intent));
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        bridge = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        pump(10);
    }

    /** The page calls SleepyAudio.METHOD; returns its reply line, or null while the app waits on the user. */
    protected JSONObject call(String method, String options) throws Exception {
        String id = post(method, method, options);
        waitingForUser = false;
        for (long begin = System.nanoTime(); !replies.containsKey(id) && !waitingForUser
                && System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(30); ) step();
        return replies.get(id);
    }

    protected JSONObject call(String method) throws Exception {
        return call(method, "{}");
    }

    /** The page listens for an event; each one that reaches it becomes a line. */
    protected void listen(String event) throws Exception {
        post("addListener", "event " + event, new JSONObject().put("eventName", event).toString());
        pump(5);
    }

    private String post(String method, String label, String options) throws Exception {
        String id = String.valueOf(++ids);
        callbacks.put(id, label);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "SleepyAudio")
            .put("methodName", method).put("options", new JSONObject(options.replace("$FILES", context.getFilesDir().getPath()))).toString());
        return id;
    }

    /** Time passes on the phone: ten milliseconds a step. */
    protected void pump(long steps) throws Exception {
        for (long i = 0; i < steps; i++) step();
    }

    private void step() throws Exception {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // The phone's clock runs no faster than real time, which ExoPlayer's audio timing reads.
        // Time that a slow step lost is not caught up later, so ExoPlayer's threads get the
        // real time that each step stands for.
        origin = Math.max(origin, System.nanoTime() / 1_000_000 - SystemClock.uptimeMillis());
        Thread.sleep(Math.max(1, SystemClock.uptimeMillis() + origin - System.nanoTime() / 1_000_000));
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (!PlaybackService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(PlaybackService.class, started).create();
            service.withIntent(started).startCommand(0, ++starts);
        }
        while (!Web.scripts.isEmpty()) script(Web.scripts.remove(0));
        if (app == null) return;
        for (Intent started; (started = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction())) {
                documentRequest = started;
                waitingForUser = true;
            }
            print(new JSONObject().put("activity", started.getAction()).put("intent", started.toUri(0)));
        }
        if (shadowOf(app.get()).isTaskMovedToBack() && !movedToBack) {
            movedToBack = true;
            print(new JSONObject().put("task", "moved to back"));
        }
    }

    @SuppressWarnings("unchecked")
    private void script(Object[] evaluated) throws Exception {
        String script = (String) evaluated[0];
        if (script.contains("sleepyBack")) ((ValueCallback<String>) evaluated[1]).onReceiveValue(back);
        int open = script.indexOf("window.Capacitor.fromNative(");
        if (open < 0) return;
        JSONObject message = new JSONObject(script.substring(open + 28, script.lastIndexOf(')')));
        String label = callbacks.getOrDefault(message.optString("callbackId"), "");
        JSONObject line = label.startsWith("event ") ? new JSONObject().put("event", label.substring(6))
            : new JSONObject().put("reply", label);
        if (message.optBoolean("success")) line.put("data", message.opt("data"));
        else line.put("error", message.getJSONObject("error").optString("message"));
        replies.put(message.optString("callbackId"), line);
        print(line);
    }

    /** The last state event of a player slot that reached the page. */
    protected JSONObject state(int slot) throws Exception {
        for (int i = lines.size() - 1; ; i--) {
            if (lines.get(i).optString("event").equals("state") && lines.get(i).getJSONObject("data").getInt("slot") == slot) return lines.get(i).getJSONObject("data");
        }
    }

    protected void print(JSONObject line) throws Exception {
        lines.add(line);
    }

    /** Back is pressed; the page answers window.sleepyBack() with `answer`. */
    protected void back(boolean answer) throws Exception {
        back = String.valueOf(answer);
        app.get().getOnBackPressedDispatcher().onBackPressed();
        pump(5);
    }

    /** A link on the app's scheme arrives while the app runs. */
    protected void link(String url) throws Exception {
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        pump(5);
    }

    /** The user picks a document for exportFile, or cancels with null. */
    protected void document(String uri) throws Exception {
        pump(5);
        if (uri == null) {
            document = null;
            shadowOf(app.get()).receiveResult(documentRequest, Activity.RESULT_CANCELED, null);
        } else {
            document = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(uri), document);
            shadowOf(app.get()).receiveResult(documentRequest, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        }
        pump(20);
        if (document != null) print(new JSONObject().put("document", uri).put("bytes", document.size()));
    }

    /** "place" puts the widget on the home screen, "toggle", "next" and "previous" press its buttons, "show" looks. */
    protected JSONObject widget(String action) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        if (action.equals("place")) widget = widgets.createWidget(PlaybackWidget.class, R.layout.sleepy_playback_widget);
        else if (!action.equals("show")) widgets.getViewFor(widget).findViewById(action.equals("toggle") ? R.id.sleepy_widget_toggle
            : action.equals("next") ? R.id.sleepy_widget_next : R.id.sleepy_widget_previous).performClick();
        pump(10);
        View view = widgets.getViewFor(widget);
        JSONObject line = new JSONObject().put("widget", new JSONObject()
            .put("title", ((TextView) view.findViewById(R.id.sleepy_widget_title)).getText())
            .put("artist", ((TextView) view.findViewById(R.id.sleepy_widget_artist)).getText())
            .put("toggle", view.findViewById(R.id.sleepy_widget_toggle).getContentDescription()));
        print(line);
        return line.getJSONObject("widget");
    }

    /** A system media control (notification, lock screen, headset) reaches the MediaSession. */
    protected void media(String command) throws Exception {
        Player player = service.get().getSessions().get(0).getPlayer();
        switch (command) {
            case "play" -> player.play();
            case "pause" -> player.pause();
            default -> player.stop();
        }
        pump(10);
    }

    /** Another app takes or gives back audio focus: loss, transient, duck or gain. */
    protected void focus(String change) throws Exception {
        shadowOf((AudioManager) context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(
            switch (change) {
                case "loss" -> AudioManager.AUDIOFOCUS_LOSS;
                case "transient" -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                case "duck" -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                default -> AudioManager.AUDIOFOCUS_GAIN;
            });
        pump(10);
    }

    /** Headphones are unplugged. */
    protected void noisy() throws Exception {
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump(10);
    }

    /** Android stops the playback service and starts it again. */
    protected void restart() throws Exception {
        service.destroy();
        service = Robolectric.buildService(PlaybackService.class).create();
        service.startCommand(0, ++starts);
        pump(10);
    }

    /** One line of a calls file. */
    protected void play(JSONObject line) throws Exception {
        if (line.optString("call").equals("addListener")) listen(line.getJSONObject("options").getString("eventName"));
        else if (line.has("call")) call(line.getString("call"), line.has("options") ? line.getJSONObject("options").toString() : "{}");
        else if (line.has("wait")) pump(line.getLong("wait") / 10);
        else if (line.has("back")) back(line.getBoolean("back"));
        else if (line.has("link")) link(line.getString("link"));
        else if (line.has("widget")) widget(line.getString("widget"));
        else if (line.has("media")) media(line.getString("media"));
        else if (line.has("focus")) focus(line.getString("focus"));
        else if (line.has("noisy")) noisy();
        else if (line.has("document")) document(line.isNull("document") ? null : line.getString("document"));
        else if (line.has("restart")) restart();
    }

    @After
    public void close() {
        // The app's static instances must not outlive this phone.
        if (service != null) service.destroy();
        if (app != null) app.pause().stop().destroy();
        Web.scripts.clear();
    }
}
