/*
 * Home screen that holds the app behind first-run confirmation and storage access, then wires the
 * main menu buttons and runs background upkeep. Once storage is confirmed ready, one-time
 * migrations run, each guarded by its own preference flag so it executes once. Alongside that, a
 * Play Billing connection queries owned subscriptions and one-time products, verifies and
 * acknowledges them, and stores two ownership flags; a true flag hides the ad area and the premium
 * button. For non-premium users, ads load only after consent allows, as either a Mobile Ads banner
 * or an affiliate banner chosen by a remote-config flag. Each resume checks review prompts,
 * pending cloud uploads and downloaded updates.
 */
package com.prirovio.alquran;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.bookmarkonline.AuthExport;
import com.prirovio.alquran.configs.MyConfigQuran;
import com.prirovio.alquran.helpers.CreateAlarm;
import com.prirovio.alquran.helpers.GetAffiliate;
import com.prirovio.alquran.helpers.RemoteConfig;
import com.prirovio.alquran.helpers.WarmUpApi;
import com.prirovio.alquran.tasks.MoveFilesMigration;
import com.prirovio.alquran.utils.GzipBaseData;
import com.prirovio.alquran.utils.Security;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.FormError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the billing purchase listener, so purchase updates delivered to this activity's
 * billing client go through handlePurchases.
 */
public class ActivityHome extends ActivityBase implements PurchasesUpdatedListener {

    /**
     * Opens the premium screen; on return, onPremiumResult checks premium status again and hides
     * ads if it now holds.
     */
    protected ActivityResultLauncher<Intent> premiumLauncher;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * value works as long as both use the same one.
     */
    private final int storagePermissionRequestCode = 112;
    /**
     * Reading settings: loaded in onCreate and onResume, saved in onPause and before the settings
     * screen opens, and their font sizes are clamped by prefsMigrationThread.
     */
    private final MyConfigQuran quranConfig = new MyConfigQuran();
    private FrameLayout adsLayout;
    private Context context = this;
    private SharedPreferences defaultPrefs;
    private SharedPreferences remoteConfigPrefs;
    /**
     * Defaults to light and is set false in onCreate before the layout is inflated; it later picks
     * dialog icons and the theme passed to the extraction and migration progress screens.
     */
    private boolean isLightTheme = true;
    private AdView adView = null;
    /**
     * Set by the first initMobileAds call, so the direct consent check and the consent callback
     * cannot both initialize the SDK.
     */
    private final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    private GoogleMobileAdsConsentManager consentManager;
    private AppCompatTextView premiumButton;
    private BillingClient billingClient;

    /**
     * Becomes true only when the banner reports a successful load; pause, resume and destroy of
     * adView are skipped until then.
     */
    private boolean adLoaded = false;

    // Accessor used by the affiliate banner callbacks
    static FrameLayout adsLayoutOf(ActivityHome home) {
        return home.adsLayout;
    }

    /**
     * Clamps each of the three stored font sizes to the resource maximum. For example, if the
     * maximum were 40 and fontSizeArabic were 48, the value 40 is written back as a string,
     * because these preferences hold strings. It reads quranConfig, so it must start after
     * quranConfig.load, and a Thread can start only once.
     */
    private final Thread prefsMigrationThread = new Thread() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            if (quranConfig.fontSizeArabic > getResources().getInteger(R.integer.max_font_size)) {
                editor.putString("fontSizeArabic", "" + getResources().getInteger(R.integer.max_font_size));
                editor.apply();
            }

            if (quranConfig.fontSizeLatin > getResources().getInteger(R.integer.max_font_size)) {
                editor.putString("fontSizeLatin", "" + getResources().getInteger(R.integer.max_font_size));
                editor.apply();
            }

