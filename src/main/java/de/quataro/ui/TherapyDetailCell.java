/*
 * Holds one row of a therapy's date list in public fields that are read directly. Only the
 * section-header flag is private, and it can't change after construction.
 */
package de.quataro.ui;

/**
 * One row of a therapy's date list: the injection number, its date, the done column and an icon.
 */
public class TherapyDetailCell {
	public String injection;
	public String date;
	public String done;
	public int icon;
	private boolean isSectionHeader;

	public TherapyDetailCell(String injection, String date, String done, int icon, boolean isSectionHeader) {
		this.injection = injection;
		this.date = date;
		this.done = done;
		this.icon = icon;
		this.isSectionHeader = isSectionHeader;
	}

	public boolean isSectionHeader() {
		return isSectionHeader;
	}
}
