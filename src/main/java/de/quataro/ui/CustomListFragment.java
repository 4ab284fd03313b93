/*
 * Abstract list fragment that inflates a subclass-chosen layout and wraps its list with
 * non-selectable header and footer views. When a subclass calls setData, the method reads parallel
 * per-row lists from a data repository and hands them to CustomListViewAdapter, together with the
 * subclass's layout and background ids. Subclasses supply those ids through the getters, and the
 * background getters default to 0. startFragment opens another fragment by class name over the
 * activity content and adds it to the back stack.
 */
package de.quataro.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

public abstract class CustomListFragment extends SherlockListFragment {

	protected CustomListViewAdapter adapter;
	protected ListView listView;
	protected CustomDialogs dialogs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// get views and set up list view
		View v = inflater.inflate(getMainLayout(), container, false);
		listView = (ListView) v.findViewById(android.R.id.list);

		// add header and footer views
		ViewGroup headerView = (ViewGroup) inflater.inflate(getHeaderViewLayout(), null, false);
		// Passing false makes the header unselectable; ListView still counts it as row 0 in the
		// position given to onListItemClick.
		listView.addHeaderView(headerView, null, false);
		ViewGroup footerView = (ViewGroup) inflater.inflate(getFooterViewLayout(), null, false);
		listView.addFooterView(footerView, null, false);
		// A transparent cache colour hint stops the list from painting a solid colour behind rows
		// while scrolling, so the row backgrounds stay visible.
		listView.setCacheColorHint(Color.TRANSPARENT);
		dialogs = new CustomDialogs(this.getSherlockActivity());

		return v;
	}

	protected int getHeaderViewLayout() {
		return 0;
	}

	protected int getFooterViewLayout() {
		return 0;
	}

	protected abstract int getMainLayout();

	protected abstract int getListViewItemLayout();

	protected abstract int getListViewItemLabel();

	/**
	 * A 0 from the default, first, last or section-header getter makes the adapter keep that row's
	 * background as the layout defines it.
	 */
	protected int getListViewDefaultItemBackground() {
		return 0;
	}

	protected int getListViewFirstItemBackground() {
		return 0;
	}

	protected int getListViewFirstLastItemBackground() {
		return 0;
	}

	protected int getListViewLastItemBackground() {
		return 0;
	}

	protected int getListViewSectionHeaderItemBackground() {
		return 0;
	}

	protected abstract int getListViewItemIcon();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only logs the row id; subclasses override this to react to taps.
		Log.d(CustomListFragment.class.getName(), "Item clicked: " + id);
	}

	/**
	 * By default each call builds a new repository, so setData queries six separate instances
	 * unless a subclass overrides this.
	 */
	protected CustomListViewItemDataRepository getDataRepository() {
		return new CustomListViewItemDataRepository();
	}

	protected void setData() {

		// set list, helpers come from data repository
		ArrayList<String> items = getDataRepository().getFormatedList();
		// The lists are parallel: entry i of each one describes row i of items, and the adapter
		// indexes them by that position. Each list must therefore be at least as long as items,
		// except isSectionHeaderList, which the adapter bounds-checks.
		ArrayList<Boolean> isSectionHeaderList = getDataRepository().getSectionHeaderList();
		ArrayList<Integer> iconList = getDataRepository().getIconList();
		ArrayList<Integer> wrongOrRightList = getDataRepository().getWrongOrRightList();
		ArrayList<Integer> icon2List = getDataRepository().getIcon2List();
		ArrayList<Integer> icon3List = getDataRepository().getIcon3List();

		// set list adapter
		adapter = new CustomListViewAdapter(this.getSherlockActivity(), items, getListViewItemLayout(),
				getListViewItemLabel(), getListViewFirstLastItemBackground(), getListViewFirstItemBackground(),
				getListViewDefaultItemBackground(), getListViewLastItemBackground(),
				getListViewSectionHeaderItemBackground(), isSectionHeaderList, iconList, wrongOrRightList, icon2List,
				icon3List);
		setListAdapter(adapter);
	}

	public void startFragment(String fragment, Bundle bundle) {
		Fragment f;

		if (bundle != null) {
			f = Fragment.instantiate(this.getSherlockActivity(), fragment, bundle);
		} else {
			f = Fragment.instantiate(this.getSherlockActivity(), fragment);
		}
		FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.add(android.R.id.content, f);
		ft.addToBackStack(null);
		ft.commit();
	}
}
