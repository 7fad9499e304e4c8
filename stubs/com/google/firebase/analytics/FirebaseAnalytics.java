// Stand-in for Firebase Analytics: instead of sending events to Google, it writes each event and
// its parameters to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs e.g. "Fetch_Exitoso {Fetch_exitoso=Exitoso}". */
    @SuppressWarnings("deprecation") // Bundle.get(String) is the plain way to read any value
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    line.append(", ");
                }
                line.append(key).append('=').append(params.get(key));
                first = false;
            }
        }
        line.append('}');
        Log.i(TAG, line.toString());
    }
}
