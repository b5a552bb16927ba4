/*
 * Drives recitation downloads through the audio manager's list and the reader's play button, then
 * checks the files in App.getAudioDir and each row's status text. Each test extracts the data and
 * binds the two download services through Host. Start requests the screens make wait in
 * Robolectric's queue until Host.deliverStartedServices hands them over, so every wait loop that
 * expects a download calls it. The stub.audio properties are set only for single tests and cleared
 * after them.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirovio.alquran.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Recitation downloads from the audio manager and from the reader, against the stand-in mirrors. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class, before any test's setup runs.
        StandInServer.start();
    }

    @Before
    public void host() throws Exception {
        Host.extractData();
        // Must come before any screen is built: it resets the service maps and the player's static
        // state left by an earlier test.
        Host.bindServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void mirrorsHaveAll() {
        // Only aSuraTheMirrorsLackIsMarkedFailed sets this property; clearing it here keeps later
        // tests from inheriting it.
        System.clearProperty("stub.audio.missing");
    }

    static ActivityAudioManager audioManager() throws Exception {
        ActivityAudioManager am = Robolectric.buildActivity(ActivityAudioManager.class).setup().get();
        ListView list = am.findViewById(R.id.list);
        // Returns only once the adapter holds 114 rows, one per sura, so rows can be addressed as
        // sura minus one.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 114);
        return am;
    }

    static void select(ListView list, int sura) {
        // Adapter positions are zero-based: sura 1 is position 0 and sura 112 is position 111,
        // with the same value passed as position and id.
        list.performItemClick(list.getAdapter().getView(sura - 1, null, list), sura - 1, sura - 1);
    }

    static View row(ListView list, int sura) {
        // Builds a fresh row from the adapter instead of reading a visible child, so status and
        // tick reflect the adapter's current state even for rows off screen.
        return list.getAdapter().getView(sura - 1, null, list);
    }

    static String status(ListView list, int sura) {
        return ((TextView) row(list, sura).findViewById(R.id.audioStatus)).getText().toString();
    }

    static boolean ticked(ListView list, int sura) {
        return ((CompoundButton) row(list, sura).findViewById(R.id.audioCheck)).isChecked();
    }

    @Test
    public void twoSurasDownloadAndDelete() throws Exception {
        ActivityAudioManager am = audioManager();
        ListView list = am.findViewById(R.id.list);
        select(list, 1);
        select(list, 112);
        am.findViewById(R.id.buttonDownload).performClick();
        Host.waitFor(() -> {
            // Each pass hands over the queued start requests, including any a running download
            // issues, before checking the result.
            Host.deliverStartedServices();
            return App.isSuraDownloaded(am, 1) && App.isSuraDownloaded(am, 112);
        });
        Host.waitFor(() -> status(list, 112).equals("Downloaded"));
        assertEquals("Downloaded", status(list, 1));
        // The sura's wav files are in the audio dir and its zip is not left behind.
        assertTrue(new File(App.getAudioDir(am) + "001000.wav").exists());
        assertFalse(new File(App.getAudioDir(am) + "001.zip").exists());

        // the rows are unticked once the screen has handled the downloads' end
        Host.waitFor(() -> !ticked(list, 1) && !ticked(list, 112));
        select(list, 1);
        select(list, 112);
        am.findViewById(R.id.buttonDelete).performClick();
        // Lets the delete confirmation dialog show before its positive button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !new File(App.getAudioDir(am) + "112004.wav").exists());
        assertFalse(App.isSuraDownloaded(am, 1));
    }

    @Test
    public void aSuraTheMirrorsLackIsMarkedFailed() throws Exception {
        // Set before the manager is built; with 113 listed, the test expects sura 113 to end as
        // "Download failed" while 114, selected first, still completes and no 113.zip.part is
        // left.
        System.setProperty("stub.audio.missing", "113");
        ActivityAudioManager am = audioManager();
        ListView list = am.findViewById(R.id.list);
        select(list, 114);
        select(list, 113);
        am.findViewById(R.id.buttonDownload).performClick();
        Host.waitFor(() -> {
            Host.deliverStartedServices();
            return status(list, 113).equals("Download failed");
        });
        Host.waitFor(() -> App.isSuraDownloaded(am, 114));
        assertFalse(new File(App.getAudioDir(am) + "113.zip.part").exists());
    }

    static ActivityQuran offerDownload(int sura) {
        // Opens the reader on the given sura; pressing play there shows a dialog whose positive
        // button starts the download.
        ActivityQuran reader = ReaderTest.open(1, sura, 1);
        reader.findViewById(R.id.startMP3).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return reader;
    }

    @Test
    public void theReaderDownloadsTheDisplayedSura() throws Exception {
        // Only the displayed sura 36 is fetched: sura 1 stays absent and no 036.zip remains.
        ActivityQuran reader = offerDownload(36);
        Host.waitFor(() -> {
            Host.deliverStartedServices();
            return App.isSuraDownloaded(reader, 36);
        });
        assertFalse(App.isSuraDownloaded(reader, 1));
        assertFalse(new File(App.getAudioDir(reader) + "036.zip").exists());
    }

    @Test
    public void cancellingLeavesNoPartialFiles() throws Exception {
        // The test relies on this 1500 ms delay keeping the download running long enough to cancel
        // it; the finally clause clears it.
        System.setProperty("stub.audio.delayMs", "1500");
        try {
            ActivityQuran reader = offerDownload(2);
            android.content.SharedPreferences prefs = reader.getSharedPreferences("murattal_audio_by_sample", 0);
            // Waits for the reader's start request, recognised by the extra key_single_download,
            // before delivering it.
            Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                    .anyMatch(i -> i.hasExtra("key_single_download")));
            Host.deliverStartedServices();
            // The test waits for uidfk in murattal_audio_by_sample to turn true while the download
            // runs and false once the cancel is handled.
            Host.waitFor(() -> prefs.getBoolean("uidfk", false));
            android.app.Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(download.isShowing());
            // Idling and delivering the queued starts after the cancel lets it reach the service.
            download.cancel();
            idle();
            Host.deliverStartedServices();
            Host.waitFor(() -> !prefs.getBoolean("uidfk", true));
            assertFalse(App.isSuraDownloaded(reader, 2));
            File[] left = new File(App.getAudioDir(reader)).listFiles();
            // The cancel must leave the audio dir with no file at all.
            assertEquals(0, left.length);
        } finally {
            System.clearProperty("stub.audio.delayMs");
        }
    }
}
