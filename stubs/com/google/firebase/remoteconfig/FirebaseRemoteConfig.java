// Stand-in for Firebase Remote Config: the "server" is a local file of key=value lines named by
// the JVM system property remoteconfig.file; without it, fetching fails as if offline.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FirebaseRemoteConfig {

    /** The system property naming the file that stands in for the Remote Config server. */
    private static final String SERVER_FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        // The SDK's getInstance needs an initialized default FirebaseApp and throws
        // IllegalStateException otherwise; this stub builds one on first call with no such check.
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Every fetch reads the server file, so the settings' fetch interval changes nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Replaces the defaults; every value is kept as its String.valueOf. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** The activated value, else the default, else "". */
    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    /** getString(key) as a long, 0 when it does not parse. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Reads the server's values; they take effect only after activate(). */
    public synchronized Task<Void> fetch() {
        // The SDK fetches in the background, but here the file is read on the calling thread and
        // the returned task is already complete.
        String path = System.getProperty(SERVER_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Tasks.forException(new IOException(
                    "Remote Config server unreachable: " + SERVER_FILE_PROPERTY + " is not set"));
        }
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        Map<String, String> result = new HashMap<>();
        for (String key : values.stringPropertyNames()) {
            result.put(key, values.getProperty(key));
        }
        fetched = result;
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values the active ones; false when nothing new was fetched. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }
}
