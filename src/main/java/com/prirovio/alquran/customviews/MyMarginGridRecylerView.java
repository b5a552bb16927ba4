/*
 * An item decoration that spaces a grid. Every item gets a left and a top margin; only items in
 * the last column or the last row also get a right or a bottom one. So the gaps between cells are
 * one margin wide, and each outer edge also has one margin.
 */
package com.prirovio.alquran.customviews;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyMarginGridRecylerView extends RecyclerView.ItemDecoration {
    private final int margin;

    public MyMarginGridRecylerView(int margin) {
        this.margin = margin;
    }

    private void computeOffsets(
            Rect outRect, RecyclerView.LayoutManager layoutManager, int position, int itemCount) {
        // The cast requires the RecyclerView to use a GridLayoutManager.
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        //a partly filled last row still counts as a row
        int rowCount = (itemCount + spanCount - 1) / spanCount;
        int top, bottom;
        top = margin;
        // The pre-decrement turns the row count into the index of the last row; e.g. 7 items in 3
        // columns give 3 rows, so only position 6 (row 2) gets a bottom margin.
        bottom = position / spanCount == --rowCount ? margin : 0;
        outRect.left = margin;
        // Only the last column gets a right margin; the left margin of the next cell fills each
        // inner gap.
        outRect.right = position % spanCount == spanCount - 1 ? margin : 0;
        outRect.top = top;
        outRect.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildViewHolder(view).getBindingAdapterPosition();
        int itemCount = state.getItemCount();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        computeOffsets(outRect, layoutManager, itemPosition, itemCount);
    }
}
