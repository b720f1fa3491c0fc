/*
 * Stand-in for the servers that the app reaches and that can't be reached here: the VK API
 * (api.vk.com), the Yandex Music API and chart (api.music.yandex.net), Apple Music playlist pages
 * (music.apple.com), the release manifest (updates.example) and an audio host (audio.example).
 * One HTTPS server on 127.0.0.1:443 answers for all of them from data.json; stubs/hosts points
 * the names here. Its certificate is made with keytool on first start, beside a trust store for
 * the app's JVM.
 *
 * Usage: java -cp <test class path> Stub <folder of data.json> <folder for the key stores>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stub {
    private static final char[] PASSWORD = "sleepy".toCharArray();
    private static JSONObject data;
    private static final Map<String, Deque<Long>> requests = new HashMap<>();
    private static final Map<String, Integer> failures = new HashMap<>();

    public static void main(String[] args) throws Exception {
        data = new JSONObject(Files.readString(Path.of(args[0], "data.json")));
        Path keys = Path.of(args[1]);
        if (!Files.exists(keys.resolve("trust.p12"))) certificate(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys.resolve("stub.p12").toFile())) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", Stub::handle);
        server.start();
    }

    private static void certificate(Path keys) throws Exception {
        Files.createDirectories(keys);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String stub = keys.resolve("stub.p12").toString(), pem = keys.resolve("stub.pem").toString();
        run(keytool, "-genkeypair", "-keystore", stub, "-storetype", "PKCS12", "-storepass", "sleepy", "-alias", "stub",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Sleepy stub",
            "-ext", "SAN=dns:api.vk.com,dns:api.music.yandex.net,dns:music.apple.com,dns:updates.example,dns:audio.example");
        run(keytool, "-exportcert", "-rfc", "-keystore", stub, "-storepass", "sleepy", "-alias", "stub", "-file", pem);
        run(keytool, "-importcert", "-noprompt", "-keystore", keys.resolve("trust.p12").toString(), "-storetype", "PKCS12",
            "-storepass", "sleepy", "-alias", "stub", "-file", pem);
    }

    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException(command[1] + " failed");
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (host) {
                case "api.vk.com" -> vk(exchange, path, form);
                case "api.music.yandex.net" -> yandex(exchange, path, form);
                case "music.apple.com" -> apple(exchange, path);
                case "updates.example" -> send(exchange, path.equals("/release.json") ? 200 : 404, "application/json",
                    path.equals("/release.json") ? data.getJSONObject("release").toString() : "{}");
                case "audio.example" -> audio(exchange, path.substring(1));
                default -> send(exchange, 404, "text/plain", "unknown host");
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] raw ? raw : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static JSONObject account(String service, String key, String token) throws Exception {
        JSONArray accounts = data.getJSONObject(service).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).getString(key).equals(token)) return accounts.getJSONObject(i);
        return null;
    }

    /** Seconds until the token may ask again, or 0 while it stays within perMinute requests a minute. */
    private static synchronized long throttled(JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        Deque<Long> times = requests.computeIfAbsent(account.getString("token"), token -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - 60_000) times.removeFirst();
        if (times.size() >= account.getInt("perMinute")) return (times.peekFirst() + 60_000 - now + 999) / 1000;
        times.addLast(now);
        return 0;
    }

    /**
     * Both hosts get HTTP 429 with a Retry-After header once a token passes perMinute requests.
     * The real VK API does not answer this way; it reports too many requests as error_code 6
     * inside an HTTP 200 body.
     */
    private static boolean limited(HttpExchange exchange, JSONObject account) throws Exception {
        long wait = throttled(account);
        if (wait == 0) return false;
        exchange.getResponseHeaders().set("Retry-After", String.valueOf(wait));
        send(exchange, 429, "application/json", "{}");
        return true;
    }

    /** The song behind track number `number` (1-based) of a library that cycles through data's songs. */
    private static JSONObject song(int number) throws Exception {
        JSONArray songs = data.getJSONArray("songs");
        return songs.getJSONObject((number - 1) % songs.length());
    }

    /**
     * A known token is served whether or not the v parameter is present, while the real VK API
     * rejects a request without v.
     */
    private static void vk(HttpExchange exchange, String path, Map<String, String> form) throws Exception {
        JSONObject account = account("vk", "token", form.getOrDefault("access_token", ""));
        if (account == null) {
            send(exchange, 200, "application/json", new JSONObject().put("error", new JSONObject()
                .put("error_code", 5).put("error_msg", "User authorization failed: invalid access_token")));
            return;
        }
        if (limited(exchange, account)) return;
        int user = account.getInt("id");
        int count = Integer.parseInt(form.getOrDefault("count", "100")), offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int total;
        JSONArray items = new JSONArray();
        switch (path) {
            case "/method/users.get" -> {
                // The real users.get also gives last_name; here the user carries only id and
                // first_name.
                send(exchange, 200, "application/json", new JSONObject().put("response", new JSONArray()
                    .put(new JSONObject().put("id", user).put("first_name", account.getString("first_name")))));
                return;
            }
            case "/method/audio.getPlaylists" -> {
                total = form.getOrDefault("owner_id", "").equals(String.valueOf(user)) ? account.getInt("playlists") : 0;
                for (int id = offset + 1; id <= Math.min(total, offset + count); id++) {
                    items.put(new JSONObject().put("id", id).put("owner_id", user).put("title", "Плейлист " + id)
                        .put("photo", new JSONObject().put("photo_300", "https://audio.example/cover/" + id + ".jpg")));
                }
            }
            case "/method/audio.get" -> {
                // Without album_id: the user's liked tracks; playlist N holds tracks 1 to 3N.
                String album = form.get("album_id");
                if (album != null && (!form.getOrDefault("owner_id", "").equals(String.valueOf(user))
                        || Integer.parseInt(album) > account.getInt("playlists"))) {
                    send(exchange, 200, "application/json", new JSONObject().put("error", new JSONObject().put("error_code", 104).put("error_msg", "Not found")));
                    return;
                }
                total = album == null ? account.getInt("likes") : 3 * Integer.parseInt(album);
                for (int id = offset + 1; id <= Math.min(total, offset + count); id++) {
                    JSONObject song = song(id);
                    items.put(new JSONObject().put("id", id).put("owner_id", user).put("title", song.getString("title"))
                        .put("artist", song.getString("artist")).put("duration", song.getInt("seconds"))
                        .put("album", new JSONObject().put("title", song.getString("album"))));
                }
            }
            default -> {
                send(exchange, 200, "application/json", new JSONObject().put("error", new JSONObject().put("error_code", 3).put("error_msg", "Unknown method")));
                return;
            }
        }
        send(exchange, 200, "application/json", new JSONObject().put("response", new JSONObject().put("count", total).put("items", items)));
    }

    private static JSONObject yandexTrack(int id) throws Exception {
        JSONObject song = song(id);
        return new JSONObject().put("id", String.valueOf(id)).put("title", song.getString("title"))
            .put("artists", new JSONArray().put(new JSONObject().put("name", song.getString("artist"))))
            .put("albums", new JSONArray().put(new JSONObject().put("title", song.getString("album"))))
            .put("durationMs", song.getInt("seconds") * 1000).put("coverUri", "audio.example/cover/" + id + "/%%");
    }

    private static void yandex(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals("/landing3/chart")) {
            JSONArray tracks = new JSONArray();
            for (int position = 1; position <= data.getJSONArray("songs").length(); position++) {
                tracks.put(new JSONObject().put("track", yandexTrack(position)).put("chartPosition", new JSONObject().put("position", position)));
            }
            send(exchange, 200, "application/json", new JSONObject().put("result", new JSONObject().put("chart", new JSONObject().put("tracks", tracks))));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject account = account("yandex", "token", authorization == null ? "" : authorization.replaceFirst("^OAuth ", ""));
        if (account == null) {
            send(exchange, 401, "application/json", new JSONObject().put("error", new JSONObject().put("name", "session-expired")));
            return;
        }
        if (limited(exchange, account)) return;
        String uid = String.valueOf(account.getInt("uid"));
        String[] parts = path.split("/");
        Object result;
        if (path.equals("/account/status")) {
            result = new JSONObject().put("account", new JSONObject().put("uid", account.getInt("uid")).put("login", account.getString("login")));
        } else if (path.equals("/tracks")) {
            JSONArray tracks = new JSONArray();
            for (String id : query.getOrDefault("track-ids", "").split(",")) {
                if (id.matches("\\d+") && Integer.parseInt(id) <= account.getInt("likes")) tracks.put(yandexTrack(Integer.parseInt(id)));
            }
            result = tracks;
        } else if (parts.length >= 4 && parts[1].equals("users") && !parts[2].equals(uid)) {
            send(exchange, 403, "application/json", new JSONObject().put("error", new JSONObject().put("name", "forbidden")));
            return;
        } else if (path.equals("/users/" + uid + "/likes/tracks")) {
            JSONArray ids = new JSONArray();
            for (int id = 1; id <= account.getInt("likes"); id++) ids.put(new JSONObject().put("id", String.valueOf(id)));
            result = new JSONObject().put("library", new JSONObject().put("uid", account.getInt("uid")).put("tracks", ids));
        } else if (path.equals("/users/" + uid + "/playlists/list")) {
            JSONArray playlists = new JSONArray();
            for (int kind = 1; kind <= account.getInt("playlists"); kind++) playlists.put(yandexPlaylist(account, kind).put("tracks", JSONObject.NULL));
            result = playlists;
        } else if (parts.length == 5 && parts[3].equals("playlists") && parts[4].matches("\\d+") && Integer.parseInt(parts[4]) <= account.getInt("playlists")) {
            // Playlist N holds tracks 1 to 4N.
            JSONObject playlist = yandexPlaylist(account, Integer.parseInt(parts[4]));
            JSONArray tracks = new JSONArray();
            for (int id = 1; id <= playlist.getInt("trackCount"); id++) tracks.put(new JSONObject().put("id", id).put("track", yandexTrack(id)));
            result = playlist.put("tracks", tracks);
        } else {
            send(exchange, 404, "application/json", new JSONObject().put("error", new JSONObject().put("name", "not-found")));
            return;
        }
        send(exchange, 200, "application/json", new JSONObject().put("result", result));
    }

    private static JSONObject yandexPlaylist(JSONObject account, int kind) throws Exception {
        return new JSONObject().put("kind", kind).put("title", "Подборка " + kind).put("trackCount", 4 * kind)
            .put("owner", new JSONObject().put("uid", account.getInt("uid"))).put("cover", new JSONObject().put("uri", "audio.example/cover/p" + kind + "/%%"));
    }

    /** /{storefront}/playlist/{id} moves to the playlist's named page /{storefront}/playlist/{name}/{id}. */
    private static void apple(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject playlist = parts.length >= 4 && parts[2].equals("playlist") ? data.getJSONObject("apple").optJSONObject(parts[parts.length - 1]) : null;
        if (playlist == null || !parts[1].equals(playlist.getString("storefront"))) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        } else if (parts.length == 4) {
            exchange.getResponseHeaders().set("Location", playlist.has("moved") ? playlist.getString("moved")
                : "/" + parts[1] + "/playlist/" + playlist.getString("name") + "/" + parts[3]);
            send(exchange, 301, "text/html", "");
        } else if (parts.length == 5 && parts[3].equals(playlist.optString("name"))) {
            StringBuilder page = new StringBuilder("<html><head><title>" + playlist.getString("title") + "</title></head><body><ol>");
            JSONArray songs = data.getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                page.append("<li>").append(songs.getJSONObject(i).getString("title")).append(" — ").append(songs.getJSONObject(i).getString("artist")).append("</li>");
            }
            send(exchange, 200, "text/html", page.append("</ol></body></html>"));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    /** A 16-bit mono PCM WAV tone; a file with "failures" first answers 503 that many times. */
    private static void audio(HttpExchange exchange, String name) throws Exception {
        JSONObject file = data.getJSONObject("audio").optJSONObject(name);
        if (file == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        synchronized (failures) {
            int failed = failures.getOrDefault(name, 0);
            if (failed < file.optInt("failures")) {
                failures.put(name, failed + 1);
                send(exchange, 503, "text/plain", "busy");
                return;
            }
        }
        int rate = 22050, samples = rate * file.getInt("seconds");
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(2 * Math.PI * file.getInt("hz") * i / rate) * 16000));
        send(exchange, 200, "audio/wav", wav.array());
    }
}
