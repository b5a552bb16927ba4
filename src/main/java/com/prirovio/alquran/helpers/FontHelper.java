/*
 * Sets a custom typeface on text views from a font path or URL, using fonts obtained through
 * FontCustomCache. Each of the three methods runs the same steps for a different view type: it
 * skips null or empty paths, loads the font, and applies it only when loading returned a typeface.
 * When a font is missing or fails to load, the view keeps whatever typeface it already had.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.utils.FontCustomCache;

public class FontHelper {

    public static void applyFontToTextView(TextView view, String fontUrlOrPath, Context context) {
        if (fontUrlOrPath == null || fontUrlOrPath.length() == 0) return;
        // The load goes through the cache on every call, so repeated calls with the same path do
        // not need their own caching.
        Typeface typeface = FontCustomCache.loadFont(fontUrlOrPath, context);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static void applyFontToAppCompatTextView(AppCompatTextView view, String fontUrlOrPath, Context context) {
        if (fontUrlOrPath == null || fontUrlOrPath.length() == 0) return;
        Typeface typeface = FontCustomCache.loadFont(fontUrlOrPath, context);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static void applyFontToArabicTextView(TextViewArabic view, String fontUrlOrPath, Context context) {
        if (fontUrlOrPath == null || fontUrlOrPath.length() == 0) return;
        Typeface typeface = FontCustomCache.loadFont(fontUrlOrPath, context);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

}
