/*
 * Drives recitation playback end to end. A reader opened on sura 112 starts MurattalService, and
 * each test checks the service's static state and isRunning values, the position saved in the
 * "murattal_audio_by_sample" preferences, and the aya broadcasts collected in played. The setup
 * writes small audio files and makes every media source report a 300 ms duration, so one call to
 * run(320) finishes exactly one aya. Only run moves started-service commands and looper time
 * forward, so each assertion follows a run call that delivers what the last click sent.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirovio.alquran.services.MurattalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The recitation of a downloaded sura, played from the reader through MurattalService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Aya numbers from the service's broadcasts, in the order received; the tests compare whole
     * expected lists against it.
     */
    private final List<Integer> played = new ArrayList<>();

    @Before
    public void host() throws Exception {
        Host.extractData();
        Host.bindServices();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (int aya = 0; aya <= 4; aya++) {
            // Five 64-byte files, for ayas 0 to 4 of sura 112, give the player files to open;
            // their bytes don't matter because ShadowMediaPlayer takes its timing from the
            // provider set below.
            try (FileOutputStream out = new FileOutputStream(App.getAudioDir(app) + App.getAudioFileName(112, aya))) {
                out.write(new byte[64]);
            }
        }
        // Every source gets a 300 ms duration and no preparation delay, so an aya ends 300 ms
        // after it starts. One run(320) therefore moves on by one aya, and six run(310) calls
        // cover 1860 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records the "aya" extra of each broadcast with this action; a broadcast without the
        // extra is recorded as 0.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getIntExtra("aya", 0));
            }
        }, new IntentFilter("abPcom.sample.alquran.bangla"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    static void run(long ms) {
        // Started services are delivered before the looper advances and again after it, so start
        // commands sent during the interval are handled before the test asserts.
        Host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.deliverStartedServices();
        idle();
    }

    @Test
    public void playPauseMoveAndStop() {
        // The reader opens at sura 112, aya 1, and startMP3 plays from that aya, so "mskdj" reads
        // 1.
        ActivityQuran reader = ReaderTest.open(1, 112, 1);
        SharedPreferences prefs = reader.getSharedPreferences("murattal_audio_by_sample", 0);
        reader.findViewById(R.id.startMP3).performClick();
        run(0);
        assertTrue(MurattalService.isRunning);
        assertEquals("PLAYING", MurattalService.state);
        assertEquals(1, prefs.getInt("mskdj", 0));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.playerArea).getVisibility());
        // the playing aya's row is marked, the others are not
        FragmentAlQuran page = ReaderTest.page(reader);
        // The playing row's background is the divider colour, while an unmarked row's
        // ColorDrawable is 0, fully transparent.
        assertEquals(App.getColorCompat(reader, R.color.bgListDivider), ((ColorDrawable) ReaderTest.row(page, 1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) ReaderTest.row(page, 2).getBackground()).getColor());

        // 320 ms passes the 300 ms end of aya 1, so the service has moved to aya 2 and has
        // broadcast both ayas.
        run(320);
        assertEquals(2, prefs.getInt("mskdj", 0));
        assertEquals(List.of(1, 2), played);

        reader.findViewById(R.id.playButton).performClick();
        run(0);
        assertEquals("PAUSED", MurattalService.state);
        // A whole second passes while paused, more than three aya lengths, yet the position stays
        // at 2.
        run(1000);
        assertEquals(2, prefs.getInt("mskdj", 0));
        reader.findViewById(R.id.playButton).performClick();
        run(0);
        assertEquals("PLAYING", MurattalService.state);
        assertEquals(2, prefs.getInt("mskdj", 0));

        // Next stops and starts again in one tap: the service keeps playing
        reader.findViewById(R.id.nextButton).performClick();
        run(0);
        assertEquals(3, prefs.getInt("mskdj", 0));
        assertTrue(MurattalService.isRunning);
        assertEquals("PLAYING", MurattalService.state);
        // Prev goes back from 3 to 2 and leaves the service playing.
        reader.findViewById(R.id.prevButton).performClick();
        run(0);
        assertEquals(2, prefs.getInt("mskdj", 0));
        assertEquals("PLAYING", MurattalService.state);

        // Stop sets STOPPED and ends the service, unlike Next and Prev.
        reader.findViewById(R.id.stopButton).performClick();
        run(0);
        assertEquals("STOPPED", MurattalService.state);
        assertFalse(MurattalService.isRunning);
    }

    @Test
    public void theDownloadOfferNamesTheSuraThatIsToPlay() {
        Context app = RuntimeEnvironment.getApplication();
        // Opening the file for sura 113, aya 1 fails with an IOException, which is how a sura
        // without downloaded audio looks to the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(App.getAudioDir(app) + App.getAudioFileName(113, 1)), new IOException("no file"));
        ActivityQuran reader = ReaderTest.open(1, 112, 1);
        reader.findViewById(R.id.startMP3).performClick();
        // Six steps of 310 ms, 1860 ms in all, let the 300 ms ayas of sura 112 run out, so
        // playback goes on into sura 113.
        for (int i = 0; i < 6; i++) run(310);
        // the recitation ran on into sura 113, which is not downloaded
        assertFalse(MurattalService.isRunning);
        // After the failure "uwnsl" holds 113, so the play button offers the sura where the
        // recitation stopped, not the one on screen.
        assertEquals(113, reader.getSharedPreferences("murattal_audio_by_sample", 0).getInt("uwnsl", 0));
        reader.findViewById(R.id.playButton).performClick();
        idle();
        assertTrue(offer().contains(App.getSuraName(app, 113)));
        // the audio button of a sura not downloaded offers the sura on screen
        ReaderTest.open(1, 114, 1).findViewById(R.id.startMP3).performClick();
        idle();
        assertTrue(offer().contains(App.getSuraName(app, 114)));
    }

    /**
     * Reads the android.R.id.message text of the most recently shown dialog, which in these tests
     * is the download offer.
     */
    private static String offer() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theRangeRepeatsItsAyas() {
        ActivityQuran reader = ReaderTest.open(1, 112, 1);
        // The eight values committed before starting set up a repeated range; the test checks
        // their effect only through the order of the ayas played.
        reader.getSharedPreferences("murattal_audio_by_sample", 0).edit()
                .putInt("nldsk", 112).putInt("bisdd", 1).putInt("klsdf", 112).putInt("nsdkj", 2)
                .putInt("ldifj", 2).putInt("dfjnj", 2).putInt("ojddl", 1).putInt("idnfl", 1).commit();
        reader.findViewById(R.id.startMP3).performClick();
        // Ten steps of 310 ms, 3100 ms in all, outlast the eight 300 ms plays the range needs, so
        // playback reaches its stop.
        for (int i = 0; i < 10; i++) run(310);
        // Each aya plays twice in a row, the pair 1 then 2 is heard twice, and then the service
        // stops.
        assertEquals(List.of(1, 1, 2, 2, 1, 1, 2, 2), played);
        assertEquals("STOPPED", MurattalService.state);
        assertFalse("PLAYING".equals(MurattalService.state));
    }
}
