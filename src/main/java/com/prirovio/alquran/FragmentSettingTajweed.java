/*
 * Builds the tajweed settings screen: for each of eight recitation rules it shows an HTML
 * explanation, an on/off switch, a coloured Arabic example and a button that plays a short audio
 * clip. onAttach captures the host activity, loads the app settings and decides the theme, and
 * onCreateView then uses that state to fill and tint every view. Each switch writes its own
 * boolean key to the default SharedPreferences. All play buttons share one MediaPlayer, which is
 * replaced on every click and released in onDestroy. onResume sets the tajweed title on the action
 * bar, and onDestroy sets the general settings title back.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.helpers.FontHelper;

/**
 * Fragment hosted by ActivitySetting. The host is cast in onAttach and used afterwards for the
 * title bar, colours, fonts and audio.
 */
public class FragmentSettingTajweed extends Fragment {
    /**
     * Default SharedPreferences, set in onAttach. The switch listeners write the per-rule flags
     * here through one editor.
     */
    private SharedPreferences prefs;
    /**
     * App singleton that holds the loaded settings, read for the theme and the initial state of
     * each switch.
     */
    private App app;
    /**
     * Host activity, set in onAttach only when the context is an ActivitySetting. It serves as the
     * Context for colours, fonts, preferences and MediaPlayer.create.
     */
    private ActivitySetting activity;
    /**
     * The single player shared by all eight play buttons. It is null until the first click and
     * holds the most recently created clip after that.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Starts as true and is only switched to false in onAttach when the settings report a dark
     * theme. It picks the text colours in both the HTML and the native views.
     */
    private boolean lightTheme= true;

    /**
     * Each of these eight click handlers forwards a fixed key to playTajweedRule. The key has to
     * match one of its case labels exactly, otherwise the default branch runs and no clip is
     * played.
     */
    private void playIdghamWithoutGhunna(View view)
    {
        playTajweedRule("IdghamWithoutGhunna");
    }
    private void playIdghamMimi(View view)
    {
        playTajweedRule("IdghamMimi");
    }
    private void playIqlab(View view)
    {
        playTajweedRule("Iqlab");
    }
    private void playIkhfa(View view)
    {
        playTajweedRule("Ikhfa");
    }
    private void playIkhfaSyafawi(View view)
    {
        playTajweedRule("IkhfaSyafawi");
    }
    private void playQalqalah(View view)
    {
        playTajweedRule("Qalqalah");
    }
    private void playGhunna(View view)
    {
        playTajweedRule("Ghunna");
    }
    private void playIdghamWithGhunna(View view)
    {
        playTajweedRule("IdghamWithGhunna");
    }

