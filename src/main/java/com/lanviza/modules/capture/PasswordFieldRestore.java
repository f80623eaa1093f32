package com.lanviza.modules.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class PasswordFieldRestore implements Restorable {

	private TextView textView;
	private ColorStateList originalColors;

	public PasswordFieldRestore(TextView textView) {
		this.textView = textView;
		// Keeps the whole ColorStateList, so restore brings back the color for every state, not
		// just the current one.
		this.originalColors = textView.getTextColors();
	}

	@Override
	public void restore() {
		textView.setTextColor(originalColors);
	}

}
