package com.lanviza.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanviza.Constants;

public class PermissionUtils {

	/**
	 * @return true if we have the permission, or if the device SDK is lower than 23. false otherwise.
	 */
	public static boolean hasWriteExternalStoragePermission(Activity activity) {
		// Check if device version >= "API 23"
		if ( (android.os.Build.VERSION.SDK_INT > 22) ) {
			// Check if user has already granted us the permission to write to external storage
			if ( activity.checkCallingOrSelfPermission( "android.permission.WRITE_EXTERNAL_STORAGE" ) == PackageManager.PERMISSION_GRANTED ) {
				return true;
			} else {
				Log.d(Constants.TAG, "no write_external_storage");
			}
			return false;
		} else {
			// No need to ask for permission on older devices
			return true;
		}
	}

	/**
	 * Up to API 25 no special permission is needed. From API 26 this checks only that the manifest
	 * requests the permission.
	 */
	public static boolean canRequestInstallPackages(Activity activity) {
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
	        return true;
        }
	    return ActivityUtils.hasPermission( activity, "android.permission.REQUEST_INSTALL_PACKAGES" );
    }
}
