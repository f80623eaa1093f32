package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.lanviza.Constants;

/**
 * Builds the SDK's dialogs with the platform's default alert theme.
 */
public class DialogUtils {

    /**
     * A fixed light alert theme, so dialogs look the same whatever theme the host app uses.
     */
    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Dismissing a dialog whose window is already gone throws; that is only logged.
     */
    public static void dismiss(Dialog dialog) {
        // Null is a no-op, so callers can pass a dialog that was never created.
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Throwable t) {
            Log.d(Constants.TAG, "Could not dismiss dialog", t);
        }
    }
}
