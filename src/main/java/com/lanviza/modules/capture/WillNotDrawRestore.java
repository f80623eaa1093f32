package com.lanviza.modules.capture;

import android.view.View;

public class WillNotDrawRestore implements Restorable {

	private View view;

	public WillNotDrawRestore(View view) {
		this.view = view;
	}

	@Override
	public void restore() {
		// Sets the flag to true regardless of its earlier value; nothing is recorded at
		// construction.
		view.setWillNotDraw(true);
	}

}
