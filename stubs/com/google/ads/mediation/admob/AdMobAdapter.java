// Stand-in for Google's AdMob mediation adapter: the app only uses this class as the key under
// which an AdRequest carries its AdMob extras (such as "npa" = "1").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
