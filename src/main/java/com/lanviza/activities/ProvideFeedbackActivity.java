package com.lanviza.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanviza.Constants;
import com.lanviza.library.api.ServerApi;
import com.lanviza.modules.feedback.FeedbackSender;
import com.lanviza.utils.EntryStore;
import com.lanviza.utils.Keys;
import com.lanviza.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback form opened by ShakeFeedbackController. It shows the screenshot of the bundle
 * stored in EntryStore under the id in Keys.EXTRA_BUNDLE_ID, takes a text and an e-mail, and on
 * Send saves the feedback with FeedbackSender and sends it. Views are built in code.
 */
public class ProvideFeedbackActivity extends Activity {
    private static final int JPEG_QUALITY = 80;

    /**
     * True while the form is on screen, so no other shake dialog or form opens on top of it.
     */
    public static boolean isOpen = false;

    private Integer bundleId;
    private HashMap<String, Object> details;

    private ImageView screenshotView;
    private EditText textField;
    private EditText emailField;
    private Button sendButton;
    private Button cancelButton;
    private TextView footerView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives -1. Anything but a HashMap under the id closes the form at once
        // and leaves isOpen false.
        bundleId = getIntent().getIntExtra(Keys.EXTRA_BUNDLE_ID, -1);
        Object bundle = EntryStore.getInstance().get(bundleId);
        if (!(bundle instanceof HashMap)) {
            Log.w(Constants.TAG, "No feedback data for bundle " + bundleId);
            finish();
            return;
        }
        details = (HashMap<String, Object>) bundle;
        isOpen = true;

