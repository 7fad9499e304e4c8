/*
 * Base class for the Robolectric tests. Before each test it grants storage permissions and resets
 * shared static state. It also offers helpers that create status files with chosen modification
 * times, write Remote Config values and launch the app from Splash into ActivityForW. startApp
 * returns only after waitFor has pumped the main looper until both tabs report loaded, so
 * subclasses can check the lists right away.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts the app as its users do, from Splash, on status files made for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // With both permissions granted, Splash can move straight on. SplashTest denies them again
        // in its own setup, which runs after this one.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Utilidad keeps the first test's storage root, and Remote Config one instance, for the
        // whole run: both are emptied so that each test starts clean.
        FileUtils.deleteQuietly(new File(Utilidad.getStoragePath(app, false)));
        // Setting the static field to null means a later access cannot reuse the previous test's
        // Remote Config object.
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Snackbar's manager is kept too, and may still hold an earlier test's snackbar as shown.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    @After
    public void clearRemoteConfig() {
        // Clearing the property after each test means a test that never calls remoteConfig does
        // not pick up values written by an earlier test.
        System.clearProperty("remoteconfig.file");
    }

    /** Points the Remote Config stand-in at a server file holding these key=value lines. */
    protected static void remoteConfig(String values) throws IOException {
        // Each call writes a new temporary file and repoints the property, so the latest call
        // wins. deleteOnExit only removes the files when the JVM ends.
        File file = File.createTempFile("remoteconfig", ".properties");
        file.deleteOnExit();
        FileUtils.writeStringToFile(file, values, StandardCharsets.UTF_8);
        System.setProperty("remoteconfig.file", file.getPath());
    }

    /** The status folder of a variant, e.g. "Whatsapp", under the internal storage root. */
    protected File statuses(String variant) {
        File dir = new File(Utilidad.getStoragePath(app, false), variant + "/Media/.Statuses");
        // mkdirs builds the whole chain under the storage root that setUpApp deleted, so each test
        // starts with an empty status folder.
        dir.mkdirs();
        return dir;
    }

    /** A real PNG picture, modified at the given second. */
    protected static File image(File dir, String name, long second) throws IOException {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The seconds are converted to milliseconds. Tests pass small values such as 100 and 300
        // because only their order matters, and that order decides the newest-first listing.
        file.setLastModified(second * 1000);
        return file;
    }

    protected static File video(File dir, String name, long second) throws IOException {
        File file = new File(dir, name);
        // The content is plain text, not a playable video. Tests only compare bytes and rely on
        // the extension to place the file in the video tab.
        FileUtils.writeByteArrayToFile(file, ("video " + name).getBytes());
        file.setLastModified(second * 1000);
        return file;
    }

    protected static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Status Saver");
    }

    /** The text of the banner stand-in's placeholder. */
    protected static String adText(View adView) {
        // Assumes the first child is a TextView. A banner that has not loaded has no child, and
        // this call then throws.
        return ((TextView) ((ViewGroup) adView).getChildAt(0)).getText().toString();
    }

    /** Starts Splash and follows it to the main screen, once both tabs have listed their files. */
    protected ActivityForW startApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The intent Splash recorded is replayed, so the main activity starts with exactly what
        // Splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityForW main = Robolectric.buildActivity(ActivityForW.class, next).setup().get();
        waitFor(() -> loaded(main.picturesFragment) && loaded(main.videosFragment));
        return main;
    }

    protected static boolean loaded(FragmentoBase fragment) {
        // Loaded means the list exists, shows this fragment's current adapter, and the refresh
        // spinner has stopped.
        return fragment.recyclerView != null && fragment.recyclerView.getAdapter() == fragment.adapter
                && !fragment.swipeRefresh.isRefreshing();
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds with a 20 ms sleep give background threads about four seconds. The
        // looper is drained each round so that the results they post get to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition that became true in
        // the last round passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
