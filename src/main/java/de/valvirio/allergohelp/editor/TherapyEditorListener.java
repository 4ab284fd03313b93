/*
 * Callbacks that the editor's child views use to report layout, mode, selected date, warning,
 * scroll and progress changes; TherapyEditor implements them all.
 */
package de.valvirio.allergohelp.editor;

import org.joda.time.DateTime;

public interface TherapyEditorListener {

	public void layoutChanged(int width, int height);
	public void viewModeMustChange(int viewMode);
	public void selectedDateChange(DateTime selectedDate);
	public void warningMessageMustChange(String warningMessage);
	public void scrollChanged(int x, int y);
	public void mustShowProgressDialog();
	public void mustCloseProgressDialog();
}
