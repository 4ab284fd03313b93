/*
 * Gives CustomListFragment this app's resources: the listview_default layout, a text row layout
 * with its label and icon IDs, header and footer layouts, and row backgrounds. All four background
 * hooks return the same drawable, so first, last and middle rows look alike.
 */
package de.valvirio.allergohelp;

import de.quataro.ui.CustomListFragment;

public class DefaultListFragment extends CustomListFragment
{

	@Override
	protected int getMainLayout()
	{
		return R.layout.listview_default;
	}

	@Override
	protected int getListViewItemLayout()
	{
		return R. layout.listview_item_text;
	}

	@Override
	protected int getListViewItemLabel()
	{
		return R.id.label;
	}

	@Override
	protected int getListViewItemIcon() 
	{
		return R.id.icon;
	}

	@Override
	protected int getHeaderViewLayout()
	{
		return R.layout.listview_header;
	}

	@Override
	protected int getFooterViewLayout() 
	{
		return R.layout.listview_footer;
	}

	@Override
	protected int getListViewFirstLastItemBackground()
	{
		return R.drawable.listview_item_background;
	}

	@Override
	protected int getListViewDefaultItemBackground()
	{
		return R.drawable.listview_item_background;
	}

	@Override
	protected int getListViewFirstItemBackground()
	{
		return R.drawable.listview_item_background;
	}

	@Override
	protected int getListViewLastItemBackground()
	{
		return R.drawable.listview_item_background;
	}

}
