package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewCopyView extends View {

	private WebView webView;

	public WebViewCopyView(Context appContext) {
		super(appContext);
	}

	void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (this.webView != null) {
				// WebView declares onDraw, and invoking it runs the override of the runtime class.
				Method onDrawMethod = WebView.class.getDeclaredMethod("onDraw", Canvas.class);
				onDrawMethod.setAccessible(true);
				onDrawMethod.invoke(webView, canvas);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

}
