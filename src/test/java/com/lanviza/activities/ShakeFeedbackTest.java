package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import com.lanviza.FeedbackOptions;
import com.lanviza.StubTestBase;
import com.lanviza.feedback.ShakeFeedbackController;
import com.lanviza.session.SessionManager;
import com.lanviza.session.SessionSink;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.EntryStore;
import com.lanviza.utils.Keys;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/**
 * Shake feedback as an app gets it: a session whose options hold shake, an activity resumed in it,
 * accelerometer events through the device's sensor manager, the dialog and the feedback form.
 */
public class ShakeFeedbackTest extends StubTestBase {
    private SensorManager sensors;
    private ActivityController<Activity> host;
    /**
     * Timestamps only grow within a test, so every reading is later than the last, even across
     * shakes.
     */
    private long nanos;

    @Before
    public void addAccelerometer() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer there is no sensor for the shake listener to hear.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private SessionManager beginWith(String options) {
        // Set before the session starts, so the start answer carries these options.
        stub.settings().options = options;
        SessionManager manager = beginStarted();
        // The dialog and the form are started from this second, resumed activity, not from the
        // base one.
        host = Robolectric.buildActivity(Activity.class).setup();
        return manager;
    }

    /** Six readings of about 2 g, 60 ms apart: one shake. */
    private void shake() {
        for (int i = 0; i < 6; i++) {
            // 60 ms in nanoseconds; six readings span 360 ms.
            nanos += 60_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{20, 0, 0}).setTimestamp(nanos).build());
        }
    }

    private AlertDialog awaitDialog() {
        // The latest dialog may be an older, dismissed one, so it must also be showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click handlers post work to the main looper; idling runs it before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProvideFeedbackActivity openForm() {
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        // Robolectric only records the started intent, so the form is built from it by hand.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    private String[] feedbackFiles() {
        // The form saves feedback under this prefix until it is sent.
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("lanviza-feedback"));
    }

    @Test
    public void shakeOpensTheFormThatSendsFeedbackWithTheScreenshot() {
        beginWith("shake");
        shake();
        assertEquals(Keys.SHAKE_DIALOG_TITLE, shadowOf(awaitDialog()).getTitle().toString());

        ProvideFeedbackActivity form = openForm();
        assertNotNull(form.getScreenshotView().getDrawable());
        form.getTextField().setText("The total is wrong");
        form.getEmailField().setText("tester@example.com");
        form.getSendButton().performClick();

        assertTrue(form.isFinishing());
        // The saved file is deleted only after the upload, so wait for both.
        await(() -> stub.requests(StubServer.FEEDBACK).size() == 1 && feedbackFiles().length == 0);
        StubServer.Request sent = stub.requests(StubServer.FEEDBACK).get(0);
        assertEquals(stub.sessionTokens().get(0), sent.token);
        assertEquals("The total is wrong", sent.params.get("text"));
        assertEquals("tester@example.com", sent.params.get("email"));
        // The timestamp is in seconds, allowed within 10 s of now.
        assertEquals(System.currentTimeMillis() / 1000.0, Double.parseDouble(sent.params.get("utcTimestamp")), 10);
        // These two bytes are the JPEG start-of-image marker, so the body is the screenshot as
        // JPEG.
        assertEquals((byte) 0xFF, sent.body[0]);
        assertEquals((byte) 0xD8, sent.body[1]);
    }

    @Test
    public void dialogShowsOncePerShakeUpToTheLimitAndNoDropsTheData() {
        beginWith("shake,max-shakes-allowed=1");
        // The test takes the id after the probe's as the one the shake's data is stored under.
        int bundleId = EntryStore.getInstance().put("probe") + 1;
        // The second shake comes while the first one's screenshot is pending on the main thread.
        shake();
        shake();
        click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Two shakes with a limit of 1 showed one dialog, and No removed its data.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(EntryStore.getInstance().get(bundleId));

        // Reset, so an older dialog cannot satisfy the null check.
        ShadowAlertDialog.reset();
        shake();
        shadowOf(Looper.getMainLooper()).idle();
        // The limit is reached, so a further shake shows nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void formRefusesEmptyTextAndInvalidEmailAndCancelCloses() {
        beginWith("shake,verify-email");
        shake();
        ProvideFeedbackActivity form = openForm();

        form.getSendButton().performClick();
        // Empty text is refused with a field error and the form stays open.
        assertNotNull(form.getTextField().getError());
        form.getTextField().setText("Crash on save");
        form.getEmailField().setText("not-an-address");
        form.getSendButton().performClick();
        assertNotNull(form.getEmailField().getError());
        assertFalse(form.isFinishing());
        // Nothing is saved while the input is refused.
        assertEquals(0, feedbackFiles().length);

        form.getCancelButton().performClick();
        assertTrue(form.isFinishing());
        // Cancel drops the stored data. The -1 default only applies if the intent has no id.
        assertNull(EntryStore.getInstance().get(form.getIntent().getIntExtra(Keys.EXTRA_BUNDLE_ID, -1)));
    }

    @Test
    public void browserUrlOpensThePageWithTheSessionDetails() {
        SessionManager manager = beginWith("shake");
        // With a browser URL, Yes opens that page instead of the form.
        manager.setFeedbackOptions(new FeedbackOptions.Builder().setBrowserUrl("https://example.com/feedback").build());
        manager.setUserId("tester-7");
        shake();
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri page = intent.getData();
        assertEquals("example.com", page.getHost());
        assertEquals(stub.sessionUrl(stub.sessionTokens().get(0)), page.getQueryParameter("sessionUrl"));
        assertEquals("tester-7", page.getQueryParameter("user"));
        assertEquals(host.get().getPackageName(), page.getQueryParameter("packageName"));
        assertNotNull(page.getQueryParameter("timestamp"));
    }

    @Test
    public void dialogFollowsTheActivityAndTextGoesDirectly() {
        SessionManager manager = beginWith("shake");
        shake();
        AlertDialog dialog = awaitDialog();
        host.pause();
        // Pausing the activity hides the dialog; resuming shows it again.
        assertFalse(dialog.isShowing());
        host.resume();
        AlertDialog shownAgain = awaitDialog();
        manager.hideFeedbackForm();
        assertFalse(shownAgain.isShowing());
        // A hidden form is dropped: a resume brings nothing back, a new shake shows a new dialog.
        ShadowAlertDialog.reset();
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shake();
        assertTrue(awaitDialog().isShowing());

        // Sends text without the form, under the current session.
        manager.sendFeedback("Menu text is cut off");
        await(() -> stub.requests(StubServer.FEEDBACK).size() == 1);
        StubServer.Request sent = stub.requests(StubServer.FEEDBACK).get(0);
        assertEquals(stub.sessionTokens().get(0), sent.token);
        assertEquals("Menu text is cut off", sent.params.get("text"));
    }

    @Test
    public void withoutTheFormInTheManifestAShakeOrTheMenuDoesNothing() {
        // Makes the package manager report no form activity.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, ProvideFeedbackActivity.class));
        // Without the form in the manifest the controller keeps no session, whichever it is given.
        ShakeFeedbackController controller = new ShakeFeedbackController(new SessionSink(activity, null), null, activity, sensors);
        controller.onShake();
        controller.onShake();
        // Two shakes and the menu entry are each tried, and none shows a dialog.
        controller.openFeedbackFromMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void beginAttributeEnablesShakeBeforeAnyServerAnswer() {
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        // Stopped before the session begins, so shake can only come from the attribute.
        stub.stop();
        manager.beginSessionWithAttributes(activity, TOKEN, Collections.singletonMap("enableFeedbackForm", "shake"));
        host = Robolectric.buildActivity(Activity.class).setup();

        shake();
        assertEquals(Keys.SHAKE_DIALOG_TITLE, shadowOf(awaitDialog()).getTitle().toString());
    }
}
