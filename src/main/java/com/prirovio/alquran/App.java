/*
 * Holds process-wide state on a static instance set in onCreate. That state is the settings, sura
 * metadata built from resource arrays, and the Quran text loaded on demand from the unpacked data
 * file. prepare must run before getText or the searches are used, and hasText tells whether
 * loading worked. The rest are static helpers: preference reads for premium, Hijri and the
 * calculation method, toasts and outside intents, storage paths for data and recitation audio, and
 * mirror URLs from the remote config with built-in defaults.
 */
package com.prirovio.alquran;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.configs.MyConfigQuran;
import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.data.MetaData;
import com.prirovio.alquran.data.QuranSearch;
import com.prirovio.alquran.data.SuraFinder;
import com.prirovio.alquran.utils.AndiUtil;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: the settings, the sura and juz metadata, the Quran text (unpacked from the
 * bundled data by GzipBaseData on first run) and the helpers the screens share.
 */
public class App extends Application {

    /** Name of the unpacked Quran text in the base data folder (asset quran.jpg, gzip). */
    static final String QURAN_DATA = "quran";

    /**
     * Set in onCreate. The static helpers below dereference it, so they work only after the
     * Application has been created.
     */
    public static App instance;

    /**
     * Loaded here in onCreate; screens also load it again in their own onCreate.
     */
    public final MyConfigQuran settings = new MyConfigQuran();
    public MetaData metaData;
    public SuraFinder suraFinder;
    public QuranSearch primarySearch;
    public QuranSearch secondarySearch;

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
        // The two arrays must be parallel; fewer aya counts than names throws an index error. Sura
        // numbers start at 1.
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
        // Synchronized together with the null check, so the file is read at most once. A
        // concurrent caller waits and then returns, and a failed read leaves the text null so the
        // next call tries again.
        if (quranText != null) return;
        String[][][] text = new String[metaData.getSuraCount()][][];
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(getBaseDataDir(context), QURAN_DATA)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so an aya with an empty translation
                // still yields six fields.
                String[] f = line.split("\t", -1);
                // An "S" line gives the sura number in field 1 and its aya count in field 5, and
                // allocates that sura's row. An "A" line gives sura, aya and three texts. A sura's
                // S line must come before its A lines.
                if (f[0].equals("S")) {
                    text[Integer.parseInt(f[1]) - 1] = new String[Integer.parseInt(f[5])][];
                } else if (f[0].equals("A")) {
                    text[Integer.parseInt(f[1]) - 1][Integer.parseInt(f[2]) - 1] = new String[]{f[3], f[4], f[5]};
                }
            }
            // Assigned only after the whole file is read, so a partly read text never becomes
            // visible; any exception leaves it null.
            quranText = text;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The text and the searches over it. */
    public void prepare(Context context) {
        loadData(context);
        // The finder and both searches are created together once, even when loadData failed.
        if (suraFinder == null) {
            suraFinder = new SuraFinder(metaData);
            primarySearch = new QuranSearch(false);
            secondarySearch = new QuranSearch(true);
        }
    }

    public boolean hasText() {
        return quranText != null;
    }

    /** The aya's text: 0 Arabic, 1 transliteration, 2 translation. */
    public String getText(int sura, int aya, int part) {
        // Sura and aya start at 1. Valid parts are 0 to 2, and the text must be loaded first.
        return quranText[sura - 1][aya - 1][part];
    }

    public String getSuraAyaTitle(Context context, int sura, int aya) {
        return context.getString(R.string.sura_aya_title, getSuraName(context, sura), aya);
    }

    public String getSuraAyaPageText(Context context, int sura, int aya, int page) {
        return context.getString(R.string.sura_aya_page_text, getSuraName(context, sura), aya, page);
    }

    public static String getSuraName(Context context, int sura) {
        // The name comes from the static instance's metadata; the context is not used.
        return instance.metaData.getSura(sura).name;
    }

    public static String[] getSuraNames(Context context) {
        String[] names = new String[instance.metaData.getSuraCount()];
        for (int i = 0; i < names.length; i++) {
            // Sura 2 gives "2. " followed by its name.
            names[i] = (i + 1) + ". " + getSuraName(context, i + 1);
        }
        return names;
    }

    /** An int setting that a ListPreference may have stored as a string. */
    public static int getPrefInt(SharedPreferences prefs, String key, int defValue) {
        // getInt throws ClassCastException when the value was stored as a string; the trimmed
        // string is then parsed. For example, " 2 " gives 2, and text that is not a number gives
        // defValue.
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

    /** Google sign-in can be offered: Home stores whether Play services answered on first run. */
    public static boolean isGoogleServicesAvailable(Context context) {
        // True when the flag has never been stored.
        return context.getSharedPreferences("remote_config_by_dev", MODE_PRIVATE).getBoolean("isPlayServiceAvailable", true);
    }

    public static boolean isCloudSyncEnabled(Context context) {
        return isGoogleServicesAvailable(context);
    }

    /** The one-time purchase that removes the ads for good. */
    public static boolean isPremiumLifetime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("translationText", false);
    }

    /** The one-year subscription. */
    public static boolean isPremiumSubscription(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("latinOKText", false);
    }

    public static boolean isPremium(Context context) {
        // Either flag is enough.
        return isPremiumLifetime(context) || isPremiumSubscription(context);
    }

    /**
     * The base64 RSA key that signs this app's purchases. None is held here, so no purchase
     * verifies.
     */
    public static String getPublicKey() {
        return "";
    }

    public static String getBannerAdUnitId() {
        return instance.getString(R.string.banner_ad_unit_id);
    }

    /** Follows the remote config's choice of Hijri calendar (Umm al-Qura or the arithmetic one). */
    public static void autoAdjustHijri(Context context) {
        // Stored as a string: "0" when the remote flag is set, otherwise "1", which is also the
        // default.
        boolean umm = context.getSharedPreferences("remote_config_by_dev", MODE_PRIVATE).getBoolean("hijriUsingUmm", false);
        context.getSharedPreferences("prayer_time_by_andi", MODE_PRIVATE).edit().putString("hijriCalc", umm ? "0" : "1").apply();
    }

    /** A new country: the prayer-time calculation method follows it. */
    public static void onCountryChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_andi", MODE_PRIVATE);
        // With no stored country code, an empty string goes to methodForCountry.
        prefs.edit().putInt("calcMethod", PrayTimeMathHelper.methodForCountry(prefs.getString("countryCode", ""))).apply();
    }

    public static void openInstagram(Context context, String account) {
        openUrl(context, "https://www.instagram.com/" + account);
    }

    public static void openFacebook(Context context, String id) {
        openUrl(context, "https://www.facebook.com/" + id);
    }

    public static void openWebsite(Context context) {
        openUrl(context, context.getString(R.string.app_website));
    }

    public static void sendEmail(Context context) {
        // SENDTO with a mailto URI offers only mail apps; the subject is the app name and the
        // version.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.app_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getString(R.string.msg_email_not_found));
        }
    }

    /**
     * When no app can open the URL, a toast shows instead of a crash.
     */
    private static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getString(R.string.msg_browser_not_found));
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's own folder on the shared storage (shared pictures, audio). */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; internal files are
        // used then.
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /** Where the bundled data is unpacked. */
    public static File getBaseDataDir(Context context) {
        return new File(context.getFilesDir(), "data");
    }

    /** The folder of the recitation audio files, on the storage the settings choose. */
    public static File getMp3Directory(Context context) {
        // storageOption 1 means internal files; any other value means the app's shared-storage
        // folder.
        return new File(instance.settings.storageOption == 1 ? context.getFilesDir().getPath() : getStoragePath(context), "mp3");
    }

    public static String getMp3DirectoryPath(Context context) {
        return getMp3Directory(context).getPath();
    }

    /** The recitation folder with a trailing separator; made when missing. */
    public static String getAudioDir(Context context) {
        File dir = getMp3Directory(context);
        // The mkdirs result is ignored, so the path is returned even when the folder could not be
        // made.
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** Where older versions kept "QuranMurottal": the shared storage root and the app's files. */
    public static String getLegacyExternalPath(Context context) {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getLegacyInternalPath(Context context) {
        return context.getFilesDir().getPath();
    }

    /** One aya's recitation file, e.g. 002255.wav; aya 0 is the opening before aya 1. */
    public static String getAudioFileName(int sura, int aya) {
        // Sura and aya are zero-padded to three digits each: sura 1, aya 7 gives 001007.wav.
        return String.format(Locale.ENGLISH, "%03d%03d.wav", sura, aya);
    }

    public static boolean audioFileExists(Context context, String fileName) {
        return new File(getAudioDir(context) + fileName).exists();
    }

    public static boolean isSuraDownloaded(Context context, int sura) {
        String dir = getAudioDir(context);
        // Checks ayas 1 through the sura's aya count; the aya 0 opening file is not required.
        for (int aya = 1; aya <= instance.metaData.getSura(sura).ayaCount; aya++) {
            if (!new File(dir + getAudioFileName(sura, aya)).exists()) return false;
        }
        return true;
    }

    public static void prepareDownload(Context context) {
        getAudioDir(context);
    }

    public static CharSequence getStorageInfo(Context context, int storageOption) {
        String dir = getMp3DirectoryPath(context);
        // The size in KB is divided by 1024 as an integer into MB, so 2047 KB shows as 1.
        return context.getString(R.string.storage_info, dir,
                AndiUtil.getDirectorySizeKb(new File(dir)) / 1024, AndiUtil.getFreeMb(dir));
    }

    public static String getReciterName(Context context, int reciter) {
        return context.getString(R.string.reciter_name);
    }

    /** The three recitation mirrors, from the remote config, ending in "/". */
    public static String getPrimaryServerUrl(Context context) {
        return serverUrl(context, "server_satu", MyConfigRemote.getDataSgUrl());
    }

    public static String getSecondaryServerUrl(Context context) {
        return serverUrl(context, "server_dua", MyConfigRemote.getDataUrl());
    }

    public static String getTertiaryServerUrl(Context context) {
        return serverUrl(context, "server_tiga", MyConfigRemote.getBackupUrl());
    }

    private static String serverUrl(Context context, String key, String defaultUrl) {
        // A missing or empty remote value falls back to the default. A missing trailing slash is
        // added so a file name can be appended directly.
        String url = context.getSharedPreferences("remote_config_by_dev", MODE_PRIVATE).getString(key, "");
        if (url.isEmpty()) url = defaultUrl;
        return url.endsWith("/") ? url : url + "/";
    }

    public static boolean isStorageReady(Context context) {
        // Ready only when the unpacked text file exists and the storage path is a directory.
        return new File(getBaseDataDir(context), QURAN_DATA).exists() && new File(getStoragePath(context)).isDirectory();
    }

    public static void prepareStorage(Context context) {
        // Makes both folders that isStorageReady checks; the text file itself is not created here.
        getBaseDataDir(context).mkdirs();
        new File(getStoragePath(context)).mkdirs();
    }
}
