/*
 * Runs network jobs on the launched app after the harness's stub() setup. Plugin calls fetch
 * public metadata of each kind, stream audio into two slots, and import VK and Yandex playlists
 * page by page. The results are read from the replies and the recorded events. The provider tests
 * also cover connecting, signing out, unknown actions, rejected tokens and the stored rate-limit
 * deadline across two account scopes.
 */
package dev.fenlanex.sleepy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs that reach servers, against the stand-ins of stubs/. */
public class NetworkTest extends Phone {
    @Before
    public void open() throws Exception {
        stub();
        launch(null);
    }

    private String metadata(String kind, String storefront, String id) throws Exception {
        JSONObject reply = call("publicMetadata", new JSONObject().put("kind", kind).put("storefront", storefront).put("id", id).toString());
        // Returns the fetched text, or the error message when the reply has no data.
        return reply.has("data") ? reply.getJSONObject("data").getString("text") : reply.getString("error");
    }

    @Test
    public void publicMetadataOfEachKindFollowsOnlyItsOwnPlaylistRedirect() throws Exception {
        // The manifest and chart come back as JSON text and the Apple playlist as its HTML page.
        assertEquals("1.4.0", new JSONObject(metadata("release_manifest", "", "")).getString("version"));
        assertEquals(5, new JSONObject(metadata("yandex_chart", "", "")).getJSONObject("result").getJSONObject("chart").getJSONArray("tracks").length());
        assertTrue(metadata("apple_playlist", "us", "pl.u-sleep1234").contains("<title>Deep Sleep</title>"));
        // An absent id, an id not answered with its own playlist, and an id with a path prefix all
        // give the same error.
        for (String id : new String[] {"pl.u-missing1", "pl.u-away5678", "../pl.u-sleep1234"}) {
            assertEquals("Public playlist or chart unavailable", metadata("apple_playlist", "us", id));
        }
    }

