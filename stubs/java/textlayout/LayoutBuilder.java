package textlayout;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * STAND-IN for the unserved textlayout library: builds a StaticLayout with
 * StaticLayout.Builder; a LayoutSpan given to it becomes the laid-out text.
 */
public class LayoutBuilder {

    private final CharSequence text;
    private final TextPaint paint;
    private final int width;
    private LayoutSpan span;
    private TextUtils.TruncateAt ellipsize;
    private int ellipsizedWidth = -1;
    private float spacingAdd;
    private float spacingMult = 1f;
    private int maxLines = Integer.MAX_VALUE;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private boolean includePad = true;

    private LayoutBuilder(CharSequence text, int start, int end, TextPaint paint, int width) {
        this.text = text.subSequence(start, end);
        this.paint = paint;
        this.width = Math.max(width, 0);
    }

    public static LayoutBuilder obtain(CharSequence text, int start, int end, TextPaint paint, int width) {
        return new LayoutBuilder(text, start, end, paint, width);
    }

    public LayoutBuilder setLineSpacing(float add, float mult) {
        spacingAdd = add;
        spacingMult = mult;
        return this;
    }

    public LayoutBuilder setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public LayoutBuilder setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public LayoutBuilder setIncludePad(boolean includePad) {
        this.includePad = includePad;
        return this;
    }

    public LayoutBuilder setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        return this;
    }

    public LayoutBuilder setSpan(LayoutSpan span) {
        this.span = span;
        return this;
    }

    public LayoutBuilder setEllipsizedWidth(int ellipsizedWidth) {
        this.ellipsizedWidth = ellipsizedWidth;
        return this;
    }

    public StaticLayout build() {
        CharSequence source = span != null ? span : text;
        StaticLayout.Builder b = StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                .setLineSpacing(spacingAdd, spacingMult)
                .setMaxLines(maxLines)
                .setAlignment(alignment)
                .setIncludePad(includePad);
        if (ellipsize != null) {
            b.setEllipsize(ellipsize).setEllipsizedWidth(ellipsizedWidth < 0 ? width : ellipsizedWidth);
        }
        return b.build();
    }
}
