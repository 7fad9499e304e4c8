/*
 * Shows the saved statuses of one of several app variants in two tabs, pictures and videos, each a
 * FragmentoBase pointed at the same status folder. onCreate maps the "estado" extra to a variant
 * and builds the folder path from the chosen storage root. It must create both fragments before
 * setupViewPager adds them and before the page listener touches them. A static field exposes the
 * activity created or resumed last. When the "habilitado" extra parses as true, setupAds adds and
 * loads one banner, which then follows the lifecycle callbacks.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.pelvavex.statussaverforwhatsapp2.adaptador.MediaAdapter;
import com.pelvavex.statussaverforwhatsapp2.q.TabPagerAdapter;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

public class MasEstados extends AppCompatActivity {
    Toolbar toolbar;
    LinearLayout bannerLayout;
    TabLayout tabLayout;
    /**
     * From the "select_sdcard" preference; false, the default, selects internal storage.
     */
    private boolean useSdCard;
    private SharedPreferences prefs;
    String appKey;
    Bundle adExtras = new Bundle();
    /**
     * Only one of the two roots is set, depending on useSdCard; statusesPath is what the fragments
     * receive.
     */
    String statusesPath, sdcardRoot = null, internalRoot = null,  adsEnabled;
    ViewPager viewPager;
    private FragmentoBase imagesFragment;
    private FragmentoBase videosFragment;
    /**
     * Set in onCreate and again in onResume, so it holds the activity created or resumed last.
     */
    private static MasEstados instance = null;
    private AdView adView;

    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in density-independent units, truncated: 720 px at density 2.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static MasEstados getInstance()
    {
        return instance;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.mas_estados);
        toolbar = findViewById(R.id.toolbar2);
        bannerLayout = findViewById(R.id.linearBanner);
        tabLayout = findViewById(R.id.mTabs);
        viewPager = findViewById(R.id.mViewPager);

        setSupportActionBar(toolbar);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.useSdCard = this.prefs.getBoolean("select_sdcard", false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras, appKey and adsEnabled stay null, so no title or folder is set and no
        // banner is built.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            appKey = extra.getString("estado");
            adsEnabled = extra.getString("habilitado", "true");
        }
        // Logs "null" when the activity starts without extras, and then no banner is set up.
        Log.i("Anuncios Mas ", String.valueOf(adsEnabled));


        // The key first picks a number, then the number picks title and folder. An unrecognized
        // key keeps -1, matches no case, and statusesPath stays null.
        if (appKey != null) {
            int variant = -1;
            switch (appKey) {
                case "Wbuss":
                    variant = 0;
                    break;
                case "GBwass":
                    variant = 1;
                    break;
                case "Wplus":
                    variant = 2;
                    break;
                case "psLite":
                    variant = 3;
                    break;
                case "pso":
                    variant = 4;
                    break;
            }
            switch (variant) {
                case 0: {
                    getSupportActionBar().setTitle(getString(R.string.wb_name));
                    if (useSdCard) {
                        // Every case follows this pattern: the root comes from
                        // Utilidad.getStoragePath, with true for the SD card and false for
                        // internal storage, and only the variant's folder below it changes.
                        sdcardRoot = Utilidad.getStoragePath(this, true);
                        statusesPath = sdcardRoot + "/WhatsApp Business/Media/.Statuses";
                        System.out.println("Marlow --> Es Verdad");
                    } else {
                        internalRoot = Utilidad.getStoragePath(this, false);
                        statusesPath = internalRoot + "/WhatsApp Business/Media/.Statuses";
                        System.out.println("Marlow --> Es Falso");
                    }
                    break;
                } case 1: {
                    getSupportActionBar().setTitle(getString(R.string.gb_name));
                    if (useSdCard) {
                        sdcardRoot = Utilidad.getStoragePath(this, true);
                        statusesPath = sdcardRoot + "/GBWhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Verdad");
                    } else {
                        internalRoot = Utilidad.getStoragePath(this, false);
                        statusesPath = internalRoot + "/GBWhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Falso");
                    }
                    break;

                } case 2: {
                    getSupportActionBar().setTitle(getString(R.string.wplus_name));
                    if (useSdCard) {
                        sdcardRoot = Utilidad.getStoragePath(this, true);
                        statusesPath = sdcardRoot + "/WhatsApp Plus/Media/.Statuses";
                        System.out.println("Marlow --> Es Verdad");
                    } else {
                        internalRoot = Utilidad.getStoragePath(this, false);
                        statusesPath = internalRoot + "/WhatsApp Plus/Media/.Statuses";
                        System.out.println("Marlow --> Es Falso");
                    }
                    break;
                } case 3:{
                    getSupportActionBar().setTitle(getString(R.string.psLite));
                    if (useSdCard) {
                        sdcardRoot = Utilidad.getStoragePath(this, true);
                        // Cases 3 and 4 place the app folder under an extra numbered subfolder
                        // ("/0/") of their own directory.
                        statusesPath = sdcardRoot + "/parallel_lite/0/WhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Verdad");
                    } else {
                        internalRoot = Utilidad.getStoragePath(this, false);
                        statusesPath = internalRoot + "/parallel_lite/0/WhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Falso");
                    }
                    break;
                }case 4: {
                    getSupportActionBar().setTitle(getString(R.string.pso));
                    if (useSdCard) {
                        sdcardRoot = Utilidad.getStoragePath(this, true);
                        statusesPath = sdcardRoot + "/parallel_intl/0/WhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Verdad");
                    } else {
                        internalRoot = Utilidad.getStoragePath(this, false);
                        statusesPath = internalRoot + "/parallel_intl/0/WhatsApp/Media/.Statuses";
                        System.out.println("Marlow --> Es Falso");
                    }
                    break;
                }
            }
        }

        // Must run before setupViewPager and the scroll listener, both of which use the two
        // fragment fields.
        this.createFragments(statusesPath);

        setupViewPager(viewPager);
        // Tab titles come from the adapter's page titles, in the order the fragments were added.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {}

            // Any open selection mode is closed as soon as the pages move
            public void onPageScrolled(int page, float offset, int offsetPixels) {
                // Any scroll, even a small drag, ends an open selection in either tab.
                if (imagesFragment.actionMode != null) {
                    imagesFragment.actionMode.finish();
                }
                if (videosFragment.actionMode != null) {
                    videosFragment.actionMode.finish();
                }
            }

            public void onPageSelected(int page) {
            }
        });

        // parseBoolean(null) is false, so a missing extra means no banner.
        if (Boolean.parseBoolean(adsEnabled)) {
            setupAds();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items of its own.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity. Every item returns true, so none reaches the superclass
        // handler.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Refreshed on resume, so getInstance returns the activity now in front.
        instance = this;
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }


    private void setupViewPager(ViewPager viewPager) {
        // With this behavior only the visible tab's fragment is resumed; the other stays at
        // STARTED.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Insertion order sets the tab index: 0 is pictures, 1 is videos.
        adapter.addFragment(this.imagesFragment, getString(R.string.pictures));
        adapter.addFragment(this.videosFragment, getString(R.string.videos));
        viewPager.setAdapter(adapter);
    }

    private void createFragments(String folderPath) {
        // The two fragments differ only in media type; both get this activity, its simple name as
        // parent and the same folder.
        this.imagesFragment = new FragmentoBase();
        this.videosFragment = new FragmentoBase();
        this.imagesFragment.setActivity(this);
        this.imagesFragment.setParentName(MasEstados.class.getSimpleName());
        this.imagesFragment.setFolderPath(folderPath);
        this.imagesFragment.setMediaType(MediaAdapter.ViewType.IMAGE);
        this.videosFragment.setActivity(this);
        this.videosFragment.setParentName(MasEstados.class.getSimpleName());
        this.videosFragment.setFolderPath(folderPath);
        this.videosFragment.setMediaType(MediaAdapter.ViewType.VIDEO);
    }

    /**
     * Builds the banner, inserts it at index 0 of the banner layout, sizes its height to the
     * adaptive size in pixels and loads it: non-personalized only inside the EEA with that choice
     * stored, as in the viewers.
     */
    void setupAds() {
        adView = new AdView(this);
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(Utilidad.adBannerId);
        bannerLayout.addView(adView, 0);
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        layoutParams.height = adSize.getHeightInPixels(this);
        // adExtras is a field, and setupAds runs once per onCreate, so the flag is added at most
        // once per instance.
        if (prefs.getBoolean("estaEnEea", false) && prefs.getBoolean("NON_PERSONALIZED", false)) {
            adExtras.putString("npa", "1");
        }
        adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).build());
    }
}
