/*
 * Shows the doctors stored on the device as a list. The right header button asks UpdateService for
 * doctors within SEARCH_AMBIT of the device's last network location. The search result reaches the
 * screen through storage: when the service finishes, the list is rebuilt from InternalStorage and
 * handed to setData.
 */
package de.valvirio.allergohelp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.data.model.MyDocItem;
import de.valvirio.allergohelp.net.UpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * MyDoc list fragment: the stored doctors, and a search for the doctors near the device.
 */
public class FragmentMyDoc extends AphacomDefaultClass
{
	/** Search radius in km **/
	private static final int SEARCH_AMBIT = 50;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		buttonNavLeft.setVisibility(View.GONE);
		imgBtnBack.setVisibility(View.GONE);
		imgBtnForward.setVisibility(View.GONE);
		listViewSectionHeader.setVisibility(View.GONE);

		textViewHeaderTitle.setText("MyDoc");

		buttonNavRight.setText("Suchen");
		buttonNavRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		// Rows come from storage only; no search runs until the user taps Suchen.
		loadListData();
		showListOrDetails();

		return rootView;
	}

	/**
	 * Each row is titled by the doctor's title and last name, as DataBaseHelper.getMyDocList
	 * builds it.
	 */
	private void loadListData()
	{
		// A new list on each call, so a reload after a search replaces the rows instead of
		// appending to them.
		listData = new ArrayList<HashMap<String, String>>();
		List<MyDocItem> doctors = InternalStorage.getMyDocList();
		for (MyDocItem doctor : doctors) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", doctor.title + " " + doctor.lastname);
			listData.add(map);
		}
	}

	private void search()
	{
		LocationManager locationManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only the last known network fix is used, which may be missing or old; no new fix is
		// requested.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (location == null) {
			dialogs.showAlert("Standort unbekannt", "Ihr Standort konnte nicht bestimmt werden.");
			return;
		}

		// The dialog opens before the request and is closed in both finish callbacks, so either
		// outcome closes it.
		dialogs.showProgressDialog();
		new UpdateService(new UpdateService.UpdateServiceListener() {
			@Override
			public void updateServiceFinished() {
				dialogs.closeProgressDialog();
				loadListData();
				setData();
			}

			@Override
			public void updateServiceFinishedWithError() {
				dialogs.closeProgressDialog();
				dialogs.showAlert("Fehler", "Die Suche konnte nicht durchgeführt werden.");
			}

			// Start notifications are ignored because the progress dialog is already showing.
			@Override
			public void updateServiceStartUpdate() {
			}
		}).startSearchMyDocRequest(SEARCH_AMBIT, location.getLatitude(), location.getLongitude());
	}
}
