package com.prirovio.alquran;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.prirovio.alquran.bookmarkoffline.QueryLastRead;

import java.util.ArrayList;

/**
 * The base of the home, list, search and reader screens: the menu actions they share.
 */
public class ActivityBase extends AppCompatActivity {

    ActivityResultLauncher<Intent> listLauncher;

    /**
     * Opens the reader at the newest last read. showInfo names the position in a toast;
     * finishCurrent closes this screen (the reader replaces itself).
     */
    public void showLastRead(boolean showInfo, boolean finishCurrent) {
        ArrayList<?> lastRead = new QueryLastRead(this).getLastRead();
        int sura = Integer.parseInt(String.valueOf(lastRead.get(0)));
        int aya = Integer.parseInt(String.valueOf(lastRead.get(1)));
        if ("0".equals(String.valueOf(lastRead.get(2)))) {
            App.showToast(this, getString(R.string.msg_no_last_read));
            return;
        }
        if (showInfo) {
            App.showToast(this, getString(R.string.msg_go_to_last_read, App.instance.getSuraAyaTitle(this, sura, aya)));
        }
        Intent intent = new Intent(this, ActivityQuran.class);
        intent.putExtra("PAGING", 1);
        intent.putExtra("SURA", sura);
        intent.putExtra("AYA", aya);
        startActivity(intent);
        if (finishCurrent) finish();
    }

    public void openSearch() {
        App.instance.settings.save(this);
        startActivity(new Intent(this, ActivitySearch.class));
    }

    public void openSettings() {
        App.instance.settings.save(this);
        startActivity(new Intent(this, ActivitySetting.class));
    }

    /** The store page of this app, in the store app or else in the browser. */
    public void openRateApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
            } catch (ActivityNotFoundException ex) {
                App.showToast(this, getString(R.string.msg_browser_not_found));
            }
        }
    }

    public void openAbout() {
        startActivity(new Intent(this, ActivityInfoApp.class));
    }
}
