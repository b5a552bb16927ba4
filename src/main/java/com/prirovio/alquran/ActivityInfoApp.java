/*
 * Shows an HTML text on a themed screen with an up arrow. onCreate takes the title from titleRes
 * and the body from text, so a subclass swaps both by overriding these two methods.
 */
package com.prirovio.alquran;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

/**
 * About the app: what it holds, its version and its sources.
 */
public class ActivityInfoApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings are loaded and the dark theme chosen before super.onCreate, because a theme
        // set after the views are inflated would not take effect.
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)) {
            setTheme(R.style.AndiThemeWithHeaderDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setTitle(titleRes());
        AppCompatTextView text = findViewById(R.id.infoText);
        // The string resource holds HTML markup; in the base screen the version name fills its
        // placeholder.
        text.setText(Html.fromHtml(text(), Html.FROM_HTML_MODE_LEGACY));
    }

    protected int titleRes() {
        return R.string.title_info_app;
    }

    protected String text() {
        return getString(R.string.text_info_app, BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow only closes this screen; it does not start a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
