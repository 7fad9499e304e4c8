/*
 * Covers Splash's storage permission gate. With both permissions denied it shows a dialog that
 * cannot be cancelled, and its positive button requests both permissions with code 101. A denied
 * result brings a toast and the dialog again, while a granted result starts ActivityForW and
 * finishes Splash. Cancel finishes without starting anything, and permissions already granted skip
 * the dialog.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the storage permission gate. */
public class SplashTest extends AppTest {
    private static final String[] BOTH = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Splash startWithoutPermission() {
        // Undoes the grant made in AppTest.setUpApp, which runs before every test.
        shadowOf(app).denyPermissions(BOTH);
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    @Test
    public void grantAsksForBothAndOpensTheMainScreenOnceGranted() {
        Splash splash = startWithoutPermission();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertTrue("not cancelable", dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(BOTH, request.requestedPermissions);
        // Clears any start recorded so far, so that the null check after the denial sees only new
        // starts.
        shadowOf(splash).getNextStartedActivity();

        int denied = PackageManager.PERMISSION_DENIED;
        // Results are passed in directly, in the same permission order as the request.
        splash.onRequestPermissionsResult(101, BOTH, new int[]{denied, denied});
        assertEquals(app.getString(R.string.permissionmsg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // After a denial the same dialog instance is showing again.
        assertTrue("asks again", dialog.isShowing());

        int granted = PackageManager.PERMISSION_GRANTED;
        splash.onRequestPermissionsResult(101, BOTH, new int[]{granted, granted});
        assertEquals(ActivityForW.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelFinishesAndPermissionAlreadyGrantedSkipsTheDialog() {
        Splash splash = startWithoutPermission();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(app).grantPermissions(BOTH);
        Splash again = Robolectric.buildActivity(Splash.class).setup().get();
        // The single dialog counted is the one from the first Splash, because shown dialogs pile
        // up within a test.
        assertEquals("no second dialog", 1, ShadowDialog.getShownDialogs().size());
        assertEquals(ActivityForW.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
