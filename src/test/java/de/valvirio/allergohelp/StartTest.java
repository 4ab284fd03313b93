/*
 * Starts the app through the splash path with startApp and checks what the update left in
 * InternalStorage and Settings, with AppRunner's webservice either serving data or stopped.
 * Storage is seeded before the start where needed, because the outcome depends on the version
 * strings stored there.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.data.Settings;
import de.valvirio.allergohelp.net.UpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1: the splash screen runs the update and always opens the main screen.
 */
public class StartTest extends AppRunner {

	@Test
	public void newerKnowledgeVersionIsDownloadedAndMainScreenOpens() throws Exception {
		// Storing a non-empty MyDoc version first shows that the one-time reset clears whatever
		// was there, leaving "" below.
		InternalStorage.saveDataVersion(UpdateService.DATA_TYPE_MYDOC, "old");

		ActivityMain main = startApp();

		ActionBar tabs = main.getSupportActionBar();
		// There are five tabs whose custom views are TextViews: Wissen at index 0 and Info at
		// index 4.
		assertEquals(5, tabs.getTabCount());
		assertEquals("Wissen", ((TextView) tabs.getTabAt(0).getCustomView()).getText());
		assertEquals("Info", ((TextView) tabs.getTabAt(4).getCustomView()).getText());
		assertTrue(top(main) instanceof FragmentKnowledge);
		// the main screen stays upright, and the manifest's permissions hold without asking at run time
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
		assertEquals(22, main.getApplicationInfo().targetSdkVersion);
		assertEquals(5, InternalStorage.getKnowledgeList().size());
		assertEquals("Was ist eine Allergie?", InternalStorage.getKnowledgeList().get(0).title);
		assertTrue(InternalStorage.getDataVersion(UpdateService.DATA_TYPE_KNOWLEDGE).length() > 0);
		// the one-time reset of the MyDoc version ran and is remembered
		assertEquals("", InternalStorage.getDataVersion(UpdateService.DATA_TYPE_MYDOC));
		assertTrue(Settings.getInstance(RuntimeEnvironment.getApplication()).getAppUpdate1());
	}

	@Test
	public void equalVersionDownloadsNothing() throws Exception {
		startApp();
		// After the first start, the stored list is overwritten with a single local item. The
		// second start finds an equal version and must not download, so that item survives.
		InternalStorage.saveKnowledgeList(new JSONArray().put(new JSONObject().put("uid", 1).put("title", "Lokal").put("sorting", 1).put("body", "")));

		startApp();

		assertEquals(1, InternalStorage.getKnowledgeList().size());
		assertEquals("Lokal", InternalStorage.getKnowledgeList().get(0).title);
	}

	@Test
	public void unreachableServiceStillOpensMainScreen() {
		// With the service stopped the download fails, yet startApp still yields the main screen
		// and the knowledge list stays empty.
		webservice.stop();

		assertNotNull(startApp());
		assertEquals(0, InternalStorage.getKnowledgeList().size());
	}
}
