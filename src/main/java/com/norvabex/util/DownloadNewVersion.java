/*
 * Runs as an AsyncTask. onPreExecute shows a progress dialog on the main thread. doInBackground
 * streams the URL's body into one fixed file under the app's external files folder, publishing
 * whole percentages as it goes. onPostExecute closes the dialog and then either toasts the error
 * or starts the installer. The error field is written on the worker thread and read only in
 * onPostExecute, after the worker has returned, and only the first URL passed to execute is used.
 */
package com.norvabex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's latest APK from the given address into the app's files
 * (Download/APK/Telcorp_Latest_App.apk), showing its progress, then hands it to the package installer.
 */
public class DownloadNewVersion extends AsyncTask<String, Integer, File> {

    static final String APK_PATH = "Download/APK/Telcorp_Latest_App.apk";
    /**
     * Must match a FileProvider authority declared for the app, or getUriForFile throws.
     */
    static final String FILE_PROVIDER_AUTHORITY = "com.github.mikephil.charting.provider";

    private final Activity activity;
    private ProgressDialog progressDialog;
    private String error;

    public DownloadNewVersion(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Downloading the latest version...");
    }

    @Override
    protected File doInBackground(String... urls) {
        // Each download overwrites the same file.
        File apk = new File(activity.getExternalFilesDir(null), APK_PATH);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // Any status other than 200 ends the task with no file, and the code becomes the
                // error text.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode();
                    return null;
                }
                // This is -1 when the server sends no length, and progress is then not published.
                int length = connection.getContentLength();
                apk.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    // read returns -1 at the end of the stream, and the loop also stops on 0.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        total += n;
                        // For example, 4096 of 8192 bytes gives 50. total is a long, so total *
                        // 100 can't overflow for files over about 21 MB.
                        if (length > 0) publishProgress((int) (total * 100 / length));
                    }
                }
            } finally {
                // Runs on every path out of the inner try, including the non-200 return.
                connection.disconnect();
            }
            return apk;
        } catch (IOException e) {
            // The exception's text becomes the toast message.
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        ProgressDialogUtil.updateProgressDialog(progressDialog, "Downloading the latest version... " + percent[0] + "%");
    }

    @Override
    protected void onPostExecute(File apk) {
        // The dialog is closed first, so it is gone on both the failure and the success path.
        ProgressDialogUtil.stopProgressDialog(progressDialog);
        if (apk == null) {
            MyToast.makeMyToast(activity, "Download failed: " + error, Toast.LENGTH_LONG);
            return;
        }
        Uri apkUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(install);
    }
}
