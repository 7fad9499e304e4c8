/*
 * Gives each item of a grid run by a GridLayoutManager its offsets, worked out from its adapter
 * position. The column decides how the side spacing is split between left and right, the first row
 * alone gets a top offset, and every row gets a bottom one.
 */
package com.pelvavex.statussaverforwhatsapp2.helper;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a grid equally: the same number of pixels between columns, between rows and
 * along the edges.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public EqualSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Any other layout manager fails this cast.
        int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int column = position % columns;

        // Each column gives up part of its side spacing so that all gaps come out equal.
        outRect.left = spacing - column * spacing / columns;
        // Example with spacing 12 and 3 columns. Column 0 gets left 12 and right 4, column 1 gets
        // 8 and 8, and column 2 gets 4 and 12. Neighbouring gaps add up to 4+8 and 8+4, which is
        // 12, the same as the edges.
        outRect.right = (column + 1) * spacing / columns;
        // Rows after the first rely on the bottom offset of the row above, so vertical gaps also
        // equal spacing.
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
