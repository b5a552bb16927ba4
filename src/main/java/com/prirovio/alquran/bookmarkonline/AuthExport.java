/*
 * Uploads the local bookmarks and reading history to the remote service and reports a result code.
 * It reads every folder with its items through QueryBookmark and up to 100 history rows, oldest
 * first, through QueryLastRead. Gson turns each list into a JSON array string, and both are posted
 * with the user's identity. When the server answers 0, it clears the cloudNeedChange flag in the
 * remote_config_by_dev preferences, the same flag AuthImport checks before it will download.
 */
package com.prirovio.alquran.bookmarkonline;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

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

public class AuthExport {
    /**
     * noticeOnSuccess turns a 0 result into 90 for the listener, after the flag has already been
     * cleared. onBackground silences every listener call, failures included. The user must have an
     * email and a display name; requireNonNull throws for either, after both databases have been
     * read.
     */
    public void exportData(Context c, FirebaseUser user, boolean noticeOnSuccess, boolean onBackground, AuthExportInterface listener) {
        if (c == null || user == null) {
            if (!onBackground) {
                listener.onExportDone(15);// bad otherwise
            }
            return;
        }

        // SETUP
        SharedPreferences sharedPref = c.getSharedPreferences(
                "remote_config_by_dev",
                Context.MODE_PRIVATE);

        // start
        QueryBookmark bm = new QueryBookmark(c);
        // define with gson builder
        String bookmarkJson;
        // Ambil list dari query
        ArrayList folders = bm.listAllFoldersWithItems();
        // An empty folder list, or any serialization error, sends the text {} in place of an
        // array.
        if (!folders.isEmpty()) {
            try {
                Gson gson = new GsonBuilder().create();
                JsonArray jArray = gson.toJsonTree(folders).getAsJsonArray();
                bookmarkJson = jArray.toString();
            } catch (JsonIOException e) {
                bookmarkJson = "{}";
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                bookmarkJson = "{}";
                e.printStackTrace();
            } catch (JsonParseException e) {
                bookmarkJson = "{}";
                e.printStackTrace();
            } catch (Exception e) {
                bookmarkJson = "{}";
                e.printStackTrace();
            }
        } else {
            // default
            bookmarkJson = "{}";
        }

        // last read
        QueryLastRead lr = new QueryLastRead(c);
        // define with gson builder
        String lastReadJson;
        // Ambil list terurut dari query
        ArrayList lastRead = lr.getLastReadsAscending();
        // The same fallback applies to history: no rows or a Gson error sends {}. Because the rows
        // go oldest first, importLastRead later inserts them in time order.
        if (!lastRead.isEmpty()) {
            try {
                Gson gson = new GsonBuilder().create();
                JsonArray jArray = gson.toJsonTree(lastRead).getAsJsonArray();
                lastReadJson = jArray.toString();
            } catch (JsonIOException e) {
                lastReadJson = "{}";
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                lastReadJson = "{}";
                e.printStackTrace();
            } catch (JsonParseException e) {
                lastReadJson = "{}";
                e.printStackTrace();
            } catch (Exception e) {
                lastReadJson = "{}";
                e.printStackTrace();
            }
        } else {
            // default
            lastReadJson = "{}";
        }

        // setup as editor
        final SharedPreferences.Editor editor = sharedPref.edit();

        String uuid = user.getUid();
        // post data
        RequestBody post = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(user.getEmail()))
                .add("name", Objects.requireNonNull(user.getDisplayName()))
                .add("uid", uuid)
                .add("app_id", "com.dana.alquran.bangla")
                .add("bookmark", bookmarkJson)
                .add("lastread", lastReadJson)
                .build();

        // start
        // sent request to remote
        OkHttpClient client = HttpClientSingleton.getClient(c);

        // call
        Call call = client.newCall(new Request.Builder()
                .url(MyConfigRemote.exportUrl)
                .post(post)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
        );

        // The callback runs on OkHttp's background thread, so neither the listener nor the
        // preference write here runs on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!onBackground) {
                    listener.onExportDone(15);// bad things
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int resultCode = 15;
                if (response.isSuccessful() && response.body() != null) {
                    // 14 marks a success status whose body is not JSON with an integer result, and
                    // it leaves the flag set.
                    resultCode = 14;
                    try {
                        final String data = response.body().string();
                        JSONObject json = new JSONObject(data);
                        resultCode = json.getInt("result");
                        // Only the exact value 0 clears the flag. apply writes it asynchronously,
                        // so the update does not block this thread.
                        if (resultCode == 0) {
                            // tell system that cloud data is ok
                            editor.putBoolean("cloudNeedChange", false);
                            editor.apply();
                        }
                    } catch (Exception ignored) {
                        // do nothing
                    }
                }

                // The flag is cleared above whether or not the listener is told, so a background
                // export can still re-enable importing.
                if (!onBackground) {
                    if (noticeOnSuccess && resultCode == 0) {
                        resultCode = 90;
                    }
                    listener.onExportDone(resultCode);
                }
                response.close();
            }
        });
    }
}
