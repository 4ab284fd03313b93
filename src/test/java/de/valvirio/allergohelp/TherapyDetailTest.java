/*
 * Stores a therapy through Therapy and InternalDataBaseHelper, opens its detail list from the
 * therapy tab, and checks how ticking dates changes the saved done flags, the row icons and the
 * dialogs. Every assertion re-reads the therapy with stored(), so it sees what was persisted and
 * not an in-memory object. Calendar export and removal are measured on the inserts and deletes the
 * shadow ContentResolver records.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import de.quataro.ui.TherapyDetailCell;
import de.valvirio.allergohelp.data.InternalDataBaseHelper;
import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.data.TherapyDate;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: a therapy's dates as a checklist, the dialogs that checking brings, and the calendar.
 */
public class TherapyDetailTest extends AppRunner {

	/**
	 * The L keeps the arithmetic in long: 28 * DAY is 2,419,200,000 ms, beyond Integer.MAX_VALUE.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/** A stored therapy of the given type, as FragmentTherapyNew makes it from content.sqlite. */
	static Therapy storeTherapy(int type) {
		Therapy therapy = new Therapy(0, "Test");
		therapy.setType(type);
		// Type 2 gets 10 injections and smaller continuation values; any other type gets 18.
		therapy.setInjections(type == 2 ? 10 : 18);
		therapy.setItWeeks(7);
		therapy.setIt50(2);
		therapy.setItNew(4);
		therapy.setCtInterval(4);
		therapy.setCt50(type == 2 ? 6 : 8);
		therapy.setCtNew(type == 2 ? 8 : 12);
		// The result is read back with stored() rather than returned from this object, so this
		// call has to persist the therapy. The start lies seven days in the past, with start index
		// 1.
		therapy.createTherapyEventsWithStartDate(new Date(System.currentTimeMillis() - 7 * DAY), 1, RuntimeEnvironment.getApplication());
		return stored();
	}

	static Therapy stored() {
		// get(0) relies on each test storing exactly one therapy.
		return new InternalDataBaseHelper(RuntimeEnvironment.getApplication()).getTherapies().get(0);
	}

	static FragmentTherapyDetail openDetail(ActivityMain main) {
		FragmentTherapy therapies = selectTab(main, "TAB_THERAPIE");
		therapies.getListView().performItemClick(null, 1, 0);
		return (FragmentTherapyDetail) top(main);
	}

	/** Checks the dates up to and including the one with the index. */
	private static void check(FragmentTherapyDetail detail, int index) {
		// The list position is the date index + 2, one more than the adapter offset used by icon,
		// because list positions run one above adapter indexes.
		detail.getListView().performItemClick(null, index + 2, 0);
		waitFor(() -> true);
	}

	private static int icon(FragmentTherapyDetail detail, int index) {
		// Adapter item 0 is not a date, so date index i is adapter item i + 1.
		return ((TherapyDetailCell) detail.getListAdapter().getItem(index + 1)).icon;
	}

	private static void answerYes() {
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void checkingDatesMarksThemDoneAndMotivates() {
		storeTherapy(1);
		FragmentTherapyDetail detail = openDetail(openMain());
		assertEquals("", shadowOf(latestAlert()).getTitle());

		// Checking index 2 marks dates 0 to 2 done and leaves 3 unchecked.
		check(detail, 2);
		assertTrue(stored().getDateWithIndex(2).isDone());
		assertFalse(stored().getDateWithIndex(3).isDone());
		assertEquals(R.drawable.checked, icon(detail, 0));
		assertEquals(R.drawable.unchecked, icon(detail, 3));

		check(detail, 6);
		assertEquals("Herzlichen Glückwunsch!", shadowOf(latestAlert()).getTitle());

		// Tapping a date that is already done clears index 1 while index 0 stays done.
		check(detail, 1);
		assertFalse(stored().getDateWithIndex(1).isDone());
		assertTrue(stored().getDateWithIndex(0).isDone());
	}

	@Test
	public void lateAndUnusedDatesGetTheirIcons() {
		Therapy therapy = storeTherapy(1);
		// Dates from index 4 on move 28 days later and are saved. Afterwards rows 0 and 3 show
		// unused, 4 shows late and 5 shows unchecked.
		for (int i = 4; i < therapy.dateCount(); i++) {
			TherapyDate date = therapy.getDateWithIndex(i);
			date.setDate(new Date(date.getDate().getTime() + 28 * DAY));
		}
		therapy.save(RuntimeEnvironment.getApplication());

		FragmentTherapyDetail detail = openDetail(openMain());

		assertEquals(R.drawable.unused, icon(detail, 0));
		assertEquals(R.drawable.unused, icon(detail, 3));
		assertEquals(R.drawable.unchecked_late, icon(detail, 4));
		assertEquals(R.drawable.unchecked, icon(detail, 5));
	}

	@Test
	public void lastDateOffersAnotherYear() {
		Therapy therapy = storeTherapy(1);
		FragmentTherapyDetail detail = openDetail(openMain());

		// Checking the last date raises the follow-year alert. Yes adds 11 dates, 18 becoming 29.
		check(detail, therapy.dateCount() - 1);
		assertEquals("Plannung folge Jahr", shadowOf(latestAlert()).getTitle());
		answerYes();

		assertEquals(therapy.dateCount() + 11, stored().dateCount());
	}

	@Test
	public void preSeasonTherapyOffersToEndTheSeason() {
		storeTherapy(Therapy.kTherapyTypePreSaison);
		FragmentTherapyDetail detail = openDetail(openMain());

		// For a pre-season plan of 10 dates, checking index 6 and answering yes leaves 7 dates,
		// the ones up to and including the checked one.
		check(detail, 6);
		assertEquals("Präsaisonal Therapie", shadowOf(latestAlert()).getTitle());
		answerYes();

		assertEquals(7, stored().dateCount());
	}

	@Test
	public void datesAreExportedToAndDeletedFromTheCalendar() {
		Therapy therapy = storeTherapy(1);
		FragmentTherapyDetail detail = openDetail(openMain());
		Button button = (Button) detail.getView().findViewById(R.id.buttonNavRight);
		assertEquals("Export", button.getText());

		// Export inserts two rows per date (36 for 18 dates), gives date 0 a positive event id,
		// and switches the button to Löschen.
		button.performClick();
		waitFor(() -> "Löschen".equals(button.getText().toString()));
		assertTrue(stored().isExported());
		assertTrue(stored().getDateWithIndex(0).getEventId() > 0);
		assertEquals(2 * therapy.dateCount(), shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
		AlertDialog alert = latestAlert();
		assertEquals("Export", shadowOf(alert).getTitle());

		// The second click deletes one URI per date and switches the button back to Export.
		button.performClick();
		waitFor(() -> "Export".equals(button.getText().toString()));
		assertFalse(stored().isExported());
		assertEquals(therapy.dateCount(), shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().size());
	}
}
