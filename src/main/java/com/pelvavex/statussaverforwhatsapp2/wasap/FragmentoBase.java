/*
 * Shows one folder's images or videos in a two-column grid with pull to refresh, opens a tapped
 * item in a viewer, and offers multi-select save, share, delete and select-all through a
 * contextual action mode. The host calls setMediaType, setFolderPath and setParentName before the
 * view is created. onCreateView builds the views, then refreshItems starts a FileLoaderTask that
 * reads the public swipeRefresh, recyclerView, adapter and emptyView fields. Selection lives in
 * the adapter, and a non-null actionMode switches taps from opening items to toggling them.
 */
package com.pelvavex.statussaverforwhatsapp2.wasap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvavex.statussaverforwhatsapp2.ActivityForW;
import com.pelvavex.statussaverforwhatsapp2.GaleriaActivity;
import com.pelvavex.statussaverforwhatsapp2.MasEstados;
import com.pelvavex.statussaverforwhatsapp2.R;
import com.pelvavex.statussaverforwhatsapp2.VidPlayer;
import com.pelvavex.statussaverforwhatsapp2.VideoPlayerActivity;
import com.pelvavex.statussaverforwhatsapp2.adaptador.MediaAdapter;
import com.pelvavex.statussaverforwhatsapp2.helper.EqualSpacingItemDecoration;
import com.pelvavex.statussaverforwhatsapp2.helper.FileLoaderTask;
import com.pelvavex.statussaverforwhatsapp2.helper.GridRecyclerView;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentoBase extends Fragment implements MediaAdapter.MediaViewHolder.OnItemActionListener {

    public SwipeRefreshLayout swipeRefresh;
    public GridRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    public ActionMode actionMode;
    public MediaAdapter adapter;
    private MediaAdapter.ViewType mediaType;
    private String folderPath;
    public ImageView emptyView;
    private AppCompatActivity activity;
    private ActivityForW parentActivity;
    private FileLoaderTask loadTask;
    /**
     * A single callback instance is reused for every action mode this fragment starts.
     */
    private ActionModeCallback actionCallback = new ActionModeCallback();
    private String parentName;
    private View rootView;
    /**
     * Layout manager state captured in onItemClick just before a viewer is launched and restored
     * in onActivityResult.
     */
    private Parcelable recyclerState;
    /**
     * Ad settings forwarded to the viewer activities as the tipoads and habilitado extras.
     */
    private String adsType, adsEnabled;

    @Keep public FragmentoBase() {}

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (activity == null) {
            ensureActivity();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 113 triggers the scroll restore; any other result leaves the grid where
        // it is.
        if (resultCode == 113) {
            System.out.println("Marlow --> " + resultCode);
            layoutManager = recyclerView.getLayoutManager();

            if (layoutManager != null) {
                layoutManager.onRestoreInstanceState(recyclerState);
            }
        }
    }

    @Override public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // parentActivity is set only when the host is an ActivityForW; otherwise it stays null and
        // onViewCreated falls back to default ad settings.
        if (parentActivity == null && context instanceof ActivityForW) {
            parentActivity = (ActivityForW) this.getActivity();
        }

        ensureActivity();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        ensureActivity();

        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            ensureActivity();
        }

        // The views must be assigned before refreshItems, because FileLoaderTask's constructor
        // reads swipeRefresh, recyclerView and emptyView from this fragment.
        rootView = inflater.inflate(R.layout.fragment_pictures, container, false);
        emptyView = rootView.findViewById(R.id.vista_vacia);
        recyclerView = rootView.findViewById(R.id.pictures_recyclerView);
        swipeRefresh = rootView.findViewById(R.id.fragment_foto);

        // This first adapter only fills the grid until loading ends; refreshItems replaces it and
        // the loader attaches the new one in onPostExecute.
        adapter = new MediaAdapter(mediaType, this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(() -> refreshItems());
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorPrimary), ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.photos_list_spacing)));

        refreshItems();
        return rootView;
    }

    @Override public void onDetach() {
        super.onDetach();

        parentActivity = null;

        // A cancelled AsyncTask skips onPostExecute, so a load still in flight does not attach its
        // adapter to a grid that is going away.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override public void onPause() {
        // Leaving the screen ends any selection, which onDestroyActionMode then clears.
        if (actionMode != null) {
            actionMode.finish();
        }

        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStop() {
        super.onStop();

        // Only a task that is still running is cancelled; a finished one needs nothing.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (activity == null) {
            ensureActivity();
        }

        // Without an ActivityForW host, ads default to enabled with a fixed type.
        if (parentActivity == null) {
            adsEnabled = "true";
            adsType = "facebook";
        } else {
            adsEnabled = parentActivity.getAdsHabilitado();
            adsType = parentActivity.getTipoAds();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resolves the hosting activity: the attached one if there is one, otherwise a static instance
     * chosen by comparing parentName with the simple class names of ActivityForW and MasEstados.
     * That fallback needs setParentName to have been called, and with neither match activity stays
     * null.
     */
    private void ensureActivity() {
        if (activity == null && getActivity() != null) {
            activity = (AppCompatActivity) getActivity();
        }

        if (activity == null && getActivity() == null) {
            if (parentName.equals(ActivityForW.class.getSimpleName())) {
                activity = ActivityForW.getInstance();
            }

            if (parentName.equals(MasEstados.class.getSimpleName())) {
                activity = MasEstados.getInstance();
            }
        }
    }

    @Override public boolean onItemLongClick(int position) {
        // A long press toggles the item and starts action mode on the first selection; the title
        // shows the selection count.
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(actionCallback);
            actionMode.setTitle(String.valueOf(count));
        } else {
            actionMode.setTitle(String.valueOf(count));
        }

        // Toggling the last selected item off ends the mode, e.g. long-pressing the only selected
        // item drops the count to 0.
        if (count == 0) {
            actionMode.finish();
        }

        return true;
    }

    private void refreshItems() {
        // Ends the action mode first because its selections refer to the adapter about to be
        // replaced.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (adapter != null && adapter.getSelectedCount() == 0) {
            adapter.clearSelections();
        }

        // A load that is still running is cancelled so only the new task attaches an adapter.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        // The new adapter must exist before the loader is built, since the loader captures
        // fragment.adapter in its constructor and fills that instance.
        adapter = new MediaAdapter(mediaType, this);
        loadTask = new FileLoaderTask(this, folderPath, mediaType);
    }

    @Override public void onItemClick(int position) {
        if (actionMode != null) {
            adapter.toggleSelection(position);
            int count = adapter.getSelectedCount();

            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            // Outside action mode the scroll state is saved so onActivityResult can restore it.
            layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                recyclerState = layoutManager.onSaveInstanceState();
            }

            Intent intent = new Intent();
            // Images open the gallery at the tapped position with the full path list, so the
            // gallery can page through the other items.
            if (mediaType == MediaAdapter.ViewType.IMAGE) {
                intent = new Intent(activity, GaleriaActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("tipoads", adsType);
                intent.putExtra("habilitado", adsEnabled);
                intent.putStringArrayListExtra("list", adapter.getPaths());
            } else if (mediaType == MediaAdapter.ViewType.VIDEO) {
                // On API 15 exactly, the video plays alone from a file URI; from API 16 the player
                // gets the whole list and the position, like the gallery.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String uri = String.valueOf(Uri.fromFile(new File(adapter.getItem(position))));
                    intent = new Intent(activity, VideoPlayerActivity.class);
                    intent.putExtra("videoUrl", uri);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(activity, VidPlayer.class);
                    intent.putExtra("position", position);
                    intent.putExtra("tipoads", adsType);
                    intent.putExtra("habilitado", adsEnabled);
                    intent.putStringArrayListExtra("list", adapter.getPaths());
                }
            }

            // The viewer is launched for a result so onActivityResult can restore the saved scroll
            // position.
            startActivityForResult(intent, 113);
        }
    }

    public void setFolderPath(String route) {
        folderPath = route;
    }

    /**
     * Takes another folder and lists it again, as a pull to refresh does.
     */
    public void loadFromPath(String route) {
        setFolderPath(route);
        refreshItems();
    }

    public void setMediaType(MediaAdapter.ViewType viewType) {
        mediaType = viewType;
    }

    public void setActivity(AppCompatActivity active) {
        activity = active;
    }

    public void setParentName(String name) {
        parentName = name;
    }

    /**
     * Handles the multi-select menu; each action works on the adapter positions returned by
     * getSelectedItems, and ending the mode clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.guardar:
                    if (mediaType == MediaAdapter.ViewType.IMAGE) {
                        // Saving finishes the mode and then confirms with a snackbar anchored on
                        // the refresh layout.
                        adapter.saveImages(activity, adapter.getSelectedItems());
                        actionMode.finish();
                        Utilidad.showSnackbar(activity, swipeRefresh, R.string.picturesaved);
                    } else if (mediaType == MediaAdapter.ViewType.VIDEO) {
                        adapter.saveVideos(activity, adapter.getSelectedItems());
                        actionMode.finish();
                        Utilidad.showSnackbar(activity, swipeRefresh, R.string.videosaved);
                    }

                    return true;
                case R.id.compartir:

                    List<Integer> sel = adapter.getSelectedItems();
                    // From Android N, files are shared as FileProvider content URIs under the
                    // app's provider authority, with read permission granted to the receiver;
                    // earlier versions pass plain file URIs through a chooser.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri;
                        ArrayList<Uri> uris = new ArrayList<>();

                        for (int i : sel) {
                            // Selected positions index into getPaths(), so they must refer to the
                            // current adapter's list.
                            File file = new File(adapter.getPaths().get(i));
                            uri = FileProvider.getUriForFile(activity,"com.pelvavex.statussaverforwhatsapp2.provider", file);
                            uris.add(uri);
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType(mediaType == MediaAdapter.ViewType.VIDEO ? "video/*" : "image/*");
                        // One selection is sent with ACTION_SEND and a single stream; two or more
                        // use ACTION_SEND_MULTIPLE with the URI list.
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }

                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    } else {
                        Uri uri;
                        ArrayList<Uri> uris = new ArrayList<>();

                        for (int i : sel) {
                            File file = new File(adapter.getPaths().get(i));
                            uri = Uri.parse("file://" + file.getAbsolutePath());
                            uris.add(uri);
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType(mediaType == MediaAdapter.ViewType.VIDEO ? "video/*" : "image/*");
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    }

                    return true;
                case R.id.borrar:
                    // The empty view is refreshed right after deletion so an emptied folder shows
                    // it.
                    adapter.deleteFiles(activity, adapter.getSelectedItems());
                    adapter.updateEmptyView();
                    actionMode.finish();
                    return true;
                case R.id.seleccionar_todo:
                    // Works as a toggle: when everything is selected it clears and ends the mode.
                    // Otherwise it selects only the unselected items, e.g. with 2 of 5 selected it
                    // toggles the other 3 and sets the title to 5.
                    if (adapter.getItemCount() == adapter.getSelectedCount()) {
                        adapter.clearSelections();
                        actionMode.finish();
                        return true;
                    } else {
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (!adapter.isSelected(i)) {
                                adapter.toggleSelection(i);
                            }
                        }

                        actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
                        return true;
                    }
                default:
                    return false;
            }
        }

        @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_multi_select, menu);
            return true;
        }

        /**
         * Clearing actionMode here lets the next long press start a new mode and makes taps open
         * items again.
         */
        @Override public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelections();
            actionMode = null;
        }

        @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }
    }
}
