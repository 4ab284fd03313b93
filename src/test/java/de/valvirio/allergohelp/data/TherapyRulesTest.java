/*
 * Exercises Therapy's date rules directly, without UI, from a fixed Monday START with results
 * measured in whole days by daysFromStart. Plans come from getTherapyEventsArrayWithStartDate and
 * are installed with setDates. initFlags then derives counters and edit locks, so tests that
 * depend on those call it first. Pre-season plans are split into yearly parts, and the backup
 * methods let the editor change one part while the whole plan is kept.
 */
package de.valvirio.allergohelp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: the date rules behind the therapy planner and its editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TherapyRulesTest {
	private static final long DAY = 24L * 3600 * 1000;
	private static final Date START = new Date(1767600000000L); // 05.01.2026, a Monday

	private final Context context = RuntimeEnvironment.getApplication();

	private static Therapy therapy(int type, int injections, int itWeeks) {
		// Only type, injection count and the weekly-phase length vary; the remaining arguments are
		// the same for every therapy built here.
		return new Therapy(0, "Test", type, injections, itWeeks, 1, 2, 4, 4, 8, 12, null, false);
	}

	private static Date day(long days) {
		return new Date(START.getTime() + days * DAY);
	}

	private static long daysFromStart(TherapyDate date) {
		// Rounding to whole days absorbs the one-hour shift when a span crosses a daylight-saving
		// change.
		return Math.round((date.getDate().getTime() - START.getTime()) / (double) DAY);
	}

	@Test
	public void datesFollowWeeklyThenTwoWeeksThenTheInterval() {
		Therapy therapy = therapy(1, 12, 7);

		// Start index 1 puts index 0 on START. Seven weekly dates run 0 to 42, index 7 comes two
		// weeks later at 56, and index 8 comes 28 days after that at 84.
		List<TherapyDate> dates = therapy.getTherapyEventsArrayWithStartDate(START, 1);
		assertEquals(12, dates.size());
		assertEquals(0, daysFromStart(dates.get(0)));
		assertEquals(42, daysFromStart(dates.get(6)));
		assertEquals(56, daysFromStart(dates.get(7)));
		assertEquals(84, daysFromStart(dates.get(8)));
		assertTrue(dates.get(0).isSeasonStart);
		assertFalse(dates.get(1).isSeasonStart);
		assertFalse(dates.get(0).isDone());

		// a later injection lands on the chosen date, the ones before it count as done
		dates = therapy.getTherapyEventsArrayWithStartDate(START, 9);
		// Start index 9 puts index 8 on START. Counting back: index 7 is 28 days earlier (-28),
		// index 6 is 14 more (-42), and six weekly steps reach index 0 at -84.
		assertEquals(0, daysFromStart(dates.get(8)));
		assertEquals(-28, daysFromStart(dates.get(7)));
		assertEquals(-84, daysFromStart(dates.get(0)));
		assertTrue(dates.get(7).isDone());
		assertFalse(dates.get(8).isDone());
	}

	@Test
	public void errorLevelsFollowTheTypeAndPhaseLimits() {
		Therapy type1 = therapy(1, 12, 7);
		// Measured against START, the weekly phase flags 6 days as too early, allows 14, gives the
		// first above level at 15 and the second at 29.
		assertEquals(Therapy.kTherapyDateErrorBelow1, type1.getDateErrorLevel(1, day(6), START));
		assertEquals(Therapy.kTherapyDateValid, type1.getDateErrorLevel(1, day(14), START));
		assertEquals(Therapy.kTherapyDateErrorAbove1, type1.getDateErrorLevel(1, day(15), START));
		assertEquals(Therapy.kTherapyDateErrorAbove2, type1.getDateErrorLevel(1, day(29), START));
		// from the 8th injection on the continuation limits apply
		assertEquals(Therapy.kTherapyDateValid, type1.getDateErrorLevel(7, day(56), START));
		assertEquals(Therapy.kTherapyDateErrorAbove1, type1.getDateErrorLevel(7, day(57), START));
		assertEquals(Therapy.kTherapyDateErrorAbove2, type1.getDateErrorLevel(7, day(85), START));
		assertEquals(Therapy.kTherapyDateValid, type1.getDateErrorLevel(-1, day(85), START));

		Therapy type3 = therapy(3, 12, 8);
		// With 8 weekly weeks, index 8 still uses the weekly limits, while index 9 gives below2 up
		// to 27 days and becomes valid at 28.
		assertEquals(Therapy.kTherapyDateErrorBelow1, type3.getDateErrorLevel(8, day(6), START));
		assertEquals(Therapy.kTherapyDateErrorAbove1, type3.getDateErrorLevel(8, day(15), START));
		assertEquals(Therapy.kTherapyDateErrorBelow2, type3.getDateErrorLevel(9, day(6), START));
		assertEquals(Therapy.kTherapyDateErrorBelow2, type3.getDateErrorLevel(9, day(27), START));
		assertEquals(Therapy.kTherapyDateValid, type3.getDateErrorLevel(9, day(28), START));
		assertEquals(Therapy.kTherapyDateErrorAbove2, type3.getDateErrorLevel(9, day(85), START));

		// a pre-season therapy does not check the gap between two seasons
		Therapy type2 = therapy(Therapy.kTherapyTypePreSaison, 10, 7);
		TherapyDate first = new TherapyDate(START, false);
		TherapyDate second = new TherapyDate(day(300), false);
		second.part = 1;
		// The second date sits in part 1, 300 days on, and is valid because the gap between
		// seasons is not checked.
		assertEquals(Therapy.kTherapyDateValid, type2.getDateErrorLevel(1, second, first));
	}

	@Test
	public void aTooLongGapRestartsTheCountAndFreezesTheDatesBefore() {
		Therapy therapy = therapy(1, 6, 7);
		List<TherapyDate> dates = new ArrayList<TherapyDate>();
		// The 46-day gap from day 14 to day 60 is too long. initFlags restarts the counter at
		// index 3 and locks indexes 0 to 2 against editing.
		for (long d : new long[] { 0, 7, 14, 60, 67, 74 })
			dates.add(new TherapyDate(day(d), false));
		therapy.setDates(dates);

		therapy.initFlags();

		int[] counters = { 0, 1, 2, 0, 1, 2 };
		for (int i = 0; i < counters.length; i++) {
			assertEquals(counters[i], therapy.getDateWithIndex(i).counter);
			assertEquals(i < 3, therapy.getDateWithIndex(i).isNoedit());
		}
		assertEquals(Therapy.kTherapyDateErrorAbove2, therapy.getDateErrorLevel(3));
		// Day 60 starts a new count, so only an interval containing it, such as 55 to 61, reports
		// one.
		assertTrue(therapy.newCountExistsInInterval(day(55), day(61)));
		assertFalse(therapy.newCountExistsInInterval(day(5), day(50)));
	}

	@Test
	public void restartAndReturnRebuildTheDatesFromAnIndex() {
		Therapy therapy = therapy(1, 12, 7);
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 1));
		therapy.getDateWithIndex(3).setDate(day(60));

		// The count restarts at index 3 on day 60 with all 12 injections, giving 3 + 12 = 15
		// dates, and index 4 follows a week later at 67.
		therapy.addNewTherapyStartingWithIndex(3);
		assertEquals(15, therapy.dateCount());
		assertEquals(60, daysFromStart(therapy.getDateWithIndex(3)));
		assertEquals(67, daysFromStart(therapy.getDateWithIndex(4)));
		assertEquals(0, therapy.getDateWithIndex(3).counter);

		therapy = therapy(1, 12, 7);
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 1));
		therapy.initFlags();
		therapy.getDateWithIndex(5).setDate(day(40));

		// Only the dates from index 5 are rebuilt, with the count kept at 12: index 6 follows a
		// week later at 47, and index 7 two weeks after that at 61.
		therapy.returnToRecentTherapyStartingWithIndex(5);
		assertEquals(12, therapy.dateCount());
		assertEquals(40, daysFromStart(therapy.getDateWithIndex(5)));
		assertEquals(47, daysFromStart(therapy.getDateWithIndex(6)));
		assertEquals(61, daysFromStart(therapy.getDateWithIndex(7)));
	}

	@Test
	public void seasonPartsAreFilledAddedAndCut() {
		Therapy therapy = therapy(Therapy.kTherapyTypePreSaison, 6, 3);
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 1));
		therapy.initFlags();

		// Filling part 0 grows the plan to 10 dates, numbers index 9 as season date 9, and puts
		// index 6 two weeks after index 5.
		therapy.checkDatesForSaisonPart(0, context);
		assertEquals(10, therapy.dateCount());
		assertEquals(9, therapy.getDateWithIndex(9).counterForSaisonDate);
		assertEquals(daysFromStart(therapy.getDateWithIndex(5)) + 14, daysFromStart(therapy.getDateWithIndex(6)));

		// A new year appends 10 dates of part 1, starting 365 days on with the season counter back
		// at 0.
		therapy.addYearForSaisonTherpay(context);
		assertEquals(20, therapy.dateCount());
		TherapyDate seasonStart = therapy.getDateWithIndex(10);
		assertEquals(1, seasonStart.part);
		assertTrue(seasonStart.isSeasonStart);
		assertEquals(365, daysFromStart(seasonStart));
		assertEquals(0, seasonStart.counterForSaisonDate);

		therapy.getDateWithIndex(10).setDone(true);
		therapy.getDateWithIndex(11).setDone(true);
		// With two dates of part 1 checked, cutting after the last checked one leaves 10 + 2 = 12.
		therapy.deleteDatesForPreSaisonTherapieForOnePartAfterLastCheckedDate(context);
		assertEquals(12, therapy.dateCount());
	}

	@Test
	public void backupRestoreAndMergeKeepTheOtherParts() {
		Therapy therapy = therapy(Therapy.kTherapyTypePreSaison, 10, 7);
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 1));
		therapy.addYearForSaisonTherpay(context);
		// With every part-0 date done, the current part is the second year, so index 0 of the
		// current list is index 10 of the whole plan.
		for (int i = 0; i < 10; i++)
			therapy.getDateWithIndex(i).setDone(true);

		// the editor works on the current part only, the backup keeps the whole plan
		for (boolean merge : new boolean[] { false, true }) {
			therapy.backupDates();
			therapy.setDates(therapy.getDatesForCurrentTherapyPart());
			assertEquals(10, therapy.dateCount());
			therapy.getDateWithIndex(0).setDate(day(400));
			// The edit moves only the working list, so the backup still holds the season start at
			// 365.
			assertEquals(365, daysFromStart(therapy.getDatesBackup().get(10)));
			if (merge)
				therapy.mergeBackupDates();
			else
				therapy.restoreDates();

			assertEquals(20, therapy.dateCount());
			assertEquals(0, daysFromStart(therapy.getDateWithIndex(0)));
			// Restore throws the edit away (365), while merge writes it back (400). Part 0 is
			// untouched either way, and the backup is cleared afterwards. The restore run comes
			// first, so the merge run starts from the unedited plan.
			assertEquals(merge ? 400 : 365, daysFromStart(therapy.getDateWithIndex(10)));
			assertNull(therapy.getDatesBackup());
		}
	}

	@Test
	public void therapySurvivesTheStringRoundTrip() {
		Therapy therapy = therapy(3, 12, 8);
		// Start index 4 marks dates 0 to 3 done, which the copy must keep along with the type, the
		// dates and the changed flag.
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 4));
		therapy.setChangedDates(true);

		Therapy copy = Therapy.getObjectFromString(Therapy.getStringFromObject(therapy));

		assertEquals(3, copy.getType());
		assertEquals(12, copy.dateCount());
		assertEquals(therapy.getDateWithIndex(5).getDate(), copy.getDateWithIndex(5).getDate());
		assertTrue(copy.getDateWithIndex(2).isDone());
		assertTrue(copy.hasChangedDates());
		assertNull(Therapy.getObjectFromString(null));
	}

	@Test
	public void fourthYearAddsTheTypesNumberOfDates() {
		Therapy therapy = therapy(3, 12, 8);
		therapy.setDates(therapy.getTherapyEventsArrayWithStartDate(START, 1));

		// A type 3 plan of 12 gains 13 dates for the fourth year, 25 in all, and the first new one
		// lies 28 days after the last old one.
		therapy.makeDatesFor4thYearOfTherapy(context);

		assertEquals(25, therapy.dateCount());
		assertEquals(daysFromStart(therapy.getDateWithIndex(11)) + 28, daysFromStart(therapy.getDateWithIndex(12)));
	}
}
