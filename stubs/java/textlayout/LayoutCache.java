package textlayout;

import android.text.StaticLayout;
import android.util.LruCache;

/**
 * STAND-IN for the unserved textlayout library: built layouts kept by their text.
 */
public class LayoutCache {

    public static final LayoutCache instance = new LayoutCache();

    private final LruCache<CharSequence, StaticLayout> cache = new LruCache<>(200);

    public StaticLayout get(CharSequence text) {
        return text == null ? null : cache.get(text);
    }

    public void put(CharSequence text, StaticLayout layout) {
        if (text != null) cache.put(text, layout);
    }

    public void remove(CharSequence text) {
        if (text != null) cache.remove(text);
    }
}
