package textlayout;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;

/**
 * STAND-IN for the unserved textlayout library: the spanned text of an ellipsized layout, which
 * keeps the layout it was laid out in.
 */
public class LayoutSpan extends SpannableString {

    public LayoutSpan(Spanned source) {
        super(source);
    }

    /** The ellipsis is drawn by the layout itself here, so the span keeps nothing of it. */
    public void setLayout(StaticLayout layout) {
    }
}
