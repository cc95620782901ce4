/*
 * Turns raw touch events on a view into four directional swipe callbacks that subclasses override.
 * onTouch feeds each event to a GestureDetector, whose inner listener classifies a fling by its
 * dominant axis, its distance and its speed, then calls the matching onSwipe method.
 */
package net.sytavio.bolt.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	protected SwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new GestureListener());
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
		// Must be overridden by subclasses that react to downward swipes.
		throw null;
	}

	/**
	 * Returns what the detector consumed; an ACTION_UP it did not consume goes to performClick, so
	 * ordinary clicks still reach the view.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !handled) {
		    v.performClick();
		}
		return handled;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		/**
		 * Claiming the down event keeps the rest of the gesture coming to this listener, so
		 * onFling can be reached.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis. A fling 150 px right and 40 px down with
				// velocityX 300 is a right swipe, while one moving 80 px on its main axis is under
				// the 100 threshold and is ignored.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						result = true;
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {				
					if (diffY > 0) {
						onSwipeDown();
					} else {
						onSwipeUp();
					}
					result = true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}
}
