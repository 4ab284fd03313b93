/*
 * Binds a list of therapy detail cells to rows. getView reuses or inflates a row and fills in the
 * injection, date, done text and icon of the cell at that position. It then styles the row. A
 * section-header row gets the header background, wider horizontal padding and bold text in the
 * list item colour. Any other row gets normal text in the answer colour and a background chosen by
 * its place in the list: first, last, default, or a separate background when the list holds
 * exactly one item.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.valvirio.allergohelp.R;
import de.valvirio.allergohelp.data.Common;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class TherapyDetailListViewAdapter extends ArrayAdapter<TherapyDetailCell> {
    private Context context;
    /**
     * The same list is passed to the superclass, whose getCount sizes the list, so getView's
     * position lookups and getCount agree.
     */
    private ArrayList<TherapyDetailCell> data;
    private int layout, textViewId;
    /**
     * Drawable resource ids. For first, last and default, zero means the background is left
     * unchanged. The header background is used only when above zero, and the only-one background
     * whenever it is above -1.
     */
    private int firstItemBackground, lastItemBackground, defaultItemBackground, onlyOneItemBackground, sectionHeaderItemBackground;
    private View.OnClickListener listener;

    public TherapyDetailListViewAdapter(Context context, ArrayList<TherapyDetailCell> objects, int resource,
                                        int textViewResourceId, int onlyOneItemBackground, int firstItemBackground, int defaultItemBackground, int lastItemBackground, int sectionHeaderItemBackground, View.OnClickListener listener) {
        super(context, resource, textViewResourceId, objects);
        Log.d(TherapyDetailListViewAdapter.class.getName(), "Repository data size: " + objects.size());
        this.context = context;
        this.data = objects;
        this.textViewId = textViewResourceId;
        this.layout = resource;

        this.listener = listener;

        this.defaultItemBackground = defaultItemBackground;
        this.firstItemBackground = firstItemBackground;
        this.lastItemBackground = lastItemBackground;
        this.onlyOneItemBackground = onlyOneItemBackground;
        this.sectionHeaderItemBackground = sectionHeaderItemBackground;
    }

    /**
     * Takes effect on the next getView call; rows already on screen keep their background until
     * they are bound again.
     */
    public void setOnlyOneItemBackground(int onlyOneItemBackground) {
        this.onlyOneItemBackground = onlyOneItemBackground;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps the text, icon and styling from its last binding until the steps
        // below overwrite them.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent attaches no parent layout parameters to the row's root.
            row = inflater.inflate(layout, null);
        }
        // A null cell leaves a recycled row showing the previous item unchanged.
        TherapyDetailCell cell = data.get(position);
        if (cell != null) {
            TextView label = row.findViewById(R.id.label);
            // Formatting with "%s" writes the text "null" for a null injection, while date and
            // done below become empty instead.
            if (label != null)
                label.setText(String.format("%s", cell.injection));

            TextView date = (TextView) row.findViewById(R.id.date);
            if (date != null) {
                date.setText(cell.date != null ? String.format("%s", cell.date) : "");
            }
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            if (icon != null) {
                // A negative icon sets no image, so a recycled row keeps the icon of the item it
                // showed before.
                if (cell.icon > -1)
                    icon.setImageResource(cell.icon);
            }
            TextView done = (TextView) row.findViewById(R.id.done);
            if (done != null) {
                done.setText(cell.done != null ? String.format("%s", cell.done) : "");
            }

            // The background view is found by tag, not by id. Without it, no padding, colour,
            // typeface or background is applied.
            View itemBackgroundView = row.findViewWithTag("itemBackgroundView");
            if (itemBackgroundView != null) {
                // Header styling needs both a header background above zero and a cell that reports
                // itself as a header.
                if (sectionHeaderItemBackground > 0 && cell.isSectionHeader()) {
                    itemBackgroundView.setBackgroundResource(sectionHeaderItemBackground);
                    // 15dp left and right and 10dp top and bottom, converted to pixels by Common
                    // and truncated to int.
                    label.setPadding((int) Common.convertDpToPixel(15f, context), (int) Common.convertDpToPixel(10f, context), (int) Common.convertDpToPixel(15f, context), (int) Common.convertDpToPixel(10f, context));
                    label.setTextColor(context.getResources().getColor(R.color.listItemTextColor));
                    label.setTypeface(null, Typeface.BOLD);
                    date.setTextColor(context.getResources().getColor(R.color.listItemTextColor));
                    date.setTypeface(null, Typeface.BOLD);
                    done.setTextColor(context.getResources().getColor(R.color.listItemTextColor));
                    done.setTypeface(null, Typeface.BOLD);
                } else {
                    // Each non-header binding resets the padding, colour and typeface, so a
                    // recycled header row loses its header look.
                    label.setPadding((int) Common.convertDpToPixel(10f, context), (int) Common.convertDpToPixel(10f, context), (int) Common.convertDpToPixel(10f, context), (int) Common.convertDpToPixel(10f, context));
                    label.setTextColor(context.getResources().getColor(R.color.listItemQuizAnswerTextColor));
                    label.setTypeface(null, Typeface.NORMAL);
                    date.setTextColor(context.getResources().getColor(R.color.listItemQuizAnswerTextColor));
                    date.setTypeface(null, Typeface.NORMAL);
                    done.setTextColor(context.getResources().getColor(R.color.listItemQuizAnswerTextColor));
                    done.setTypeface(null, Typeface.NORMAL);
                    // With three items, position 0 gets first, 2 gets last and 1 gets default.
                    // With one item, position 0 gets only-one if it is above -1, otherwise first.
                    // If first is zero, that single row falls to the last check, because 0 equals
                    // getCount() - 1.
                    if (position == 0 && firstItemBackground != 0) {
                        if (getCount() == 1 && onlyOneItemBackground > -1)
                            itemBackgroundView.setBackgroundResource(onlyOneItemBackground);
                        else
                            itemBackgroundView.setBackgroundResource(firstItemBackground);
                    } else if (position == getCount() - 1 && lastItemBackground != 0)
                        itemBackgroundView.setBackgroundResource(lastItemBackground);
                    else if (defaultItemBackground != 0)
                        itemBackgroundView.setBackgroundResource(defaultItemBackground);
                }
            }
        }
        return row;
    }
}
