/*
 * Drives ActivitySetting's preference screens and checks that their effects reach other screens:
 * the reader's Arabic size, colour and tajweed spans, the share and privacy intents, and the audio
 * manager. Each test builds its own ActivitySetting. shown returns whichever fragment currently
 * fills R.id.layoutSetting, and click presses a preference on that fragment. Opening a page
 * replaces the shown fragment, and click works only while a PreferenceFragmentCompat is shown.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.prirovio.alquran.arabic.TextViewArabic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void host() throws Exception {
        Host.extractData();
        Host.bindServices();
        // Each media source gets MediaInfo(1000, 0): a duration of 1000 ms and no preparation
        // delay, so the tajweed player can be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static Fragment shown(ActivitySetting settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.layoutSetting);
    }

    static void click(ActivitySetting settings, String key) {
        ((PreferenceFragmentCompat) shown(settings)).findPreference(key).performClick();
        idle();
    }

    @Test
    public void themeAndArabicSizeReachTheReader() {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) shown(settings);
        EditTextPreference size = root.findPreference("fontSizeArabic");
        size.setText("40");
        ListPreference theme = root.findPreference("theme");
        // callChangeListener runs first, and setValue follows only if it returns true. This is the
        // path a user's selection takes, so the listener reacts; here it finishes the activity.
        if (theme.callChangeListener("1")) theme.setValue("1");
        idle();
        assertTrue(settings.isFinishing());
        // settings.load reads the stored values back, so the checks below see what the screen
        // wrote.
        App.instance.settings.load(settings);
        assertFalse(App.instance.settings.isLightTheme(settings));
        assertEquals(40, App.instance.settings.fontSizeArabic);
        FragmentAlQuran page = ReaderTest.page(ReaderTest.open(1, 1, 1));
        TextViewArabic arabic = ReaderTest.row(page, 1).findViewById(R.id.ayaArabic);
        // The size is in sp, so in pixels it is 40 times scaledDensity, for example 80 px at a
        // scaledDensity of 2, within half a pixel.
        assertEquals(40 * settings.getResources().getDisplayMetrics().scaledDensity, arabic.getTextSize(), 0.5);
        assertEquals(App.getColorCompat(settings, R.color.textArabicDark), arabic.getTextPaint().getColor());
    }

    @Test
    public void tajweedPageSwitchesARuleOffAndPlaysIt() throws Exception {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        click(settings, "tajweed");
        FragmentSettingTajweed tajweed = (FragmentSettingTajweed) shown(settings);
        ((SwitchCompat) tajweed.requireView().findViewById(R.id.switchIqlab)).setChecked(false);
        tajweed.requireView().findViewById(R.id.playIqlab).performClick();
        // mediaPlayer is private in FragmentSettingTajweed and is read by reflection; the play
        // click must already have set it playing.
        Field player = FragmentSettingTajweed.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) player.get(tajweed);
        assertTrue(mp.isPlaying());

        // 2:10: iqlab at 74-80 stays plain, idgham mimi at 13-18 is coloured
        FragmentAlQuran page = ReaderTest.page(ReaderTest.open(1, 2, 10));
        Spanned arabic = (Spanned) ((TextViewArabic) ReaderTest.row(page, 10).findViewById(R.id.ayaArabic)).getText();
        // getSpans returns the spans that overlap the range. A result of 0 means no colour touches
        // characters 74 to 80 of aya 2:10 once the switch is off.
        assertEquals(0, arabic.getSpans(74, 80, ForegroundColorSpan.class).length);
        assertTrue(arabic.getSpans(13, 18, ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void aboutPageSharesAndOpensThePolicy() {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        click(settings, "about");
        click(settings, "shareApp");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The share preference starts a chooser, and that chooser's EXTRA_INTENT holds the
        // ACTION_SEND intent carrying the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(BuildConfig.APPLICATION_ID));
        click(settings, "privacyPolicy");
        assertEquals(ActivityInfoPrivacyPolicy.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // the contact row bound again keeps one set of buttons
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) shown(settings);
        androidx.recyclerview.widget.RecyclerView list = about.getListView();
        // The RecyclerView has no size until it is measured and laid out. An exact 1080 by 1920
        // gives it room to create the view holder at adapter position 4, the contact row, which is
        // then bound a second time by hand.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        androidx.preference.PreferenceViewHolder row = (androidx.preference.PreferenceViewHolder) list.findViewHolderForAdapterPosition(4);
        about.findPreference("contact").onBindViewHolder(row);
        assertEquals(1, count(row.itemView, R.id.email));
    }

    /**
     * Counts the view itself plus every descendant with the given id, recursing depth first
     * through view groups.
     */
    static int count(android.view.View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) n += count(((android.view.ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    @Test
    public void audioManagerEntryOpensIt() {
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        click(settings, "audioManager");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(ActivityAudioManager.class.getName(), open.getComponent().getClassName());
    }
}
