/*
 * Lists one folder in the background and fills a MediaAdapter with the image or video paths it
 * holds, newest first. Building the task starts it when the path is non-empty, so callers only
 * construct it. onPreExecute clears the adapter and shows the refresh spinner on the UI thread.
 * doInBackground sorts and filters the listing into the adapter. onPostExecute attaches the
 * adapter to the grid, updates the empty view and stops the spinner, and views are held through
 * weak references so the task does not keep a destroyed fragment's layout alive.
 */
package com.pelvavex.statussaverforwhatsapp2.helper;

import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvavex.statussaverforwhatsapp2.adaptador.MediaAdapter;
import com.pelvavex.statussaverforwhatsapp2.wasap.FragmentoBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class FileLoaderTask extends AsyncTask<Void, String, Void> {
    private final WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private final WeakReference<GridRecyclerView> gridRef;
    private final MediaAdapter adapter;
    private final String path;
    private final MediaAdapter.ViewType mediaType;
    private File directory;
    private File[] files;

    public FileLoaderTask(FragmentoBase fragment, String path, MediaAdapter.ViewType mediaType) {
        this.refreshLayoutRef = new WeakReference<>(fragment.swipeRefresh);
        this.gridRef = new WeakReference<>(fragment.recyclerView);
        this.adapter = fragment.adapter;
        this.path = path;
        this.mediaType = mediaType;
        // The empty view is handed over up front so updateEmptyView in onPostExecute can show or
        // hide it.
        adapter.setEmptyView(fragment.emptyView);

        // With a null or empty path the task never runs, so the adapter is neither cleared nor
        // attached to the grid.
        if (this.path != null && !this.path.isEmpty()) {
            execute();
        }
    }

    @Override protected Void doInBackground(Void... params) {
        if (path != null && !path.trim().isEmpty()) {
            directory = new File(path);
        } else {
            directory = null;
        }

        if (directory != null) {
            // listFiles returns null when the path is not a readable directory, which skips
            // straight to the final return.
            files = directory.listFiles();
        } else {
            files = null;
        }

        if (files != null && files.length > 0) {
            // One pass: a listing that cannot be sorted or added ends the load with what was added
            // so far, since retrying the same listing would fail the same way forever.
            while (true) {
                if (files != null && files.length >= 1) {
                    try {
                        // Sorts newest first by last-modified time: files with times 300, 100 and
                        // 200 end up in the order 300, 200, 100.
                        Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);

                        if (files != null && files.length != 0) {
                            for (final File file : files) {
                                // Only entries matching the requested media type are kept, judged
                                // by Ayudante's checks; anything else in the folder is skipped.
                                if (mediaType == MediaAdapter.ViewType.IMAGE && Ayudante.esImagen(file)) {
                                    adapter.addPath(file.getAbsolutePath());
                                } else if (mediaType == MediaAdapter.ViewType.VIDEO && Ayudante.esVideo(file)) {
                                    adapter.addPath(file.getAbsolutePath());
                                }
                            }
                        }
                        return null;
                    } catch (final Exception ignored) {
                        break;
                    }
                }
            }
        }

        return null;
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();

        adapter.clear();
        refreshLayoutRef.get().setRefreshing(true);
    }

    @Override protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // The adapter is attached only after loading finishes, and the layout animation is
        // scheduled so items animate in together. The fragment's views may have been destroyed
        // and collected meanwhile.
        GridRecyclerView grid = gridRef.get();
        if (grid != null) {
            grid.setAdapter(adapter);
            grid.scheduleLayoutAnimation();
        }
        adapter.updateEmptyView();

        SwipeRefreshLayout refreshLayout = refreshLayoutRef.get();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (refreshLayoutRef != null && refreshLayoutRef.get() != null) {
            refreshLayoutRef.clear();
        }

        if (gridRef.get() != null) {
            gridRef.clear();
        }
    }
}
