package com.lanviza.modules.capture;

import android.view.View;

public interface ScreenshotStrategy {

	/**
	 * Called with the discovered root views. An implementation may handle them or pass them on to
	 * another strategy.
	 */
	void capture(View[] views);
}
