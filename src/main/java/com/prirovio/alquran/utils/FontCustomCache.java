/*
 * Loads typefaces from the assets "fonts/" folder and keeps each in a static Hashtable keyed by
 * file name, so a font is created once per process; a failed load returns null and is not cached,
 * so the next call retries.
 */
package com.prirovio.alquran.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCustomCache {
    private final static Hashtable cache = new Hashtable();

    public static Typeface loadFont(String fileName, Context context) {
        Typeface tf = (Typeface) cache.get(fileName);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return (null);
            } catch (Exception e) {
                e.printStackTrace();
                return (null);
            }
            cache.put(fileName, tf);
        }
        return tf;
    }
}
