/*
 * Runs as an AsyncTask: onPreExecute shows the non-cancelable dialog on the UI thread,
 * doInBackground moves the source folder's top-level regular files on a worker thread and
 * publishes a count after each file, and onPostExecute writes the two preferences and dismisses
 * the dialog. The dialog is touched only from the UI-thread callbacks.
 */
package com.prirovio.alquran.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves the recitation files an older version kept in "QuranMurottal" into the audio folder,
 * with a progress dialog; then records the new folder ("mp3Directory") and that the move is
 * done ("haveMigrationAudioAndroidR").
 */
public class MoveFilesMigration extends AsyncTask<Void, Integer, Integer> {

    private final Context context;
    private final String sourcePath;
    private final String destinationDir;
    private final ProgressDialog dialog;

    /**
     * isLight chooses between the light and dark progress styles; the dialog is built here so that
     * it exists before onPreExecute shows it.
     */
    public MoveFilesMigration(Context context, String sourcePath, String destinationDir, boolean isLight) {
        this.context = context;
        this.sourcePath = sourcePath;
        this.destinationDir = destinationDir;
        dialog = new ProgressDialog(context, isLight ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
        dialog.setMessage(context.getString(R.string.msg_migrate_audio));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        File[] files = new File(sourcePath).listFiles();
        // A missing or unreadable source gives no listing, so the task returns 0; onPostExecute
        // still records the migration as done.
        if (files == null) return 0;
        new File(destinationDir).mkdirs();
        int moved = 0;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // The target path is destinationDir and the file name joined with nothing between
            // them, so destinationDir needs a trailing separator; subfolders are skipped but still
            // count toward progress.
            if (f.isFile() && move(f, new File(destinationDir + f.getName()))) moved++;
            publishProgress(i + 1, files.length);
        }
        // File.delete removes a directory only when it is empty, so any file left behind keeps the
        // old folder.
        new File(sourcePath).delete();
        return moved;
    }

    private static boolean move(File from, File to) {
        // A rename is tried first; when it fails, for example across storage volumes, the bytes
        // are copied and success then depends on deleting the source.
        if (from.renameTo(to)) return true;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            return false;
        }
        return from.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values arrive as (done, total): the third of ten files gives max 10 and progress 3.
        dialog.setMax(values[1]);
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer moved) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mp3Directory", App.getMp3DirectoryPath(context))
                .putBoolean("haveMigrationAudioAndroidR", true)
                .apply();
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
