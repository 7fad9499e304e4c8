/*
 * Exercises the two media tabs of ActivityForW on files created in the status folder. It covers
 * listing order and filtering, the empty view, the selection action mode, and the save, share and
 * delete actions. Helpers reach rows through the RecyclerView's view holders and run action-mode
 * menu items by id, the same entry points a long press, a tap or a menu choice would reach.
 * Background work is awaited with waitFor on a visible result, such as a toast or an item count.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 6: browsing the two tabs, selecting, saving, sharing and deleting. */
public class MainScreenTest extends AppTest {

    private static List<String> names(FragmentoBase tab) {
        List<String> names = new ArrayList<>();
        for (String path : tab.adapter.getPaths()) {
            names.add(new File(path).getName());
        }
        return names;
    }

    private static View item(FragmentoBase tab, int position) {
        // A short idle lets any pending layout pass bind the rows, so that a holder exists for the
        // position before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return tab.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void longPress(FragmentoBase tab, int position) {
        // Both gestures go to the thumbnail view inside the row.
        item(tab, position).findViewById(R.id.pictures_thumbnail).performLongClick();
    }

    private static void tap(FragmentoBase tab, int position) {
        item(tab, position).findViewById(R.id.pictures_thumbnail).performClick();
    }

    private static void action(FragmentoBase tab, int id) {
        // Runs an item from the open action mode's menu. It throws when no mode is open.
        tab.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void tabsListTheirOwnFilesNewestFirstAndRefreshListsAgain() throws Exception {
        File dir = statuses("Whatsapp");
        // Times 100 to 400 fix the expected order. Upper-case extensions show that the type check
        // ignores case, and the .nomedia file must appear in neither tab.
        image(dir, "old.jpg", 100);
        image(dir, "new.PNG", 300);
        video(dir, "clip.mp4", 200);
        video(dir, "newer.3GP", 400);
        FileUtils.touch(new File(dir, ".nomedia"));
        ActivityForW main = startApp();

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(main.getString(R.string.pictures), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.videos), tabs.getTabAt(1).getText());
        assertEquals(Arrays.asList("new.PNG", "old.jpg"), names(main.picturesFragment));
        assertEquals(Arrays.asList("newer.3GP", "clip.mp4"), names(main.videosFragment));
        assertEquals(2, ((GridLayoutManager) main.picturesFragment.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, main.picturesFragment.emptyView.getVisibility());
        ImageView thumbnail = item(main.picturesFragment, 0).findViewById(R.id.pictures_thumbnail);
        // Thumbnails load in the background, so the drawable is waited for instead of being read
        // at once.
        waitFor(() -> thumbnail.getDrawable() != null);

        image(dir, "newest.jpg", 500);
        // The listener is taken from the SwipeRefreshLayout's private field so the test can start
        // the same refresh path that a pull gesture starts.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(main.picturesFragment.swipeRefresh, "mListener");
        refresh.onRefresh();
        waitFor(() -> loaded(main.picturesFragment));
        // newest.jpg, with time 500, comes first, which shows that refresh reads the folder again
        // from disk.
        assertEquals(Arrays.asList("newest.jpg", "new.PNG", "old.jpg"), names(main.picturesFragment));
    }

    @Test
    public void aTabWithNothingShowsTheEmptyView() throws Exception {
        image(statuses("Whatsapp"), "only.jpg", 100);
        ActivityForW main = startApp();
        assertEquals(View.GONE, main.picturesFragment.emptyView.getVisibility());
        // Each tab sets its empty view on its own: a single image leaves only the videos tab
        // empty.
        assertEquals(View.VISIBLE, main.videosFragment.emptyView.getVisibility());
    }

    @Test
    public void longPressTapsSelectAllAndTabSwipeDriveTheActionMode() throws Exception {
        File dir = statuses("Whatsapp");
        for (int i = 0; i < 3; i++) {
            // Times 0, 1 and 2 give the order 2.jpg, 1.jpg, 0.jpg from position 0.
            image(dir, i + ".jpg", i);
        }
        ActivityForW main = startApp();
        FragmentoBase tab = main.picturesFragment;

        longPress(tab, 0);
        // The mode's title is the number of selected items, as text.
        assertEquals("1", tab.actionMode.getTitle());
        assertEquals(View.VISIBLE, item(tab, 0).findViewById(R.id.parent_pic).getVisibility());
        tap(tab, 1);
        assertEquals("2", tab.actionMode.getTitle());
        tap(tab, 1);
        assertEquals("1", tab.actionMode.getTitle());
        assertEquals(View.INVISIBLE, item(tab, 1).findViewById(R.id.parent_pic).getVisibility());

        // Pressing select all when everything is already selected clears the selection and ends
        // the mode.
        action(tab, R.id.seleccionar_todo);
        assertEquals(3, tab.adapter.getSelectedCount());
        assertEquals("3", tab.actionMode.getTitle());
        action(tab, R.id.seleccionar_todo);
        assertNull(tab.actionMode);
        assertEquals(0, tab.adapter.getSelectedCount());

        longPress(tab, 2);
        tap(tab, 2);
        assertNull("no selection left ends the mode", tab.actionMode);

        longPress(tab, 1);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1, false);
        assertNull(tab.actionMode);
        assertEquals(0, tab.adapter.getSelectedCount());
    }

