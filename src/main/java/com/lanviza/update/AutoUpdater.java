/*
 * Drives an optional update offer from start to end. parseUpdateInfo stores the offer, and
 * showUpdate then runs its checks and shows a yes or no dialog built by UpdateDialogs. The
 * dialog's buttons call back into this class, which launches AutoUpdateActivity with the offer as
 * extras, opens the download URL in a browser, or declines. Each outcome is reported through
 * AutoUpdateListener.onFinish with a STATUS code, and final outcomes first call resetState.
 * parseUpdateInfo must come before showUpdate, because parseFailed starts true and showUpdate does
 * nothing until a parse succeeds.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.ActivityUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ErrorLogger;
import com.lanviza.utils.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Auto update logics.
 *
 */
public class AutoUpdater implements UpdateDialogs.UpdateActionListener {

    /**
     * Codes passed to AutoUpdateListener.onFinish; each failure branch in showUpdate, each
     * listener callback and AutoUpdateCallback.onCompleted report one of them.
     */
    public static final int STATUS_NO_ACTIVITY = 0;
    public static final int STATUS_PARSE_FAILED = 1;
    public static final int STATUS_DECLINED = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_OTHER = 4;
    public static final int STATUS_MANIFEST_MISSING = 5;
    public static final int STATUS_PERMISSION_MISSING = 6;
    public static final int STATUS_NO_DOWNLOAD_URL = 7;

    private AlertDialog dialog;

    // later used as params for the native activity
    private String newVersion;
    private String upgradeUrl;
    private String appName;
    private String downloadUrl;

    /**
     * Starts true, so showUpdate returns without any callback until parseUpdateInfo succeeds;
     * resetState sets it back to true.
     */
    private boolean parseFailed = true;


    private final AutoUpdateListener callback;

    /**
     * Built by showUpdate and cleared by parseUpdateInfo, by resetState and by a failed parse, so
     * a starter never outlives its offer.
     */
    private DialogStarter dialogStarter;

    private interface DialogStarter {
        void start(Activity activity, boolean autoUpdatePolicy);
    }

    public interface AutoUpdateListener {
        void onFinish(int status);
        void onDismiss();
        void onRetry();
    }

    public AutoUpdater(AutoUpdateListener callback) {
        this.callback = callback;
    }

    public void parseUpdateInfo(JSONObject updateJson) {
        // A new offer is checked again by showUpdate.
        dialogStarter = null;
        try {
            // The three getString calls throw on a missing key, and fields assigned before the
            // failing one keep their new values. optString gives an empty string for a missing
            // downloadUrl, which showUpdate later reports as STATUS_NO_DOWNLOAD_URL instead of as
            // a parse failure.
            appName = updateJson.getString("appName");
            newVersion = updateJson.getString("newVersion");
            upgradeUrl = updateJson.getString("upgradeUrl");
            downloadUrl = updateJson.optString("downloadUrl");

            parseFailed = false;
        } catch (JSONException e) {
            parseFailed = true;
            Log.d(Constants.TAG, "Fail to update, can parse data", e);
            callback.onFinish(STATUS_PARSE_FAILED);
        }
    }

	public String getUpgradeUrl() {
		return upgradeUrl;
	}
	
    public void showUpdate(final Activity activity, final boolean autoUpdatePolicy) {

        // Once a starter exists, later calls for the same offer reuse it and skip every check
        // below, including permission and manifest checks. A null activity without the always
        // policy still ends below with STATUS_NO_ACTIVITY.
        if (dialogStarter != null && (activity != null || autoUpdatePolicy)) {
            dialogStarter.start(activity, autoUpdatePolicy);
            return;
        }

        // the dialog starter is only prepared when there is an activity to show it on
        if (activity != null) {
            // The starter builds the dialog against the activity passed to start.
            dialogStarter = new DialogStarter() {
                @Override
                public void start(Activity current, boolean isAutoUpdatePolicyAlways) {
                    // Under the always policy the starter returns before building a dialog, so no
                    // dialog is shown and dialog stays unchanged.
                    if (isAutoUpdatePolicyAlways) {
                        return;
                    }

                    dialog = UpdateDialogs.createUpdateDialog(current, newVersion, AutoUpdater.this);
                    // A finishing activity gets no dialog, although the built dialog is still
                    // stored, so isDialogShowing reports true. Errors thrown by show are logged
                    // and not passed on.
                    if (!current.isFinishing()) {
                        try {
                            dialog.show();
                        } catch (Throwable e) {
                            ErrorLogger.log("", e);
                        }
                    }
                }
            };
        }

        // A failed parse was already reported by parseUpdateInfo, so this path drops the starter
        // and returns without a second onFinish.
        if (parseFailed) {
            dialogStarter = null;
            return;
        }
        if (activity == null && !autoUpdatePolicy) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            resetState();
            callback.onFinish(STATUS_NO_ACTIVITY);
            return;
        }

