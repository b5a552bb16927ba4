/*
 * Puts the next prayer's name, its time formatted in the stored time style and the stored city
 * name into the widget layout, and a tap opens ActivityPTime. onUpdate sets the active flag in the
 * "prayer_time_by_andi" preferences and onDisabled clears it. Subclasses change only layout() and
 * activeFlag(), so one provider body serves each widget size. nextPrayer compares the clock, as
 * fractional hours, with today's prayers and falls back to tomorrow's first.
 */
package com.prirovio.alquran;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prirovio.alquran.items.Prayer;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The home-screen widget with the next prayer, its time and the place; a tap opens the prayer
 * times. While one is placed, "widgetActive" is set so that changes refresh it.
 */
public class WidgetPTimeBig extends AppWidgetProvider {

    /**
     * Both onUpdate and setActive read these, so an override changes the layout and the flag name
     * together.
     */
    protected int layout() {
        return R.layout.widget_ptime_big;
    }

    protected String activeFlag() {
        return "widgetActive";
    }

    @Override
    public void onDisabled(Context context) {
        setActive(context, false);
    }

    private void setActive(Context context, boolean active) {
        context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE).edit().putBoolean(activeFlag(), active).apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The flag is written on every update, not only when the first widget is placed.
        setActive(context, true);
        Prayer next = nextPrayer(context, Calendar.getInstance());
        int timeStyle = App.getPrefInt(context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE), "timeStyle", 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout());
        views.setTextViewText(R.id.widgetPrayerName, next.getName());
        views.setTextViewText(R.id.widgetPrayerTime, next.formatTimeStyle(timeStyle));
        views.setTextViewText(R.id.widgetCity, context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE).getString("cityName", ""));
        // Request code 0 with FLAG_UPDATE_CURRENT gives every placed widget the same
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                new Intent(context, ActivityPTime.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // One RemoteViews goes to every id, so all placed widgets of this provider show the same
        // content.
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    /** The first prayer after this moment (sunrise and imsak included), or tomorrow's first. */
    static Prayer nextPrayer(Context context, Calendar now) {
        // 14:30 gives 14.5; a prayer at 15:05 gives about 15.083, which is greater, so it is
        // returned. Seconds are ignored.
        double hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
        ArrayList<Prayer> prayers = PrayTimeMathHelper.getPrayers(context, now);
        for (Prayer prayer : prayers) {
            // Strictly greater, so a prayer at the current minute counts as passed; the first
            // later entry in list order is returned.
            if (prayer.getHour() + prayer.getMinute() / 60.0 > hour) return prayer;
        }
        // Cloned so the caller's Calendar is left unchanged; Calendar.add rolls into the next
        // month or year as needed.
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return PrayTimeMathHelper.getPrayers(context, tomorrow).get(0);
    }
}
