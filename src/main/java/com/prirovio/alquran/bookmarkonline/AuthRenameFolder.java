/*
 * Asks the remote service to rename one folder, identified by its online id, for the signed-in
 * user. The listener gets a three-element list: the result code as a string, the folder id as a
 * string and the new name, so the caller knows which folder and name the code refers to. The code
 * is 15 for a missing user, a network failure or a non-success status, 14 when a success body has
 * no readable result, and otherwise the server's result string.
 */
package com.prirovio.alquran.bookmarkonline;

import android.content.Context;

import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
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

public class AuthRenameFolder {

    /**
     * folderNameNew is sent unchanged in foldername_new and echoed back unchanged. The user must
     * have an email, or requireNonNull throws before any request is built.
     */
    public void renameFolder(Context c, FirebaseUser user, int folderIdOnline, String folderNameNew, AuthRenameFolderInterface listener) {

        if (user == null) {
            ArrayList dataArray = new ArrayList();
            dataArray.add("15");// bad things
            dataArray.add(folderIdOnline+"");
            dataArray.add(folderNameNew);
            listener.onRenameFolderDone(dataArray);
            return;
        }

        String uuid = user.getUid();
        // post data
        RequestBody post = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(user.getEmail()))
                .add("uid", uuid)
                .add("app_id", "com.dana.alquran.bangla")
                .add("id_online", String.valueOf(folderIdOnline))
                .add("foldername_new", folderNameNew)
                .build();

        // sent request to remote
        OkHttpClient client = HttpClientSingleton.getClient(c);

        // call
        Call call = client.newCall(new Request.Builder()
                .url(MyConfigRemote.renameFolderUrl)
                .post(post)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
        );

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ArrayList dataArray = new ArrayList();
                dataArray.add("15");// bad things
                dataArray.add(folderIdOnline+"");
                dataArray.add(folderNameNew);
                listener.onRenameFolderDone(dataArray);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Kept as a string because org.json's getString returns the server's result as
                // text even when it is a JSON number, so the list holds only strings. 14 survives
                // only when a success body fails to parse.
                String resultCode = "14";// return as string
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        final String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        resultCode = json.getString("result");
                    } catch (Exception ignored) {
                        // json error
                    }
                } else {
                    resultCode = "15";// bad response
                }
                // get the response
                ArrayList dataArray = new ArrayList();
                dataArray.add(resultCode);
                dataArray.add(folderIdOnline+"");
                dataArray.add(folderNameNew);
                // actually do something
                listener.onRenameFolderDone(dataArray);
                response.close();
            }
        });
    }
}
