package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.StubTestBase;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.stubs.StubServer;
import com.lanviza.update.AutoUpdater;
import com.lanviza.utils.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

public class AutoUpdateTest extends StubTestBase {
    private ActivityController<Activity> controller;

    /** Begins with the stand-in offering version code 2 to this app (version code 1), then resumes the activity. */
    private String beginOffered() {
        stub.settings().updateVersionCode = 2;
        // Resumed only after begin, so the offer is shown on this controller's activity.
        controller = Robolectric.buildActivity(Activity.class).create().start();
        activity = controller.get();
        begin(TOKEN);
        controller.resume();
        String upgradeUrl = "update https://localhost:" + stub.port() + "/upgrade/Example-2.0";
        // Both the failed start and the offer must be heard before the dialog is checked.
        await(() -> heard.contains("failed") && heard.contains(upgradeUrl));
        // Shows the offer dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return upgradeUrl;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitIgnoringStart() throws Exception {
        // A single token: only the restart that ignores the update created a session.
        await(() -> stub.sessionTokens().size() == 1 && heard.stream().anyMatch(s -> s.startsWith("started ")));
        assertTrue(new JSONObject(stub.lastStartParams().get("options")).getBoolean(Keys.ignoreAutoUpdateOption));
    }

    @Test
    public void yesDownloadsTheUpdateAndStartsTheInstaller() throws Exception {
        beginOffered();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // The message names the offered version in quotes.
        assertTrue(String.valueOf(shadowOf(offer).getMessage()).contains("\"2.0\""));

        click(offer, DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), started.getComponent().getClassName());
        AutoUpdateActivity update = Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        await(() -> heard.contains("download completed"));
        Intent installer = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        assertEquals(1, stub.requests(StubServer.DOWNLOAD).size());
        assertTrue(update.isFinishing());

        awaitIgnoringStart();
        // The first two entries are the failed start and the offer; completion comes before the
        // dismissal.
        assertEquals(Arrays.asList("download started", "download completed", "update dismissed"), heard.subList(2, 5));
    }

    @Test
    public void anOfferOnAPausedActivityShowsAgainOnTheNextOne() throws Exception {
        beginOffered();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Destroying the activity hides the offer. The next resumed activity gets a new dialog.
        controller.pause().stop().destroy();
        assertFalse(offer.isShowing());

        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offer, again);
        assertTrue(again.isShowing());
        click(again, DialogInterface.BUTTON_POSITIVE);
        Robolectric.buildActivity(AutoUpdateActivity.class, shadowOf(next.get()).getNextStartedActivity()).setup();
        await(() -> heard.contains("download completed"));
    }

    @Test
    public void noStartsASessionThatIgnoresTheUpdate() throws Exception {
        beginOffered();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        awaitIgnoringStart();
        assertTrue(heard.contains("update dismissed"));
        // The dismissal is also sent as an event carrying the declined status.
        await(() -> hasEvent(16, "reason", AutoUpdater.STATUS_DECLINED));
    }

    @Test
    public void missingInstallPermissionEndsTheUpdateAsAFailedDownload() throws Exception {
        // Only INTERNET is requested. With the install permission missing, the download fails with
        // no dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET};
        String upgradeUrl = beginOffered();

        assertTrue(heard.contains("download failed"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        awaitIgnoringStart();
        // The offer is heard before the failure.
        assertTrue(heard.indexOf(upgradeUrl) < heard.indexOf("download failed"));
    }

    @Test
    public void aManifestRequestingNoPermissionsEndsTheUpdateAsAFailedDownload() throws Exception {
        // Set after the base setup granted permissions. No requested permissions counts as
        // missing.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = null;
        beginOffered();

        assertTrue(heard.contains("download failed"));
        awaitIgnoringStart();
    }
}
