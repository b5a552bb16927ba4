/*
 * Shows the user's Quran bookmarks as a list of folders and items read from local storage, along
 * with a last-read card and an account card for syncing with a server. Sign-in runs as a chain:
 * privacy dialog, Credential Manager Google ID token, Firebase sign-in, AuthLogin, export, then
 * import, with one progress dialog and the loginInProgress flag spanning the steps. While the
 * fragment is resumed, a main-thread handler checks every 10 seconds and imports when signed in
 * and online, and a successful import leads into an export. Results from the network helpers come
 * back through callbacks and are moved to the UI thread before handling. Renames and deletes go to
 * the server for records with a nonzero online id and to local storage otherwise, and auto sync is
 * paused while those dialogs are open.
 */
package com.prirovio.alquran;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.adapters.ArrayWithIconAdapter;
import com.prirovio.alquran.adapters.BookmarkAdapter;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;
import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.bookmarkonline.AuthDeleteFolder;
import com.prirovio.alquran.bookmarkonline.AuthDeleteItem;
import com.prirovio.alquran.bookmarkonline.AuthExport;
import com.prirovio.alquran.bookmarkonline.AuthImport;
import com.prirovio.alquran.bookmarkonline.AuthLogin;
import com.prirovio.alquran.bookmarkonline.AuthRenameFolder;
import com.prirovio.alquran.helpers.CalendarHelper;
import com.prirovio.alquran.utils.AndiUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List fragment that must be hosted by ActivityList: it reads that activity's buttonSortBookmark,
 * buttonReloadImport, buttonGoToSura and buttonMenu and drives their visibility and click
 * handlers.
 */
public class FragmentBookmark extends ListFragment {

    /**
     * Assigned only in onCreateView when Google services are available, and otherwise stays null.
     * isSyncReady checks availability before touching it, and other callers rely on the same check
     * or on being reached only after sign-in.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Created in onAttach; requestGoogleCredential recreates it if it is still null.
     */
    private CredentialManager credentialManager;
    /**
     * Built in onCreateView, then cleared and refilled in onStart and reloadBookmarks. Local
     * renames and deletes also edit its folders directly.
     */
    private BookmarkAdapter bookmarkAdapter;
    private ImageView syncPhotoView, arrowImage;
    private AppCompatTextView syncInfoNotLoginText, syncNameText, syncEmailText, lastReadSuraText;
    private AppCompatTextView lastReadDateText;
    /**
     * Local bookmark store. It is created in onAttach, and onCreateView creates it again only if
     * it is missing.
     */
    private QueryBookmark queryBookmark;
    private QueryLastRead queryLastRead;
    /**
     * Holds the "bookmarkSort" choice index written by onSortSelected and read back by
     * showSortDialog.
     */
    SharedPreferences defaultPrefs;
    /**
     * Private preferences file where markCloudChanged sets the "cloudNeedChange" flag after
     * local-only edits.
     */
    private SharedPreferences remoteConfigPrefs;
    /**
     * Starts true and is set false in onAttach when the settings report a dark theme. It picks
     * layouts, icons, divider colour and dialog styles.
     */
    private boolean lightTheme = true;
    /**
     * Created on first use by showLoginProgress and reused for every later login, so the message
     * and style are set only once.
     */
    private ProgressDialog progressDialog;
    RelativeLayout syncPhotoContainer;
    private AppCompatButton signInButton;
    private LinearLayout lastReadHistoryView;
    /**
     * Null until updateAccountView has been given a signed-in user.
     */
    private Animation refreshAnimation;
    /**
     * One thread for the Credential Manager callbacks, shared by every sign-in tap.
     */
    private static final ExecutorService credentialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runAutoSync and the import it starts run on the UI thread and
     * may touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the runnable posted by startAutoSync. runAutoSync reposts this same object, which is
     * why removing it in stopAutoSync ends the loop.
     */
    private Runnable syncRunnable;
    /**
     * 10000 ms, so the first auto-sync check comes 10 seconds after startAutoSync and later checks
     * come 10 seconds after each run.
     */
    private final int syncIntervalMs = 10000;
    /**
     * Set only when the attached context is an ActivityList. Nearly every method dereferences it.
     */
    private ActivityList activity;
    /**
     * Set by loginWithUser. Cleared, and the progress dialog closed, by whichever comes first:
     * handleImportResult, or handleExportResult with code 10 or an exception.
     */
    private boolean loginInProgress = false;
    /**
     * Shared application singleton that provides settings, sura metadata and title text.
     */
    private App app;

