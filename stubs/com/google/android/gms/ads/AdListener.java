// Stand-in for Google's AdMob AdListener: callbacks of an ad; only the one the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when the user closes a full-screen ad. */
    public void onAdClosed() {
    }
}