        setTitle(Keys.SHAKE_DIALOG_TITLE);
        setContentView(buildForm());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume while the form has data and is not finishing, since another
        // instance may have cleared the shared flag.
        if (details != null && !isFinishing()) {
            isOpen = true;
        }
    }

    @Override
    public void finish() {
        // Cleared here so every way out (send, cancel, back, early exit) resets it before
        // onDestroy, which can come later.
        isOpen = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isOpen = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving with the back key drops the bundle like Cancel does.
        onCancel();
    }

    private View buildForm() {
        int padding = dp(12);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);

        // A missing entry or one that is not a Bitmap hides the image view.
        Bitmap screenshot = details.get(Keys.SCREENSHOT) instanceof Bitmap ? (Bitmap) details.get(Keys.SCREENSHOT) : null;
        screenshotView = new ImageView(this);
        // Views built in code need ids so the framework saves their state, such as typed text,
        // across recreation.
        screenshotView.setId(View.generateViewId());
        screenshotView.setAdjustViewBounds(true);
        screenshotView.setMaxHeight(dp(240));
        screenshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (screenshot != null) {
            screenshotView.setImageBitmap(screenshot);
        } else {
            screenshotView.setVisibility(View.GONE);
        }
        form.addView(screenshotView, matchWidth());

        textField = new EditText(this);
        textField.setId(View.generateViewId());
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textField.setSingleLine(false);
        textField.setMinLines(4);
        textField.setGravity(Gravity.TOP | Gravity.START);
        textField.setHint("Your feedback");
        form.addView(textField, matchWidth());

        TextView emailLabel = new TextView(this);
        emailLabel.setText(Keys.encodedAI);
        emailLabel.setPadding(0, padding, 0, 0);
        form.addView(emailLabel, matchWidth());

        emailField = new EditText(this);
        emailField.setId(View.generateViewId());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setSingleLine(true);
        emailField.setHint(Keys.encodedAJ);
        form.addView(emailField, matchWidth());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        cancelButton = new Button(this);
        cancelButton.setId(View.generateViewId());
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        buttons.addView(cancelButton);

        sendButton = new Button(this);
        sendButton.setId(View.generateViewId());
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
        buttons.addView(sendButton);
        form.addView(buttons, matchWidth());

        // The footer shows unless the option is Boolean.TRUE. Without it, footerView stays null.
        if (!getConfigOption(Keys.disableFeedbackFooterOption)) {
            footerView = new TextView(this);
            footerView.setId(View.generateViewId());
            footerView.setText("Powered by LanviZa");
            footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            footerView.setGravity(Gravity.CENTER_HORIZONTAL);
            footerView.setPadding(0, padding, 0, 0);
            form.addView(footerView, matchWidth());
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * Checks the form, saves the feedback to the files dir and sends every saved feedback.
     */
    void onSend() {
        // A second tap after the form closed does not save the feedback again.
        if (isFinishing()) {
            return;
        }

        // Text that is only whitespace counts as empty.
        String text = textField.getText().toString().trim();
        if (text.isEmpty()) {
            textField.setError("Please enter your feedback");
            textField.requestFocus();
            return;
        }

        String email = emailField.getText().toString().trim();
        // The e-mail is checked only when the option is Boolean.TRUE. Otherwise an empty e-mail is
        // saved as "".
        if (getConfigOption(Keys.verifyEmailOption) && !StringUtils.isValidEmail(email)) {
            emailField.setError("Please enter a valid e-mail");
            emailField.requestFocus();
            return;
        }

        Map<String, String> data = new HashMap<String, String>();
        // Without a session token the feedback goes to the anonymous endpoint.
        put(data, "sessionToken", details.get(Keys.SESSION_TOKEN));
        put(data, Keys.APP_TOKEN, details.get(Keys.APP_TOKEN));
        put(data, "text", text);
        put(data, "email", email);
        put(data, "timestamp", details.get(Keys.TIMESTAMP));
        put(data, "utcTimestamp", details.get(Keys.CURRENT_TIME));
        put(data, "userId", details.get(Keys.USER_ID));
        put(data, "screenName", details.get(Keys.SCREEN_NAME));
        put(data, "buildId", details.get(Keys.BUILD_ID));
        put(data, "projectId", details.get(Keys.PROJECT_ID));
        put(data, "testerId", details.get(Keys.TESTER_ID));
        put(data, Keys.DEVICE_DATA, details.get(Keys.DEVICE_INFO));
        put(data, "appName", details.get(Keys.APP_NAME));
        put(data, "appVersion", details.get(Keys.APP_VERSION));
        put(data, "appVersionCode", details.get(Keys.APP_VERSION_CODE));
        put(data, Keys.SDK_VERSION, details.get(Keys.SDK_VERSION));

        // A recycled bitmap or a failed compress leaves jpeg null, and the feedback is saved
        // without an image.
        byte[] jpeg = null;
        Object screenshot = details.get(Keys.SCREENSHOT);
        if (screenshot instanceof Bitmap && !((Bitmap) screenshot).isRecycled()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (((Bitmap) screenshot).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                jpeg = out.toByteArray();
            }
        }

        String dir = getFilesDir().getAbsolutePath();
        // Saved before sending, and saved even when there is no server to send to.
        FeedbackSender.saveFeedback(data, jpeg, dir);
        Object serverApi = details.get(Keys.SERVER_API);
        if (serverApi instanceof ServerApi) {
            FeedbackSender.sendFeedback(dir, (ServerApi) serverApi);
        } else {
            Log.w(Constants.TAG, "No server to send feedback to, it stays saved");
        }

        Log.d(Constants.TAG, Keys.encodedAf);
        Toast.makeText(this, Keys.encodedAf, Toast.LENGTH_SHORT).show();
        // close removes the bundle, screenshot included, from EntryStore.
        close();
    }

    void onCancel() {
        Log.d(Constants.TAG, Keys.encodedAh);
        close();
    }

    private void close() {
        EntryStore.getInstance().remove(bundleId);
        finish();
    }

    /**
     * False when the config is missing, not a Map, or the value is anything but Boolean.TRUE; the
     * string "true" gives false.
     */
    @SuppressWarnings("unchecked")
    private boolean getConfigOption(String name) {
        Object config = details.get(Keys.FEEDBACK_CONFIG);
        if (!(config instanceof Map)) {
            return false;
        }
        Object value = ((Map<String, Object>) config).get(name);
        return Boolean.TRUE.equals(value);
    }

    /**
     * Null values are left out, since a saved null cannot be read back as a string.
     */
    private static void put(Map<String, String> data, String key, Object value) {
        if (value != null) {
            data.put(key, String.valueOf(value));
        }
    }

    private LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * At density 2.0, dp(12) gives 24 px. Fractions are truncated.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * These return null until buildForm ran, and also when onCreate closed the form early.
     */
    ImageView getScreenshotView() {
        return screenshotView;
    }

    EditText getTextField() {
        return textField;
    }

    EditText getEmailField() {
        return emailField;
    }

    Button getSendButton() {
        return sendButton;
    }

    Button getCancelButton() {
        return cancelButton;
    }

    TextView getFooterView() {
        return footerView;
    }
}
