/*
 * Robolectric tests of the three viewers: the paged image viewer, the playlist video player, and
 * the single video player started with a URI. tap clicks a thumbnail in a main-screen tab, checks
 * the intent that was started for a result and returns it. Each test builds the viewer from that
 * intent, presses Save, Share or Repost, and checks the copied bytes or the send intent inside the
 * chooser. Every viewer must return result code 113, and one test feeds that result back to check
 * the grid's restored scroll. Banner checks compare adText with the consent stored in shared
 * preferences or in ConsentInformation.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

/** Jobs 7, 8 and 9: the image viewer, the video player and the single video player. */
public class ViewersTest extends AppTest {
    /**
     * The two banner texts the tests expect: NPA where non-personalized ads are required, AD
     * otherwise.
     */
    private static final String NPA = "Anuncio no personalizado", AD = "Anuncio";

    @Test
    public void imageViewerSavesSharesRepostsAndGridRestoresScroll() throws Exception {
        // Eight images make the grid long enough that scrolling to the last one moves its first
        // visible position off 0, as asserted below.
        for (int i = 1; i <= 8; i++) {
            image(statuses("Whatsapp"), "p" + i + ".png", i);
        }
        File tapped = new File(statuses("Whatsapp"), "p7.png"); // newest first: p8, p7, ...
        ActivityForW main = startApp();
        // Position 1 holds p7, the second newest file, so the viewer must open on page 1 of 8.
        IntentForResult open = tap(main, main.picturesFragment, 1, GaleriaActivity.class);
        GaleriaActivity viewer = Robolectric.buildActivity(GaleriaActivity.class, open.intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.mypager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        saveShareRepost(viewer, tapped, "image/*");
        assertFalse(viewer.isFinishing());
        // Leaves by back press, so the viewer sets result 113 itself without a repost.
        viewer.onBackPressed();
        assertEquals(113, shadowOf(viewer).getResultCode());

        // The grid scrolled meanwhile; result 113 restores the position saved at the tap.
        GridLayoutManager grid = (GridLayoutManager) main.picturesFragment.recyclerView.getLayoutManager();
        grid.scrollToPosition(7);
        settle();
        assertTrue(grid.findFirstVisibleItemPosition() > 0);
        // Robolectric does not deliver results on its own, so this hands the viewer's result and
        // intent back to the main screen under the tap's intent.
        shadowOf(main).receiveResult(open.intent, 113, shadowOf(viewer).getResultIntent());
        settle();
        assertEquals(0, grid.findFirstVisibleItemPosition());
    }

    @Test
    public void singleImageRepostSharesAndFinishesWith113() throws Exception {
        File only = image(statuses("Whatsapp"), "only.jpg", 1);
        ActivityForW main = startApp();
        // The network is dropped after the tap and before the viewer is built, so only the viewer
        // runs offline.
        IntentForResult open = tap(main, main.picturesFragment, 0, GaleriaActivity.class);
        // Ads stay on, but offline no interstitial gets loaded.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GaleriaActivity viewer = Robolectric.buildActivity(GaleriaActivity.class, open.intent).setup().get();
        // With a single file, Repost must both share to com.whatsapp and finish the viewer.
        viewer.findViewById(R.id.buttonRepost).performClick();
        assertShared(viewer, only, "image/*", "com.whatsapp");
        assertTrue(viewer.isFinishing());
        assertEquals(113, shadowOf(viewer).getResultCode());
    }

    // Ad types other than "admob" show no interstitial: repost of the only file shares and closes at once.
    @Test
    public void singleFileRepostWithOtherAdTypeSharesAndFinishes() throws Exception {
        // The ad type reaches the viewers through the tipoads extra of the tap's intent, as
        // checked in the loop.
        remoteConfig("ads_type=facebook");
        File picture = image(statuses("Whatsapp"), "only.jpg", 1), clip = video(statuses("Whatsapp"), "only.mp4", 1);
        ActivityForW main = startApp();
        Class<?>[] viewers = {GaleriaActivity.class, VidPlayer.class};
        // Both taps run before any viewer is built; each one takes its own started intent from the
        // shadow, in order.
        Intent[] intents = {tap(main, main.picturesFragment, 0, viewers[0]).intent,
                tap(main, main.videosFragment, 0, viewers[1]).intent};
        File[] files = {picture, clip};
        String[] types = {"image/*", "video/*"};
        for (int i = 0; i < 2; i++) {
            assertEquals("facebook", intents[i].getStringExtra("tipoads"));
            // asSubclass turns the Class<?> entries into activity types that buildActivity
            // accepts.
            Activity viewer = Robolectric.buildActivity(viewers[i].asSubclass(Activity.class), intents[i]).setup().get();
            viewer.findViewById(R.id.buttonRepost).performClick();
            assertShared(viewer, files[i], types[i], "com.whatsapp");
            assertTrue(viewer.isFinishing());
            assertEquals(113, shadowOf(viewer).getResultCode());
        }
    }

    // Without files, Save and Share do nothing and Repost only closes.
    @Test
    public void viewersWithoutFilesOnlyCloseOnRepost() {
        for (Class<? extends Activity> type : Arrays.asList(GaleriaActivity.class, VidPlayer.class)) {
            // Built by hand with an empty list and habilitado set to false, because a main screen
            // without statuses has no thumbnail to tap.
            Intent intent = new Intent(app, type).putStringArrayListExtra("list", new ArrayList<>())
                    .putExtra("habilitado", "false");
            Activity viewer = Robolectric.buildActivity(type, intent).setup().get();
            viewer.findViewById(R.id.buttonSave).performClick();
            viewer.findViewById(R.id.buttonShare).performClick();
            // Null shows that neither Save nor Share started any activity.
            assertNull(shadowOf(viewer).getNextStartedActivity());
            viewer.findViewById(R.id.buttonRepost).performClick();
            assertTrue(viewer.isFinishing());
        }
    }

    @Test
    public void videoPlayerPlaysAllFromTappedOneAndSavesSharesReposts() throws Exception {
        for (int i = 1; i <= 3; i++) {
            video(statuses("Whatsapp"), "v" + i + ".mp4", i);
        }
        File tapped = new File(statuses("Whatsapp"), "v2.mp4");
        ActivityForW main = startApp();
        // With three videos listed newest first (v3, v2, v1), position 1 must open v2.
        IntentForResult open = tap(main, main.videosFragment, 1, VidPlayer.class);
        ActivityController<VidPlayer> controller = Robolectric.buildActivity(VidPlayer.class, open.intent).setup();
        VidPlayer player = controller.get();
        Player exo = ((PlayerView) player.findViewById(R.id.player)).getPlayer();
        // The playlist is filled in asynchronously; the window index is read only after all three
        // windows exist.
        waitFor(() -> exo.getCurrentTimeline().getWindowCount() == 3);
        // The player starts at the tapped video, not at the first one.
        assertEquals(1, exo.getCurrentWindowIndex());
        saveShareRepost(player, tapped, "video/*");
        player.onBackPressed();
        assertEquals(113, shadowOf(player).getResultCode());
        // Takes the player activity through its destroy lifecycle at the end of the test.
        controller.destroy();
    }

    // Started directly: this is the API 15 path.
    @Test
    public void singleVideoPlayerPlaysUriAsksAdByConsentAndSharesIt() throws Exception {
        Uri uri = Uri.fromFile(video(statuses("Whatsapp"), "one.mp4", 1));
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("videoUrl", uri.toString());
        // Parallel to ads: UNKNOWN and NON_PERSONALIZED must both give the non-personalized
        // banner, and only PERSONALIZED the personalized one. A fresh activity is built for each
        // status from the same intent.
        ConsentStatus[] consent = {ConsentStatus.UNKNOWN, ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED};
        String[] ads = {NPA, NPA, AD};
        VideoPlayerActivity player = null;
        for (int i = 0; i < consent.length; i++) {
            ConsentInformation.getInstance(app).setConsentStatus(consent[i]);
            player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
            assertEquals(consent[i].name(), ads[i], adText(player.findViewById(R.id.adView)));
        }
        // Reads the last player built, the one with PERSONALIZED consent.
        VideoView videoView = player.findViewById(R.id.video_player);
        assertEquals(uri.toString(), shadowOf(videoView).getVideoURIString());
        assertTrue(player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share)));
        Intent send = chosen(player);
        assertEquals("video/*", send.getType());
        // Unlike the other viewers' shares, the stream here is the file URI passed in, not a
        // FileProvider URI.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Jobs 7 and 8: non-personalized ads only when "estaEnEea" and "NON_PERSONALIZED" are stored.
    @Test
    public void viewersAskNonPersonalizedAdsOnlyInEeaWithThatChoice() throws Exception {
        image(statuses("Whatsapp"), "p.png", 1);
        video(statuses("Whatsapp"), "v.mp4", 1);
        ActivityForW main = startApp();
        Class<?>[] viewers = {GaleriaActivity.class, VidPlayer.class};
        Intent[] intents = {tap(main, main.picturesFragment, 0, viewers[0]).intent,
                tap(main, main.videosFragment, 0, viewers[1]).intent};
        // Each row holds estaEnEea, NON_PERSONALIZED and PERSONALIZED. Only the first row, inside
        // the EEA with NON_PERSONALIZED, expects NPA. Outside the EEA, or inside it with
        // PERSONALIZED, the normal ad is expected.
        boolean[][] stored = {{true, true, false}, {false, true, false}, {true, false, true}};
        String[] ads = {NPA, AD, AD};
        for (int i = 0; i < stored.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("estaEnEea", stored[i][0])
                    .putBoolean("NON_PERSONALIZED", stored[i][1]).putBoolean("PERSONALIZED", stored[i][2]).commit();
            for (int v = 0; v < 2; v++) {
                ActivityController<? extends Activity> viewer =
                        Robolectric.buildActivity(viewers[v].asSubclass(Activity.class), intents[v]).setup();
                // The ad view is taken as the first child of linearBanner.
                ViewGroup banner = viewer.get().findViewById(R.id.linearBanner);
                assertEquals(viewers[v].getSimpleName() + " case " + i, ads[i], adText(banner.getChildAt(0)));
                // Each viewer is destroyed before the next one is built from the same intent.
                viewer.destroy();
            }
        }
    }

