/*
 * Collects list rows in insertion order and hands them out as parallel lists, one per attribute,
 * so index i in every returned list describes the same row. Each addItem overload builds a
 * CustomListViewItemData through the matching constructor and appends it. The get...List methods
 * then walk the rows and copy out one attribute each. Attributes a constructor doesn't take get
 * defaults: -1 for the icon and isRight ints, false for the header flag, and null for date and
 * sublabel. Rows can't be removed or changed once added.
 */
package de.quataro.ui;

import java.util.ArrayList;

/**
 * Helper class for list items providing a number of lists with the item's data.
 */
public class CustomListViewItemDataRepository {
	
	/**
	 * Backing store for every row, in the order of the addItem calls. Every list getter reads it
	 * by index, so this order is the order of the returned lists.
	 */
	private ArrayList<CustomListViewItemData> itemList;
	
	/**
	 * Holds one row. Because it is a non-static inner class, it can only be created with an
	 * enclosing repository instance, which is what the addItem methods do.
	 */
	public class CustomListViewItemData {

		private String label;
		private String date;
		private boolean isSectionHeader;
		/**
		 * Icon values are ints where -1 means none was given. Each constructor sets -1 for any
		 * icon it doesn't take.
		 */
		private int icon;
		private int icon2;
		private int icon3;
		/**
		 * Only the label/icon/header/right constructor sets this; every other constructor stores
		 * -1. It is read back by getWrongOrRightList.
		 */
		private int isRight;
		/**
		 * Only the (label, sublabel) constructor assigns this. Every other constructor leaves it
		 * at Java's default of null.
		 */
		private String sublabel;
		
		public CustomListViewItemData (String label) {
			this.label = label;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		public CustomListViewItemData (String label, String sublabel) {
			this.label = label;
			this.sublabel = sublabel;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		public CustomListViewItemData (String label, boolean isSectionHeader) {
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		public CustomListViewItemData (String label, int icon, boolean isSectionHeader) {
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		public CustomListViewItemData (String label, int icon, boolean isSectionHeader, int right) {
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.isRight = right;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		/**
		 * The only constructor that sets icon2 and icon3. It always makes a non-header row.
		 */
		public CustomListViewItemData (String label, int icon, int icon2, int icon3) {
			this.label = label;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = icon;
			this.icon2 = icon2;
			this.icon3 = icon3;
			this.isRight = -1;
		}
		
		/**
		 * The only constructor that sets date; all the others leave it null.
		 */
		public CustomListViewItemData (String label, String date, int icon, boolean isSectionHeader) {
			this.label = label;
			this.date = date;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.icon2 = -1;
			this.icon3 = -1;
			this.isRight = -1;
		}
		
		public int getIsRight() {
			return this.isRight;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public String getSubLabel() {
			return this.sublabel;
		}
		
		public boolean getIsSectionHeader() {
			return this.isSectionHeader;
		}
		
		public String getDate() {
			return this.date;
		}
		
		public int getIcon() {
			return this.icon;
		}
		
		public int getIcon2() {
			return this.icon2;
		}
		
		public int getIcon3() {
			return this.icon3;
		}
	}
	
	public CustomListViewItemDataRepository() {
		this.itemList = new ArrayList<CustomListViewItemData>();
	}
	
	public void addItem(String label) {
		CustomListViewItemData item = new CustomListViewItemData(label);
		itemList.add(item);
	}
	
	public void addItem(String label, String sublabel) {
		CustomListViewItemData item = new CustomListViewItemData(label, sublabel);
		itemList.add(item);
	}
	
	public void addItem(String label, boolean isSectionHeader) {
		CustomListViewItemData item = new CustomListViewItemData(label, isSectionHeader);
		itemList.add(item);
	}
	
	public void addItem(String label, int img, boolean isSectionHeader) {
		CustomListViewItemData item = new CustomListViewItemData(label, img, isSectionHeader);
		itemList.add(item);
	}
	
	public void addItem(String label, int img, boolean isSectionHeader, int isRight) {
		CustomListViewItemData item = new CustomListViewItemData(label, img, isSectionHeader, isRight);
		itemList.add(item);
	}
	
	public void addItem(String label, int img, int img2, int img3) {
		CustomListViewItemData item = new CustomListViewItemData(label, img, img2, img3);
		itemList.add(item);
	}
	
	public void addItem(String label, String date, int icon, boolean isSectionHeader) {
		CustomListViewItemData item = new CustomListViewItemData(label, date, icon, isSectionHeader);
		itemList.add(item);
	}
	
	/**
	 * Builds a new list on each call, so changing the result doesn't touch the stored rows.
	 * Example: addItem("A") then addItem("B", true) gives [A, B].
	 */
	public ArrayList<String> getFormatedList() {
		ArrayList<String> formatedList = new ArrayList<String>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getLabel());
		}
		return formatedList;
	}
	
	/**
	 * Holds null for every row added without a sublabel. Example: addItem("A") then addItem("B",
	 * "b") gives [null, b].
	 */
	public ArrayList<String> getFormatedSublabelList() {
		ArrayList<String> formatedList = new ArrayList<String>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getSubLabel());
		}
		return formatedList;
	}
	
	/**
	 * Holds null for every row not built with the date constructor.
	 */
	public ArrayList<String> getDateList() {
		ArrayList<String> formatedList = new ArrayList<String>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getDate());
		}
		return formatedList;
	}

	public ArrayList<Boolean> getSectionHeaderList() {
		ArrayList<Boolean> formatedList = new ArrayList<Boolean>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getIsSectionHeader());
		}
		return formatedList;
	}
	
	public ArrayList<Integer> getIconList() {
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getIcon());
		}
		return formatedList;
	}
	
	public ArrayList<Integer> getIcon2List() {
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getIcon2());
		}
		return formatedList;
	}
	
	public ArrayList<Integer> getIcon3List() {
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getIcon3());
		}
		return formatedList;
	}
	
	/**
	 * Rows created without a right value appear here as -1.
	 */
	public ArrayList<Integer> getWrongOrRightList() {
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for (int i = 0; i < itemList.size(); i++) {
			formatedList.add(itemList.get(i).getIsRight());
		}
		return formatedList;
	}
	
	@Override
	public String toString() {
		// Each label is prefixed with ", ", so labels A and B give ", A, B". An empty repository
		// gives the empty string.
		String str = "";
		for (int i = 0; itemList.size() > i; i++) {
			str += ", " + itemList.get(i).getLabel();
		}
		return str;
	}
}
