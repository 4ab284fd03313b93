package de.valvirio.allergohelp.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pig.impl.util.ObjectSerializer;

/**
 * A therapy plan with an ordered list of dates. It is Serializable because ObjectSerializer is
 * used both for string storage and for deep-copying the dates.
 */
public class Therapy implements Serializable{

    public int dbId;
    public String title;
    public int type;
    public int injections;
    public int itWeeks, itIncrease, it50, itNew;
    public int ctInterval, ct50, ctNew;
    public boolean isExported;

    public List<TherapyDate> dates;
    public List<TherapyDate> datesBackup;
    public boolean changedDates;

    /**
     * Changing this makes strings serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 2003069638564946099L;

    //Error levels
    public static final int kTherapyTypePreSaison = 2;
    public static final int kTherapyDateValid = 0;
    public static final int kTherapyDateErrorBelow1 = 101;
    public static final int kTherapyDateErrorBelow2 = 102;
    public static final int kTherapyDateErrorAbove1 = 103;
    public static final int kTherapyDateErrorAbove2 = 104;
    public static final int kTherpayAddDatesFor4thYearForTherapyMilben = 13;
    public static final int kTherpayAddDatesFor4thYearForTherapyPollenYear = 11;
    public static final int kTherpayAddDatesFor4thYearForTherapyPollenPresaison = 10;

    ///Constructors
    public Therapy(int dbId, String title) {

        Log.d(Therapy.class.getName(), String.format("Therapy with id %d initialized", dbId));

        this.dbId = dbId;
        this.title = title;

        // dates is still null here. initFlags does nothing then, since dateCount returns 0.
        initFlags();
    }

    public Therapy(int dbId, String title, int type, int injections, int itWeeks, int itIncrease, int it50, int itNew, int ctInterval, int ct50, int ctNew, List<TherapyDate> dates, boolean isExported){

        Log.d(Therapy.class.getName(), String.format("Therapy with id %d initialized", dbId));

        this.dbId = dbId;
        this.title = title;
        this.type = type;
        this.injections = injections;
        this.itWeeks = itWeeks;
        this.itIncrease = itIncrease;
        this.it50 = it50;
        this.itNew = itNew;
        this.ctInterval = ctInterval;
        this.ct50 = ct50;
        this.ctNew = ctNew;
        this.dates = dates;
        this.isExported = isExported;
        // Unlike the other constructor, this one keeps the counters and flags of the given dates
        // and stores the list itself.
        this.changedDates = false;
    }

    //adds a therapy date
    public void addDate(TherapyDate date){

        Log.d(Therapy.class.getName(), "Add date to therapy: " + date.toString());

        if (dates == null)
            dates = new ArrayList<TherapyDate>();

        dates.add(date);
        // Flags are recomputed after every add, so addDates recomputes once per element and once
        // more at the end.
        initFlags();
    }

    //adds a array of therapy date
    public void addDates(List<TherapyDate> datesArray){
        if (dates == null)
            dates = new ArrayList<TherapyDate>();

        for (int i=0; i < datesArray.size(); i ++)
            addDate(datesArray.get(i));

        initFlags();
    }

    //return a therapy date with index
    public TherapyDate getDateWithIndex(int index){
        return dates.get(index);
    }

    //returns a number of therapy dates
    public int dateCount(){

        // A null list counts as empty.
        return dates != null ? dates.size() : 0;
    }

    //save a therapy with internal db helper class
    public void save(Context context){

        InternalDataBaseHelper idbh = new InternalDataBaseHelper(context);
        idbh.saveTherapy(this);
        this.changedDates = false;
    }

    //deletes a given therapy
    public void delete (Context context){

        InternalDataBaseHelper idbh = new InternalDataBaseHelper(context);
        idbh.deleteTherapy(this.getDbId());
    }

    //Getters and setters

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getInjections() {
        return injections;
    }

    public void setInjections(int injections) {
        this.injections = injections;
    }

    public int getItWeeks() {
        return itWeeks;
    }

    public void setItWeeks(int itWeeks) {
        this.itWeeks = itWeeks;
    }

    public int getItIncrease() {
        return itIncrease;
    }

    public void setItIncrease(int itIncrease) {
        this.itIncrease = itIncrease;
    }

    public int getIt50() {
        return it50;
    }

    public void setIt50(int it50) {
        this.it50 = it50;
    }

    public int getItNew() {
        return itNew;
    }

    public void setItNew(int itNew) {
        this.itNew = itNew;
    }

    public int getCtInterval() {
        return ctInterval;
    }

    public void setCtInterval(int ctInterval) {
        this.ctInterval = ctInterval;
    }

    public int getCt50() {
        return ct50;
    }

    public void setCt50(int ct50) {
        this.ct50 = ct50;
    }

    public int getCtNew() {
        return ctNew;
    }

    public void setCtNew(int ctNew) {
        this.ctNew = ctNew;
    }

    public List<TherapyDate> getDates() {
        return dates;
    }

    public List<TherapyDate> getDatesBackup(){
        return datesBackup;
    }

    public void setDates(List<TherapyDate> dates) {
        this.dates = dates;
    }

    public boolean isExported() {
        return isExported;
    }

    public void setExported(boolean isExported) {
        this.isExported = isExported;
    }

    public boolean hasChangedDates() {
        return changedDates;
    }

    public void setChangedDates(boolean changedDates) {
        this.changedDates = changedDates;
    }

    /**
     * Returns null if serialization throws.
     */
    public static String getStringFromObject(Therapy therapy){

        String therapySerialized = null;
        try {
            Log.d(Therapy.class.getName(), "Therapy serialized");
            therapySerialized = ObjectSerializer.serialize(therapy);
        } catch(Exception e){
            Log.e(Therapy.class.getName(), "Serialization error: " + e.getMessage());
        }

        return therapySerialized;
    }

