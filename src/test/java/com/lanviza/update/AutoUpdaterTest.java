package com.lanviza.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.lanviza.StubTestBase;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoUpdaterTest extends StubTestBase {
    private final List<String> ends = new ArrayList<String>();
    /**
     * Every listener call is recorded, so the tests can assert the exact order and count of
     * outcomes.
     */
    private final AutoUpdater updater = new AutoUpdater(new AutoUpdater.AutoUpdateListener() {
        public void onFinish(int status) { ends.add("end " + status); }
        public void onDismiss() { ends.add("downloaded"); }
        public void onRetry() { ends.add("download"); }
    });

    private JSONObject offer(String downloadUrl) throws Exception {
        JSONObject offer = new JSONObject().put(Keys.appNameKey, "Example").put(Keys.newVersionKey, "2.0")
                .put(Keys.upgradeUrlKey, "https://localhost:" + stub.port() + "/upgrade/Example-2.0");
        // A null downloadUrl leaves the key out entirely, which the updater reports as
        // STATUS_NO_DOWNLOAD_URL.
        return downloadUrl == null ? offer : offer.put(Keys.downloadUrlKey, downloadUrl);
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's work is posted to the main looper. Idling runs it before the test looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachMissingPartEndsTheUpdateWithItsReason() throws Exception {
        String url = "https://localhost:" + stub.port() + "/download/Example-2.0.apk";
        updater.parseUpdateInfo(offer(null));
        updater.showUpdate(activity, false);
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(null, false);
        // An offer without a version or upgrade URL is only reported at showUpdate, as
        // STATUS_PARSE_FAILED.
        updater.parseUpdateInfo(new JSONObject().put(Keys.appNameKey, "Example"));
        updater.showUpdate(activity, false);

        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, AutoUpdateActivity.class));
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(activity, false);
        // The update activity is still removed here, yet the expected status is
        // STATUS_PERMISSION_MISSING, so permissions are checked before the manifest entry.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET};
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(activity, false);

        assertEquals(Arrays.asList("end " + AutoUpdater.STATUS_NO_DOWNLOAD_URL, "end " + AutoUpdater.STATUS_NO_ACTIVITY,
                "end " + AutoUpdater.STATUS_PARSE_FAILED, "end " + AutoUpdater.STATUS_MANIFEST_MISSING,
                "end " + AutoUpdater.STATUS_PERMISSION_MISSING), ends);
        // None of the five failing calls shows a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCallWithoutActivityAndANewOfferAreCheckedAgain() throws Exception {
        String url = "https://localhost:" + stub.port() + "/download/Example-2.0.apk";
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(activity, false);
        // The first offer showed its dialog without ending the update, and dismissing it ends
        // nothing either.
        updater.dismissDialog();
        // A call without an activity ends the update even after a dialog was shown.
        updater.showUpdate(null, false);
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(activity, false);
        // Accepting this offer records no end, as the assertion below shows.
        click(DialogInterface.BUTTON_POSITIVE);
        // Clearing the latest dialog lets the final assertNull prove that the last offer showed
        // none.
        ShadowAlertDialog.reset();
        updater.parseUpdateInfo(offer(null));
        updater.showUpdate(activity, false);

        assertEquals(Arrays.asList("end " + AutoUpdater.STATUS_NO_ACTIVITY, "end " + AutoUpdater.STATUS_NO_DOWNLOAD_URL), ends);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadOffersRetryThenCancelOpensTheBrowser() throws Exception {
        // The stub server has no file at this path, so every download attempt fails.
        String url = "https://localhost:" + stub.port() + "/download/missing";
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        updater.parseUpdateInfo(offer(url));
        updater.showUpdate(activity, false);
        updater.dismissDialog();
        // Offered again (the manager does so on another activity), the dialog goes to that activity.
        updater.showUpdate(current, false);
        assertSame(current, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        click(DialogInterface.BUTTON_POSITIVE);
        // The first started intent is the update screen. Building that activity from it runs the
        // download.
        Intent started = shadowOf(current).getNextStartedActivity();
        AutoUpdateActivity update = Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();

        await(() -> failureShown(1));
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> failureShown(2));
        click(DialogInterface.BUTTON_NEGATIVE);

        Intent browser = shadowOf(current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // Cancel also finishes the update activity. The listener saw two retries and no end.
        assertTrue(update.isFinishing());
        assertEquals(Arrays.asList("download", "download"), ends);
    }

    @Test
    public void aTapOutsideTheMandatoryDialogLeavesItUp() {
        Robolectric.buildActivity(AutoUpdateActivity.class,
                new Intent(activity, AutoUpdateActivity.class).putExtra(Keys.isUpgradeMandatoryKey, true)).setup();
        AlertDialog mandatory = ShadowAlertDialog.getLatestAlertDialog();
        // A touch at (-10, -10) lands outside the dialog, and a mandatory dialog must stay
        // showing.
        mandatory.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(mandatory.isShowing());
    }

    /** Whether the download failed this many times and its retry-or-cancel dialog is up. */
    private boolean failureShown(int downloads) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each failure shows the same message, so the request count is what tells the first
        // failure from the second.
        return stub.requests(StubServer.DOWNLOAD).size() == downloads && dialog.isShowing()
                && Keys.encodedAM.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }
}
