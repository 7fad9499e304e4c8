/*
 * Supplies a RecyclerView with thumbnails of media files, keyed by their paths, and gets
 * multi-selection state from SelectableAdapter. Callers fill the list with addPath and
 * setEmptyView and receive taps through the OnItemActionListener given to the constructor. Save
 * and delete requests take a list of selected positions and run a FileActionTask. doInBackground
 * does the file work off the main thread. onPostExecute then runs on the main thread, removes rows
 * for deleted files, refreshes the empty view and shows a toast. Positions index into paths, so
 * they must still match the list when the task runs.
 */
package com.pelvavex.statussaverforwhatsapp2.adaptador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelvavex.statussaverforwhatsapp2.R;
import com.pelvavex.statussaverforwhatsapp2.helper.Ayudante;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaAdapter extends SelectableAdapter<MediaAdapter.MediaViewHolder> {
    /**
     * Shared with every holder, and also called directly by the thumbnail listeners set in
     * onBindViewHolder.
     */
    private MediaViewHolder.OnItemActionListener listener;
    /**
     * Chooses one layout for every row; the per-position viewType argument of onCreateViewHolder
     * is not consulted.
     */
    private ViewType viewType;
    private ArrayList<String> paths;
    private View emptyView;

    public MediaAdapter(ViewType viewType, MediaViewHolder.OnItemActionListener listener) {
        this.viewType = viewType;
        this.listener = listener;
        paths = new ArrayList<>();
    }

    /**
     * Removing an entry shifts every later position down by one, which is why removeItems works
     * from the highest position to the lowest.
     */
    private void removeItem(int position) {
        paths.remove(position);
        notifyItemRemoved(position);
    }

    public void saveImages(Context context, List<Integer> selected) {
        new FileActionTask(context, Action.GUARDAR_IMAGEN, selected).execute();
    }

    public void saveVideos(Context context, List<Integer> selected) {
        new FileActionTask(context, Action.GUARDAR_VIDEO, selected).execute();
    }

    /**
     * Returns the live list itself, so any change a caller makes shows up in the adapter without a
     * notification.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    /**
     * Requires setEmptyView to have been called first; removeItems calls this after every batch
     * removal.
     */
    public void updateEmptyView() {
        if (paths.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return paths != null ? paths.size() : 0;
    }

    public synchronized String getItem(int position) {
        return paths.get(position);
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int layoutRes = 0;

        if (this.viewType == ViewType.IMAGE) {
            layoutRes = R.layout.pictures_item_view;
        }
        if (this.viewType == ViewType.VIDEO) {
            layoutRes = R.layout.videos_item_view;
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);


        return new MediaViewHolder(itemView, listener);
    }

    /**
     * Clears without notifying RecyclerView; a caller that needs a redraw must notify it.
     */
    public void clear() {
        paths.clear();
    }

    private void removeItems(List<Integer> positions) {

        // Sort descending so runs of consecutive positions can be removed as ranges
        Collections.sort(positions, (lhs, rhs) -> rhs - lhs);
        while (!positions.isEmpty()) {

            // A lone remaining position is removed on its own.
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {

                int count = 1;

                // count grows while each next entry is exactly one below the previous one; for
                // [7,6,5,3,2] it stops at 3, covering 7, 6 and 5.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));

                } else {
                    // The last entry of the run is its lowest position, so removeRange(5, 3)
                    // clears rows 5, 6 and 7; the next pass turns [3,2] into removeRange(2, 2).
                    removeRange(positions.get(count - 1), count);
                }

                // Drops the handled entries from the front so that the next loop pass starts at
                // the next lower run.
                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }


        updateEmptyView();
    }

    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            // Removes at the same index each time, because each removal slides the next element of
            // the range into that slot.
            paths.remove(positionStart);
        }

        // One range notification lets RecyclerView animate the whole block together.
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void deleteFiles(Context context, List<Integer> selected) {
        new FileActionTask(context, Action.BORRAR, selected).execute();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {

        File file = new File(paths.get(position));
        // DATA puts the decoded source data into Glide's disk cache rather than the resized
        // result.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA);
        // Glide.with(view) ties the request to the lifecycle of the view's host, so it is
        // cancelled with it.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(holder.thumbnail).asBitmap();

        requestBuilder.load(file);
        RequestBuilder<Bitmap> imgThumbRequestBuilder = requestBuilder.apply(options);
        imgThumbRequestBuilder.transition(BitmapTransitionOptions.withCrossFade());
        imgThumbRequestBuilder.into(holder.thumbnail);

        // INVISIBLE hides the selection overlay but keeps its layout space, so rows don't resize
        // when selection changes.
        holder.parentLayout.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        // These listeners handle taps on the thumbnail itself; the holder's own listeners on
        // itemView get taps elsewhere in the row. Positions are read when the tap happens, so they
        // stay correct after items move.
        holder.thumbnail.setOnLongClickListener(view -> {

            if (listener != null) {
                listener.onItemLongClick(holder.getLayoutPosition());
            }

            // Consuming the long press stops a normal click from firing after it.
            return true;
        });

        holder.thumbnail.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(holder.getLayoutPosition());
            }
        });

    }

    /**
     * Adds without notifying; callers must notify RecyclerView after adding.
     */
    public void addPath(String path) {
        paths.add(path);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnail;
        RelativeLayout parentLayout;
        private OnItemActionListener selectionListener;

        MediaViewHolder(View itemView, OnItemActionListener itemSelectionListener) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.pictures_thumbnail);
            parentLayout = itemView.findViewById(R.id.parent_pic);

            selectionListener = itemSelectionListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        public interface OnItemActionListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }

        @Override
        public void onClick(View view) {
            if (selectionListener != null) {
                selectionListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Reports the long press as not consumed when no listener is set.
            return selectionListener != null && selectionListener.onItemLongClick(getLayoutPosition());
        }
    }

    public enum Action {BORRAR, GUARDAR_VIDEO, GUARDAR_IMAGEN}

    public enum ViewType {IMAGE, VIDEO}

    private class FileActionTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference keeps the task from holding the context alive; onPostExecute clears it
         * when done.
         */
        private WeakReference<Context> contextRef;
        private boolean success;
        private Action action;
        private List<Integer> positions;
        /**
         * Collects positions whose files were actually deleted, so that on partial failure only
         * those rows are removed.
         */
        private List<Integer> deleted = new ArrayList<>();

        private FileActionTask(Context context, Action action, List<Integer> positions) {
            contextRef = new WeakReference<>(context);
            this.action = action;
            this.positions = positions;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            switch (action) {
                case BORRAR:
                    // A selected file that no longer exists counts as a failure and is not
                    // deleted. Success means every file was deleted; only deleted ones lose their
                    // rows.
                    success = true;
                    for (int position : positions) {

                        File file = new File(paths.get(position));

                        if (file.exists()) {
                            if (file.delete()) {
                                System.out.println("file Deleted :" + file.getPath());
                                deleted.add(position);
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                    break;
                // success turns true only inside the loop, so an empty selection leaves it false
                // and the error toast shows.
                case GUARDAR_VIDEO:
                    for (int position : positions) {
                        new Ayudante(contextRef.get()).transfervid(new File(paths.get(position)));
                        success = true;
                    }
                    break;
                case GUARDAR_IMAGEN:
                    for (int position : positions) {
                        new Ayudante(contextRef.get()).transferpic(new File(paths.get(position)));
                        success = true;
                    }
                    break;
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            String toastMessage = "";

            if (action == Action.GUARDAR_IMAGEN) {
                if (success) {
                    toastMessage = contextRef.get().getString(R.string.picturesaved);
                } else {
                    toastMessage = "Error al guardar imagen";
                }

            } else if (action == Action.BORRAR) {
                if (success) {
                    // On full success every selected row is removed; otherwise only rows in
                    // deleted go, and rows for files that failed stay listed.
                    removeItems(positions);
                    toastMessage = "Archivos Eliminados";
                } else {
                    removeItems(deleted);
                    toastMessage = "Hubo un problema al borrar los archivos";
                }

            } else if (action == Action.GUARDAR_VIDEO) {

                if (success) {
                    toastMessage = contextRef.get().getString(R.string.videosaved);
                } else {
                    toastMessage = "Error al guardar video";
                }
            }

            // The context may already be cleared by the time the task ends; it is read once for
            // the toast and once more before clearing.
            Toast.makeText(contextRef.get(), toastMessage, Toast.LENGTH_SHORT).show();

            if (contextRef.get() != null) {
                contextRef.clear();
            }

        }
    }
}
