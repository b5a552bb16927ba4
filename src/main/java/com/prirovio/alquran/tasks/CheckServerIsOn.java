/*
 * Checks a path against a primary, then a secondary, then a tertiary server URL on a background
 * thread, stopping at the first that answers HTTP 200, while a spinner dialog is on screen. The
 * constructor shows the dialog, and start() runs the chain once on a single-thread executor. The
 * result is posted back to the main thread: 1, 2 or 3 names the server that answered, and 4 means
 * none answered or the check was cancelled. cancel(), also reached when the dialog is cancelled,
 * sets a volatile flag. Each step checks that flag, and once it is set the listener is never
 * called.
 */
package com.prirovio.alquran.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.prirovio.alquran.interfaces.CheckServerInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckServerIsOn {
    private final Context context;
    private final String serverPath;
    private final CheckServerInterface listener;

    private final OkHttpClient httpClient;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final ProgressDialog progressDialog;

    /**
     * Written on the main thread and read by the checking thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Call this from the main thread, since it creates and shows the dialog; the spinner stays up
     * until a result arrives or cancel() runs.
     */
    public CheckServerIsOn(Context context, String serverPath, CheckServerInterface listener, boolean isLightMode) {
        this.context = context;
        this.serverPath = serverPath;
        this.listener = listener;

        this.httpClient = HttpClientSingleton.getClient(context);
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        int progressDialogTheme = (isLightMode) ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark;
        progressDialog = new ProgressDialog(context, progressDialogTheme);
        progressDialog.setMessage(context.getString(R.string.msg_checking_server_download));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Only outside touches are blocked; the back key still cancels the dialog and so reaches
        // onCancelRequested.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(this::onCancelRequested);
        progressDialog.show();
    }

    /**
     * Second step of the chain: a 200 gives 2, and any other status or exception falls through to
     * checkThirdServer.
     */
    private int checkSecondServer() {
        if (cancelled) {
            return 4; // failed
        }

        Request request = new Request.Builder()
                .url(App.getSecondaryServerUrl(context) + serverPath)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        // Try-with-resources closes the response, which OkHttp needs in order to release the
        // connection.
        try (Response response = httpClient.newCall(request).execute()) {
            // A cancel during the blocking call does not abort it; it is only noticed here, after
            // the call returns.
            if (cancelled) {
                return 4; // failed
            }

            // isSuccessful alone accepts 200–299, so a 204, for example, still moves on to the
            // next server.
            if (response.isSuccessful() && response.code() == 200) {
                return 2; // second_server
            } else {
                return checkThirdServer();
            }
        } catch (Exception e) {
            return checkThirdServer();
        }
    }

    /**
     * Entry of the chain; a failure delegates onward and returns that result. For example, primary
     * 404, secondary timeout and tertiary 200 give 3.
     */
    private int checkFirstServer() {
        if (cancelled) {
            return 4; // failed
        }

        Request request = new Request.Builder()
                .url(App.getPrimaryServerUrl(context) + serverPath)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (cancelled) {
                return 4; // failed
            }

            if (response.isSuccessful() && response.code() == 200) {
                return 1; // first_server
            } else {
                return checkSecondServer();
            }
        } catch (Exception e) {
            return checkSecondServer();
        }
    }

    /**
     * Last step, so every non-200 or exception ends the chain with 4.
     */
    private int checkThirdServer() {
        if (cancelled) {
            return 4; // failed
        }

        Request request = new Request.Builder()
                .url(App.getTertiaryServerUrl(context) + serverPath)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (cancelled) {
                return 4; // failed
            }

            if (response.isSuccessful() && response.code() == 200) {
                return 3; // third_server
            } else {
                return 4; // failed
            }
        } catch (Exception e) {
            return 4; // failed
        }
    }

    /**
     * Exceptions from dismiss are swallowed, so a dismissal posted after the window is gone does
     * not propagate.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Runs on the main thread; after a cancel, both the callback and the dismissal are skipped,
     * because cancel() already dismissed the dialog.
     */
    private void notifyResult(int result) {
        if (!cancelled) {
            listener.onCheckServerIsDone(result);
            dismissProgress();
        }
    }

    private void checkAndNotify() {
        int result = checkFirstServer();
        // The blocking chain runs on the executor thread; only the callback is posted to the main
        // looper.
        mainHandler.post(() -> notifyResult(result));
    }

    private void onCancelRequested(DialogInterface dialog) {
        cancel();
    }

    /**
     * Safe to call from any thread: the flag is volatile and the dismissal is posted. A request
     * already in flight keeps running.
     */
    public void cancel() {
        cancelled = true;
        mainHandler.post(this::dismissProgress);
    }

    public void start() {
        // shutdown() lets the submitted task finish but rejects new ones, so a second start()
        // throws RejectedExecutionException.
        executor.submit(this::checkAndNotify);
        executor.shutdown();
    }
}
