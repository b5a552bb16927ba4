/*
 * A settings row that adds contact buttons next to its summary text when bound. Each constructor
 * loads the app settings, so the theme check in onBindViewHolder can pick the light or dark button
 * layout. The Instagram and Facebook buttons show only when their flags in the
 * remote_config_by_dev preferences are true, and they open the account stored there. The email and
 * website buttons are shown whenever the buttons are added, and call the matching App helpers.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

public class MyContactPreference extends Preference {
    /**
     * Kept from the constructor; used by the click handlers and to read the preferences.
     */
    private Context context;

    public MyContactPreference(Context context) {
        super(context);
        this.context = context;

        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.context = context;

        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;

        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.context = context;

        App.instance.settings.load(context);
    }

    private void openInstagram(String instagram, View view) {
        App.openInstagram(context, instagram);
    }

    private void openFacebook(String facebook, View view) {
        App.openFacebook(context, facebook);
    }

    private void openEmail(View view) {
        App.sendEmail(context);
    }

    private void openWebsite(View view) {
        App.openWebsite(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        //the contact buttons are inflated next to the summary view
        final View summary = holder.itemView.findViewById(android.R.id.summary);

        // A layout without a summary view gets no buttons.
        if (summary == null) {
            return;
        }
        final ViewParent viewParent = summary.getParent();
        // If the summary's parent is not a ViewGroup, nothing is inflated or wired.
        if ((viewParent instanceof ViewGroup)) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //fetched parent
            ViewGroup parent = (ViewGroup) viewParent;

            //add my layouts, once: a row that is bound again already holds them
            if (parent.findViewById(R.id.ig) == null) {
                // Inflating into parent attaches the buttons as its children, so the findViewById
                // calls on parent below can reach them.
                inflater.inflate(App.instance.settings.isLightTheme(context)? R.layout.pref_contact_light: R.layout.pref_contact_dark, parent);
            }

            View instagramButton = parent.findViewById(R.id.ig);
            View facebookButton = parent.findViewById(R.id.fb);
            View emailButton = parent.findViewById(R.id.email);
            View webButton = parent.findViewById(R.id.web);

            SharedPreferences prefs = context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
            // Both flags default to false, so with nothing stored both social buttons stay hidden.
            boolean showInstagram = prefs.getBoolean("showInstagram", false);
            boolean showFacebook = prefs.getBoolean("showFacebook", false);
            if (showInstagram) {
                //fetch preferences
                String instagramAccount = prefs.getString("accountInstagram", "example.account");
                //set view
                instagramButton.setVisibility(View.VISIBLE);
                instagramButton.setClickable(true);
                //set buttons
                instagramButton.setOnClickListener(view -> openInstagram(instagramAccount, view));
            } else {
                // GONE also frees the button's space in the row. Setting it here matters on a
                // rebind, where an earlier bind may have left the button visible.
                instagramButton.setVisibility(View.GONE);
            }
            if (showFacebook) {
                //fetch preferences
                String facebookId = prefs.getString("accountFacebook", "100000000000000");
                //set view
                facebookButton.setVisibility(View.VISIBLE);
                facebookButton.setClickable(true);
                //set buttons
                facebookButton.setOnClickListener(view -> openFacebook(facebookId, view));
            } else {
                // Same rule as Instagram: hide it, because a previous bind of this row may have
                // shown it.
                facebookButton.setVisibility(View.GONE);
            }
            emailButton.setVisibility(View.VISIBLE);
            emailButton.setClickable(true);
            //set buttons
            emailButton.setOnClickListener(this::openEmail);
            //set view
            webButton.setVisibility(View.VISIBLE);
            webButton.setClickable(true);
            //set buttons
            webButton.setOnClickListener(this::openWebsite);
        }

    }
}
