/*
 * Fragment base that creates a CustomDialogs helper for the hosting activity once its view exists.
 * It also opens other fragments by class name on top of the activity content, recording each on
 * the back stack so Back removes it again.
 */
package de.quataro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public class CustomFragment extends SherlockFragment {

	protected CustomDialogs dialogs;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// dialogs stays null until onViewCreated has run.
		dialogs = new CustomDialogs(this.getSherlockActivity());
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