    /**
     * Plays the raw audio resource mapped to the given rule key. The previous clip is stopped and
     * freed first, so at most one clip plays at a time no matter how quickly buttons are pressed.
     */
    private void playTajweedRule(String rule)
    {
        try {
            // On the first click the field is still null, so nothing is freed. After that, reset
            // stops the current clip and release frees its native resources before a new player is
            // assigned.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            // Each case creates a fresh player from a raw resource with MediaPlayer.create, which
            // returns it already prepared, so start can be called immediately. For example, the
            // key "Iqlab" loads R.raw.tjw_iqlab.
            switch (rule) {
                case "IdghamWithoutGhunna":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_idgham_billaghunna);
                    mediaPlayer.start();
                    break;
                case "IdghamMimi":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_idgham_mimi);
                    mediaPlayer.start();
                    break;
                case "IdghamWithGhunna":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_idgham_bighunna);
                    mediaPlayer.start();
                    break;
                case "Iqlab":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_iqlab);
                    mediaPlayer.start();
                    break;
                case "Ikhfa":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_ikhfa);
                    mediaPlayer.start();
                    break;
                case "IkhfaSyafawi":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_ikhfa_syafawi);
                    mediaPlayer.start();
                    break;
                case "Qalqalah":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_qalqalah);
                    mediaPlayer.start();
                    break;
                case "Ghunna":
                    mediaPlayer = MediaPlayer.create(activity, R.raw.tjw_ghunna);
                    mediaPlayer.start();
                    break;
                // An unknown key creates no new player, so nothing plays for that click.
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps a rule's explanation text in a small HTML page with embedded CSS and loads it into the
     * given WebView with scrolling turned off.
     */
    private void loadInfoHtml(WebView webView, String text) {
        // Declares the bundled Arabic font with @font-face so that elements with class arabic or
        // arabicRa in the text can use it. The body colour follows lightTheme: a dark theme gives
        // #E0E0E0 and a light theme gives #595959.
        String html = "<html><head>"
                + "<style type='text/css'>"
                + "@font-face {font-family: qalammajeed3;"
                + "src: url('file:///android_asset/fonts/qalammajeed3.ttf')}"
                + "body {"
                + "background: transparent;"
                + "text-align: left; "
                + "margin: 0.6em 1.2em 0.6em 1.2em; "
                + "line-height: 22px; "
                + "font-size: 12px; "
                + "color:" + (lightTheme ? "#595959" : "#E0E0E0")
                + "}"
                + "body .arabic{font-family: qalammajeed3; font-size: 16px;}"
                + "body i .arabic{font-style: normal;}"
                + "body .arabicRa{font-family: qalammajeed3; font-size: 18px;}";

        // The text is placed into the body unescaped, so the string resource can carry its own
        // markup, such as spans using the arabic classes defined above.
        html += "</style></head><body>" + text + "</body></html>";
            // With scrolling turned off, the WebView works as a static block inside the screen's
            // layout and does not scroll by itself.
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setScrollContainer(false);
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            // A transparent background, together with the CSS body background, lets the screen's
            // own background show through in both themes.
            webView.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Runs before onCreateView, so the theme, settings and preferences are all ready by the time
     * the views are built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ActivitySetting) {
            this.activity = (ActivitySetting) context;
        }

        app = App.getInstance();
        // Loads the settings first, because the theme check below and the switch states in
        // onCreateView both read from them.
        app.settings.load(activity);

        if(!app.settings.isLightTheme(activity)) {
            lightTheme = false;
        }

        // The preference file that the switch listeners write to.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Inflates the layout and then fills it in four passes: the explanations, the switches, the
     * coloured examples and the play buttons. Every view id used here has to exist in
     * fragment_setting_tajweed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting_tajweed, container, false);
        // Each rule gets its own WebView, loaded with that rule's explanation string through
        // loadInfoHtml.
        WebView htmlGhunna = view.findViewById(R.id.infoGhunna);
        loadInfoHtml(htmlGhunna, getString(R.string.tjw_info_ghunna));
        WebView htmlIdghamWithGhunna = view.findViewById(R.id.infoIdghamWithGhunna);
        loadInfoHtml(htmlIdghamWithGhunna, getString(R.string.tjw_info_idgham_with_ghunna));
        WebView htmlIdghamWithoutGhunna = view.findViewById(R.id.infoIdghamWithoutGhunna);
        loadInfoHtml(htmlIdghamWithoutGhunna, getString(R.string.tjw_info_idgham_without_ghunna));
        WebView htmlIdghamMimi = view.findViewById(R.id.infoIdghamMimi);
        loadInfoHtml(htmlIdghamMimi, getString(R.string.tjw_info_idgham_mimi));
        WebView htmlIqlab = view.findViewById(R.id.infoIqlab);
        loadInfoHtml(htmlIqlab, getString(R.string.tjw_info_iqlab));
        WebView htmlIkhfa = view.findViewById(R.id.infoIkhfa);
        loadInfoHtml(htmlIkhfa, getString(R.string.tjw_info_ikhfa));
        WebView htmlIkhfaSyafawi = view.findViewById(R.id.infoIkhfaSyafawi);
        loadInfoHtml(htmlIkhfaSyafawi, getString(R.string.tjw_info_ikhfa_syafawi));
        WebView htmlQalqalah = view.findViewById(R.id.infoQalqalah);
        loadInfoHtml(htmlQalqalah, getString(R.string.tjw_info_qalqalah));

        // One editor is shared by all eight listeners. Each toggle stores a single key and calls
        // apply, which commits to memory at once and writes to disk in the background.
        final SharedPreferences.Editor editor = prefs.edit();
        SwitchCompat switchGhunna = view.findViewById(R.id.switchGhunna);
        // The switch is set from the loaded settings before its listener is attached, so showing
        // the initial state does not write it back to the preferences.
        switchGhunna.setChecked(app.settings.tajweedGhunna);
        switchGhunna.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Toggling a switch writes only to the preferences under its tjw key and does not
            // update the app.settings fields that seeded the switch.
            editor.putBoolean("tjwGhunna", checked);
            editor.apply();
        });
        SwitchCompat switchIdghamWithGhunna = view.findViewById(R.id.switchIdghamWithGhunna);
        switchIdghamWithGhunna.setChecked(app.settings.tajweedIdghamWithGhunna);
        switchIdghamWithGhunna.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIdghamWithGhunna", checked);
            editor.apply();
        });
        SwitchCompat switchIdghamWithoutGhunna = view.findViewById(R.id.switchIdghamWithoutGhunna);
        switchIdghamWithoutGhunna.setChecked(app.settings.tajweedIdghamWithoutGhunna);
        switchIdghamWithoutGhunna.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIdghamWithoutGhunna", checked);
            editor.apply();
        });
        SwitchCompat switchIdghamMimi = view.findViewById(R.id.switchIdghamMimi);
        switchIdghamMimi.setChecked(app.settings.tajweedIdghamMimi);
        switchIdghamMimi.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIdghamMimi", checked);
            editor.apply();
        });
        SwitchCompat switchIqlab = view.findViewById(R.id.switchIqlab);
        switchIqlab.setChecked(app.settings.tajweedIqlab);
        switchIqlab.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIqlab", checked);
            editor.apply();
        });
        SwitchCompat switchIkhfa = view.findViewById(R.id.switchIkhfa);
        switchIkhfa.setChecked(app.settings.tajweedIkhfa);
        switchIkhfa.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIkhfa", checked);
            editor.apply();
        });
        SwitchCompat switchIkhfaSyafawi = view.findViewById(R.id.switchIkhfaSyafawi);
        switchIkhfaSyafawi.setChecked(app.settings.tajweedIkhfaSyafawi);
        switchIkhfaSyafawi.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwIkhfaSyafawi", checked);
            editor.apply();
        });
        SwitchCompat switchQalqalah = view.findViewById(R.id.switchQalqalah);
        switchQalqalah.setChecked(app.settings.tajweedQalqalah);
        switchQalqalah.setOnCheckedChangeListener((compoundButton, checked) -> {
            editor.putBoolean("tjwQalqalah", checked);
            editor.apply();
        });

        // Each example view gets the theme's Arabic text colour and the bundled font. Selected
        // ranges are then recoloured with the rule's tajweed colour.
        AppCompatTextView exampleGhunna = view.findViewById(R.id.exampleGhunna);
        exampleGhunna.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleGhunna, "qalammajeed3.ttf", activity);
        // Span offsets count UTF-16 chars, and each combining mark in the escaped string is a char
        // of its own. So the range 2 to 5 colours the chars at indices 2, 3 and 4, and any change
        // to the string means the offsets must be counted again.
        SpannableString ghunnaSpan = new SpannableString("\u062b\u064f\u0645\u0651\u064e \u0644\u064e\u062a\u064e\u0631\u064e\u0648\u064f\u0646\u0651\u064e\u0647\u064e\u0627 \u0639\u064e\u064a\u0652\u0646\u064e \u0627\u0644\u0652\u064a\u064e\u0642\u0650\u064a\u0652\u0646\u0650");
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the colour. Here the
        // text is fixed, so only the start and end offsets matter.
        ghunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidGhunna)), 2, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ghunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidGhunna)), 14, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleGhunna.setText(ghunnaSpan);
        AppCompatTextView exampleIdghamWithGhunna = view.findViewById(R.id.exampleIdghamWithGhunna);
        exampleIdghamWithGhunna.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIdghamWithGhunna, "qalammajeed3.ttf", activity);
        SpannableString idghamWithGhunnaSpan = new SpannableString("\u0641\u064e\u0645\u064e\u0646\u0652 \u064a\u0651\u064e\u0639\u0652\u0645\u064e\u0644\u0652 \u0645\u0650\u062b\u0652\u0642\u064e\u0627\u0644\u064e \u0630\u064e\u0631\u0651\u064e\u0629\u064d \u062e\u064e\u064a\u0652\u0631\u064b\u0627 \u064a\u0651\u064e\u0631\u064e\u0647\u0657");
        // Two separate ranges are coloured in this example: chars 4 to 9 and chars 39 to 45.
        idghamWithGhunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIdghamWithGhunna)), 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        idghamWithGhunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIdghamWithGhunna)), 39, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIdghamWithGhunna.setText(idghamWithGhunnaSpan);
        AppCompatTextView exampleIdghamWithoutGhunna = view.findViewById(R.id.exampleIdghamWithoutGhunna);
        exampleIdghamWithoutGhunna.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIdghamWithoutGhunna, "qalammajeed3.ttf", activity);
        SpannableString idghamWithoutGhunnaSpan = new SpannableString("\u0648\u064e\u064a\u0652\u0644\u064c \u0644\u0651\u0650\u0640\u0643\u064f\u0644\u0651\u0650 \u0647\u064f\u0645\u064e\u0632\u064e\u0629\u064d \u0644\u0651\u064f\u0645\u064e\u0632\u064e\u0629\u064d");
        // Both ranges are six chars wide, at 4 to 9 and at 23 to 28.
        idghamWithoutGhunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIdghamWithoutGhunna)), 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        idghamWithoutGhunnaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIdghamWithoutGhunna)), 23, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIdghamWithoutGhunna.setText(idghamWithoutGhunnaSpan);
        AppCompatTextView exampleIdghamMimi = view.findViewById(R.id.exampleIdghamMimi);
        exampleIdghamMimi.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIdghamMimi, "qalammajeed3.ttf", activity);
        SpannableString idghamMimiSpan = new SpannableString("\u0631\u064e\u0627\u0646\u064e \u0639\u064e\u0644\u0670\u0649 \u0642\u064f\u0644\u064f\u0648\u0652\u0628\u0650\u0647\u0650\u0645\u0652 \u0645\u0651\u064e\u0627 \u0643\u064e\u0627\u0646\u064f\u0648\u0652\u0627 \u064a\u064e\u0643\u0652\u0633\u0650\u0628\u064f\u0648\u0652\u0646\u064e");
        // This example colours a single range, chars 22 to 27.
        idghamMimiSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIdghamMimi)), 22, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIdghamMimi.setText(idghamMimiSpan);
        AppCompatTextView exampleIqlab = view.findViewById(R.id.exampleIqlab);
        exampleIqlab.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIqlab, "qalammajeed3.ttf", activity);
        SpannableString iqlabSpan = new SpannableString("\u0627\u064e\u0644\u0650\u064a\u0652\u0645\u064c\u2005\u0628\u06e2\u0650\u0645\u064e\u0627 \u0643\u064e\u0627 \u0646\u064f\u0648\u0652\u0627 \u064a\u064e\u0643\u0652\u0630\u0650\u0628\u064f\u0648\u0652\u0646\u064e");
        // One range, chars 6 to 11. Every code unit in the escaped string counts toward these
        // offsets, including the non-Arabic character before the range.
        iqlabSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIqlab)), 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIqlab.setText(iqlabSpan);
        AppCompatTextView exampleIkhfa = view.findViewById(R.id.exampleIkhfa);
        exampleIkhfa.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIkhfa, "qalammajeed3.ttf", activity);
        SpannableString ikhfaSpan = new SpannableString("\u0648\u064e\u0643\u064f\u0646\u0652\u062a\u064f\u0645\u0652 \u0627\u064e\u0645\u0652\u0648\u064e\u0627 \u062a\u064b\u0627 \u0641\u064e\u0627\u064e \u062d\u0652\u064a\u064e\u0627 \u06a9\u064f\u0645\u0652");
        // Two ranges of different widths: chars 4 to 7, then chars 19 to 24.
        ikhfaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIkhfa)), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ikhfaSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIkhfa)), 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIkhfa.setText(ikhfaSpan);
        AppCompatTextView exampleIkhfaSyafawi = view.findViewById(R.id.exampleIkhfaSyafawi);
        exampleIkhfaSyafawi.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleIkhfaSyafawi, "qalammajeed3.ttf", activity);
        SpannableString ikhfaSyafawiSpan = new SpannableString("\u0644\u064e\u0640\u0633\u0652\u062a\u064e \u0639\u064e\u0644\u064e\u064a\u0652\u0647\u0650\u0645\u0652 \u0628\u0650\u0645\u064f\u0635\u064e\u064a\u0652\u0637\u0650\u0631\u0652");
        // A single five-char range, from index 16 up to but not including 21.
        ikhfaSyafawiSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidIkhfaSyafawi)), 16, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleIkhfaSyafawi.setText(ikhfaSyafawiSpan);
        AppCompatTextView exampleQalqalah = view.findViewById(R.id.exampleQalqalah);
        exampleQalqalah.setTextColor(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)));
        FontHelper.applyFontToAppCompatTextView(exampleQalqalah, "qalammajeed3.ttf", activity);
        SpannableString qalqalahSpan = new SpannableString("\u0627\u0650\u0642\u0652\u0631\u064e\u0623\u0652 \u0628\u0650\u0627\u0633\u0652\u0645\u0650 \u0631\u064e\u0628\u0651\u0650\u0643\u064e \u0627\u0644\u0651\u064e\u0630\u0650\u064a\u0652 \u062e\u064e\u0644\u064e\u0642\u064e\u06da");
        // Two-char ranges at 2 to 3 and at 38 to 39. The end offset must stay within the string's
        // length, or setSpan throws.
        qalqalahSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidQalqalah)), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qalqalahSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, R.color.tajwidQalqalah)), 38, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exampleQalqalah.setText(qalqalahSpan);

        // Each play button calls its own handler and is tinted with the same Arabic text colour as
        // the examples. SRC_ATOP recolours only the non-transparent pixels of the icon.
        AppCompatImageButton buttonGhunna = view.findViewById(R.id.playGhunna);
        buttonGhunna.setOnClickListener((v) -> playGhunna(v));
        buttonGhunna.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIdghamWithGhunna = view.findViewById(R.id.playIdghamWithGhunna);
        buttonIdghamWithGhunna.setOnClickListener((v) -> playIdghamWithGhunna(v));
        buttonIdghamWithGhunna.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIdghamWithoutGhunna = view.findViewById(R.id.playIdghamWithoutGhunna);
        buttonIdghamWithoutGhunna.setOnClickListener((v) -> playIdghamWithoutGhunna(v));
        buttonIdghamWithoutGhunna.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIdghamMimi = view.findViewById(R.id.playIdghamMimi);
        buttonIdghamMimi.setOnClickListener((v) -> playIdghamMimi(v));
        buttonIdghamMimi.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIqlab = view.findViewById(R.id.playIqlab);
        buttonIqlab.setOnClickListener((v) -> playIqlab(v));
        buttonIqlab.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIkhfa = view.findViewById(R.id.playIkhfa);
        buttonIkhfa.setOnClickListener((v) -> playIkhfa(v));
        buttonIkhfa.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonIkhfaSyafawi = view.findViewById(R.id.playIkhfaSyafawi);
        buttonIkhfaSyafawi.setOnClickListener((v) -> playIkhfaSyafawi(v));
        buttonIkhfaSyafawi.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageButton buttonQalqalah = view.findViewById(R.id.playQalqalah);
        buttonQalqalah.setOnClickListener((v) -> playQalqalah(v));
        buttonQalqalah.setColorFilter(App.getColorCompat(activity, (lightTheme ? R.color.textArabicLight : R.color.textArabicDark)), PorterDuff.Mode.SRC_ATOP);

        return view;
    }

    /**
     * Frees the shared player so its native resources do not outlive the fragment, then sets the
     * action bar back to the general settings title.
     */
    @Override
    public void onDestroy() {
        try {
            // The field is null if no clip was ever played. Otherwise it holds the last created
            // player, which is released here.
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // Sets the title back to the one that onResume replaced.
        activity.setActionBarTitle(getString(R.string.setting));
        super.onDestroy();
    }

    /**
     * The tajweed title is set on every resume, not only on creation, so it comes back whenever
     * this screen returns to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        activity.setActionBarTitle(getString(R.string.tjw_title_bar));
    }
}
