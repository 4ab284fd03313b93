/*
 * Connects one action bar tab to one fragment class. The first selection creates the fragment from
 * fragmentClass and adds it to android.R.id.content under tag. Later selections re-attach that
 * same instance, and unselecting the tab detaches it. All changes go into the FragmentTransaction
 * that the action bar passes in, and nothing is committed here.
 */
package de.valvirio.allergohelp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the tab's fragment in android.R.id.content: it is created on the first selection and
 * attached again on later ones, and detached while another tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private final SherlockFragmentActivity activity;
	private final String tag;
	private final Class<T> fragmentClass;
	/**
	 * Null until the first selection, then kept, so the same instance comes back on every later
	 * selection.
	 */
	private Fragment fragment;

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass) {
		this.activity = activity;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment == null) {
			fragment = Fragment.instantiate(activity, fragmentClass.getName());
			// The tag lets findFragmentByTag find the fragment, which is how AppRunner.selectTab
			// reaches it.
			ft.add(android.R.id.content, fragment, tag);
		} else {
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment != null) {
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
