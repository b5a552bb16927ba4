/*
 * Asks the remote service to delete one bookmark item for the signed-in user and reports an
 * integer code to the listener. The item's online id and its folder's online id are both posted,
 * along with the user's email and uid. The code is 15 for a missing user, a network failure or a
 * non-success status, 14 when a success body lacks a readable integer result, and otherwise the
 * server's result.
 */
package com.prirovio.alquran.bookmarkonline;

import android.content.Context;

import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.google.firebase.auth.FirebaseUser;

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

public class AuthDeleteItem {
    /**
     * Both ids are server-side ids, sent as text in id_online and folder_id_online. The user must
     * have an email, since requireNonNull throws before any request is built.
     */
    public void deleteItem(Context c, FirebaseUser user, int itemIdOnline, int folderIdOnline, AuthDeleteItemInterface listener) {
        if (user == null) {
            listener.onDeleteItemDone(15);// bad things
            return;
        }

        String uuid = user.getUid();
        // post data
        RequestBody post = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(user.getEmail()))
                .add("uid", uuid)
                .add("app_id", "com.dana.alquran.bangla")
                .add("id_online", String.valueOf(itemIdOnline))
                .add("folder_id_online", String.valueOf(folderIdOnline))
                .build();

        // sent request to remote
        OkHttpClient client = HttpClientSingleton.getClient(c);

        // call
        Call call = client.newCall(new Request.Builder()
                .url(MyConfigRemote.deleteItemUrl)
                .post(post)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
        );

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                 listener.onDeleteItemDone(15);// bad things
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 15 stays only when the status or the body fails; a parsing error leaves 14 in
                // place.
                int resultCode = 15;
                if (response.isSuccessful() && response.body() != null) {
                    resultCode = 14;
                    try {
                        final String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        resultCode = json.getInt("result");
                    } catch (Exception ignored) {
                        // json error
                    }
                }
                listener.onDeleteItemDone(resultCode);
                response.close();
            }
        });
    }
}
