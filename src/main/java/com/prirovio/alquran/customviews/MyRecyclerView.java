/*
 * Adds a fast-scroll thumb, held by a FastScrollBar, on top of a RecyclerView. After the list
 * draws itself, draw places the thumb along the right edge in proportion to the scroll offset and
 * has the bar paint it. Every touch, in both the intercept pass and the touch pass, goes first to
 * handleTouch. handleTouch records the down point and the previous y and forwards them to the bar.
 * While the bar reports dragging, the event is consumed and the RecyclerView's own handling is
 * skipped. The fsAlwaysExpanded attribute stops onFastScrollEnd from calling animateThumb(false).
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovio.alquran.R;
import com.prirovio.alquran.utils.FastScrollBar;

/**
 * A RecyclerView with the fast-scroll thumb that FastScrollBar draws at its right edge.
 */
public class MyRecyclerView extends RecyclerView {

    private final FastScrollBar fastScrollBar;
    private final boolean thumbAlwaysExpanded;
    private final Rect backgroundPadding = new Rect();
    /**
     * Set only on ACTION_DOWN and passed to the bar with every later event of the gesture.
     */
    private int downX;
    private int downY;
    /**
     * The y of the event before the current one, because handleTouch updates it only after
     * forwarding.
     */
    private int lastY;

    public MyRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRecyclerView);
        thumbAlwaysExpanded = a.getBoolean(R.styleable.MyRecyclerView_fsAlwaysExpanded, false);
        a.recycle();
        fastScrollBar = new FastScrollBar(this, attrs, 0x80888888, 0xFF888888);
    }

    public boolean isThumbAlwaysExpanded() {
        return thumbAlwaysExpanded;
    }

    /**
     * The same Rect is refilled on each call, so a caller must not keep it across calls.
     */
    public Rect getBackgroundPadding() {
        backgroundPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        return backgroundPadding;
    }

    /** Scrolls so that the row at this fraction (0..1) of the list is at the top. */
    public void scrollToProgress(float progress) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        // With 50 rows, progress 0.5 gives row 25; progress 1.0 gives 50, which is clamped to the
        // last row, 49.
        int position = Math.min(adapter.getItemCount() - 1, (int) (progress * adapter.getItemCount()));
        // An offset of 0 puts the row at the very top, whereas scrollToPosition only scrolls far
        // enough to bring the row into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    public void onFastScrollEnd() {
        if (!thumbAlwaysExpanded) fastScrollBar.animateThumb(false);
    }

    public void setThumbActiveColor(int color) {
        fastScrollBar.setActiveColor(color);
    }

    public void setTrackInactiveColor(int color) {
        fastScrollBar.setNormalColor(color);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // This is the scrollable distance; it is zero or less when all content fits, and then no
        // thumb is drawn.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) return;
        Rect pad = getBackgroundPadding();
        // The thumb's top can travel over the height inside the padding, less the thumb itself.
        // For example, with height 1000, no padding and a thumb of 100, the track is 900. At
        // offset 450 of a range of 900, y is 450.
        int track = getHeight() - pad.top - pad.bottom - fastScrollBar.getThumbHeight();
        int y = pad.top + (int) (track * (float) computeVerticalScrollOffset() / range);
        // The thumb is placed so that its widest form touches the right edge. Its top is kept no
        // higher than the top padding.
        fastScrollBar.setThumbPosition(getWidth() - fastScrollBar.getMaxThumbWidth(), Math.max(pad.top, y));
        fastScrollBar.draw(c);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return handleTouch(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return handleTouch(e) || super.onTouchEvent(e);
    }

    private boolean handleTouch(MotionEvent e) {
        int y = (int) e.getY();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) e.getX();
            downY = y;
            lastY = y;
        }
        fastScrollBar.onTouchEvent(e, downX, downY, lastY);
        // This is updated after forwarding, so that on the next event the bar receives this
        // event's y as the previous one.
        lastY = y;
        return fastScrollBar.isDragging();
    }
}
