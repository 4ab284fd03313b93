/*
 * Info screen that titles the header "Info", hides the navigation buttons and section header, and
 * loads its rows from externalDB.getInfoData(). The same class serves as its own detail screen,
 * pushed when a row is clicked.
 */
package de.valvirio.allergohelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Info list fragment
 *
 */
public class FragmentInfo extends AphacomDefaultClass
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
       
        buttonNavLeft.setVisibility(View.GONE);
        buttonNavRight.setVisibility(View.GONE);
        imgBtnBack.setVisibility(View.GONE);
        imgBtnForward.setVisibility(View.GONE);
        
        listViewSectionHeader.setVisibility(View.GONE);
        
        textViewHeaderTitle.setText("Info");
        imageViewHeader.setImageResource(R.drawable.header_image_info_1);
        
        listData = externalDB.getInfoData();
  
        showListOrDetails();
        
        return rootView;
	}


	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		if (listData == null) return;
		
		if (listData.size() >= position)
		{
			// position - 1 turns the clicked row into a listData index (position 1 gives row 0).
			// An image ID of -1 keeps header_image_info_1, since showListOrDetails only sets IDs
			// above 0.
			startFragmentWithDeatilID(position-1, -1, getSherlockActivity(), FragmentInfo.class.getName());
		}
	}

}
