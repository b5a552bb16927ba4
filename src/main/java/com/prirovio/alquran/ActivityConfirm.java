/*
 * Shows a screen asking the user to accept the privacy policy, styled light or dark from the app's
 * settings. onCreate loads the settings and picks the theme before the activity's views are
 * created, refreshes two stored timestamps, and fills in the policy text. Tapping the text opens
 * the full policy screen. Accepting stores a flag in the default preferences, opens the home
 * screen and closes this one.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;

public class ActivityConfirm extends AppCompatActivity {

    /**
     * Starts true and is cleared only when settings report a dark theme; it then sets the
     * status-bar icon style, the link colour and the text colours.
     */
    private boolean lightTheme = true;

    private void updateShowTimestamps() {
        SharedPreferences sp = getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        long lastTimeToShowInterstitial = sp.getLong("lastTimeToShowInterstitial", 0);
        long minuteToShowInterstitial = sp.getLong("minuteToShowInterstitial", 60);
        // With the defaults (last 0, 60 minutes) this gives 0 + 60*60*1000 = 3,600,000 ms, long
        // past, so the stored time is reset to now.
        long nextInterstitialTime = lastTimeToShowInterstitial + (minuteToShowInterstitial * 60 * 1000);

        if (nextInterstitialTime < System.currentTimeMillis()) {
            Editor editor = sp.edit();
            editor.putLong("lastTimeToShowInterstitial", System.currentTimeMillis());
            editor.apply();
        }

        long timeToShowReview = sp.getLong("timeToShowReview", 0);
        // Adds a fixed 18 minutes (1,080,000 ms); a stored value older than that is replaced with
        // the current time.
        timeToShowReview = timeToShowReview + (18 * 60 * 1000);

        if (timeToShowReview < System.currentTimeMillis()) {
            Editor editor = sp.edit();
            editor.putLong("timeToShowReview", System.currentTimeMillis());
            editor.apply();
        }
    }

    private void openPrivacyPolicy(View v) {
        Intent i = new Intent(this, ActivityInfoPrivacyPolicy.class);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    private void acceptPrivacyAndContinue(View v) {
        // Uses the default preferences, not the remote_config_by_dev file that
        // updateShowTimestamps writes to.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("acceptPrivacy", true);
        editor.apply();

        Intent i = new Intent(this, ActivityHome.class);
        startActivity(i);
        overridePendingTransition(0, 0);
        // Finishing removes this screen from the back stack, and the second transition override
        // also turns off the closing animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // retry once after a short wait if the application state is not ready yet
        try {
            App.instance.settings.load(this);
        } catch (NullPointerException e) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e.printStackTrace();
            } catch (Exception e1) {
                e.printStackTrace();
            }
            // This retry sits outside the try, so a second NullPointerException is not caught
            // here.
            App.instance.settings.load(this);
        }
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        if (!App.instance.settings.isLightTheme(this)) {
            setTheme(R.style.AndiThemeConfirmDark);
            lightTheme = false;
        }
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(lightTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm);

        updateShowTimestamps();

        AppCompatTextView tvWelcome = findViewById(R.id.confirmWelcome);
        AppCompatTextView tvInfo = findViewById(R.id.confirmInfo);

        String htmlInfo = getResources().getString(R.string.msg_privacy_policy);
        if (!lightTheme) {
            // Only exact, case-matching occurrences of that colour string in the HTML are
            // replaced.
            htmlInfo = htmlInfo.replace("#1F8E84", "#9C8872");
        }
        // The two-argument fromHtml exists from API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvInfo.setText(Html.fromHtml(htmlInfo, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvInfo.setText(Html.fromHtml(htmlInfo));
        }
        tvInfo.setOnClickListener(this::openPrivacyPolicy);

        MaterialButton btnAccept = findViewById(R.id.confirmButton);
        btnAccept.setOnClickListener(this::acceptPrivacyAndContinue);

        if (!lightTheme) {
            tvWelcome.setTextColor(App.getColorCompat(this, R.color.textPrimaryDark));
            tvInfo.setTextColor(App.getColorCompat(this, R.color.textPrimaryDark));
        }
    }
}
