/*
 * Shows one allergy therapy's injection dates as a checklist, lets the user tick them off, and
 * keeps the dates in step with the device calendar. The caller hands in the Therapy through
 * setTherapy before the view is built. onCreateView then recomputes its flags, saves it and fills
 * the list through setData. A tap on a row runs onListItemClick, which rewrites the done flags,
 * may open a motivation or planning dialog, and then saves and redraws the list. Turning the
 * device to landscape opens ActivityTherapyEdit with the therapy serialized to a string.
 * onActivityResult reads it back and asks whether to keep the changes, either saving them or
 * reloading the stored copy.
 */
package de.valvirio.allergohelp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import de.valvirio.allergohelp.data.Common;
import de.valvirio.allergohelp.data.InternalDataBaseHelper;
import de.valvirio.allergohelp.data.Settings;
import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.data.TherapyDate;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomDialogs.CustomDialogsClickListener;
import de.quataro.ui.CustomOrientationChangeListener;
import de.quataro.ui.TherapyDetailCell;
import de.quataro.ui.TherapyDetailListViewAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentTherapyDetail extends AphacomDefaultClass {

    private static final String LOG_TAG = "FragmentTherapyDetail";

    /**
     * The date list that setData draws and onListItemClick walks; it is replaced by
     * therapy.getDates() whenever the therapy is reloaded or edited.
     */
    protected List<TherapyDate> listData;
    protected TherapyDetailListViewAdapter adapter;
    protected Therapy therapy;
    protected InternalDataBaseHelper internalDB;

    private CustomOrientationChangeListener orientationListener;

    /**
     * Optional callback, set from outside; it is told with result code 0 after confirmed edits
     * have been saved.
     */
    private DetachableResultReceiver.Receiver resultReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the shared widgets used below (buttons, header, list, web view),
        // so it has to run first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        dialogs = new CustomDialogs(getSherlockActivity());
        buttonNavLeft.setVisibility(View.GONE);
        imgBtnForward.setVisibility(View.GONE);

        listViewSectionHeader.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        imageViewHeader.setVisibility(View.GONE);

        // therapy must already be set through setTherapy, since it is read here without a null
        // check.
        textViewHeaderTitle.setText(therapy.getTitle());

        // The label doubles as state: the export button's handler decides what to do by comparing
        // its text with "Export", so these strings must match the ones set after a successful
        // export or delete.
        buttonNavRight.setText(therapy.isExported() ? "Löschen" : "Export");

        initNavButtons();
        initOnClickListenerForCell();

        listView.setVisibility(View.VISIBLE);

        internalDB = new InternalDataBaseHelper(getSherlockActivity());

        // Flags are recomputed and saved on every view creation, so the stored therapy matches
        // what the list is about to show.
        therapy.initFlags();
        therapy.save(getSherlockActivity());

        listData = therapy.getDates();
        setData();

        // Created here and enabled or disabled in onResume/onPause, so those callbacks rely on
        // onCreateView having run first.
        orientationListener = new CustomOrientationChangeListener(getSherlockActivity()) {
            @Override
            public void orientationLandscape() {
                Log.d(FragmentTherapyDetail.class.getName(), "Start landscape mode");
                startLandscapeMode();
            }
        };

        Log.d(FragmentTherapyDetail.class.getName(), "Therapy On Create" + therapy.toString());

        return view;
    }

    public void initNavButtons() {
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getFragmentManager().popBackStack();
            }
        });

        // Runs the calendar work on a separate thread behind a progress dialog, then posts every
        // dialog and label change back to the UI thread with runOnUiThread.
        buttonNavRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogs.showProgressDialog();
                Thread actionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean error = false;
                        final Button btn = (Button) v;
                        // The button text chooses the action: "Export" writes every date to the
                        // calendar, and any other text removes them.
                        if (btn.getText().equals("Export")) {
                            // Stops at the first date whose export reports an error. Dates written
                            // before it stay in the calendar, and isExported keeps its old value.
                            for (int i = 0; i < listData.size(); i++) {
                                final TherapyDate therapyDate = therapy.getDateWithIndex(i);
                                // The event title numbers injections from 1, e.g. the third date
                                // of therapy "Gräser" becomes "Therapie: Gräser, 3. Injektion";
                                // the edit path after landscape editing builds the same title.
                                error = therapyDate.exportToCalendar(getSherlockActivity(), "Therapie: " + therapy.getTitle() + ", " + (i + 1) + ". Injektion");
                                if (error) {
                                    break;
                                }
                            }

                            if (error) {
                                getSherlockActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogs.closeProgressDialog();
                                        dialogs.showAlert("Fehler", "Ihre Termine konnten nicht in den Kalender exportiert werden.");
                                    }
                                });
                            } else {
                                // The export state is only stored after every date succeeded, and
                                // the new label is then set on the UI thread.
                                therapy.isExported = true;
                                therapy.save(getSherlockActivity());
                                getSherlockActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn.setText("Löschen");
                                        dialogs.closeProgressDialog();
                                        dialogs.showAlert("Export", "Ihre Termine wurden erfolgreich in den Kalender exportiert.");
                                    }
                                });
                            }

                        } else {
                            // Deletion walks the therapy's own date count and, like export, stops
                            // at the first failure.
                            for (int i = 0; i < therapy.dateCount(); i++) {
                                final TherapyDate therapyDate = therapy.getDateWithIndex(i);
                                error = therapyDate.deleteFromCalendar(getSherlockActivity());
                                if (error) {
                                    break;
                                }
                            }

                            if (error) {
                                getSherlockActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogs.closeProgressDialog();
                                        dialogs.showAlert("Fehler", "Ihre Termine konnten nicht in dem Kalender gelöscht werden.");
                                    }
                                });
                            } else {
                                therapy.isExported = false;
                                therapy.save(getSherlockActivity());
                                getSherlockActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn.setText("Export");
                                        dialogs.closeProgressDialog();
                                        dialogs.showAlert("Löschen", "Ihre Termine wurden erfolgreich in dem Kalender gelöscht.");
                                    }
                                });
                            }
                        }
                    }
                });
                actionThread.start();
            }
        });
    }

    /**
     * initOnClickListenerForCell leaves this null, and setData hands it to each new adapter; taps
     * on rows arrive through onListItemClick.
     */
    private View.OnClickListener listener;

    public void initOnClickListenerForCell() {
        listener = null;
    }

    public void setResultReceiver(DetachableResultReceiver.Receiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void setTherapy(Therapy therapy) {
        this.therapy = therapy;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("FragmentTherapyDetail", "Therapy type: " + therapy.type);
        Log.d("FragmentTherapyDetail", "Clicked list view position: " + position);

        // Positions 0 and 1 are ignored. Otherwise the date index used is position - 2, e.g.
        // position 4 gives index 3 and reads date 2.
        if (position > 1) {

            int index = position - 1;
            TherapyDate therapyDate = null;

            Log.d("FragmentTherapyDetail", "Therapy date (" + therapy.getDateWithIndex(index - 1).getDate() + ") has index " + index);
            // Dates marked noedit cannot be toggled, so nothing changes and nothing is saved.
            if (therapy.getDateWithIndex(index - 1).isNoedit()) {
                Log.d("FragmentTherapyDetail", "Therapy date (" + therapy.getDateWithIndex(index - 1).getDate() + ") with index " + index + " is not editable");
            } else {

                boolean checkAfterClickedCell = false;

                int clickedPosition = -1;

                TherapyDate lastDateWhichIsChecked = null;

                int maxPhase = 1;

                Date therapyStartDate = new Date();
                // Rewrites the done flags so that a tap toggles the tapped date. Example with five
                // dates, 0 and 1 done, tapping date 3 (index 4): dates 0 and 1 stay checked, 2 and
                // 3 become checked, clickedPosition becomes 3 and date 4 is unchecked. Tapping a
                // date that is already done unchecks it and everything after it, and
                // clickedPosition stays -1.
                for (int i = 0; i < listData.size(); i++) {

                    Log.d("FragmentTherapyDetail",
                            "Get therapy date from list data. List data index: " + i);

                    // After the loop this variable holds the last entry of listData; the
                    // continuation checks below read its counter.
                    therapyDate = listData.get(i);

                    if (!therapyDate.isNoedit()) {

                        // The date with counter 0 serves as the therapy start for the motivation
                        // text; if none is editable, the current time is used.
                        if (therapyDate.counter == 0) {
                            therapyStartDate = therapyDate.date;
                        }

                        // Ends as the part of the last editable date, which the pre-season check
                        // below uses to tell whether a later part exists.
                        maxPhase = therapyDate.part;

                        boolean check = false;

                        if (therapyDate.isDone()) {
                            // uncheck all after old position
                            if (i < index - 1) {
                                check = true;
                                lastDateWhichIsChecked = therapyDate;
                            } else {
                                check = false;
                            }
                        } else {
                            // check all up to the clicked position
                            if (i <= index - 1) {
                                check = true;
                                checkAfterClickedCell = check;
                                clickedPosition = i;
                                lastDateWhichIsChecked = therapyDate;
                            } else {
                                check = false;
                            }
                        }

                        therapyDate.isDone = check;
                        // The flag is set both on the list entry and on the therapy's entry at the
                        // same index, so it holds whether or not the two lists share objects.
                        therapy.getDateWithIndex(i).isDone = check;
                    }
                }

                // Saison therapy: re-check the dates of the part of the last checked date
                if (therapy.type == Therapy.kTherapyTypePreSaison &&
                        lastDateWhichIsChecked != null) {
                    // Only re-checks the part when the last checked date is within the first nine
                    // dates of its season.
                    if (lastDateWhichIsChecked.counterForSaisonDate < 9) {

                        therapy.checkDatesForSaisonPart(
                                lastDateWhichIsChecked.part,
                                getSherlockActivity());
                    }
                }

                // Reset on each tap; the pre-season branch may set it, and the dialog callback
                // reads it later to decide whether to chain the follow-up question.
                lastInjection = false;

                MotivationAlert motiAlert = new MotivationAlert(getSherlockActivity());
                // Dialogs only appear when a date was newly checked and it is not the first date,
                // so clickedPosition - 1 below is a valid index.
                if (checkAfterClickedCell && clickedPosition > 0) {

                    if (therapy.type == Therapy.kTherapyTypePreSaison) {
                        // Pre-season counters 6 to 8 ask whether to end this year's therapy. In
                        // part 2 with no part 3 present, that date also counts as the last
                        // injection, so the follow-up year question comes after.
                        if (lastDateWhichIsChecked.counterForSaisonDate >= 6
                                && lastDateWhichIsChecked.counterForSaisonDate < 9) {

                            if (lastDateWhichIsChecked.part == 2
                                    && maxPhase < 3) {
                                lastInjection = true;
                            }
                            showAlertForContinueTherapyForSaison(true);

                        } else if (clickedPosition >= therapy.dateCount() - 1 && therapyDate.counter < 40) {
                            showAlertForContinueTherapyForSaison(false);
                        } else {

                            TherapyDate injection = therapy.getDateWithIndex(clickedPosition);
                            TherapyDate previousInjection = therapy.getDateWithIndex(clickedPosition - 1);

                            // show motivation for completed first phase
                            if (therapy.itWeeks - 1 == injection.counter) {
                                motiAlert.showMotivationForCompletedFirstPhase();

                            } else {
                                // show motivation for random day
                                motiAlert.chooseAndShowMotivationForStartDate(therapyStartDate, injection.date, previousInjection.date);
                            }
                        }
                    } else if (clickedPosition >= therapy.dateCount() - 1 && therapyDate.counter < 40) {
                        showAlertForContinueTherapyForSaison(false);
                    } else {

                        TherapyDate injection = therapy.getDateWithIndex(clickedPosition);
                        TherapyDate previousInjection = therapy.getDateWithIndex(clickedPosition - 1);

                        // show motivation for completed first phase
                        if(therapy.itWeeks - 1 == injection.counter){
                            motiAlert.showMotivationForCompletedFirstPhase();

                        } else {
                            // show motivation for random day
                            motiAlert.chooseAndShowMotivationForStartDate(therapyStartDate, injection.date, previousInjection.date);
                        }
                    }
                }

                // Flags are recomputed and saved after every accepted tap, then the list is
                // rebuilt so the icons show the new state.
                therapy.initFlags();
                therapy.save(getSherlockActivity());

                setData();
            }
        }
    }

    /**
     * Carries the result of onListItemClick into the asynchronous dialog callback of
     * showAlertForContinueTherapyForSaison.
     */
    private boolean lastInjection;

    /**
     * With saison true, asks whether to end this season. A positive answer removes the part's
     * dates after the last checked one and, if lastInjection is set, calls this method again with
     * false. With false, a positive answer adds the dates for a further therapy year.
     */
    private void showAlertForContinueTherapyForSaison(boolean saison) {

        String title = "Plannung folge Jahr";
        String msg = "Empfiehlt Ihr Arzt eine Therapiefortführung?";
        CustomDialogsClickListener listener;

        if (saison) {
            msg = "Empfiehlt Ihr Arzt die Therapie für dieses Jahr zu beenden?";

            title = "Präsaisonal Therapie";
            listener = new CustomDialogsClickListener() {

                @Override
                public void onClick(int click) {
                    Log.d("FragmentTherapyDetail",
                            "Saison therapy OK button click: " + click);
                    // The type is checked again because the therapy may have been replaced between
                    // showing the dialog and the click.
                    if (click == DialogInterface.BUTTON_POSITIVE && therapy.type == Therapy.kTherapyTypePreSaison) {

                        therapy.deleteDatesForPreSaisonTherapieForOnePartAfterLastCheckedDate(getSherlockActivity());
                        setData();

                        if (lastInjection) {
                            showAlertForContinueTherapyForSaison(false);
                        }
                    }
                }
            };
        } else {
            listener = new CustomDialogsClickListener() {

                @Override
                public void onClick(int click) {
                    Log.d("FragmentTherapyDetail",
                            "Normal therapy OK button click: " + click);
                    if (click == DialogInterface.BUTTON_POSITIVE) {
                        therapy.makeDatesFor4thYearOfTherapy(getSherlockActivity());
                        setData();
                    }
                }
            };
        }
        CustomDialogs dialog = new CustomDialogs(getSherlockActivity());
        dialog.showDialogWithPositiveButton(title, msg, listener);
    }

    @Override
    protected void setData() {

        ArrayList<TherapyDetailCell> repository = new ArrayList<TherapyDetailCell>();
        int icon;

        if (listData != null) {
            Log.d(FragmentTherapyDetail.class.getName(),
                    "List data from db. Size: " + listData.size());
            repository.add(new TherapyDetailCell("Injektion", "Datum",
                    "Erledigt", R.drawable.icon_transparent, true));
            for (int i = 0; i < listData.size(); i++) {
                // Icon priority runs lowest to highest: checked or unchecked, then the late
                // variant when the date's error level is not valid, then unused for noedit dates,
                // which overrides both.
                if (therapy.getDateWithIndex(i).isDone()) {
                    icon = R.drawable.checked;
                } else {
                    icon = R.drawable.unchecked;
                }

                if (therapy.getDateErrorLevel(i) != Therapy.kTherapyDateValid) {
                    Log.d(this.getClass().getName(), "Fehler:" + therapy.getDateErrorLevel(i));
                    if (therapy.getDateWithIndex(i).isDone()) {
                        icon = R.drawable.checked_late;
                    } else {
                        icon = R.drawable.unchecked_late;
                    }
                }

                if (therapy.getDateWithIndex(i).isNoedit()) {
                    icon = R.drawable.unused;
                }

                int counter = 0;
                // Pre-season therapies number rows by their count within the season, others by
                // their overall counter. Both are shown from 1, so counter 0 is displayed as "1".
                if (therapy.type == Therapy.kTherapyTypePreSaison) {
                    counter = therapy.getDateWithIndex(i).counterForSaisonDate;
                } else {
                    counter = therapy.getDateWithIndex(i).counter;
                }

                repository.add(new TherapyDetailCell("" + (counter + 1),
                        Common
                                .convertDateToString(listData.get(i)
                                        .getDate()), "", icon, false));
            }
        }

        Log.d(FragmentTherapyDetail.class.getName(),
                "Set list view data. Size: " + repository.size());

        adapter = new TherapyDetailListViewAdapter(
                getSherlockActivity(),
                repository,
                getListViewItemLayout(),
                getListViewItemLabel(),
                getListViewFirstLastItemBackground(),
                getListViewFirstItemBackground(),
                getListViewDefaultItemBackground(),
                getListViewLastItemBackground(),
                getListViewSectionHeaderItemBackground(), listener);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (internalDB != null) {
            internalDB.close();
        }
    }

    /**
     * Stops orientation tracking so a rotation while paused does not launch the edit screen.
     */
    @Override
    public void onPause() {
        Log.d(FragmentTherapy.class.getName(), "Pause...");
        orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(FragmentTherapyDetail.class.getName(), "Resume...");
        orientationListener.enable();
        // The rotate-device hint returns on every resume until a click in it switches it off in
        // Settings.
        if (!Settings.getInstance(getSherlockActivity())
                .isHelpRotateDeviceDeactivated()) {
            dialogs.showImageAlert("", R.drawable.help_rotate_device,
                    new CustomDialogsClickListener() {

                        @Override
                        public void onClick(int click) {
                            Settings.getInstance(getSherlockActivity())
                                    .deaktivateHelpRotateDevice();
                        }
                    });
        }
        super.onResume();
    }

    /**
     * Passes the whole therapy as a string under "therapyData"; onActivityResult reads the same
     * key back.
     */
    private void startLandscapeMode() {
        Intent startActivityIntent = new Intent(getSherlockActivity(),
                ActivityTherapyEdit.class);
        startActivityIntent.putExtra("therapyData",
                Therapy.getStringFromObject(therapy));
        startActivityForResult(startActivityIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(FragmentTherapyDetail.class.getName(),
                "Activity finished with result: " + resultCode);
        if (data != null) {
            Log.d(FragmentTherapyDetail.class.getName(),
                    "Try to deserialize the therapy");
            // On success the deserialized copy replaces the field, so the list shows the edits
            // before the user confirms them.
            therapy = Therapy.getObjectFromString(data.getExtras().getString(
                    "therapyData"));
            Log.d(FragmentTherapyDetail.class.getName(), "Therapy"
                    + therapy);
            if (therapy != null) {
                Log.d(FragmentTherapyDetail.class.getName(),
                        "Therapy deserialized succussfuly. Date count: "
                                + therapy.dateCount());
                listData = therapy.getDates();
                setData();

                // Changes are only kept once the dialog is answered; until then they are shown but
                // not saved.
                if (therapy.changedDates) {
                    showAlertForTherapyDatesChange();
                }
            }
        }
    }

    private void showAlertForTherapyDatesChange() {
        String title = "Änderungen speichern?";
        String msg = "Sie haben Änderungen vorgenommen. Möchten Sie diese übernehmen?";
        CustomDialogsClickListener listenerYes = new CustomDialogsClickListener() {

            @Override
            public void onClick(int click) {
                Log.d(getClass().getName(), "Clicked YES: " + click);
                // For an exported therapy, dates that already have a calendar event (eventId above
                // 0) are updated and the rest are exported. Return values are not checked here, so
                // save runs either way.
                if (therapy.isExported) {
                    for (int i = 0; i < therapy.dateCount(); i++) {

                        TherapyDate date = therapy.getDateWithIndex(i);
                        if (date.eventId > 0) {
                            date.editInCalendar(getSherlockActivity(), "Therapie: " + therapy.getTitle() + ", " + (i + 1) + ". Injektion");
                        } else {
                            date.exportToCalendar(getSherlockActivity(), "Therapie: " + therapy.getTitle() + ", " + (i + 1) + ". Injektion");
                        }
                    }
                }

                therapy.save(getSherlockActivity());
                listData = therapy.getDates();
                setData();
                // Any registered receiver is told that the therapy was saved, after the list has
                // been redrawn.
                if (resultReceiver != null)
                    resultReceiver.onReceiveResult(0, null);
            }
        };
        CustomDialogsClickListener listenerNo = new CustomDialogsClickListener() {

            @Override
            public void onClick(int click) {
                Log.d(getClass().getName(), "Clicked NO: " + click);
                Log.d(FragmentTherapyDetail.class.getName(),
                        "Load Therapy again!");

                // Declining reloads the therapy from the database by dbId and discards the edits; the
                // counters and flags are recomputed as in onCreateView.
                // internalDB must still be open at this point.
                therapy = internalDB.getTherapy(therapy.dbId);
                // initFlags runs on the reloaded copy, which is not saved again here.
                therapy.initFlags();
                listData = therapy.getDates();
                setData();
            }
        };
        CustomDialogs dialog = new CustomDialogs(getSherlockActivity());
        dialog.showDialogWithYesOrNoButton(title, msg, listenerYes, listenerNo);
    }

    @Override
    protected int getListViewItemLayout() {
        return R.layout.listview_therapy_detail_item;
    }

    @Override
    protected int getListViewDefaultItemBackground() {
        return R.drawable.listview_item_quiz_background;
    }

    @Override
    protected int getListViewFirstItemBackground() {
        return R.drawable.listview_item_quiz_background;
    }

    @Override
    protected int getListViewLastItemBackground() {
        return R.drawable.listview_item_quiz_background;
    }

    @Override
    protected int getListViewSectionHeaderItemBackground() {
        return R.drawable.listview_item_section_header_background;
    }
}
