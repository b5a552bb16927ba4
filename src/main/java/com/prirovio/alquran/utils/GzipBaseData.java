/*
 * Unpacks gzip data stored as assets whose names end in ".jpg" into the app's base data folder,
 * writing each one under its name minus the extension. extractWithProgress shows a non-cancelable
 * spinner, runs the extraction on one shared background thread, then dismisses the dialog and runs
 * onFinish on the main thread. onFinish runs whether or not the extraction succeeded.
 */
package com.prirovio.alquran.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prirovio.alquran.ActivityHome;
import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class GzipBaseData {
    /**
     * A single thread runs extractions one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts completion work back to the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    //Mengekstrak semua *.jpg assets
    private static boolean extractAssets(Context context) {
        try {
            String[] assetFiles = context.getAssets().list("");
            // list("") lists the asset root; a null result counts as failure.
            if (assetFiles == null) return false;

            File dataDir = App.getBaseDataDir(context);
            if (!dataDir.exists() && !dataDir.mkdirs()) return false;

            for (String file : assetFiles) {
                if (file.endsWith(".jpg")) {
                    // Strips the last extension, so "012.jpg" is written as "012".
                    String outputName = file.substring(0, file.lastIndexOf('.')); //ini buat *.jpg
                    File outFile = new File(dataDir, outputName);
                    if (!GzipBaseData.decompressAssets(context, new String[]{file}, outFile)) {
                        // Stops at the first failed file; files already written stay in place.
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void extractWithProgress(Context context, boolean isLight, final Runnable onFinish) {
        // Created and shown on the calling thread, so call this from the main thread.
        final ProgressDialog pd = new ProgressDialog(
                context, isLight ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
        pd.setCancelable(false);
        pd.setMessage(context.getResources().getString(R.string.msg_extract_data));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();

        executor.submit(() -> {
            boolean success = extractAssets(context);
            mainHandler.post(() -> {
                // The cast requires context to be an ActivityHome; a finishing activity's dialog
                // is left alone, and dismiss errors are swallowed so onFinish still runs.
                if (!((ActivityHome) context).isFinishing()) {
                    try {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (onFinish != null) onFinish.run();
            });
            return success;
        });
    }


    /**
     * Method for decompressing files from ASSETS folder.
     */
    private static boolean decompressAssets(Context context, String[] compressedFiles, File outputFile) {
        try {
            // Create a list of InputStreams from the .gzip files
            List<InputStream> inputStreams = new ArrayList<>();
            for (String fileName : compressedFiles) {
                InputStream is = context.getAssets().open(fileName);
                inputStreams.add(is);
            }

            // Create a SequenceInputStream from the list for seamless stream handling
            Enumeration<InputStream> e = Collections.enumeration(inputStreams);
            // SequenceInputStream joins the parts into one stream, so several files could be read
            // as one gzip; the caller here passes exactly one part.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new SequenceInputStream(e));

            // Output the decompressed data to the specified file
            OutputStream outputStream = new FileOutputStream(outputFile);

            // Read and decompress data into the output file
            byte[] buffer = new byte[2048];
            int len;
            // read returns -1 at the end of the data, which ends the loop.
            while ((len = gzipInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            // Close streams
            outputStream.flush();
            outputStream.close();

            gzipInputStream.close();
            // No need to close individual InputStreams here explicitly,
            // as closing gzipInputStream will close the SequenceInputStream and, in turn, the underlying InputStreams.
            return true;
        } catch (IOException ex) {
            if (outputFile.exists()) {
                // A partly written output is deleted so a failed file does not remain.
                outputFile.delete();
            }
            return false;
        } catch (Exception ex) {
            if (outputFile.exists()) {
                outputFile.delete(); // Clean up if there's an error
            }
            return false;
        }
    }

}