    /**
     * Null input or an IOException while reading gives null.
     */
    public static Therapy getObjectFromString(String therapySerialized){

        if (therapySerialized != null) {

            Therapy therapy = null;
            try {
                Log.d(Therapy.class.getName(), "Therapy deserialized");
                therapy = (Therapy) ObjectSerializer.deserialize(therapySerialized);
            } catch (IOException e) {
                Log.e(Therapy.class.getName(), "Deserialization error: " + e.getMessage());
            }

            return therapy;
        }

        return null;
    }

    //Creates a backup for therapy dates without changing anything
    public void backupDates(){

        if (datesBackup == null) {

            Log.d(Therapy.class.getName(), "Therapy dates backup created");

            // The serialize and deserialize round trip gives a deep copy, so later edits to dates
            // never reach the backup. The backup is taken only once, until restoreDates or
            // mergeBackupDates clears it.
            String therapySerialized = getStringFromObject(this);
            Therapy therapyBackup = getObjectFromString(therapySerialized);

            datesBackup = therapyBackup.getDates();
        }
    }

    //Restore dates from a backup
    public void restoreDates(){

        if (datesBackup != null) {

            Log.d(Therapy.class.getName(), "Restore therapy dates from backup");

            // Cleared first so the round trip copies only the backup list. The restored dates are
            // a fresh copy, independent of datesBackup.
            dates = null;

            String therapySerialized = getStringFromObject(this);
            Therapy therapyBackup = getObjectFromString(therapySerialized);

            dates = therapyBackup.getDatesBackup();

            //delete backup
            datesBackup = null;
        }
    }

    //Merge changes from backup into the therapy dates
    public void mergeBackupDates(){

        if (datesBackup != null){

            //Get all dates for one therapy part to remove from backup
            TherapyDate firstTherapyDate = getDateWithIndex(0);

            // Treats every current date as belonging to the part of the first date. Needs at least
            // one date.
            int currentPart = firstTherapyDate.part;
            int startIndex = getFirstIndexForTherapyPart(currentPart, true);
            int endIndex = getLastIndexForTherapyPart(currentPart, true);
            // The loop below runs deleteCount+1 times, which covers the inclusive range. Example:
            // start 10 and end 19 mean 10 removals, each at index 10, because the list shifts left
            // after every removal.
            int deleteCount = endIndex - startIndex;

            for(int i = deleteCount; i >= 0; i--){
                //always remove the first index
                deleteBackupDateWithIndex(startIndex);
            }

            //Add all dates for that therapy part into backup
            int newStartIndex = 0;
            if (currentPart > 0) {
                // The part is inserted right after the previous part's last backup date. If that
                // part has no backup dates, the lookup gives -1 and insertion starts at 0.
                newStartIndex = getLastIndexForTherapyPart(currentPart - 1, true) + 1;
            }

            //Add in backwards order to insert in the right order
            for (int i = (dateCount() -1); i >= 0; i--){
                // Each date is inserted at the same index while walking backwards. Earlier inserts
                // move right, so the part keeps its original order.
                TherapyDate therapyDate = getDateWithIndex(i);

                if (newStartIndex >= datesBackup.size()) {
                    datesBackup.add(therapyDate.copy());
                } else {
                    datesBackup.add(newStartIndex, therapyDate.copy());
                }
            }

            //now we override current therapy dates with backup therapy dates and init flags (counters and noedit)
            restoreDates();
            // restoreDates has just replaced dates with a copy of the merged backup. The counters
            // and noedit flags must then be recomputed for the merged list.
            initFlags();

            //delete backup
            datesBackup = null;
        }
    }

