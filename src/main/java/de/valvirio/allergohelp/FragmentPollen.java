/*
 * Shows the pollen calendar by loading pollen.html into the web view of CustomWebviewFragment,
 * under the title Pollenflug.
 */
package de.valvirio.allergohelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.ui.CustomWebviewFragment;

/**
 * Pollen tab: the pollen calendar page.
 */
public class FragmentPollen extends CustomWebviewFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        textViewHeaderTitle.setText("Pollenflug");
        // This is the tab's first screen, so there is nothing to go back to.
        imgBtnBack.setVisibility(View.GONE);

        loadContent("pollen.html");

        return rootView;
    }

    /**
     * Layout and web view id for CustomWebviewFragment. AppRunner.page finds the web view by the
     * same id, R.id.webView, so the two must stay in step.
     */
    @Override
    protected int getMainLayout() {
        return R.layout.webview_default;
    }

    @Override
    protected int getWebview() {
        return R.id.webView;
    }
}