            if (quranConfig.fontSizeTranslation > getResources().getInteger(R.integer.max_font_size)) {
                editor.putString("fontSizeTranslation", "" + getResources().getInteger(R.integer.max_font_size));
                editor.apply();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must be loaded before the theme decision, and setTheme must come before
        // super.onCreate and setContentView for the dark theme to apply to the inflated views.
        quranConfig.load(this);
        if (!quranConfig.isLightTheme(this)) {
            setTheme(R.style.AndiThemeHomeDark);
            isLightTheme = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        context = this;

        // For the dark theme, the root background and the title image are replaced with their dark
        // drawables.
        if (!isLightTheme) {
            RelativeLayout mainLayout = findViewById(R.id.RootView);
            mainLayout.setBackgroundResource(R.drawable.bg_home_gradient_dark);
            ImageView imageView = findViewById(R.id.imageAlQuranKarim);
            imageView.setBackgroundResource(R.drawable.ic_quranalkarim_dark);
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        remoteConfigPrefs = getSharedPreferences("remote_config_by_dev", MODE_PRIVATE);

        // The update manager is created before the confirmation branch, so onDestroy can always
        // unregister the listener, even when this activity finishes right away.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(installStateListener);
        checkForUpdate();

        // Until the user has confirmed, the confirmation screen replaces this one without
        // animation and none of the setup below runs; billingClient then stays null, which
        // onDestroy checks for.
        if (!quranConfig.confirmed) {
            startActivity(new Intent(this, ActivityConfirm.class));
            overridePendingTransition(0, 0);
            finish();
        } else {
            // Services start only once storage permission is held; otherwise a non-cancelable
            // dialog offers Next, which requests permission, or Quit, which finishes.
            if (!hasStoragePermission()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.info_dialog))
                        .setIcon(isLightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.msg_request_permission_storage_ask))
                        .setPositiveButton(getResources().getString(R.string.next), this::onPermissionDialogNext)
                        .setNegativeButton(getResources().getString(R.string.quit), this::onPermissionDialogQuit)
                        .show();
            } else {
                initAppServices();
            }

            // Returning from the sura list may show an interstitial; see onInterstitialResult.
            listLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onInterstitialResult);

            premiumLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onPremiumResult);

            Button mainButtonQuran = findViewById(R.id.buttonIndexBacaQuran);
            mainButtonQuran.setOnClickListener(this::openQuranList);

            Button mainButtonLastRead = findViewById(R.id.buttonIndexLastRead);
            mainButtonLastRead.setOnClickListener(this::openLastRead);

            Button mainButtonSearch = findViewById(R.id.buttonIndexPencarian);
            mainButtonSearch.setOnClickListener(this::openSearch);

            Button mainButtonPrayerTime = findViewById(R.id.buttonIndexJadwalSholat);
            mainButtonPrayerTime.setOnClickListener(this::openPrayerTime);

            Button mainButtonSettings = findViewById(R.id.buttonIndexSetting);
            mainButtonSettings.setOnClickListener(this::openSettings);

            // Remote config is fetched at most every 12 hours (43200000 ms) and only when online;
            // with no stored time, the default 0 makes the check pass on first run.
            boolean lastConfigTimeConstraint = remoteConfigPrefs.getLong("last_check_remote", 0) + 43200000 < System.currentTimeMillis();
            if (lastConfigTimeConstraint && App.isOnline(this)) {
                RemoteConfig remoteConfig = new RemoteConfig();
                remoteConfig.fetchRemoteConfig(this, this::onRemoteConfigFetched);
            }

            // Started only in the confirmed branch and after quranConfig.load, so the clamp
            // compares the current values.
            prefsMigrationThread.start();

            premiumButton = findViewById(R.id.btnGoToPremium);
            premiumButton.setOnClickListener(this::openPremium);

            // Pending purchases are enabled for one-time products and prepaid plans, so a purchase
            // may arrive as PENDING; handlePurchases acts only on PURCHASED and UNSPECIFIED_STATE.
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build();

            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .enableAutoServiceReconnection()
                    .setListener(ActivityHome.this)
                    .build();

            // Once connected, both product types are queried: subscriptions feed the latinOKText
            // flag and one-time products the translationText flag.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // Queries run only when setup succeeded and the client reports ready;
                    // otherwise the stored flags keep their previous values.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingClient.isReady()) {

                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                this::handleSubscriptionQueryResult);

                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build(),
                                this::handleInAppQueryResult);
                    }
                }

                // An OK result with no subscriptions clears latinOKText, so a subscription no
                // longer returned stops counting; non-OK results leave the flag untouched.
                private void handleSubscriptionQueryResult(BillingResult result, List<Purchase> purchases) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases.isEmpty()) {
                            saveLatinPurchase(false);
                        } else {
                            handlePurchases(purchases);
                        }
                    }
                }

                // Same rule for one-time products: an OK empty list clears translationText, while
                // a non-OK result changes nothing.
                private void handleInAppQueryResult(BillingResult result, List<Purchase> purchases) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases.isEmpty()) {
                            saveTranslationPurchase(false);
                        } else {
                            handlePurchases(purchases);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

            // For non-premium users, ads wait for consent: canRequestAds is checked now for
            // consent gathered in an earlier session, and again from the callback passed to
            // gatherConsent.
            adsLayout = findViewById(R.id.frameAdsLayout);
            if (!App.isPremium(this)) {
                consentManager = GoogleMobileAdsConsentManager.getInstance(this);
                consentManager.gatherConsent(this, this::onConsentFormError);

                if (consentManager.canRequestAds()) {
                    initMobileAds();
                }
                premiumButton.setVisibility(View.VISIBLE);
            } else {
                // Premium users never see the ad area or the upgrade button.
                adsLayout.setVisibility(View.GONE);
                premiumButton.setVisibility(View.GONE);
            }

            // The token and installation ID requests are wrapped, so a Firebase exception here
            // cannot stop onCreate.
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {

                        });
                FirebaseInstallations.getInstance().getId()
                        .addOnSuccessListener(installationId -> {

                        });
            } catch (Exception ignored) {

            }

            // From Android 12 (S), exact alarms need the user's permission, so scheduling is
            // skipped when canScheduleExactAlarms is false; older versions schedule directly.
            if (CreateAlarm.isEnabled(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
                        CreateAlarm.scheduleAll(this);
                    }
                } else {
                    CreateAlarm.scheduleAll(this);
                }
            }
        }
    }

    /**
     * Hijri adjustment failures are swallowed, so a remote-config callback cannot crash the
     * activity.
     */
    private void tryApplyAutoHijri() {
        try{
            applyAutoHijri();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs after a remote-config fetch; the adjustment is posted to the UI thread and skipped if
     * the fetch failed or the activity is closing.
     */
    private void onRemoteConfigFetched(boolean success) {
        if (!isFinishing() && success) {
            runOnUiThread(this::tryApplyAutoHijri);
        }
    }

    private void openQuranList(View view) {
        Intent intent = new Intent(ActivityHome.this, ActivityList.class);
        listLauncher.launch(intent);
    }

    private void openLastRead(View view) {
        showLastRead(true, false);
    }

    private void openSearch(View view) {
        // Settings are saved first, so the search screen reads the current values.
        App.instance.settings.save(ActivityHome.this);
        Intent intent = new Intent(ActivityHome.this, ActivitySearch.class);
        startActivity(intent);
    }

    private void openPrayerTime(View view){
        Intent intent = new Intent(ActivityHome.this, ActivityPTime.class);
        startActivity(intent);
    }

    private void openSettings(View view) {
        // Current reading settings are saved before the settings screen opens, so it starts from
        // them.
        quranConfig.save(this);
        Intent intent = new Intent(ActivityHome.this, ActivitySetting.class);
        startActivity(intent);
    }

    private void openPremium(View view) {
        Intent intent = new Intent(ActivityHome.this, ActivityPremium.class);
        premiumLauncher.launch(intent);
    }

    /**
     * Auto Hijri adjustment is on by default: a missing autoHijri key counts as true.
     */
    private void applyAutoHijri(){
        SharedPreferences ptSharedPreferences = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        boolean useAutoHijri = ptSharedPreferences.getBoolean("autoHijri", true);
        if (useAutoHijri) App.autoAdjustHijri(context);
    }

    /**
     * From Android 11 (R) this reports true without checking; below that, the write permission
     * must already be granted.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result arrives in onRequestPermissionsResult under storagePermissionRequestCode.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
        }
    }

    /**
     * When storage is already prepared, only the storage check runs, so the migrations in
     * onStorageCheckDone still reach users who upgrade. Otherwise storage is prepared and the data
     * extracted first.
     */
    private void initAppServices() {
        if (App.isStorageReady(context)) {
            runStorageCheckAsync();
            return;
        }

        // First run: storage is prepared, Play services availability is stored under
        // isPlayServiceAvailable, and then the base data is extracted with a progress display that
        // calls runStorageCheckAsync when done. A failure to query Play services is only logged
        // and does not stop extraction.
        App.prepareStorage(context);

        try {
            int isPlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            boolean hasPlayService = isPlayServices == ConnectionResult.SUCCESS;
            SharedPreferences.Editor remoteEditor = remoteConfigPrefs.edit();
            remoteEditor.putBoolean("isPlayServiceAvailable", hasPlayService);
            remoteEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        GzipBaseData.extractWithProgress(context, isLightTheme, this::runStorageCheckAsync);
    }

    /**
     * Called when Mobile Ads finishes initializing. Ads are muted, then the slot gets an affiliate
     * banner when remote config sets isFullAffiliate, or a Mobile Ads banner otherwise. An
     * interstitial is preloaded in both cases for onInterstitialResult.
     */
    private void onMobileAdsInitialized(InitializationStatus initializationStatus) {

        try {
            MobileAds.setAppMuted(true);
        } catch (Exception ignored) {

        }

        if (remoteConfigPrefs.getBoolean("isFullAffiliate", false)) {
            GetAffiliate getAffiliate = new GetAffiliate();
            getAffiliate.loadAffiliate(context, new HomeAffiliateBanner(this, getAffiliate));
        } else {
            loadBannerAd();
        }
        MyInterstitialAd.load(this);
    }

    /**
     * Called by the consent manager after gathering; ads start only if consent now allows it, and
     * the form error itself is not inspected.
     */
    private void onConsentFormError(FormError formError) {
        if (consentManager.canRequestAds()) {
            initMobileAds();
        }
    }

    private void initMobileAds() {
        // getAndSet returns the previous value, so only the first of the two possible calls
        // (direct check and consent callback) goes on.
        if (mobileAdsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this, this::onMobileAdsInitialized);
    }

    /**
     * Width in dp for the anchored adaptive banner is the window width in pixels divided by
     * density; for example, 1080 px at density 2.75 gives 392 dp. From Android 11, the current
     * window bounds replace the display metrics. A result of 10 dp or less falls back to 320.
     */
    private AdSize computeAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int adWidthPixels = displayMetrics.widthPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            adWidthPixels = getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }

        int adWidth = (int) (adWidthPixels / density);
        if (adWidth <= 10) adWidth = 320;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Puts a new banner in the slot; adLoaded turns true only on a successful load, and the
     * lifecycle methods depend on that.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(App.getBannerAdUnitId());
        adView.setAdSize(computeAdSize());
        adView.setBackgroundColor(Color.WHITE);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
            }
        });

        // Clearing first keeps the slot to a single child, whatever it held before.
        adsLayout.removeAllViews();
        adsLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Purchase callbacks call this, so the hiding is posted to the UI thread rather than done on
     * the caller's thread.
     */
    private void refreshAdVisibility() {
        runOnUiThread(this::refreshAds);
    }

    /**
     * Removes the ad area: the banner is destroyed and dropped only if it loaded, then the layout
     * is cleared and set to GONE, and the premium button is hidden. Nothing happens while the
     * activity is finishing, and any exception is logged instead of thrown.
     */
    private void refreshAds() {

        try {
            if (!isFinishing()) {
                if (adsLayout.getVisibility() == View.VISIBLE) {
                    if (adView != null && adLoaded) {
                        adView.destroy();
                        adView = null;
                    }
                    adsLayout.removeAllViews();
                    adsLayout.setVisibility(View.GONE);
                }

                if (premiumButton.getVisibility() == View.VISIBLE) premiumButton.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first product ID of each purchase is checked, mapping the yearly subscription to
     * latinOKText and the ad-removal product to translationText; other IDs are ignored. A verified
     * purchase that is already acknowledged sets its flag at once; an unacknowledged one is
     * acknowledged first, and the flag is set in the acknowledgement listener. A failed signature
     * check clears that flag and ends the loop, so later purchases in the list are not examined.
     * PENDING purchases change nothing.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().get(0).equals("subscriptiononeyear")) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (isPurchaseValid(purchase.getOriginalJson(), purchase.getSignature())) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, subscriptionAckListener);
                        } else {
                            saveLatinPurchase(true);
                        }
                    } else {
                        saveLatinPurchase(false);
                        break;
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                    saveLatinPurchase(false);
                }
            } else if (purchase.getProducts().get(0).equals("donation_removeads")) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (isPurchaseValid(purchase.getOriginalJson(), purchase.getSignature())) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, donationAckListener);
                        } else {
                            saveTranslationPurchase(true);
                        }
                    } else {
                        saveTranslationPurchase(false);
                        break;
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                    saveTranslationPurchase(false);
                }
            }
        }
    }

    /**
     * Checks the signature against the app's public key; any exception counts as invalid.
     */
    private boolean isPurchaseValid(String base64Data, String signature) {
        try {
            return Security.verifyPurchase(App.getPublicKey(), base64Data, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the ad-removal ownership flag; only true hides the ads now, while false just updates
     * the preference and leaves the current screen as it is.
     */
    private void saveTranslationPurchase(boolean state){
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("translationText", state);
        editor.apply();

        if (state) refreshAdVisibility();
    }

    /**
     * Same pattern for the yearly subscription, under latinOKText.
     */
    private void saveLatinPurchase(boolean state) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("latinOKText", state);
        editor.apply();

        if (state) refreshAdVisibility();
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires; it carries the Play update flow.
     */
    private final ActivityResultLauncher<IntentSenderRequest> updateLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    this::onUpdateFlowResult
            );

    /**
     * Kept in a field, so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private final InstallStateUpdatedListener installStateListener = this::onInstallStateChanged;

    private AppUpdateManager appUpdateManager;
    /**
     * Prevents stacked update dialogs, since both the install listener and each onResume can
     * report a downloaded update; either dialog button resets it.
     */
    private boolean updateDialogShown = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are obtained again if missing, so the checks below never read a null
        // reference.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        quranConfig.load(this);

        if (remoteConfigPrefs == null) {
            remoteConfigPrefs = getSharedPreferences("remote_config_by_dev", MODE_PRIVATE);
        }

        // The API warm-up runs when the stored time is more than 2 hours old (7200000 ms) and the
        // device is online.
        long lastCheckHintTime = remoteConfigPrefs.getLong("last_check_warmupapi", 0);
        if (lastCheckHintTime + 7200000 < System.currentTimeMillis() && App.isOnline(this)) {
            WarmUpApi warmUpApi = new WarmUpApi(this);
            warmUpApi.warmUp();
        }

        Window window = getWindow();
        // From Android 11, the insets controller hides or shows the system bars, and a swipe
        // reveals them briefly. Older versions set FLAG_FULLSCREEN with OR and clear it with AND
        // of its complement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (App.instance.settings.fullScreen) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            window.setAttributes(layoutParams);
        }

        // The banner is resumed only after it has loaded, matching onPause.
        if (!App.isPremium(this)) {
            if (adView != null && adLoaded) {
                adView.resume();
            }
        }

        // A review is requested once 18 hours (64800000 ms) have passed since the stored time,
        // which saveReviewTime writes after the flow completes. A failed request leaves the time
        // unchanged, so the next resume tries again.
        if (remoteConfigPrefs.getLong("timeToShowReview", 0) +
                64800000 < System.currentTimeMillis()) {
            requestReview();
        }
        // Retries any pending cloud upload on every resume; uploadCloudChanges returns early
        // unless a change is flagged.
        uploadCloudChanges();

        // A flexible update that finished downloading while the screen was away is picked up here,
        // so the install prompt still appears.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateInstallStatus);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed only if it loaded, matching refreshAds.
        if (!App.isPremium(this)) {
            if (adView != null && adLoaded) {
                adView.destroy();
            }
        }

        // billingClient is null when onCreate left early for confirmation.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        // Pairs with registerListener in onCreate.
        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Reading settings are saved whenever the screen leaves the foreground.
        quranConfig.save(this);
        if (!App.isPremium(this)) {
            if (adView != null && adLoaded) {
                adView.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is treated like OK, so buying an owned product again still records
        // it; null lists and other codes are ignored.
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && purchases != null) {
            handlePurchases(purchases);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storagePermissionRequestCode) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initAppServices();
            } else {
                // After a denial, the user can open the app's system settings page or quit; the
                // dialog cannot be dismissed any other way.
                new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.msg_request_permission_storage_denied))
                        .setPositiveButton(getResources().getString(R.string.setting_package), this::openAppSettings)
                        .setNegativeButton(getResources().getString(R.string.quit), this::onPermissionDeniedQuit)
                        .show();
            }
        }
    }

    /**
     * Runs on the executor thread; the result goes to onStorageCheckDone on the UI thread because
     * that method shows dialogs and toasts.
     */
    private void checkStorageAvailable() {
        boolean isStorageAvailable = App.isStorageReady(context);
        runOnUiThread(() -> onStorageCheckDone(isStorageAvailable));
    }

    /**
     * Each call creates its own single-thread executor, shut down once the check is queued. The
     * check runs off the UI thread and its result is posted back.
     */
    private void runStorageCheckAsync() {
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(this::checkStorageAvailable);
        checkExecutor.shutdown();
    }

    /**
     * Ready storage runs whichever one-time migrations are still unflagged; otherwise a
     * non-cancelable dialog offers only quitting. The completion toast appears only on Android 7.1
     * (N_MR1) and lower.
     */
    private void onStorageCheckDone(boolean isAvailable) {
        if (isAvailable) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                App.showToast(context, getResources().getString(R.string.msg_extract_data_done));
            }

            if (!defaultPrefs.getBoolean("keyConvertFolderBookmark", false)) {
                startBookmarkConversion();
            }

            // The audio folder migration applies only from Android 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    !defaultPrefs.getBoolean("haveMigrationAudioAndroidR", false)) {
                migrateAudioDirectory();
            }

            if (!defaultPrefs.getBoolean("haveBookmarkProguard", false)) {
                markProguardBookmarkDone();
            }

            if (!defaultPrefs.getBoolean("haveMigrationLastreadToDB", false)) {
                migrateLastReadToDb();
            }
        } else {
            if (!isFinishing()) {
                new MaterialAlertDialogBuilder(this)
                        .setIcon(isLightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                        .setTitle(getResources().getString(R.string.info_dialog))
                        .setMessage(getResources().getString(R.string.sdcard_required))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.quit), this::onExitConfirmed)
                        .show();
            }
        }
    }

    /**
     * Folder names are normalized on a new background thread; if it fails to start, the error is
     * logged and the flag stays unset, so the step runs again on the next launch.
     */
    private void startBookmarkConversion() {
        try {
            Thread bookmarkConvertThread = new Thread(this::convertBookmarks);
            bookmarkConvertThread.start();
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is written before normalizing, so an exception partway through does not cause a
     * repeat on the next launch.
     */
    private void convertBookmarks() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("keyConvertFolderBookmark", true);
        editor.apply();

        QueryBookmark queryBookmark = new QueryBookmark(this);
        queryBookmark.normalizeFolderNames();
    }

    /**
     * Marks this step done and flags the cloud copy as changed, then tries the upload right away.
     */
    private void markProguardBookmarkDone() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("haveBookmarkProguard", true);
        editor.apply();

        SharedPreferences.Editor remoteEditor = remoteConfigPrefs.edit();
        remoteEditor.putBoolean("cloudNeedChange", true);
        remoteEditor.apply();
        uploadCloudChanges();
    }

    /**
     * Looks for a legacy QuranMurottal folder, external path first and then internal, and hands
     * the first one found to MoveFilesMigration on the thread pool; the completion flag is not set
     * here when a move starts. When neither folder exists, or any exception occurs, the current
     * mp3 path is stored and the migration is marked done, so it is not tried again.
     */
    private void migrateAudioDirectory() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        try {
            String separator = File.separator;
            File audioOldExternalDir = new File(App.getLegacyExternalPath(this) +
                    separator + "QuranMurottal");

            if (audioOldExternalDir.exists()) {
                String pathSaveMigrate = App.getMp3Directory(this).getPath() + separator;
                MoveFilesMigration moveFilesMigration = new MoveFilesMigration(
                        this,
                        audioOldExternalDir.getPath(),
                        pathSaveMigrate,
                        isLightTheme
                );
                moveFilesMigration.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                File audioOldInternalDir = new File(App.getLegacyInternalPath(this) +
                        separator + "QuranMurottal");
                if (audioOldInternalDir.exists()) {
                    String pathSaveMigrate = App.getMp3Directory(this).getPath() + separator;
                    MoveFilesMigration moveFilesMigration = new MoveFilesMigration(
                            this,
                            audioOldInternalDir.getPath(),
                            pathSaveMigrate,
                            isLightTheme
                    );
                    moveFilesMigration.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    editor.putString("mp3Directory", App.getMp3DirectoryPath(context));
                    editor.putBoolean("haveMigrationAudioAndroidR", true);
                    editor.apply();
                }
            }
        } catch (NullPointerException e) {
            editor.putString("mp3Directory", App.getMp3DirectoryPath(context));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
        } catch (SecurityException e) {
            editor.putString("mp3Directory", App.getMp3DirectoryPath(context));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
        } catch (Exception e) {
            editor.putString("mp3Directory", App.getMp3DirectoryPath(context));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
        }
    }

    /**
     * Opens the system app-details page in a new task without history, then closes this activity.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:com.prirovio.alquran.bangla"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onPermissionDeniedQuit(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onPermissionDialogQuit(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onPermissionDialogNext(DialogInterface dialogInterface, int i) {
        requestStoragePermission();
    }

    /**
     * After the sura list closes, non-premium users whose consent allows ads may see the
     * interstitial preloaded in onMobileAdsInitialized.
     */
    private void onInterstitialResult(ActivityResult result) {
        if (!App.isPremium(this) && consentManager.canRequestAds()) {
            MyInterstitialAd.show(this);
        }
    }

    /**
     * Hides ads right away if the user is premium on returning from the premium screen.
     */
    private void onPremiumResult(ActivityResult result) {
        if (App.isPremium(this)) {
            refreshAdVisibility();
        }
    }

    /**
     * Requests review info, then launches the review flow only if that request succeeded.
     */
    private void requestReview() {
        ReviewManager managerReview = ReviewManagerFactory.create(this);
        Task<ReviewInfo> requestReviewTask = managerReview.requestReviewFlow();
        requestReviewTask.addOnCompleteListener(task -> launchReview(managerReview, task));
    }

    private void launchReview(ReviewManager managerReview, Task<ReviewInfo> requestReviewTask){
        if (requestReviewTask.isSuccessful()) {
            Task<Void> launchReviewFlowTask = managerReview.launchReviewFlow(ActivityHome.this, requestReviewTask.getResult());
            launchReviewFlowTask.addOnCompleteListener(this::saveReviewTime);
        }
    }

    /**
     * Records when the flow completed, whatever its result, which starts the 18-hour wait checked
     * in onResume.
     */
    private void saveReviewTime(Task<Void> task) {
        SharedPreferences.Editor editor = remoteConfigPrefs.edit();
        editor.putLong("timeToShowReview", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Uploads only when a change is flagged, the device is online, cloud sync is on and a Firebase
     * user is signed in; any exception is logged so a resume never fails on it.
     */
    private void uploadCloudChanges() {
        boolean needChangeConstraint = remoteConfigPrefs.getBoolean("cloudNeedChange",
                false);

        if (needChangeConstraint && App.isOnline(this)) {
            try {
                if (App.isCloudSyncEnabled(this)) {
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        AuthExport authExport = new AuthExport();
                        authExport.exportData(this, currentUser, false, true, this::onCloudExportDone);
                    }
                }
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onCloudExportDone(Integer state) {
        runOnUiThread(() -> {

        });
    }

    /**
     * Moves the last-read position from preferences into the database once. The flag is set first,
     * so the step is not repeated even when there is nothing to move. Sura 1, ayah 1 or a zero
     * time means no real position was saved, so nothing is copied; otherwise the row is saved, and
     * a cloud upload is flagged and attempted.
     */
    private void migrateLastReadToDb() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("haveMigrationLastreadToDB", true);
        editor.apply();

        int lastReadSura = getIntPreference(defaultPrefs, "lastReadSura", 1);
        int lastReadAya = getIntPreference(defaultPrefs, "lastReadAya", 1);
        long lastReadTime = defaultPrefs.getLong("lastReadDate", 0);

        if ((lastReadSura == 1 && lastReadAya == 1) || lastReadTime == 0) return;

        QueryLastRead queryLastRead = new QueryLastRead(this);
        queryLastRead.saveLastRead(lastReadSura, lastReadAya, lastReadTime);

        SharedPreferences.Editor remoteEditor = remoteConfigPrefs.edit();
        remoteEditor.putBoolean("cloudNeedChange", true);
        remoteEditor.apply();
        uploadCloudChanges();
    }

    /**
     * The integer is kept as a string preference, so the stored text must be a decimal integer,
     * because parseInt throws NumberFormatException otherwise. The default is turned into text
     * first, so a missing key parses back to it.
     */
    private int getIntPreference(SharedPreferences sharedPreferences, String key, int defValue) {
        String stringValue = sharedPreferences.getString(key, Integer.toString(defValue));
        return Integer.parseInt(stringValue);
    }

    /**
     * Acknowledgement listeners passed to acknowledgePurchase; each sets its ownership flag when
     * acknowledgement completes.
     */
    private final AcknowledgePurchaseResponseListener subscriptionAckListener =
            this::onSubscriptionAcknowledged;

    private final AcknowledgePurchaseResponseListener donationAckListener =
            this::onDonationAcknowledged;

    /**
     * Any result other than RESULT_OK from the update flow, such as the user declining, shows a
     * cancellation toast.
     */
    private void onUpdateFlowResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            App.showToast(context, getString(R.string.update_canceled));
        }
    }

    /**
     * Fires while the app is open; a finished flexible download prompts the user to install.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDialog();
        }
    }

    private void onSubscriptionAcknowledged(BillingResult result) {
        saveLatinPurchase(true);
    }

    private void onDonationAcknowledged(BillingResult result) {
        saveTranslationPurchase(true);
    }

    private void onUpdateInstallStatus(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDialog();
        }
    }

    /**
     * completeUpdate installs the downloaded flexible update, which restarts the app.
     */
    private void onUpdateAccepted(DialogInterface dialog, int which) {
        appUpdateManager.completeUpdate();
        updateDialogShown = false;
    }

    private void onUpdateLater(DialogInterface dialog, int which) {
        updateDialogShown = false;
    }

    private void showUpdateDialog() {
        if (updateDialogShown) return;
        updateDialogShown = true;

        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.update_description))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_button_yes), this::onUpdateAccepted)
                .setNegativeButton(getString(R.string.update_button_later), this::onUpdateLater)
                .show();
    }

    /**
     * Asked once in onCreate; the answer decides whether an update flow starts and which kind.
     */
    private void checkForUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::checkUpdateAvailability);
    }

    /**
     * An update at least 30 days stale forces the immediate flow; a fresher one, an unknown
     * staleness or an exception while reading it uses the flexible flow. For example, 45 days
     * gives IMMEDIATE and 12 days gives FLEXIBLE.
     */
    private void checkUpdateAvailability(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                if (appUpdateInfo.clientVersionStalenessDays() != null
                        && appUpdateInfo.clientVersionStalenessDays() >= 30) {
                    startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
                } else {
                    startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);
                }
            } catch (NullPointerException e) {
                startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);
            }
        }
    }

    /**
     * A failure to start the flow is swallowed, so the user just sees no update prompt.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int type) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateLauncher,
                    AppUpdateOptions.newBuilder(type).build()
            );
        } catch (Exception ignored) {

        }
    }
}