    //deletes a backup date
    public void deleteBackupDateWithIndex(int index){

        // Indexes at or past the end are ignored.
        if ((datesBackup != null) && (datesBackup.size() > index)){
            datesBackup.remove(index);
        }
    }

    //returns for the part type the index for the first therapy date
    private int getFirstIndexForTherapyPart(int part, boolean fromBackup){

        // fromBackup requires datesBackup to be non-null.
        List<TherapyDate> dates = fromBackup ? datesBackup : this.dates;

        for (int i=0; i < dates.size(); i++){
            TherapyDate therapyDate = dates.get(i);

            if (therapyDate.part == part)
                return i;
        }

        // Returns -1 when no date has that part.
        return -1;
    }

    //returns for the part type the index for the last therapy date
    private int getLastIndexForTherapyPart(int part, boolean fromBackup){

        List<TherapyDate> dates = fromBackup ? datesBackup : this.dates;

        for (int i=dates.size() - 1; i >= 0; i--){
            TherapyDate therapyDate = dates.get(i);

            if (therapyDate.part == part)
                return i;
        }

        return -1;
    }

    //initialise flag is edit for the therapy dates
    public void initFlags(){

        int counter=0;
        int counterSaison = 0;
        for (int i=0; i < dateCount(); i++){

            TherapyDate date = getDateWithIndex(i);

            if (i > 0){
                TherapyDate previousDate = getDateWithIndex(i-1);
                if (date.part != previousDate.part)
                    counterSaison =	0;
            }

            // getDateErrorLevel reads date.counter, which still holds the value from before this
            // pass, because the new counter is assigned only below. A date that is Above2 restarts
            // both counters at 0.
            if (getDateErrorLevel(i) == kTherapyDateErrorAbove2) {
                Log.d(getClass().getName(), "Reset counter");
                //reset the counter after kTherapyDateErrorAbove2
                counter = 0;
                counterSaison = 0;
            }

            date.counter = counter;
            date.counterForSaisonDate = counterSaison;

            counterSaison++;
            counter++;
        }

        //Set the last injections to have Future Injections label
        boolean noedit = false;
        // Walking back from the end, dates at and after the last counter-0 date keep noedit false
        // and every earlier date gets true. Example: counters 0,1,2,0,1 give noedit
        // true,true,true,false,false.
        for (int i=dateCount()-1; i >= 0; i--){

            TherapyDate date = getDateWithIndex(i);
            date.noedit = noedit;

            if (date.counter == 0)
                noedit = true;
        }
    }

    //Creates the therapy events with a given start date, number of injections and saves them; used for the case when you want to create a therapy plan
    public void createTherapyEventsWithStartDate(Date selectedDate, int injection, Context context){

        List<TherapyDate> datesArray = getTherapyEventsArrayWithStartDate(selectedDate, injection);

        //set up the therapy dates and save the therapy
        setDates(datesArray);

        // Replaces any existing dates and clears changedDates.
        save(context);
    }

    //Returns therapy events array with all the dates, using a given start date and the number of injections
    public List<TherapyDate> getTherapyEventsArrayWithStartDate(Date selectedDate, int injection){

        return getTherapyEventsArrayWithStartDate(selectedDate, injection, -1);
    }

