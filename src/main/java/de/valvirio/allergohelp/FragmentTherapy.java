/*
 * Shows the user's therapies from the internal database as a list and lets them add, open, rename
 * or delete one. onCreateView loads the therapies into listData, and setData turns each into a
 * TherapyCell row of a fresh adapter, or into one placeholder row when there are none. Adding asks
 * for a name and then pushes FragmentTherapyNew, which carries the DetachableResultReceiver in a
 * Bundle; the detail fragment gets this fragment as its receiver. onReceiveResult and onResume
 * both call reloadData, which refills listData from the database in place and rebuilds the
 * adapter.
 */
package de.valvirio.allergohelp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.valvirio.allergohelp.data.Common;
import de.valvirio.allergohelp.data.InternalDataBaseHelper;
import de.valvirio.allergohelp.data.Therapy;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.TherapyCell;
import de.quataro.ui.TherapyListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTherapy extends AphacomDefaultClass implements DetachableResultReceiver.Receiver
{
	/**
	 * Passed to FragmentTherapyNew in its Bundle under "rec"; any result that comes back through
	 * it ends in onReceiveResult and a reload.
	 */
	private DetachableResultReceiver resultReceiver;
	protected InternalDataBaseHelper internalDB;
	/**
	 * Therapies in row order; list row positions start at one, so row n maps to index n-1 here.
	 */
	protected List<Therapy> listData;
	private TherapyListViewAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The Handler is bound to the thread running onCreateView, so results are delivered back
		// on that thread.
		this.resultReceiver = new DetachableResultReceiver(new Handler());
		this.resultReceiver.setReceiver(this);
		this.buttonNavLeft.setVisibility(View.GONE);
		this.buttonNavRight.setVisibility(View.GONE);
		this.imgBtnBack.setVisibility(View.GONE);
		this.listViewSectionHeader.setVisibility(View.GONE);
		this.webView.setVisibility(View.GONE);
		
		textViewHeaderTitle.setText("Therapie");
		imageViewHeader.setImageResource(R.drawable.header_image_therapy_1);
		this.buttonNavLeft.setText("Bearbeiten");
		this.imgBtnForward.setImageResource(R.drawable.add);
		// Only the add button gets a listener; the left button stays hidden.
		this.initNavButtons();
		this.listView.setVisibility(View.VISIBLE);
		
		this.internalDB = new InternalDataBaseHelper(getSherlockActivity());
		this.listData = internalDB.getTherapies();
		// Builds the first adapter; with no stored therapies this shows the single placeholder
		// row.
		this.setData();
		
		// The long-click menu is registered with the list, so therapies added later have it too.
		this.initOnListItemLongClick();
		
		return view;
	}
	
	public void initNavButtons()
	{
		//Add button
		this.imgBtnForward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				final EditText input = new EditText(getSherlockActivity());
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				CustomDialogs.CustomDialogsClickListener listener = new CustomDialogs.CustomDialogsClickListener()
				{
					@Override
					public void onClick(int which)
					{
						Log.d(FragmentTherapy.class.getName(), "Entered title: " + input.getText().toString());
						
						//hide keyboard
						InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);	
						input.clearFocus();
						//end hiding keyboard
						
						Bundle bundle = new Bundle();
						bundle.putParcelable("rec", FragmentTherapy.this.resultReceiver); //Add resultReceiver to delegate notification of new data to this list
						FragmentTherapyNew f = (FragmentTherapyNew) FragmentTherapyNew.instantiate(getSherlockActivity(), FragmentTherapyNew.class.getName());
						// The new therapy starts with id 0 and the typed title; it is only handed
						// to FragmentTherapyNew here, not saved.
						f.therapy = new Therapy(0, input.getText().toString());
						f.bundle = bundle;
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.add(android.R.id.content, f);
						ft.addToBackStack(null);
						ft.commit();
					}
				};

				dialogs.showDialogWithView(null, "Geben Sie bitte den Namen ein", "Weiter", "Abbrechen", listener, input);
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id)
	{
		// The size check keeps a tap on the placeholder row from opening details for a therapy
		// that does not exist.
		if(this.listData != null && this.listData.size() > 0)
		{
			//Go to details of therapy to decide what to do...
			Log.d(FragmentTherapy.class.getName(), "Show therapy details");
			FragmentTherapyDetail fragment = (FragmentTherapyDetail) FragmentTherapyDetail.instantiate(getSherlockActivity(), FragmentTherapyDetail.class.getName());
			// Tapping the third row gives pos 3 and listData index 2.
			fragment.setTherapy(this.listData.get(pos-1));
			// This fragment implements DetachableResultReceiver.Receiver, so the detail view can
			// report back and trigger reloadData.
			fragment.setResultReceiver(this);
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(android.R.id.content, fragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	public void initOnListItemLongClick()
	{
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// With an empty list the only row is the placeholder, which has no menu.
				if(FragmentTherapy.this.listData.size() == 0)
					return false;
				// Same offset as for a tap: row position 1 is therapy index 0.
				final Therapy therapy = FragmentTherapy.this.listData.get(position-1);
				
				List<String> items = new ArrayList<String>();
				items.add("Ändern");
				items.add("Löschen");
				
				CharSequence[] csItems = items.toArray(new CharSequence[items.size()]);
				CustomDialogs.CustomDialogsClickListener listener = new CustomDialogs.CustomDialogsClickListener()
				{
					
					@Override
					public void onClick(int which)
					{
						// Index 0 is "Ändern" in the select dialog; any other choice is "Löschen".
						if(which == 0)
						{
							//edit title
							final EditText input = new EditText(getSherlockActivity());
							input.setText(therapy.getTitle());
							input.setInputType(InputType.TYPE_CLASS_TEXT);
							CustomDialogs.CustomDialogsClickListener listener = new CustomDialogs.CustomDialogsClickListener()
							{
								@Override
								public void onClick(int which)
								{
									Log.d(FragmentTherapy.class.getName(), "Changed title: " + input.getText().toString());
									// The title is changed on the same Therapy object held in
									// listData, so setData shows the new title without reading the
									// database again.
									therapy.setTitle(input.getText().toString());
									therapy.save(getSherlockActivity());
									FragmentTherapy.this.setData();
									
								}
							};
							
							dialogs.showDialogWithView(null, "Geben Sie bitte den Namen ein", "Speichern", "Abbrechen", listener, input);
						}
						else
						{
							//delete therapy
							therapy.delete(getSherlockActivity());
							// The therapy is also removed from the in-memory list so the rows
							// update at once, without a reload.
							FragmentTherapy.this.listData.remove( FragmentTherapy.this.listData.indexOf(therapy));
							FragmentTherapy.this.setData();
						}
					}
				};
				
				dialogs.showSelectDialog("Therapie bearbeiten", csItems, listener);
				
				// Returning true marks the long click as handled, so no normal item click follows.
				return true;
			}
		});
	}
	
	@Override
	protected void setData()
	{

		ArrayList<TherapyCell> data = new ArrayList<TherapyCell>();

		if(this.listData != null && this.listData.size() > 0)
		{
			for (int i = 0; i < this.listData.size(); i++)
			{
				data.add(new TherapyCell(this.listData.get(i).getTitle(), null, -1,false));
			}
		}
		else
		{
			data.add(new TherapyCell("Noch keine Therapie hinzugefügt", null, R.drawable.icon_transparent,false));
		}

		Log.d(FragmentTherapyNew.class.getName(), "Set list view data. Size: " + data.size());
		// A new adapter is built on every call rather than updating the old one, so the header
		// setups are read each time.
		this.adapter = new TherapyListViewAdapter(getSherlockActivity(), data, getListViewItemLayout(), getListViewItemLabel(),
				getListViewFirstLastItemBackground(), getListViewFirstItemBackground(), getListViewDefaultItemBackground(),
				getListViewLastItemBackground(), getListViewSectionHeaderItemBackground());
		this.setListAdapter(this.adapter);
	}
	
	private void reloadData()
	{
		List<Therapy> newListData = internalDB.getTherapies();
		// The existing list object is cleared and refilled instead of being replaced, so listData
		// keeps the same object.
		this.listData.clear();
		
		for (int i = 0; i < newListData.size(); i++)
		{
			this.listData.add(newListData.get(i));
		}
		
		this.setData();
		// Called after the new adapter is set, so the height is measured from the new rows.
		Common.setListViewHeightBasedOnChildren(listView);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		Log.d(FragmentTherapy.class.getName(), "Therapy received result");
		this.reloadData();
	}
	
	@Override
	public void onResume()
	{
		Log.d(FragmentTherapy.class.getName(), "Resume...");
		// onResume also runs after onCreateView on first display, so the therapies are read from
		// the database twice when the fragment first appears.
		this.reloadData();
		super.onResume();
	}
	
}
