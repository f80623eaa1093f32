package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The copy the capturer lays over a web view draws what the web view draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewCopyViewTest {

    static class RedWebView extends WebView {
        RedWebView(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) { canvas.drawColor(Color.RED); }
    }

    /** Inherits onDraw without declaring it. */
    static class AppWebView extends RedWebView {
        /**
         * Declares no onDraw. The pixel check passes only if the copy reaches the one RedWebView
         * declares.
         */
        AppWebView(Context context) { super(context); }
    }

    @Test
    public void copiesAWebViewSubclassThatInheritsOnDraw() {
        WebViewCopyView copy = new WebViewCopyView(RuntimeEnvironment.getApplication());
        copy.setWebView(new AppWebView(RuntimeEnvironment.getApplication()));
        // Gives the copy a 10×10 size; at zero size it would draw nothing.
        copy.layout(0, 0, 10, 10);
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        copy.draw(new Canvas(frame));
        // NATIVE graphics mode makes drawColor write real pixels, so the centre pixel can be read
        // back.
        assertEquals(Color.RED, frame.getPixel(5, 5));
    }
}