    //Returns therapy events array with all the dates, using a given start date and the number of injections for a specific therapy part
    public List<TherapyDate> getTherapyEventsArrayWithStartDate(Date selectedDate, int injection, int forPart){

        Calendar c = Calendar.getInstance();

        Log.d(getClass().getName(), "Selected date: " + selectedDate);

        // Set the calendar to selectedDate date of initialDateTime selected by the user
        c.setTime(selectedDate);
        // Initialize a new date using the calendar's date
        long tstamp = c.getTimeInMillis();

        // Initialise a new date, with the beginning of a therapy, that starts injection=1
        long week = 24 * 3600 * 7 * 1000;

        int injections = getInjections();
        int itWeeks = getItWeeks();
        int ctInterval = getCtInterval();

        //for the first date
        for (int i=injection; i > 0; i--){

            // Walks back with the same step rule used going forward, so date number `injection`
            // lands exactly on selectedDate. Example: injection 3 with itWeeks 7 steps back 3
            // weeks, and generating dates 1 to 3 adds those 3 weeks back.
            if (i <= itWeeks){

                tstamp = tstamp - week;

            } else if (i == itWeeks + 1){

                tstamp = tstamp - 2 * week;

            } else {

                tstamp = tstamp - ctInterval * week;
            }
        }

        long startDate = tstamp;
        Date date = new Date(startDate + week);

        List<TherapyDate> datesArray = new ArrayList<TherapyDate>();

        //for new dates
        long year = 365L * 24L * 3600L * 1000L;

        // parts is 1, so only part 0 is generated. Any forPart other than -1 or 0 gives an empty
        // list.
        int parts =  1;
        for(int x = 0; x < parts; x++) {

            if ((forPart < 0) || (forPart == x)){

                tstamp = startDate; //init every time with the start date for the first injection for the therapy part desired

                for (int i = 1; i <= injections; i++) {

                    if (i <= itWeeks) {

                        tstamp = tstamp + week;

                    } else if (i == itWeeks + 1) {

                        tstamp = tstamp + 2 * week;

                    } else {

                        tstamp = tstamp + ctInterval * week;
                    }

                    date = new Date(tstamp);
                    // The flag is true for the dates numbered before `injection`.
                    TherapyDate therapyDate = new TherapyDate(date, i < injection);
                    therapyDate.part = x;
                    therapyDate.isSeasonStart = i == 1;

                    datesArray.add(therapyDate);
                }

                // Each further part would start 365 days later.
                startDate = startDate + year;
            }
        }

        return datesArray;
    }

    //Adds a new therapy, starting from a given index with dates for a certain therapy part
    public void addNewTherapyStartingWithIndex(int index, int forPart){

        // Does nothing when index is past the end.
        if (dateCount() > index) {

            Log.d(Therapy.class.getName(), "Start to add dates for new therapy for index: " + index);

            //get current date to set the new recent therapy
            TherapyDate lastDate = getDateWithIndex(index);
            // This date is deleted with the rest below. The new plan's first injection is placed
            // back on the same day.
            Date newStartDate = lastDate.date;

            //delete dates from index to end
            for (int i = dateCount() - 1; i >= index; i--) {
                deleteDateWithIndex(i);
            }

            //creates a new array with therapy events starting with date index=0
            Log.d(Therapy.class.getName(), "Add dates for new therapy: " + newStartDate.toString());

            List<TherapyDate> newDatesArray = getTherapyEventsArrayWithStartDate(newStartDate, 1, forPart);

            //add new dates to therapy date array
            addDates(newDatesArray);
        }
    }

    //Adds a new therapy, starting from a given index with dates
    public void addNewTherapyStartingWithIndex(int index){

        addNewTherapyStartingWithIndex(index, -1);
    }

    //Add dates for a recent therapy starting a given index and for a specific therapy part
    public void returnToRecentTherapyStartingWithIndex(int index, int forPart){

        if (dateCount() > index) {

            Log.d(Therapy.class.getName(), "Start to create date for recent therapy for index: " + index);

            //get current date
            Date lastDate = getDateWithIndex(index).date;

            //get last counter
            TherapyDate previousDate = getDateWithIndex(index-1);
            // Needs index >= 1. The counter is zero-based, so the previous date is injection
            // counter+1 and the date at index is counter+2. Example: counter 5 gives injection 7.
            int last = previousDate.counter;
            int injection = last+2;

            //delete dates from index to end
            for (int i = dateCount() - 1; i >= index; i--) {

                deleteDateWithIndex(i);
            }

            Log.d(Therapy.class.getName(), "Add dates for recent therapy: " + lastDate.toString() + ", injection: " + injection);

            //creates a new array with dates starting with date index
            List<TherapyDate> recentDatesArray = getTherapyEventsArrayWithStartDate(lastDate, injection, forPart);

            //eliminate the therapy dates not necessary
            for (int i=(injection-1); i > 0 ; i--){

                // Drops the first injection-1 generated dates, so the list starts at lastDate.
                // Example: injection 7 removes 6 dates.
                Log.d(Therapy.class.getName(), "Remove date from new therapy array: " + recentDatesArray.get(0).date.toString());
                //delete element on index 0
                recentDatesArray.remove(0);
            }

            //add new dates to therapy date array
            addDates(recentDatesArray);
        }
    }

