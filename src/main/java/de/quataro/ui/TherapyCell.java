/*
 * Holds the data of one row of the therapy lists. Label, date and icon can be changed after
 * construction, while the section-header flag is fixed once the cell is built.
 */
package de.quataro.ui;

/**
 * One row of the therapy lists: a label, an optional date and an icon.
 */
public class TherapyCell {
	public String label;
	public String date;
	public int icon;
	private boolean isSectionHeader;

	public TherapyCell(String label, String date, int icon, boolean isSectionHeader) {
		this.label = label;
		this.date = date;
		this.icon = icon;
		this.isSectionHeader = isSectionHeader;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public boolean isSectionHeader() {
		return isSectionHeader;
	}
}
