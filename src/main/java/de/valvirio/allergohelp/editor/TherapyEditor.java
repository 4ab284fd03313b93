/*
 * Hosts the therapy date editor and switches it between a week view and a day view, rebuilding
 * whichever one is shown inside the inflated container. It implements TherapyEditorListener, so
 * both child views report scrolling, date selection, warnings and mode changes back here. It also
 * scales a shared set of static layout and font sizes to the display height before any child view
 * is built. The Reset and Apply buttons work on the therapy's dates through its backup, and Apply
 * in week mode saves on a worker thread.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import de.valvirio.allergohelp.ActivityTherapyEdit;
import de.valvirio.allergohelp.R;
import de.valvirio.allergohelp.data.Settings;
import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.data.TherapyDate;
import de.quataro.ui.CustomDialogs;

import org.joda.time.DateTime;

public class TherapyEditor extends RelativeLayout implements TherapyEditorListener {

	private Context context;
	private Therapy therapy;
	private CustomDialogs dialogs;
	
	/**
	 * Stays null until setScrollingArea is called; while it is null, adjustScrollViewPosition does
	 * nothing.
	 */
	private TherapyEditorScrollView scrollingArea = null;
	private TherapyEditorWeekView weekView = null;
	private TherapyEditorDayView dayView = null;
	/**
	 * Date to centre on after the next switch of view; adjustScrollViewPosition uses it once and
	 * then clears it.
	 */
	private DateTime lastSelectedDate = null;
	/**
	 * Content x coordinate under the horizontal centre of the screen, kept up to date by
	 * scrollChanged.
	 */
	private int lastScrollPosition = 0;
	
	protected int availableWidth = 0;
	protected int availableHeight = 0;
	private ActivityTherapyEdit activityTherapyEdit;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Reference display height that all sizes below are written for; getRelativeSize scales by
	 * displayHeight divided by this value.
	 */
	public static final int DEFAULT_DISPLAY_HEIGHT = 480;
	public static final int VIEW_MODE_DAY = 101;
	public static final int VIEW_MODE_WEEK = 102;

	public static final int COLOR_MAIN_BAR = -10921380;
	public static final int COLOR_PART1_TYPE1 = 255;
	public static final int COLOR_PART1_TYPE2 = 255;
	public static final int COLOR_PART2_TYPE1 = 255;
	public static final int COLOR_PART2_TYPE2 = 255;
	public static final int COLOR_DEFAULT_FONT = -10921380;
	public static final int COLOR_SLIGHT_FONT = -3355444;

	/**
	 * Static, because the sizes below are overwritten in place: scaling them a second time would
	 * shrink or grow them again.
	 */
	private static boolean RELATIVE_SIZE_CALCULATED = false;
	
	/**
	 * Values for a 480 pixel high display, replaced by scaled values on the first construction and
	 * then shared by every instance.
	 */
	public static int MAIN_VIEW_HEIGHT = 400;
	public static int WEEK_PART_HEIGHT = 26;
	public static int STROKE_WIDTH = 2;
	public static int TIMELINE_Y_POSITION = 216;
	
	public static int WEEK_LABEL_FONT_SIZE = 18;
	public static int WEEK_NUMBER_FONT_SIZE = 30;
	public static int DATE_FONT_SIZE = 10;
	public static int DAY_OF_WEEK_FONT_SIZE = 14;
	public static int WARNING_MESSAGE_FONT_SIZE = 10;
	
	// Week view
	public static int WV_PADDING = 40;
	public static int WV_WEEK_LENGTH = 280;
	public static int WV_WEEK_SEPARATOR_HEIGHT = 110; 
	public static int WV_WEEK_LABEL_RELATIVE_Y_POSITION = 60;
	public static int WV_WEEK_NUMBER_RELATIVE_Y_POSITION = 108;
	public static int WV_DATE_POINT_WIDTH = 40;
	
	// Day view
	public static int DV_PADDING = 60;
	public static int DV_WEEK_LENGTH = 630;
	public static int DV_DATE_POINT_MOVE_WIDTH = 88;
	public static int DV_WEEK_SEPARATOR_HEIGHT = 150;
	public static int DV_WEEK_LABEL_RELATIVE_Y_POSITION = 100;
	public static int DV_WEEK_NUMBER_RELATIVE_Y_POSITION = 146;
	public static int DV_DATE_RELATIVE_Y_POSITION = 50;
	public static int DV_DAY_RELATIVE_Y_POSITION = 6;
	
	/**
	 * The order matters: the layout must be inflated before the posted week view build looks up
	 * R.id.container, and the display height must be known before calculateRelativeSize scales
	 * anything.
	 */
	public TherapyEditor(Context context, AttributeSet attrs, Therapy therapy) {
		super(context, attrs);
		
		this.context = context; 
		this.therapy = therapy;
		this.dialogs = new CustomDialogs(context);
		
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.therapy_editor, this);
		
		detectDisplaySize();
		calculateRelativeSize();

		// The backup is taken first, so that therapy.dates can then be replaced by the dates for
		// the current therapy part, while Reset and Apply still reach the full set through the
		// backup.
		this.therapy.backupDates();
		this.therapy.dates = this.therapy.getDatesForCurrentTherapyPart();
		this.showWeekView();
		
		showHelpAnimations();
	}
	
	/**
	 * Shows up to two help images, one after the other: the pick-date hint is only offered once
	 * the pinch hint has been closed, and each image is switched off in Settings on its first
	 * click.
	 */
	private void showHelpAnimations() {
		if (!Settings.getInstance(context).isHelpPinchGestureDeactivated()) {
			dialogs.showImageAlert("", R.drawable.help_pinch_gesture, new CustomDialogs.CustomDialogsClickListener() {
				public void onClick(int click) {
					Settings.getInstance(context).deaktivateHelpPinchGesture();
					
					if (!Settings.getInstance(context).isHelpPickDateDeactivated()) {
						dialogs.showImageAlert("", R.drawable.help_pick_date, new CustomDialogs.CustomDialogsClickListener() {
							public void onClick(int click) {
								Settings.getInstance(context).deaktivateHelpPickDate();
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		Log.d(TherapyEditor.class.getName(), "Measure: " + this.availableWidth + "x" + this.availableHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Reads the full display size; only displayHeight is used afterwards, as the scaling base for
	 * getRelativeSize.
	 */
	private void detectDisplaySize() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();
		this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();
		
		Log.d(TherapyEditor.class.getName(), "Display size: " + displayWidth + "x" + displayHeight);
	}
	
	/**
	 * Shows the progress dialog right away, then builds the week view in a later pass of the main
	 * thread's message queue through postDelayed with a delay of 0.
	 */
	private void showWeekView() {
		this.dialogs.showProgressDialog();
		
		this.postDelayed(new Runnable() {
			public void run() {
				Log.d(TherapyEditor.class.getName(), "Show week view");

				removeViews();
				weekView = new TherapyEditorWeekView(context, therapy);
				weekView.setTherapyEditorListener(TherapyEditor.this);
				
				RelativeLayout container = (RelativeLayout)getRootView().findViewById(R.id.container);
				container.addView(weekView);
	
				// viewMode only changes here, when the build actually runs, so until then it still
				// holds the previous mode.
				viewMode = VIEW_MODE_WEEK;
				adjustScrollViewPosition();
				
				if (TherapyEditor.this.activityTherapyEdit != null) {
					TherapyEditor.this.activityTherapyEdit.setLegendEditDatePointVisible(true);
				}
				
				TherapyEditor.this.dialogs.closeProgressDialog();
			}
		}, 0);
	}
	
	/**
	 * Works like showWeekView, but the day view also brings a separate background view and hides
	 * the legend entry for editing a date point.
	 */
	private void showDayView() {
		this.dialogs.showProgressDialog();
		
		this.postDelayed(new Runnable() {
			public void run() {
				Log.d(TherapyEditor.class.getName(), "Show day view");
				
				removeViews();
				dayView = new TherapyEditorDayView(context, therapy);
				dayView.setTherapyEditorListener(TherapyEditor.this);
				
				RelativeLayout container = (RelativeLayout)getRootView().findViewById(R.id.container);
				// The background view is added before the day view, so it is drawn beneath it.
				container.addView(dayView.getBackgroundView());
				container.addView(dayView);
				
				viewMode = VIEW_MODE_DAY;
				adjustScrollViewPosition();

				if (TherapyEditor.this.activityTherapyEdit != null) {
					TherapyEditor.this.activityTherapyEdit.setLegendEditDatePointVisible(false);
				}
				
				TherapyEditor.this.dialogs.closeProgressDialog();
			}
		}, 0);
	}
	
	/**
	 * Takes the current view, or both views, out of the container and drops the references, so
	 * that calculateScrollViewPosition and adjustScrollViewPosition see only the view that is
	 * built next.
	 */
	private void removeViews() {
		RelativeLayout container = (RelativeLayout)getRootView().findViewById(R.id.container);
		
		if (weekView != null) {
			Log.d(TherapyEditor.class.getName(), "Remove week view");
			container.removeView(weekView);
			weekView = null;
		}
		
		if (dayView != null) {
			Log.d(TherapyEditor.class.getName(), "Remove day view");
			container.removeView(dayView.getBackgroundView());
			container.removeView(dayView);
			dayView = null;
		}
	}
	
	/**
	 * Starts at 0, which matches neither mode, so applyButtonClick does nothing until a view has
	 * been built.
	 */
	private int viewMode;
	
	/**
	 * Stores the target scroll offset in the scroll view, which applies it on its next layout: the
	 * position of the remembered date when one is set, otherwise the left edge.
	 */
	private void adjustScrollViewPosition() {
		if (lastSelectedDate != null && scrollingArea != null) {
			Log.d(TherapyEditor.class.getName(), "Selected date is set. Scroll view position must change");
			
			int position = 0;
			
			if (weekView != null && viewMode == VIEW_MODE_WEEK) {
				position = calculateScrollViewPosition(weekView.getDatePointPosition(lastSelectedDate));
			}
			else if (dayView != null && viewMode == VIEW_MODE_DAY) {
				position = calculateScrollViewPosition(dayView.getDatePointPosition(lastSelectedDate));
			}
			
			scrollingArea.setPosition(position);
			lastSelectedDate = null;
		}
		else if (scrollingArea != null) {
			scrollingArea.setPosition(0);
		}
	}
	
	public void resetButtonClick() {
		Log.d(TherapyEditor.class.getName(), "Reset button clicked");

		// Discards the changes since the editor opened or since the last Apply: the dates come
		// back from the backup, which is taken and narrowed again as in the constructor.
		therapy.restoreDates();
		therapy.backupDates();
		therapy.dates = therapy.getDatesForCurrentTherapyPart();
		warningMessageMustChange(null);
		viewModeMustChange(VIEW_MODE_WEEK);
	}
	
	/**
	 * In day mode, Apply maps the screen centre back to a date and returns to the week view, which
	 * then scrolls to that date. In week mode it stores the changes.
	 */
	public void applyButtonClick() {
		Log.d(TherapyEditor.class.getName(), "Apply button clicked");
		
		if (viewMode == VIEW_MODE_DAY) {
			if (dayView != null)
				lastSelectedDate = dayView.getDateByPosition(lastScrollPosition);
			
			viewModeMustChange(VIEW_MODE_WEEK);
		}
		else if (viewMode == VIEW_MODE_WEEK) {
			this.dialogs.showProgressDialog();
			
			// Merging, calendar updates and saving run off the main thread; the closing of the
			// dialog and the alert are posted back with postDelayed, because they touch the UI.
			Thread actionThread = new Thread(new Runnable() {
				public void run() {
					therapy.mergeBackupDates();
					
					if (therapy.isExported) {
						// Only for exported therapies: a date with a positive eventId already has
						// a calendar entry and is edited, any other date is exported. The entry
						// title numbers injections from 1, so index 0 gives 1.
						for (int i = 0; i < therapy.dateCount(); i++) {
							TherapyDate d = therapy.getDateWithIndex(i);
							
							if (d.eventId > 0) {
								d.editInCalendar(context, "Therapie: " + therapy.getTitle() + ", " + (i+1) + ". Injektion");
							}
							else {
								d.exportToCalendar(context, "Therapie: " + therapy.getTitle() + ", " + (i+1) + ". Injektion");
							}
						}
					}
					
					therapy.save(context);
					// After saving, the backup is taken again and the dates narrowed again, as in
					// the constructor, so that a later Reset goes back to this saved state.
					therapy.backupDates();
					therapy.dates = therapy.getDatesForCurrentTherapyPart();
					
					postDelayed(new Runnable() {
						public void run() {
							dialogs.closeProgressDialog();
							dialogs.showAlert("Änderungen gespeichert!", "Ihre Änderungen wurden erfolgreich gespeichert!");
						}
					}, 0);
				}
			});
			actionThread.start();
		}
	}

	public TherapyEditorScrollView getScrollingArea() {
		return scrollingArea;
	}

	public void setScrollingArea(TherapyEditorScrollView scrollingArea) {
		this.scrollingArea = scrollingArea;
	}

	/**
	 * Turns a date point's x position into a scroll offset that puts the point at the screen
	 * centre, clamped to the view. Example with a week view: width 800, point at 1000, view 2000
	 * wide gives 1000 - 400 = 600, which lies between 0 and 2000 - 400 = 1600 and is returned.
	 */
	private int calculateScrollViewPosition(int position) {
		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		int newPosition = position - displayWidth/2;
		int viewWidth = 0;
		
		if (dayView != null) {
			// In the day view, half the date point width is added, so the centre of the point is
			// what lines up with the screen centre.
			newPosition += DV_DATE_POINT_MOVE_WIDTH/2;
			viewWidth = dayView.getLayoutParams().width + DV_DATE_POINT_MOVE_WIDTH/2;
		}
		
		Log.d(TherapyEditor.class.getName(), "Display width: " + displayWidth);
		
		if (weekView != null) {
			viewWidth = weekView.getLayoutParams().width;
		}else if (dayView != null) {
			viewWidth = dayView.getLayoutParams().width;
		}
		
		if (newPosition < 0) {
			newPosition = 0;
		}else if (newPosition > viewWidth - displayWidth/2) {
			newPosition = viewWidth - displayWidth/2;
		}
		
		return newPosition;
	}

	public ActivityTherapyEdit getActivityTherapyEdit() {
		return activityTherapyEdit;
	}

	public void setActivityTherapyEdit(ActivityTherapyEdit activityTherapyEdit) {
		this.activityTherapyEdit = activityTherapyEdit;
	}

	/**
	 * Scales by displayHeight / 480 and rounds down. Example: on a 960 pixel high display the
	 * factor is 2.0, so 400 becomes 800.
	 */
	private int getRelativeSize(int size) {
		float relation = Float.valueOf(this.displayHeight) / Float.valueOf(DEFAULT_DISPLAY_HEIGHT);
		int newSize = (int)Math.floor(Float.valueOf(size) * relation);
		
		Log.d(TherapyEditor.class.getName(), "Calculate relative size for " + size + ": " + newSize);
		return newSize;
	}
	
	/**
	 * Fonts that grow keep only 1/2.5 of the growth, while fonts that shrink keep the full scaled
	 * size. Example at factor 2.0: 18 scales to 36, the growth 18 / 2.5 = 7.2 rounds to 7, giving
	 * 25; at factor 0.5, 18 stays 9.
	 */
	private int getRelativeFontSize(int fontSize) {
		int newSize = getRelativeSize(fontSize);
		
		if (newSize > fontSize) {
			int diff = (int)Math.round(((double)(newSize - fontSize)) / 2.5);
			newSize = fontSize + diff;
		}
		
		Log.d(TherapyEditor.class.getName(), "Calculate relative font size for " + fontSize + ": " + newSize);
		return newSize;
	}
	
	/**
	 * The five font sizes are taken from dimension resources in pixels rather than from the static
	 * defaults, so those defaults are replaced completely.
	 */
	private void calculateRelativeSize() {
		if (!TherapyEditor.RELATIVE_SIZE_CALCULATED) {
			TherapyEditor.MAIN_VIEW_HEIGHT = getRelativeSize(MAIN_VIEW_HEIGHT);
			TherapyEditor.WEEK_PART_HEIGHT = getRelativeSize(WEEK_PART_HEIGHT);
			TherapyEditor.STROKE_WIDTH = getRelativeSize(STROKE_WIDTH);
			TherapyEditor.TIMELINE_Y_POSITION = getRelativeSize(TIMELINE_Y_POSITION);
			
			TherapyEditor.WEEK_LABEL_FONT_SIZE = getRelativeFontSize(this.context.getResources().getDimensionPixelSize(R.dimen.week_label_text_font_size));
			TherapyEditor.WEEK_NUMBER_FONT_SIZE = getRelativeFontSize(this.context.getResources().getDimensionPixelSize(R.dimen.week_label_number_font_size));
			TherapyEditor.DATE_FONT_SIZE = getRelativeFontSize(this.context.getResources().getDimensionPixelSize(R.dimen.date_font_size));
			TherapyEditor.DAY_OF_WEEK_FONT_SIZE = getRelativeFontSize(this.context.getResources().getDimensionPixelSize(R.dimen.day_of_week_font_size));
			TherapyEditor.WARNING_MESSAGE_FONT_SIZE = getRelativeFontSize(this.context.getResources().getDimensionPixelSize(R.dimen.day_view_warning_message_font_size));
			
			TherapyEditor.WV_PADDING = getRelativeSize(WV_PADDING);
			TherapyEditor.WV_WEEK_LENGTH = getRelativeSize(WV_WEEK_LENGTH);
			TherapyEditor.WV_WEEK_SEPARATOR_HEIGHT = getRelativeSize(WV_WEEK_SEPARATOR_HEIGHT);
			TherapyEditor.WV_WEEK_LABEL_RELATIVE_Y_POSITION = getRelativeSize(WV_WEEK_LABEL_RELATIVE_Y_POSITION);
			TherapyEditor.WV_WEEK_NUMBER_RELATIVE_Y_POSITION = getRelativeSize(WV_WEEK_NUMBER_RELATIVE_Y_POSITION);
			TherapyEditor.WV_DATE_POINT_WIDTH = getRelativeSize(WV_DATE_POINT_WIDTH);

			TherapyEditor.DV_PADDING = getRelativeSize(DV_PADDING);
			TherapyEditor.DV_WEEK_LENGTH = getRelativeSize(DV_WEEK_LENGTH);
			TherapyEditor.DV_DATE_POINT_MOVE_WIDTH = getRelativeSize(DV_DATE_POINT_MOVE_WIDTH);
			TherapyEditor.DV_WEEK_SEPARATOR_HEIGHT = getRelativeSize(DV_WEEK_SEPARATOR_HEIGHT);
			TherapyEditor.DV_WEEK_LABEL_RELATIVE_Y_POSITION = getRelativeSize(DV_WEEK_LABEL_RELATIVE_Y_POSITION);
			TherapyEditor.DV_WEEK_NUMBER_RELATIVE_Y_POSITION = getRelativeSize(DV_WEEK_NUMBER_RELATIVE_Y_POSITION);
			TherapyEditor.DV_DATE_RELATIVE_Y_POSITION = getRelativeSize(DV_DATE_RELATIVE_Y_POSITION);
			TherapyEditor.DV_DAY_RELATIVE_Y_POSITION = getRelativeSize(DV_DAY_RELATIVE_Y_POSITION);
			
			TherapyEditor.RELATIVE_SIZE_CALCULATED = true;
		}
	}

	@Override
	public void layoutChanged(int width, int height) {
		Log.d(TherapyEditor.class.getName(), "Editor view layout changed. New size: " + width + ", " + height);
		ViewGroup.LayoutParams lp = this.getLayoutParams();

		lp.width = width;
		this.setLayoutParams(lp);
	}

	@Override
	public void viewModeMustChange(int viewMode) {
		if (viewMode == VIEW_MODE_WEEK) {
			showWeekView();
		}else if (viewMode == VIEW_MODE_DAY) {
			showDayView();
		}
		
		activityTherapyEdit.viewModeChanged(viewMode);
	}

	@Override
	public void selectedDateChange(DateTime selectedDate) {
		lastSelectedDate = selectedDate;
	}
	
	@Override
	public void warningMessageMustChange(String warningMessage) {
		if (activityTherapyEdit != null) {
			activityTherapyEdit.setWarningMessage(warningMessage);
			activityTherapyEdit.setWarningMessageFontSize(WARNING_MESSAGE_FONT_SIZE);
		}
	}

	@Override
	public void scrollChanged(int x, int y) {
		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		lastScrollPosition = displayWidth/2 + x;
		
		warningMessageMustChange(null);
	}
	
	@Override
	public void mustShowProgressDialog() {
		dialogs.showProgressDialog();
	}
	
	@Override
	public void mustCloseProgressDialog() {
		dialogs.closeProgressDialog();
	}
}
