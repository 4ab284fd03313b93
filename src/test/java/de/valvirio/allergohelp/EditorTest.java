package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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

import java.util.Date;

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
	private ShadowActivity.IntentForResult started;

	@Before
	public void openDetail() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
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
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		waitFor(() -> true);
	}

	private static <T extends View> T child(ActivityTherapyEdit editor, Class<T> type) {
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
		started = shadowOf(main).getNextStartedActivityForResult();
		ActivityTherapyEdit editor = Robolectric.buildActivity(ActivityTherapyEdit.class, started.intent).setup().get();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);

		TherapyEditorWeekView weekView = child(editor, TherapyEditorWeekView.class);
		float x = weekView.getDatePointPosition(therapy.getDateWithIndex(1)) + 2;
		touch(weekView, MotionEvent.ACTION_DOWN, x);
		touch(weekView, MotionEvent.ACTION_UP, x);
		waitFor(() -> child(editor, TherapyEditorDayView.class) != null);
		assertEquals("Fertig", ((TextView) editor.findViewById(R.id.buttonNavRight)).getText());

		TherapyEditorDayView dayView = child(editor, TherapyEditorDayView.class);
		x = dayView.getDatePointPosition(therapy.getDateWithIndex(1).getDate()) + 2;
		touch(dayView, MotionEvent.ACTION_DOWN, x);
		touch(dayView, MotionEvent.ACTION_MOVE, (float) (x + days * TherapyEditor.DV_WEEK_LENGTH / 7.0));
		touch(dayView, MotionEvent.ACTION_UP, (float) (x + days * TherapyEditor.DV_WEEK_LENGTH / 7.0));
		waitFor(() -> true);
		return editor;
	}

	private static long daysBetween(Date from, Date to) {
		return Math.round((to.getTime() - from.getTime()) / 86400000.0);
	}

	@Test
	public void draggedDateMovesTheLaterOnesWarnsAndIsSaved() {
		ActivityTherapyEdit editor = editSecondDate(8);
		assertEquals(editor.getString(R.string.therapy_date_edit_warning_above1),
				((TextView) editor.findViewById(R.id.warningMessage)).getText().toString());

		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);
		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> "Änderungen gespeichert!".equals(shadowOf(latestAlert()).getTitle()));

		Therapy saved = TherapyDetailTest.stored();
		assertEquals(8, daysBetween(therapy.getDateWithIndex(1).getDate(), saved.getDateWithIndex(1).getDate()));
		assertEquals(8, daysBetween(therapy.getDateWithIndex(5).getDate(), saved.getDateWithIndex(5).getDate()));
		assertEquals(0, daysBetween(therapy.getDateWithIndex(0).getDate(), saved.getDateWithIndex(0).getDate()));
	}

	@Test
	public void resetBringsTheDraggedDateBack() {
		ActivityTherapyEdit editor = editSecondDate(8);
		editor.findViewById(R.id.buttonNavLeft).performClick();
		waitFor(() -> child(editor, TherapyEditorWeekView.class) != null);
		assertEquals("Übernehmen", ((TextView) editor.findViewById(R.id.buttonNavRight)).getText());
		assertEquals("", ((TextView) editor.findViewById(R.id.warningMessage)).getText().toString());

		editor.findViewById(R.id.buttonNavRight).performClick();
		waitFor(() -> "Änderungen gespeichert!".equals(shadowOf(latestAlert()).getTitle()));
		assertEquals(0, daysBetween(therapy.getDateWithIndex(1).getDate(), TherapyDetailTest.stored().getDateWithIndex(1).getDate()));
	}

	@Test
	public void portraitReturnsTheTherapyToSaveOrDiscard() {
		for (boolean save : new boolean[] { false, true }) {
			ActivityTherapyEdit editor = editSecondDate(3);
			turn(true);
			turn(false);
			assertTrue(editor.isFinishing());
			shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			waitFor(() -> true);

			assertEquals("Änderungen speichern?", shadowOf(latestAlert()).getTitle());
			latestAlert().getButton(save ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> true);
			assertEquals(save ? 3 : 0, daysBetween(therapy.getDateWithIndex(1).getDate(), TherapyDetailTest.stored().getDateWithIndex(1).getDate()));
			for (int i = 0; i < 3; i++)
				assertEquals("" + (i + 1), ((TherapyDetailCell) detail.getListAdapter().getItem(i + 1)).injection);
		}
	}
}
