/*
 * Lets a GridLayoutAnimationController animate a RecyclerView by giving each child the row and
 * column data that controller reads, computed from the GridLayoutManager's span count. Without an
 * adapter or a grid layout manager it falls back to RecyclerView's own animation parameters.
 */
package com.pelvavex.statussaverforwhatsapp2.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

@Keep public class GridRecyclerView extends RecyclerView {
    public GridRecyclerView(Context context) {
        super(context);
    }

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        final LayoutManager manager = getLayoutManager();

        if (getAdapter() == null || !(manager instanceof GridLayoutManager)) {
            super.attachLayoutAnimationParameters(child, params, index, count);
            return;
        }

        GridLayoutAnimationController.AnimationParameters gridAnimationParams;
        // Parameters already attached to this child are reused and rewritten on every layout pass
        // instead of being allocated again.
        gridAnimationParams = (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
        if (gridAnimationParams == null) {
            gridAnimationParams = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = gridAnimationParams;
        }

        gridAnimationParams.count = count;
        gridAnimationParams.index = index;
        int columns = ((GridLayoutManager) manager).getSpanCount();
        gridAnimationParams.columnsCount = columns;
        // A last, partly filled row counts too, e.g. 5 items in 2 columns make 3 rows.
        gridAnimationParams.rowsCount = (count + columns - 1) / columns;

        // Cell position is counted from the last child so the grid stays aligned to its end
        final int invertedIndex = count - 1 - index;
        // With 5 items in 2 columns, index 0 gives inverted index 4, column 1, row 0; index 1
        // gives column 0, row 1; index 4 gives column 1, row 2, so only the first row is partly
        // filled.
        gridAnimationParams.column = columns - 1 - (invertedIndex % columns);
        gridAnimationParams.row = gridAnimationParams.rowsCount - 1 - invertedIndex / columns;
    }
}
