/*
 * Drives the app up to its main screen and prints the tab labels, the selected tab's tag and the
 * rows of the TAB_WISSEN list.
 */
package de.valvirio.allergohelp;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

/**
 * Starts the app on its host (Robolectric) against the web service stand-in and prints what the
 * main screen shows. Run by name: mvn test -Dtest=AppLauncher
 */
public class AppLauncher extends AppRunner {

	@Test
	public void start() {
		ActivityMain main = startApp();
		ActionBar actionBar = main.getSupportActionBar();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			// Each tab's label is the text of its custom view, which must be a TextView or the
			// cast fails.
			screen.append(' ').append(((TextView) actionBar.getTabAt(i).getCustomView()).getText());
		}
		FragmentKnowledge knowledge = selectTab(main, "TAB_WISSEN");
		ListAdapter rows = knowledge.getListAdapter();
		screen.append("\nTab ").append(actionBar.getSelectedTab().getTag()).append(":");
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are printed through their toString.
			screen.append("\n  ").append(rows.getItem(i));
		}
		System.out.println(screen);
	}
}
