/*
 * Holds one scheduled therapy date: its database row id, the Android calendar event linked to it,
 * and done and no-edit flags. exportToCalendar inserts an all-day event and a reminder into the
 * calendar provider and stores the new event id. editInCalendar and deleteFromCalendar then target
 * that stored id, and deleteFromCalendar resets it to 0. The static string methods turn an
 * instance into a String and back through Pig's ObjectSerializer, and copy chains the two for a
 * deep copy.
 */
package de.valvirio.allergohelp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.apache.pig.impl.util.ObjectSerializer;

public class TherapyDate implements Serializable {
    /**
     * Keep this constant unchanged, or strings produced earlier by getStringFromObject will fail
     * to deserialize.
     */
    private static final long serialVersionUID = 987912745482092133L;

    public int dbId;
    /**
     * Row id of the linked calendar-provider event; exportToCalendar sets it and
     * deleteFromCalendar resets it to 0.
     */
    public long eventId;
    public Date date;
    public boolean isDone;
    public boolean noedit;
    public int part;
    public Date tempDate;

    public int counter;

    public int counterForSaisonDate;

    public boolean isSeasonStart;

    public TherapyDate(Date date, boolean isDone) {
        this.date = date;
        this.isDone = isDone;
        // Both counters start at -1 rather than the int default of 0.
        this.counter = -1;
        this.counterForSaisonDate = -1;
    }

    /**
     * Used when the database id and the linked calendar event id are already known.
     */
    public TherapyDate(int id, long event_id, Date date, boolean isDone) {
        this.dbId = id;
        this.eventId = event_id;
        this.date = date;
        this.isDone = isDone;
        this.counter = -1;
        this.counterForSaisonDate = -1;
    }

    public String toString() {
        return Common.convertDateToString(date);
    }

    /**
     * export an entry to the calendar
     * 
     * @param context
     * @param name
     *            title of the calendar entry
     * @return <code>true</code> if an error occurred; else <code>false</code>
     */
    public boolean exportToCalendar(Context context, String name) {
        // Inverted sense: true means the export failed.
        boolean error = false;

        // Start and end are the same instant because the event is flagged all-day; a null date
        // throws here.
        long date = getDate().getTime();
        Uri uri;

        String myUriString = "content://com.android.calendar/events";

        ContentValues values = new ContentValues();
        // Always writes into the calendar whose provider row id is 1.
        values.put("calendar_id", 1);
        values.put("title", name);
        values.put("dtstart", date); // Long (start date in milliseconds since
        // epoch)
        values.put("dtend", date); // Long (end date in milliseconds since
        // epoch)
        values.put("allDay", 1); // Integer (0 or 1 to indicate an all-day
        // event)
        values.put("eventStatus", 0); // Integer (0 for normal, 1 if canceled,
        // etc. ;) )
        values.put("hasAlarm", 1); // Integer
        // The calendar provider rejects event inserts that carry no timezone.
        values.put("eventTimezone", TimeZone.getDefault().getID());

        ContentResolver contentResolver = context.getApplicationContext()
                .getContentResolver();

        // Returns the new event's URI, or null when the insert fails.
        uri = contentResolver.insert(Uri.parse(myUriString), values);

        // insert reminder
        if (uri != null) {

            // The event id is the URI's last segment, so ".../events/42" gives 42.
            long eventID = Long.parseLong(uri.getLastPathSegment());

            myUriString = "content://com.android.calendar/reminders";
            values = new ContentValues();
            values.put("event_id", eventID);
            values.put("minutes", 15); // Minutes is a integer
            values.put("method", 1); // Alert Methods: Default(0), Alert(1),
            // Email(2), SMS(3)

            contentResolver.insert(Uri.parse(myUriString), values);

            // Later edits and deletes address this id. The reminder insert's result is not
            // checked, so a lost reminder does not set the error flag.
            setEventId(eventID);
        } else {
            error = true;
        }

        return error;
    }

    /**
     * delete an entry from the calendar
     * 
     * @param context
     * @return <code>true</code> if an error occurrs; else <code>false</code>
     */
    public boolean deleteFromCalendar(Context context) {
        Uri uri = Uri.parse("content://com.android.calendar/events");
        // Builds ".../events/<eventId>", so an id of 0 matches no exported event.
        Uri deleteUri = ContentUris.withAppendedId(uri, getEventId());
        int iNumRowsDeleted = context
                .getApplicationContext()
                .getContentResolver()
                .delete(deleteUri,
                        null, null);

        // Cleared whether or not a row was actually removed.
        setEventId(0);

        // Zero deleted rows, for example an event already removed from the calendar, is reported
        // as an error.
        if (iNumRowsDeleted <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * edit an entry to the calendar
     * 
     * @param context
     * @param name
     *            title of the calendar entry (optional)
     * @return <code>true</code> if an error occurs; else <code>false</code>
     */
    public boolean editInCalendar(Context context, String name) {

        long date = getDate().getTime();

        ContentValues values = new ContentValues();
        // Only start, end and, when given, the title are changed; other event columns keep their
        // values.
        values.put("dtstart", date); // Long (start date in milliseconds since
        // epoch)
        values.put("dtend", date); // Long (end date in milliseconds since
        // epoch)
        if (name != null) {
            values.put("title", name);
        }

        Uri uri = Uri.parse("content://com.android.calendar/events");
        Uri updateUri = ContentUris.withAppendedId(uri, getEventId());
        int iNumRowsEdited = context
                .getApplicationContext()
                .getContentResolver()
                .update(updateUri, values, null,
                        null);

        // Same convention as delete: no updated row means the stored event id matched nothing.
        if (iNumRowsEdited <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getTempDate() {
        return tempDate;
    }

    public void setTempDate(Date tempDate) {
        this.tempDate = tempDate;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean isDone) {
        this.isDone = isDone;
    }

    public boolean isNoedit() {
        return noedit;
    }

    /**
     * Returns null and only logs if serialization throws, so callers must handle null.
     */
    public static String getStringFromObject(TherapyDate object) {
        String s = null;
        try {
            Log.d(Therapy.class.getName(), "Therapy date serialized");
            s = ObjectSerializer.serialize(object);
        } catch (Exception e) {
            Log.e(Therapy.class.getName(), "Serialization error: " + e.getMessage());
        }

        return s;
    }

    public static TherapyDate getObjectFromString(String data) {
        TherapyDate therapyDate = null;

        // A null string yields null without attempting deserialization.
        if (data != null) {
            try {
                Log.d(Therapy.class.getName(), "Therapy deserialized");
                therapyDate = (TherapyDate) ObjectSerializer.deserialize(data);
            } catch (IOException e) {
                Log.e(Therapy.class.getName(), "Deserialization error: " + e.getMessage());
            }
        }

        return therapyDate;
    }

    public TherapyDate copy() {
        // deep copy via serialization round trip
        String s = getStringFromObject(this);
        // Deserialization builds new objects, so the clone's Date is independent of this one. The
        // result is null if either step failed.
        TherapyDate clone = getObjectFromString(s);

        return clone;
    }

}
