/*
 * Drives the info tab through the AppRunner helpers. It picks list rows, opens their detail
 * fragments and checks the HTML each page gets. It also feeds URLs straight to the page's
 * WebViewClient and sends Back as raw key events. Each test builds its own main screen, and the
 * detail helper selects the info tab before clicking so that top returns the pushed page. One test
 * works on content.sqlite directly, making the device copy stale and then checking that
 * createDataBase leaves the full info rows in place.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;

import de.valvirio.allergohelp.data.DataBaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 6, 13 and 2: the info rows, their detail pages, links to other apps and Back.
 */
public class InfoTest extends AppRunner {

	/**
	 * Positions are list positions, not adapter indexes. In KnowledgeTest the row at adapter index
	 * 5 is clicked at 6, so position 3 here reaches adapter item 2.
	 */
	private static FragmentInfo openDetail(ActivityMain main, int position) {
		FragmentInfo info = selectTab(main, "TAB_INFO");
		// The click passes a null view and id 0, so the fragment's handler has only the position
		// to go on.
		info.getListView().performItemClick(null, position, 0);
		// The cast throws ClassCastException if the click did not leave a FragmentInfo on top.
		return (FragmentInfo) top(main);
	}

	/**
	 * A full down and up pair is sent, so the outcome does not depend on which of the two events
	 * the activity reacts to.
	 */
	private static void pressBack(ActivityMain main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void rowsKeepTheClientsRowsOnly() {
		FragmentInfo info = selectTab(openMain(), "TAB_INFO");
		ListAdapter rows = info.getListAdapter();

		assertEquals(3, rows.getCount());
		assertEquals("Über diese App", rows.getItem(0));
		assertEquals("Kontakt", rows.getItem(2));
	}

	@Test
	public void detailPageShowsTheLocalVideoAlsoWhenRebuilt() {
		ActivityMain main = openMain();
		FragmentInfo detail = openDetail(main, 2);
		// Android rebuilds a fragment from its class name and its arguments
		Fragment rebuilt = Fragment.instantiate(main, FragmentInfo.class.getName(), detail.getArguments());
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rebuilt).commit();

		for (Fragment fragment : new Fragment[] { detail, top(main) }) {
			String html = page(fragment);
			assertTrue(html.contains("Die Injektion im Film"));
			// The source is the raw resource id turned into an android.resource URI, so the film
			// is played from the package and never through an embedded frame.
			assertTrue(html.contains("<source src=\"android.resource://de.valvirio.allergohelp/" + R.raw.film1 + "\""));
			assertFalse(html.contains("<iframe"));
		}
	}

	@Test
	public void mailPhoneAndWebLinksGoToOtherApps() {
		ActivityMain main = openMain();
		WebView webView = (WebView) openDetail(main, 3).getView().findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Each of the four schemes must return true and start an ACTION_VIEW intent carrying the
		// URL unchanged. getNextStartedActivity removes the intent it returns, so every pass sees
		// only its own.
		for (String url : new String[] { "mailto:info@example.org", "tel:+490000000", "http://www.example.org", "https://www.example.org" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		// A packaged asset URL returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/html/content.html"));

		// on a device without an app for the link nothing happens, on the pollen page neither
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true) the intent finds no handler. The client still returns true
		// and the call completes without an exception.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+490000000"));
		WebView pollen = (WebView) selectTab(main, "TAB_POLLEN").getView().findViewById(R.id.webView);
		assertTrue(shadowOf(pollen).getWebViewClient().shouldOverrideUrlLoading(pollen, "tel:+490000000"));
	}

	@Test
	public void olderContentDatabaseIsReplacedByTheAsset() {
		Context context = RuntimeEnvironment.getApplication();
		// The page is opened below on the file at the database path, so this first helper is built
		// only to have content.sqlite there beforehand.
		new DataBaseHelper(context);
		SQLiteDatabase device = SQLiteDatabase.openDatabase(context.getDatabasePath("content.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		device.execSQL("DELETE FROM info");
		// Emptying the info table and setting version 1 makes a stale copy. Three rows afterwards
		// can only come from the replacement, not from the data left on the device.
		device.setVersion(1);
		device.close();
		DataBaseHelper helper = new DataBaseHelper(context);

		helper.createDataBase();

		assertEquals(3, helper.getInfoData().size());
	}

	@Test
	public void backStepsBackInThePageThenLeavesIt() {
		ActivityMain main = openMain();
		FragmentInfo detail = openDetail(main, 1);
		WebView webView = (WebView) detail.getView().findViewById(R.id.webView);
		// While the WebView reports history, Back goes back one page inside it (one goBack call)
		// and the detail stays on top.
		shadowOf(webView).setCanGoBack(true);

		pressBack(main);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertSame(detail, top(main));

		// With no history left, the same key pops the detail and the TAB_INFO fragment is on top
		// again.
		shadowOf(webView).setCanGoBack(false);
		pressBack(main);
		assertSame(main.getSupportFragmentManager().findFragmentByTag("TAB_INFO"), top(main));
	}
}
