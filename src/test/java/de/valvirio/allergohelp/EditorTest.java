/*
 * Drives ActivityTherapyEdit from a therapy's detail screen. Accelerometer events sent through the
 * shadow SensorManager turn the device. The editor that main starts for a result is built from
 * main's recorded intent. Touches at TherapyEditor.TIMELINE_Y_POSITION pick and drag dates in the
 * week and day views. Results are checked on the therapy stored afterwards, compared with the
 * original one in whole days.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quataro.ui.TherapyDetailCell;

import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.editor.TherapyEditor;
import de.valvirio.allergohelp.editor.TherapyEditorDayView;
import de.valvirio.allergohelp.editor.TherapyEditorWeekView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

/**
 * Job 10: turning the device opens the editor on a therapy's detail screen; dates are dragged in
 * the day view, applied, and turning back returns the therapy.
 */
public class EditorTest extends AppRunner {
	private Sensor accelerometer;
	private Therapy therapy;
	private ActivityMain main;
	private FragmentTherapyDetail detail;
	/**
	 * Kept from editSecondDate so that portraitReturnsTheTherapyToSaveOrDiscard can hand the
	 * editor's result back against the intent that started it.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void openDetail() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before openMain, so the accelerometer is already present when the main screen
		// starts.
		shadowOf(sensorManager()).addSensor(accelerometer);
		therapy = TherapyDetailTest.storeTherapy(1);
		main = openMain();
		detail = TherapyDetailTest.openDetail(main);
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Gravity along the device's x axis is landscape, along its y axis portrait. */
	private void turn(boolean landscape) {
		float[] gravity = landscape ? new float[] { 9.81f, 0, 0 } : new float[] { 0, 9.81f, 0 };
		// The timestamp is the current elapsed time in nanoseconds, as a device's sensor event
		// would carry.
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		waitFor(() -> true);
	}

