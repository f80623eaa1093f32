package com.lanviza.modules.capture;

import android.view.View;

public class AlphaRestore implements Restorable {

	private View view;
	private float originalAlpha;

	public AlphaRestore(View view) {
		this.view = view;
		// Alpha is read only once here, so restore always returns to the value at construction.
		this.originalAlpha = view.getAlpha();
	}

	@Override
	public void restore() {
		view.setAlpha(originalAlpha);
	}
}
