// Stand-in for Google's AdMob InterstitialAd: loading fills it at once, and show() opens a plain
// dialog the user closes instead of a full-screen ad.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialAd {

    private final Context context;
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** No ad server to ask: the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // The SDK throws IllegalStateException when loadAd runs before the ad unit id is set; this
        // stub ignores the request and is always loaded.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Opens the placeholder. However it is dismissed, the ad is then no longer loaded and the
     * listener set at that moment (the app sets it right after show()) hears onAdClosed().
     */
    public void show() {
        if (!loaded) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("Anuncio intersticial")
                .setPositiveButton("Cerrar", null)
                .setOnDismissListener(dialog -> {
                    loaded = false;
                    AdListener listener = adListener;
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                })
                .show();
    }
}
