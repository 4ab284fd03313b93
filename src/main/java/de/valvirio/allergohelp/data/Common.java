/*
 * Static helpers for dd.MM.yyyy date text, for converting dp to pixels, and for sizing a ListView
 * to the full height of its rows.
 */
package de.valvirio.allergohelp.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Common {
	private static final String DATE_FORMAT = "dd.MM.yyyy";

	public static String convertDateToString(Date date) {
		// A new SimpleDateFormat is made on each call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * A text that is no date, such as "Heute", gives today.
	 */
	public static Calendar convertStringToCalendarDate(String date) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
		} catch (ParseException e) {
		}
		return calendar;
	}

	public static float convertDpToPixel(float dp, Context context) {
		// The scale is densityDpi over 160: on a 320 dpi screen, 10 dp gives 20 px.
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Measured with an unspecified size, so each row reports its natural height.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers fall only between rows: three rows of 40 px with a 1 px divider give 120 + 2 =
		// 122 px.
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
