package textlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * STAND-IN for the unserved textlayout library: the text attributes a text view reads from its
 * XML (text, colour, size, lines, ellipsis, gravity, width and spacing).
 */
public class LayoutParams {

    public CharSequence text = "";
    public ColorStateList textColors = ColorStateList.valueOf(0xFF000000);
    public float textSize;
    public float spacingAdd;
    public float spacingMult = 1f;
    public int maxLines = Integer.MAX_VALUE;
    public int ellipsize;
    public int maxWidth = Integer.MAX_VALUE;
    private int gravity = Gravity.TOP | Gravity.START;

    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor,
            android.R.attr.ellipsize, android.R.attr.gravity, android.R.attr.maxWidth,
            android.R.attr.text, android.R.attr.maxLines, android.R.attr.lineSpacingExtra,
            android.R.attr.lineSpacingMultiplier};

    public void read(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        // ATTRS is sorted by attribute id, as obtainStyledAttributes expects
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, Math.max(defStyleAttr, 0), Math.max(defStyleRes, 0));
        textSize = a.getDimension(0, textSize);
        ColorStateList colors = a.getColorStateList(1);
        if (colors != null) textColors = colors;
        ellipsize = a.getInt(2, 0);
        gravity = a.getInt(3, gravity);
        maxWidth = a.getDimensionPixelSize(4, Integer.MAX_VALUE);
        CharSequence t = a.getText(5);
        if (t != null) text = t;
        maxLines = a.getInt(6, Integer.MAX_VALUE);
        spacingAdd = a.getDimension(7, 0f);
        spacingMult = a.getFloat(8, 1f);
        a.recycle();
    }

    public int gravity() {
        return gravity;
    }

    /** Returns whether the gravity changed. */
    public boolean setGravity(int gravity) {
        if (this.gravity == gravity) return false;
        this.gravity = gravity;
        return true;
    }

    public static Layout.Alignment alignmentFor(View view, int gravity) {
        switch (Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return Layout.Alignment.ALIGN_CENTER;
            case Gravity.RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }
}
