/*
 * Base class for the app tests. Each test gets its own WebserviceStub, whose url is put in the
 * webservice.url system property and removed afterwards. The helpers drive Robolectric's paused
 * main looper through waitFor, which most of them call before reading the screen. They reach
 * fragments through the support FragmentManager after running its pending transactions.
 */
package de.valvirio.allergohelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebserviceStub;

/**
 * Starts the web service stand-in for each test, points the app at it, and drives the app the way
 * Android does: from the launcher activity on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {
	protected WebserviceStub webservice;

	@Before
	public void startWebservice() throws Exception {
		// A new instance for each test, read from stubs/webservice/content.json, so tests don't
		// share server state.
		webservice = new WebserviceStub(0, new File("stubs/webservice/content.json"));
		System.setProperty("webservice.url", webservice.url());
	}

	@After
	public void stopWebservice() {
		webservice.stop();
		// Cleared so that the url of a stopped server is not left behind for the next test.
		System.clearProperty("webservice.url");
	}

	/** Runs the main looper until the condition holds; background threads go on meanwhile. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked after each idle, so waitFor(() -> true) runs exactly one idle
		// pass of the main looper. Otherwise it sleeps 20 ms to let background threads post their
		// work, and it fails after 15 s.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The activity that the given one started next, once it has started one. */
	protected static Intent nextStarted(Activity activity) {
		// An array, because the lambda can only assign into an effectively final local.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the launcher, lets its update run, and follows its intent into the main screen. */
	protected static ActivityMain startApp() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The main activity is built from the splash screen's own intent, so it receives whatever
		// extras the splash screen put in.
		return Robolectric.buildActivity(ActivityMain.class, nextStarted(splash)).setup().get();
	}

	/** The main screen as ActivitySplash opens it. */
	protected static ActivityMain openMain() {
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	/** The fragment shown on top of the main screen. */
	protected static Fragment top(ActivityMain main) {
		waitFor(() -> true);
		// Runs commits that are still pending, so the new fragment is in android.R.id.content
		// before the lookup.
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The html that the fragment's web view shows last. */
	protected static String page(Fragment fragment) {
		WebView webView = (WebView) fragment.getView().findViewById(R.id.webView);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	protected static void click(Fragment fragment, int viewId) {
		fragment.getView().findViewById(viewId).performClick();
		waitFor(() -> true);
	}

	protected static AlertDialog latestAlert() {
		waitFor(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Selects the tab with the tag and gives its fragment. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T selectTab(ActivityMain main, String tag) {
		ActionBar actionBar = main.getSupportActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			// Every tab with a matching tag is selected. With no match nothing is selected, and
			// the lookup below gives whatever fragment already has that tag, or null.
			if (tag.equals(actionBar.getTabAt(i).getTag()))
				actionBar.selectTab(actionBar.getTabAt(i));
		}
		waitFor(() -> true);
		main.getSupportFragmentManager().executePendingTransactions();
		// Found by tag because TabListener adds each fragment under its tab's tag. The unchecked
		// cast fails at the caller if T is the wrong type.
		return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
