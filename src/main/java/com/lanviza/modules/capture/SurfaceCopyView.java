package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class SurfaceCopyView extends View {

	private RecordingSurfaceHolder overlay;

	public SurfaceCopyView(Context appContext) {
		super(appContext);
	}

	public void setOverlay(RecordingSurfaceHolder overlay) {
		this.overlay = overlay;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Paints the recorded surface buffer over the default drawing; without an overlay only the
		// plain View is drawn.
		if (overlay != null) overlay.drawBufferTo(canvas);
	}

}
