/*
 * Fetches remote settings from StandInServer and checks that they are stored in the
 * "remote_config_by_dev" preferences, or not stored at all when a key is missing. fetch turns
 * fetchRemoteConfig's callback into a blocking call. The callback completes a future with its
 * boolean, and get waits up to 30 seconds, failing with a TimeoutException if the callback never
 * comes.
 */
package com.prirovio.alquran.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.stub.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    static boolean fetch(Context context) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new RemoteConfig().fetchRemoteConfig(context, done::complete);
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void fetchStoresTheServersSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(fetch(context));
        SharedPreferences p = context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        assertEquals("https://datasg.app.example/quranmurottal/", p.getString("server_satu", null));
        assertEquals("https://databackup.app.example/quranmurottal/", p.getString("server_tiga", null));
        assertEquals(30, p.getLong("minuteToShowInterstitial", 0));
        assertEquals("alquranbangla", p.getString("accountInstagram", null));
        // A successful fetch also sets last_check_remote, which is read here with 0 as the default
        // when absent.
        assertTrue(p.getLong("last_check_remote", 0) > 0);
    }

    @Test
    public void aMissingKeyStoresNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory. The regex deletes the line carrying
        // "urlAffiliate", and the replace removes the comma after any "false" that ends a line.
        String full = new String(Files.readAllBytes(Paths.get("stubs/server/remote-config.json")), StandardCharsets.UTF_8);
        File partial = File.createTempFile("remote", ".json");
        Files.write(partial.toPath(), full.replaceAll("\\s*\"urlAffiliate\"[^\\n]*\\n", "\n").replace("false,\n", "false\n")
                .getBytes(StandardCharsets.UTF_8));
        // The stub.remoteConfig property selects the shortened file for the fetch. Clearing it in
        // finally keeps later fetches on the full file even when the assertion fails.
        System.setProperty("stub.remoteConfig", partial.getPath());
        try {
            assertFalse(fetch(context));
        } finally {
            System.clearProperty("stub.remoteConfig");
        }
        // After the failed fetch the preference file must hold no key at all, not even
        // last_check_remote.
        assertTrue(context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void warmUpRecordsItsTime() {
        Context context = RuntimeEnvironment.getApplication();
        new WarmUpApi(context).warmUp();
        // warmUp stores last_check_warmupapi, which is read here with 0 as the default when
        // absent.
        assertTrue(context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).getLong("last_check_warmupapi", 0) > 0);
    }
}
