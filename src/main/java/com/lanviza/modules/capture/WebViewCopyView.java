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

	void setWebView(WebView wrapper) {
		this.webView = wrapper;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (this.webView != null) {
				// WebView declares onDraw, and invoking it runs the override of the runtime class.
				Class<?> clazz = WebView.class;
				Method callback = clazz.getDeclaredMethod("onDraw", Canvas.class);
				callback.setAccessible(true);
				callback.invoke(webView, canvas);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

}
