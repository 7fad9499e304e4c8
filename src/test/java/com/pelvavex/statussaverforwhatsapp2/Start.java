/*
 * Runs the app once under Robolectric with native graphics, to look at its main screen rather than
 * to check it, so it asserts nothing. If the statuses system property is set, the files of the
 * folder it names are copied into statuses("Whatsapp") before startup. Once every visible pictures
 * thumbnail has a drawable, it prints the action bar title and, for each tab, the file names its
 * fragment's adapter lists. It then renders the decor view into an ARGB bitmap and writes it as a
 * PNG to target/start.png.
 */
package com.pelvavex.statussaverforwhatsapp2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app (run on request: mvn -q test -Dtest=Start -Dstatuses=DIR), with the files of DIR
 * in the status folder, prints the main screen and saves its picture to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("statuses");
        // copyDirectory creates the target folder if needed and merges into it; without the
        // property no files are added.
        if (dir != null) {
            FileUtils.copyDirectory(new File(dir), statuses("Whatsapp"));
        }
        // The run's first native bitmap decode must be on this thread: on one of Glide's threads it
        // aborts the JVM ("JniConstants: Class not found: java/nio/FloatBuffer").
        BitmapFactory.decodeFile(image(app.getCacheDir(), "first.png", 0).getPath());
        ActivityForW main = startApp();
        // Glide draws the thumbnails in the background.
        waitFor(() -> thumbnailsShown(main.picturesFragment));
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Indexed by tab position, so tab 0 must be the pictures fragment and tab 1 the videos
        // fragment; a third tab would run past this array.
        FragmentoBase[] fragments = {main.picturesFragment, main.videosFragment};
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + tabs.getTabAt(i).getText() + ":");
            for (String path : fragments[i].adapter.getPaths()) {
                System.out.println("  " + new File(path).getName());
            }
        }
        View screen = main.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The thumbnails fade in from their first drawing on: draw, let the fade end, draw again.
        screen.draw(new Canvas(bitmap));
        // Advances the paused main looper's clock by one second so the fade animations end before
        // the second draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static boolean thumbnailsShown(FragmentoBase fragment) {
        // With no child views the loop is skipped and the result is true, so an empty status
        // folder ends the wait at once.
        for (int i = 0; i < fragment.recyclerView.getChildCount(); i++) {
            ImageView thumbnail = fragment.recyclerView.getChildAt(i).findViewById(R.id.pictures_thumbnail);
            if (thumbnail.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
