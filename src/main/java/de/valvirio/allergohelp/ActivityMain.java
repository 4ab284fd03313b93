/*
 * Sets up the app's main screen as an action bar in tab mode and adds one tab per section, each
 * handled by a TabListener that carries the section's tag and fragment class. The activity
 * publishes itself through a static field during onCreate. Key presses go to the fragment on top
 * before the activity's own default handling.
 */
package de.valvirio.allergohelp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ActivityMain extends SherlockFragmentActivity {
	/**
	 * Set in onCreate before super.onCreate, so it refers to the most recently created main
	 * activity.
	 */
	public static SherlockFragmentActivity	instance = null;
	
	private static String tabQuizTag = "TAB_QUIZ";
	private static String tabWissenTag = "TAB_WISSEN";
	private static String tabTherapieTag = "TAB_THERAPIE";
	private static String tabPollenflugTag = "TAB_POLLEN";
	private static String tabMyDocTag = "TAB_MYDOC";
	private static String tabInfoTag = "TAB_INFO";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the views are
		// inflated with it.
		setTheme(R.style.Theme_AphacomTheme);	
		getSupportActionBar().show();
		
		instance = this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Tabs appear in call order, and the first one added becomes the initial selection.
		createTab(R.layout.tab_wissen, tabWissenTag, FragmentKnowledge.class);	
		createTab(R.layout.tab_therapie, tabTherapieTag, FragmentTherapy.class);	
		createTab(R.layout.tab_pollen, tabPollenflugTag, FragmentPollen.class);	
		createTab(R.layout.tab_mydoc, tabMyDocTag, FragmentMyDoc.class);	
		createTab(R.layout.tab_info, tabInfoTag, FragmentInfo.class);
	}	
	
	/**
	 * The fragment shown on top gets the key first, so Back leaves a full-screen video or steps
	 * back in its web page before the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// android.R.id.content is the container for the fragment currently shown on top.
		Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (top instanceof AphacomDefaultClass && ((AphacomDefaultClass) top).onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The tag is given both to the listener, together with the fragment class, and to the tab
	 * itself.
	 */
	public void createTab(int view, String tag, Class fragmentClass) {
		Log.d(ActivityMain.class.getName(), "Create tab with tag " + tag);
		
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setCustomView(view);
		tab.setTabListener(new TabListener<>(this, tag, fragmentClass));
		tab.setTag(tag);
		
		getSupportActionBar().addTab(tab);
	}
}