    private static IntentForResult tap(ActivityForW main, FragmentoBase tab, int position, Class<?> viewer) {
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, and this
        // line would then throw; only positions 0 and 1 are tapped.
        tab.recyclerView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.pictures_thumbnail).performClick();
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(viewer.getName(), open.intent.getComponent().getClassName());
        // FragmentActivity puts a fragment's request index in the upper 16 bits when a fragment
        // starts an activity, so only the low 16 bits are compared with 113.
        assertEquals(113, open.requestCode & 0xffff);
        return open;
    }

    /** Presses the viewer's Save, Share and Repost buttons, each acting on the current file. */
    private void saveShareRepost(Activity viewer, File current, String type) throws Exception {
        viewer.findViewById(R.id.buttonSave).performClick();
        assertSaved(current);
        viewer.findViewById(R.id.buttonShare).performClick();
        // Share names no package, so the user picks the target; Repost must target com.whatsapp.
        assertShared(viewer, current, type, null);
        viewer.findViewById(R.id.buttonRepost).performClick();
        assertShared(viewer, current, type, "com.whatsapp");
    }

    private static void settle() {
        // 100 ms of looper time lets the RecyclerView finish a scroll or a restore before
        // positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertSaved(File original) throws Exception {
        // The copy must keep the original's file name and be written to saveFolder.
        File saved = new File(saveFolder(), original.getName());
        // Compares byte for byte, so re-encoding the saved file would fail the check.
        assertArrayEquals(FileUtils.readFileToByteArray(original), FileUtils.readFileToByteArray(saved));
    }

    private static Intent chosen(Activity activity) {
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void assertShared(Activity activity, File file, String type, String pkg) {
        Intent send = chosen(activity);
        // The expected URI is built with this FileProvider authority, so the viewer must share the
        // same file under the same authority.
        Uri expected = FileProvider.getUriForFile(app, "com.pelvavex.statussaverforwhatsapp2.provider", file);
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, send.getType());
        // A null pkg requires the send intent to name no package.
        assertEquals(pkg, send.getPackage());
        // The receiving app needs the read grant to open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
