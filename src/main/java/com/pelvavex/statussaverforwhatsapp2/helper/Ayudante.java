/*
 * Copies a status file into a folder named by the app_name string, placed directly under the
 * external storage root. It sorts files into images and videos by checking a lowercased extension
 * against two fixed lists. Both public save methods go through one private copy routine, so images
 * and videos always end up in the same folder.
 */
package com.pelvavex.statussaverforwhatsapp2.helper;

import android.content.Context;
import android.os.Environment;

import com.pelvavex.statussaverforwhatsapp2.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Saves statuses into the app's own folder on external storage, named after the app, and tells
 * images and videos apart by their extension. Every tab and app variant saves into that one folder.
 */
public class Ayudante {

    /**
     * Both lists hold lowercase entries, and extension() lowercases before the lookup, so "PNG"
     * and "png" both match. A file with no extension matches neither list.
     */
    private static final List<String> IMAGENES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm");
    private final Context context;

    public Ayudante(Context context) {
        this.context = context;
    }

    /**
     * Behaves the same as transfervid: both only delegate to guardar.
     */
    public void transferpic(File file) {
        guardar(file);
    }

    public void transfervid(File file) {
        guardar(file);
    }

    /**
     * Copies the file, with the same name and bytes, into the save folder, which is created when
     * missing.
     */
    private void guardar(File file) {
        File carpeta = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        try {
            // copyFileToDirectory replaces a file of the same name that was saved earlier. An I/O
            // failure is only printed, so callers get no signal that the copy failed.
            FileUtils.copyFileToDirectory(file, carpeta);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean esImagen(File file) {
        return IMAGENES.contains(extension(file));
    }

    public static boolean esVideo(File file) {
        return VIDEOS.contains(extension(file));
    }

    private static String extension(File file) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so "JPG" always
        // becomes "jpg".
        return FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.ROOT);
    }
}
