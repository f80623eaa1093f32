/*
 * Detects shakes from accelerometer readings. Each reading is marked as above or below a magnitude
 * threshold and stored with its sensor timestamp in a window of recent samples. Once the window
 * spans at least 250 ms and about three quarters of its samples are above the threshold, the
 * window is emptied and the listener, if set, is called. Window nodes are recycled through a free
 * list.
 */
package com.lanviza.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple shake detection logic. Listens for accelerometer sensor and notifies
 * a listener when a shake is detected.
 *
 * @see com.lanviza.feedback.ShakeDetector#setListener(com.lanviza.feedback.ShakeDetector.ShakeListener)
 * @see com.lanviza.feedback.ShakeDetector.ShakeListener#onShake()
 */
public class ShakeDetector implements SensorEventListener {

	/**
	 * [11] Low threshold level.
	 */
	public static final int LEVEL_LOW = 11;

	/**
	 * [13] Default threshold level.

	 */
	public static final int LEVEL_MEDIUM = 13;

	/**
	 * [15] High threshold level.
	 */
	public static final int LEVEL_HIGH = 15;

	private static final int DEFAULT_LEVEL = LEVEL_MEDIUM;

	private ShakeListener listener;

	private final SampleWindow window = new SampleWindow();
	private int threshold = DEFAULT_LEVEL;

	/**
	 * Represents a shake event listener
	 */
	public interface ShakeListener {

		/**
		 * Fired when a shake is detected
		 */
		void onShake();
	}

	/**
	 * Set shake listener.
	 *
	 * @param listener the listener to be notified on shake event
	 * @see com.lanviza.feedback.ShakeDetector.ShakeListener
	 */
	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean exceeds = exceedsThreshold(event);

		// Readings below the threshold are added too, so quiet readings dilute the ratio that
		// isShaking checks.
		window.add(event.timestamp, exceeds);
		if (window.isShaking()) {
			// The window is cleared before notifying, so one shake fires once and the next one
			// needs a fresh 250 ms of samples.
			window.clear();

			// notify listener
			ShakeListener l = listener;
			if (l != null) {
				l.onShake();
			}
		}
	}

	/**
	 * Squared values are compared so no square root is needed. At threshold 13 the bar is 169, so
	 * a reading of (9, 9, 5) gives 187 and counts.
	 */
	private boolean exceedsThreshold(SensorEvent event) {
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		double magnitude = x * x + y * y + z * z;

		int threshold = this.threshold;
		return magnitude > (double) threshold * threshold;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Stack of spare samples; a recycled node keeps its old fields until add overwrites them.
	 */
	static class NodePool {
		private Sample head;

		Sample obtain() {
			Sample sample = head;
			if (sample == null) {
				sample = new Sample();
			} else {
				head = sample.next;
			}
			return sample;
		}

		void recycle(Sample sample) {
			sample.next = head;
			head = sample;
		}
	}

	static class SampleWindow {
		private static final long WINDOW_NANOS = 500_000_000L;
		private static final long MIN_SPAN_NANOS = 250_000_000L;
		private static final int MIN_SAMPLES = 4;

		private final NodePool pool = new NodePool();
		private Sample head;
		private Sample tail;
		private int size;
		private int shakeCount;

		void add(long nanos, boolean exceeds) {
			// Drops samples more than 500 ms older than the new one, but never while fewer than
			// four are held, so sparse input still leaves a few samples to judge.
			trim(nanos - WINDOW_NANOS);

			Sample sample = pool.obtain();
			sample.timestamp = nanos;
			sample.shaking = exceeds;
			// Reset because a recycled node still links to its old neighbour.
			sample.next = null;

			if (tail != null)
				tail.next = sample;
			tail = sample;

			if (head == null) {
				head = sample;
			}

			size++;

			if (sample.shaking) {
				shakeCount++;
			}
		}

		void clear() {
			while (head != null) {
				Sample sample = head;
				head = sample.next;
				pool.recycle(sample);
			}
			tail = null;
			size = 0;
			shakeCount = 0;
		}

		void trim(long boundary) {
			while (size >= MIN_SAMPLES && head != null && boundary - head.timestamp > 0) {
				Sample oldest = head;
				if (oldest.shaking) {
					shakeCount--;
				}
				size--;
				head = oldest.next;
				if (head == null) {
					tail = null;
				}
				pool.recycle(oldest);
			}
		}

		List<Sample> toList() {
			List<Sample> result = new ArrayList<Sample>();
			for (Sample sample = head; sample != null; sample = sample.next) {
				result.add(sample);
			}
			return result;
		}

		boolean isShaking() {
			if (tail == null || head == null) {
				return false;
			}
			long span = tail.timestamp - head.timestamp;
			if (span < MIN_SPAN_NANOS) {
				return false;
			}
			// About three quarters, with each part rounded down: 10 samples need 5 + 2 = 7 above
			// the threshold, and 4 samples need 3.
			return shakeCount >= (size >> 1) + (size >> 2);
		}
	}

	static class Sample {
		long timestamp;
		boolean shaking;
		Sample next;
	}
}
