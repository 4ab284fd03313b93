/*
 * Links one TherapyDate to its screen rectangle and its index in an editor view, and converts its
 * java.util.Date to and from a Joda DateTime.
 */
package de.valvirio.allergohelp.editor;

import android.graphics.Rect;

import de.valvirio.allergohelp.data.TherapyDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TherapyEditorDatePoint {
	
	int index = -1;
	private Rect rect;
	private TherapyDate date;
	
	public TherapyEditorDatePoint(int index, Rect rect, TherapyDate date) {
		this.index = index;
		this.rect = rect;
		this.date = date;
	}
	
	/**
	 * Reads the year, month and day in the default time zone and rebuilds that calendar day at
	 * 03:00 UTC, so the time of day is dropped; Calendar counts months from 0 and Joda from 1,
	 * hence the +1.
	 */
	private DateTime calculateDateTime(Date datePoint) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(datePoint);
		
		return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE), 3, 0, DateTimeZone.UTC);
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public TherapyDate getDate() {
		return date;
	}

	public void setDate(TherapyDate date) {
		this.date = date;
	}

	public DateTime getDateTime() {
		return calculateDateTime(this.date.date);
	}
	
	/**
	 * Writes into the TherapyDate object that was passed in, so anyone else holding that same
	 * object sees the new date.
	 */
	public void setDateTime(DateTime dateTime) {
		this.date.date = dateTime.toDate();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
