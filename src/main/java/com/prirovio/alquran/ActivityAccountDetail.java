/*
 * Shows the signed-in Firebase user's photo, name and email, and lets them sign out or open the
 * account deletion screen. onCreate applies the theme and fullscreen setting from the app
 * settings, then wires the buttons, then reads the current user and fills the views. It closes
 * itself when there is no user. Logout runs from the button through a confirmation dialog to
 * logout(), which signs out, clears stored credentials and closes. The firebaseAuth and
 * preferences fields are set in onCreate and read later by logout() and onResume().
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ActivityAccountDetail extends AppCompatActivity {
    private FirebaseAuth firebaseAuth;
    /**
     * Starts true and is set to false in onCreate when the settings select the dark theme; it then
     * picks the dialog icon and the divider and name colors.
     */
    private boolean lightTheme = true;
    /**
     * Assigned in onCreate, so logout() can only run after onCreate has set it.
     */
    private SharedPreferences preferences;
    private final Context context = this;

    /**
     * Sends an empty clear request and ignores both the result and the error. Runnable::run makes
     * the callback run on whichever thread the credential manager calls back on. The cancellation
     * signal is never cancelled here.
     */
    private void clearCredentialState() {
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();

        CredentialManager credentialManager = CredentialManager.create(this);
        credentialManager.clearCredentialStateAsync(
                clearRequest,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(@NonNull Void unused) {
                        // Credential state berhasil di-clear
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        // Error saat clear credential diabaikan
                    }
                }
        );
    }

    private void finishWithoutAnimation() {
        // The zero transition is set both before and after finish() so that neither the enter nor
        // the exit animation plays.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    private void onBackClicked(View v) {
        finishWithoutAnimation();
    }

    private void onLogoutClicked(View v) {
        showLogoutDialog();
    }
    private void onDeleteAccountClicked(View view) {
        startActivity(new Intent(context, ActivityAccountDelete.class));
    }

    /**
     * The button index is ignored because only the positive button is given this listener.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * Firebase sign-out comes first. Credential clearing is only started, not awaited, so the
     * message and finish() do not depend on it succeeding. The cloudNeedChange flag is reset in
     * the same preferences file that onCreate opened.
     */
    private void logout() {
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
        }
        clearCredentialState();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cloudNeedChange", false);
        editor.apply();
        App.showMessage(this, getString(R.string.auth_logout_success));
        finishWithoutAnimation();
    }

    private void showLogoutDialog() {
        // The negative button has a null listener, so it only dismisses. Because the dialog is
        // cancelable, back or an outside tap also dismisses it without logging out.
        DialogInterface.OnClickListener okClick = (dialog, which) -> ActivityAccountDetail.this.onLogoutConfirmed(dialog, which);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setCancelable(true)
                .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                .setTitle(getString(R.string.auth_logout_title))
                .setMessage(getString(R.string.auth_logout_desc))
                .setPositiveButton(getString(R.string.auth_logout), okClick)
                .setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded and the dark theme is set before super.onCreate and setContentView,
        // so the inflated views use the chosen theme.
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)) {
            setTheme(R.style.AndiThemeNoHeaderDark);
            lightTheme = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);

        Toolbar toolbar = findViewById(R.id.toolbarAccount);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        AppCompatTextView titleBar = toolbar.findViewById(R.id.titleBar);
        if (titleBar != null) {
            titleBar.setText(getString(R.string.activity_title_account_detail));
        }
        // untuk setting jika mode fullscreen
        Window window = this.getWindow();
        // API 30 and above hide or show the bars through the insets controller. Older versions
        // toggle FLAG_FULLSCREEN on the window attributes instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowInsetsController windowInsetsController = window.getInsetsController();
            if(windowInsetsController != null) {
                if(App.instance.settings.fullScreen){
                    // full screen
                    windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // Hidden bars come back briefly when the user swipes from a screen edge.
                    windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }else{
                    // no fullscreen
                    windowInsetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        }else{
            // The flag is set or cleared bitwise so the other window flags are kept. setAttributes
            // is needed for the change to take effect.
            WindowManager.LayoutParams params = window.getAttributes();
            if(App.instance.settings.fullScreen){
                // full screen
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }else{
                // no fullscreen
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            window.setAttributes(params);
        }

        preferences = this.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);

        ImageView profilePhoto = findViewById(R.id.profilePhoto);
        TextView profileName = findViewById(R.id.profileName);

        // The dark theme recolors only the divider and the name text; the other views keep their
        // theme colors.
        if(!lightTheme){
            // ganti warna pemisah
            findViewById(R.id.pembatas).setBackgroundColor(App.getColorCompat(this, R.color.darkBgListDividerTerlihat));
            // ganti warna tulisan nama
            profileName.setTextColor(App.getColorCompat(this, R.color.textPrimaryDark));
        }

        MaterialButton btnLogout;
        btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this::onLogoutClicked);

        MaterialButton btnDeleteAccount;
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount);
        btnDeleteAccount.setOnClickListener(this::onDeleteAccountClicked);

        // Daptkan user yang sedang login
        firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // With no user, the else branch finishes the activity and skips filling the profile views.
        if (user != null) {
            // Ada user yang login
            // Ambil foto profil
            if(user.getPhotoUrl() != null){
                Uri photoUrl = user.getPhotoUrl();
                // The placeholder shows while the photo loads, and ALL caches both the original
                // and the transformed image on disk. Any exception here is only logged, so a
                // failed photo leaves the view as it is.
                try{
                    Glide.with(this)
                            .load(photoUrl)
                            .circleCrop()
                            .placeholder(R.drawable.ic_account_photo_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(profilePhoto);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The name view is hidden when the display name is null or when setting it throws, so
            // no empty line is left.
            if(user.getDisplayName() != null){
                try{
                    profileName.setText(user.getDisplayName());
                }catch (Exception e){
                    profileName.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }else {
                profileName.setVisibility(View.GONE);
            }
            TextView textInfo = findViewById(R.id.textInfo);
            // When the email is null, textInfo keeps the text it has in the layout. Otherwise the
            // email is formatted into the auth_status_login string.
            if(user.getEmail() != null){
                try{
                    textInfo.setText(getString(R.string.auth_status_login, user.getEmail()));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            // tidak ada user yang login
            finishWithoutAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home item closes the screen the same way as the toolbar navigation click; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finishWithoutAnimation(); // tombol back toolbar
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after coming back from the delete
        // screen it opens. It closes this screen if the user is no longer signed in. It relies on
        // firebaseAuth having been set in onCreate.
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            finishWithoutAnimation();
        }
    }
}
