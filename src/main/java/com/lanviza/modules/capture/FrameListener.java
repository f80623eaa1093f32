/*
 * A single callback that receives a bitmap and its overlay, bundled as a CapturedFrame.
 */
package com.lanviza.modules.capture;

public interface FrameListener {
    public void onFrame(CapturedFrame frame);
}