    /**
     * Loads settings and prepares the theme flag, local queries, preferences and Credential
     * Manager before any view exists, so onCreateView can use them at once.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ActivityList) {
            activity = (ActivityList) context;
        }
        app = App.getInstance();
        // Settings are loaded before the theme check so that isLightTheme reads current values.
        app.settings.load(activity);

        if (!app.settings.isLightTheme(activity)) {
            lightTheme = false;
        }

        queryBookmark = new QueryBookmark(activity);
        queryLastRead = new QueryLastRead(activity);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Opened in private mode under its own file name, separate from the default preferences
        // used for sorting.
        remoteConfigPrefs = activity.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        credentialManager = CredentialManager.create(activity);
    }

    /**
     * Inflates the themed layout, binds the account and last-read cards, fills the bookmark list
     * once, and hides the account card when Google services are missing. onStart refills the list
     * each time the fragment becomes visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Light and dark themes use separate layout files, which are expected to contain the same
        // view ids.
        rootView = inflater.inflate(lightTheme
                ? R.layout.fragment_bookmark : R.layout.fragment_bookmark_dark, container, false);

        RelativeLayout layoutSync = rootView.findViewById(R.id.layoutSync);
        layoutSync.setOnClickListener(this::openAccountDetail);

        syncPhotoContainer = rootView.findViewById(R.id.syncPhotoLayout);
        syncPhotoView = rootView.findViewById(R.id.syncPhoto);
        syncInfoNotLoginText = rootView.findViewById(R.id.syncInfoNotLogin);
        syncNameText = rootView.findViewById(R.id.syncInfoName);
        syncEmailText = rootView.findViewById(R.id.syncInfoEmail);
        signInButton = rootView.findViewById(R.id.authButtonSignIn);
        signInButton.setOnClickListener(this::onSignInClick);
        arrowImage = rootView.findViewById(R.id.imgArrow);

        RelativeLayout layoutLastRead = rootView.findViewById(R.id.layoutLastRead);
        layoutLastRead.setOnClickListener(this::onLastReadLayoutClick);
        lastReadSuraText = rootView.findViewById(R.id.suraNameLastRead);
        lastReadDateText = rootView.findViewById(R.id.dateLastRead);
        lastReadHistoryView = rootView.findViewById(R.id.viewLastReadHistory);
        lastReadHistoryView.setOnClickListener(this::openLastReadHistory);

        //instansiasi queryBookmark and last read
        if (queryBookmark == null) {
            // Fallback in case onAttach did not leave the queries set, because the list is filled
            // from them just below.
            queryBookmark = new QueryBookmark(activity);
        }
        if (queryLastRead == null) {
            queryLastRead = new QueryLastRead(activity);
        }

        //load bookmarks
        bookmarkAdapter = new BookmarkAdapter(activity, lightTheme);
        // Each folder comes back with its items, and the adapter receives the whole folder list in
        // one call.
        ArrayList<BookmarkFolder> listFolder = queryBookmark.listFoldersWithItems();
        bookmarkAdapter.addFolders(listFolder);
        setListAdapter(bookmarkAdapter);
        // Any failure while refreshing the list is printed and ignored, so the view is still
        // returned.
        try {
            bookmarkAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without Google services firebaseAuth stays null and the whole account card is hidden.
        // onResume, stopAutoSync and startAutoSync repeat this check so they never use the missing
        // Firebase instance.
        if (App.isGoogleServicesAvailable(activity)) {
            firebaseAuth = FirebaseAuth.getInstance();
        } else {
            layoutSync.setVisibility(View.GONE);
        }

        //sort folder
        activity.buttonSortBookmark.setOnClickListener(this::onSortClick);

        return rootView;
    }

    /**
     * Tapping an item offers the reading options for its sura and aya. Any other row is treated as
     * a folder and opens the rename dialog.
     */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Adapter rows are either BookmarkItem or BookmarkFolder objects. The cast in the else
        // branch depends on there being no third kind.
        Object selectedObject = Objects.requireNonNull(getListAdapter()).getItem(position);
        if (selectedObject instanceof BookmarkItem) {
            //open quran activity
            BookmarkItem bookmarkItem = (BookmarkItem) selectedObject;
            showOpenOptions(bookmarkItem.getSura(), bookmarkItem.getAya());
        } else {
            //open edit folder dialog
            BookmarkFolder bookmarkFolder = (BookmarkFolder) selectedObject;
            showEditFolderDialog(bookmarkFolder);
        }
    }

    /**
     * The pending auto-sync post is removed so no import runs while the fragment is paused.
     * onResume starts the loop again.
     */
    @Override
    public void onPause() {
        stopAutoSync();
        super.onPause();
    }

    /**
     * Adjusts the host toolbar for this screen, then, when Google services exist, shows the
     * account state, imports at once if sync is possible, and starts the 10-second loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sura navigation and the menu are hidden here, and the sort button shown, because these
        // toolbar buttons belong to the host activity.
        activity.buttonGoToSura.setVisibility(View.GONE);
        activity.buttonMenu.setVisibility(View.GONE);
        activity.buttonSortBookmark.setVisibility(View.VISIBLE);

        if (App.isGoogleServicesAvailable(activity)) {
            //show signed-in account and start auto sync
            try {
                // A null user means signed out, and updateAccountView then shows the sign-in
                // button instead of the profile.
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                updateAccountView(firebaseUser);

                // The immediate import refreshes data without waiting for the first 10-second
                // tick.
                if (isSyncReady()) {
                    importBookmarks(0);
                }
                // The loop is started even when signed out, because runAutoSync checks isSyncReady
                // on every tick and begins importing as soon as sign-in and a connection exist.
                startAutoSync();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Styles the list, attaches long-press deletion, refills the bookmarks and fills the last-read
     * card. It runs on every start, so data changed in other screens shows up on return.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The fast-scroll thumb is placed on the left, and the divider is a single pixel in the
        // theme's colour.
        getListView().setFastScrollEnabled(true);
        getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        getListView().setDivider(new ColorDrawable(App.getColorCompat(activity,
                lightTheme ? R.color.bgListDivider : R.color.darkBgListDivider)));
        getListView().setDividerHeight(1);

        getListView().setOnItemLongClickListener(itemLongClickListener);
        ViewCompat.setNestedScrollingEnabled(getListView(), true);

        //load bookmarks
        bookmarkAdapter.clearFolders();
        // The adapter was cleared first because onCreateView has already filled it once, and
        // onStart runs again each time the fragment comes back.
        ArrayList<BookmarkFolder> listFolder = queryBookmark.listFoldersWithItems();
        bookmarkAdapter.addFolders(listFolder);
        try {
            bookmarkAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getLastRead returns strings in a fixed order: sura at index 0, aya at index 1 and a
        // timestamp at index 2. They are parsed here, so a non-numeric entry throws.
        ArrayList<String> list = queryLastRead.getLastRead();
        int suraLast = Integer.parseInt(list.get(0));
        int ayaLast = Integer.parseInt(list.get(1));
        long timeLast = Long.parseLong(list.get(2));
        // The page number comes from the sura metadata for this sura and aya and is shown with
        // them in one label.
        int page = app.metaData.getIndex(2, suraLast, ayaLast);
        lastReadSuraText.setText(app.getSuraAyaPageText(activity, suraLast, ayaLast, page));
        lastReadDateText.setText(CalendarHelper.formatDateTime(timeLast));
        // The history link appears only when a positive last-read time exists. With a time of 0
        // the date text is still set, but the link is hidden.
        if (timeLast > 0) {
            lastReadHistoryView.setVisibility(View.VISIBLE);
        } else {
            lastReadHistoryView.setVisibility(View.GONE);
        }
    }

    /**
     * Long-pressing asks for deletion: folders go to confirmDeleteFolder and any other row is
     * treated as an item. Returning true consumes the press, so no normal click follows it.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener =
            (adapterView, view, position, id) -> {
                Object selectedObject = adapterView.getItemAtPosition(position);
                if (selectedObject instanceof BookmarkFolder) {
                    confirmDeleteFolder((BookmarkFolder) selectedObject);
                } else {
                    confirmDeleteItem((BookmarkItem) selectedObject);
                }
                return true;
            };

    private void openAccountDetail(View v) {
        Intent intent = new Intent(activity, ActivityAccountDetail.class);
        startActivity(intent);
    }

    /**
     * Switches the account card between signed-in (photo, name, email, arrow, reload button) and
     * signed-out (hint text and sign-in button). It must run on the UI thread because it changes
     * views.
     */
    private void updateAccountView(FirebaseUser user) {
        if (user != null) {
            activity.buttonReloadImport.setVisibility(View.VISIBLE);
            refreshAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
            // With INFINITE repeat the animation ends only through clearAnimation, which also
            // takes it off the icon. That is why an icon with no animation serves elsewhere as the
            // "no import in flight" test. refreshAnimation is created only here, so the imports
            // that runAutoSync and onRefreshClick start rely on a signed-in account view having
            // been shown first.
            refreshAnimation.setRepeatCount(Animation.INFINITE);
            activity.buttonReloadImport.setOnClickListener(this::onRefreshClick);

            syncInfoNotLoginText.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            syncPhotoContainer.setVisibility(View.VISIBLE);
            syncNameText.setVisibility(View.VISIBLE);
            syncEmailText.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);

            //fill user information
            if (user.getPhotoUrl() != null) {
                Uri photoUri = user.getPhotoUrl();
                try {
                    Glide.with(activity).load(photoUri).circleCrop()
                            .placeholder(R.drawable.ic_account_photo_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(syncPhotoView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The name row is hidden both when no display name exists and when setting it throws.
            if (user.getDisplayName() != null) {
                try {
                    syncNameText.setText(user.getDisplayName());
                } catch (Exception e) {
                    syncNameText.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else {
                syncNameText.setVisibility(View.GONE);
            }
            if (user.getEmail() != null) {
                try {
                    syncEmailText.setText(user.getEmail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Signed out hides the reload button, so neither a manual import nor the check on its
            // animation is reachable from there.
            activity.buttonReloadImport.setVisibility(View.GONE);
            syncInfoNotLoginText.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
            syncPhotoContainer.setVisibility(View.GONE);
            syncNameText.setVisibility(View.GONE);
            syncEmailText.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
        }
    }

    /**
     * The sign-in button always goes through the privacy dialog first; the credential request
     * starts only after the user agrees.
     */
    private void onSignInClick(View v) {
        showPrivacyPolicyDialog();
    }

    //Need Agreement to Privacy Policy by users
    private void showPrivacyPolicyDialog() {
        // Offline users get a toast and no dialog, because the credential request needs a
        // connection.
        if (App.isOnline(activity)) {
            String privacyParagraph = getResources().getString(R.string.msg_privacy_policy_email_need);
            if (!lightTheme) {
                // In the dark theme one colour code in the HTML text is swapped for another so the
                // highlighted text stays readable.
                privacyParagraph = privacyParagraph.replace("#1F8E84", "#9C8872");
            }
            // The policy string is HTML, parsed in legacy mode so its markup shows as styled text.
            Spanned spannedParagraph = HtmlCompat.fromHtml(privacyParagraph, HtmlCompat.FROM_HTML_MODE_LEGACY);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(spannedParagraph)
                    .setTitle(getResources().getString(R.string.dlg_edit_lokasi_maps_title))
                    .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                    .setPositiveButton(getResources().getString(R.string.agree),
                            (d, w) -> {
                                // Agreeing starts the credential request only when Google services
                                // exist; otherwise a toast explains the failure.
                                if (App.isGoogleServicesAvailable(activity)) {
                                    requestGoogleCredential();
                                } else {
                                    App.showToast(activity, getString(R.string.auth_fail_no_googleservices));
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            (dialog, w) -> dialog.cancel());
            // The dialog is shown before the message view is looked up, because the view exists
            // only once the dialog is built. Tapping the message then opens the privacy policy
            // screen.
            AlertDialog dlg = builder.create();
            dlg.show();
            //open privacy policy
            View.OnClickListener openWeb = this::openPrivacyPolicy;
            try {
                Objects.requireNonNull((View) dlg.findViewById(android.R.id.message)).setOnClickListener(openWeb);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            App.showToast(activity, getString(R.string.msg_not_online));
        }
    }

    /**
     * Opens the policy screen with no transition animation: API 34 and newer pass zero-animation
     * options, while older versions override the pending transition after starting it.
     */
    private void openPrivacyPolicy(View view) {
        Intent i = new Intent(activity, ActivityInfoPrivacyPolicy.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, 0, 0);
            startActivity(i, options.toBundle());
        } else {
            startActivity(i);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Asks Credential Manager for a Sign in with Google ID token, using the web client id and a
     * fresh nonce on each request.
     */
    private void requestGoogleCredential() {
        GetSignInWithGoogleOption googleSignInOption = new GetSignInWithGoogleOption.Builder(
                getString(R.string.default_web_client_id))
                .setNonce(generateNonce())
                .build();
        GetCredentialRequest credRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(googleSignInOption)
                .build();

        if (credentialManager == null) {
            credentialManager = CredentialManager.create(activity);
        }

        // Both callbacks run on the credential executor, not on the UI thread. Anything that
        // touches views or shows a toast from there has to go through runOnUiThread.
        credentialManager.getCredentialAsync(activity, credRequest, new CancellationSignal(),
                credentialExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        // A null response only shows a toast, which is posted to the UI thread
                        // because this callback runs on the credential executor.
                        if (getCredentialResponse != null) {
                            handleCredentialResponse(getCredentialResponse);
                        } else {
                            activity.runOnUiThread(() -> App.showToast(activity, "LogIn to Google failure, no credentials found."));
                        }
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        //Failure
                        activity.runOnUiThread(() -> updateAccountView(null));
                    }
                });
    }

    /**
     * Runs on the credential executor. Only a custom credential of the Google ID token type
     * continues; any other credential is ignored without a message.
     */
    public void handleCredentialResponse(@NonNull GetCredentialResponse response) {
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                //try login firebase using data credential google
                activity.runOnUiThread(this::showLoginProgress);
                GoogleIdTokenCredential googleIdTokenCredential = null;
                // When the token cannot be parsed, the toast and signed-out view are posted, the
                // credential stays null, and the else branch below closes the progress dialog.
                try {
                    googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        App.showToast(activity, "LogIn to Google failure, can't get token!");
                        updateAccountView(null);
                    });
                }
                if (googleIdTokenCredential != null) {
                    // The ID token becomes a Firebase credential with no access token. Because the
                    // listener is tied to the activity, Play services runs it on the main thread
                    // and drops it if the activity stops.
                    AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.getIdToken(), null);
                    firebaseAuth.signInWithCredential(firebaseCredential)
                            .addOnCompleteListener(activity, this::onFirebaseSignIn);
                } else {
                    activity.runOnUiThread(this::dismissLoginProgress);
                }
            }
        }
    }

    /**
     * Creates the dialog once, then shows it. Errors from showing on a window that is gone are
     * printed rather than crashing the sign-in chain.
     */
    private void showLoginProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity,
                        lightTheme ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
                progressDialog.setMessage(getString(R.string.auth_progress_login));
                progressDialog.setIndeterminate(true);
            }
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog only when it exists and is showing, so repeated calls from the different
     * result handlers are harmless.
     */
    private void dismissLoginProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. The credential-stage progress is closed first, and on success
     * loginWithUser opens it again for the server login.
     */
    private void onFirebaseSignIn(Task<AuthResult> task) {
        activity.runOnUiThread(this::dismissLoginProgress);
        if (task.isSuccessful()) {
            //update UI
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                //Login to Our Server
                loginWithUser(user);
            }
            // The account card is updated right after the server login starts, without waiting for
            // its result.
            updateAccountView(user);
        } else {
            App.showToast(activity, "LogIn to Google Firebase failure!");
            updateAccountView(null);
        }
    }

    /**
     * Marks the login chain as running so that handleImportResult or handleExportResult knows to
     * close the dialog when the chain ends.
     */
    private void loginWithUser(FirebaseUser currentUser) {
        showLoginProgress();
        loginInProgress = true;

        new AuthLogin().login(activity, currentUser, this::onLoginDone);
    }

    /**
     * The AuthLogin result is moved to the UI thread with runOnUiThread, which runs it at once if
     * it is already there.
     */
    public void onLoginDone(Integer result) {
        activity.runOnUiThread(() -> handleLoginCode(result));
    }

    /**
     * Code 0 with a signed-in user continues to an export that reports an import has happened, and
     * the progress dialog stays open for that chain. Each other listed code signs out, closes the
     * progress and shows its own message. A null result fails when unboxed in the switch, and the
     * catch closes the dialog.
     */
    private void handleLoginCode(Integer result) {
        try {
            switch (result) {
                case 0:
                    // Anda sudah login dan terdaftar sebagai user
                    if (firebaseAuth.getCurrentUser() != null) {
                        exportBookmarks(true);
                    }
                    break;
                case 11:
                    //null email
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_11));
                    break;
                case 12:
                    //null token
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_12_afterlogin));
                    break;
                case 13:
                    //no or timeout connection
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_13));
                    break;
                case 14:
                    //server error
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_14));
                    break;
                case 15:
                    //Unknown error
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_15));
                    break;
                case 101:
                    //Maximum limit user, u cant register more
                    signOutUser();
                    dismissLoginProgress();
                    showAuthError(getString(R.string.auth_error_101));
                    break;
            }
        } catch (IllegalStateException | IllegalArgumentException error) {
            dismissLoginProgress();
        } catch (Exception error) {
            dismissLoginProgress();
        }
    }

    /**
     * Signs out of Firebase, clears Credential Manager's saved state so the next sign-in shows the
     * account picker again, and resets the card.
     */
    private void signOutUser() {
        firebaseAuth.signOut();
        clearCredentials();
        updateAccountView(null);
    }

    /**
     * Runnable::run as the executor delivers the result on whatever thread the manager finishes
     * on. Both callbacks are empty, so the outcome is ignored.
     */
    private void clearCredentials() {
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        credentialManager.clearCredentialStateAsync(
                clearRequest,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void aVoid) {
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                    }
                }
        );
    }

    /**
     * The services check comes first so that the null firebaseAuth is never dereferenced when
     * Google services are missing. For example, without services the call returns false before
     * getCurrentUser runs.
     */
    private boolean isSyncReady() {
        return App.isGoogleServicesAvailable(activity) && firebaseAuth.getCurrentUser() != null && App.isOnline(activity);
    }

    public void onRenameDone(ArrayList<String> result) {
        activity.runOnUiThread(() -> handleRenameResult(result));
    }

    /**
     * Index 0 holds the result code. Code 0 imports the server state. Code 1 needs a folder id at
     * index 1 and a name at index 2, each non-empty and not the text "null". For example,
     * ["1","42","Tafsir"] marks local folder 42 as "Tafsir" and then exports. A non-numeric code
     * throws NumberFormatException, an IllegalArgumentException, which is caught and printed.
     */
    private void handleRenameResult(ArrayList<String> result) {
        try {
            int resultCode = Integer.parseInt(result.get(0));
            switch (resultCode) {
                case 0://sukses
                    //import data terbaru dari server
                    importBookmarks(0);
                    break;
                case 1://sukses, dapatkan idFolder
                    if (result.get(1) != null && !result.get(1).isEmpty() && !result.get(1).equals("null")
                            && result.get(2) != null && !result.get(2).isEmpty() && !result.get(2).equals("null")) {
                        int idFolderOnline = Integer.parseInt(result.get(1));
                        String folderName = result.get(2);
                        //update folder lokal
                        queryBookmark.markFolderLocal(idFolderOnline, folderName);
                        //export ke server
                        exportBookmarks(true);
                    }
                    break;
                case 11://null email
                    showAuthError(getString(R.string.auth_error_11));
                    break;
                case 12://null token
                    showAuthError(getString(R.string.auth_error_12));
                    break;
                case 13://no or timeout connection
                    showAuthError(getString(R.string.auth_error_13));
                    break;
                case 14://server error
                    showAuthError(getString(R.string.auth_error_14));
                    break;
                case 15://Unknown error
                    showAuthError(getString(R.string.auth_error_15));
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 comes from the reload button and 0 from automatic calls; only status 1 shows the
     * offline toast. When signed in, the reload icon spins until handleImportResult clears it, and
     * that spin is the busy flag checked by runAutoSync and onRefreshClick.
     */
    private void importBookmarks(int status) {
        if (App.isOnline(activity)) {
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            if (currentUser != null) {
                activity.buttonReloadImport.startAnimation(refreshAnimation);
                new AuthImport().importData(activity, currentUser, queryBookmark,
                        queryLastRead, true, true, status, this::onImportDone);
            } else {
                // Without a user there is nothing to import, so any spin left from before is
                // stopped.
                activity.buttonReloadImport.clearAnimation();
            }
        } else if (status == 1) {
            App.showToast(activity, getString(R.string.msg_not_online));
        }
    }

    /**
     * The import result is moved to the UI thread before any view or list is touched.
     */
    public void onImportDone(ArrayList<String> result) {
        activity.runOnUiThread(() -> handleImportResult(result));
    }

    /**
     * Clears the spinner, closes the login progress if a login chain is running, and reloads the
     * list. It then acts on the code at index 0, and shows messages only when index 1 parses to 1.
     * For example, ["0","1"] shows the success toast, refreshes the last-read card and exports.
     * ["13","0"] does nothing further.
     */
    private void handleImportResult(ArrayList<String> result) {
        try {
            // Clearing the animation comes first so the next tick or tap can start a new import
            // even if parsing below fails.
            activity.buttonReloadImport.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loginInProgress) {
            dismissLoginProgress();
            loginInProgress = false;
        }
        //refresh bookmark list
        reloadBookmarks();

        try {
            int resultCode = Integer.parseInt(result.get(0));
            // onClick stays 0 when index 1 is null, empty or the text "null", so only
            // automatic-style handling happens.
            int onClick = 0;
            if (result.get(1) != null && !result.get(1).isEmpty() && !result.get(1).equals("null")) {
                onClick = Integer.parseInt(result.get(1));
            }

            switch (resultCode) {
                case 0://sukses
                    if (onClick == 1) {
                        App.showToast(activity, getString(R.string.auth_success_sync_clicked));
                    }
                    //load terbaru data last read
                    ArrayList<String> list = queryLastRead.getLastRead();
                    int suraLast = Integer.parseInt(list.get(0));
                    int ayaLast = Integer.parseInt(list.get(1));
                    long timeLast = Long.parseLong(list.get(2));
                    int page = app.metaData.getIndex(2, suraLast, ayaLast);
                    lastReadSuraText.setText(app.getSuraAyaPageText(activity, suraLast, ayaLast, page));
                    lastReadDateText.setText(CalendarHelper.formatDateTime(timeLast));
                    if (timeLast > 0) {
                        lastReadHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        lastReadHistoryView.setVisibility(View.GONE);
                    }
                    //export data ke server
                    stopAutoSync();
                    exportBookmarks(false);
                    startAutoSync();
                    break;
                case 11://null email
                    if (onClick == 1) {
                        showAuthError(getString(R.string.auth_error_11));
                    }
                    break;
                case 12://null token
                    if (onClick == 1) {
                        showAuthError(getString(R.string.auth_error_12));
                    }
                    break;
                case 13://no or timeout connection
                    if (onClick == 1) {
                        showAuthError(getString(R.string.auth_error_13));
                    }
                    break;
                case 14://server error
                    if (onClick == 1) {
                        showAuthError(getString(R.string.auth_error_14));
                    }
                    break;
                case 15://Unknown error
                    if (onClick == 1) {
                        showAuthError(getString(R.string.auth_error_15));
                    }
                    // Code 15 shows its error only after a tap, but unlike the codes before it, it
                    // still exports and restarts the loop.
                    stopAutoSync();
                    exportBookmarks(false);
                    startAutoSync();
                    break;
                // Code 403 shows nothing and goes straight to an export with the loop restarted.
                case 403://login required, harus login dulu
                    stopAutoSync();
                    exportBookmarks(false);
                    startAutoSync();
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter from the local store. It is used after imports and after a new sort
     * choice, and every failure is printed so the screen stays up.
     */
    private void reloadBookmarks() {
        try {
            //load bookmarks
            bookmarkAdapter.clearFolders();
            ArrayList<BookmarkFolder> listFolder = queryBookmark.listFoldersWithItems();
            bookmarkAdapter.addFolders(listFolder);
            bookmarkAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable error dialog with only a close button. Errors from showing it, for
     * example after the activity is gone, are printed.
     */
    private void showAuthError(String errorMsg) {
        try {
            MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
            dlg.setCancelable(true)
                    .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                    .setTitle(getString(R.string.auth_error_title))
                    .setMessage(errorMsg)
                    .setNegativeButton(getString(R.string.close), null)
                    .show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when isSyncReady passes. hasImported is true from the login and rename paths and
     * false after a regular import. onExportDone receives the result code.
     */
    private void exportBookmarks(boolean hasImported) {
        if (isSyncReady()) {
            //export data
            try {
                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                new AuthExport().exportData(activity, currentUser, hasImported,
                        false, this::onExportDone);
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

    private void onExportDone(Integer result) {
        activity.runOnUiThread(() -> handleExportResult(result));
    }

    /**
     * Code 90 continues with an import, which is how the login chain reaches handleImportResult
     * and closes its dialog. Code 10 signs out, closes the login progress and shows a toast. Other
     * codes do nothing. Every caught exception also closes a running login progress.
     */
    private void handleExportResult(Integer result) {
        try {
            if (result == 90) {
                //Login berhasil dan sudah export ke server, selanjutnya import dari server
                importBookmarks(0);
            } else if (result == 10) {
                //Limit user untuk login terlampaui
                signOutUser();
                if (loginInProgress) {
                    dismissLoginProgress();
                    loginInProgress = false;
                }
                App.showToast(activity, getString(R.string.auth_error_10));
            }
        } catch (IllegalStateException e) {
            if (loginInProgress) {
                dismissLoginProgress();
                loginInProgress = false;
            }
        } catch (IllegalArgumentException e) {
            if (loginInProgress) {
                dismissLoginProgress();
                loginInProgress = false;
            }
        } catch (Exception e) {
            if (loginInProgress) {
                dismissLoginProgress();
                loginInProgress = false;
            }
        }
    }

    /**
     * Tapping the last-read card goes to onLastReadClick.
     */
    private void onLastReadLayoutClick(View view) {
        onLastReadClick();
    }

    private void openLastReadHistory(View view) {
        Intent intent = new Intent(activity, ActivityLastReadHistory.class);
        startActivity(intent);
    }

    /**
     * Reads only sura and aya from the last-read record. The opening position, sura 1 aya 1, gets
     * a confirmation alert first; for example, 2:255 goes straight to the open options.
     */
    private void onLastReadClick() {
        ArrayList<String> list = queryLastRead.getLastRead();
        int suraLast = Integer.parseInt(list.get(0));
        int ayaLast = Integer.parseInt(list.get(1));
        if (suraLast == 1 && ayaLast == 1) {
            showFromSuraAlert(suraLast, ayaLast);
        } else {
            showOpenOptions(suraLast, ayaLast);
        }
    }

    //show an alert if starting from sura 1 aya 1
    private void showFromSuraAlert(final int sura, final int aya) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
        dlg.setCancelable(true)
                .setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
                .setTitle(getString(R.string.info_dialog))
                .setMessage(getString(R.string.msg_from_sura_alfatihah))
                .setPositiveButton(getString(R.string.ok),
                        (d, w) -> showOpenOptions(sura, aya))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Offers reading by sura or by juz, both with the same icon. One intent is built per dialog
     * and filled in by startReading when a row is chosen.
     */
    private void showOpenOptions(int sura, int aya) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        String[] items = {getString(R.string.open_as_sura), getString(R.string.open_as_juz)};
        Integer[] icons = {lightTheme ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread,
                lightTheme ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread};
        ArrayWithIconAdapter adapter = new ArrayWithIconAdapter(activity, items, icons);
        Intent i = new Intent(activity, ActivityQuran.class);

        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
        dlg.setTitle(app.getSuraAyaTitle(activity, sura, aya))
                .setAdapter(adapter, (d, w) -> startReading(i, sura, aya, d, w)).show();
    }

    /**
     * Row 0 maps to PAGING 1 and any other row to PAGING 2. For example, choosing the juz row
     * (which = 1) sends PAGING 2 together with the sura and aya.
     */
    private void startReading(Intent i, int sura, int aya, DialogInterface d, int which) {
        int pagingType = (which == 0) ? 1 : 2;
        i.putExtra("PAGING", pagingType);//1=paging by surah utuh sejumlah ayat, 2=paging by juz
        i.putExtra("SURA", sura);
        i.putExtra("AYA", aya);
        startActivity(i);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * Auto sync pauses while the dialog is open. The dialog cannot be cancelled by touch or back,
     * so it closes only through a choice or the cancel button, and both restart the loop.
     */
    private void showSortDialog() {
        stopAutoSync();//stop auto sync
        String[] arrSort = getResources().getStringArray(R.array.arrSortBookmark);
        // The saved index preselects the current choice, defaulting to 0 when nothing is stored.
        int curPos = defaultPrefs.getInt("bookmarkSort", 0);
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
        dlg.setTitle(getResources().getString(R.string.sort_folder));
        dlg.setIcon(lightTheme ? R.drawable.ic_menu_sort_dark : R.drawable.ic_menu_sort);
        dlg.setSingleChoiceItems(arrSort, curPos, (d, which) -> onSortSelected(d, which));
        dlg.setNegativeButton(getString(R.string.cancel), (d, which) -> onSortCancelled(d, which));
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Saves the chosen row index, rebuilds the list and then restarts auto sync. apply writes the
     * preference in the background, so the reload reads the value already held in memory.
     */
    private void onSortSelected(DialogInterface d, int which) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putInt("bookmarkSort", which);
        editor.apply();
        reloadBookmarks();
        startAutoSync();//start auto sync
        d.dismiss();
    }

    private void onSortCancelled(DialogInterface d, int which) {
        startAutoSync();//start auto sync
        d.dismiss();
    }

    /**
     * For a folder known to the server while sync is possible, auto sync pauses until the dialog
     * is dismissed. The field is prefilled with the current name and keeps the original for
     * comparison on save.
     */
    private void showEditFolderDialog(BookmarkFolder bookmarkFolder) {
        if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
            stopAutoSync();//stop auto sync
        }
        ViewGroup mainView = activity.findViewById(android.R.id.content);
        View editorView = activity.getLayoutInflater().inflate(R.layout.folder_editor, mainView, false);
        AppCompatEditText editText = editorView.findViewById(R.id.folder_name);
        editText.setText(bookmarkFolder.getName());

        String curFolderName = bookmarkFolder.getName();
        AlertDialog dlg = new MaterialAlertDialogBuilder(activity)
                .setTitle(getString(R.string.edit_folder_title))
                .setView(editorView)
                .setPositiveButton(getString(R.string.save), (d, which) ->
                        onEditFolderSave(editText, curFolderName, bookmarkFolder, d, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // The dismiss listener runs however the dialog closes, so the pause is always followed by
        // the same check before restarting.
        dlg.setOnDismissListener(d -> onEditFolderDismissed(bookmarkFolder, d));
        dlg.show();

        // Asks for the soft keyboard once the field gains focus, which the requestFocus call just
        // after this triggers.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                try {
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editText.requestFocus();
    }

    /**
     * Empty text gives a toast. The sanitized name is compared with the current one, so an
     * unchanged name just closes the dialog and a name that already exists gives a toast. Online
     * folders are renamed on the server, and the local copy follows through the import in
     * handleRenameResult. Other folders are renamed locally and flagged for the cloud.
     */
    private void onEditFolderSave(AppCompatEditText editText, String curFolderName,
                                  BookmarkFolder bookmarkFolder, DialogInterface d, int which) {
        if (editText.getText() != null && !editText.getText().toString().isEmpty()) {
            // Spaces are normalized before comparing, so input that differs only in spacing can
            // count as unchanged.
            String newFolderName = AndiUtil.normalizeSpaces(editText.getText().toString());
            if (!newFolderName.equals(curFolderName)) {
                if (!queryBookmark.folderExists(newFolderName)) {
                    if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
                        renameFolderOnline(bookmarkFolder.getIDOnline(), newFolderName);
                    } else {
                        // The local store and the in-memory folder object are both renamed, so
                        // notifying the adapter shows the new name without a reload.
                        queryBookmark.renameFolder(curFolderName, newFolderName);
                        bookmarkFolder.setName(newFolderName);
                        try {
                            bookmarkAdapter.notifyDataSetChanged();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        markCloudChanged();
                    }
                    d.dismiss();
                } else {
                    App.showToast(activity, getString(R.string.msg_bookmark_already_exist, newFolderName));
                }
            } else {
                d.dismiss();
            }
        } else {
            App.showToast(activity, getString(R.string.msg_bookmark_empty));
        }
    }

    /**
     * Restarts auto sync only under the same condition that paused it in showEditFolderDialog.
     */
    private void onEditFolderDismissed(BookmarkFolder bookmarkFolder, DialogInterface d) {
        if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
            startAutoSync();//start auto sync
        }
    }

    /**
     * The server rename reports back through onRenameDone, and handleRenameResult then imports or
     * updates the local folder.
     */
    private void renameFolderOnline(int idFolder, String newFolderName) {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        new AuthRenameFolder().renameFolder(activity, currentUser, idFolder,
                newFolderName, this::onRenameDone);
    }

    /**
     * Follows the same pause-and-resume pattern as the rename dialog: sync stops only for
     * server-known folders and restarts on dismiss.
     */
    private void confirmDeleteFolder(BookmarkFolder bookmarkFolder) {
        if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
            stopAutoSync();//stop auto sync
        }
        AlertDialog dlgDeleteFolder = new MaterialAlertDialogBuilder(activity)
                .setCancelable(true)
                .setMessage(getString(R.string.delete_bookmark_folder))
                .setPositiveButton(getString(R.string.delete), (d, which) ->
                        onConfirmDeleteFolder(bookmarkFolder, d, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlgDeleteFolder.setOnDismissListener(d -> onDeleteFolderDismissed(bookmarkFolder, d));
        dlgDeleteFolder.show();
    }

    /**
     * The folder whose deletion is in flight. The server callback carries only a code, so code 1
     * uses this reference to delete locally. deleteFolderLocal clears it.
     */
    private BookmarkFolder pendingFolder = null;

    /**
     * The folder is remembered before either path runs, so both the online and the local route can
     * reach it.
     */
    private void onConfirmDeleteFolder(BookmarkFolder bookmarkFolder, DialogInterface d, int which) {
        pendingFolder = bookmarkFolder;
        if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
            deleteFolderOnline(bookmarkFolder.getIDOnline());
        } else {
            deleteFolderLocal(bookmarkFolder);
        }
    }

    /**
     * Restarts auto sync under the same condition that paused it in confirmDeleteFolder.
     */
    private void onDeleteFolderDismissed(BookmarkFolder bookmarkFolder, DialogInterface d) {
        if (isSyncReady() && bookmarkFolder.getIDOnline() != 0) {
            startAutoSync();//start auto sync
        }
    }

    private void deleteFolderOnline(int idFolder) {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        new AuthDeleteFolder().deleteFolder(activity, currentUser, idFolder, this::onFolderDeleteDone);
    }

    public void onFolderDeleteDone(Integer result) {
        activity.runOnUiThread(() -> handleFolderDeleteCode(result));
    }

    /**
     * Code 0 re-imports, so the deletion reaches the local store from the server. Code 1 deletes
     * the remembered folder locally anyway. Codes 11 to 15 only show their error, leaving the
     * folder in place.
     */
    private void handleFolderDeleteCode(Integer result) {
        try {
            switch (result) {
                case 0:
                    //Sukses, selanjutnya import data terbaru dari server
                    importBookmarks(0);
                    break;
                case 1:
                    //Tidak sukses, tapi folder bookmark pencetus akan tetap dihapus
                    deleteFolderLocal(pendingFolder);
                    break;
                case 11://null email
                    showAuthError(getString(R.string.auth_error_11));
                    break;
                case 12://null token
                    showAuthError(getString(R.string.auth_error_12));
                    break;
                case 13://no or timeout connection
                    showAuthError(getString(R.string.auth_error_13));
                    break;
                case 14://server error
                    showAuthError(getString(R.string.auth_error_14));
                    break;
                case 15://Unknown error
                    showAuthError(getString(R.string.auth_error_15));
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

    /**
     * The null check covers a code 1 arriving when no folder is pending. The folder is removed
     * from the store by local id, then from the adapter, and the cloud flag is set.
     */
    private void deleteFolderLocal(BookmarkFolder bookmarkFolder) {
        if (bookmarkFolder != null) {
            queryBookmark.deleteFolder(bookmarkFolder.getID());
            bookmarkAdapter.removeFolder(bookmarkFolder);//hapus folder bookmark dari adapter
            try {
                bookmarkAdapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            markCloudChanged();
            pendingFolder = null;
        }
    }

    /**
     * Sets "cloudNeedChange" to true with an asynchronous write. Nothing in this fragment clears
     * it.
     */
    private void markCloudChanged() {
        SharedPreferences.Editor editor = remoteConfigPrefs.edit();
        editor.putBoolean("cloudNeedChange", true);
        editor.apply();
    }

    /**
     * The server route needs both the item and its folder to have nonzero online ids; otherwise
     * deletion is local and sync is not paused.
     */
    private void confirmDeleteItem(BookmarkItem bookmarkItem) {
        if (isSyncReady() && bookmarkItem.getIDOnline() != 0 && bookmarkItem.getFolderIDOnline() != 0) {
            stopAutoSync();//stop auto sync
        }
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
        AlertDialog dlgDeleteItem = dlg.setCancelable(true)
                .setMessage(getString(R.string.delete_bookmark_item))
                .setPositiveButton(getString(R.string.delete), (d, which) ->
                        onConfirmDeleteItem(bookmarkItem, d, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlgDeleteItem.setOnDismissListener(d -> onDeleteItemDismissed(bookmarkItem, d));
        dlgDeleteItem.show();
    }

    /**
     * The item whose deletion is in flight, kept for the code 1 result and cleared by
     * deleteItemLocal.
     */
    private BookmarkItem pendingItem = null;

    /**
     * The item is remembered before choosing the route, under the same three-part condition used
     * for pausing.
     */
    private void onConfirmDeleteItem(BookmarkItem bookmarkItem, DialogInterface d, int which) {
        pendingItem = bookmarkItem;
        if (isSyncReady() && bookmarkItem.getIDOnline() != 0 && bookmarkItem.getFolderIDOnline() != 0) {
            deleteItemOnline(bookmarkItem.getIDOnline(), bookmarkItem.getFolderIDOnline());
        } else {
            deleteItemLocal(bookmarkItem);
        }
    }

    /**
     * Restarts auto sync under the same condition that paused it in confirmDeleteItem.
     */
    private void onDeleteItemDismissed(BookmarkItem bookmarkItem, DialogInterface d) {
        if (isSyncReady() && bookmarkItem.getIDOnline() != 0 && bookmarkItem.getFolderIDOnline() != 0) {
            startAutoSync();//start auto sync
        }
    }

    private void deleteItemOnline(int idItem, int idFolder) {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        new AuthDeleteItem().deleteItem(activity, currentUser, idItem, idFolder, this::onItemDeleteDone);
    }

    public void onItemDeleteDone(Integer result) {
        activity.runOnUiThread(() -> handleItemDeleteCode(result));
    }

    /**
     * Follows the folder-deletion mapping: code 0 imports, code 1 deletes the remembered item
     * locally, and codes 11 to 15 show an error.
     */
    private void handleItemDeleteCode(Integer result) {
        try {
            switch (result) {
                case 0:
                    //Sukses, selanjutnya import data terbaru dari server
                    importBookmarks(0);
                    break;
                case 1:
                    //Tidak sukses, tapi item bookmark pencetus akan tetap dihapus
                    deleteItemLocal(pendingItem);
                    break;
                case 11://null email
                    showAuthError(getString(R.string.auth_error_11));
                    break;
                case 12://null token
                    showAuthError(getString(R.string.auth_error_12));
                    break;
                case 13://no or timeout connection
                    showAuthError(getString(R.string.auth_error_13));
                    break;
                case 14://server error
                    showAuthError(getString(R.string.auth_error_14));
                    break;
                case 15://Unknown error
                    showAuthError(getString(R.string.auth_error_15));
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

    /**
     * The owning folder is found in the adapter. If none is found nothing is deleted and
     * pendingItem stays set. When deleteItem returns true the whole folder is also taken out of
     * the adapter; otherwise only the item leaves the folder's list.
     */
    private void deleteItemLocal(BookmarkItem bookmarkItem) {
        if (bookmarkItem != null) {
            BookmarkFolder bookmarkFolder = bookmarkAdapter.findFolderOfItem(bookmarkItem);
            if (bookmarkFolder != null) {
                boolean deleted = queryBookmark.deleteItem(bookmarkFolder.getID(), bookmarkItem.getID());
                bookmarkFolder.removeItem(bookmarkItem);
                if (deleted) {
                    bookmarkAdapter.removeFolder(bookmarkFolder);
                }
                try {
                    bookmarkAdapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                markCloudChanged();
                pendingItem = null;
            }
        }
    }

    /**
     * Removes only pending posts of the runnable held in syncRunnable. It is skipped without
     * Google services because the loop never starts there.
     */
    private void stopAutoSync() {
        if (App.isGoogleServicesAvailable(activity)) {
            mainHandler.removeCallbacks(syncRunnable);
        }
    }

    /**
     * Makes a new runnable and posts it 10 seconds ahead. runAutoSync then keeps reposting that
     * runnable.
     */
    private void startAutoSync() {
        if (App.isGoogleServicesAvailable(activity)) {
            syncRunnable = this::runAutoSync;
            mainHandler.postDelayed(syncRunnable, syncIntervalMs);
        }
    }

    /**
     * Each tick imports only when sync is possible and no import is spinning, then always reposts
     * itself. The loop therefore keeps ticking every 10 seconds through sign-out or offline
     * periods until stopAutoSync removes it.
     */
    private void runAutoSync() {
        if (isSyncReady()) {
            //import data dari server secara berkala agar data terus sinkron
            if (activity.buttonReloadImport.getAnimation() == null) {
                importBookmarks(0);
            }
        }
        mainHandler.postDelayed(syncRunnable, syncIntervalMs);
    }

    /**
     * Ignores the tap while an import is running. Status 1 enables the offline toast and the
     * result messages in handleImportResult.
     */
    private void onRefreshClick(View view) {
        //import data dari server
        if (activity.buttonReloadImport.getAnimation() == null) {
            importBookmarks(1);
        }
    }

    /**
     * Hashes a random UUID string with SHA-256 and returns the digest as lowercase hex: 32 bytes
     * become 64 characters, two per byte. If SHA-256 is unavailable, a fixed string is returned
     * instead.
     */
    private String generateNonce() {
        //generate a nonce untuk sign in with google service
        String randomString = UUID.randomUUID().toString();
        byte[] bytesOfMessage = randomString.getBytes();

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md != null) {
            byte[] digest = md.digest(bytesOfMessage);

            StringBuilder sb = new StringBuilder();
            // %02x pads each byte to two digits, so a byte of 5 gives "05" and every byte adds
            // exactly two characters.
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } else {
            return "hashNonce";
        }
    }
}
