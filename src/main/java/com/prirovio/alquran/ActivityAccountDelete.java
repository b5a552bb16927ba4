/*
 * Runs the delete-account screen for the signed-in Firebase user, and closes at once if no user is
 * signed in. The delete button opens a confirmation dialog, and its positive button starts
 * AuthDeleteAccount. That call reports an Integer code through onAccountDeleted, which hops to the
 * UI thread. A code of 0 starts a chain of Firebase tasks: clear the online bookmark ids,
 * force-refresh the ID token, reauthenticate with it, delete the user, then sign out and finish.
 * The fields prefs, auth and lightTheme are set in onCreate and are read by the dialog, the HTML
 * info text and the logout step.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkonline.AuthDeleteAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.Executor;

public class ActivityAccountDelete extends AppCompatActivity {

    /**
     * Preferences file "remote_config_by_dev", opened in onCreate. logoutAndExit writes its
     * cloudNeedChange flag.
     */
    private SharedPreferences prefs;
    /**
     * Firebase auth instance, set in onCreate before any handler can run. Every later step reads
     * the current user from it.
     */
    private FirebaseAuth auth;
    /**
     * Stays true unless the saved settings say dark theme. It picks the dialog icon, the HTML text
     * colour and the info icon.
     */
    private boolean lightTheme = true;

    private void onBackClick(View v) {
        closeScreen();
    }

    private void onCloseClick(View v) {
        closeScreen();
    }

    private void onDeleteClick(View v) {
        showDeleteDialog();
    }

    /**
     * Maps the code from AuthDeleteAccount to a message. Codes 11 to 15 each show their own error
     * string; any other nonzero code shows nothing. A null code throws when unboxed and lands in
     * the last catch, so nothing is shown.
     */
    private void showDeleteResult(Integer result) {

        try {
            if (result == 0) {
                // On success the bookmarks' online ids are cleared first, then the Firebase
                // account removal chain starts in refreshIdToken.
                clearBookmarks();
                refreshIdToken();
                App.showSuccessMessage(this, getString(R.string.auth_success_deleteaccount));
                return;
            }
            switch (result) {
                case 11:
                    App.showErrorMessage(this, getString(R.string.auth_error_11));
                    break;
                case 12:
                    App.showErrorMessage(this, getString(R.string.auth_error_12));
                    break;
                case 13:
                    App.showErrorMessage(this, getString(R.string.auth_error_13));
                    break;
                case 14:
                    App.showErrorMessage(this, getString(R.string.auth_error_14));
                    break;
                case 15:
                    App.showErrorMessage(this, getString(R.string.auth_error_15));
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        startDeleteAccount();
    }

    /**
     * Wraps resource text in a minimal HTML page whose CSS colour follows the theme, e.g. #F0F0F0
     * on dark. The base URL lets relative references resolve against the app's assets.
     */
    private void loadInfoHtml(WebView webView, String text) {

        String textColor = lightTheme ? "#333333" : "#F0F0F0";

        String head = "<html><head><style type='text/css'>body {background: transparent;text-align: left; font-size: 14px; color:" + textColor + "}body ul{margin: 0px!important; padding: 10px!important;}body ul li{line-height: 16px!important; margin-bottom: 6px!important; }</style></head><body>";
        String tail = "</body></html>";

        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(text);
        builder.append(tail);

        String data = builder.toString();
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        String baseURL = "file:///android_asset/";
        webView.loadDataWithBaseURL(baseURL, data, "text/html", "UTF-8", null);
        // A transparent background lets the activity background show through behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void showDeleteDialog() {

        // The positive button is the only path to deletion; cancel or a tap outside just dismisses
        // the dialog.
        DialogInterface.OnClickListener onDeleteConfirmed = (dialog, which) -> onDeleteConfirmed(dialog, which);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                .setCancelable(true)
                .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                .setTitle(getString(R.string.auth_logout_title))
                .setMessage(getString(R.string.auth_delete_account_alert_desc))
                .setPositiveButton(getString(R.string.yes), onDeleteConfirmed)
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Final step of every deletion outcome that reaches it. It signs out if a user is still
     * present, clears stored credentials and resets cloudNeedChange in prefs. It then finishes
     * with transition animations set to none.
     */
    private void logoutAndExit() {

        try {
            if (auth.getCurrentUser() != null) {
                auth.signOut();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if signOut threw, because the exception above is swallowed.
        clearCredentialState();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cloudNeedChange", false);
        editor.apply();
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        return;
    }

    private void clearBookmarks() {
        new QueryBookmark(this).clearOnlineIds();
    }

    /**
     * Uses an executor that runs callbacks inline on whichever thread delivers them. Both
     * callbacks are empty, so success and failure are treated alike and nothing waits for the
     * result.
     */
    private void clearCredentialState() {
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        Executor executor = command -> command.run();
        CredentialManager.create(this).clearCredentialStateAsync(request, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {

            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onError(ClearCredentialException e) {
            }
        });
    }

    /**
     * Passing true forces a fresh token from the server rather than a cached one. Completion goes
     * to reauthenticateUser; a failure goes to logoutAndExit. If no user is signed in, nothing
     * happens and the screen stays open.
     */
    private void refreshIdToken() {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            user.getIdToken(true)
                    .addOnCompleteListener(task -> reauthenticateUser(user, task))
                    .addOnFailureListener(e -> onTokenFailure(e));
        }
    }

    private void startDeleteAccount() {

        // Checks run in order: Play services, then network, then a signed-in user. The first one
        // that fails shows its own message and stops.
        if (App.isGoogleServicesAvailable(this)) {
            if (App.isOnline(this)) {

                FirebaseUser currentUser = auth.getCurrentUser();
                if (currentUser != null) {
                    AuthDeleteAccount authDeleteAccount = new AuthDeleteAccount();
                    // The result arrives through onAccountDeleted, possibly off the UI thread.
                    authDeleteAccount.deleteAccount(this, currentUser, this::onAccountDeleted);
                } else {
                    App.showErrorMessage(this, getString(R.string.auth_fail_no_user));
                }
            } else {
                App.showErrorMessage(this, getString(R.string.msg_not_online));
            }
        } else {
            App.showErrorMessage(this, getString(R.string.auth_fail_no_googleservices));
        }
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Only a successful delete task logs out here; a failed one is handled by onDeleteFailure.
     */
    private void onDeleteTaskComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            logoutAndExit();
        }
    }

    private void onDeleteFailure(Exception e) {
        logoutAndExit();
    }

    private void deleteUser(FirebaseUser user, Task<Void> task) {

        user.delete()
                .addOnCompleteListener(task1 -> onDeleteTaskComplete(task1))
                .addOnFailureListener(e -> onDeleteFailure(e));
    }

    /**
     * On a successful token task, builds a Google credential from the ID token, with a null access
     * token, and reauthenticates. When that task completes, deleteUser runs. A null token stops
     * the chain with the screen still open, and an unsuccessful token task logs out.
     */
    private void reauthenticateUser(FirebaseUser user, Task<GetTokenResult> task) {

        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();
            AuthCredential credential;
            if (idToken != null) {
                credential = GoogleAuthProvider.getCredential(idToken, null);
                user.reauthenticate(credential)
                        .addOnCompleteListener(reauthVoidTask -> deleteUser(user, reauthVoidTask));
            }
        } else {
            logoutAndExit();
        }
    }

    private void onTokenFailure(Exception e) {
        logoutAndExit();
    }

    public void onAccountDeleted(Integer result) {
        // We use runOnUiThread to switch execution to UI thread
        runOnUiThread(() -> showDeleteResult(result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        App.instance.settings.load(this);
        // The theme must be set before super.onCreate and setContentView so the dark style applies
        // to the inflated layout.
        if (App.instance.settings.isLightTheme(this) == false) {
            setTheme(R.style.AndiThemeNoHeaderDark);
            lightTheme = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        // Toolbar:
        Toolbar toolbar = findViewById(R.id.toolbarAccount);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));

        // Title on top of the Toolbar:
        AppCompatTextView title = toolbar.findViewById(R.id.titleBar);
        if (title != null) title.setText(getString(R.string.activity_title_account_delete));

        // Status bar and navbar visibility:
        Window window = getWindow();
        // API 30 and above toggles status and navigation bars through the insets controller. Older
        // versions set or clear FLAG_FULLSCREEN in the window attributes instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // for Android 11+ (API 30+)
            final WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                if (App.instance.settings.fullScreen == true) {
                    // Hide System Bars (status bar + navigation bar).
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // In full screen, bars reappear briefly on a swipe and then hide again.
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            // for version < 30 (API 30)
            WindowManager.LayoutParams params = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            window.setAttributes(params);
        }

        // Opened before the user check so that logoutAndExit always has prefs available.
        prefs = getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);

        MaterialButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> onCloseClick(v));

        MaterialButton btnDelete = findViewById(R.id.btnDeleteAccount);
        btnDelete.setOnClickListener(v -> onDeleteClick(v));

        auth = FirebaseAuth.getInstance();
        // With no signed-in user there is nothing to delete, so the screen finishes; the info text
        // is never loaded.
        if (auth.getCurrentUser() == null) {
            closeScreen();
        } else {
            // dark mode?
            if (!lightTheme) {
                ImageView imageIcon = findViewById(R.id.iconInfo);
                imageIcon.setImageResource(R.drawable.ic_info_account_delete_dark);
            }
            WebView webView = findViewById(R.id.textInfoDesc);
            String text = getString(R.string.auth_delete_account_info_desc);
            loadInfoHtml(webView, text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action-bar home item closes the screen the same way as the toolbar navigation
        // button.
        if (itemId == android.R.id.home) {

            closeScreen();
            return true;

        } else
            return super.onOptionsItemSelected(item);
    }


}
