package de.quataro.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls execute() every delay() ms from touch down until up, cancel, outside, or a move that
 * leaves the view. Subclasses override the hooks and return false, so other listeners still see
 * the event.
 */
public class CustomOnTouchDownActionListener implements View.OnTouchListener {

	private boolean canExecute = false;
	private Rect touchRect = null;
	
	private final Handler handler = new Handler();
	/**
	 * Posts itself again only while canExecute is true, so clearing the flag stops the loop even
	 * if a run is already queued.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (canExecute) {
				execute();
				handler.postDelayed(this, delay());
			}
		}
	};
	
	/**
	 * Sets new status for "canExecute" to let execute runnable at next run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(CustomOnTouchDownActionListener.class.getName(), "Touch down event");
			
			onTouchStart();
			
			// Stored in parent coordinates. MOVE adds getLeft/getTop to the view-local event
			// position so both are compared in the same space.
			touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			
			// Prevents a second posting chain if another DOWN arrives while the action is already
			// repeating.
			if (!canExecute) {
				canExecute = true;
				// The first execute() runs at once; only later runs wait delay().
				handler.post(runnable);
            }
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Log.d(CustomOnTouchDownActionListener.class.getName(), "Touch up event");
			
			onTouchUp();
			
			canExecute = false;
			handler.removeCallbacks(runnable);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// stop repeating once the finger leaves the view's bounds
			if (!touchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
				canExecute = false;
				handler.removeCallbacks(runnable);				
			}
		}
		
		// we don't consume the event here
		return false;
	}
		
	/**
	 * Will be executed onTouchDown
	 */
	protected void onTouchStart() {
		
	}
	
	/**
	 * Will be executed onTouchUp
	 */
	protected void onTouchUp() {
		
	}
	
	/**
	 * Executed repeatedly while the view is touched, every delay() ms.
	 */
	protected void execute() {
		
	}
	
	/**
	 * This method returns a delay in ms for repeating the method
	 */
	protected int delay() {
		// Delay time in milliseconds
		return 140;
	}
}
