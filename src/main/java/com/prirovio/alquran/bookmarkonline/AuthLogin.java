/*
 * Registers the signed-in user with the remote service. It builds a form with the user's email,
 * name and uid, fetches a refreshed Firebase ID token, and posts the form with that token as a
 * Bearer Authorization header. The listener gets an integer code: 15 for a missing user, a failed
 * token task, a network failure or a non-success status, 14 for a success body without an integer
 * result, and otherwise the server's result.
 */
package com.prirovio.alquran.bookmarkonline;

import android.content.Context;

import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AuthLogin {
    /**
     * Runs once the token task completes, and sends the request only if the task succeeded.
     */
    private void postLoginWithToken(Context c, RequestBody post, AuthLoginInterface listener, Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();

            // sent request to remote
            OkHttpClient client = HttpClientSingleton.getClient(c);

            // call
            Call call = client.newCall(new Request.Builder()
                    .url(MyConfigRemote.loginUrl)
                    .addHeader("Authorization", "Bearer " + idToken)
                    .post(post)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()
            );

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onLoginDone(15);// bad things
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 14 is set only after a success status, so it marks a body that is not JSON
                    // with an integer result.
                    int resultCode = 15;
                    if (response.isSuccessful() && response.body() != null) {
                        resultCode = 14;
                        try {
                            final String data = response.body().string();
                            JSONObject json = new JSONObject(data);
                            resultCode = json.getInt("result");
                        } catch (Exception ignored) {

                        }
                    }
                    listener.onLoginDone(resultCode);
                    response.close();
                }
            });
        } else {
            listener.onLoginDone(15);// bad things
        }
    }

    /**
     * The email is required and requireNonNull throws without it, but a missing display name is
     * sent as an empty string.
     */
    public void login(Context c, FirebaseUser user, AuthLoginInterface listener) {
        // do something
        if (user == null) {
            listener.onLoginDone(15);// bad things
            return;
        }

        // post data
        RequestBody post = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(user.getEmail()))
                .add("name", Objects.toString(user.getDisplayName(), ""))
                .add("uid", user.getUid())
                .add("app_id", "com.dana.alquran.bangla")
                .build();

        // Passing true makes Firebase refresh the token instead of returning a cached one.
        user.getIdToken(true)
                .addOnCompleteListener(task -> postLoginWithToken(c, post, listener, task))
                .addOnFailureListener(e -> listener.onLoginDone(15));
    }
}
