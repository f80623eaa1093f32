/*
 * Static factories for the update dialogs: a download progress dialog, the yes or no dialog for an
 * optional update, and a mandatory-update dialog. Each method only creates its dialog, and callers
 * must show it. The buttons route to UpdateActionListener or MandatoryUpdateListener, and
 * AutoUpdater implements the first.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

public class UpdateDialogs {

    public static ProgressDialog createProgressDialog(Context context, String appName, String newVersion, DialogInterface.OnKeyListener cancelListener) {
        String msg = "Downloading " + appName + " " + newVersion;
        ProgressDialog progressDialog = DialogUtils.createProgressDialog(context);
        // Not cancelable, so the back key and outside touches do not close it. Key presses still
        // reach cancelListener, which decides what back does.
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please wait!");
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate with a maximum of zero, so the bar animates until a caller sets real
        // progress and a maximum.
        progressDialog.setIndeterminate(true);
        progressDialog.setOnKeyListener(cancelListener);
        // The KB format applies only on ICE_CREAM_SANDWICH and later; older versions keep the
        // default number text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        return progressDialog;
    }

    public static AlertDialog createUpdateDialog(Activity activity, String newVersion, UpdateActionListener listener) {
        String msg = "Would you like to download and install version \"" + newVersion + "\" ?";
        return DialogUtils.createAlertBuilder(activity)
                .setTitle("New version is available!")
                .setMessage(msg)
                .setCancelable(false)
				.setIcon(android.R.drawable.ic_popup_sync) 
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With install permission, "Yes" tries the native update and falls back to
						// the browser when AutoUpdateActivity cannot be launched. Without the
						// permission it goes straight to the browser.
						if (PermissionUtils.canRequestInstallPackages(activity)) {
							try {
								listener.onNativeUpdate(activity);
							} catch (ActivityNotFoundException e) {
								Log.w(Constants.TAG, "Native activity couldn't launch for auto update. Falling back to browser.");
								listener.onBrowserUpdate(activity);
							}
						} else {
							listener.onBrowserUpdate(activity);
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// In AutoUpdater, decline resets state and reports STATUS_DECLINED.
						listener.onDecline();
					}
				}).create();
    }
	
	
	/**
	 * The dialog is not cancelable and its key listener consumes the back key by returning true,
	 * so only Install and Exit App close it. Other keys return false and get their normal
	 * handling.
	 */
	public static AlertDialog createMandatoryDialog(Activity activity, final MandatoryUpdateListener listener) {

		return DialogUtils.createAlertBuilder(activity)
				.setTitle("Update required!")
				.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
				.setCancelable(false)
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onInstall();
					}
				})
				.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onExit();
					}
				})
				.setIcon(android.R.drawable.ic_popup_sync)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				})
				.setOnCancelListener(null).create();    
	}

    /**
     * Receives the choice made in the optional-update dialog; each method gets the activity the
     * dialog was built for.
     */
    public interface UpdateActionListener {
        void onNativeUpdate(Activity activity);
        void onBrowserUpdate(Activity activity);
        void onDecline();
    }

	/**
	 * Receives the choice made in the mandatory-update dialog, which offers no decline.
	 */
	public interface MandatoryUpdateListener {	
		void onInstall();
		void onExit();
	}

}
