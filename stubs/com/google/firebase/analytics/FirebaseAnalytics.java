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

    /** Logs e.g. "Fetch_Exitoso Bundle[{Fetch_exitoso=Exitoso}]". */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
