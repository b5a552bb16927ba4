/*
 * Draws and drives the fast-scroll thumb of a MyRecyclerView. The view places the thumb with
 * setThumbPosition, paints it from its own draw pass with draw, and forwards touches to
 * onTouchEvent with the down position and the last y. Once a touch on the thumb moves past the
 * touch slop, the thumb's y inside the padded height becomes a 0..1 fraction for scrollToProgress,
 * and onFastScrollEnd is called on release. animateThumb widens or narrows the thumb and fades its
 * color, and the width setters it reaches by reflection rebuild the path and invalidate the view.
 */
package com.prirovio.alquran.utils;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;

import com.prirovio.alquran.R;
import com.prirovio.alquran.customviews.MyRecyclerView;

public class FastScrollBar {

    private int thumbWidth;
    private int thumbHeight;
    private int  normalColor;

    private final Rect dirtyRect = new Rect();
    private final Rect thumbBounds = new Rect();
    /**
     * (-1, -1) means not yet placed; draw skips the thumb until setThumbPosition gives a
     * non-negative origin.
     */
    private final Point thumbOrigin = new Point(-1, -1);
    private final Path thumbPath = new Path();

    private int trackWidth;
    private int  maxThumbWidth;
    private int minThumbWidth;
    private int  activeColor;

    private int touchInset;
    /**
     * True from the moment a thumb drag starts until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;
    private boolean pendingPageScroll;
    private float thumbPosition;
    /**
     * Distance from the thumb's top to the finger, kept so the thumb does not jump to the touch
     * point while dragged.
     */
    private int dragOffset;
    private AnimatorSet animatorSet;
    /**
     * Latched once the finger moves past the paging slop within one gesture; while set, a drag
     * cannot start until the gesture ends.
     */
    private boolean pagingTriggered;
    private boolean pagingEnabled;
    private MyRecyclerView recyclerView;
    private Paint trackPaint;
    private Paint thumbPaint;

    public FastScrollBar(MyRecyclerView recyclerView, AttributeSet attr, int defaultNormalColor, int defaultActiveColor) {
        TypedArray a = recyclerView.getContext().obtainStyledAttributes(attr, R.styleable.MyRecyclerView);
        Resources r = recyclerView.getResources();
        normalColor = a.getColor(R.styleable.MyRecyclerView_fsThumbNormalColor, defaultNormalColor);
        activeColor = a.getColor(R.styleable.MyRecyclerView_fsThumbActiveColor, defaultActiveColor);
        a.recycle();
        this.recyclerView = recyclerView;
        this.trackPaint = new Paint();
        this.trackPaint.setColor(Color.TRANSPARENT);
        this.thumbPaint = new Paint();
        this.thumbPaint.setAntiAlias(true);
        this.thumbPaint.setColor(this.normalColor);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.minThumbWidth = r.getDimensionPixelSize(R.dimen.fastscroll_thumb_min_width);
        this.thumbWidth = this.minThumbWidth;
        this.maxThumbWidth = r.getDimensionPixelSize(R.dimen.fastscroll_thumb_max_width);
        this.thumbHeight = r.getDimensionPixelSize(R.dimen.fastscroll_thumb_height);
        this.touchInset = r.getDimensionPixelSize(R.dimen.fastscroll_thumb_touch_inset);
        if (recyclerView.isThumbAlwaysExpanded()) {
            // An always-expanded thumb is animated to full width and the active color right away.
            animateThumb(true);
        }
    }