    //Add dates for a recent therapy starting a given index
    public void returnToRecentTherapyStartingWithIndex(int index){

        returnToRecentTherapyStartingWithIndex(index, -1);
    }

    //Returns the error level for date index represent a recommended date from an expected date
    public int getDateErrorLevel(int index){

        int tmpIndex = -1;
        // A counter of -1 means it has not been computed yet, so the list position is used.
        if (getDateWithIndex(index).counter == -1)
            tmpIndex = index;
        else
            tmpIndex = getDateWithIndex(index).counter;

        // The first date has no predecessor and is always valid.
        return index > 0 ? getDateErrorLevel(tmpIndex, getDateWithIndex(index), getDateWithIndex(index-1)) : kTherapyDateValid;
    }

    //Returns the error level of the interval between two dates
    public int getDateErrorLevel(int index, TherapyDate newDate, TherapyDate previousDate) {

        // For pre-season therapy, the gap between two parts is never checked.
        if((type == kTherapyTypePreSaison) && (newDate.part != previousDate.part))
            return kTherapyDateValid;

        return getDateErrorLevel(index, newDate.date, previousDate.date);
    }

    //Returns the error level of the interval between two dates
    public int getDateErrorLevel(int index, Date newDate, Date previousDate) {

        if (index < 0 || newDate == null || previousDate == null)
            return kTherapyDateValid;

        Calendar c = Calendar.getInstance();

        // Turns the zero-based counter into a one-based injection number for the thresholds below.
        index = index + 1;

        c.setTime(newDate);
        long newDateTstamp = c.getTimeInMillis();
        c.setTime(previousDate);
        long previuosDateTstamp = c.getTimeInMillis();
        long intervalSeconds = previuosDateTstamp - newDateTstamp;

        // Rounds to the nearest whole day, so an hour of daylight-saving shift doesn't change the
        // count. Example: 7 days minus 1 hour is 6.96, which becomes 7.
        int intervalDays = (int)Math.round(intervalSeconds / (1000D * 60 * 60 * 24));

        if (intervalDays < 0)
            intervalDays = intervalDays * -1;

        // Under 7 days is always an error, except for type 3 from injection 10 on, where the
        // 4-week rule below applies instead.
        if ((intervalDays < 7) && !((type == 3) && (index >= 10))) {
            Log.d(getClass().getName(), "Error: Therapy type" + " . Interval <7 days " + intervalDays );
            return kTherapyDateErrorBelow1; //Intervall <7d
        }

        // For types 1 and 2, injections 1 to 7 are checked against the it limits and later ones
        // against the ct limits. Limits are in weeks. Example: it50 2 and itNew 4 make 15 days
        // Above1 and 29 days Above2.
        if ((type == 1) || (type == 2)) {
            if (index < 8) { //IT

                //the index starts with zero; so we have an error, if too early intervall
                //and the use injections/week; so interval should not be bigger than weeks*7
                if (intervalDays > itNew * 7) {
                    return kTherapyDateErrorAbove2; //ErrorAbove2
                } else if (intervalDays > it50 * 7) {
                    return kTherapyDateErrorAbove1; //ErrorAbove1
                }

            } else if (index >= 8) {

                //the index starts with zero; so we have an error, if too early intervall
                //and the use injections/week; so interval should not be bigger than weeks*7
                if (intervalDays > ctNew * 7) {
                    return kTherapyDateErrorAbove2; //ErrorAbove2
                } else if (intervalDays > ct50 * 7){
                    return kTherapyDateErrorAbove1; //ErrorAbove1
                }
            }
        }
        else if (type == 3) {
            if (index < 10) {//IT

                if (intervalDays > itNew * 7) {
                    return kTherapyDateErrorAbove2; //ErrorAbove2
                } else if (intervalDays > it50 * 7) {
                    return kTherapyDateErrorAbove1; //ErrorAbove1
                }

            } else if (index >= 10) {
                // Type 3 from injection 10 needs at least 28 days. This check comes before the
                // upper limits.
                if (intervalDays < 4 * 7) { //CT
                    return kTherapyDateErrorBelow2; //Interval <4 weeks
                } else if (intervalDays > ctNew * 7) {
                    return kTherapyDateErrorAbove2; //ErrorAbove2
                } else if (intervalDays > ct50 * 7){
                    return kTherapyDateErrorAbove1; //ErrorAbove1
                }
            }
        }

        return kTherapyDateValid; //no error found
    }

