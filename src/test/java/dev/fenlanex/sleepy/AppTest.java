/*
 * Tests the app shell through Phone's harness. Each test launches the activity, calls plugin
 * methods and then inspects lines, the list of recorded JSON lines (replies, events, started
 * activities). They cover the bridge setup, back handling, the one-time launch link and retained
 * link events, device info, the URL check, chunked file writes with cache pruning, export to a
 * picked document, and the widget and output actions.
 */
package dev.fenlanex.sleepy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends Phone {
    private String last(String key) throws Exception {
        // Reads a key from the newest recorded line and throws JSONException if that line lacks
        // it.
        return lines.get(lines.size() - 1).getString(key);
    }

    private JSONObject reply(String method) {
        // Scans backwards for the newest reply to method; the loop has no bound, so with no such
        // reply it ends in an index exception once i drops below zero.
        for (int i = lines.size() - 1; ; i--) if (method.equals(lines.get(i).optString("reply"))) return lines.get(i);
    }

    @Test
    public void launcherStartsTheBridgeWithThePluginAndMediaWithoutGesture() throws Exception {
        launch(null);
        Bridge bridge = app.get().getBridge();
        assertSame(bridge.getPlugin("SleepyAudio").getInstance(), SleepyAudioPlugin.instance);
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void backMovesTheTaskToTheBackUnlessThePageHandlesIt() throws Exception {
        launch(null);
        // A back press the page handles must not move the task.
        back(true);
        assertFalse(lines.toString().contains("moved to back"));
        back(false);
        assertEquals("moved to back", last("task"));
    }

    @Test
    public void launchLinkIsHandedOutOnceAndLaterLinksAreRetainedEvents() throws Exception {
        launch("dev.fenlanex.sleepy://auth?code=1");
        assertEquals("dev.fenlanex.sleepy://auth?code=1", call("initialUrl").getJSONObject("data").getString("url"));
        // The launch link is handed out once; the second call's data has no url.
        assertFalse(call("initialUrl").getJSONObject("data").has("url"));
        link("dev.fenlanex.sleepy://auth?code=2");
        listen("authUrl");
        // The third line, after the two initialUrl replies, is the later link, delivered as an
        // event once listen registers; a size of 3 shows nothing else was recorded.
        assertEquals("{\"event\":\"authUrl\",\"data\":{\"url\":\"dev.fenlanex.sleepy:\\/\\/auth?code=2\"}}", lines.get(2).toString());
        assertEquals(3, lines.size());
    }

    @Test
    public void deviceInfoAndOpenUrl() throws Exception {
        launch(null);
        JSONObject info = call("deviceInfo").getJSONObject("data");
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getString("model"));
        assertEquals("Android " + Build.VERSION.RELEASE, info.getString("osVersion"));
        // Plain http gets an error reply, while https starts a VIEW activity, recorded at index 2.
        assertEquals("Требуется HTTPS", call("openUrl", "{\"url\":\"http://example.com\"}").getString("error"));
        call("openUrl", "{\"url\":\"https://example.com/a\"}");
        assertEquals("{\"activity\":\"android.intent.action.VIEW\",\"intent\":\"https:\\/\\/example.com\\/a\"}", lines.get(2).toString());
    }

    private String write(String name, String base64, boolean append) throws Exception {
        JSONObject reply = call("writeChunk", new JSONObject().put("name", name).put("data", base64).put("append", append).toString());
        // Returns the written file's uri, or the error text when the reply has no data.
        return reply.has("data") ? reply.getJSONObject("data").getString("uri") : reply.getString("error");
    }

    @Test
    public void chunksAreWrittenAppendedAndTheCacheKeepsTheEightNewestAndFilesInUse() throws Exception {
        launch(null);
        String uri = write("a.bin", "AAEC", false);
        write("a.bin", "AwQ=", true);
        // Together the two writes yield bytes 0 to 4, so append adds to the existing file instead
        // of replacing it.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()));
        // A name that leaves the cache directory is refused.
        assertEquals("Неверное имя файла", write("../a.bin", "AA==", false));
        // Ten one-byte files f0 to f9 go next to a.bin, with modification times 1,000,000 ms apart
        // and f9 the newest; a.bin keeps its real write time, far newer than any of these.
        File[] files = new File[10];
        for (int i = 0; i < 10; i++) {
            files[i] = new File(new File(Uri.parse(uri).getPath()).getParent(), "f" + i);
            Files.write(files[i].toPath(), new byte[1]);
            files[i].setLastModified(1_000_000L * (i + 1));
        }
        // Exporting f0 and loading f1 for playback put them in use, so the pruning spares them
        // despite their age.
        call("exportFile", new JSONObject().put("uri", Uri.fromFile(files[0]).toString()).toString());
        call("command", new JSONObject().put("action", "load").put("url", Uri.fromFile(files[1]).toString()).toString());
        write("fresh", "AA==", false);
        // Newest first: a.bin and f9 to f3 stay, f2 goes; f1 is played and f0 exported.
        assertTrue(new File(files[0].getParent(), "a.bin").exists() && files[3].exists() && files[1].exists() && files[0].exists());
        assertFalse(files[2].exists());
    }

    @Test
    public void exportCopiesToTheChosenDocumentOrReportsCancelAndRefusesOtherFiles() throws Exception {
        launch(null);
        String uri = write("song.mp3", "AQID", false);
        // With a name, export opens a CREATE_DOCUMENT picker; document() then supplies the chosen
        // target and the file's three bytes are copied into it.
        call("exportFile", new JSONObject().put("uri", uri).put("name", "song.mp3").toString());
        assertEquals("android.intent.action.CREATE_DOCUMENT", last("activity"));
        document("content://documents/song.mp3");
        assertArrayEquals(new byte[] {1, 2, 3}, document.toByteArray());
        assertEquals("{\"saved\":true}", reply("exportFile").getJSONObject("data").toString());
        call("exportFile", new JSONObject().put("uri", uri).toString());
        // A null document stands for a cancelled picker and gives saved:false.
        document(null);
        assertEquals("{\"saved\":false}", reply("exportFile").getJSONObject("data").toString());
        call("exportFile", new JSONObject().put("uri", "file:///etc/hosts").toString());
        // A file outside the app's cache is refused, and the error arrives in the reply after the
        // picker returns.
        document("content://documents/hosts");
        assertEquals("Недопустимый файл", reply("exportFile").getString("error"));
    }

    @Test
    public void widgetPinAndOutputPicker() throws Exception {
        launch(null);
        assertTrue(call("pinWidget").getJSONObject("data").getBoolean("requested"));
        // The output action opens Bluetooth settings.
        call("command", "{\"action\":\"output\"}");
        assertTrue(lines.toString().contains("{\"activity\":\"android.settings.BLUETOOTH_SETTINGS\""));
    }
}
