/*
 * Shows the premium purchase screen and runs the Google Play Billing work behind it. onCreate
 * picks the theme and full-screen mode. It then shows one of two things: a status message for
 * users App.isPremium reports as premium, or, for free users, an offer page in a WebView with two
 * buy buttons. The WebView loads a remote page and falls back to a bundled asset. Next it connects
 * a BillingClient, reads owned subscription and one-time purchases, and caches store prices in the
 * default SharedPreferences. Purchases from those queries and from onPurchasesUpdated all pass
 * through processPurchases, which verifies, acknowledges, stores a boolean flag per product and
 * shows a thanks dialog whose button restarts into ActivityHome.
 */
package com.prirovio.alquran;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.prirovio.alquran.utils.Security;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each BillingClient built here registers this activity as its listener, so the outcome of every
 * launchBillingFlow call arrives in onPurchasesUpdated.
 */
public class ActivityPremium extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Starts true and is cleared in onCreate when the settings choose the dark theme. It then
     * selects the icon variants, the _light or _dark remote page, the premium_light.html or
     * premium_dark.html asset, and the link colour used in HTML messages.
     */
    private boolean lightTheme = true;
    /**
     * Every billing call in the class reads this field rather than a captured copy. When
     * connectAndBuySubs or connectAndBuyLifetime replace it, later queries, flows and
     * acknowledgements all use the new client.
     */
    private BillingClient billingClient;
    private AppCompatTextView subsOneYearDesc, lifetimeDesc, premiumInfoText;
    private LinearLayout subsOneYearButton, lifetimeButton;
    private RelativeLayout infoLayout, premiumLayout;
    /**
     * Holds the activity itself; dialogs, toasts and the App premium checks receive it, including
     * from inside anonymous listeners.
     */
    private Context context;
    /**
     * A separate preferences file, read only in onDestroy for the two widget-active flags.
     */
    private SharedPreferences prayerPrefs;
    /**
     * Default preferences holding the two cached price strings and the two purchase flags written
     * by saveLatinOkFlag and saveTranslationFlag.
     */
    private SharedPreferences prefs;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Stays true until the first onPageFinished and is never set back. The delayed fallback posted
     * from onPageStarted loads the bundled page only while this is still true.
     */
    private boolean pageLoading = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes anything stacked above an existing ActivityHome instead of
     * adding another copy. The overridePendingTransition(0, 0) calls around finish suppress the
     * close and open animations, so the switch looks like an in-place reload.
     */
    public void restartApp() {
        Intent i = new Intent(this, ActivityHome.class);
        overridePendingTransition(0, 0);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(i);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Settings are loaded and the theme chosen before super.onCreate and setContentView,
        // because setTheme must run before any view is inflated for the dark style to apply.
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)) {
            setTheme(R.style.AndiThemeWithHeaderDark);
            lightTheme = false;
        }
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_premium);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The window is configured after setContentView, so the decor view exists when the insets
        // controller or layout attributes are applied.
        Window window = getWindow();
        // WindowInsetsController exists from API 30. Older versions toggle FLAG_FULLSCREEN
        // instead. Both branches follow the same App.instance.settings.fullScreen setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = window.getInsetsController();
            if (windowInsetsController != null) {
                if (App.instance.settings.fullScreen) {
                    windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    windowInsetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            window.setAttributes(attrs);
        }

        // prefs is needed before the price labels below are filled, and again by every billing
        // callback that caches a price or flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prayerPrefs = this.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);

        infoLayout = findViewById(R.id.layoutInfo);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress);
        premiumLayout = findViewById(R.id.layoutIsPremium);
        premiumInfoText = findViewById(R.id.txtInfoHasPremium);
        subsOneYearButton = findViewById(R.id.btnSubsOneYear);
        subsOneYearButton.setOnClickListener(this::onSubsOneYearClicked);
        lifetimeButton = findViewById(R.id.btnLifetime);
        lifetimeButton.setOnClickListener(this::onLifetimeClicked);

        subsOneYearDesc = findViewById(R.id.descSubsOneYear);
        // Shows the last cached store price, or the default string before queryProductPrices has
        // ever stored one. formatPrice returns its argument unchanged, so the label shows the
        // stored text verbatim.
        String priceSubsOneYearString = prefs.getString("premiumSubsOneYear", "Rp 30.000");
        subsOneYearDesc.setText(getString(R.string.premium_desc_subsoneyear, formatPrice(priceSubsOneYearString)));

        lifetimeDesc = findViewById(R.id.descLifetime);
        String priceLifetimeString = prefs.getString("premiumLifetime", "Rp 100.000");
        lifetimeDesc.setText(getString(R.string.premium_desc_lifetime, formatPrice(priceLifetimeString)));

        // If isPremium is false, the free offer page is shown. If isPremium and isPremiumLifetime are true, the
        // lifetime message is shown. If only isPremium is true, the subscription message is shown.
        if (App.isPremium(context)) {
            premiumLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            subsOneYearButton.setVisibility(View.GONE);
            if (App.isPremiumLifetime(context)) {
                lifetimeButton.setVisibility(View.GONE);
                String textMessage = getResources().getString(R.string.premium_is_lifetime);

                // A lifetime owner who also holds the subscription gets extra text. That resource
                // string is formatted with the subscription product ID and the package name, and
                // LinkMovementMethod makes any links in the resulting HTML respond to taps.
                if (App.isPremiumSubscription(context)) {
                    textMessage = textMessage + "<br><br>" + getResources().getString(R.string.premium_is_lifetime_and_oneyear_append,
                            "subscriptiononeyear", "com.prirovio.alquran.bangla");
                    premiumInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // Swaps the light-theme colour literal for the dark-theme one. This only changes
                // anything if the resource HTML contains exactly that string.
                if (!lightTheme) textMessage = textMessage.replace("#1F8E84", "#9C8872");
                // Html.fromHtml with a flags argument exists from API 24. Older devices use the
                // single-argument form, which behaves like FROM_HTML_MODE_LEGACY.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    premiumInfoText.setText(Html.fromHtml(textMessage, Html.FROM_HTML_MODE_LEGACY));
                else premiumInfoText.setText(Html.fromHtml(textMessage));
            } else {
                String textMessage = getResources().getString(R.string.premium_is_subsoneyear, "subscriptiononeyear", "com.prirovio.alquran.bangla");
                if (!lightTheme) textMessage = textMessage.replace("#1F8E84", "#9C8872");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    premiumInfoText.setText(Html.fromHtml(textMessage, Html.FROM_HTML_MODE_LEGACY));
                else premiumInfoText.setText(Html.fromHtml(textMessage));
                premiumInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            // free
            premiumLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            subsOneYearButton.setVisibility(View.VISIBLE);

            // The WebView stays hidden behind the progress bar until onPageFinished swaps them.
            // The user therefore never sees a half-loaded or failed remote page before the
            // fallback replaces it.
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                // WebView calls this for each resource that answers with an HTTP error status.
                // Whatever was loading is then replaced by the bundled page for the current theme.
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // fall back to the bundled page
                    webView.loadUrl("file:///android_asset/html/" + (lightTheme ? "premium_light.html" : "premium_dark.html"));
                }

                // Network-level failures, such as no connection or DNS errors, also fall back to
                // the bundled page.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                    webView.loadUrl("file:///android_asset/html/" + (lightTheme ? "premium_light.html" : "premium_dark.html"));
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Set on the first page to finish, remote or bundled. From then on, every
                    // pending timer from onPageStarted does nothing.
                    pageLoading = false;
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                // Each page start schedules a check 7000 ms later on the main looper. Example: the
                // remote page starts at t=0 and hangs; at t=7 s pageLoading is still true, so the
                // asset loads. The asset's own start schedules another check at about t=14 s,
                // which does nothing once the asset has finished.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Runnable task = () -> {
                        if (pageLoading)
                            webView.loadUrl("file:///android_asset/html/" + (lightTheme ? "premium_light.html" : "premium_dark.html"));
                    };
                    new Handler(Looper.getMainLooper()).postDelayed(task, 7000);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        String url = uri.toString();
                        return shouldOverrideUrlLoading(view, url);
                    }
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Web links go to an external app through ACTION_VIEW, and returning true
                    // keeps the WebView on the current page. Other schemes, such as file links
                    // within the bundled asset, return false and load inside the WebView.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            App.showToast(context, getString(R.string.msg_browser_not_found));
                        }
                        return true;
                    } else return false;
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String urlString = request.getUrl().toString();
                    try {
                        // The request cache control accepts a stored response up to one day old,
                        // so repeat visits within a day can be served without a new fetch.
                        Request okRequest = new Request.Builder()
                                .url(urlString)
                                .cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build())
                                .build();
                        Response response = HttpClientSingleton.getClient(ActivityPremium.this).newCall(okRequest).execute();
                        if (response.isSuccessful() && response.body() != null) {
                            // A missing header counts as text/html. For example, "text/html;
                            // charset=ISO-8859-1" gives mimeType "text/html" and charset
                            // "ISO-8859-1". "image/png" keeps the UTF-8 default charset with
                            // mimeType "image/png".
                            String contentType = response.header("Content-Type", "text/html");
                            String mimeType = "text/html";
                            String charset = "UTF-8";
                            if (contentType != null) {
                                String[] parts = contentType.split(";");
                                if (parts.length > 0) mimeType = parts[0].trim();
                                for (String part : parts) {
                                    part = part.trim();
                                    // The parameter name is matched case-insensitively, so
                                    // "Charset=" is also found. Only the first charset parameter
                                    // is used.
                                    if (part.toLowerCase().startsWith("charset=")) {
                                        charset = part.substring("charset=".length()).trim();
                                        break;
                                    }
                                }
                            }
                            // The open body stream goes to the WebView, which reads the content
                            // from it. This response is therefore not closed here.
                            return new WebResourceResponse(mimeType, charset, response.body().byteStream());
                        }
                        // Closed only on the unsuccessful path, because its body is not passed on.
                        response.close();
                    } catch (IOException | IllegalArgumentException ignored) {
                    }
                    // On an IOException, a URL that is not http or https (the bundled asset page), or
                    // a non-success status, the request is handed back to the
                    // WebView to load by itself.
                    return super.shouldInterceptRequest(view, request);
                }
            });
            // If App.isOnline(this) is true, the remote page is used, for example MyConfigRemote.getApiBaseUrl() +
            // "html/premium/com.prirovio.alquran.bangla_light". Otherwise the bundled asset for the
            // current theme is loaded.
            if (App.isOnline(this)) {
                // The remote page path ends in the package name plus _light or _dark. If it fails
                // or stalls, the WebViewClient callbacks above replace it with the bundled asset.
                webView.loadUrl(MyConfigRemote.getApiBaseUrl() + "html/premium/" + "com.prirovio.alquran.bangla" + (lightTheme ? "_light" : "_dark"));
            } else {
                webView.loadUrl("file:///android_asset/html/" + (lightTheme ? "premium_light.html" : "premium_dark.html"));
            }
        }

        // Enabling pending one-time and prepaid-plan purchases means Play can report PENDING
        // states. processPurchases answers those with the pending dialog.
        final PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();
        // With enableAutoServiceReconnection the library reconnects by itself after a disconnect,
        // and onBillingServiceDisconnected below does nothing. This client is built whether or not
        // the user is already premium, so owned purchases are re-read on every visit.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Queries run only after an OK setup on a ready client. Otherwise the flags and
                // cached prices keep their stored values.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (billingClient.isReady()) {
                        QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();

                        // Play returns only active subscriptions here. An OK empty result
                        // therefore clears the subscription flag on the next visit after one ends.
                        // Non-OK results change nothing.
                        billingClient.queryPurchasesAsync(subParams, (billingResult1, purchases) -> {
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases.isEmpty()) {
                                    saveLatinOkFlag(false);
                                } else {
                                    processPurchases(purchases);
                                }
                            }
                        });

                        // The one-time product query mirrors the subscription query. An OK empty
                        // result clears the flag saved by saveTranslationFlag, and any owned items
                        // go through processPurchases.
                        QueryPurchasesParams donationParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                        billingClient.queryPurchasesAsync(donationParams, (billingResult12, purchases) -> {
                            if (billingResult12.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases.isEmpty()) saveTranslationFlag(false);
                                else processPurchases(purchases);
                            }
                        });
                        // The price queries are issued right after the two purchase queries
                        // without waiting. The callbacks of all four requests may arrive in any
                        // order.
                        queryProductPrices();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // The connection is ended only if it is ready, so a client still connecting or already
        // closed is left as it is.
        if (billingClient != null && billingClient.isReady()) billingClient.endConnection();

        // Both flags live in the separate prayer preferences file. A widget type whose flag is
        // false is never sent an update.
        boolean widgetIsActive = prayerPrefs.getBoolean("widgetActive", false);
        boolean widgetSmallIsActive = prayerPrefs.getBoolean("widgetSmallActive", false);

        if (widgetIsActive) {
            try {
                // The explicit broadcast carries every placed instance ID of the large widget, so
                // the widget class receives one update request covering all of them when this
                // screen closes.
                Intent intent = new Intent(this, WidgetPTimeBig.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetPTimeBig.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        if (widgetSmallIsActive) {
            try {
                // Same update request for the small widget, sent independently so a failure on one
                // widget type does not stop the other.
                Intent intent = new Intent(this, WidgetPTimeSmall.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetPTimeSmall.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // super.onDestroy runs last, after the billing connection is closed and the widget
        // broadcasts are sent.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar up arrow enabled in onCreate just closes this screen instead of
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is handled like OK, so re-buying an owned product still processes the
        // returned purchases and restores the flag. A null list is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) processPurchases(purchases);
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            if (billingResult.getDebugMessage() != null && !billingResult.getDebugMessage().isEmpty())
                App.showToast(context, getString(R.string.premium_error_with_debug, billingResult.getDebugMessage()));
        }
    }

    /**
     * The three post helpers move dialog work onto the UI thread through runOnUiThread, whatever
     * thread the billing callback runs on.
     */
    private void postErrorDialog(final String message) {
        runOnUiThread(() -> showErrorDialog(message));
    }

    private void postPendingDialog() {
        runOnUiThread(this::showPendingDialog);
    }

    /**
     * Category 1 means the subscription and 2 means the one-time product; showThanksDialog
     * branches on these values.
     */
    private void postThanksDialog(final int category) {
        runOnUiThread(() -> showThanksDialog(category));
    }

    /**
     * Caches both store prices into prefs so the next onCreate shows them immediately. Each query
     * refreshes its label on the UI thread once a price has been handled.
     */
    private void queryProductPrices() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("subscriptiononeyear")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        QueryProductDetailsParams queryProductDetailsParams2 =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("donation_removeads")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        // An error code or an empty product list skips both the caching and the
                        // refresh, so the label keeps its earlier text.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                            ProductDetails productDetails = productDetailsList.get(0);
                            try {
                                // Uses the formatted price of the first pricing phase of the first
                                // subscription offer. Any exception on this chain, such as a null
                                // offer list, leaves the stored price untouched.
                                String formattedPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("premiumSubsOneYear", formattedPrice);
                                editor.apply();
                            } catch (NullPointerException e) {
                                // keep the stored price
                            } catch (Exception e) {
                                // keep the stored price
                            } finally {
                                // The refresh sits in finally, so it runs even when the price
                                // could not be read. It then simply redisplays the stored or
                                // default value.
                                runOnUiThread(this::refreshSubsPrice);
                            }
                        }
                    }

                    private void refreshSubsPrice() {
                        // Skipped for premium users, whose subscription button onCreate or
                        // showThanksDialog has already hidden.
                        if (subsOneYearButton.getVisibility() == View.VISIBLE) {
                            String priceSubsOneYearString = prefs.getString("premiumSubsOneYear", "Rp 30.000");
                            subsOneYearDesc.setText(getString(R.string.premium_desc_subsoneyear, formatPrice(priceSubsOneYearString)));
                        }
                    }
                }
        );

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams2,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                            ProductDetails productDetails = productDetailsList.get(0);
                            try {
                                // One-time products expose a single offer, so its formatted price
                                // is taken directly. A null offer is caught below and the stored
                                // price kept.
                                String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("premiumLifetime", formattedPrice);
                                editor.apply();
                            } catch (NullPointerException e) {
                                // keep the stored price
                            } catch (Exception e) {
                                // keep the stored price
                            } finally {
                                runOnUiThread(this::refreshLifetimePrice);
                            }
                        }
                    }

                    // Unlike the subscription refresh, this runs even while the lifetime button is
                    // hidden.
                    private void refreshLifetimePrice() {
                        String priceLifetimeString = prefs.getString("premiumLifetime", "Rp 100.000");
                        lifetimeDesc.setText(getString(R.string.premium_desc_lifetime, formatPrice(priceLifetimeString)));
                    }
                }
        );
    }

    /**
     * Each purchase is dispatched on its first product ID only. Purchases for any other ID are
     * ignored.
     */
    private void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().get(0).equals("subscriptiononeyear")) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Entitlement is granted only after the signed JSON verifies against the app
                    // public key. A PURCHASED state alone is not enough.
                    if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                        // Unacknowledged purchases are acknowledged first, and the ack listener
                        // then saves the flag and shows the thanks dialog. Already acknowledged
                        // ones do this directly, and only while App.isPremiumSubscription(context) is false.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // Play refunds purchases that are not acknowledged within three days.
                            // The flag and the thanks dialog are therefore granted from
                            // subsAckListener after acknowledgement is requested.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, subsAckListener);
                        } else if (!App.isPremiumSubscription(context)) {
                            saveLatinOkFlag(true);
                            postThanksDialog(1);
                        }
                    } else {
                        // The return ends the whole loop, so purchases later in the same list are
                        // not processed in this call.
                        postErrorDialog(getResources().getString(R.string.premium_error_desc));
                        return;
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Pending purchases leave the flag unchanged. The dialog's close button
                    // finishes the activity.
                    postPendingDialog();
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    // An unspecified state clears the flag and informs the user with a toast.
                    saveLatinOkFlag(false);
                    App.showToast(context, getString(R.string.premium_error_status_unspecified));
                }
            } else if (purchase.getProducts().get(0).equals("donation_removeads")) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, donationAckListener);
                        } else if (!App.isPremiumLifetime(context)) {
                            saveTranslationFlag(true);
                            postThanksDialog(2);
                        }
                    } else {
                        postErrorDialog(getResources().getString(R.string.premium_error_desc));
                        return;
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    postPendingDialog();
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    saveTranslationFlag(false);
                    App.showToast(context, getString(R.string.premium_error_status_unspecified));
                }
            }
        }
    }

    /**
     * Looks up current product details for the one-time item, then opens the Play purchase sheet.
     * The outcome is delivered to onPurchasesUpdated, not to this method.
     */
    private void launchDonationFlow() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("donation_removeads")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // A missing or empty list means Play does not know the product ID, so
                            // the user gets an item-not-found toast.
                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(
                                                ImmutableList.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                                .setProductDetails(productDetails)
                                                                .build()))
                                        .build();
                                // launchBillingFlow needs the activity itself, so the outer
                                // instance is passed rather than the anonymous listener.
                                billingClient.launchBillingFlow(ActivityPremium.this, billingFlowParams);
                            } else
                                App.showToast(context, getString(R.string.premium_error_item_not_found));
                        } else {
                            // Non-OK lookups show an error message only if Play supplied debug
                            // text.
                            if (billingResult.getDebugMessage() != null && !billingResult.getDebugMessage().isEmpty())
                                App.showErrorMessage(context, getString(R.string.premium_error_with_debug, billingResult.getDebugMessage()));
                        }
                    }
                });
    }

    /**
     * Works like launchDonationFlow but for the subscription product. Billing requires an offer
     * token to purchase a subscription.
     */
    private void launchSubsFlow() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("subscriptiononeyear")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                // The first subscription offer is chosen. requireNonNull throws if
                                // the details carry no subscription offers at all.
                                String offerToken = Objects.requireNonNull(productDetails.getSubscriptionOfferDetails()).get(0).getOfferToken();
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(
                                                ImmutableList.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetails)
                                                                .setOfferToken(offerToken)
                                                                .build()))
                                        .build();
                                billingClient.launchBillingFlow(ActivityPremium.this, billingFlowParams);
                            } else
                                App.showToast(context, getString(R.string.premium_error_item_not_found));
                        } else {
                            if (billingResult.getDebugMessage() != null && !billingResult.getDebugMessage().isEmpty())
                                App.showErrorMessage(context, getString(R.string.premium_error_with_debug, billingResult.getDebugMessage()));
                        }
                    }
                });
    }

    /**
     * Any exception from Security.verifyPurchase, for example on a key or signature it cannot
     * parse, is reported as a failed check. processPurchases then shows the error dialog.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            return Security.verifyPurchase(App.getPublicKey(), signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures while building or showing the dialog, such as after the activity has gone, are
     * printed instead of propagating into the billing callback that posted it.
     */
    private void showErrorDialog(String message) {
        try {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
            alertDialogBuilder.setTitle(getResources().getString(R.string.premium_error_title));
            alertDialogBuilder.setIcon(lightTheme ? R.drawable.ic_warning_black : R.drawable.ic_warning);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNeutralButton(getResources().getString(R.string.close), null);
            alertDialogBuilder.create().show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is its close button, which finishes the
     * activity.
     */
    private void showPendingDialog() {
        try {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> finish();
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context)
                    .setCancelable(false)
                    .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                    .setTitle(getString(R.string.premium_pending_title))
                    .setMessage(getString(R.string.premium_pending_desc))
                    .setNegativeButton(getString(R.string.close), dialogClickListener);
            alertDialogBuilder.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen to its premium layout before the dialog appears. Category 2 also hides
     * the lifetime button and names the lifetime product in the message. Any other value names the
     * subscription.
     */
    private void showThanksDialog(int category) {
        try {
            premiumLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            subsOneYearButton.setVisibility(View.GONE);
            String title = getString(R.string.premium_title_subsoneyear);
            if (category == 2) {
                title = getString(R.string.premium_title_lifetime);
                lifetimeButton.setVisibility(View.GONE);
            }
            // The only button restarts into ActivityHome, and setCancelable(false) rules out
            // dismissing the dialog any other way.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> restartApp();
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context)
                    .setCancelable(false)
                    .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                    .setTitle(getString(R.string.premium_thanks_title))
                    .setMessage(getString(R.string.premium_thanks_desc, title))
                    .setNeutralButton(getString(R.string.premium_restart), dialogClickListener);
            alertDialogBuilder.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Listeners
    private final AcknowledgePurchaseResponseListener subsAckListener = billingResult -> {
        // Runs when acknowledgePurchase completes. The billingResult is not examined, so the flag
        // and dialog follow every completion.
        saveLatinOkFlag(true);
        postThanksDialog(1);
    };
    /**
     * The same pattern for the one-time product, saving its flag and showing the category 2 thanks
     * dialog.
     */
    private final AcknowledgePurchaseResponseListener donationAckListener = billingResult -> {
        saveTranslationFlag(true);
        postThanksDialog(2);
    };

    /**
     * Both button handlers take the View parameter only to match the OnClickListener signature
     * used with the method references in onCreate.
     */
    private void onSubsOneYearClicked(View view) {
        connectAndBuySubs();
    }

    private void onLifetimeClicked(View view) {
        connectAndBuyLifetime();
    }

    /**
     * Reuses the client if it is ready. Otherwise it builds a new client with the same settings as
     * onCreate, connects, and launches the purchase only after an OK setup.
     */
    private void connectAndBuyLifetime() {
        if (billingClient.isReady()) {
            launchDonationFlow();
            return;
        }
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();
        // Assigning to the field makes launchDonationFlow, processPurchases and onDestroy all use
        // this new client.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchDonationFlow();
                } else {
                    // Setup failures always show an error message here, even when the debug
                    // message is empty.
                    App.showErrorMessage(context, getString(R.string.premium_error_with_debug, billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Subscription counterpart of connectAndBuyLifetime, ending in launchSubsFlow instead of
     * launchDonationFlow.
     */
    private void connectAndBuySubs() {
        if (billingClient.isReady()) {
            launchSubsFlow();
            return;
        }
        final PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchSubsFlow();
                } else {
                    App.showErrorMessage(context, getString(R.string.premium_error_with_debug, billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns its input unchanged. Every price label in onCreate and in both refresh methods
     * passes through this single point.
     */
    private String formatPrice(String price) {
        return price;
    }

    /**
     * Stores the one-time product result under "translationText". It is set true after a verified
     * purchase, and false on an OK empty query or an unspecified state. apply writes
     * asynchronously.
     */
    private void saveTranslationFlag(boolean isTranslated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("translationText", isTranslated);
        editor.apply();
    }

    /**
     * Stores the subscription result under "latinOKText", following the same true and false rules
     * as saveTranslationFlag for the subscription product.
     */
    private void saveLatinOkFlag(boolean isOk) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("latinOKText", isOk);
        editor.apply();
    }
}
