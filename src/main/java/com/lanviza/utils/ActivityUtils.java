/*
 * Wraps PackageManager lookups about the app's own package (installer, version, requested
 * permissions, signing certificate hash, icon, activities) and about other packages by name. Most
 * methods catch failures and return a fallback such as null, 0 or an empty list instead of
 * throwing. getPackageName supplies the package for the self-queries, which call getPackageInfo
 * with the flags each needs. hasPermission builds on getRequestedPermissions, so it answers from
 * the manifest's requests, not from what was granted.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class responsible for more complicated queries against the Android API
 */
public class ActivityUtils {

	@TargetApi(5)
	public static String getInstallerPackageName(Context context) {
		// Stays null when the lookup throws; the Throwable catch also swallows errors, not only
		// exceptions.
		String installerPackage = null;

		try {
			installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Throwable t) { }

		return installerPackage;
	}

	public static int getVersionCode(Context context) {
		// 0 is the fallback when package info can't be read, so callers get 0 for "unknown".
		int versionCode = 0;

		try {
			versionCode = context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
		} catch (Throwable t) { }

		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = null;

		try {
			versionName = context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
		} catch (Throwable t) { }

		return versionName;
	}

	/**
	 * Lists the permissions this package requests in its manifest, whether or not they have been
	 * granted. A manifest requesting none gives an empty list.
	 */
	public static List<String> getRequestedPermissions(Context context) {
		// Starting with an empty array means a failed lookup also ends in an empty list.
		String[] permissions = new String[0];
		try {
			permissions = context.getPackageManager().getPackageInfo(getPackageName(context), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (Throwable t) { }

		// requestedPermissions is null when the manifest requests none, hence the substitute.
		// Arrays.asList gives a fixed-size list, so callers can't add to or remove from it.
		return Arrays.asList(permissions != null ? permissions : new String[0]);
	}

	public static String getPackageName(Context context) {
		// Going through the application context gives the same name whichever activity or service
		// context is passed.
		return context.getApplicationContext().getPackageName();
	}

	public static String getSignatureHash(Context context) {
		try {
			PackageManager pm = context.getPackageManager();

			// GET_SIGNATURES is needed or the signatures field is not filled in.
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(context), PackageManager.GET_SIGNATURES);

			Signature[] signatures = packageInfo.signatures;
			// Only the first signature is hashed, and with none the method falls through to null.
			// A 20-byte digest becomes 40 hex digits and 59 characters with colons.
			if (signatures.length > 0) {
				byte[] cert = signatures[0].toByteArray();
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(cert);

				return StringUtils.toHexWithColons(md.digest());
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return null;
	}

	public static String getAppLabel(PackageManager pm, String packageName) {
		String label = null;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			// getApplicationLabel returns a CharSequence, turned into a String here; any failure
			// leaves null.
			label = pm.getApplicationLabel(ai).toString();
		} catch (Throwable t) { }
		return label;
	}

	public static int getTargetSdkVersion(PackageManager pm, String packageName) {
		int targetSdkVersion = 0;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			// Stays 0 when the package can't be found.
			if (ai != null) {
				targetSdkVersion = ai.targetSdkVersion;
			}
		} catch (Throwable t) {}
		return targetSdkVersion;
	}

	/**
	 * Loads the app icon with the display density set to 320 dpi (xhdpi),
	 * then applies the copied configuration and metrics again, also when loading throws.
	 */
    @TargetApi(9)
    public static Drawable getAppIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(context), 0);
            Resources resources = pm.getResourcesForApplication(ai);
            Configuration originalConfig = resources.getConfiguration();
            // Copies are taken before the density change so the earlier configuration and metrics
            // can be put back afterwards.
            Configuration oldConfig = new Configuration(originalConfig);
            DisplayMetrics newMetrics = resources.getDisplayMetrics();
            DisplayMetrics oldMetrics = new DisplayMetrics();
            oldMetrics.setTo(newMetrics);
            // getDrawable picks the density bucket from densityDpi, so this selects the xhdpi
            // variant of the icon.
            newMetrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
            resources.updateConfiguration(originalConfig, newMetrics);
            try {
                icon = resources.getDrawable(ai.icon);
            } finally {
                // Only NameNotFoundException is caught below; any other exception from getDrawable
                // still leaves the method, after this restore has run.
                resources.updateConfiguration(oldConfig, oldMetrics);
            }
        } catch (PackageManager.NameNotFoundException e) { }
        // null when the package wasn't found.
        return icon;
    }

	public static List<String> getActivityNames(Context context) {
		List<String> result = new ArrayList<String>();
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = getPackageName(context);
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			// activities can be null when none are declared; the loop then throws, the catch
			// swallows it and the empty list is returned.
			ActivityInfo[] activities = packageInfo.activities;
			for (ActivityInfo activity : activities) {
				result.add(activity.name);
			}
		} catch (Exception e) { }
		return result;
	}

	public static boolean hasActivityFor(Context context, Class clz) {
		Intent intent = new Intent(context, clz);
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// true when at least one activity resolves for the explicit intent to clz; lookup failures
		// here are not caught.
		return infos.size() > 0;
	}

	public static boolean hasPermission(Context context, String permission) {
		// An empty list from a failed lookup makes this false as well.
		return getRequestedPermissions(context).contains(permission);
	}
}