    @Test
    public void saveCopiesTheSelectedImagesAndVideos() throws Exception {
        File dir = statuses("Whatsapp");
        File first = image(dir, "a.jpg", 1);
        File second = image(dir, "b.png", 2);
        File clip = video(dir, "c.mp4", 3);
        ActivityForW main = startApp();

        longPress(main.picturesFragment, 0);
        tap(main.picturesFragment, 1);
        action(main.picturesFragment, R.id.guardar);
        // Saving ends the action mode at once. The copy runs in the background and reports back
        // with a toast.
        assertNull(main.picturesFragment.actionMode);
        waitFor(() -> main.getString(R.string.picturesaved).equals(ShadowToast.getTextOfLatestToast()));
        for (File file : new File[]{first, second}) {
            // Each saved copy keeps the original name and has identical bytes.
            assertArrayEquals(FileUtils.readFileToByteArray(file), FileUtils.readFileToByteArray(new File(saveFolder(), file.getName())));
        }

        longPress(main.videosFragment, 0);
        action(main.videosFragment, R.id.guardar);
        waitFor(() -> main.getString(R.string.videosaved).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(FileUtils.readFileToByteArray(clip), FileUtils.readFileToByteArray(new File(saveFolder(), "c.mp4")));
    }

    @Test
    public void shareSendsOneOrSeveralContentUris() throws Exception {
        File dir = statuses("Whatsapp");
        File newer = image(dir, "a.jpg", 2);
        image(dir, "b.jpg", 1);
        video(dir, "c.mp4", 1);
        ActivityForW main = startApp();
        FragmentoBase tab = main.picturesFragment;

        longPress(tab, 0);
        action(tab, R.id.compartir);
        Intent one = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/*", one.getType());
        Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the app's provider authority instead of a file path, and reading it
        // returns the file's bytes.
        assertEquals("com.pelvavex.statussaverforwhatsapp2.provider", uri.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(FileUtils.readFileToByteArray(newer), IOUtils.toByteArray(in));
        }

        // The mode stays open after sharing one file. With a second selection the share switches
        // to ACTION_SEND_MULTIPLE, with one stream per file.
        tap(tab, 1);
        action(tab, R.id.compartir);
        Intent several = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        longPress(main.videosFragment, 0);
        action(main.videosFragment, R.id.compartir);
        assertEquals("video/*", shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void deleteRemovesFilesAndRowsAndShowsTheEmptyViewWhenNoneAreLeft() throws Exception {
        File dir = statuses("Whatsapp");
        File[] files = new File[5];
        for (int i = 0; i < 5; i++) {
            // Times 10 down to 6 keep the list in index order, with 0.jpg first.
            files[i] = image(dir, i + ".jpg", 10 - i);
        }
        ActivityForW main = startApp();
        FragmentoBase tab = main.picturesFragment;

        // A run of neighbours and a lone row go in one delete.
        longPress(tab, 0);
        tap(tab, 1);
        tap(tab, 3);
        // Positions 0, 1 and 3 remove 0.jpg, 1.jpg and 3.jpg, which leaves 2.jpg and 4.jpg.
        action(tab, R.id.borrar);
        waitFor(() -> tab.adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("2.jpg", "4.jpg"), names(tab));
        assertFalse(files[0].exists() || files[1].exists() || files[3].exists());
        assertTrue(files[2].exists());
        assertEquals(View.GONE, tab.emptyView.getVisibility());

        // A file already gone is reported and its row stays; the other one is deleted with its row.
        files[2].delete();
        longPress(tab, 0);
        tap(tab, 1);
        action(tab, R.id.borrar);
        // One failed file brings up the problem toast, yet 4.jpg is still deleted and only its row
        // is removed.
        waitFor(() -> "Hubo un problema al borrar los archivos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("2.jpg"), names(tab));
        assertFalse(files[4].exists());

        // Recreating 2.jpg lets the delete for its remaining row succeed.
        image(dir, "2.jpg", 1);
        longPress(tab, 0);
        action(tab, R.id.borrar);
        waitFor(() -> tab.adapter.getItemCount() == 0);
        assertEquals("Archivos Eliminados", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tab.emptyView.getVisibility());
        // listFiles returns null for a missing folder, so this also shows that the folder itself
        // survives the deletes.
        assertNotNull(dir.listFiles());
        assertEquals(0, dir.listFiles().length);
    }
}
