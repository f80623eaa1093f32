package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.update.UpdateDialogs;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.Keys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version of the app that AutoUpdater offers and starts the package installer.
 * The callback hears: onRetry when a download starts (the first one too), onDismissed when the
 * download completed, onCompleted when the installer was started, onCancel when the user gave up
 * after a failed download (AutoUpdater then opens the download URL in the browser).
 */
public class AutoUpdateActivity extends Activity {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Static, so it is shared by every instance and survives recreation. Each use copies it to a
     * local first, so a setCallback between the null check and the call cannot null it.
     */
    private static AutoUpdateActivityCallback callback;

    public interface AutoUpdateActivityCallback {
        void onCompleted();
        void onDismissed();
        void onRetry();
        void onCancel();
    }

    public static void setCallback(AutoUpdateActivityCallback activityCallback) {
        callback = activityCallback;
    }

    private String appName;
    private String newVersion;
    private String downloadUrl;
    private boolean isUpgradeMandatory;

    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    private Download download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        appName = intent.getStringExtra(Keys.appNameKey);
        newVersion = intent.getStringExtra(Keys.newVersionKey);
        downloadUrl = intent.getStringExtra(Keys.downloadUrlKey);
        // A missing or empty download URL falls back to the upgrade URL.
        if (TextUtils.isEmpty(downloadUrl)) {
            downloadUrl = intent.getStringExtra(Keys.upgradeUrlKey);
        }
        isUpgradeMandatory = intent.getBooleanExtra(Keys.isUpgradeMandatoryKey, false);

        // A mandatory update waits for Install before downloading; any other update downloads at
        // once.
        if (isUpgradeMandatory) {
            showMandatoryDialog();
        } else {
            startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling also sets download to null, so results the old thread already posted are
        // dropped.
        stopDownload();
        DialogUtils.dismiss(dialog);
        DialogUtils.dismiss(progressDialog);
        super.onDestroy();
    }

    private void showMandatoryDialog() {
        dialog = UpdateDialogs.createMandatoryDialog(this, new UpdateDialogs.MandatoryUpdateListener() {
            @Override
            public void onInstall() {
                startDownload();
            }

            @Override
            public void onExit() {
                // finishAffinity also closes the activities below this one in the task that share
                // its affinity.
                finish();
                finishAffinity();
            }
        });
        dialog.show();
    }

    private void startDownload() {
        // Cancels any earlier download first, so a retry never leaves two threads writing the same
        // file.
        stopDownload();
        AutoUpdateActivityCallback cb = callback;
        if (cb != null) {
            cb.onRetry();
        }

        progressDialog = UpdateDialogs.createProgressDialog(this, appName, newVersion, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up so the dialog does not close by itself.
                // Cancel runs only on up, so one press cancels once.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onDownloadCancelled();
                }
                return true;
            }
        });
        progressDialog.show();

        download = new Download(downloadUrl, new File(getDownloadDir(), apkName()));
        download.start();
    }

    private void stopDownload() {
        if (download != null) {
            download.cancel();
            download = null;
        }
    }

    /**
     * Back key during the download: a mandatory update asks again, any other just closes.
     */
    private void onDownloadCancelled() {
        Log.d(Constants.TAG, "Auto update download cancelled");
        stopDownload();
        DialogUtils.dismiss(progressDialog);
        if (isUpgradeMandatory) {
            showMandatoryDialog();
        } else {
            finish();
        }
    }

    private void onProgress(Download source, int doneKb, int totalKb) {
        // Identity check: posts from a cancelled or replaced download are ignored.
        if (source != download || progressDialog == null) {
            return;
        }
        // An unknown length gives getContentLengthLong() -1, and -1 / 1024 is 0, so the bar stays
        // indeterminate. A file under 1 KB gives 0 as well.
        if (totalKb > 0) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(totalKb);
        }
        progressDialog.setProgress(doneKb);
    }

    private void onDownloaded(Download source, File apk) {
        if (source != download || isFinishing()) {
            return;
        }
        // Cleared first so the stopDownload in onDestroy does not cancel a finished thread.
        download = null;
        DialogUtils.dismiss(progressDialog);

        AutoUpdateActivityCallback cb = callback;
        if (cb != null) {
            cb.onDismissed();
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(install);
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            Log.w(Constants.TAG, "Could not start the package installer", e);
        }

        cb = callback;
        if (cb != null) {
            cb.onCompleted();
        }
        finish();
    }

    private void onDownloadFailed(Download source, Throwable error) {
        // Failures that arrive after the activity started finishing are ignored.
        if (source != download || isFinishing()) {
            return;
        }
        download = null;
        Log.w(Constants.TAG, "Auto update download failed", error);
        DialogUtils.dismiss(progressDialog);

        // Not cancelable, so the user must choose Retry or Cancel. Cancel lets the callback open
        // the URL in the browser.
        dialog = DialogUtils.createAlertBuilder(this)
                .setMessage(Keys.encodedAM)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        startDownload();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AutoUpdateActivityCallback cb = callback;
                        if (cb != null) {
                            cb.onCancel();
                        }
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    private File getDownloadDir() {
        // The external cache dir is null when shared storage is unavailable; the internal cache is
        // used then.
        File dir = getExternalCacheDir();
        return dir != null ? dir : getCacheDir();
    }

    /**
     * "<appName>-<newVersion>.apk" with every character outside [A-Za-z0-9._-] replaced.
     */
    private String apkName() {
        String name = (appName == null ? "update" : appName) + "-" + (newVersion == null ? "new" : newVersion);
        // appName "My App" and newVersion "2.1 (3)" give "My_App-2.1__3_.apk".
        return name.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
    }

    /**
     * One download on its own thread; results are posted to the main thread and ignored once it
     * is no longer the activity's current download.
     */
    private class Download extends Thread {
        private final String url;
        private final File target;
        /**
         * Both fields are volatile because cancel runs on the main thread while run reads them on
         * the download thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(String url, File target) {
            super("lanviza-update-download");
            this.url = url;
            this.target = target;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting makes a blocked read fail, so the thread ends in its catch instead
                // of waiting for data.
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                fetch();
                // A cancelled download posts nothing, not even a failure.
                if (!cancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDownloaded(Download.this, target);
                        }
                    });
                }
            } catch (final Throwable e) {
                // Any failure, cancel included, deletes the partial file.
                target.delete();
                if (!cancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadFailed(Download.this, e);
                        }
                    });
                }
            }
        }

        private void fetch() throws IOException {
            if (TextUtils.isEmpty(url)) {
                throw new IOException("No download url");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                // HttpURLConnection does not follow redirects that switch between http and https;
                // such an answer is not 2xx and fails below.
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Download answered HTTP " + code);
                }

                // 5,300,000 bytes gives 5175 KB; the integer division drops the remainder.
                final int totalKb = (int) (c.getContentLengthLong() / 1024);
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long done = 0;
                    int lastKb = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after each read, so at most one more buffer is read after
                        // cancel, and it is never written.
                        if (cancelled) {
                            throw new IOException("Download cancelled");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        final int doneKb = (int) (done / 1024);
                        // A post goes out only when the whole-KB count changes, about one per 16
                        // KB read, not one per byte.
                        if (doneKb != lastKb) {
                            lastKb = doneKb;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onProgress(Download.this, doneKb, totalKb);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // The connection is cleared, so a later cancel does not disconnect a finished
                // connection.
                c.disconnect();
                connection = null;
            }
        }
    }
}
