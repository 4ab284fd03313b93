/*
 * Covers the pollen tab, a static page checked through its HTML, and the MyDoc search. That search
 * needs a last known network location and answers after the click returns. The location is set on
 * the shadow LocationManager before the tab is selected, and the outcome is polled with waitFor,
 * because rows or an error alert appear only once the background search ends.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 11 and 12: the Pollen page and the MyDoc search.
 */
public class TabsTest extends AppRunner {

	@Test
	public void pollenTabShowsTheCalendar() {
		FragmentPollen pollen = selectTab(openMain(), "TAB_POLLEN");

		String html = page(pollen);
		assertTrue(html.contains("Pollenflugkalender"));
		assertTrue(html.contains("<td>Birke</td><td>März bis Mai</td>"));
		// The pollen page is a top-level tab, so its back button is GONE.
		assertEquals(View.GONE, pollen.getView().findViewById(R.id.imgBtnBack).getVisibility());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void myDocSearchListsTheDoctorsNearTheDevice() {
		ActivityMain main = openMain();
		Location munich = new Location(LocationManager.NETWORK_PROVIDER);
		munich.setLatitude(48.14);
		munich.setLongitude(11.58);
		LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, munich);
		FragmentMyDoc myDoc = selectTab(main, "TAB_MYDOC");
		// The list stays empty until a search has run.
		assertEquals(0, myDoc.getListAdapter().getCount());

		click(myDoc, R.id.buttonNavRight);
		// waitFor polls until the background search has filled the adapter.
		waitFor(() -> myDoc.getListAdapter().getCount() > 0);

		ListAdapter rows = myDoc.getListAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Dr. med. Beispiel", rows.getItem(0));
		assertEquals("Dr. med. Muster", rows.getItem(1));
		// the progress dialog showed while the search ran
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The latest dialog is a ProgressDialog that is no longer showing, so it was dismissed
		// once the results arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void myDocSearchWithoutLocationAlerts() {
		FragmentMyDoc myDoc = selectTab(openMain(), "TAB_MYDOC");

		// No last known location was set, so the search stops at the location alert.
		click(myDoc, R.id.buttonNavRight);

		assertEquals("Standort unbekannt", shadowOf(latestAlert()).getTitle());
	}

	@Test
	public void myDocSearchErrorAlerts() {
		ActivityMain main = openMain();
		// A Location with no coordinates set still counts as known, so the search gets past the
		// location check and fails only on the stopped service.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		FragmentMyDoc myDoc = selectTab(main, "TAB_MYDOC");
		webservice.stop();

		click(myDoc, R.id.buttonNavRight);

		waitFor(() -> latestAlert() != null && "Fehler".equals(shadowOf(latestAlert()).getTitle()));
	}
}