    //Returns the next therapy date, that is not done
    private TherapyDate getNextNotDoneDate(){

        for (int i=0; i < dateCount(); i++){
            TherapyDate therapyDate = getDateWithIndex(i);
            if (!therapyDate.isDone)
                return therapyDate;
        }

        return null;
    }

    //Returns the dates for the current Therapy part
    public ArrayList<TherapyDate> getDatesForCurrentTherapyPart(){

        // When every date is done, the part of the last date is the current one.
        TherapyDate therapyDate = getNextNotDoneDate();
        if (therapyDate == null)
            therapyDate = getDateWithIndex(dateCount() - 1);

        int currentPart = therapyDate.part;
        ArrayList<TherapyDate> partDates = new ArrayList<TherapyDate>();
        for (int i=0; i < dateCount(); i++){
            TherapyDate currentTherapyDate = getDateWithIndex(i);

            if (currentTherapyDate.part == currentPart)
                partDates.add(currentTherapyDate);
        }

        return partDates;
    }

    //delete date with index
    public void deleteDateWithIndex(int index){

        if (dateCount() > index) {
            dates.remove(index);
        }
    }

    //deletes the therapy date for therapy type 2, for all dates after the last checked date for the last checked part
    public void deleteDatesForPreSaisonTherapieForOnePartAfterLastCheckedDate(Context context){
        if (type == kTherapyTypePreSaison) {
            int lastPart = -1;
            ArrayList<Integer> toRemovedIndexes = new ArrayList<Integer>();
            for (int i=0; i < dateCount(); i++){

                // lastPart follows the latest done date seen so far. Not-done dates of that same
                // part are queued for removal.
                TherapyDate date = dates.get(i);
                if (date.isDone)
                    lastPart = date.part;
                else if (date.part == lastPart) {
                    toRemovedIndexes.add(i);
                }
            }

            for (int i=toRemovedIndexes.size(); i > 0; i--) {
                // The Integer is unboxed to int, so the date is removed by position, not by
                // object. Indexes are removed from highest to lowest so the remaining ones stay
                // valid.
                deleteDateWithIndex(toRemovedIndexes.get(i-1));
            }

            save(context);
        }
    }

    //Check if last id for date for part is under 10 for therapy type 2 and fill up to 10
    public boolean checkDatesForSaisonPart(int part, Context context) {

        boolean res = false;

        if (type == kTherapyTypePreSaison) {

            //Find last date for the part
            TherapyDate lastDate = null;
            int addAtIndex = -1;

            for (int i=0; i < dateCount(); i++){

                TherapyDate date = dates.get(i);
                if (date.part == part) {
                    lastDate = date;
                    addAtIndex = i + 1;
                }
            }

            // counterForSaisonDate is zero-based, so below 9 means fewer than 10 dates in the
            // part. The method adds 9 minus the counter. Example: counter 6 adds 3 dates.
            if ((lastDate!= null) && (lastDate.counterForSaisonDate < 9)){
                //Add up to 10 items

                long tstamp = lastDate.date.getTime();

                // The int product is 604,800,000 and fits in int before it is widened to long.
                long week = 24 * 3600 * 7 * 1000;
                for (int i=0; i < (9 - lastDate.counterForSaisonDate); i++) {
                    // Only the first added date uses half a ctInterval, and only when the part has
                    // fewer than 8 dates.
                    if ((lastDate.counterForSaisonDate < 7) && (i == 0))
                        tstamp = tstamp + (ctInterval * week) / 2;
                    else
                        tstamp = tstamp + (ctInterval * week);

                    //add dates
                    Date date = new Date(tstamp);
                    TherapyDate therapyDate = new TherapyDate(date, false);
                    therapyDate.part = part;
                    therapyDate.isSeasonStart = false;

                    // Inserted right after the part's last date, so each part stays contiguous.
                    dates.add(addAtIndex, therapyDate);
                    addAtIndex++;
                }

                res = true;

                initFlags();

                save(context);
            }
        }

        return res;
    }

