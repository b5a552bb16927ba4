/*
 * Runs ActivityHome for a new install and for an upgraded one. A new user is sent to
 * ActivityConfirm and back, after which Home's first run unpacks data, fetches the remote config
 * and runs migrations in the background; the test waits on each before clicking the entry buttons.
 * The second test seeds old-style last-read preferences and checks Home moves them into
 * QueryLastRead.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.stub.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the privacy screen for a new user, then Home with its buttons and its first run. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aNewUserAcceptsThenHomeRunsItsFirstStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityHome first = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // With acceptPrivacy unset, Home starts ActivityConfirm and finishes itself.
        Intent confirm = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivityConfirm.class.getName(), confirm.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // Confirm is built from the captured intent, and Home from the intent Confirm starts,
        // following the path a device takes.
        ActivityConfirm privacy = Robolectric.buildActivity(ActivityConfirm.class, confirm).setup().get();
        privacy.findViewById(R.id.confirmButton).performClick();
        Intent home = shadowOf(privacy).getNextStartedActivity();

        ActivityHome screen = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
        // first run: the data is unpacked, the remote config fetched and stored
        Host.waitFor(() -> App.isStorageReady(context));
        // The wait ends once the remote config fetch has stored server_satu in
        // remote_config_by_dev.
        Host.waitFor(() -> context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE)
                .getString("server_satu", "").startsWith("https://datasg.app.example/"));
        // then the storage check and the one-time migrations
        Host.waitFor(() -> androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("haveMigrationAudioAndroidR", false));

        // The arrays run in parallel: clicking buttons[i] must start opens[i], so the last-read
        // button must open ActivityQuran.
        int[] buttons = {R.id.buttonIndexBacaQuran, R.id.buttonIndexLastRead, R.id.buttonIndexPencarian,
                R.id.buttonIndexJadwalSholat, R.id.buttonIndexSetting};
        Class<?>[] opens = {ActivityList.class, ActivityQuran.class, ActivitySearch.class, ActivityPTime.class, ActivitySetting.class};
        // Saved before the clicks so the last-read button has an entry to open the reader with.
        new QueryLastRead(context).saveLastRead(36, 1, System.currentTimeMillis());
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, screen.findViewById(buttons[i]).getVisibility());
            screen.findViewById(buttons[i]).performClick();
            // Runs work each click posted, so the started activity is recorded before it is read.
            idle();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(opens[i].getName(), opened.getComponent().getClassName());
        }
        screen.findViewById(R.id.btnGoToPremium).performClick();
        assertEquals(ActivityPremium.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the acceptance outlives the settings that Search saves: the next start opens Home
        screen.findViewById(R.id.buttonIndexPencarian).performClick();
        // A fresh Home that does not finish shows acceptPrivacy is still set, so no redirect to
        // Confirm happens.
        assertFalse(Robolectric.buildActivity(ActivityHome.class).setup().get().isFinishing());
    }

    @Test
    public void anUpgradingUserWithPreparedStorageGetsTheMigrations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storage is prepared beforehand, as on an existing install, leaving only the migrations
        // for Home's start.
        Host.extractData();
        long readAt = 1700000000000L;
        // Old format: last read as string prefs lastReadSura and lastReadAya plus a long
        // lastReadDate; commit writes them before Home starts.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("acceptPrivacy", true)
                .putString("lastReadSura", "36").putString("lastReadAya", "5").putLong("lastReadDate", readAt).commit();
        Robolectric.buildActivity(ActivityHome.class).setup();
        Host.waitFor(() -> androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("haveMigrationLastreadToDB", false));
        java.util.ArrayList<?> last = new QueryLastRead(context).getLastRead();
        // Compared through String.valueOf so the check holds whether the list holds numbers or
        // strings.
        assertEquals("36", String.valueOf(last.get(0)));
        assertEquals("5", String.valueOf(last.get(1)));
    }
}
