/*
 * ArrayAdapter over HTML-formatted strings that builds each row from scratch and styles it from
 * optional lists indexed by row position. Those lists hold secondary text, dates, up to three
 * icons, a text colour per row and section-header flags. Each constructor fills a subset of these
 * lists, the others staying null or empty, and getView checks every optional list before using it.
 * Row backgrounds depend on the row's place: a section header wins first, then the first (or only)
 * row, then the last row, and otherwise the default.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.valvirio.allergohelp.R;
import de.valvirio.allergohelp.data.Common;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class CustomListViewAdapter extends ArrayAdapter<String> {

	/**
	 * Row texts are parsed as HTML in getView. The same list is given to ArrayAdapter, so getCount
	 * follows its size.
	 */
	private ArrayList<String> data;
	private ArrayList<String> subdata;
	private ArrayList<String> dateList;
	private int textViewId = 0;
	private int subtextViewId = 0;
	private int layout = 0;
	/**
	 * These hold drawable resource ids. For the default, first and last backgrounds, 0 means leave
	 * the layout's background. onlyOneItemBackground is applied whenever it is above -1.
	 */
	private int defaultItemBackground;
	private int firstItemBackground;
	private int lastItemBackground;
	private int onlyOneItemBackground;
	private int sectionHeaderItemBackground;
	private SherlockFragmentActivity activity;
	/**
	 * Per-row drawable ids; an entry of 0 or less keeps the layout's own image.
	 */
	ArrayList<Integer> iconList;
	/**
	 * Per-row colour resource ids; a negative entry keeps the layout's text colour.
	 */
	ArrayList<Integer> wrongOrRightList;
	ArrayList<Integer> icon2List;
	ArrayList<Integer> icon3List;
	ArrayList<Boolean> isSectionHeaderList;

	/**
	 * This form has no section-header data. The flag list is empty and the header background is 0,
	 * so getView treats every row as a normal row.
	 */
	public CustomListViewAdapter(SherlockFragmentActivity activity, ArrayList<String> data, int layout, int textViewId,
			int oneItemBackground, int firstItemBackground, int middleItemBackground, int lastItemBackground) {

		super(activity.getBaseContext(), layout, textViewId, data);

		this.activity = activity;
		this.data = data;
		this.textViewId = textViewId;
		this.layout = layout;
		this.defaultItemBackground = middleItemBackground;
		this.firstItemBackground = firstItemBackground;
		this.lastItemBackground = lastItemBackground;
		this.onlyOneItemBackground = oneItemBackground;
		this.sectionHeaderItemBackground = 0;
		this.isSectionHeaderList = new ArrayList<Boolean>();
		this.iconList = null;
		this.wrongOrRightList = null;
		this.icon2List = null;
		this.icon3List = null;
	}

	public CustomListViewAdapter(SherlockFragmentActivity activity, ArrayList<String> data, int layout, int textViewId,
			int oneItemBackground, int firstItemBackground, int middleItemBackground, int lastItemBackground,
			int sectionHeaderItemBackground, ArrayList<Boolean> isSectionHeaderList) {

		super(activity.getBaseContext(), layout, textViewId, data);

		this.activity = activity;
		this.data = data;
		this.textViewId = textViewId;
		this.layout = layout;
		this.defaultItemBackground = middleItemBackground;
		this.firstItemBackground = firstItemBackground;
		this.lastItemBackground = lastItemBackground;
		this.onlyOneItemBackground = oneItemBackground;
		this.sectionHeaderItemBackground = sectionHeaderItemBackground;
		this.isSectionHeaderList = isSectionHeaderList;
		this.iconList = null;
		this.wrongOrRightList = null;
		this.icon2List = null;
		this.icon3List = null;
	}

	/**
	 * This form adds a date column and one icon list. wrongOrRightList, icon2List, icon3List and
	 * subdata keep their null field defaults.
	 */
	public CustomListViewAdapter(SherlockFragmentActivity activity, ArrayList<String> data, int layout, int textViewId,
			int oneItemBackground, int firstItemBackground, int middleItemBackground, int lastItemBackground,
			int sectionHeaderItemBackground, ArrayList<String> dateList, ArrayList<Integer> iconList,
			ArrayList<Boolean> isSectionHeaderList) {

		super(activity.getBaseContext(), layout, textViewId, data);

		this.activity = activity;
		this.data = data;
		this.textViewId = textViewId;
		this.layout = layout;
		this.defaultItemBackground = middleItemBackground;
		this.firstItemBackground = firstItemBackground;
		this.lastItemBackground = lastItemBackground;
		this.onlyOneItemBackground = oneItemBackground;
		this.sectionHeaderItemBackground = sectionHeaderItemBackground;
		this.dateList = dateList;
		this.iconList = iconList;
		this.isSectionHeaderList = isSectionHeaderList;
	}

	/**
	 * This is the form CustomListFragment.setData uses; oneItemBackground comes before
	 * firstItemBackground in the parameter order.
	 */
	public CustomListViewAdapter(SherlockFragmentActivity activity, ArrayList<String> data, int layout, int textViewId,
			int oneItemBackground, int firstItemBackground, int middleItemBackground, int lastItemBackground,
			int sectionHeaderItemBackground, ArrayList<Boolean> isSectionHeaderList, ArrayList<Integer> iconList,
			ArrayList<Integer> wrongOrRightList, ArrayList<Integer> icon2List, ArrayList<Integer> icon3List) {

		super(activity.getBaseContext(), layout, textViewId, data);

		this.activity = activity;
		this.data = data;
		this.textViewId = textViewId;
		this.layout = layout;
		this.defaultItemBackground = middleItemBackground;
		this.firstItemBackground = firstItemBackground;
		this.lastItemBackground = lastItemBackground;
		this.onlyOneItemBackground = oneItemBackground;
		this.sectionHeaderItemBackground = sectionHeaderItemBackground;
		this.isSectionHeaderList = isSectionHeaderList;
		this.iconList = iconList;
		this.wrongOrRightList = wrongOrRightList;
		this.icon2List = icon2List;
		this.icon3List = icon3List;
	}

	/**
	 * This form builds two-line rows, with subdata filling the view subtextViewId.
	 * isSectionHeaderList is null here, so no row is styled as a header.
	 */
	public CustomListViewAdapter(SherlockFragmentActivity activity, ArrayList<String> data, ArrayList<String> subdata,
			int layout, int textViewId, int subtextViewId, int oneItemBackground, int firstItemBackground,
			int middleItemBackground, int lastItemBackground) {

		super(activity.getBaseContext(), layout, textViewId, data);
		Log.d(CustomListViewAdapter.class.getName(), "Create view adapter");
		this.activity = activity;
		this.data = data;
		this.subdata = subdata;
		this.subtextViewId = subtextViewId;
		this.textViewId = textViewId;
		this.layout = layout;
		this.defaultItemBackground = middleItemBackground;
		this.firstItemBackground = firstItemBackground;
		this.lastItemBackground = lastItemBackground;
		this.onlyOneItemBackground = oneItemBackground;
		this.sectionHeaderItemBackground = 0;
		this.isSectionHeaderList = null;
		this.iconList = null;
		this.wrongOrRightList = null;
		this.icon2List = null;
		this.icon3List = null;
	}

	/**
	 * Changes the single-row background after construction. Passing -1 turns it off, so a lone row
	 * gets firstItemBackground instead.
	 */
	public void setOnlyOneItemBackground(int bg) {

		this.onlyOneItemBackground = bg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a fresh row is inflated on every call, so no styling carries
		// over from an earlier row. Each branch below only adds styling to that new layout.
		LayoutInflater inflater = activity.getLayoutInflater();
		View row = inflater.inflate(layout, parent, false);

		// Every row layout must contain a TextView with id R.id.label.
		TextView label = (TextView) row.findViewById(R.id.label);
		// Html.fromHtml turns markup such as <b>x</b> into styled spans, and the text is stored as
		// a Spannable.
		label.setText(Html.fromHtml(data.get(position)), TextView.BufferType.SPANNABLE);

		// A value of -1 keeps the layout colour. Section-header styling further down replaces
		// whatever colour is set here.
		if (wrongOrRightList != null && wrongOrRightList.get(position) >= 0) {
			label.setTextColor(activity.getResources().getColor(wrongOrRightList.get(position)));
		}

		if (subtextViewId > 0 && subdata != null) {
			TextView sublabel = (TextView) row.findViewById(subtextViewId);
			sublabel.setText(Html.fromHtml(subdata.get(position)), TextView.BufferType.SPANNABLE);
		}

		if (dateList != null) {
			TextView date = (TextView) row.findViewById(R.id.date);
			if (dateList != null) {
				date.setText(dateList.get(position));
			}
		}

		if (iconList != null) {
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// An icon is set only for entries above 0 and only if the layout has R.id.icon. The
			// second and third icons follow the same rule.
			if (iconList != null && icon != null && iconList.get(position) > 0) {
				icon.setImageResource(iconList.get(position));
			}
		}

		if (icon2List != null) {
			ImageView icon2 = (ImageView) row.findViewById(R.id.icon2);
			if (icon2List != null && icon2 != null && icon2List.get(position) > 0) {
				icon2.setImageResource(icon2List.get(position));
			}
		}

		if (icon3List != null) {
			ImageView icon3 = (ImageView) row.findViewById(R.id.icon3);
			if (icon3List != null && icon3 != null && icon3List.get(position) > 0) {
				icon3.setImageResource(icon3List.get(position));
			}
		}

		// Backgrounds go on the view tagged itemBackgroundView, not on the row root, so a layout
		// without that tag gets no background styling.
		View itemView = row.findViewWithTag("itemBackgroundView");
		if (itemView != null) {

			// The flag lookup is bounds-checked, so rows beyond the end of a shorter flag list
			// count as ordinary rows. A header row also gets 15dp horizontal and 10dp vertical
			// padding, a fixed text colour and bold type.
			if (sectionHeaderItemBackground > 0 && isSectionHeaderList != null
					&& isSectionHeaderList.size() > position && isSectionHeaderList.get(position)) {
				itemView.setBackgroundResource(sectionHeaderItemBackground);
				label.setPadding((int) Common.convertDpToPixel(15, activity), (int) Common.convertDpToPixel(10,
						activity), (int) Common.convertDpToPixel(15, activity),
						(int) Common.convertDpToPixel(10, activity));
				label.setTextColor(activity.getResources().getColor(R.color.listItemTextColor));
				label.setTypeface(null, Typeface.BOLD);
				Log.d(getClass().toString(), "Section header");
			} else if (position == 0 && firstItemBackground != 0) {

				// The single row is both first and last. With getCount() 1 and
				// onlyOneItemBackground 0 or more it gets that background; with -1 it falls back
				// to firstItemBackground.
				if (this.getCount() == 1 && this.onlyOneItemBackground > -1) {
					itemView.setBackgroundResource(this.onlyOneItemBackground);
				} else {
					itemView.setBackgroundResource(firstItemBackground);
				}

			} else if (position == this.getCount() - 1 && lastItemBackground != 0) {
				itemView.setBackgroundResource(lastItemBackground);
			} else {
				// When defaultItemBackground is 0, middle rows keep the layout's own background.
				if (this.defaultItemBackground != 0) {
					itemView.setBackgroundResource(this.defaultItemBackground);
				}
			}
		}

		return row;
	}
}
