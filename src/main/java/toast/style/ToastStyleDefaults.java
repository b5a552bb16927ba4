/*
 * Supplies fixed fallback values for a toast style: centered gravity, zero offsets and zero left
 * and top padding, each returned regardless of the style passed in.
 */
package toast.style;

import android.view.Gravity;

import com.hjq.toast.config.IToastStyle;

/**
 * Default values for an {@link IToastStyle}.
 */
public abstract class ToastStyleDefaults {

    /**
     * Gravity.CENTER centers on both the horizontal and vertical axes.
     */
    public static int getDefaultGravity(IToastStyle style) {
        return Gravity.CENTER;
    }

    public static float getDefaultXOffset(IToastStyle style) {
        return 0f;
    }

    public static float getDefaultYOffset(IToastStyle style) {
        return 0f;
    }

    public static int getDefaultPaddingLeft(IToastStyle style) {
        return 0;
    }

    public static int getDefaultPaddingTop(IToastStyle style) {
        return 0;
    }
}
