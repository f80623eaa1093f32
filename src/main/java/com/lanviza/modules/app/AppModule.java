package com.lanviza.modules.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.utils.ActivityUtils;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.Keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the files the app attaches to the current session, keeping those attached without a
 * session until one starts, and sends the build info (declared activities, requested permissions,
 * app icon) when a session starts.
 */
public class AppModule extends Module {

    private final SdkContext sdk;
    private final List<File> pendingFiles = new ArrayList<File>();

    public AppModule(SdkContext sdk) {
        this.sdk = sdk;
    }

    /**
     * Build info goes out first, then the files kept while no session was active, in the order
     * they were attached.
     */
    @Override
    public void onSessionStarted(Context context, JSONObject response) {
        sendBuildInfo(context);

        List<File> files;
        // The list is copied and cleared under the lock, so the uploads run without holding it.
        synchronized (pendingFiles) {
            files = new ArrayList<File>(pendingFiles);
            pendingFiles.clear();
        }
        for (File file : files) {
            upload(file);
        }
    }

    @Override
    public void attachFile(File file) {
        if (file == null) {
            return;
        }
        // The session check and the add share the lock with the drain in onSessionStarted, so a
        // file is either in the copy taken there or still kept after it, never lost between copy
        // and clear.
        synchronized (pendingFiles) {
            if (!sdk.isSessionActive()) {
                Log.v(Constants.TAG, "No active session, keeping " + Keys.firstLine(file.getName()) + " until one starts");
                pendingFiles.add(file);
                return;
            }
        }
        upload(file);
    }

    private void upload(File file) {
        final String name = file.getName();
        // Without a sender the file is dropped, not kept for a later session.
        ServerApi sender = sdk.getSession().getSender();
        if (sender == null) {
            return;
        }

        // The whole file is read into memory before sending; null means the read failed.
        byte[] bytes = FileUtils.readBytes(file);
        if (bytes == null) {
            Log.e(Constants.TAG, "Could not read attached file " + Keys.firstLine(name));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", sdk.getSession().getTester());
        params.put("fileName", name);
        params.putStream("file", new ByteArrayInputStream(bytes));
        // Only failures are handled; they are logged and the file is not retried.
        sender.attachFile(params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String response) {
                Log.e(Constants.TAG, "Could not attach file " + Keys.firstLine(name) + ": " + Keys.firstLine(response), error);
            }
        });
    }

    private void sendBuildInfo(Context context) {
        // Without a context or sender nothing is sent; each session start tries again.
        ServerApi sender = sdk.getSession().getSender();
        if (context == null || sender == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", sdk.getSession().getTester());
        params.put("activities", new JSONArray(ActivityUtils.getActivityNames(context)).toString());

        // A manifest requesting no permissions is sent as an empty list.
        List<String> permissions = new ArrayList<String>();
        // A lookup that throws leaves the empty list, so the permissions key is always sent.
        try {
            permissions = ActivityUtils.getRequestedPermissions(context);
        } catch (RuntimeException e) {
            Log.v(Constants.TAG, "No requested permissions found");
        }
        params.put("permissions", new JSONArray(permissions).toString());

        String icon = encodeIcon(context);
        // The icon key is left out entirely when no icon could be encoded.
        if (icon != null) {
            params.put(Keys.iconKey, icon);
        }

        sender.sendBuildInfo(params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String response) {
                Log.e(Constants.TAG, "Could not send build info: " + Keys.firstLine(response), error);
            }
        });
    }

    /**
     * The app icon as a base64 PNG data URL, or null when the app has no icon that can be drawn.
     */
    private static String encodeIcon(Context context) {
        Bitmap bitmap;
        try {
            Drawable drawable = ActivityUtils.getAppIcon(context);
            bitmap = (drawable == null) ? null : toBitmap(drawable);
        } catch (RuntimeException e) {
            // An app without an icon resource throws Resources.NotFoundException.
            Log.v(Constants.TAG, "Could not load the app icon", e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; a failed compress gives null rather
        // than a partial image.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return null;
        }
        // NO_WRAP keeps the base64 on one line after the prefix from Keys.
        return Keys.encodedAH + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Draws drawables that aren't bitmaps (vector and adaptive icons) at their intrinsic size;
     * those without one give null.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable without a bitmap falls through to the drawing path below.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, and a bitmap cannot have a zero or
        // negative size.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw paints into the drawable's bounds, so they must cover the new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