    private boolean hitsThumb(int x, int y) {
        this.thumbBounds.set(this.thumbOrigin.x, this.thumbOrigin.y, this.thumbOrigin.x
                + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        // Rect.inset moves each edge inward by touchInset, so a negative value enlarges the hit
        // box: origin (100, 200), size 8 × 48 and inset -16 give x 84..124 and y 184..264.
        this.thumbBounds.inset(this.touchInset, this.touchInset);
        return this.thumbBounds.contains(x, y);
    }

    /**
     * Applies an animated thumb color value.
     */
    private void applyAnimatedColor(ValueAnimator animation){
        this.thumbPaint.setColor((Integer) animation.getAnimatedValue());
        this.recyclerView.invalidate();
    }

    private void rebuildThumbPath() {
        this.thumbPath.reset();
        // All control points of the cubic lie on the left edge, so the outline closes into a plain
        // thumbWidth × thumbHeight rectangle.
        this.thumbPath.moveTo(this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y);
        this.thumbPath.lineTo(this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        this.thumbPath.lineTo(this.thumbOrigin.x, this.thumbOrigin.y + this.thumbHeight);
        this.thumbPath.cubicTo(this.thumbOrigin.x, this.thumbOrigin.y + thumbHeight,
                this.thumbOrigin.x, this.thumbOrigin.y + this.thumbHeight / 2,
                this.thumbOrigin.x, this.thumbOrigin.y);
        this.thumbPath.close();
    }

    public void animateThumb(boolean isVisible) {
        if (this.animatorSet != null) {
            // Cancel the running set so two animations do not fight over the widths and color.
            this.animatorSet.cancel();
        }
        this.animatorSet = new AnimatorSet();
        // ObjectAnimator finds setTrackWidth/setThumbWidth by reflection from these names, so
        // renaming either breaks the animation. There are no getters, so each starts from the
        // current width given here.
        ObjectAnimator trackAnimator = ObjectAnimator.ofInt(this, "trackWidth", trackWidth, (isVisible) ? maxThumbWidth : minThumbWidth);
        ObjectAnimator thumbAnimator = ObjectAnimator.ofInt(this, "thumbWidth", thumbWidth, (isVisible) ? maxThumbWidth : minThumbWidth);
        animatorSet.playTogether(trackAnimator, thumbAnimator);
        if(activeColor != normalColor) {
            // Fades from the current paint color, so a reversal mid-fade continues smoothly;
            // skipped when both colors match.
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), thumbPaint.getColor(), (isVisible) ? activeColor : normalColor);
            colorAnimator.addUpdateListener(this::applyAnimatedColor);
            // play() without a follow-up adds the color fade to the set with no ordering, so it
            // starts together with the width animators.
            animatorSet.play(colorAnimator);
        }
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    public void draw(Canvas c) {
        if (this.thumbOrigin.x < 0 || this.thumbOrigin.y < 0) {
            // No thumb to draw
            return;
        }
        if (this.trackPaint.getAlpha() > 0) {
            c.drawRect(this.thumbOrigin.x, 0, this.thumbOrigin.x + this.thumbWidth,
                    this.recyclerView.getHeight(), this.trackPaint);
        }
        c.drawPath(this.thumbPath, this.thumbPaint);
    }

    public int getThumbHeight(){
        return this.thumbHeight;
    }

    public int getMaxThumbWidth(){
        return this.maxThumbWidth;
    }

    public void onTouchEvent(MotionEvent ev, int downX, int downY, int lastY) {
        ViewConfiguration config = ViewConfiguration.get(this.recyclerView.getContext());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hitsThumb(downX, downY)) {
                    // Only a down on the thumb sets the offset; elsewhere it keeps 0 from the last
                    // reset.
                    this.dragOffset = downY - this.thumbOrigin.y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.pagingTriggered |= Math.abs((int) ev.getY() - downY) > config.getScaledPagingTouchSlop();
                if (!this.dragging && !this.pagingTriggered && hitsThumb(downX, lastY)
                        && Math.abs((int) ev.getY() - downY) > config.getScaledTouchSlop()) {
                    // Stops parent views from taking over the gesture once the drag has started.
                    this.recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    this.dragging = true;
                    if (this.pagingEnabled) {
                        this.pendingPageScroll = true;
                    }
                    // Makes the offset lastY minus the thumb top, measured from the latest finger
                    // position rather than the down point.
                    this.dragOffset += lastY - downY;
                    animateThumb(true);
                }
                if (this.dragging) {
                    int top = this.recyclerView.getBackgroundPadding().top;
                    // bottom is the lowest thumb top that keeps the whole thumb inside the
                    // padding.
                    int bottom = this.recyclerView.getHeight() - this.recyclerView.getBackgroundPadding().bottom - this.thumbHeight;
                    float y = Math.max((float) top, Math.min(bottom, (int) ev.getY() - this.dragOffset));
                    // The clamped y maps linearly to progress: height 1000, no padding and thumb
                    // height 100 give bottom 900, so y 450 scrolls to 0.5.
                    this.recyclerView.scrollToProgress((y - top) / (bottom - top));
                    this.thumbPosition = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.dragOffset = 0;
                this.thumbPosition = 0;
                this.pagingTriggered = false;
                if (this.dragging) {
                    this.dragging = false;
                    // The end callback fires only if this gesture became a drag.
                    this.recyclerView.onFastScrollEnd();
                }
                break;
        }
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void enableDragPaging() {
        this.pagingEnabled = true;
    }

    public void setActiveColor(int color){
        activeColor = color;
        // The paint switches to this color at once whatever the thumb's state; the next
        // animateThumb fades from it.
        thumbPaint.setColor(color);
        recyclerView.invalidate();
    }

    public void setNormalColor(int color){
        normalColor = color;
        thumbPaint.setColor(color);
        recyclerView.invalidate();
    }

    public void setThumbPosition(int x, int y) {
        // An unchanged origin returns early, skipping the path rebuild and redraw.
        if (this.thumbOrigin.x == x && this.thumbOrigin.y == y) return;
        this.dirtyRect.set(this.thumbOrigin.x, this.thumbOrigin.y,
                this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        this.thumbOrigin.set(x, y);
        rebuildThumbPath();
        this.dirtyRect.union(this.thumbOrigin.x, this.thumbOrigin.y,
                this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        this.recyclerView.invalidate();
    }

    @Keep
    public void setThumbWidth(int width) {
        this.dirtyRect.set(this.thumbOrigin.x, this.thumbOrigin.y,
                this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        this.thumbWidth = width;
        rebuildThumbPath();
        this.dirtyRect.union(this.thumbOrigin.x, this.thumbOrigin.y,
                this.thumbOrigin.x + this.thumbWidth, this.thumbOrigin.y + this.thumbHeight);
        this.recyclerView.invalidate();
    }

    @Keep
    public void setTrackWidth(int width) {
        this.dirtyRect.set(this.thumbOrigin.x, 0, this.thumbOrigin.x + this.thumbWidth,
                this.recyclerView.getHeight());
        // trackWidth serves as the start value of the next track animation; the path and the track
        // rectangle use thumbWidth.
        this.trackWidth = width;
        rebuildThumbPath();
        this.dirtyRect.union(this.thumbOrigin.x, 0, this.thumbOrigin.x + this.thumbWidth,
                this.recyclerView.getHeight());
        this.recyclerView.invalidate();
    }

}
