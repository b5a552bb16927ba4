package textlayout;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;

/**
 * STAND-IN for the unserved textlayout library: the spanned text of an ellipsized layout, which
 * keeps the layout it was laid out in.
 */
public class LayoutSpan extends SpannableString {

    private StaticLayout layout;

    public LayoutSpan(Spanned source) {
        super(source);
    }

    public void setLayout(StaticLayout layout) {
        this.layout = layout;
    }
}
