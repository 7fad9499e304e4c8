/*
 * Adds multi-selection to a RecyclerView adapter by keeping selected positions as keys in a
 * SparseBooleanArray. Only true entries are ever stored, so the array's size equals the number of
 * selected items. Every change notifies the affected rows so that subclasses can redraw selection
 * state when binding.
 */
package com.pelvavex.statussaverforwhatsapp2.adaptador;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }

    public void clearSelections() {
        // Takes the positions before clearing, so that each formerly selected row can still be
        // notified.
        List<Integer> tmp = getSelectedItems();
        selectedItems.clear();
        for (int position : tmp) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        // Keys come back in ascending order, because that is how SparseBooleanArray keeps them.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        // Builds the whole selection list on every call, so the cost grows with the number of
        // selected items.
        return getSelectedItems().contains(position);
    }

}
