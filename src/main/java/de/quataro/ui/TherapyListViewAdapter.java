/*
 * Binds a list of therapy cells, each with a label, optional date and icon, to rows, restyling
 * each row on every getView call. A section-header cell gets the header background, wider padding
 * and bold list-item-coloured text. Any other cell gets zero padding, the label colours captured
 * when a row was inflated, normal text, and a background picked by position: first, last, default,
 * or an only-one background for a single-item list.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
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
public class TherapyListViewAdapter extends ArrayAdapter<TherapyCell> {
    private Context context;
    private ArrayList<TherapyCell> data;
    private int layout, textViewId;
    /**
     * Drawable ids. First, last and default are applied only when non-zero, the header only when
     * above zero, and only-one whenever above -1.
     */
    private int firstItemBackground, lastItemBackground, defaultItemBackground, onlyOneItemBackground, sectionHeaderItemBackground;
    /**
     * Shared by all rows. It is written only when a row is inflated and read whenever a non-header
     * row is styled.
     */
    private ColorStateList labelColors;

    public TherapyListViewAdapter(Context context, ArrayList<TherapyCell> objects, int resource,
                                  int textViewResourceId, int onlyOneItemBackground, int firstItemBackground, int defaultItemBackground, int lastItemBackground, int sectionHeaderItemBackground) {
        super(context, resource, textViewResourceId, objects);
        Log.d(getClass().getName(), "Repository data size: " + objects.size());
        this.context = context;
        this.data = objects;
        this.textViewId = textViewResourceId;
        this.layout = resource;
        this.defaultItemBackground = defaultItemBackground;
        this.firstItemBackground = firstItemBackground;
        this.lastItemBackground = lastItemBackground;
        this.onlyOneItemBackground = onlyOneItemBackground;
        this.sectionHeaderItemBackground = sectionHeaderItemBackground;
    }

    /**
     * Affects rows bound after the call; rows already shown keep their background until rebound.
     */
    public void setOnlyOneItemBackground(int onlyOneItemBackground) {
        this.onlyOneItemBackground = onlyOneItemBackground;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(getClass().getName(), "View position: " + position);
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without a parent, the root's layout parameters from the layout file are not
            // attached.
            row = inflater.inflate(layout, null);
            // The layout's own label colour, which a row that showed a header gets back.
            labelColors = ((TextView) row.findViewById(R.id.label)).getTextColors();
        }
        // A null cell leaves a recycled row showing its previous item.
        TherapyCell cell = data.get(position);
        if (cell != null) {
            TextView label = (TextView) row.findViewById(R.id.label);
            if (label != null)
                label.setText(cell.label);
            TextView date = (TextView) row.findViewById(R.id.date);
            if (date != null) {
                // A recycled row shows no date of the item it showed before.
                date.setText(cell.date != null ? cell.date : "");
            }
            ImageView imageView = (ImageView) row.findViewById(R.id.icon);
            if (imageView != null) {
                // A negative icon sets no image, leaving whatever a recycled row displayed before.
                if (cell.icon > -1)
                    imageView.setImageResource(cell.icon);
            }
            Log.d(getClass().getName(), "isSectionHeader: " + cell.isSectionHeader());
            // The background view is looked up by tag. If it is missing, no padding, colour or
            // background is applied to the row.
            View itemBackgroundView = row.findViewWithTag("itemBackgroundView");
            if (itemBackgroundView != null) {
                // Both a header background above zero and a header cell are needed; otherwise the
                // cell is styled as an ordinary row.
                if (sectionHeaderItemBackground > 0 && cell.isSectionHeader()) {
                    itemBackgroundView.setBackgroundResource(sectionHeaderItemBackground);
                    // 15dp horizontal and 10dp vertical padding, converted to pixels by Common and
                    // cut to int.
                    label.setPadding((int) Common.convertDpToPixel(15f, context), (int) Common.convertDpToPixel(10f, context), (int) Common.convertDpToPixel(15f, context), (int) Common.convertDpToPixel(10f, context));
                    label.setTextColor(context.getResources().getColor(R.color.listItemTextColor));
                    label.setTypeface(null, Typeface.BOLD);
                } else {
                    // A recycled header row gets the layout's padding, colour and typeface back.
                    label.setPadding(0, 0, 0, 0);
                    label.setTextColor(labelColors);
                    label.setTypeface(null, Typeface.NORMAL);
                    // In a four-item list, position 0 gets first, 3 gets last, and 1 and 2 get
                    // default. A single-item list uses only-one at position 0 when it is above -1.
                    // If first is zero, that row reaches the last check instead, since 0 equals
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
