// Stand-in for Google's AdMob AdSize: the size of a banner, with a simple rule of its own for
// the adaptive banner height instead of the SDK's.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /** 50dp high below 468dp of width, 60dp below 728dp, 90dp from there on. */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int heightDp;
        if (widthDp < 468) {
            heightDp = 50;
        } else if (widthDp < 728) {
            heightDp = 60;
        } else {
            heightDp = 90;
        }
        return new AdSize(heightDp);
    }

    /** The height in dp turned to pixels by the display's density. */
    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(heightDp * density);
    }
}
