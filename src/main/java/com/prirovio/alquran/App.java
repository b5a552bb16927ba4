package com.prirovio.alquran;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.prirovio.alquran.configs.MyConfigQuran;
import com.prirovio.alquran.data.MetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the settings, the sura and juz metadata, the Quran text (unpacked from the
 * bundled data by GzipBaseData on first run) and the helpers the screens share.
 */
public class App extends Application {

    /** Name of the unpacked Quran text in the base data folder (asset quran.jpg, gzip). */
    static final String QURAN_DATA = "quran";

    public static App instance;

    public final MyConfigQuran settings = new MyConfigQuran();
    public MetaData metaData;

    /** Per sura, per aya: Arabic text, transliteration and translation; null until loaded. */
    private String[][][] quranText;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings.load(this);
        String[] names = getResources().getStringArray(R.array.sura_names);
        int[] ayaCounts = getResources().getIntArray(R.array.sura_aya_counts);
        List<MetaData.Sura> suras = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            suras.add(new MetaData.Sura(i + 1, ayaCounts[i], names[i]));
        }
        metaData = new MetaData(suras);
    }

    /** Loads the Quran text from the base data folder once. */
    public synchronized void loadData(Context context) {
        if (quranText != null) return;
        String[][][] text = new String[metaData.getSuraCount()][][];
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(getBaseDataDir(context), QURAN_DATA)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f[0].equals("S")) {
                    text[Integer.parseInt(f[1]) - 1] = new String[Integer.parseInt(f[5])][];
                } else if (f[0].equals("A")) {
                    text[Integer.parseInt(f[1]) - 1][Integer.parseInt(f[2]) - 1] = new String[]{f[3], f[4], f[5]};
                }
            }
            quranText = text;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepare(Context context) {
        loadData(context);
    }

    /** The aya's text: 0 Arabic, 1 transliteration, 2 translation. */
    public String getText(int sura, int aya, int part) {
        return quranText[sura - 1][aya - 1][part];
    }

    public String getSuraAyaTitle(Context context, int sura, int aya) {
        return context.getString(R.string.sura_aya_title, getSuraName(context, sura), aya);
    }

    public String getSuraAyaPageText(Context context, int sura, int aya, int page) {
        return context.getString(R.string.sura_aya_page_text, getSuraName(context, sura), aya, page);
    }

    public static String getSuraName(Context context, int sura) {
        return instance.metaData.getSura(sura).name;
    }

    public static String[] getSuraNames(Context context) {
        String[] names = new String[instance.metaData.getSuraCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (i + 1) + ". " + getSuraName(context, i + 1);
        }
        return names;
    }

    /** An int setting that a ListPreference may have stored as a string. */
    public static int getPrefInt(SharedPreferences prefs, String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            try {
                return Integer.parseInt(prefs.getString(key, "" + defValue).trim());
            } catch (NumberFormatException ex) {
                return defValue;
            }
        }
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSuccessMessage(Context context, String message) {
        showMessage(context, message);
    }

    public static void showErrorMessage(Context context, String message) {
        showMessage(context, message);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's own folder on the shared storage (shared pictures, audio). */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /** Where the bundled data is unpacked. */
    public static File getBaseDataDir(Context context) {
        return new File(context.getFilesDir(), "data");
    }

    public static boolean isStorageReady(Context context) {
        return new File(getBaseDataDir(context), QURAN_DATA).exists() && new File(getStoragePath(context)).isDirectory();
    }

    public static void prepareStorage(Context context) {
        getBaseDataDir(context).mkdirs();
        new File(getStoragePath(context)).mkdirs();
    }
}
