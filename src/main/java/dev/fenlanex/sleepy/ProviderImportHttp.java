/*
 * Sends authenticated JSON API requests for one account to either the "vk" or "yandex" provider
 * and returns the parsed response, turning each exception into a ProviderImportException with a
 * category code. request checks the provider, the account, any stored retry deadline and the vault
 * token. It then builds a URL from a whitelist of operations and sends a POST form body for vk or
 * a GET with an OAuth header for yandex. It classifies the HTTP status, then any JSON "error"
 * object. Rate-limit outcomes go through limit, which persists a retry deadline computed by
 * retryAt, and credential failures go through expired, which invalidates the token in the vault.
 * The credentials map pins the first token seen per provider for the life of the instance, and the
 * vault is read again after the response so a token that changed mid-request is rejected.
 */
package dev.fenlanex.sleepy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

final class ProviderImportHttp {
    /**
     * Applied separately to connecting and to each read, so a slow server fails after 15 seconds
     * per phase.
     */
    static final int TIMEOUT_MS = 15000;
    /**
     * Upper bound of 8 MiB on the response body; reaching past it aborts the read with a PROVIDER
     * error.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Ceiling for every stored deadline, far below Long.MAX_VALUE so that adding a delay to the
     * current time cannot overflow.
     */
    static final long MAX_DEADLINE = Long.MAX_VALUE >> 10;

    /**
     * read returns the account's current token for a provider; invalidate is called with the exact
     * token that the provider rejected.
     */
    interface Vault { String read(String account, String provider) throws Exception; void invalidate(String account, String provider, String token) throws Exception; }
    /**
     * Stores per account and provider the epoch-millisecond time before which no request may be
     * sent, compared against Clock.now.
     */
    interface Deadlines { long read(String account, String provider); void write(String account, String provider, long deadline) throws Exception; }
    interface Connections { HttpURLConnection open(URL url) throws Exception; }
    interface Clock { long now(); }

    private final String account;
    private final Vault vault;
    private final Deadlines deadlines;
    private final Connections connections;
    private final Clock clock;
    /**
     * First token seen per provider; any later request whose vault token differs fails with AUTH,
     * and entries are never removed.
     */
    private final Map<String, String> credentials = new HashMap<>();

    ProviderImportHttp(
            String account,
            Vault vault,
            Deadlines deadlines,
            Connections connections,
            Clock clock
    ) {
        this.account = account;
        this.vault = vault;
        this.deadlines = deadlines;
        this.connections = connections;
        this.clock = clock;
    }

    /**
     * Turns a Retry-After value into an absolute time in milliseconds, never less than one second
     * after now. For example, "2.5" with now=1000 gives 2500 ms and so returns 3500, and null or
     * blank falls back to 60000 ms.
     */
    static long retryAt(String value, long now) {
        value = value == null ? "" : value.trim();
        long delay = 60000;
        // Only unsigned decimal seconds take this branch; negative numbers or exponents fall
        // through to date parsing and, failing that, keep the default.
        if (value.matches("\\d+(?:\\.\\d+)?")) {
            try {
                // The product is capped at MAX_DEADLINE - now before rounding up to whole
                // milliseconds, so now + delay stays within MAX_DEADLINE.
                delay = new BigDecimal(value)
                    .multiply(new BigDecimal(1000))
                    .min(new BigDecimal(
                        MAX_DEADLINE - now
                    ))
                    .setScale(
                        0,
                        RoundingMode.CEILING
                    )
                    .longValueExact();
            } catch (Exception e) {
                // delay stays safe default
            }
        } else if (!value.isEmpty()) {
            // The three HTTP date forms, tried in order with the first full match winning.
            for (String pattern : new String[]{
                    "EEE, dd MMM yyyy HH:mm:ss zzz",
                    "EEEE, dd-MMM-yy HH:mm:ss zzz",
                    "EEE MMM d HH:mm:ss yyyy"
            }) {
                SimpleDateFormat parser = new SimpleDateFormat(
                    pattern,
                    Locale.US
                );
                // Strict parsing rejects impossible dates such as a day 32 instead of rolling them
                // over.
                parser.setLenient(false);
                parser.setTimeZone(TimeZone.getTimeZone("GMT"));
                ParsePosition position = new ParsePosition(0);
                Date date = parser.parse(value, position);
                // The whole string must be consumed, so trailing text rejects a pattern. A date
                // already in the past gives a negative delay that becomes the one-second minimum
                // below.
                if (date != null && position.getIndex() == value.length()) {
                    delay = date.getTime() - now;
                    break;
                }
            }
        }
        return Math.min(
            MAX_DEADLINE,
            now + Math.max(1000, delay)
        );
    }

