/*
 * Hosts the settings screen. Settings are loaded first so the theme and full-screen choice can be
 * applied. A FragmentSetting is then placed in R.id.layoutSetting. One back callback handles both
 * the system back gesture and the toolbar Up button: it pops the fragment back stack while entries
 * remain, and otherwise falls through to default back handling. restartWithoutAnimation relaunches
 * the activity with its own intent, so onCreate runs again and reapplies the current settings.
 */
package com.prirovio.alquran;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class ActivitySetting extends AppCompatActivity {

    public void restartWithoutAnimation() {
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // On API 34 and later the zero animations go in ActivityOptions. Older versions call
        // overridePendingTransition both before finish and after startActivity, so that both the
        // exit and the enter transitions are suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, 0, 0);
            finish();
            startActivity(intent, options.toBundle());
        } else {
            overridePendingTransition(0,0);
            finish();
            startActivity(intent);
            overridePendingTransition(0,0);
        }
    }

    public void setActionBarTitle(String title) {
        // Throws NullPointerException when the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    /**
     * Created enabled. It is disabled only when the back stack is empty, just before back is
     * handed on.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Disabling comes first; otherwise the dispatcher would call this same callback
                // again instead of running the default back handling that closes the activity.
                this.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded and the theme is set before super.onCreate, because a theme must be
        // chosen before the views are inflated.
        App.instance.settings.load(ActivitySetting.this);
        if (!App.instance.settings.isLightTheme(this)) setTheme(R.style.AndiThemeWithHeaderDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Window window = getWindow();
        // API 30 and later hide or show the bars through the insets controller. Older versions set
        // or clear FLAG_FULLSCREEN on the window attributes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if(App.instance.settings.fullScreen) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // With the bars hidden, a swipe from the edge shows them only briefly.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            window.setAttributes(attrs);
        }

        // The fragment is added only when the container is empty. After recreation the fragment
        // manager restores the existing one, so adding again would stack a duplicate.
        if (getSupportFragmentManager().findFragmentById(R.id.layoutSetting) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layoutSetting, new FragmentSetting())
                    .commit();
        }

        getOnBackPressedDispatcher().addCallback(ActivitySetting.this, onBackPressedCallback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through the back callback, so it pops a fragment first, exactly like
            // the back button.
            onBackPressedCallback.handleOnBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