	private static <T extends View> T child(ActivityTherapyEdit editor, Class<T> type) {
		// Looks only at the direct children of R.id.container and gives the first one of the type,
		// or null while none is there; the waits below poll on that null.
		ViewGroup container = (ViewGroup) editor.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (type.isInstance(container.getChildAt(i)))
				return type.cast(container.getChildAt(i));
		}
		return null;
	}

	private static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, TherapyEditor.TIMELINE_Y_POSITION, 0));
	}

	/** Opens the editor by turning the device, picks the second date and drags it by days. */
	private ActivityTherapyEdit editSecondDate(int days) {
		turn(true);
		// Turning to landscape makes main start the editor for a result. Robolectric records
		// started activities instead of running them, so the editor is built here from the
		// recorded intent.
		started = shadowOf(main).getNextStartedActivityForResult();
		ActivityTherapyEdit editor = Robolectric.buildActivity(ActivityTherapyEdit.class, started.intent).setup().get();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);

		TherapyEditorWeekView weekView = child(editor, TherapyEditorWeekView.class);
		float x = weekView.getDatePointPosition(therapy.getDateWithIndex(1)) + 2;
		touch(weekView, MotionEvent.ACTION_DOWN, x);
		// A down and an up at the same x form a tap, which opens the day view for that date, as
		// the wait below checks.
		touch(weekView, MotionEvent.ACTION_UP, x);
		waitFor(() -> child(editor, TherapyEditorDayView.class) != null);
		// In the day view the right button reads Fertig; back in the week view it reads
		// Übernehmen.
		assertEquals("Fertig", ((TextView) editor.findViewById(R.id.buttonNavRight)).getText());

		drag(child(editor, TherapyEditorDayView.class), 1, days);
		return editor;
	}

	/** Drags the date with the index in the day view by days. */
	private void drag(TherapyEditorDayView dayView, int index, int days) {
		float x = dayView.getDatePointPosition(therapy.getDateWithIndex(index).getDate()) + 2;
		touch(dayView, MotionEvent.ACTION_DOWN, x);
		// A day is DV_WEEK_LENGTH / 7 pixels, computed in double so that the fraction of a day is
		// not lost. If DV_WEEK_LENGTH were 700, days = 8 would move the touch 800 px.
		touch(dayView, MotionEvent.ACTION_MOVE, (float) (x + days * TherapyEditor.DV_WEEK_LENGTH / 7.0));
		touch(dayView, MotionEvent.ACTION_UP, (float) (x + days * TherapyEditor.DV_WEEK_LENGTH / 7.0));
		waitFor(() -> true);
	}

	private static long daysBetween(Date from, Date to) {
		// Rounds instead of truncating, so a day made 23 hours long by a clock change still counts
		// as one: 23 hours is 0.96 days, which rounds to 1.
		return Math.round((to.getTime() - from.getTime()) / 86400000.0);
	}

	/** "Fertig" in the day view, then "Übernehmen" in the week view; gives the saved therapy. */
	private static Therapy applyAndSave(ActivityTherapyEdit editor) {
		// The first click on the right button, Fertig, returns to the week view. Only the second
		// click on the same button, Übernehmen, saves and brings up the alert that the wait looks
		// for.
		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);
		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> "Änderungen gespeichert!".equals(shadowOf(latestAlert()).getTitle()));
		return TherapyDetailTest.stored();
	}

	@Test
	public void draggedDateMovesTheLaterOnesWarnsAndIsSaved() {
		// Moving the second date 8 days later shows the above1 warning. The asserts below require
		// later dates to move by the same 8 days while the first date stays put.
		ActivityTherapyEdit editor = editSecondDate(8);
		assertEquals(editor.getString(R.string.therapy_date_edit_warning_above1),
				((TextView) editor.findViewById(R.id.warningMessage)).getText().toString());

		Therapy saved = applyAndSave(editor);
		assertEquals(8, daysBetween(therapy.getDateWithIndex(1).getDate(), saved.getDateWithIndex(1).getDate()));
		assertEquals(8, daysBetween(therapy.getDateWithIndex(5).getDate(), saved.getDateWithIndex(5).getDate()));
		assertEquals(0, daysBetween(therapy.getDateWithIndex(0).getDate(), saved.getDateWithIndex(0).getDate()));
	}

	@Test
	public void dateDraggedOntoThePreviousOneStopsTheDayAfterIt() {
		// Dragged 10 days back, the date stops one day after the first date. Because the fifth
		// date moved -6 days, the move that took effect was 6 days, not 10, and the later dates
		// follow that amount.
		Therapy saved = applyAndSave(editSecondDate(-10));

		assertEquals(1, daysBetween(therapy.getDateWithIndex(0).getDate(), saved.getDateWithIndex(1).getDate()));
		assertEquals(-6, daysBetween(therapy.getDateWithIndex(5).getDate(), saved.getDateWithIndex(5).getDate()));
	}

	@Test
	public void weeksCountFromTheFirstDateDraggedIntoTheNextWeek() {
		TherapyEditorDayView dayView = child(editSecondDate(0), TherapyEditorDayView.class);
		View background = dayView.getBackgroundView();
		// Cleared so that wasInvalidated below reflects only the drag that follows.
		shadowOf(background).clearWasInvalidated();

		// Dragging the first date a week later must make the background redraw.
		drag(dayView, 0, 7);
		assertTrue(shadowOf(background).wasInvalidated());

		// each week draws "Woche" and then its number
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		background.draw(canvas);
		List<String> numbers = new ArrayList<String>();
		// Pairs each drawn text with the one drawn before it, starting at 1 so that i - 1 is never
		// negative.
		for (int i = 1; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			if ("Woche".equals(shadowOf(canvas).getDrawnTextEvent(i - 1).text))
				numbers.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		// Only the first three numbers are compared, and after the move they must still read 1, 2
		// and 3.
		assertEquals(Arrays.asList("1", "2", "3"), numbers.subList(0, 3));
	}

	@Test
	public void restartBeginsAtTheReleasedDateThoughAnotherIsTouched() {
		// five weeks later the gap is too long, and the therapy begins again 100 ms after the release
		ActivityTherapyEdit editor = editSecondDate(35);
		TherapyEditorDayView dayView = child(editor, TherapyEditorDayView.class);
		// The fourth date after the drag: its original time plus 35 days, the same shift the
		// second date got.
		Date fourth = new Date(therapy.getDateWithIndex(3).getDate().getTime() + 35 * TherapyDetailTest.DAY);
		touch(dayView, MotionEvent.ACTION_DOWN, dayView.getDatePointPosition(fourth) + 2);
		// The touch is held without release for 100 ms of looper time, the delay the comment above
		// names.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// The therapy is expected to hold one date more than its injection count once the restart
		// is applied.
		assertEquals(1 + therapy.getInjections(), applyAndSave(editor).dateCount());
	}

	@Test
	public void editorOpensWhenEveryDateIsDone() {
		// After the click at list position dateCount() + 1, turning the device must still start
		// the editor.
		detail.getListView().performItemClick(null, therapy.dateCount() + 1, 0);
		turn(true);

		ActivityTherapyEdit editor = Robolectric.buildActivity(ActivityTherapyEdit.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);
	}

	@Test
	public void resetBringsTheDraggedDateBack() {
		ActivityTherapyEdit editor = editSecondDate(8);
		// The left button resets the edit and returns to the week view.
		editor.findViewById(R.id.buttonNavLeft).performClick();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);
		assertEquals("Übernehmen", ((TextView) editor.findViewById(R.id.buttonNavRight)).getText());
		// The reset also clears the warning text.
		assertEquals("", ((TextView) editor.findViewById(R.id.warningMessage)).getText().toString());

		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> "Änderungen gespeichert!".equals(shadowOf(latestAlert()).getTitle()));
		assertEquals(0, daysBetween(therapy.getDateWithIndex(1).getDate(), TherapyDetailTest.stored().getDateWithIndex(1).getDate()));
	}

	@Test
	public void portraitReturnsTheTherapyToSaveOrDiscard() {
		// Discard runs first and leaves the stored therapy unchanged. The save pass then also
		// starts from the original dates and gives 3 days, not 6.
		for (boolean save : new boolean[] { false, true }) {
			ActivityTherapyEdit editor = editSecondDate(3);
			// Landscape first, then portrait, so the editor sees a turn back to portrait; the
			// assert below checks that it finishes on that turn.
			turn(true);
			turn(false);
			assertTrue(editor.isFinishing());
			// Robolectric doesn't pass results between built activities, so the editor's result
			// code and intent are handed to main by hand.
			shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			waitFor(() -> true);

			assertEquals("Änderungen speichern?", shadowOf(latestAlert()).getTitle());
			// The positive button keeps the three-day move, and the negative one discards it.
			latestAlert().getButton(save ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> true);
			assertEquals(save ? 3 : 0, daysBetween(therapy.getDateWithIndex(1).getDate(), TherapyDetailTest.stored().getDateWithIndex(1).getDate()));
			// Row 0 is skipped. Rows 1 to 3 must carry the injection numbers 1, 2 and 3 after
			// either answer.
			for (int i = 0; i < 3; i++)
				assertEquals("" + (i + 1), ((TherapyDetailCell) detail.getListAdapter().getItem(i + 1)).injection);
		}
	}
}