        if (!PermissionUtils.canRequestInstallPackages(activity)) {
            Log.w(Constants.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. " +
                    "Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            resetState();
            callback.onFinish(STATUS_PERMISSION_MISSING);
            return;
        }
        if (!ActivityUtils.hasActivityFor(activity, AutoUpdateActivity.class)) {
            Log.w(Constants.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. " +
                    "Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            resetState();
            callback.onFinish(STATUS_MANIFEST_MISSING);
            return;
        }

        // No download URL
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(Constants.TAG, "Auto update download url is empty");
            resetState();
            callback.onFinish(STATUS_NO_DOWNLOAD_URL);
            return;
        }

        // Start showing dialog
        if (dialogStarter != null) {
            // The starter is null here when activity was null under the always policy, and then
            // nothing is shown and onFinish is not called.
            dialogStarter.start(activity, autoUpdatePolicy);
        }
    }


    /**
     * Dismisses the dialog without any
     * decision. A showing dialog keeps the offer, so isDialogShowing stays true and showUpdate
     * builds it again on the next activity; a dialog that is not showing is dropped.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }

        if (dialog.isShowing()) {
            DialogUtils.dismiss(dialog);
            return;
        }

        dialog = null;
    }

    public boolean isDialogShowing()
    {
        // Reports whether a dialog object is held, not Dialog.isShowing. The reference is cleared
        // by resetState, by a native or browser launch, and by dismissDialog on a dialog that is
        // not showing.
        return dialog != null;
    }

    private void resetState()
    {
        // downloadUrl is not cleared here; the next parseUpdateInfo overwrites it.
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        parseFailed = true;
        dialogStarter = null;
    }

    @Override
    public void onNativeUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity");
            resetState();
            callback.onFinish(STATUS_NO_ACTIVITY);
            return;
        }

        // The callback is set on AutoUpdateActivity before the activity starts, so it is in place
        // when the update runs.
        AutoUpdateActivity.setCallback(new AutoUpdateCallback(this, activity));

        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("downloadUrl", downloadUrl);
        // Offers started from this dialog are never marked mandatory.
        intent.putExtra("isUpgradeMandatory", false);

        activity.startActivity(intent);
        dialog = null;
    }

    @Override
    public void onBrowserUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity");
            resetState();
            callback.onFinish(STATUS_NO_ACTIVITY);
            return;
        }

        // The dialog reference is dropped only when the browser was opened. With a null URL, state
        // is kept and no onFinish is sent.
        if (openInBrowser(activity, downloadUrl)) {
            dialog = null;
        }
    }

    public static boolean openInBrowser(Activity activity, String downloadUrl) {
        if (downloadUrl == null) {
            Log.w(Constants.TAG, "Cannot download auto update from browser due to missing download url.");
            return false;
        }

        Uri uri = Uri.parse(downloadUrl)
                .buildUpon()
                 .build();

        // startActivity throws ActivityNotFoundException when no installed app can view the URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        return true;
    }

    @Override
    public void onDecline() {
        resetState();
        callback.onFinish(STATUS_DECLINED);
    }

    /**
     * Weak references keep this callback from holding the updater or the activity alive. Each
     * method does nothing once the updater has been collected.
     */
    private static class AutoUpdateCallback implements AutoUpdateActivity.AutoUpdateActivityCallback {

        WeakReference<AutoUpdater> updater;
        WeakReference<Activity> activityRef;

        public AutoUpdateCallback(AutoUpdater updater, Activity activity) {
            this.updater = new WeakReference<AutoUpdater>(updater);
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onCompleted() {
            if (updater.get() == null) {
                return;
            }
            // State is reset before onFinish, so a listener that starts a new offer from onFinish
            // begins from a clean state.
            updater.get().resetState();
            updater.get().callback.onFinish(STATUS_COMPLETED);
        }

        @Override
        public void onDismissed() {
            if (updater.get() == null) {
                return;
            }
            // Dismissal and retry forward to the listener without resetting state, so the offer
            // stays available.
            updater.get().callback.onDismiss();
        }

        @Override
        public void onRetry() {
            if (updater.get() == null) {
                return;
            }
            updater.get().callback.onRetry();
        }

        @Override
        public void onCancel() {
            if (updater.get() == null || activityRef.get() == null) {
                return;
            }
            // Cancelling the native update falls back to the browser, using the activity captured
            // when the update started.
            updater.get().onBrowserUpdate(activityRef.get());
        }
    }
}
