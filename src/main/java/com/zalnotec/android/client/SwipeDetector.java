/*
 * Keeps the down position and the swipe flag across one gesture. Down records the start and clears
 * the flag; up decides the flag.
 */
package com.zalnotec.android.client;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on a list. A touch that ends at least MIN_DISTANCE pixels sideways of where
 * it began, and moved more sideways than up or down, is a swipe. No touch is consumed, so the
 * list still reports the item click, which then asks swipeDetected().
 */
public class SwipeDetector implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;
	private float downX;
	private float downY;
	private boolean swipe = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Move and cancel events are ignored, and a cancel leaves the flag as it was.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swipe = false;
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = Math.abs(event.getX() - downX);
			// A touch from (10,50) to (130,80) gives deltaX 120, which is at least 100 and greater
			// than 30, so it is a swipe. Ending at (90,200) is not, because 80 < 100.
			swipe = deltaX >= MIN_DISTANCE && deltaX > Math.abs(event.getY() - downY);
			break;
		}
		return false;
	}

	public boolean swipeDetected() {
		return swipe;
	}

}
