/*
 * Undo action that removes an inserted copy view from whatever parent holds it when restore runs.
 */
package com.lanviza.modules.capture;

import android.view.View;
import android.view.ViewGroup;

public class ViewDetacher implements Restorable {
    private View pixelView = null;

    public ViewDetacher(View capture) {
        this.pixelView = capture;
    }

    @Override
    public void restore() {
        ViewGroup parent = (ViewGroup) pixelView.getParent();
        parent.removeView(pixelView);
    }
}
