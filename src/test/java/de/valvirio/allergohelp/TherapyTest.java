/*
 * Walks the therapy tab from start to finish. Adding asks for a name in an alert.
 * FragmentTherapyNew then takes a product row, an injection and a date from a picker dialog, and
 * an interval from a list alert, and the right nav button saves. Results are read back through
 * InternalDataBaseHelper and the TherapyCell labels. The long-press menu on the list renames or
 * deletes, and the last test passes adapter rows back in as convertViews to see that a reused view
 * takes its new row's style and date.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.quataro.ui.TherapyCell;
import de.valvirio.allergohelp.data.Common;
import de.valvirio.allergohelp.data.InternalDataBaseHelper;
import de.valvirio.allergohelp.data.Therapy;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 7 and 8: the therapy list, a new therapy from a product, a date and an interval, rename
 * and delete.
 */
public class TherapyTest extends AppRunner {

	private static List<Therapy> stored() {
		// A new helper on each call reads the current database contents.
		return new InternalDataBaseHelper(RuntimeEnvironment.getApplication()).getTherapies();
	}

	private static void answerWithText(String text) {
		AlertDialog dialog = latestAlert();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private static FragmentTherapyNew addTherapy(ActivityMain main, String name) {
		FragmentTherapy therapies = selectTab(main, "TAB_THERAPIE");
		click(therapies, R.id.imgBtnForward);
		answerWithText(name);
		return (FragmentTherapyNew) top(main);
	}

	private static String label(FragmentTherapy therapies, int index) {
		return ((TherapyCell) therapies.getListAdapter().getItem(index)).label;
	}

	@Test
	public void newTherapyNeedsAProductAndComputesItsDates() {
		ActivityMain main = openMain();
		FragmentTherapy therapies = selectTab(main, "TAB_THERAPIE");
		// An empty list still has one row, the placeholder label at index 0.
		assertEquals("Noch keine Therapie hinzugefügt", label(therapies, 0));
		FragmentTherapyNew therapyNew = addTherapy(main, "Gräser");

		click(therapyNew, R.id.buttonNavRight);
		// Saving without a product shows this message and stores nothing.
		assertEquals("Bitte wählen Sie ein Produkt aus.", shadowOf(latestAlert()).getMessage());
		assertTrue(stored().isEmpty());

		ListView list = therapyNew.getListView();
		// Position 2 picks the first product, stored below as type 1 with 18 dates.
		list.performItemClick(null, 2, 0);
		list.performItemClick(null, 6, 0);
		Dialog picker = ShadowDialog.getLatestDialog();
		((Spinner) picker.findViewById(R.id.spinner)).setSelection(2);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, 0, 5);
		picker.findViewById(R.id.setDate).performClick();
		// Position 7 opens the interval list, and its item 1 yields a ctInterval of 6.
		list.performItemClick(null, 7, 0);
		shadowOf(latestAlert()).clickOnItem(1);
		click(therapyNew, R.id.buttonNavRight);

		Therapy therapy = stored().get(0);
		assertEquals("Gräser", therapy.getTitle());
		assertEquals(1, therapy.getType());
		assertEquals(6, therapy.getCtInterval());
		assertEquals(18, therapy.dateCount());
		assertEquals("22.12.2025", Common.convertDateToString(therapy.getDateWithIndex(0).getDate()));
		assertEquals("05.01.2026", Common.convertDateToString(therapy.getDateWithIndex(2).getDate()));
		assertTrue(therapy.getDateWithIndex(1).isDone());
		assertFalse(therapy.getDateWithIndex(2).isDone());
		// 7 weekly, then 2 weeks, then the chosen interval
		assertEquals("02.02.2026", Common.convertDateToString(therapy.getDateWithIndex(6).getDate()));
		// From index 2, the weekly steps reach index 6 after four weeks; index 7 follows two weeks
		// later, and index 8 after the 6-week interval, which is 42 days.
		assertEquals("16.02.2026", Common.convertDateToString(therapy.getDateWithIndex(7).getDate()));
		long interval = therapy.getDateWithIndex(8).getDate().getTime() - therapy.getDateWithIndex(7).getDate().getTime();
		// Rounding the span to whole days absorbs the one-hour shift when it crosses a
		// daylight-saving change.
		assertEquals(42, Math.round(interval / 86400000.0));

		assertTrue(top(main) instanceof FragmentTherapy);
		assertEquals("Gräser", label(therapies, 0));
	}

	@Test
	public void therapyIsRenamedAndDeleted() {
		ActivityMain main = openMain();
		FragmentTherapyNew therapyNew = addTherapy(main, "Birke");
		// Position 3 picks the second product, which is enough to save.
		therapyNew.getListView().performItemClick(null, 3, 0);
		click(therapyNew, R.id.buttonNavRight);
		// the list was made while empty, and the therapy added since has the long press menu
		FragmentTherapy therapies = selectTab(main, "TAB_THERAPIE");
		ListView list = therapies.getListView();

		// A long press at list position 1 targets the first therapy. Menu item 0 renames it and
		// item 1 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(latestAlert()).clickOnItem(0);
		answerWithText("Birke 2027");
		assertEquals("Birke 2027", stored().get(0).getTitle());
		assertEquals("Birke 2027", label(therapies, 0));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(latestAlert()).clickOnItem(1);
		assertTrue(stored().isEmpty());
		assertEquals("Noch keine Therapie hinzugefügt", label(therapies, 0));
		// Once the list is empty again, a long press on the placeholder returns false and opens no
		// menu.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
	}

	@Test
	public void anotherProductDropsAnInjectionItDoesNotHave() {
		FragmentTherapyNew therapyNew = addTherapy(openMain(), "Birke");
		ListView list = therapyNew.getListView();
		list.performItemClick(null, 2, 0);
		list.performItemClick(null, 6, 0);
		Dialog picker = ShadowDialog.getLatestDialog();
		((Spinner) picker.findViewById(R.id.spinner)).setSelection(14);
		picker.findViewById(R.id.setDate).performClick();
		assertEquals("15. Injektion", ((TherapyCell) therapyNew.getListAdapter().getItem(5)).label);

		// the second product has ten injections
		list.performItemClick(null, 3, 0);
		// The second product has only ten injections, so the choice falls back to the first
		// injection, and the saved date 0 is not done.
		assertEquals("1. Injektion", ((TherapyCell) therapyNew.getListAdapter().getItem(5)).label);
		click(therapyNew, R.id.buttonNavRight);
		assertFalse(stored().get(0).getDateWithIndex(0).isDone());
	}

	@Test
	public void recycledRowsShowTheirOwnStyleAndDate() {
		FragmentTherapyNew therapyNew = addTherapy(openMain(), "Birke");
		ListAdapter adapter = therapyNew.getListAdapter();
		ListView list = therapyNew.getListView();
		TextView fresh = (TextView) adapter.getView(5, null, list).findViewById(R.id.label);

		// the header row shows the last injection next, then a product without a date
		View row = adapter.getView(5, adapter.getView(0, null, list), list);
		TextView label = (TextView) row.findViewById(R.id.label);
		assertEquals(fresh.getCurrentTextColor(), label.getCurrentTextColor());
		assertEquals(fresh.getPaddingLeft(), label.getPaddingLeft());
		assertFalse(label.getTypeface() != null && label.getTypeface().isBold());
		// The same view reused for product row 1 must come back with an empty date text.
		row = adapter.getView(1, row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.date)).getText().toString());
	}
}
