/*
 * Serves the page's provider actions for one account. Tokens and back-off deadlines live in two
 * private SharedPreferences files and are handed to a ProviderImportHttp through its Vault and
 * Deadlines callbacks. A ProviderImporter sits on top and sees only that HTTP layer's request
 * method. action maps each action name to capabilities, playlist listing, track listing or token
 * storage, then converts the JSONObject result for the Capacitor bridge. Every write uses commit,
 * so the change is on disk before the call returns.
 */
package dev.fenlanex.sleepy;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The page's VK and Yandex Music import for one account scope. Tokens and back-off deadlines are
 * kept on the device per account and provider.
 */
final class MobileProviders {
    private final SharedPreferences tokens;
    private final SharedPreferences deadlines;
    private final String account;
    private final ProviderImporter importer;

    MobileProviders(Context context, String account) {
        this.account = account;
        tokens = context.getSharedPreferences("sleepy-provider-tokens", Context.MODE_PRIVATE);
        deadlines = context.getSharedPreferences("sleepy-provider-deadlines", Context.MODE_PRIVATE);
        // The connection factory and the clock are parameters of ProviderImportHttp;
        // ImportRulesTest builds the same class with fake ones.
        ProviderImportHttp http = new ProviderImportHttp(account, new ProviderImportHttp.Vault() {
            @Override public String read(String owner, String provider) {
                return tokens.getString(key(owner, provider), null);
            }

            @Override public void invalidate(String owner, String provider, String token) {
                // A newer token stored meanwhile stays.
                if (token.equals(read(owner, provider))) tokens.edit().remove(key(owner, provider)).commit();
            }
        }, new ProviderImportHttp.Deadlines() {
            @Override public long read(String owner, String provider) {
                // Returns 0 when nothing is stored, which is earlier than any current time.
                return deadlines.getLong(key(owner, provider), 0L);
            }

            @Override public void write(String owner, String provider, long deadline) {
                deadlines.edit().putLong(key(owner, provider), deadline).commit();
            }
        }, url -> (HttpURLConnection) url.openConnection(), System::currentTimeMillis);
        // The importer reaches tokens and deadlines only through http.request.
        importer = new ProviderImporter(http::request);
    }

    private static String key(String owner, String provider) {
        // The key is the provider, then the owner, in the same shape in both files. For example,
        // provider vk and owner x give "vk:x", so connect writes exactly the entry the Vault later
        // reads.
        return provider + ":" + owner;
    }

    JSObject action(String provider, String action, JSObject data) throws Exception {
        JSONObject result = switch (action) {
            case "capabilities" -> ProviderImporter.capabilities(provider);
            // The page token goes on raw: absent or null is the first page, ProviderImporter checks the rest.
            case "listPlaylists" -> importer.list(provider, data.opt("pageToken"));
            case "getPlaylistTracks" -> importer.tracks(provider, data.getString("playlistId", ""), data.opt("pageToken"));
            case "connect" -> {
                // The result is discarded; the call matters only for what it throws for this
                // provider name.
                ProviderImporter.capabilities(provider);
                String token = data.getString("token", "");
                // An empty token signs the account out of the provider.
                if (token.isEmpty()) tokens.edit().remove(key(account, provider)).commit();
                else tokens.edit().putString(key(account, provider), token).commit();
                yield new JSONObject().put("connected", !token.isEmpty());
            }
            // NetworkTest sees this as SLEEPY_IMPORT_PROVIDER_ERROR, for example for the action
            // "delete".
            default -> throw new ProviderImportException(ProviderImportException.PROVIDER);
        };
        return JSObject.fromJSONObject(result);
    }
}
