/*
 * Exercises the import rules without a device. A ProviderImportHttp for one account is built over
 * in-memory maps for tokens and deadlines, a clock fixed at 1,000,000 ms, and a fake
 * HttpURLConnection that records each opened URL and answers from the mutable fields status, body
 * and retryAfter. Each test sets those fields, makes a request and compares the message of the
 * thrown ProviderImportException. The paging tests build a ProviderImporter over a lambda that
 * returns canned provider JSON and records each path and query. They then check page tokens, item
 * counts and the queries sent.
 */
package dev.fenlanex.sleepy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The import's token, back-off, error and paging rules, through ProviderImportHttp's and ProviderImporter's seams. */
public class ImportRulesTest {
    /**
     * Both providers start with token t1; the HashMap copy is needed because Map.of is immutable
     * and the Vault removes entries.
     */
    private final Map<String, String> tokens = new HashMap<>(Map.of("vk", "t1", "yandex", "t1"));
    private final Map<String, Long> deadlines = new HashMap<>();
    private final List<String> opened = new ArrayList<>();
    /**
     * The fake connection's answer; tests change these between requests.
     */
    private int status = 200;
    /**
     * When swap is set, the vk token is replaced while the response is read, after the request
     * went out with the old token.
     */
    private String body = "{}", retryAfter, swap;