    //Add dates for the fourth year of therapy
    public void makeDatesFor4thYearOfTherapy(Context context){

        switch (type){
            case 1:
                addYear(context);
                break;
            case kTherapyTypePreSaison:
                addYearForSaisonTherpay(context);
                break;
            case 3:
                addYear(context);
            default:
                break;
        }
    }

    //Adds one year of therapy dates for therapy types 1 and 3
    private void addYear(Context context){

        TherapyDate lastDate = dates.get(dates.size()-1);
        long tstamp = lastDate.date.getTime();
        int ctInterval = this.ctInterval;
        long week = 24 * 3600 * 7 * 1000;

        // Type 3 gets 13 dates and type 1 gets 11, each one ctInterval after the previous, all in
        // part 0. Needs dates to be non-empty.
        int toCount = kTherpayAddDatesFor4thYearForTherapyMilben;

        if (type == 1)
            toCount = kTherpayAddDatesFor4thYearForTherapyPollenYear;

        for (int i=0; i < toCount; i++) {

            tstamp = tstamp + (ctInterval * week);
            Date date = new Date(tstamp);
            Log.d(getClass().getName(), "NewDate:" + date);
            TherapyDate therapyDate = new TherapyDate(date, false);
            therapyDate.part = 0;
            therapyDate.isSeasonStart = false;

            dates.add(therapyDate);
        }

        initFlags();

        save(context);
    }

    //Adds a year of dates for therapy type kTherapyTypePreSaison
    public void addYearForSaisonTherpay(Context context){

        // Anchored on the first date plus part years, not on the last date. Example: part 2 starts
        // at the first date plus 730 days.
        long tstamp = dates.get(0).date.getTime();
        long week = 24 * 3600 * 7 * 1000;
        // Long literals are needed because 365 days in milliseconds, 31,536,000,000, exceeds the
        // int range.
        long year = 365L * 24L * 3600L * 1000L;

        TherapyDate lastDate = dates.get(dates.size() - 1);
        int part = lastDate.part + 1; //we add next saison date

        int itWeeks = this.itWeeks;
        int ctInterval = this.ctInterval;

        tstamp += year * part;
        Date date = new Date(tstamp);

        TherapyDate therapyDate = new TherapyDate(date, false);
        therapyDate.part = part;
        therapyDate.isSeasonStart = true;

        dates.add(therapyDate);

        //For all dates for part
        for (int i=1; i < kTherpayAddDatesFor4thYearForTherapyPollenPresaison; i++){

            // i runs 1 to 9, so with the season start each part gets 10 dates. The thresholds sit
            // one lower than in getTherapyEventsArrayWithStartDate, because the season start
            // counts as date 1 here.
            if (i <= itWeeks - 1) {

                tstamp = tstamp + week;

            } else if (i == itWeeks) {

                tstamp = tstamp + 2 * week;

            } else {

                tstamp = tstamp + ctInterval * week;
            }

            //add dates
            date = new Date(tstamp);
            therapyDate = new TherapyDate(date, false);
            therapyDate.part = part;
            therapyDate.isSeasonStart = false;

            dates.add(therapyDate);
        }

        initFlags();

        save(context);
    }

    //Checks if a new therapy/check has started between two dates
    public boolean newCountExistsInInterval(Date from, Date to){

        for (int i=0; i < dateCount(); i++){

            TherapyDate therapyDate = getDateWithIndex(i);
            if (therapyDate.counter == 0){

                Date date = therapyDate.date;
                // Both ends of the interval count as inside.
                if ((date.after(from) && date.before(to)) || date.equals(from) || date.equals(to))
                    return true;
            }
        }

        return false;
    }

    public String toString(){

        String res = "";

        for (int i=0; i < dateCount(); i++) {
            TherapyDate therapyDate = getDateWithIndex(i);
            res = res + "\n Therapy date (" + i + "): "+therapyDate.date + ". Type:" + type + ". Part:" + therapyDate.part + ". Counter: " + therapyDate.counter + ". Season counter: " + therapyDate.counterForSaisonDate + " ChangeFlag: " + (changedDates ? "YES" : "NO");
        }

        return res;
    }
}
