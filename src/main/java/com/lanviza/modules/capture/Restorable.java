package com.lanviza.modules.capture;

/**
 * Puts back a view state recorded when the implementing object was created.
 */
public interface Restorable {
	void restore();
}
