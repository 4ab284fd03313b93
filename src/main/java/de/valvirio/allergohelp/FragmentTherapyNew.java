/*
 * Shows a form for setting up a new therapy as a list: a product header, one row per product from
 * externalDB.getTherapyList(), a question header, an injection-and-date row and an interval row.
 * setData rebuilds that list from the fields date, injection, interval and tappedList. Tapping a
 * product copies its database columns into therapy and refreshes the injection labels and interval
 * choices. The lower rows open a date-and-injection dialog or an interval chooser, but only once
 * therapy.type is above zero. The right nav button turns the chosen last injection and date into
 * therapy events, notifies the receiver from the bundle and leaves the screen.
 */
package de.valvirio.allergohelp;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import de.valvirio.allergohelp.data.Common;
import de.valvirio.allergohelp.data.Therapy;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.TherapyCell;
import de.quataro.ui.TherapyListViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FragmentTherapyNew extends AphacomDefaultClass {
	/**
	 * Text in the date column of the injection row; it starts as "Heute" and later holds the
	 * string from Common.convertDateToString.
	 */
	private String date;
	/**
	 * Label of the interval row: a week count followed by " Wochen".
	 */
	private String interval;
	/**
	 * Selected injection label such as "3. Injektion"; the number before the dot is parsed when
	 * the events are created.
	 */
	private String injection;
	/**
	 * One flag per entry of listData, in the same order; true marks the product that setData draws
	 * with the check icon.
	 */
	private boolean[] tappedList;
	protected ArrayList<String> injectionArray;
	protected ArrayList<String> intervalArray;
	private TherapyListViewAdapter adapter;
	protected Therapy therapy;
	private static final String LOG_TAG = "FragmentTherapyNew";
	protected Bundle bundle;
    /**
     * Taken from the "rec" entry of bundle, so bundle must be set before onCreateView; it receives
     * result code 1 once the events are created.
     */
    protected DetachableResultReceiver mReceiver;
    /**
     * Set after the first successful finish, so repeated taps on the right button cannot create
     * the events twice.
     */
    private boolean done;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass call supplies the views and helpers used below (buttons, listView,
		// externalDB, dialogs); therapy must already be non-null because its title is read right
		// away.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		mReceiver = (DetachableResultReceiver) bundle.getParcelable("rec");
		
		buttonNavLeft.setVisibility(View.GONE);
		imgBtnForward.setVisibility(View.GONE);
		listViewSectionHeader.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		
		textViewHeaderTitle.setText(therapy.getTitle());
		imageViewHeader.setImageResource(R.drawable.header_image_therapy_2);	
		
		buttonNavRight.setText("Fertig");
		initNavButtons();
        
        listView.setVisibility(View.VISIBLE);
        listData = externalDB.getTherapyList();
        
        initInjectionArray();
        
        // Sized to listData so indices line up with the product rows; the loop only restates
        // Java's default of false.
        tappedList = new boolean[listData.size()];
		for(int i = 0 ; i < listData.size(); i++){
			tappedList[i] = false;
		}
        
        // Defaults for the lower two rows before any product or date is chosen; setData puts these
        // values straight into cells, so they must be set before it runs.
        date = "Heute";
        injection = "1. Injektion";
        interval = "4 Wochen";
        setData();

		return view;
	}
	
    /**
     * Without a chosen product (type not above zero) the list holds only "1. Injektion"; otherwise
     * it holds one label per injection of the product, e.g. injections 3 gives "1. Injektion", "2.
     * Injektion", "3. Injektion".
     */
    private void initInjectionArray(){
    	injectionArray = new ArrayList<String>();
    	if(therapy != null && therapy.type > 0){
    		for (int i = 1; i <= therapy.injections; i++) {
    			injectionArray.add(i + ". Injektion"); 
    		}
    	}else{
    		injectionArray.add("1. Injektion"); 
    	}
    }

	public void initNavButtons(){
		buttonNavRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the first finish with a chosen product takes effect; without a product only
				// a hint is shown and done stays false.
				if(!done){
					if (therapy.type > 0) {
						done = true;
						// Adapter item 5 is the injection-and-date row when three products are
						// listed; e.g. label "4. Injektion" is stripped to "4" and parsed as the
						// start injection.
						TherapyCell cell = adapter.getItem(5);
						Calendar c = Common.convertStringToCalendarDate(cell.date);
						Date startDate = c.getTime();
						int startInjection = Integer.parseInt(cell.label.replace(". Injektion", ""));
						therapy.createTherapyEventsWithStartDate(startDate, startInjection, getSherlockActivity());
						// The receiver is told before the screen is popped, and the same bundle is
						// passed back with code 1.
						mReceiver.send(1, bundle);
						dialogs.showAlert("Hinweis", "Die Termine werden gemäß der vom Hersteller empfohlenen Dosierungen ausgegeben.");
						getSherlockActivity().getSupportFragmentManager().popBackStack();
					} else {
						dialogs.showAlert("Hinweis", "Bitte wählen Sie ein Produkt aus.");
					}
				}
			}
		});
		
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSherlockActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}
	
	/**
	 * List positions sit one above adapter indices: positions 2 to 4 are the product rows (adapter
	 * items 1 to 3, listData 0 to 2), 6 is the injection-and-date row and 7 the interval row;
	 * other positions, headers included, do nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View view, final int position, long id){
		
		if(listData != null)
		{
			if(position > 1 && position <= 4){
				
				// track checked item
				for(int i = 0; i < listData.size(); i++)
				{
					// Clears every product's icon and flag; setData below rebuilds the cells from
					// tappedList, so the flag is what keeps the check mark.
					TherapyCell cell = adapter.getItem(i+1);
					cell.setIcon(R.drawable.icon_transparent);
					tappedList[i] = false;
				}
				
				TherapyCell cell = adapter.getItem(position-1);
				cell.setIcon(R.drawable.icon_check);
				
				tappedList[position - 2] = true;
				
				// Rebuilding here creates a new adapter, so the getItem calls that follow act on
				// the fresh cells.
				setData();	
				
				// Each column is read by key and parsed with Integer.parseInt, so a missing or
				// non-numeric value throws NumberFormatException.
				HashMap<String, String> map = listData.get(position - 2);
				therapy.setType(Integer.parseInt(map.get("id")));
				therapy.setInjections(Integer.parseInt(map.get("injections")));
				therapy.setItWeeks(Integer.parseInt(map.get("it_weeks")));
				therapy.setItIncrease(Integer.parseInt(map.get("it_increase")));
				therapy.setIt50(Integer.parseInt(map.get("it_50")));
				therapy.setItNew(Integer.parseInt(map.get("it_new")));
				therapy.setCt50(Integer.parseInt(map.get("ct_50")));
				therapy.setCtNew(Integer.parseInt(map.get("ct_new")));
				// ct_interval is a comma list of week counts, e.g. "4,6,8" gives the choices 4, 6
				// and 8 and sets 4 as the current interval.
				String[] intervals = map.get("ct_interval").split(",");
				therapy.setCtInterval(Integer.parseInt(intervals[0]));
				intervalArray = new ArrayList<String>();
				for (int i = 0; i < intervals.length; i++) {
					intervalArray.add(intervals[i]);
				}
				// The interval cell shows the stored first interval of the new product.
				interval = intervals[0] + " Wochen";
				adapter.getItem(6).setDate(interval);
				adapter.notifyDataSetChanged();
				initInjectionArray();
				// An injection that the new product does not have falls back to the first one.
				if(!injectionArray.contains(injection)){
					injection = injectionArray.get(0);
					adapter.getItem(5).setLabel(injection);
					adapter.notifyDataSetChanged();
				}
			}else if(position == 6 || position == 7){
				// Both dialogs need a chosen product, since they read injectionArray built for it
				// and intervalArray filled when a product is tapped.
				if(therapy != null && therapy.type > 0){
					if(position == 6){
						Log.d(LOG_TAG, "Open date picker");
						
						final Dialog mDateDialog = new Dialog(getSherlockActivity());
						mDateDialog.setTitle("Letzte Injektion");
						
			        	RelativeLayout mDateDialogView = (RelativeLayout) getSherlockActivity().getLayoutInflater().inflate(R.layout.date_picker, null);
			        	final DatePicker mDatePicker = (DatePicker) mDateDialogView.findViewById(R.id.datePicker);
			        	final Spinner spinner = (Spinner) mDateDialogView.findViewById(R.id.spinner);  
			        	
			        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_spinner_item, injectionArray);
			        	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        	spinner.setAdapter(dataAdapter);  
			        	
			        	TherapyCell c = adapter.getItem(position - 1);
			        	// Preselects the row's current injection label in the spinner.
			        	spinner.setSelection(injectionArray.indexOf(c.label));
			        	
			        	// The picker opens on the date stored in the row.
			        	Calendar calen = Common.convertStringToCalendarDate(c.date);
			        	mDatePicker.updateDate(calen.get(Calendar.YEAR), calen.get(Calendar.MONTH), calen.get(Calendar.DAY_OF_MONTH));
			        	
			        	Button setDateButton = (Button) mDateDialogView.findViewById(R.id.setDate);
			    		setDateButton.setOnClickListener(new View.OnClickListener() {
			    			@Override
			    			public void onClick(View v) {
			    				mDatePicker.clearFocus();
			    				// Calendar.getInstance starts at the current moment and only year,
			    				// month and day are replaced, so the time of day stays the current
			    				// one.
			    				Calendar cal = Calendar.getInstance();
			    				cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
			    				Date selectedDate = cal.getTime();
			    		        // The fields are updated as well as the cell, so a later setData
			    		        // after another product tap keeps the chosen values.
			    		        injection = spinner.getSelectedItem().toString();
			    		        FragmentTherapyNew.this.date = Common.convertDateToString(selectedDate);
			    		        Log.d(FragmentTherapyNew.class.getName(), String.format("Injektion: %s, Datum: %s", injection, FragmentTherapyNew.this.date));
			    		        TherapyCell cell = adapter.getItem(position - 1);
			    		        cell.setLabel(injection);
			    		        cell.setDate(FragmentTherapyNew.this.date);
			    		        adapter.notifyDataSetChanged();
			    		        mDateDialog.dismiss();
			    			}
			    		});
			    		
			    		Button cancelDateButton = (Button) mDateDialogView.findViewById(R.id.cancel);
			    		cancelDateButton.setOnClickListener(new View.OnClickListener() {
			    			@Override
			    			public void onClick(View v) {
			    				mDateDialog.cancel();
			    			}
			    		});
			    		
			    		mDateDialog.setContentView(mDateDialogView);
			    		mDateDialog.show();
					} else {
						Log.d(LOG_TAG, "Open interval picker");
						
					    final CharSequence[] items = intervalArray.toArray(new CharSequence[intervalArray.size()]);
					    
						// Choosing an entry sets both the shown label and therapy's ct interval,
						// e.g. picking "6" gives "6 Wochen" and setCtInterval(6).
						CustomDialogs.CustomDialogsClickListener listener = new CustomDialogs.CustomDialogsClickListener(){
					    	@Override
					    	public void onClick(int click){
					    		interval = String.valueOf(items[click]) + " Wochen";
					    		therapy.setCtInterval(Integer.parseInt(items[click].toString()));
					            TherapyCell cell = adapter.getItem(position - 1);
					            cell.setDate(interval);
					            adapter.notifyDataSetChanged();
					    	}
						};
						dialogs.showSelectDialog("Dosierungsintervall", items, listener);
					}
				} else {
					dialogs.showAlert("Produkt auswählen!", "Bitte wählen Sie zuerst Ihr Produkt aus!");
				}
			}
		}
	}
	
	/**
	 * Builds a new adapter from the current fields on each call: header at index 0, products at 1
	 * to n, a second header at n+1, the injection-and-date row at n+2 and the interval row at n+3.
	 * With three products those last rows are indices 5 and 6, the ones the click handlers read.
	 * With listData null the list is empty.
	 */
	@Override
	protected void setData(){
		ArrayList<TherapyCell> repository = new ArrayList<TherapyCell>();
		
		if(listData != null)
		{
			repository.add(new TherapyCell("Bitte wählen Sie Ihr Produkt aus:", null, R.drawable.icon_transparent, true));
			
	        for(int i = 0; i < listData.size(); i++){
	        	repository.add(new TherapyCell(listData.get(i).get("title"), null, tappedList[i] ? R.drawable.icon_check : R.drawable.icon_transparent, false));
	        }
	        
	        repository.add(new TherapyCell("Wann haben Sie Ihre letzte Injektion erhalten?", null, R.drawable.icon_transparent, true));
	        repository.add(new TherapyCell(injection, date, R.drawable.icon_transparent, false));
	        repository.add(new TherapyCell("Dosierungsintervall", interval, R.drawable.icon_transparent, false));
		}
		
		Log.d(FragmentTherapyNew.class.getName(), "Set list view data. Size: " + repository.size());
		
		adapter = new TherapyListViewAdapter(getSherlockActivity(), repository, getListViewItemLayout(), getListViewItemLabel(), getListViewFirstLastItemBackground(), getListViewFirstItemBackground(), getListViewDefaultItemBackground(), getListViewLastItemBackground(), getListViewSectionHeaderItemBackground());
		setListAdapter(adapter);
	}

	/**
	 * The first, default and last item backgrounds all return the same drawable, so all plain rows
	 * look alike; only section headers differ.
	 */
	@Override
	protected int getListViewItemLayout() {
		return R.layout.listview_therapy_new_item;
	}

	@Override
	protected int getListViewDefaultItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}

	@Override
	protected int getListViewFirstItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}

	@Override
	protected int getListViewLastItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}

	@Override
	protected int getListViewSectionHeaderItemBackground() {
		return R.drawable.listview_item_section_header_background;
	}
}