    @Test
    public void recoverableStreamErrorsAreRetriedAndOthersShowInState() throws Exception {
        listen("state");
        call("command", "{\"action\":\"load\",\"slot\":0,\"url\":\"https://audio.example/flaky.wav\"}");
        call("command", "{\"action\":\"load\",\"slot\":1,\"url\":\"https://audio.example/missing.wav\"}");
        call("command", "{\"action\":\"play\",\"slot\":0}");
        call("command", "{\"action\":\"play\",\"slot\":1}");
        // Runs until slot 0 ends, for at most 1,500 steps.
        for (int step = 0; step < 1500 && !state(0).getBoolean("ended"); step++) pump(1);
        // Slot 0 passed through a buffering state with playWhenReady on, then ended with no error;
        // slot 1's bad HTTP status stays in its state.
        assertTrue(lines.toString().contains("\"slot\":0,\"position\":0,\"duration\":0,\"ready\":false,\"playing\":false,\"playWhenReady\":true,\"buffering\":true"));
        assertTrue(state(0).getBoolean("ended"));
        assertFalse(state(0).has("error"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", state(1).getString("error"));
    }

    private JSONObject provider(String scope, String provider, String action, Object... more) throws Exception {
        JSONObject options = new JSONObject().put("accountScope", scope).put("provider", provider).put("action", action);
        // more holds name-value pairs; an error reply is wrapped in an object under "error", so
        // callers read either result the same way.
        for (int i = 0; i < more.length; i += 2) options.put((String) more[i], more[i + 1]);
        JSONObject reply = call("provider", options.toString());
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject().put("error", reply.getString("error"));
    }

    private JSONArray items(JSONObject page, int count, Object next) throws Exception {
        // Checks the page token (JSONObject.NULL on the last page) and the item count, then
        // returns the items.
        assertEquals(next, page.get("nextPageToken"));
        assertEquals(count, page.getJSONArray("items").length());
        return page.getJSONArray("items");
    }

    @Test
    public void importsPlaylistsAndTracksPageByPageFromBothServices() throws Exception {
        assertTrue(provider("anna", "vk", "connect", "token", "vk-anna").getBoolean("connected"));
        // The first VK page is liked plus 50 playlists, 51 items in all, continuing at token 50;
        // the second page has 10 and ends.
        assertEquals("liked", items(provider("anna", "vk", "listPlaylists"), 51, "50").getJSONObject(0).getString("id"));
        assertEquals("1001_51", items(provider("anna", "vk", "listPlaylists", "pageToken", "50"), 10, JSONObject.NULL).getJSONObject(0).getString("id"));
        items(provider("anna", "vk", "getPlaylistTracks", "playlistId", "liked"), 100, "100");
        // Liked tracks come 100 at a time, with 30 on the second and last page.
        JSONObject track = items(provider("anna", "vk", "getPlaylistTracks", "playlistId", "liked", "pageToken", "100"), 30, JSONObject.NULL).getJSONObject(0);
        // A normalised track has durationMs in milliseconds, a null cover, and a uri of the form
        // vk:track:<id>.
        assertEquals("{\"provider\":\"vk\",\"id\":\"1001_101\",\"title\":\"Колыбельная\",\"artists\":[\"Ночной оркестр\"],\"album\":\"Тихий час\","
            + "\"durationMs\":215000,\"cover\":null,\"uri\":\"vk:track:1001_101\"}", track.toString());
        items(provider("anna", "vk", "getPlaylistTracks", "playlistId", "1001_2"), 6, JSONObject.NULL);

        provider("anna", "yandex", "connect", "token", "ya-anna");
        // Yandex lists four playlists, likes first, on a single page.
        assertEquals("2002:likes", items(provider("anna", "yandex", "listPlaylists"), 4, JSONObject.NULL).getJSONObject(0).getString("id"));
        items(provider("anna", "yandex", "getPlaylistTracks", "playlistId", "2002:likes"), 100, "100");
        items(provider("anna", "yandex", "getPlaylistTracks", "playlistId", "2002:likes", "pageToken", "100"), 30, JSONObject.NULL);
        // A playlist's track page also carries its name.
        assertEquals("Подборка 2", provider("anna", "yandex", "getPlaylistTracks", "playlistId", "2002:2").getString("playlistName"));
    }

    @Test
    public void signInRateLimitAndUnknownActionsGiveTheirCodes() throws Exception {
        assertEquals("{\"version\":1,\"listPlaylists\":true,\"getPlaylistTracks\":true,\"retryAfter\":true}", provider("anna", "vk", "capabilities").toString());
        assertEquals("SLEEPY_IMPORT_PROVIDER_ERROR", provider("anna", "vk", "delete").getString("error"));
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", provider("guest", "vk", "listPlaylists").getString("error"));
        // Tokens that the servers reject make both providers ask for sign-in.
        provider("anna", "vk", "connect", "token", "vk-unknown");
        provider("anna", "yandex", "connect", "token", "ya-unknown");
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", provider("anna", "vk", "listPlaylists").getString("error"));
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", provider("anna", "yandex", "listPlaylists").getString("error"));
        provider("boris", "vk", "connect", "token", "vk-boris");
        // This scope's first listing succeeds; the next is rate-limited with a deadline more than
        // 50 s ahead, read after the 18-character "SLEEPY_RATE_LIMIT:" prefix.
        items(provider("boris", "vk", "listPlaylists"), 2, JSONObject.NULL);
        String limited = provider("boris", "vk", "listPlaylists").getString("error");
        assertTrue(limited, limited.matches("SLEEPY_RATE_LIMIT:\\d+"));
        assertTrue(Long.parseLong(limited.substring(18)) > System.currentTimeMillis() + 50_000);
        // The repeat gives the identical deadline, so it comes from the stored value.
        assertEquals(limited, provider("boris", "vk", "listPlaylists").getString("error"));
        provider("anna", "vk", "connect", "token", "vk-anna");
        // Connecting with an empty token signs out, and listing afterwards needs sign-in.
        assertFalse(provider("anna", "vk", "connect", "token", "").getBoolean("connected"));
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", provider("anna", "vk", "listPlaylists").getString("error"));
    }
}
