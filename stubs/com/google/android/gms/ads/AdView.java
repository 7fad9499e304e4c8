// Stand-in for Google's AdMob AdView: a banner view that, instead of asking an ad server,
// shows a plain placeholder text saying which kind of request it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad server to ask: the size and unit id are not needed. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Replaces whatever the banner showed with one TextView, black on light grey: "Anuncio no
     * personalizado" when the request carries AdMobAdapter extras with "npa" = "1", "Anuncio" otherwise.
     */
    public void loadAd(AdRequest request) {
        // Unlike the SDK, which throws IllegalStateException when loadAd runs before the ad size
        // and unit id are set, this stub renders whatever request it gets.
        boolean nonPersonalized = false;
        if (request != null) {
            Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
            nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        }
        TextView placeholder = new TextView(getContext());
        placeholder.setText(nonPersonalized ? "Anuncio no personalizado" : "Anuncio");
        placeholder.setGravity(Gravity.CENTER);
        // Its own solid background, so that the text reads on the black viewers as on white screens.
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        removeAllViews();
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
