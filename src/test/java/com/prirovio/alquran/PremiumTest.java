/*
 * Tests the premium screen, purchase signature checks and the affiliate banner that remote config
 * turns on, with StandInServer started once for all tests. The first test runs without a billing
 * connection: it checks the offer page and prices, then shows that tapping buy starts nothing and
 * sets no premium flag. The second signs purchase data with fresh RSA keys and checks
 * Security.verifyPurchase. The third rewrites the remote config to enable the banner and fetches
 * it. It then taps the banner on the home screen and waits for the server to count the tap.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.helpers.RemoteConfig;
import com.prirovio.alquran.stub.StandInServer;
import com.prirovio.alquran.utils.Security;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aFreeUserSeesTheOfferAndCannotBuyWithoutGooglePlay() throws Exception {
        ActivityPremium premium = Robolectric.buildActivity(ActivityPremium.class).setup().get();
        idle();
        WebView page = premium.findViewById(R.id.webview);
        // The loaded page address ends with the application id and the light-theme suffix.
        assertEquals("https://api.app.example/html/premium/" + BuildConfig.APPLICATION_ID + "_light", shadowOf(page).getLastLoadedUrl());
        assertTrue(((TextView) premium.findViewById(R.id.descSubsOneYear)).getText().toString().contains("Rp 30.000"));
        assertTrue(((TextView) premium.findViewById(R.id.descLifetime)).getText().toString().contains("Rp 100.000"));
        // no Google Play here: the billing service never connects, so no purchase flow starts
        premium.findViewById(R.id.btnLifetime).performClick();
        premium.findViewById(R.id.btnSubsOneYear).performClick();
        // Forty rounds of a 50 ms sleep and an idle give billing callbacks about two seconds to
        // arrive before the test checks that nothing started.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(null, shadowOf(premium).getNextStartedActivity());
        // the bundled page (offline, or the fallback) is handed back to the web view to load
        android.webkit.WebResourceRequest bundled = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> android.net.Uri.parse("file:///android_asset/html/premium_light.html"));
        // The proxy answers every request method with the bundled asset's Uri, so getUrl gives
        // that address. A null result means the web view loads the page itself rather than
        // receiving a substitute response.
        assertEquals(null, shadowOf(page).getWebViewClient().shouldInterceptRequest(page, bundled));
        assertFalse(App.isPremium(premium));
        assertFalse(App.isPremiumLifetime(premium));
        assertFalse(App.isPremiumSubscription(premium));
    }

    @Test
    public void onlyThisAppsKeyVerifiesAPurchase() throws Exception {
        // Two independent 2048-bit RSA pairs: pair signs the data, and other only serves as a
        // wrong key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String data = "{\"productId\":\"donation_removeads\",\"purchaseState\":0}";
        // SHA1withRSA over the UTF-8 bytes of the JSON, encoded as Base64 with no line breaks, the
        // same encoding used for the public keys below.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing purchaseState from 0 to 1 alters the signed data, so the same signature no
        // longer matches.
        assertFalse(Security.verifyPurchase(key, data.replace("0}", "1}"), signature));
        assertFalse(Security.verifyPurchase(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP), data, signature));
        // The app's own key fails too, because this data was signed with a key made inside the
        // test.
        assertFalse(Security.verifyPurchase(App.getPublicKey(), data, signature));
        // An unparsable key must give false; an exception would end the test with an error
        // instead.
        assertFalse(Security.verifyPurchase("not a key", data, signature));
    }

    @Test
    public void theAffiliateBannerShowsAndCountsItsTaps() throws Exception {
        System.setProperty("stub.remoteConfig", "stubs/server/remote-config.json");
        String config = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/remote-config.json")), StandardCharsets.UTF_8);
        java.io.File affiliate = java.io.File.createTempFile("remote", ".json");
        // The bundled config is copied to a temporary file with isFullAffiliate switched to true.
        // The replace matches only that exact spacing, so if the text changes the banner never
        // appears and the wait below fails.
        java.nio.file.Files.write(affiliate.toPath(), config.replace("\"isFullAffiliate\": false", "\"isFullAffiliate\": true").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.remoteConfig", affiliate.getPath());
        try {
            // The fetch reports through its callback; the future waits up to 30 seconds and must
            // complete with true.
            CompletableFuture<Boolean> fetched = new CompletableFuture<>();
            new RemoteConfig().fetchRemoteConfig(RuntimeEnvironment.getApplication(), fetched::complete);
            assertTrue(fetched.get(30, TimeUnit.SECONDS));
        } finally {
            // The property is cleared in finally, so later fetches read the default config even if
            // this fetch fails.
            System.clearProperty("stub.remoteConfig");
        }
        Host.extractData();
        // acceptPrivacy is committed before ActivityHome starts, so the home screen starts with it
        // already set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("acceptPrivacy", true).commit();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        FrameLayout ads = home.findViewById(R.id.frameAdsLayout);
        // The banner is ready once the ad frame holds exactly one child and that child is an
        // ImageView.
        Host.waitFor(() -> ads.getChildCount() == 1 && ads.getChildAt(0) instanceof ImageView);
        // The count for "home-banner" is read first, because the server's counter may already hold
        // taps from earlier tests.
        int before = StandInServer.affiliateClicks.getOrDefault("home-banner", 0);
        ads.getChildAt(0).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://help.app.example/", link.getDataString());
        // The server's count must rise by exactly one; waitFor polls until it does.
        Host.waitFor(() -> StandInServer.affiliateClicks.getOrDefault("home-banner", 0) == before + 1);
    }
}
