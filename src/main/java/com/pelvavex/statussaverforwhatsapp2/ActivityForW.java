/*
 * Runs the main screen: two tabbed FragmentoBase pages, one for images and one for videos, both
 * reading one statuses folder on internal or SD-card storage. A navigation drawer opens MasEstados
 * with a per-variant "estado" value, and an options menu handles rating, sharing and settings.
 * Firebase Remote Config supplies the ad on/off switch, the ad type and the latest published
 * version code. onCreate sets the defaults, checks for an update before and after a fetch, and
 * builds the ad views. Five seconds later it asks the consent SDK for the user's status, which
 * decides between personalized and non-personalized ad requests.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelvavex.statussaverforwhatsapp2.adaptador.MediaAdapter;
import com.pelvavex.statussaverforwhatsapp2.q.TabPagerAdapter;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Implements the drawer listener itself, so onNavigationItemSelected receives every drawer tap
 * once setNavigationItemSelectedListener(this) runs in onCreate.
 */
public class ActivityForW extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in setupFragments; the page listener and setupViewPager dereference both, so
     * setupFragments has to run first.
     */
    public FragmentoBase picturesFragment;
    public FragmentoBase videosFragment;

    private static final String TAG = ActivityForW.class.getSimpleName();

    public FirebaseAnalytics firebaseAnalytics;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Remote Config keys; the same strings are the keys of remoteDefaults, so a missing remote
     * value falls back to the local default.
     */
    public String adsTypeKey = "ads_type";
    public String enableAdsKey = "enable_ads";
    public String latestAppKey = "latest_app";
    /**
     * Sent as the parameter value of the analytics event logged after each fetch attempt.
     */
    String failedValue = "Fallido";
    String successValue = "Exitoso";
    /**
     * Minimum seconds between real fetches: 18000 s is five hours, and calls within that window
     * are answered from the cached values.
     */
    long fetchInterval = 18000L;
    private boolean storagePermissionPending = false;
    private String sdcardPath = null;
    private String internalPath = null;
    /**
     * Filled with npa=1 in onCreate and attached through AdMobAdapter to every non-personalized
     * request.
     */
    Bundle extras = new Bundle();
    /**
     * Kept so onDestroy can cancel the one-time device dialog if it is still on screen.
     */
    private AlertDialog dialog;
    /**
     * Kept so displayCurrentData, which runs twice per fetch, does not stack a second update
     * prompt on top of one still showing.
     */
    private AlertDialog updateDialog;

    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TabPagerAdapter pagerAdapter;
    HashMap<String, Object> remoteDefaults;

    SharedPreferences preferences;

    /**
     * Read from the select_sdcard preference in setupFragments; it picks the storage root for both
     * tabs.
     */
    private boolean sdcardSelected;

    AdView adView;
    LinearLayout bannerContainer;
    /**
     * Static reference set in onCreate and again in onResume, so getInstance returns the most
     * recently created or resumed instance.
     */
    public static ActivityForW instance;
    InterstitialAd interstitialAd;

    ConsentForm consentForm;
    ConsentInformation consentInformation;

    /**
     * Kept so shrinkers do not remove it; its result feeds both the latest_app default and the
     * update comparison.
     */
    @Keep
    private int getCurrentVersionCode() {
        try {
            // From API 28 the version code is a long, and the cast keeps only its low 32 bits for
            // comparison with the int read from Remote Config.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) this.getPackageManager().getPackageInfo(this.getPackageName(), 0).getLongVersionCode();
            } else {
                return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup throws; displayCurrentData then treats any
        // non-negative remote value as newer.
        return -1;
    }

    /**
     * Sends plain, personalized requests for the banner and the interstitial, but only when a
     * network is present and getAdsHabilitado parses as true. Boolean.parseBoolean accepts "true"
     * in any case and nothing else. Ad types other than "admob" only log. Exceptions are printed
     * and swallowed, so a failed setup leaves the screen without ads.
     */
    private void loadPersonalizedAds() {
        if (Utilidad.isNetworkConnected(this) && Boolean.parseBoolean(getAdsHabilitado())) {
            if (getTipoAds().equals("admob")) {
                try {
                    // Ads may have been off when the activity was created, so no views exist yet.
                    if (adView == null) setupAds();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    AdRequest interstitialRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(interstitialRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getTipoAds().equals("facebook")) {
                try {
                    Log.i("", "NothingToDo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With ads off or no network, the banner view is taken out of its container, so no
            // empty ad slot takes up space.
            bannerContainer.removeView(adView);
        }
    }

    /**
     * Builds the adaptive banner at index 0 of bannerContainer and an interstitial with its unit
     * id, under the same network, switch and type checks as the load methods. It creates views but
     * loads nothing; loadPersonalizedAds and loadNonPersonalizedAds issue the requests later.
     */
    private void setupAds() {
        if (Utilidad.isNetworkConnected(this) && Boolean.parseBoolean(getAdsHabilitado())) {
            if (getTipoAds().equals("admob")) {
                try {
                    adView = new AdView(this);
                    AdSize adSize = getAdSize();
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(Utilidad.adBannerId);
                    bannerContainer.addView(adView, 0);
                    // The layout params exist only after addView, so the height is fixed here to
                    // the adaptive size's pixel height.
                    adView.getLayoutParams().height = adSize.getHeightInPixels(this);
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId(Utilidad.adInterstitialId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (getTipoAds().equals("facebook")) {
                try {
                    Log.i("", "NothingToDo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            bannerContainer.removeView(adView);
        }

    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Converts the screen width from pixels to dp, the unit the adaptive banner API expects.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Example: 1080 px at density 2.625 gives 411.43, truncated to a width of 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static ActivityForW getInstance() {
        return instance;
    }

    /**
     * Reads the elsamsung flag and sets it on the first call, so the method returns true once per
     * install and false afterward. The flag is written before any dialog is shown, so a dialog
     * skipped because the activity was finishing is not retried later.
     */
    private boolean checkFirstSamsungLaunch() {
        boolean firstLaunch = preferences.getBoolean("elsamsung", false);
        if (!firstLaunch) {
            // Remember that the Samsung dialog has been shown once
            preferences.edit().putBoolean("elsamsung", true).apply();
        }
        // True only the first time, when the dialog should be shown
        return !firstLaunch;
    }

    /**
     * Runs from a handler seven seconds after onCreate, on devices that Utilidad.isSamsungDevice
     * reports, and shows the es_samsung layout at most once.
     */
    private void showSamsungDialog() {

        if (checkFirstSamsungLaunch()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = View.inflate(this, R.layout.es_samsung, null);

            builder.setView(dialogView);
            // A null listener is enough: the positive button just dismisses, and the cancelable
            // flag being false makes it the only way out.
            builder.setPositiveButton("OK", null);
            builder.setCancelable(false);

            dialog = builder.create();
            // The delayed callback can arrive after the activity has begun finishing; showing a
            // dialog then would fail because its window is closing.
            if (!isFinishing())
                dialog.show();
        }
    }

    /**
     * Same flow as loadPersonalizedAds, except that both requests carry the extras bundle. Its
     * npa=1 entry is how the Mobile Ads SDK is told to serve non-personalized ads.
     */
    private void loadNonPersonalizedAds() {
        if (Utilidad.isNetworkConnected(this) && Boolean.parseBoolean(getAdsHabilitado())) {
            if (getTipoAds().equals("admob")) {
                try {
                    if (adView == null) setupAds();
                    // The extras bundle is shared, not copied per request, so the npa value set in
                    // onCreate applies to each request built here.
                    AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(
                            AdMobAdapter.class, extras).build();
                    adView.loadAd(adRequest);
                    System.out.println("Ads No Personalizado");
                    AdRequest interstitialRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                    interstitialAd.loadAd(interstitialRequest);
                    System.out.println("Ads request url --> " + interstitialRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getTipoAds().equals("facebook")) {
                try {
                    Log.i("", "NothingToDo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            bannerContainer.removeView(adView);
        }
    }


    /**
     * Builds a consent form that offers both the personalized and non-personalized options, then
     * starts an asynchronous load. The form is shown from onConsentFormLoaded, so it never appears
     * before its content is ready. The choice made in it comes back through onConsentFormClosed.
     */
    private void requestConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://studio.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Called only from requestConsentInfo when the status is UNKNOWN and the location is in
        // the EEA or unknown.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(TAG, "Requesting Consent: onConsentFormLoaded");
                        showConsentForm();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(TAG, "Requesting Consent: onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(TAG, "Requesting Consent: onConsentFormClosed");
                        // When the user picks the ad-free option, nothing is loaded and the banner
                        // stays empty for this activity.
                        if (userPrefersAdFree) {
                            Log.d(TAG, "Requesting Consent: User prefers AdFree");

                        } else {
                            Log.d(TAG, "Requesting Consent: Requesting consent again");

                            // The status from the form picks the request type; UNKNOWN is served
                            // like NON_PERSONALIZED.
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    loadPersonalizedAds();

                                    break;
                                case NON_PERSONALIZED:
                                    loadNonPersonalizedAds();

                                    break;
                                // Treating an undecided status as non-personalized means
                                // personalized ads go out only after an explicit PERSONALIZED
                                // answer.
                                case UNKNOWN:
                                    loadNonPersonalizedAds();

                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(TAG, "Requesting Consent: onConsentFormError. Error - " + errorDescription);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();

    }

    /**
     * Displays the loaded consent form unless the activity is finishing; a null form only logs.
     */
    private void showConsentForm() {
        if (consentForm == null) {
            Log.d(TAG, "Consent form is null");
        }
        if (consentForm != null) {
            Log.d(TAG, "Showing consent form");
            if (!isFinishing())
                consentForm.show();

        } else
            Log.d(TAG, "Not Showing consent form");

    }

    /**
     * Shows an update prompt when the version code published in Remote Config is higher than the
     * installed one; otherwise it only logs.
     */
    @Keep
    public void displayCurrentData() {
       // latest_app defaults to the installed version code, so until a fetched value is activated
       // the two are equal and no prompt appears.
       int latestAppVersion = (int) remoteConfig.getLong(latestAppKey);
        // If getCurrentVersionCode fails it returns -1, so any fetched value of 0 or more shows
        // the dialog. With latest_app 15 and installed 14, the dialog is shown. At 14 or lower, it
        // is not. A dialog still open from the check before the fetch is not shown a second time.
        if (latestAppVersion > getCurrentVersionCode() && (updateDialog == null || !updateDialog.isShowing())) {
            // The OK button opens the store listing in its own document task without history;
            // Cancel just cancels the dialog.
            updateDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Por favor actualice la app")
                    .setMessage("Hay una nueva version disponible en play store")
                    .setPositiveButton("OK", (dialog, which) -> {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21, so older versions get
                        // only the other two flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        } else {
                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        }
                        // If no app handles market: URIs, the same listing is opened through its
                        // https address instead.
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel())
                    .show();
        } else {
            Log.i("AppUpdated", "La app esta actualizada");
        }
    }

    @Keep
    public void fetchRemoteConfig() {
       displayCurrentData();
        // fetch uses the minimum interval set in onCreate, so repeated launches within five hours
        // do not reach the server.
        remoteConfig.fetch().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                Log.i("RemoteConfig", "Fetch Exitoso");
                if (successValue != null) {
                    Bundle params = new Bundle();
                    params.putString("Fetch_exitoso", successValue);
                    firebaseAnalytics.logEvent("Fetch_Exitoso", params);
                }
                // Fetched values take effect only after activate; until then the getters keep
                // returning the previous or default values.
                remoteConfig.activate();
            } else {
                Log.i("RemoteConfig", "Fetch Failed");
                if (failedValue != null) {
                    Bundle params = new Bundle();
                    params.putString("Fetch_fallido", failedValue);
                    firebaseAnalytics.logEvent("Fetch_Fallido", params);
                }
            }
            displayCurrentData();
        });
    }

    /**
     * Returns the enable_ads value as a string and falls back to "true" when Remote Config has
     * nothing for the key. Callers parse it with Boolean.parseBoolean, and it is passed on to
     * MasEstados as the "habilitado" extra.
     */
    @Keep
    public String getAdsHabilitado() {
        if (remoteConfig.getString(enableAdsKey).isEmpty()) {
            return "true";
        }
        return remoteConfig.getString(enableAdsKey);
    }

    /**
     * Returns the ads_type value, or "admob" when it is empty; callers compare it with
     * case-sensitive equals.
     */
    @Keep
    public String getTipoAds() {
        if (remoteConfig.getString(adsTypeKey).isEmpty()) {
            return "admob";
        }
        return remoteConfig.getString(adsTypeKey);
    }

    /**
     * Creates the two tab fragments, gives each this activity and its media type, and points both
     * at the same statuses folder. Only the media type tells the two tabs apart.
     */
    public void setupFragments() {
        this.picturesFragment = new FragmentoBase();
        this.videosFragment = new FragmentoBase();

        this.picturesFragment.setActivity(this);
        this.videosFragment.setActivity(this);

        this.picturesFragment.setMediaType(MediaAdapter.ViewType.IMAGE);
        this.videosFragment.setMediaType(MediaAdapter.ViewType.VIDEO);


        // Also fills the preferences field that checkFirstSamsungLaunch and requestConsentInfo
        // use. onCreate calls this before posting those delayed tasks, so the field is set by the
        // time they run.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sdcardSelected =  preferences.getBoolean("select_sdcard", false);


        // The same relative statuses path is appended to whichever root Utilidad.getStoragePath
        // returns for the chosen storage.
        if (sdcardSelected) {
            sdcardPath = Utilidad.getStoragePath(this, true);
            this.picturesFragment.setFolderPath(sdcardPath + "/Whatsapp/Media/.Statuses");
            this.videosFragment.setFolderPath(sdcardPath + "/Whatsapp/Media/.Statuses");
        } else {
            internalPath = Utilidad.getStoragePath(this, false);
            this.picturesFragment.setFolderPath(internalPath + "/Whatsapp/Media/.Statuses");
            this.videosFragment.setFolderPath(internalPath + "/Whatsapp/Media/.Statuses");
        }
    }

    /**
     * Back first closes an open drawer; only a back press with the drawer closed reaches the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. Fragments are created before the pager and the page listener use them.
     * remoteConfig is assigned before setupAds, because setupAds reads it through getAdsHabilitado
     * and getTipoAds. The defaults are set asynchronously, so setupAds may still see empty values
     * and use the getters' fallbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.nav_view);
        bannerContainer = findViewById(R.id.linearBanner);
        consentInformation = ConsentInformation.getInstance(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.w_name));
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Marks the shared extras for non-personalized serving before any delayed consent callback
        // can build a request with them.
        extras.putString("npa", "1");
        setupFragments();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Fills the adapter with the two fragments, and setupWithViewPager then builds one tab per
        // page from the adapter's titles.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        navigationView.setNavigationItemSelectedListener(this);

        // When we are in actionMode, we got to finish it before leaving current viewPager to the other
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (picturesFragment.actionMode != null) {
                    picturesFragment.actionMode.finish();
                }
                if (videosFragment.actionMode != null) {
                    videosFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Show the dialog for Samsung devices after a delay
        if (Utilidad.isSamsungDevice()) {
            // Posted on the main looper so the dialog is built on the UI thread, seven seconds
            // after creation.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::showSamsungDialog, 7000);
        }

        // The interval, defaults and fetch are set up in that order so that the first
        // fetchRemoteConfig already respects the five-hour limit.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(fetchInterval);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        remoteDefaults = new HashMap<>();
        remoteDefaults.put(adsTypeKey, "admob");
        remoteDefaults.put(enableAdsKey, "true");
        // The installed version code as the default keeps the update prompt hidden until a fetched
        // latest_app is higher.
        remoteDefaults.put(latestAppKey, getCurrentVersionCode());
        remoteConfig.setDefaultsAsync(remoteDefaults);
        fetchRemoteConfig();


        // Creates the ad views now, but requests are sent only once the consent status arrives.
        setupAds();
        if (Utilidad.isNetworkConnected(this)) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Consent is requested only if a network is present at creation; otherwise this
            // instance never loads ads.
            handler.postDelayed(this::requestConsentInfo, 5000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Releases the banner's resources and closes the one-time dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        super.onDestroy();
    }

    /**
     * Each drawer entry opens MasEstados with its own "estado" value, plus the current ad type and
     * enable string, so that screen follows the same remote settings. Ids that match no entry just
     * close the drawer, and returning true marks the tap as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The five branches differ only in the "estado" value; "pso" is put after the ad extras,
        // which makes no difference to the intent.
        if (id == R.id.bussines_status) {
            Intent myIntent = new Intent(ActivityForW.this, MasEstados.class);
            myIntent.putExtra("estado", "Wbuss");
            myIntent.putExtra("tipoads", getTipoAds());
            myIntent.putExtra("habilitado", getAdsHabilitado());
            ActivityForW.this.startActivity(myIntent);
        } else if (id == R.id.gb_status) {
            Intent myIntent = new Intent(ActivityForW.this, MasEstados.class);
            myIntent.putExtra("estado", "GBwass");
            myIntent.putExtra("tipoads", getTipoAds());
            myIntent.putExtra("habilitado", getAdsHabilitado());
            ActivityForW.this.startActivity(myIntent);
        } else if (id == R.id.wplus_status) {
            Intent myIntent = new Intent(ActivityForW.this, MasEstados.class);
            myIntent.putExtra("estado", "Wplus");
            myIntent.putExtra("tipoads", getTipoAds());
            myIntent.putExtra("habilitado", getAdsHabilitado());
            ActivityForW.this.startActivity(myIntent);
        } else if (id == R.id.psLite_status) {
            Intent myIntent = new Intent(ActivityForW.this, MasEstados.class);
            myIntent.putExtra("estado", "psLite");
            myIntent.putExtra("tipoads", getTipoAds());
            myIntent.putExtra("habilitado", getAdsHabilitado());
            ActivityForW.this.startActivity(myIntent);
        } else if (id == R.id.ps_status) {
            Intent myIntent = new Intent(ActivityForW.this, MasEstados.class);
            myIntent.putExtra("tipoads", getTipoAds());
            myIntent.putExtra("habilitado", getAdsHabilitado());
            myIntent.putExtra("estado", "pso");
            ActivityForW.this.startActivity(myIntent);
        }
        // The drawer closes after every selection, including ids that match no branch.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles three menu ids. Rate opens a confirm dialog that leads to the store listing with the
     * same market-then-https fallback as the update prompt. Share and settings show a loaded
     * interstitial first when admob ads are enabled, and go straight to their action otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true right after showing the dialog so the superclass does not also handle the
        // item.
        if (id == R.id.menu_rate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialogtitle)
                    .setMessage(R.string.dialogmessage)
                    .setPositiveButton(R.string.buttonyes, (dialog, which) -> {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        } else {
                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        }
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton(R.string.buttonno, (dialog, which) -> {
                        dialog.dismiss();
                    });

            builder.show();

            return true;
        }
        // The share sheet opens at once unless ads are on, the type is admob and an interstitial
        // is already loaded; in that case it opens when the ad is closed.
        if (id == R.id.menu_share) {

            if (Boolean.parseBoolean(getAdsHabilitado())) {
                if (getTipoAds().equals("admob")) {
                    // Show the interstitial first if it is ready, then share
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                shareApp();
                            }
                        });
                    } else {
                        shareApp();
                    }
                } else {
                    shareApp();
                }
            } else {
                shareApp();
            }
            return true;
        }

        // Same gating as share, but its action starts SettingsActivity.
        if (id == R.id.menu_settings) {
            if (Boolean.parseBoolean(getAdsHabilitado())) {
                if (getTipoAds().equals("admob")) {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                openSettings(); // call next activity.
                            }
                        });
                    } else {
                        openSettings();
                        return true;
                    }
                } else {
                    openSettings();
                }
            } else {
                openSettings();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the banner before the superclass pause, so it stops refreshing while the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Runs onStoragePermissionGranted only if storagePermissionPending is true and write access to
     * external storage is granted after the resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (storagePermissionPending && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            onStoragePermissionGranted();
    }

    /**
     * Resets the static instance and refreshes the pager each time the screen comes back, then
     * resumes the banner if one exists.
     */
    @Override
    protected void onResume() {
        instance = this;
        // notifyDataSetChanged makes the pager re-query its adapter; the null check covers a
        // resume before an adapter is set.
        if (viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();

        if (adView != null) {
            adView.resume();
        }


        super.onResume();
    }

    private void onStoragePermissionGranted() {

    }

    /**
     * Registers pictures as page 0 and videos as page 1, and that order sets the tab order.
     */
    private void setupViewPager(ViewPager viewPager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed;
        // the other stays at most started.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(picturesFragment, getString(R.string.pictures));
        pagerAdapter.addFragment(videosFragment, getString(R.string.videos));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Sends a plain-text message whose body is this app's store link, through a chooser so the
     * user picks the target app each time.
     */
    void shareApp() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
        share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, getString(R.string.sharechooser)));

    }

    /**
     * Asks the consent SDK for the stored status and starts the matching ad load. PERSONALIZED and
     * NON_PERSONALIZED set their preference flags and load directly. UNKNOWN opens the form inside
     * the EEA or unknown locations, and is served as personalized elsewhere. A failed update is
     * ignored, so no ads load for this instance.
     */
    public void requestConsentInfo() {
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                switch (consentStatus) {
                    // Each case writes its flag with a separate apply; apply commits
                    // asynchronously, so the values are not on disk yet when the load starts.
                    case PERSONALIZED:
                        preferences.edit().putBoolean("PERSONALIZED", true).apply();
                        loadPersonalizedAds();
                        Log.d(TAG, "Showing Personalized ads");
                        break;
                    case NON_PERSONALIZED:
                        preferences.edit().putBoolean("NON_PERSONALIZED", true).apply();
                        loadNonPersonalizedAds();
                        Log.d(TAG, "Showing Non-Personalized ads");
                        break;
                    case UNKNOWN:
                        // isRequestLocationInEeaOrUnknown is also true when the location cannot be
                        // determined, so those users get the form too.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            preferences.edit().putBoolean("estaEnEea", true).apply();
                            Log.d(TAG, "Requesting Consent");
                            requestConsentForm();
                        } else {
                            // Outside the EEA the three flags are set to mark personalized serving
                            // and no EEA location before the personalized load.
                            preferences.edit().putBoolean("PERSONALIZED", true).apply();
                            preferences.edit().putBoolean("NON_PERSONALIZED", false).apply();
                            preferences.edit().putBoolean("estaEnEea", false).apply();
                            loadPersonalizedAds();
                            Log.d(TAG, "Latino Showing Personalized ads");
                        }
                        break;
                }
            }

            // Left empty, so a failed update only means no ad request is sent from this path.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Users's consent status failed to update.
            }
        });
    }

    /**
     * Opens the settings screen; the share and settings menu paths call it directly or after an
     * interstitial closes.
     */
    void openSettings() {
        startActivity(new Intent(ActivityForW.this, SettingsActivity.class));
    }
}
