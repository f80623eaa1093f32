package com.lanviza.session;

import static com.lanviza.stubs.StubServer.SCREENSHOT;
import static com.lanviza.stubs.StubServer.SEALED_SCREENSHOT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.Keys;
import com.lanviza.utils.RsaCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Screenshots of the activity on screen as the stand-in receives them, drawn with native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends StubTestBase {

    private LinearLayout layout;

    private void show() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        activity.setContentView(layout);
    }

    /**
     * An 80 by 30 red box holds 2400 pixels. The "> 2000" checks leave room for JPEG blur at the
     * edges.
     */
    private View box(int id) {
        View view = new View(activity);
        view.setId(id);
        view.setBackgroundColor(Color.RED);
        layout.addView(view, new LinearLayout.LayoutParams(80, 30));
        return view;
    }

    /**
     * Large red text, so drawn text shows up in red().
     */
    private TextView text(TextView view, int inputType, String text) {
        view.setInputType(inputType);
        view.setText(text);
        view.setTextSize(30);
        view.setTextColor(Color.RED);
        layout.addView(view);
        return view;
    }

    /**
     * setUp runs before beginSession, so scale, secure views, keys and encryptor are in place at
     * the start.
     */
    private SessionManager start(String options, Consumer<SessionManager> setUp) {
        stub.settings().options = options;
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        manager.addSessionListener(listener);
        setUp.accept(manager);
        manager.beginSession(activity, TOKEN);
        return manager;
    }

    private StubServer.Request shot(String kind, int index) {
        return stub.requests(kind).get(index);
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private int decorWidth() {
        return activity.getWindow().getDecorView().getWidth();
    }

    /** Clearly red pixels of the frame inside the view's bounds. */
    private static int red(Bitmap frame, View view) {
        // Uses screen positions directly, so the frame must be at full decor scale. The colour
        // bounds tolerate JPEG noise.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        int count = 0;
        for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
                int pixel = frame.getPixel(x, y);
                count += Color.red(pixel) > 180 && Color.green(pixel) < 100 && Color.blue(pixel) < 100 ? 1 : 0;
            }
        }
        return count;
    }

    /** The data of the session's first event of this type whose data holds key=value, or null. */
    private JSONObject event(int type, String key, Object value) {
        // Only the first session's events are searched.
        for (JSONObject event : stub.events(stub.sessionTokens().get(0))) {
            JSONObject data = event.optJSONObject("data");
            if (event.optInt("type") == type && data != null && String.valueOf(value).equals(String.valueOf(data.opt(key)))) {
                return data;
            }
        }
        return null;
    }

    private void logAndFlush(SessionManager manager) {
        // Fed straight into the sink, so "card 4242" is checked plain or decrypted without waiting
        // on logcat.
        manager.logSink.onLog(System.currentTimeMillis(), "I", "checkout", "card 4242");
        manager.flushEvents();
    }

    @Test
    public void framesFollowTheOptionsSkipUnchangedOnesAndResendFailedOnes() throws Exception {
        show();
        View box = box(1);
        // A scale of 0.5 makes the frame half the decor width.
        start("video,video-quality=high,screenshot-interval=300", manager -> manager.setScaleFactor(0.5f));

        await(() -> stub.requests(SCREENSHOT).size() == 1);
        StubServer.Request first = shot(SCREENSHOT, 0);
        assertEquals(stub.sessionTokens().get(0), first.token);
        // The sequence starts at 1.
        assertEquals("1", first.params.get("seq"));
        assertEquals("300", first.params.get("interval"));
        assertEquals(decorWidth() / 2, decode(first.body).getWidth());
        // the first luminance quantizer, 16 at JPEG quality 50, is 6 at quality 80
        int dqt = 2;
        // Scans past the 2-byte start marker for the FF DB table marker. Marker (2 bytes) + length
        // (2) + table id (1) puts the first value at +5.
        while (first.body[dqt] != (byte) 0xFF || first.body[dqt + 1] != (byte) 0xDB) {
            dqt++;
        }
        assertEquals(6, first.body[dqt + 5]);

        // An unchanged screen sends nothing more for over a second.
        long sent = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() - sent > 1000);
        assertEquals(1, stub.requests(SCREENSHOT).size());

        // One upload fails. It is sent again with the same parameters and bytes, no sooner than
        // the 300 ms interval.
        stub.settings().failScreenshots = 1;
        box.setBackgroundColor(Color.BLUE);
        await(() -> stub.requests(SCREENSHOT).size() == 3);
        assertEquals("2", shot(SCREENSHOT, 1).params.get("seq"));
        assertEquals(shot(SCREENSHOT, 1).params, shot(SCREENSHOT, 2).params);
        assertArrayEquals(shot(SCREENSHOT, 1).body, shot(SCREENSHOT, 2).body);
        assertTrue(shot(SCREENSHOT, 2).receivedAt - shot(SCREENSHOT, 1).receivedAt >= 300);
    }

    @Test
    public void framesStartOnceAWindowAppears() {
        // With the decor removed no window exists, and over 600 ms (two intervals) no frame may be
        // sent until an activity appears.
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        start("video,screenshot-interval=300", manager -> { });
        await(() -> heard.size() > 0);
        long started = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() - started > 600);

        Robolectric.buildActivity(Activity.class).setup();
        await(() -> stub.requests(SCREENSHOT).size() == 1);
    }

    @Test
    public void viewTreeAndTextsCarryTheFrameSequence() throws Exception {
        show();
        text(new TextView(activity), InputType.TYPE_CLASS_TEXT, "Total 42");
        SessionManager manager = start("video,viewtree,text-on-screen", m -> { });

        await(() -> stub.requests(SCREENSHOT).size() == 1);
        manager.flushEvents();
        // seq 1 ties the view tree and on-screen texts to the first frame.
        await(() -> event(23, "seq", 1) != null && event(28, "seq", 1) != null);
        assertTrue(event(23, "seq", 1).getJSONObject("viewNode").toString().contains("\"android.widget.TextView\""));
        assertTrue(event(28, "seq", 1).getJSONArray("textOnScreen").toString().contains("\"Total 42\""));
    }

    @Test
    public void secureViewsAndPasswordsStayOutOfThePictureAndAreRestored() throws Exception {
        show();
        // Distinct ids so each way of masking is tried on its own box.
        View shown = box(0x7f0a0001);
        View registered = box(View.NO_ID);
        View byId = box(0x7f0a0002);
        View byLog = box(0x7f0a0003);
        TextView password = text(new EditText(activity), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "hunter2");
        TextView pin = text(new EditText(activity), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "1234");
        TextView input = text(new EditText(activity), InputType.TYPE_CLASS_TEXT, "typed");
        start("video", manager -> {
            manager.registerSecureView(registered);
            manager.addSecureViewId(byId.getId());
            // A log line with this tag marks the view id as secure.
            manager.logSink.onLog(System.currentTimeMillis(), "D", "lanviza-secure-viewid", String.valueOf(byLog.getId()));
        });

        await(() -> stub.requests(SCREENSHOT).size() == 1);
        Bitmap frame = decode(shot(SCREENSHOT, 0).body);
        assertTrue(red(frame, shown) > 2000);
        assertTrue(red(frame, input) > 0);
        // Boxes masked by registration, id or log line, and password inputs of both classes, show
        // no red. A plain input still does.
        assertEquals(0, red(frame, registered) + red(frame, byId) + red(frame, byLog) + red(frame, password) + red(frame, pin));
        // Alpha and text colour must be back to normal after the capture.
        assertEquals(1f, registered.getAlpha() * byId.getAlpha() * byLog.getAlpha(), 0f);
        assertEquals(Color.RED, password.getCurrentTextColor());
    }

    @Test
    public void hideUserInputBlanksEveryEditText() throws Exception {
        show();
        TextView label = text(new TextView(activity), InputType.TYPE_CLASS_TEXT, "Label");
        TextView input = text(new EditText(activity), InputType.TYPE_CLASS_TEXT, "typed");
        start("video,hide-user-input", manager -> { });

        await(() -> stub.requests(SCREENSHOT).size() == 1);
        Bitmap frame = decode(shot(SCREENSHOT, 0).body);
        assertTrue(red(frame, label) > 0);
        // hide-user-input blanks every EditText but leaves a plain TextView drawn, then restores
        // the input's colour.
        assertEquals(0, red(frame, input));
        assertEquals(Color.RED, input.getCurrentTextColor());
    }

    @Test
    public void appSuppliedFramesWithFallbackAndTakeScreenshotNow() throws Exception {
        show();
        box(1);
        // 64 by 48 green. supplied differs from it by one black pixel, and next turns it blue.
        Bitmap blank = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GREEN);
        Bitmap supplied = blank.copy(Bitmap.Config.ARGB_8888, true);
        supplied.setPixel(0, 0, Color.BLACK);
        Bitmap next = supplied.copy(Bitmap.Config.ARGB_8888, true);
        next.eraseColor(Color.BLUE);
        next.setPixel(0, 0, Color.BLACK);
        AtomicReference<Bitmap> frame = new AtomicReference<Bitmap>(supplied);
        AtomicInteger calls = new AtomicInteger();
        SessionManager manager = start("video,screenshot-interval=300", m -> { });
        // The first call throws, so the first frame comes from the normal capture at decor width.
        // More than 3 calls shows the task keeps being called after that.
        manager.queueScreenshotTask(() -> {
            int call = calls.incrementAndGet();
            if (call == 1) {
                throw new IllegalStateException("no frame yet");
            }
            manager.saveBitmap(call == 2 ? blank : frame.get());
        });

        await(() -> stub.requests(SCREENSHOT).size() == 2 && calls.get() > 3);
        assertEquals(decorWidth(), decode(shot(SCREENSHOT, 0).body).getWidth());
        assertEquals(64, decode(shot(SCREENSHOT, 1).body).getWidth());

        frame.set(next);
        // Sends the new frame without waiting for the interval. Pixel (40, 30) must be blue.
        manager.takeScreenshotNow();
        await(() -> stub.requests(SCREENSHOT).size() == 3);
        assertTrue(Color.blue(decode(shot(SCREENSHOT, 2).body).getPixel(40, 30)) > 200);
    }

    @Test
    public void eachFrameStartsBlankAndAGlSurfaceDoesNotStallIt() throws Exception {
        // With no window background, a frame not cleared first would still show the box after it
        // is hidden.
        activity.getWindow().setBackgroundDrawable(null);
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // a GL surface with no renderer reports its copy as failed before the capture waits
        layout.addView(new GLSurfaceView(activity), new LinearLayout.LayoutParams(80, 30));
        View box = box(1);
        start("video,screenshot-interval=300", manager -> { });

        await(() -> stub.requests(SCREENSHOT).size() == 1);
        assertTrue(red(decode(shot(SCREENSHOT, 0).body), box) > 2000);

        box.setVisibility(View.INVISIBLE);
        await(() -> stub.requests(SCREENSHOT).size() == 2);
        assertEquals(0, red(decode(shot(SCREENSHOT, 1).body), box));
    }

    @Test
    public void aFrameThatCannotBeEncryptedIsDroppedAndTheNextIsCaptured() throws Exception {
        show();
        View box = box(1);
        AtomicInteger frames = new AtomicInteger();
        // Counts frames by their JPEG start bytes FF D8 and always fails. Each frame is dropped,
        // yet a change still brings a new capture.
        Encryptor failing = data -> {
            if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) {
                frames.incrementAndGet();
            }
            throw new GeneralSecurityException("no cipher");
        };
        start("video,screenshot-interval=300", manager -> {
            try {
                // Set through reflection before the begin, so the session uses it from the start.
                Field field = SessionManager.class.getDeclaredField("encryptor");
                field.setAccessible(true);
                field.set(manager, failing);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });

        await(() -> frames.get() == 1);
        box.setBackgroundColor(Color.BLUE);
        await(() -> frames.get() == 2);
    }

    @Test
    public void publicKeyWrapsTheSessionKeyAndEncryptsScreenshotsAndLogs() throws Exception {
        show();
        box(1);
        // A fresh 2048-bit pair, so the private key is at hand to decrypt.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        stub.settings().failScreenshots = 1;
        SessionManager manager = start("video", m -> m.setPublicKey(publicKey));

        // the failed upload is sent again as it was sealed
        await(() -> stub.requests(SEALED_SCREENSHOT).size() == 2);
        assertArrayEquals(shot(SEALED_SCREENSHOT, 0).body, shot(SEALED_SCREENSHOT, 1).body);
        logAndFlush(manager);
        // The type 28 event carries the session AES key and IV, each base64, wrapped by RSA and
        // encoded again.
        await(() -> event(16, "type", 28) != null && event(29, "tag", "checkout") != null);
        RsaCipher rsa = new RsaCipher(publicKey, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        JSONObject keys = event(16, "type", 28);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.getDecoder().decode(rsa.decryptBase64(keys.getString("aesKey"))), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(rsa.decryptBase64(keys.getString("aesIv")))));
        assertEquals(decorWidth(), decode(aes.doFinal(shot(SEALED_SCREENSHOT, 0).body)).getWidth());
        byte[] text = aes.doFinal(Base64.getDecoder().decode(event(29, "tag", "checkout").getString("text")));
        assertEquals("card 4242", new String(text, StandardCharsets.UTF_8));
        // The start reports encryption as "1".
        assertEquals("1", stub.lastStartParams().get(Keys.ENCRYPTION));
    }

    @Test
    public void invalidPublicKeyQueuesTheFailureAndSendsPlainData() throws Exception {
        plainDataWithPublicKey("not a key");
    }

    @Test
    public void aKeyTooShortToSealTheSessionKeyQueuesTheFailureAndSendsPlainData() throws Exception {
        // a 256-bit RSA key loads, but cannot encrypt the 44 bytes of the encoded session key
        plainDataWithPublicKey("MDwwDQYJKoZIhvcNAQEBBQADKwAwKAIhAMMBAgMEBQYHCAkKCwwNDg8QERITFBUWFxgZGhscHR4RAgMBAAE=");
    }

    /**
     * With an unusable key, a type 29 failure event is queued. Frames still go to the sealed
     * endpoint but decode as plain JPEG, and log text is base64 of the plain bytes.
     */
    private void plainDataWithPublicKey(String publicKey) throws Exception {
        show();
        box(1);
        SessionManager manager = start("video", m -> m.setPublicKey(publicKey));

        await(() -> stub.requests(SEALED_SCREENSHOT).size() == 1);
        logAndFlush(manager);
        await(() -> event(16, "type", 29) != null && event(29, "tag", "checkout") != null);
        assertEquals(decorWidth(), decode(shot(SEALED_SCREENSHOT, 0).body).getWidth());
        byte[] text = Base64.getDecoder().decode(event(29, "tag", "checkout").getString("text"));
        assertEquals("card 4242", new String(text, StandardCharsets.UTF_8));
    }
}
