/*
 * Downloads the user's bookmarks and reading history from the remote service and writes them into
 * the local tables through QueryBookmark and QueryLastRead. The listener receives a two-element
 * list of strings: a result code and the position passed in, so the caller can match the answer to
 * its request. While the cloudNeedChange preference is true, the download is refused with 403 and
 * no network call is made. AuthExport clears that flag after a 0 result.
 */
package com.prirovio.alquran.bookmarkonline;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthImport {

    /**
     * importToFolder and importToLastRead choose which parts of the download are written, and the
     * other part is left untouched. position is only echoed back as text. The user must have an
     * email, or requireNonNull throws.
     */
    public void importData(Context c, FirebaseUser user, QueryBookmark bm, QueryLastRead lr, boolean importToFolder, boolean importToLastRead, int position, AuthImportInterface listener) {
        String posStr = String.valueOf(position);
        final ArrayList failure = new ArrayList();
        if (c == null || user == null || bm == null || lr == null) {
            // bad things
            failure.add("15");
            failure.add(posStr);
            listener.onImportDone(failure);
            return;
        }

        // SETUP
        SharedPreferences sharedPref = c.getSharedPreferences(
                "remote_config_by_dev",
                Context.MODE_PRIVATE);
        // check if cloud need change first
        boolean cloudNeedChange = sharedPref.getBoolean("cloudNeedChange", false);
        // Checked before the request is built, so no network traffic happens while the flag is
        // set.
        if (cloudNeedChange) {
            // stop import
            failure.add("403");
            failure.add(posStr);
            listener.onImportDone(failure);
            return;
        }

        String uuid = user.getUid();
        // post data
        RequestBody post = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(user.getEmail()))
                .add("uid", uuid)
                .build();

        // sent import request to remote
        OkHttpClient client = HttpClientSingleton.getClient(c);

        // call
        Call call = client.newCall(new Request.Builder()
                .url(MyConfigRemote.importUrl)
                .post(post)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
        );

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure.add("15");// bad things
                failure.add(posStr);
                listener.onImportDone(failure);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stays 14 when a success body fails to parse or an import throws, and becomes 15
                // for a non-success status.
                String resultCode;
                if (response.isSuccessful() && response.body() != null) {
                    resultCode = "14";
                    try {
                        final String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        String result = json.getString("result");
                        // if success
                        if (result.equals("0")) {
                            JSONObject dataObject = json.getJSONObject("datas");
                            if (importToFolder) {
                                // import folder
                                JSONArray arrFolder = dataObject.getJSONArray("folder");
                                // An empty folder array leaves result at the server's 0 and the
                                // local folders as they are; otherwise importFromJson's return
                                // value replaces it.
                                if (arrFolder.length() > 0) {
                                    // run import method
                                    result = bm.importFromJson(arrFolder);
                                }
                            }
                            if (importToLastRead) {
                                // import lastread
                                JSONArray arrLastRead = dataObject.getJSONArray("lastread");
                                if (arrLastRead.length() > 0) {
                                    // run import method; a folder import failure code is kept
                                    String lastReadResult = lr.importLastRead(arrLastRead);
                                    // Example: if the folders give 14 and the history gives 0, the
                                    // caller sees 14. If the folders give 0 and the history gives
                                    // 14, the caller also sees 14. With importToFolder false,
                                    // result is still the server's 0, so the history result is
                                    // used.
                                    if (result.equals("0")) result = lastReadResult;
                                }
                            }
                        }// end of result success
                        // only taken when the whole response was handled
                        resultCode = result;
                    } catch (JSONException e) {
                        // json error
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    resultCode = "15";// bad response
                }
                // get the response
                ArrayList<String> dataArray = new ArrayList<>();
                dataArray.add(resultCode);
                dataArray.add(posStr);
                // actually do something
                listener.onImportDone(dataArray);
                response.close();
            }
        });
    }
}
