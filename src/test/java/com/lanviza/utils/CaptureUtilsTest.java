package com.lanviza.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.modules.capture.SecureViewRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureUtilsTest {

    @Test
    public void frameDiffComparesWithACopyOfTheFirstFrame() {
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // FrameDiff keeps its own copy of the first frame, so later writes into that same bitmap
        // still count as changes.
        FrameDiff diff = new FrameDiff(frame);
        assertFalse(diff.hasChanged(frame.copy(Bitmap.Config.ARGB_8888, false)));
        // the capturer draws the next frame into the same bitmap
        frame.setPixel(3, 2, Color.RED);
        assertTrue(diff.hasChanged(frame));
        // A frame of another size (4x4 against 4x3) counts as changed.
        assertTrue(diff.hasChanged(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void readPixelsTurnsBottomUpGlRgbaIntoTopDownArgb() {
        // These are two GL rows, bottom row first. The output flips the rows and swaps red with
        // blue, so 0x80FF0000 at the bottom left becomes 0x800000FF at the top left.
        int[] gl = {0xFF0000FF, 0xFF00FF00, 0x80FF0000, 0xFF336699};
        assertArrayEquals(new int[]{0x800000FF, 0xFF996633, 0xFFFF0000, 0xFF00FF00}, GlUtils.readPixels(gl, 2, 2));
        // An array whose length is not width * height (3 against 2 * 2 = 4) gives null.
        assertNull(GlUtils.readPixels(new int[3], 2, 2));
    }

    @Test
    public void buildLayoutLeavesOutSecureAndPasswordText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout secure = new LinearLayout(activity);
        // This id only has to match the one registered below.
        secure.setId(0x7f0a0001);
        root.addView(text(new TextView(activity), InputType.TYPE_CLASS_TEXT, "Total 42"));
        root.addView(secure);
        secure.addView(text(new TextView(activity), InputType.TYPE_CLASS_TEXT, "Card 4242"));
        root.addView(text(new EditText(activity), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "hunter2"));
        // Both the text and number password variations are left out.
        root.addView(text(new EditText(activity), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "1234"));
        activity.setContentView(root);
        SecureViewRegistry registry = new SecureViewRegistry();
        registry.addId(secure.getId());

        Set<String> texts = new HashSet<String>();
        ScreenLayout layout = ViewUtils.buildLayout(Collections.singletonList(root), registry, 100, 200, texts);
        // The secure container's text and both passwords are missing from the collected texts.
        assertEquals(Collections.singleton("Total 42"), texts);
        // The secure container stays in the layout, marked secure, with its children dropped.
        ScreenLayout.Node node = layout.getRoots().get(0).getChildren().get(1);
        assertTrue(node.isSecure());
        assertTrue(node.getChildren().isEmpty());
    }

    private static TextView text(TextView view, int inputType, String text) {
        view.setInputType(inputType);
        view.setText(text);
        return view;
    }

    @Test
    public void aesEncryptorIsCbcWithTheKeyAndIvAndCanLeadWithTheIv() throws Exception {
        // A 32-byte key gives AES-256, and the IV is one 16-byte block.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(iv, (byte) 9);
        byte[] plain = "frame bytes".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        assertArrayEquals(plain, cipher.doFinal(new AesEncryptor(key, iv, false).encrypt(plain)));
        // With the IV leading, the output is the 16-byte IV followed by the ciphertext.
        byte[] led = new AesEncryptor(key, iv, true).encrypt(plain);
        assertArrayEquals(iv, Arrays.copyOf(led, 16));
        assertArrayEquals(plain, cipher.doFinal(led, 16, led.length - 16));
    }
}
