package textlayout;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

/**
 * STAND-IN for the unserved textlayout library: a View that draws a prebuilt text Layout and
 * measures itself from it.
 */
public class BaseTextView extends View {

    protected Layout layout;

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextLayout(Layout layout) {
        this.layout = layout;
    }

    protected int resolveWidth(int size, int spec) {
        return resolveSize(size, spec);
    }

    protected int resolveHeight(int size, int spec) {
        return resolveSize(size, spec);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = getPaddingLeft() + getPaddingRight() + (layout == null ? 0 : layout.getWidth());
        int h = getPaddingTop() + getPaddingBottom() + (layout == null ? 0 : layout.getHeight());
        setMeasuredDimension(resolveWidth(w, widthSpec), resolveHeight(h, heightSpec));
    }
}
