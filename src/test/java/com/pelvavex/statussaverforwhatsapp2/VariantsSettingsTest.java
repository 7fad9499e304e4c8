/*
 * Robolectric tests of the main screen's navigation drawer, the five variant screens it opens, and
 * the settings screen's storage switch and its about, privacy and consent entries. Each test
 * builds the main activity with startApp and calls a menu or preference handler. It then takes the
 * next started intent from the shadow activity and builds the activity that intent asks for,
 * because Robolectric only records the intent. Before every test, remote config turns ads off. The
 * settings field holds the screen built last, and snackbar and several intent checks read it, so
 * openSettings or a direct build must come first.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Jobs 10 (other app variants) and 17-20 (settings: storage, about, privacy, consent). */
public class VariantsSettingsTest extends AppTest {
    /**
     * JUnit creates this folder before each test and deletes it after; here it serves as the root
     * of the fake SD card.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until openSettings or a test builds a settings screen; snackbar and the about and
     * privacy checks read it.
     */
    private SettingsActivity settings;

    @Before
    public void adsOff() throws Exception {
        // No interstitial stands between the menu and the settings screen.
        remoteConfig("enable_ads=false");
    }

    @Test
    public void drawerOpensEachVariantWithItsTitleAndFolder() throws Exception {
        // The five arrays are parallel: index i pairs a drawer item with the estado extra, status
        // folder and title string its variant screen must show.
        int[] items = {R.id.bussines_status, R.id.gb_status, R.id.wplus_status, R.id.psLite_status, R.id.ps_status};
        String[] keys = {"Wbuss", "GBwass", "Wplus", "psLite", "pso"};
        String[] folders = {"WhatsApp Business", "GBWhatsApp", "WhatsApp Plus",
                "parallel_lite/0/WhatsApp", "parallel_intl/0/WhatsApp"};
        int[] titles = {R.string.wb_name, R.string.gb_name, R.string.wplus_name, R.string.psLite, R.string.pso};
        for (int i = 0; i < keys.length; i++) {
            // One image and one video per variant, each named after its key, so a screen that
            // reads another variant's folder fails the path checks.
            image(statuses(folders[i]), keys[i] + ".png", 1);
            video(statuses(folders[i]), keys[i] + ".mp4", 1);
        }
        ActivityForW main = startApp();
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < keys.length; i++) {
            // Calls the drawer's handler directly rather than clicking the menu, then takes the
            // intent that handler started.
            main.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(MasEstados.class.getName(), intent.getComponent().getClassName());
            assertEquals(keys[i], intent.getStringExtra("estado"));
            // The variant is built from the recorded intent itself, so it receives the same estado
            // extra.
            MasEstados variant = Robolectric.buildActivity(MasEstados.class, intent).setup().get();
            assertEquals(app.getString(titles[i]), variant.getSupportActionBar().getTitle());
            List<Fragment> tabs = variant.getSupportFragmentManager().getFragments();
            // Relies on the fragment manager listing the images tab before the videos tab.
            FragmentoBase images = (FragmentoBase) tabs.get(0), videos = (FragmentoBase) tabs.get(1);
            // Waits until loaded is true for both tabs before their adapters are read.
            waitFor(() -> loaded(images) && loaded(videos));
            File dir = statuses(folders[i]);
            assertEquals(paths(new File(dir, keys[i] + ".png")), images.adapter.getPaths());
            assertEquals(paths(new File(dir, keys[i] + ".mp4")), videos.adapter.getPaths());
            // The home button must finish the variant; this is checked before the next variant
            // opens.
            variant.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(variant.isFinishing());
        }
    }

    @Test
    public void backClosesOpenDrawerBeforeLeaving() {
        ActivityForW main = startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START);
        drawFrame(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press must only close the open drawer and leave the activity running; the
        // second, with the drawer closed, finishes it.
        main.onBackPressed();
        drawFrame(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sdCardSwitchReloadsMainTabsFromChosenRoot() throws Exception {
        File sd = tmp.newFolder("sdcard");
        // Registers a mounted, removable volume rooted at the temporary folder, so the app finds
        // an SD card root.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder(
                "sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setRemovable(true).build());
        // The same relative path under the SD root where the app must look for statuses.
        File sdStatuses = new File(sd, "Whatsapp/Media/.Statuses");
        sdStatuses.mkdirs();
        File sdImage = image(sdStatuses, "sd.png", 1), sdVideo = video(sdStatuses, "sd.mp4", 1);
        File image = image(statuses("Whatsapp"), "internal.png", 1);
        File video = video(statuses("Whatsapp"), "internal.mp4", 1);
        ActivityForW main = startApp();
        Preference storage = openSettings(main).findPreference("select_sdcard");

        // On, off, and on again: each switch lists the chosen root's statuses.
        for (int i = 0; i < 3; i++) {
            storage.performClick();
            // i=0 turns the SD card on, i=1 turns it off, i=2 turns it on again; each click
            // toggles, so the loop assumes the switch starts on internal storage.
            boolean sdCard = i != 1;
            String where = app.getString(sdCard ? R.string.almacenamiento_externo : R.string.almacenamiento_interno);
            assertEquals(where, storage.getSummary());
            assertEquals(where, snackbar());
            waitFor(() -> loaded(main.picturesFragment) && loaded(main.videosFragment));
            // Each tab must list only the one file under the chosen root, so the other root's file
            // has to be dropped on every switch.
            assertEquals(paths(sdCard ? sdImage : image), main.picturesFragment.adapter.getPaths());
            assertEquals(paths(sdCard ? sdVideo : video), main.videosFragment.adapter.getPaths());
        }
    }

    // As after the process was restored: the settings screen comes back without a main screen.
    @Test
    public void settingsWithoutMainScreenStillSwitchStorage() {
        // Clears the static reference to the main screen, so the switch must work with no main
        // activity to reload.
        ActivityForW.instance = null;
        // Built without an intent, as a settings screen restored on its own would be.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference storage = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("select_sdcard");
        storage.performClick();
        assertEquals(app.getString(R.string.almacenamiento_externo), storage.getSummary());
        // The choice is stored in the default shared preferences under the preference's own key,
        // true meaning the SD card.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("select_sdcard", false));
    }

    @Test
    public void aboutOpensAboutScreenWithNameAndVersion() {
        openSettings(startApp()).findPreference("key_about").performClick();
        // The about screen is started by the settings screen, not by the main one, so the intent
        // is read from settings.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void privacyPolicyOpensTheWebPage() {
        openSettings(startApp()).findPreference("privacy_policy").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme and the path's file name are checked; the host may be anything.
        assertEquals("https", intent.getData().getScheme());
        assertTrue(intent.getData().getPath().endsWith("privacy_policy.html"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void resetConsentInEeaForgetsStoredChoice() {
        ConsentInformation consent = ConsentInformation.getInstance(app);
        // Stores a choice first so that the reset has something to forget.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        Preference reset = openSettings(startApp()).findPreference("key_eu_consent");
        assertTrue(reset.isEnabled());
        reset.performClick();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertEquals(app.getString(R.string.consent_reset), snackbar());
    }

    @Test
    public void resetConsentIsDisabledOutsideEea() {
        // Robolectric's default en-US locale has the country US, which is outside the EEA set, so
        // the entry stays disabled.
        assertFalse(openSettings(startApp()).findPreference("key_eu_consent").isEnabled());
    }

    /** Presses the main menu's settings item and starts the screen it asks for. */
    private SettingsActivity.SettingsFragment openSettings(ActivityForW main) {
        // Passes a fake menu item to the options handler rather than opening the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment sits in the container with id settings.
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** The text of the newest snackbar on the settings screen. */
    private String snackbar() {
        // Runs pending main-looper work first, so a snackbar posted by the click is attached
        // before the search.
        idle();
        ViewGroup root = settings.findViewById(R.id.coordinator2);
        // Walks the coordinator's children from the last one added, so the newest snackbar is
        // found first; returns null when no snackbar is shown.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            TextView text = root.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private static List<String> paths(File file) {
        // Adapters are compared with a one-element list holding the absolute path, so an extra
        // file or a path written differently fails.
        return Arrays.asList(file.getAbsolutePath());
    }

    /** Lets the drawer's slide run to its end: it moves as the screen is drawn. */
    private static void drawFrame(Activity activity) {
        // One second of looper time lets the slide animation run; the draw then applies the
        // drawer's position, and idle runs whatever the draw posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
