/*
 * Checks CustomOnTouchDownActionListener by counting execute calls while the main looper's clock
 * is moved forward by hand.
 */
package de.quataro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: a held touch repeats the action until the finger is lifted or leaves the view.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomOnTouchDownActionListenerTest {
	private int executed;
	private View view;
	private CustomOnTouchDownActionListener listener;

	@Before
	public void setUp() {
		view = new View(RuntimeEnvironment.getApplication());
		// Gives the view 100 by 100 bounds, so x = 90 lies inside the view and x = 150 lies
		// outside it.
		view.layout(0, 0, 100, 100);
		listener = new CustomOnTouchDownActionListener() {
			@Override
			protected void execute() {
				executed++;
			}
		};
	}

	private void touch(int action, float x) {
		listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, 50, 0));
	}

	private static void wait(int millis) {
		// Moves the paused main looper's clock forward and runs what falls due, so the timing in
		// the tests is exact.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void repeatsWhilePressedAndStopsOnRelease() {
		// One call happens on touch down, then one every 140 ms, so after 3 × 140 ms the count is
		// 1 + 3 = 4.
		touch(MotionEvent.ACTION_DOWN, 50);
		wait(0);
		assertEquals(1, executed);
		wait(3 * 140);
		assertEquals(4, executed);

		touch(MotionEvent.ACTION_UP, 50);
		wait(1000);
		assertEquals(4, executed);
	}

	@Test
	public void stopsWhenTheFingerLeavesTheView() {
		touch(MotionEvent.ACTION_DOWN, 50);
		wait(140);
		// Still inside the view, so repeating goes on: 1 call at down, 2 at 140 ms, 3 at 280 ms.
		touch(MotionEvent.ACTION_MOVE, 90);
		wait(140);
		assertEquals(3, executed);

		touch(MotionEvent.ACTION_MOVE, 150);
		wait(1000);
		assertEquals(3, executed);
	}
}
