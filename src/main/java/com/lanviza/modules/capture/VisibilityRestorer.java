package com.lanviza.modules.capture;

import android.view.View;

public class VisibilityRestorer implements Restorable {

	private View view;
	private int originalVisibility;

	public VisibilityRestorer(View view) {
		this.view = view;
		// Recorded at construction; any change made before restore is overwritten by it.
		this.originalVisibility = view.getVisibility();
	}

	@Override
	public void restore() {
		view.setVisibility(originalVisibility);
	}

}
