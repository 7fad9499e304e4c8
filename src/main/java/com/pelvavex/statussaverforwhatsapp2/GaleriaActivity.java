/*
 * Shows a swipeable, zoomable gallery of image files whose paths arrive in the launching intent.
 * It opens at a given position and has Save, Share and Repost buttons that act on the page in
 * view. onCreate reads the intent, builds the pager and calls loadAds, which runs initAds to
 * create the banner and interstitial before a load method requests them. Repost sets a static flag
 * that setRepostResult turns into result code 113 when the activity later closes, including by
 * Back. Once the banner exists, it follows the activity through onPause, onResume and onDestroy.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelvavex.statussaverforwhatsapp2.adaptador.GaleriaViewPager;
import com.pelvavex.statussaverforwhatsapp2.helper.Ayudante;
import com.pelvavex.statussaverforwhatsapp2.helper.DepthPageTransformer;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class GaleriaActivity extends AppCompatActivity implements View.OnClickListener {

    private GaleriaViewPager viewPager;
    private GaleriaPagerAdapter pagerAdapter;
    private Ayudante helper;
    DepthPageTransformer pageTransformer;
    RelativeLayout rootLayout;
    /**
     * Start page taken from the "position" extra; it stays 0 when the intent carries no extras.
     */
    int position;
    Bundle extras;
    /**
     * Static, so it outlives this instance; onCreate clears it, so each opening starts with no
     * pending repost result.
     */
    private static boolean repostRequested;
    /**
     * Replaced in onCreate by the "list" extra, which may be null; the adapter then reports zero
     * pages.
     */
    private ArrayList<String> paths = new ArrayList<>();
    Bundle adExtras = new Bundle();
    LinearLayout bannerLayout;
    private AdView adView;
    InterstitialAd interstitialAd;
    private SharedPreferences prefs;
    /**
     * Both stay null without extras; Boolean.parseBoolean(null) is false, so every ad branch is
     * skipped before adsType is read.
     */
    String adsType, adsEnabled;

    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the display width from pixels to density-independent units and truncates, as
        // the adaptive banner expects: 1080 px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBackPressed()
    {
        // setResult reaches the caller only if it runs before the activity finishes, so it comes
        // before super.onBackPressed(), which finishes it.
        setRepostResult();
        super.onBackPressed();
    }

    /**
     * Handles the Save, Share and Repost buttons; any other view id falls through the switch with
     * no effect.
     */
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.buttonSave:
                // Save and Share act on the current page, so with no pages they do nothing.
                if (this.pagerAdapter.getCount() == 0) break;
                // Hands the absolute file of the page in view to the helper, then shows the saved
                // message.
                helper.transferpic(
                        new File(getPath(viewPager.getCurrentItem())).
                                getAbsoluteFile()
                );
                Utilidad.showSnackbar(getApplicationContext(), rootLayout, R.string.picturesaved);
                break;
            case R.id.buttonShare:
                // Same guard as Save, since getPath would otherwise index an empty or null list.
                if (this.pagerAdapter.getCount() == 0) break;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Uri image = FileProvider.getUriForFile(this,
                            "com.pelvavex.statussaverforwhatsapp2.provider",
                            new File(getPath(viewPager.getCurrentItem())));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, image);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser sets no package here, so any app that accepts images can be
                    // picked, unlike shareImage.
                    startActivity(Intent.createChooser(shareIntent , getString(R.string.shareimageto)));
                }
                else {
                    Uri image = Uri.parse("file://" +
                            new File(getPath(viewPager.getCurrentItem())).getAbsolutePath());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, image);
                    startActivity(Intent.createChooser(shareIntent , getString(R.string.shareimageto)));
                }
                break;
            case R.id.buttonRepost:
                // Set before any branch, so the activity reports 113 on closing even when there
                // are no pages.
                repostRequested = true;
                // No pages: finish at once, or after a loaded interstitial is closed. One page:
                // share it, then finish the same way. More pages: share the current page and stay
                // open.
                if (this.pagerAdapter.getCount() != 0)
                {
                    if (this.pagerAdapter.getCount() == 1)
                    {
                        if (viewPager.getCurrentItem() == 0) {

                            if (Boolean.parseBoolean(adsEnabled)) {
                                if (adsType.equals("admob")) {
                                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        // The listener's onAdClosed does the share, result and
                                        // finish, so the activity closes only after the ad is
                                        // dismissed; with no loaded ad the same steps run
                                        // immediately.
                                        interstitialAd.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();
                                                shareImage();
                                                setRepostResult();
                                                finish();
                                            }
                                        });
                                    }
                                    else {
                                        shareImage();
                                        setRepostResult();
                                        finish();
                                    }
                                }
                                else {
                                    // Other ad types show no interstitial here.
                                    shareImage();
                                    setRepostResult();
                                    finish();
                                }
                            }
                            else {
                                shareImage();
                                setRepostResult();
                                finish();
                            }
                        }
                        else {
                            shareImage();
                        }
                    }
                    else {
                        shareImage();
                    }
                }
                else {
                    if (Boolean.parseBoolean(adsEnabled)) {
                        if (adsType.equals("admob")) {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();

                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        setRepostResult();
                                        finish();
                                    }
                                });

                            }
                            else {
                                setRepostResult();
                                finish();
                            }
                        }
                        else {
                            setRepostResult();
                            finish();
                        }
                    }
                    else {
                        setRepostResult();
                        finish();
                    }

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.galeria_imagenes);

        this.helper = new Ayudante(this);


        this.rootLayout = findViewById(R.id.root_image);
        this.viewPager = findViewById(R.id.mypager);

        bannerLayout = findViewById(R.id.linearBanner);

        // Clears the static flag that an earlier instance may have left set.
        repostRequested = false;
        Intent intent = getIntent();
        extras = intent.getExtras();
        if (extras != null) {
            this.position = extras.getInt("position");

            // Defaults apply only when the extras bundle exists but lacks these keys.
            adsType = extras.getString("tipoads", "admob");
            adsEnabled = extras.getString("habilitado", "true");
        }

        this.paths = intent.getStringArrayListExtra("list");

        this.pageTransformer = new DepthPageTransformer();
        // The adapter keeps the same list reference as this.paths, so getPath and the page views
        // index the same entries.
        this.pagerAdapter = new GaleriaPagerAdapter(this, paths);
        this.viewPager.setAdapter(pagerAdapter);
        // ViewPager clamps an out-of-range index to the available pages.
        this.viewPager.setCurrentItem(this.position);
        this.viewPager.setPageTransformer(true, pageTransformer);

        // Must be assigned before loadAds, which reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadAds();
    }

    @Override
    protected void onDestroy()
    {
        if (adView != null) {
            // Removes the banner's children before destroying it, so the ad releases its resources
            // with the activity.
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    /**
     * Synchronized on the activity; it throws for an index outside the list, which is why the
     * callers check the page count first.
     */
    synchronized String getPath(int index) {
        return this.paths.get(index);
    }

    /**
     * Builds each page on demand as a zoomable PhotoView that Glide fills from the file at that
     * index; the view itself serves as the page key.
     */
    class GaleriaPagerAdapter extends PagerAdapter {
        private List<String> paths;
        private Context context;

        GaleriaPagerAdapter(Context context, List<String> paths) {
            this.paths = paths;
            this.context = context;
        }

        public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
            viewGroup.removeView((View) object);
        }

        public int getCount() {
            if (this.paths != null) {
                return this.paths.size();
            }
            return 0;
        }

        @NonNull
        public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
            PhotoView touchView = new PhotoView(this.context);
            touchView.setZoomable(true);
            // Glide loads asynchronously, so the view is added empty and the image appears when
            // decoding finishes.
            Glide.with(this.context).load(new File(this.paths.get(position))).apply(new RequestOptions()).into(touchView);
            viewGroup.addView(touchView);
            return touchView;
        }

        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // reusing the old views.
            return POSITION_NONE;
        }

        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Valid because instantiateItem returns the view it added.
            return view == object;
        }
    }

    // Reports result code 113 to the caller once a repost was requested
    private void setRepostResult() {
        if (repostRequested) {
            setResult(113, new Intent());
        }
    }

    void loadPersonalizedAds() {
        // Must come first: it creates both adView and interstitialAd, which the next lines load.
        initAds();

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        AdRequest requesting = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(requesting);
    }

    void loadNonPersonalizedAds() {
        initAds();
        // The "npa" = "1" network extra for the AdMob adapter requests non-personalized ads; both
        // requests share this bundle.
        adExtras.putString("npa", "1");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, adExtras)
                .build();

        adView.loadAd(adRequest);

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, adExtras)
                .build();

        interstitialAd.loadAd(request);
    }

    /**
     * Same as the Share button, except setPackage limits the chooser to that single app package.
     */
    void shareImage() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri image = FileProvider.getUriForFile(this,
                    "com.pelvavex.statussaverforwhatsapp2.provider",
                    new File(getPath(viewPager.getCurrentItem())));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_STREAM, image);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent , getString(R.string.shareimageto)));
        }
        else {
            Uri image = Uri.parse("file://" +
                    new File(getPath(viewPager.getCurrentItem())).getAbsolutePath());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_STREAM, image);
            startActivity(Intent.createChooser(shareIntent , getString(R.string.shareimageto)));
        }
    }

    /**
     * Creates the ads but loads nothing. The banner goes in at index 0 of the banner layout, and
     * its height is then set in pixels from the adaptive size, using the layout params it gained
     * from addView.
     */
    void initAds() {
        adView = new AdView(this);
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(Utilidad.adBannerId);
        bannerLayout.addView(adView, 0);
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        layoutParams.height = adSize.getHeightInPixels(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Utilidad.adInterstitialId);
    }

    void loadAds() {
        boolean isNetworkAvailable = Utilidad.isNetworkConnected(this);

        // Ads load only with a network connection and ads enabled, and only for the "admob" type.
        if (isNetworkAvailable && Boolean.parseBoolean(adsEnabled)) {
            if (adsType.equals("admob")) {
                try {
                    boolean existsGdpr = prefs.getBoolean("estaEnEea", false);
                    boolean personalizedAds =prefs.getBoolean("PERSONALIZED", false);
                    boolean nonPersonalizedAds = prefs.getBoolean("NON_PERSONALIZED", false);

                    // EEA plus a stored non-personalized choice gives non-personalized ads. EEA
                    // with a personalized choice, no stored choice, or outside the EEA gives
                    // personalized ads.
                    if (existsGdpr && nonPersonalizedAds){
                        System.out.println("Marlow--> esta en eu y es no personalizado");
                        loadNonPersonalizedAds();

                    }else if (existsGdpr && personalizedAds) {
                        System.out.println("Marlow--> esta en eu y es personalizado");
                        loadPersonalizedAds();

                    }else {
                        System.out.println("Marlow--> No esta en eu y es personalizado");
                        loadPersonalizedAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else {
            // No network or ads disabled: no ad is requested.
            bannerLayout.removeView(adView);
        }

    }
}
