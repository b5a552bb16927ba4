/*
 * A LinearLayoutManager whose smooth scrolls run at an adjustable speed. Each
 * smoothScrollToPosition call builds a fresh scroller whose speed is read from scrollSpeed, so a
 * setScrollSpeed call applies to scrolls started afterward.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
    private float scrollSpeed;

    public MyLinearLayoutManager(Context context, float speed) {
        super(context);
        scrollSpeed = speed;
    }

    public void setScrollSpeed(float speed) {
        this.scrollSpeed = speed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // This returns milliseconds per pixel, so a larger scrollSpeed scrolls
                        // slower; e.g. 100 on a 400 dpi screen gives 0.25 ms per pixel.
                        return scrollSpeed / (float) displayMetrics.densityDpi;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