    private final ProviderImportHttp http = new ProviderImportHttp("anna", new ProviderImportHttp.Vault() {
        @Override public String read(String account, String provider) {
            // The fake ignores the account and keys by provider alone.
            return tokens.get(provider);
        }

        @Override public void invalidate(String account, String provider, String token) {
            // The two-argument remove drops the entry only if it still maps to this token, the
            // same rule MobileProviders keeps.
            tokens.remove(provider, token);
        }
    }, new ProviderImportHttp.Deadlines() {
        @Override public long read(String account, String provider) {
            return deadlines.getOrDefault(provider, 0L);
        }

        @Override public void write(String account, String provider, long deadline) {
            deadlines.put(provider, deadline);
        }
    }, url -> {
        opened.add(url.toString());
        return new HttpURLConnection(url) {
            @Override public int getResponseCode() {
                if (swap != null) tokens.put("vk", swap);
                return status;
            }

            @Override public String getHeaderField(String name) {
                return name.equals("Retry-After") ? retryAfter : null;
            }

            @Override public InputStream getInputStream() {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override public void connect() {}

            @Override public void disconnect() {}

            @Override public boolean usingProxy() {
                return false;
            }
        };
    }, () -> 1_000_000L);

    private String fails(String provider) {
        // Calls a cheap endpoint per provider with an empty query and returns the failure's
        // message; the test fails if nothing is thrown.
        return assertThrows(ProviderImportException.class, () -> http.request(provider, provider.equals("vk") ? "users.get" : "/account/status", "")).getMessage();
    }

    @Test
    public void rateLimitStoresADeadlineThatFailsTheNextRequestBeforeAnyConnection() {
        // A 429 response with Retry-After 30 gives a deadline of 1,000,000 + 30,000 = 1,030,000
        // ms, which appears in the message.
        status = 429;
        retryAfter = "30";
        assertEquals("SLEEPY_RATE_LIMIT:1030000", fails("vk"));
        status = 200;
        // The status is now 200, yet the stored deadline still fails the request. opened stays at
        // one, so this check runs before any connection.
        assertEquals("SLEEPY_RATE_LIMIT:1030000", fails("vk"));
        assertEquals(1, opened.size());
        // Fractional seconds are allowed: 1.2 becomes 1,200 ms. An unreadable value such as "soon"
        // falls back to 60,000 ms.
        assertEquals(1_001_200L, ProviderImportHttp.retryAt("1.2", 1_000_000L));
        assertEquals(1_060_000L, ProviderImportHttp.retryAt("soon", 1_000_000L));
        // HTTP dates are absolute: 08:49:42 is 5 s after the clock of 784,111,777,000 ms.
        assertEquals(784_111_777_000L + 5000, ProviderImportHttp.retryAt("Sun, 06 Nov 1994 08:49:42 GMT", 784_111_777_000L));
        // The same date in RFC 850 form at 08:49:37 lies 5 s before this clock, yet the result is
        // the clock plus 1,000 ms, so a past date still waits one second.
        assertEquals(784_111_783_000L, ProviderImportHttp.retryAt("Sunday, 06-Nov-94 08:49:37 GMT", 784_111_782_000L));
    }

    @Test
    public void rejectedOrChangedTokensAndTheGuestNeedSignIn() throws Exception {
        status = 401;
        // A 401 from yandex drops only the yandex token.
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", fails("yandex"));
        assertEquals(Map.of("vk", "t1"), tokens);
        status = 200;
        body = "{\"response\":[]}";
        swap = "t2";
        // vk answers well, but the token changed to t2 during the request; the request still needs
        // sign-in, and t2 survives because only t1 would be removed.
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", fails("vk"));
        assertEquals("t2", tokens.get("vk"));
        // With null vault, deadlines and connection factory the guest still fails cleanly, so its
        // check comes before any of them is used.
        ProviderImportHttp guest = new ProviderImportHttp("guest", null, null, null, () -> 0L);
        assertEquals("SLEEPY_IMPORT_AUTH_REQUIRED", assertThrows(ProviderImportException.class, () -> guest.request("vk", "users.get", "")).getMessage());
    }

    @Test
    public void vkErrorCodesAndYandexErrorNamesMapToTheirCodes() {
        // Each row is the provider, a body sent with status 200, and the expected message. VK code
        // 6 gives a deadline of 1,060,000, the 60,000 ms default past the clock. A yandex error
        // that is not an object is a provider error, and a body that is not an object is an
        // invalid page.
        String[][] cases = {
            {"vk", "{\"error\":{\"error_code\":15}}", "SLEEPY_IMPORT_FORBIDDEN"},
            {"vk", "{\"error\":{\"error_code\":104}}", "SLEEPY_IMPORT_NOT_FOUND"},
            {"vk", "{\"error\":{\"error_code\":1}}", "SLEEPY_IMPORT_PROVIDER_ERROR"},
            {"vk", "{\"error\":{\"error_code\":6}}", "SLEEPY_RATE_LIMIT:1060000"},
            {"yandex", "{\"error\":{\"name\":\"Permission-Denied\"}}", "SLEEPY_IMPORT_FORBIDDEN"},
            {"yandex", "{\"error\":{\"name\":\"not-found\"}}", "SLEEPY_IMPORT_NOT_FOUND"},
            {"yandex", "{\"error\":\"busy\"}", "SLEEPY_IMPORT_PROVIDER_ERROR"},
            {"yandex", "[]", "SLEEPY_IMPORT_INVALID_PAGE"},
            {"yandex", "{\"error\":{\"name\":\"token-expired\"}}", "SLEEPY_IMPORT_AUTH_REQUIRED"},
        };
        for (String[] answer : cases) {
            body = answer[1];
            // The body serves as the assertion message, so a failure names its row.
            assertEquals(answer[1], answer[2], fails(answer[0]));
        }
        // None of the vk rows removed vk's token, while the yandex token was dropped along the
        // way.
        assertEquals(Map.of("vk", "t1"), tokens);
    }

    private static JSONObject page(int count, int from, int size) throws Exception {
        // Builds a VK-shaped page: the total count plus size items with ids from, from+1 and so
        // on, all with owner 7.
        JSONArray items = new JSONArray();
        for (int id = from; id < from + size; id++) {
            items.put(new JSONObject().put("id", id).put("owner_id", 7).put("title", "Трек " + id).put("artist", "Лагуна").put("duration", 100));
        }
        return new JSONObject().put("response", new JSONObject().put("count", count).put("items", items));
    }

    @Test
    public void vkPagesCarryTheLikedPlaylistOnceAndRefuseAnEmptyPageBeforeTheEnd() throws Exception {
        List<String> asked = new ArrayList<>();
        // users.get reports user 7. A query ending in offset=200 gets an empty page with count
        // 250. Other audio.get pages hold 100 items, and playlist pages hold 50.
        ProviderImporter importer = new ProviderImporter((provider, path, query) -> {
            asked.add(path + "?" + query);
            try {
                if (path.equals("users.get")) return new JSONObject("{\"response\":[{\"id\":7}]}");
                return query.endsWith("offset=200") ? page(250, 0, 0) : page(250, 1, path.equals("audio.get") ? 100 : 50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject first = importer.list("vk", null);
        // The first playlist page starts with the liked entry and, after 50 playlists, continues
        // at token 50.
        assertEquals("liked", first.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("50", first.getString("nextPageToken"));
        // Later pages carry no liked entry; ids are owner_id joined with id.
        assertEquals("7_1", importer.list("vk", "50").getJSONArray("items").getJSONObject(0).getString("id"));
        // The id 7_3_key gives owner 7, album 3 and access key "key". Offset 100 plus 100 items
        // gives next token 200, still under the count of 250.
        assertEquals("200", importer.tracks("vk", "7_3_key", "100").getString("nextPageToken"));
        assertEquals("audio.get?owner_id=7&album_id=3&access_key=key&count=100&offset=100", asked.get(asked.size() - 1));
        // An empty page at offset 200 while the count says 250 is refused.
        assertEquals("SLEEPY_IMPORT_INVALID_PAGE", assertThrows(ProviderImportException.class, () -> importer.tracks("vk", "liked", "200")).getMessage());
        // A page token that is an Integer instead of a string is refused.
        assertEquals("SLEEPY_IMPORT_INVALID_PAGE", assertThrows(ProviderImportException.class, () -> importer.list("vk", 50)).getMessage());
    }

    @Test
    public void yandexLikesArePagedByAHundredThroughTracksAndNeedAllTheirMetadata() throws Exception {
        List<String> asked = new ArrayList<>();
        // When false, track 120 is left out of the metadata replies.
        boolean[] complete = {true};
        ProviderImporter importer = new ProviderImporter((provider, path, query) -> {
            asked.add(path + "?" + query);
            try {
                // The likes list holds 150 ids; the tracks endpoint returns one entry per
                // requested id, decoding the list after the 10-character "track-ids=" prefix.
                if (path.endsWith("/likes/tracks")) {
                    JSONArray ids = new JSONArray();
                    for (int id = 1; id <= 150; id++) ids.put(new JSONObject().put("id", String.valueOf(id)));
                    return new JSONObject().put("result", new JSONObject().put("library", new JSONObject().put("tracks", ids)));
                }
                JSONArray tracks = new JSONArray();
                for (String id : java.net.URLDecoder.decode(query.substring(10), "UTF-8").split(",")) {
                    if (complete[0] || !id.equals("120")) tracks.put(new JSONObject().put("id", id).put("title", "Снег").put("artists", new JSONArray("[{\"name\":\"Зимний сад\"}]")));
                }
                return new JSONObject().put("result", tracks);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The first page takes ids 1 to 100; the second takes the remaining 50 and ends with a
        // null token.
        JSONObject first = importer.tracks("yandex", "2002:likes", null);
        assertEquals(100, first.getJSONArray("items").length());
        assertEquals("100", first.getString("nextPageToken"));
        JSONObject last = importer.tracks("yandex", "2002:likes", "100");
        assertEquals(50, last.getJSONArray("items").length());
        assertEquals(JSONObject.NULL, last.get("nextPageToken"));
        // asked[3] is the second page's metadata request (after likes, tracks, likes), starting at
        // id 101 with the comma encoded as %2C.
        assertEquals("/tracks?track-ids=101%2C102", asked.get(3).substring(0, 27));
        complete[0] = false;
        // When one id's metadata is missing, the page fails instead of returning fewer items.
        assertEquals("SLEEPY_IMPORT_INCOMPLETE_METADATA", assertThrows(ProviderImportException.class, () -> importer.tracks("yandex", "2002:likes", "100")).getMessage());
    }
}
