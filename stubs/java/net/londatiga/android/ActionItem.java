package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * STAND-IN for the unserved net.londatiga.android QuickAction library: one entry of a
 * QuickAction popup (id, title, icon).
 */
public class ActionItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