    /**
     * Never shortens an existing deadline: with a stored 10000 and a header-derived 5000 it keeps
     * 10000. The deadline is persisted before the exception is returned for the caller to throw.
     */
    private ProviderImportException limit(
            String provider,
            String retryAfter
    ) throws Exception {
        long retry = Math.max(
            deadlines.read(account, provider),
            retryAt(retryAfter, clock.now())
        );
        deadlines.write(account, provider, retry);
        return ProviderImportException.rate(retry);
    }

    /**
     * Invalidates the token that was actually sent, not whatever the vault holds now, and returns
     * an AUTH error.
     */
    private ProviderImportException expired(
            String provider,
            String credential
    ) throws Exception {
        vault.invalidate(account, provider, credential);
        return new ProviderImportException(
            ProviderImportException.AUTH
        );
    }

    JSONObject request(
            String provider,
            String operation,
            String canonical
    ) throws ProviderImportException {
        HttpURLConnection connection = null;
        try {
            // Any other provider fails through invalid(), which yields PROVIDER rather than
            // INVALID.
            if (
                    !provider.equals("vk")
                    && !provider.equals("yandex")
            ) {
                throw invalid();
            }
            // The "guest" account is refused before any deadline or vault lookup.
            if (account.equals("guest")) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            // An unexpired deadline short-circuits before the vault or network is touched, and the
            // exception carries that stored deadline.
            long retry = deadlines.read(account, provider);
            if (retry > clock.now()) {
                throw ProviderImportException.rate(retry);
            }
            String token;
            // Vault failures surface as AUTH, not as the generic PROVIDER error.
            try {
                token = vault.read(account, provider);
            } catch (Exception error) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            if (token == null || token.isEmpty()) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            if (
                    credentials.containsKey(provider)
                    && !credentials.get(provider).equals(token)
            ) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            // Only reached when the map is empty for this provider or already holds the same
            // token.
            credentials.put(provider, token);
            URL url;
            if (provider.equals("vk")) {
                // matches() requires the whole operation to equal one of these four method names.
                // For vk the canonical parameters go in the body, not the URL.
                if (!operation.matches(
                    "(?:users\\.get"
                    + "|audio\\.(?:getPlaylists|get|search))"
                )) throw invalid();
                url = new URL(
                    "https://api.vk.com/method/"
                    + operation
                );
            } else {
                // Whole-path whitelist. The user segment is 1 to 100 characters from a restricted
                // set, and playlists takes either "list" or a numeric id of up to 20 digits.
                if (!operation.matches(
                    "/(?:account/status|search|tracks"
                    + "|users/[A-Za-z0-9_.@-]{1,100}"
                    + "/(?:playlists(?:/list|/\\d{1,20})"
                    + "|likes/tracks))"
                )) throw invalid();
                // canonical is appended unchanged as the query string, and omitted when empty.
                url = new URL(
                    "https://api.music.yandex.net"
                    + operation
                    + (canonical.isEmpty()
                        ? ""
                        : "?" + canonical));
            }
            connection = connections.open(url);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so any 3xx reaches the non-200 check and becomes
            // PROVIDER.
            connection.setInstanceFollowRedirects(false);
            if (provider.equals("vk")) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                );
                // Form body is the canonical parameters, then the API version and the URL-encoded
                // token. For example, canonical "q=x" gives "q=x&v=5.199&access_token=…" and an
                // empty canonical starts directly with "v=".
                byte[] body = (
                        canonical
                        + (canonical.isEmpty() ? "" : "&")
                        + "v=5.199&access_token="
                        + URLEncoder.encode(token, "UTF-8")
                ).getBytes(
                    StandardCharsets.UTF_8
                );
                try (OutputStream output =
                        connection.getOutputStream()) {
                    output.write(body);
                }
            } else {
                connection.setRequestMethod("GET");
                connection.setRequestProperty(
                    "Authorization",
                    "OAuth " + token
                );
            }

            // Sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();
            // Read once here because limit uses it both for HTTP 429 and for rate-limit errors
            // found later in the JSON body.
            String retryAfter = connection.getHeaderField(
                "Retry-After"
            );
            if (code == 429) throw limit(provider, retryAfter);
            if (code == 401) throw expired(provider, token);
            if (code == 403) {
                throw new ProviderImportException(
                    ProviderImportException.FORBIDDEN
                );
            }
            if (code == 404) {
                throw new ProviderImportException(
                    ProviderImportException.NOT_FOUND
                );
            }
            // Every other status, including 3xx and 5xx, maps to PROVIDER.
            if (code != 200) {
                throw new ProviderImportException(
                    ProviderImportException.PROVIDER
                );
            }
            String text;
            try (InputStream input =
                    connection.getInputStream();
                    ByteArrayOutputStream result =
                            new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read;
                        (read = input.read(buffer)) != -1;) {
                    // Checked before writing, so a body of exactly MAX_BYTES is accepted and a
                    // single extra byte rejects it.
                    if (
                        result.size() + read > MAX_BYTES
                    ) {
                        throw invalid();
                    }
                    result.write(buffer, 0, read);
                }
                text = result.toString("UTF-8");
            }
            JSONObject response;
            try {
                // Unparseable JSON is the one case reported as INVALID.
                response = new JSONObject(text);
            } catch (Exception error) {
                throw new ProviderImportException(
                    ProviderImportException.INVALID
                );
            }
            // A 200 response can still carry an error object. If "error" is present but not an
            // object, the result is PROVIDER.
            if (response.has("error")) {
                JSONObject error =
                    response.optJSONObject("error");
                if (error == null) {
                    throw new ProviderImportException(
                        ProviderImportException.PROVIDER
                    );
                }
                if (provider.equals("vk")) {
                    // optInt yields 0 when the code is missing or not numeric, which matches no
                    // branch and ends in PROVIDER.
                    int vkCode =
                        error.optInt("error_code");
                    if (vkCode == 5) {
                        throw expired(provider, token);
                    }
                    if (
                        vkCode == 6
                        || vkCode == 9
                        || vkCode == 29
                    ) {
                        throw limit(provider, retryAfter);
                    }
                    if (
                        vkCode == 7
                        || vkCode == 15
                        || vkCode == 20
                        || vkCode == 21
                        || vkCode == 200
                        || vkCode == 201
                    ) {
                        throw new ProviderImportException(
                            ProviderImportException.FORBIDDEN
                        );
                    }
                    if (vkCode == 104) {
                        throw new ProviderImportException(
                            ProviderImportException.NOT_FOUND
                        );
                    }
                } else {
                    // Lowercased with a locale-independent rule; a missing name becomes "" and
                    // ends in PROVIDER.
                    String name = error.optString("name")
                        .toLowerCase(Locale.ROOT);
                    if (
                        name.equals("unauthorized")
                        || name.equals("session-expired")
                        || name.equals("token-expired")
                    ) {
                        throw expired(provider, token);
                    }
                    if (
                        name.equals("forbidden")
                        || name.equals("permission-denied")
                    ) {
                        throw new ProviderImportException(
                            ProviderImportException.FORBIDDEN
                        );
                    }
                    if (name.equals("not-found")) {
                        throw new ProviderImportException(
                            ProviderImportException.NOT_FOUND
                        );
                    }
                    if (
                        name.equals("too-many-requests")
                        || name.equals("rate-limit-exceeded")
                    ) {
                        throw limit(provider, retryAfter);
                    }
                }
                // Unrecognised error codes or names for either provider fall through to here.
                throw new ProviderImportException(
                    ProviderImportException.PROVIDER
                );
            }
            // The credential must not have changed while the request was running
            String current;
            // A vault failure here is also AUTH, and an otherwise good response is discarded when
            // the token no longer matches.
            try {
                current = vault.read(
                    account,
                    provider
                );
            } catch (Exception error) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            if (!token.equals(current)) {
                throw new ProviderImportException(
                    ProviderImportException.AUTH
                );
            }
            return response;
        } catch (ProviderImportException error) {
            // Rethrown as is so the generic handler below does not rewrap it as PROVIDER.
            throw error;
        } catch (Exception error) {
            // I/O, URL and encoding exceptions all collapse into PROVIDER.
            throw new ProviderImportException(
                ProviderImportException.PROVIDER
            );
        } finally {
            // Runs on every path once a connection was opened, including the early throws after
            // open.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Shared result for rejected providers, rejected operations and oversized bodies; it uses the
     * PROVIDER code, not INVALID.
     */
    private static ProviderImportException invalid() {
        return new ProviderImportException(
            ProviderImportException.PROVIDER
        );
    }
}
