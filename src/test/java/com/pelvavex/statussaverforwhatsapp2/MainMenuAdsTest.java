/*
 * Drives the main screen's menu, the update prompt, ads, consent and a manufacturer-specific
 * notice through ActivityForW. Results are read from Robolectric shadows: started intents, the
 * latest dialog and the banner container. Remote Config values are set before startApp. Timed
 * flows are moved forward by idling the main looper's clock in whole seconds, so most tests idle
 * five seconds to let consent finish and ads load.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 11-16: the main menu (rate, share, settings), the update prompt, ads and consent, the Samsung notice. */
public class MainMenuAdsTest extends AppTest {
    /**
     * The store link for this package. The rate and update flows must open exactly this URI first.
     */
    private static final String MARKET = "market://details?id=com.pelvavex.statussaverforwhatsapp2";
    /**
     * The web fallback, opened when nothing can handle the market link.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.pelvavex.statussaverforwhatsapp2";

    @Test
    public void rateOpensStorePageOrWebPage() {
        ActivityForW main = startApp();
        rate(main);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
        // Without a store app the market: link fails and the web page opens in a browser.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        rate(main);
        assertEquals(WEB, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareAppWaitsForLoadedInterstitial() {
        ActivityForW main = startApp();
        // No interstitial is loaded before the consent flow: the app is shared at once.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        assertShared(shadowOf(main).getNextStartedActivity());
        // After five seconds an interstitial is loaded. A second share is then held back until the
        // ad closes, so no intent has started yet.
        idle(5);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        assertNull(shadowOf(main).getNextStartedActivity());
        closeInterstitial();
        assertShared(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsOpenAfterInterstitialCloses() {
        ActivityForW main = startApp();
        // Settings are held back in the same way as sharing and open only once the interstitial is
        // dismissed.
        idle(5);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertNull(shadowOf(main).getNextStartedActivity());
        closeInterstitial();
        assertSettings(shadowOf(main).getNextStartedActivity());
    }

    // Ads off, or an ad type other than "admob": no banner, and no interstitial before share and settings.
    @Test
    public void adsOffOrOtherTypeShareAndSettingsAtOnceWithoutBanner() throws Exception {
        // Both configurations must lead to the same result: no banner and no dialog at all, even
        // after five seconds of idling.
        for (String config : new String[]{"enable_ads=false", "ads_type=facebook"}) {
            remoteConfig(config);
            ActivityForW main = startApp();
            idle(5);
            assertNull(config, banner(main));
            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
            assertShared(shadowOf(main).getNextStartedActivity());
            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
            assertSettings(shadowOf(main).getNextStartedActivity());
            // A null latest dialog also shows that no interstitial came up in front of share or
            // settings.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    // Job 10's screens load their banner: non-personalized only in the EEA with that choice stored.
    @Test
    public void variantScreenLoadsItsBannerByConsent() {
        ActivityForW main = startApp();
        NavigationView nav = main.findViewById(R.id.nav_view);
        String[] ads = {"Anuncio", "Anuncio no personalizado"};
        for (int i = 0; i < 2; i++) {
            // Pass 0 is outside the EEA and pass 1 inside it. NON_PERSONALIZED is stored in both,
            // so the EEA flag alone decides which banner text is expected. commit writes
            // synchronously, before the next screen reads the values.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("estaEnEea", i == 1).putBoolean("NON_PERSONALIZED", true).commit();
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.gb_status));
            // The recorded intent is built into a real MasEstados activity so that the test can
            // inspect that screen's own banner.
            MasEstados variant = Robolectric.buildActivity(MasEstados.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ViewGroup banner = variant.findViewById(R.id.linearBanner);
            assertEquals(ads[i], adText(banner.getChildAt(0)));
        }
    }

    @Test
    public void updatePromptOnlyForNewerVersion() throws Exception {
        // With latest_app=1 no prompt appears, and with 2 one does, so only a value above the
        // installed version triggers it.
        remoteConfig("latest_app=1");
        startApp();
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        remoteConfig("latest_app=2");
        ActivityForW main = startApp();
        idle(0);
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to the same market link that rating opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
    }

    @Test
    public void outsideEeaLoadsPersonalizedAds() {
        ActivityForW main = startApp();
        AdView banner = banner(main);
        // Before any idling the banner has no child, because ads load only after the consent check
        // finishes.
        assertEquals(0, banner.getChildCount());
        idle(5);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Outside the EEA the stored outcome is personalized, the EEA flag is false, and no
        // consent form is shown.
        assertTrue(prefs.getBoolean("PERSONALIZED", false));
        assertFalse(prefs.getBoolean("NON_PERSONALIZED", true));
        assertFalse(prefs.getBoolean("estaEnEea", true));
        assertEquals("Anuncio", adText(banner(main)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inEeaConsentFormChoiceLoadsAds() {
        ActivityForW main = startApp();
        idle(5);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("estaEnEea", false));
        android.app.AlertDialog form = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertEquals(0, banner(main).getChildCount());
        // The negative button is the non-personalized choice here. The banner stays empty until it
        // is pressed.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("Anuncio no personalizado", adText(banner(main)));
    }

    @Test
    public void storedNonPersonalizedConsentLoadsWithoutForm() {
        // A non-personalized status already stored in the consent library skips the form and leads
        // straight to the non-personalized banner.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ActivityForW main = startApp();
        idle(5);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NON_PERSONALIZED", false));
        assertEquals("Anuncio no personalizado", adText(banner(main)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void samsungNoticeOnceSevenSecondsAfterStart() {
        ShadowBuild.setManufacturer("samsung");
        startApp();
        // The notice is delayed: nothing has appeared after six seconds, and it is shown at seven.
        idle(6);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1);
        androidx.appcompat.app.AlertDialog notice =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ViewGroup custom = notice.findViewById(R.id.custom);
        assertEquals(app.getString(R.string.samsung_texto), ((TextView) custom.getChildAt(0)).getText().toString());
        // Confirming is remembered. A second start followed by seven more seconds adds no dialog,
        // so only one dialog has been shown in total.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        startApp();
        idle(7);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Rating first asks for confirmation, and the positive button leads on to the store intent.
     */
    private void rate(ActivityForW main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate));
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void closeInterstitial() {
        // The interstitial shows up as a framework AlertDialog, while the app's own prompts are
        // AppCompat dialogs. The casts in this class rely on that split.
        android.app.AlertDialog ad = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent. Its text must end with this package's web store
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("play.google.com/store/apps/details?id=com.pelvavex.statussaverforwhatsapp2"));
    }

    private static void assertSettings(Intent intent) {
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity checks that the settings screen really starts from this intent.
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static AdView banner(ActivityForW main) {
        ViewGroup container = main.findViewById(R.id.linearBanner);
        // Returns the first AdView child, or null when no ad was added. The container is searched
        // because it may hold other views as well.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                return (AdView) container.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle(int seconds) {
        // idleFor moves the looper clock forward, so delayed posts such as the seven-second notice
        // run without real waiting. An argument of 0 runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
