/*
 * A found view together with the name it was found under and its on-screen rectangle.
 * collectTargets builds the rectangle from the view's screen location plus its measured size.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

public class ViewTarget {
    private final Rect bounds;
    private final String name;
    private final View view;

    public ViewTarget(String name, View view, Rect bounds) {
        this.bounds = bounds;
        this.name = name;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getView() {
        return view;
    }
}
