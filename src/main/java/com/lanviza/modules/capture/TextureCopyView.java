package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureCopyView extends View {

	private TextureView texture;

	public TextureCopyView(Context appContext) {
		super(appContext);
	}

	public void setTexture(TextureView textureView) {
		this.texture = textureView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (this.texture != null) {
				// getBitmap can return null before the texture is ready, and allocation can run
				// out of memory. Either way this frame is drawn without the texture and the draw
				// pass does not fail.
				Bitmap bitmap = this.texture.getBitmap();
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, new Matrix(), new Paint());
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

}
