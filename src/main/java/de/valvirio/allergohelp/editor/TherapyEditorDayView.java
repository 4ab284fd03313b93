/*
 * Draws the therapy dates as a horizontal timeline and lets the user drag editable date points
 * along it. This view paints only the point icons. A second view, created here and returned by
 * getBackgroundView, paints the weeks, day ticks, rotated date labels and week numbers. Both views
 * share realStartDate and weekCount, which initDimensions derives from the first and last therapy
 * dates. A gesture runs down, move, up: down picks a point, move drags it and shifts every later
 * point by the same amount, and up snaps it to a day, writes dates to the moved points and,
 * depending on the change in error level, either has Therapy rebuild its dates or just redraws.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.valvirio.allergohelp.R;
import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.data.TherapyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TherapyEditorDayView extends View {
	
	/**
	 * Error level of the picked point at touch down. The level after release is compared with it
	 * to decide whether Therapy rebuilds its dates; kTherapyDateValid while nothing is picked.
	 */
	private int selectedDateErrorState;
	/**
	 * Zero-based week of the picked point at touch down, counted from realStartDate; -1 while
	 * nothing is picked.
	 */
	private int selectedDateWeek;
	/**
	 * Labels for the seven day ticks of a week, index 0 being the Monday that each drawn week
	 * starts on.
	 */
	private String days[] = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
	
	private Context context;
	
	/**
	 * Monday, 03:00 UTC, of the week holding the first therapy date; the origin for every x
	 * position, week index and drawn date label.
	 */
	private DateTime realStartDate;
	/**
	 * Sunday, 03:00 UTC, of the week holding the last therapy date; used only to count weeks.
	 */
	private DateTime realEndDate;
	
	private View backgroundView;
	
	private Therapy therapy;
	/**
	 * One point per therapy date in the same index order, so index i here matches
	 * therapy.getDateErrorLevel(i).
	 */
	private ArrayList<TherapyEditorDatePoint> datePoints;
	private TherapyEditorDatePoint selectedDatePoint = null;
	/**
	 * Index of the picked point, or -1 while none is picked.
	 */
	private int selectedDatePointIndex;
	/**
	 * Left edge of the picked rect after the last down or move event; later points are shifted by
	 * the distance from this value, so it is updated after every move.
	 */
	private int selectedDatePointX;
	/**
	 * Offset from the finger x to the picked rect's left edge at touch down, so the point keeps
	 * its place under the finger instead of jumping to it.
	 */
	private int selectedDatePointDiffX;
	
	private Drawable datePointMoveImage, datePointMoveWarningImage;
	private Drawable datePointCheckedImage, datePointCheckedWarningImage, datePointUnusedImage;
	private int colorPart1Type1, colorPart1Type2, colorPart2Type1, colorPart2Type2;
	
	/**
	 * Weeks in the therapy's date range plus one, plus two more; sets the view width and the
	 * number of weeks drawn.
	 */
	private int weekCount;
	
	/**
	 * Receives warning texts and progress dialog requests.
	 */
	private TherapyEditorListener therapyEditorListener;

	/**
	 * Each constructor passes the therapy to init, which reads its first and last date, so the
	 * therapy needs at least one date.
	 */
	public TherapyEditorDayView(Context context, 
								AttributeSet attrs,
								int defStyle,
								Therapy therapy) {
		super(context, attrs, defStyle);
		init(context, therapy);
	}

	public TherapyEditorDayView(Context context,
								AttributeSet attrs,
								Therapy therapy) {
		super(context, attrs);
		init(context, therapy);
	}

	public TherapyEditorDayView(Context context,
								Therapy therapy) {
		super(context);
		init(context, therapy);
	}

	/**
	 * Order matters: initDimensions sets realStartDate and the layout params, then initDatePoints
	 * positions points from realStartDate and initBackgroundView copies this view's width and
	 * height.
	 */
	private void init(Context context, Therapy therapy) {
		Log.d(TherapyEditorDayView.class.getName(),
			  "Initialize day view");
		setFocusable(true);
		this.context = context;
		this.therapy = therapy;
		datePointMoveImage = context.getResources().getDrawable(
				R.drawable.date_point_move);
		datePointMoveWarningImage = context.getResources().getDrawable(
				R.drawable.date_point_move_warning);
		datePointCheckedImage = context.getResources().getDrawable(
				R.drawable.date_point_checked);
		datePointCheckedWarningImage = context.getResources().getDrawable(
				R.drawable.date_point_checked_warning);
		datePointUnusedImage = context.getResources().getDrawable(
				R.drawable.date_point_unused);
		colorPart1Type1 = context.getResources().getColor(R.color.part1Type1);
		colorPart2Type1 = context.getResources().getColor(R.color.part2Type1);
		colorPart1Type2 = context.getResources().getColor(R.color.part1Type2);
		colorPart2Type2 = context.getResources().getColor(R.color.part2Type2);
		initDimensions();
		initDatePoints();
		initBackgroundView();
		
		// Setup touch listener
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Returning true on a down event keeps the following move and up events of that
				// gesture coming to this view.
				return TherapyEditorDayView.this.onTouch(event);
			}
		});
	}

    /**
     * Can run again from invalidateViews, so realStartDate, weekCount and the width follow changed
     * therapy dates.
     */
    private void initDimensions() {
		Log.d(TherapyEditorWeekView.class.getName(), 
			  "Set layout size");
    	GregorianCalendar calendar = new GregorianCalendar();
    	// Determine real start date
    	calendar.setTime(therapy.getDateWithIndex(0).date);
        // The calendar day is read in the default time zone and rebuilt at 03:00 UTC, then moved
        // to the Monday of its week; a first date on a Wednesday gives the Monday two days
        // earlier.
        realStartDate = new DateTime(calendar.get(Calendar.YEAR),
        							 calendar.get(Calendar.MONTH) + 1, 
        							 calendar.get(Calendar.DATE),
        							 3,
        							 0, 
        							 DateTimeZone.UTC).withDayOfWeek(DateTimeConstants.MONDAY);
        Log.d(TherapyEditorWeekView.class.getName(),
        	  "Real start date: " + realStartDate.toString());
        // Determine real end date
        calendar.setTime(therapy.getDateWithIndex(therapy.dateCount() - 1).date);
        // A last date on a Tuesday gives the Sunday five days later.
        realEndDate = new DateTime(calendar.get(Calendar.YEAR),
				 				   calendar.get(Calendar.MONTH) + 1, 
					 			   calendar.get(Calendar.DATE),
					 			   3,
					 			   0, 
					 			   DateTimeZone.UTC).withDayOfWeek(DateTimeConstants.SUNDAY);
        Log.d(TherapyEditorWeekView.class.getName(),
          	  "Real end date: " + realEndDate.toString());
		// Monday to Sunday of the same week is six days, so weeksBetween gives 0 and weekCount is
		// 3; a last date three weeks after the first week gives 3 + 1 + 2 = 6.
		weekCount = Weeks.weeksBetween(realStartDate, realEndDate).getWeeks() + 1 + 2;
		Log.d(TherapyEditorWeekView.class.getName(), 
			  "Week count: " + weekCount);
		// Create new layout params
	    RelativeLayout.LayoutParams params = 
	    	new RelativeLayout.LayoutParams(TherapyEditor.DV_WEEK_LENGTH * weekCount + TherapyEditor.DV_PADDING * 2, 
	    									TherapyEditor.MAIN_VIEW_HEIGHT);
	    // Width is one week length per week plus padding on both sides.
	    setLayoutParams(params);
    }
    
    private void initBackgroundView() {
    	// The anonymous view is built only once; later calls only give it new layout params
    	// matching this view's current size.
    	if (backgroundView == null) {
    		backgroundView = new View(context) {
	    		@Override
	   			public void onDraw(Canvas canvas) {
					// The week label restarts at 1 in any week where the therapy reports a new
					// count. Otherwise it counts up from the previous week. The weeks start at the
					// current realStartDate, as the date labels of drawWeek do.
					int weekCounter = 1;
	   				for (int i = 0; i < weekCount; i++) {
	   	   				DateTime weekStartDate = realStartDate.plusWeeks(i);
	   	   				DateTime weekEndDate = weekStartDate.plusDays(6);
	   					if (therapy.newCountExistsInInterval(weekStartDate.toDate(), weekEndDate.toDate()) == true) {
	   						weekCounter = 1;
	   					}
	   					drawWeek(canvas, i, weekCounter);
	   					weekCounter++;
	   				}
	   			}
	    	};
    	}
		// Reads this view's layout params, so initDimensions must run first.
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
		backgroundView.setLayoutParams(params);
    }
    
    /**
     * Replaces the whole list, so any dragged rect positions are dropped and rebuilt from the
     * dates.
     */
    private void initDatePoints() {
		Log.d(TherapyEditorDayView.class.getName(), 
			  "Initialize date points");
    	datePoints = new ArrayList<TherapyEditorDatePoint>();
    	for (int i = 0; i < therapy.dateCount(); i++) {
    		TherapyDate therapyDate = therapy.getDateWithIndex(i);
    		// A square of DV_DATE_POINT_MOVE_WIDTH, vertically centered on the timeline;
    		// getDatePointPosition already subtracts half the width, so it is horizontally
    		// centered on its day tick.
    		int width = TherapyEditor.DV_DATE_POINT_MOVE_WIDTH, 
    			height = TherapyEditor.DV_DATE_POINT_MOVE_WIDTH,
    			x1 = getDatePointPosition(therapyDate.date),
    			y1 = TherapyEditor.TIMELINE_Y_POSITION - TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2,
        		x2 = x1 + width,
        		y2 = y1 + height;
    		Rect rect = new Rect(x1, y1, x2, y2);
    		TherapyEditorDatePoint datePoint = new TherapyEditorDatePoint(i, rect, therapyDate);
    		datePoints.add(datePoint);
    	}
    }
    
    /**
     * Hit test for touch down. The selection is cleared first, so a miss leaves nothing picked.
     */
    private void setDatePointActive(int x, int y) {
		Log.d(TherapyEditorDayView.class.getName(), 
			  "Find date point at position: " + x + ", " + y);
    	deactivateDatePoint();
    	// The loop does not stop at a match, so where rects overlap the highest index wins.
    	for (int i = 0; i < datePoints.size(); i++) {
    		TherapyEditorDatePoint datePoint = datePoints.get(i);
    		// Points that are done or marked noedit cannot be picked.
    		if (datePoint.getRect().contains(x, y) == true && 
    			(datePoint.getDate().isDone == false &&
    			 datePoint.getDate().noedit == false)) {
        		Log.d(TherapyEditorDayView.class.getName(), 
      			      "Date point (" + datePoint.getDate().toString() + ") at position found: " + x + ", " + y);
    			this.selectedDatePoint = datePoint;
    			this.selectedDatePointIndex = i;
    			// Level and week are stored now so the release can compare them with the values
    			// after the drag.
    			this.selectedDateErrorState = therapy.getDateErrorLevel(i);
    			this.selectedDateWeek = getWeekNumberFromDate(datePoint.getDateTime());
    		}
    	}
    }
    
    private void deactivateDatePoint() {
    	selectedDatePoint = null;
    	selectedDatePointIndex = -1;
    	selectedDatePointDiffX = 0;
    	selectedDateErrorState = Therapy.kTherapyDateValid;
    	selectedDateWeek = -1;
    }
    
    /**
     * Stops a dragged point from reaching its predecessor: if the previous rect's right edge is at
     * or beyond the proposed left x, returns the left x for the day after the previous point's
     * date, else -1 meaning the proposal stands. Index 0 has no limit, and later points need no
     * check because they move along.
     */
    public int validateDatePointPosition(int index, int position) {
    	if (index > 0) {
    		TherapyEditorDatePoint previuosDatePoint = datePoints.get(index - 1);
    		if (previuosDatePoint.getRect().right >= position) {
    			DateTime selfDateTime = previuosDatePoint.getDateTime().plusDays(1);
    			return getDatePointPosition(selfDateTime);
    		}
    	}
    	return -1;
    }
    
    /**
     * Converts the same way as initDimensions, a calendar day at 03:00 UTC, so differences to
     * realStartDate are whole days.
     */
    public int getDatePointPosition(Date datePointDate) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(datePointDate);
		DateTime date =  new DateTime(calendar.get(Calendar.YEAR),
									  calendar.get(Calendar.MONTH) + 1, 
									  calendar.get(Calendar.DATE),
									  3,
									  0, 
									  DateTimeZone.UTC);
    	return getDatePointPosition(date);
    }
    
	/**
	 * Left x of a point's rect: week offset, plus one seventh of a week per day after Monday,
	 * minus half the point width, plus padding.
	 */
	public int getDatePointPosition(DateTime date) {
		int weekNumber = Weeks.weeksBetween(realStartDate, date).getWeeks();
		int dayOfWeek = date.dayOfWeek().get();
		// Set date x position
		return (int) Math.round(TherapyEditor.DV_WEEK_LENGTH * weekNumber +
								(dayOfWeek - 1) * (TherapyEditor.DV_WEEK_LENGTH / 7.0) -
								TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2.0 + 
								TherapyEditor.DV_PADDING);
	}
	
	/**
	 * Zero-based, used only to compare weeks; the drawn week numbers come from the background
	 * view's counter.
	 */
	public int getWeekNumberFromDate(DateTime date) {
		int weekNumber = Weeks.weeksBetween(realStartDate, date).getWeeks();
		return weekNumber;
	}

	/**
	 * Snaps an x to the nearest day tick and returns that tick's x, a center rather than a left
	 * edge.
	 */
	private int getDatePointNextPossiblePosition(int position) {
		int offset = position - TherapyEditor.DV_PADDING;
		int numberWeeks = (int) Math.floor(offset / (double) TherapyEditor.DV_WEEK_LENGTH);
		// With week length 140 and padding 30, x = 205 gives offset 175, one week, rest 35, 35 /
		// 20 = 1.75 rounded to 2 days, result 140 + 40 + 30 = 210. A rest near the week's end
		// rounds to 7, the next Monday.
		int numberDays = (int) Math.round((offset - TherapyEditor.DV_WEEK_LENGTH * numberWeeks) /
										  (TherapyEditor.DV_WEEK_LENGTH / 7.0));
		return (int) (TherapyEditor.DV_WEEK_LENGTH * numberWeeks + 
					  numberDays * (TherapyEditor.DV_WEEK_LENGTH / 7.0)) + 
					  TherapyEditor.DV_PADDING;
	}

	/**
	 * Same rounding as getDatePointNextPossiblePosition but turns the week and day counts into a
	 * date from realStartDate; callers pass a point's center x.
	 */
	public DateTime getDateByPosition(int position) {
		int offset = position - TherapyEditor.DV_PADDING;
		int numberWeeks = (int) Math.floor(offset / (double) TherapyEditor.DV_WEEK_LENGTH);
		int numberDays = (int) Math.round((offset - TherapyEditor.DV_WEEK_LENGTH * numberWeeks) /
										  (TherapyEditor.DV_WEEK_LENGTH / 7.0));
		// A rounded day count of 7 lands on the following Monday.
		DateTime date = realStartDate.plusWeeks(numberWeeks).plusDays(numberDays);
		return date;
	}

	/**
	 * Shifts rects startIndex to endIndex inclusive by positionDiff; an empty range, as after
	 * picking the last point, does nothing.
	 */
	private void movePoints(int startIndex, int endIndex, int positionDiff, boolean setDate) {
		for (int i = startIndex; i <= endIndex; i++) {
			TherapyEditorDatePoint datePoint = datePoints.get(i);
			datePoint.getRect().left += positionDiff;
			// The right edge is rebuilt from the left one so the width stays fixed.
			datePoint.getRect().right = 
				datePoint.getRect().left + TherapyEditor.DV_DATE_POINT_MOVE_WIDTH;
			// Dates are taken from the new center x only on release; during a drag only the rects
			// move.
			if (setDate == true) {
				DateTime newDateTime = 
						getDateByPosition(datePoint.getRect().left + 
										  TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2);
				datePoint.setDateTime(newDateTime);
			}
		}
	}

	public View getBackgroundView() {
		if (backgroundView == null) {
			initBackgroundView();
		}
		return backgroundView;
	}
    
    /**
     * Only the error levels Below1 to Above2 have a message. Any other level, including
     * kTherapyDateValid, clears the warning.
     */
    private void showWarning(int dateError) {
    	// Zero means no message; generated resource ids are positive, so resource > 0 marks a
    	// match.
    	int resource = 0;
		if (dateError == Therapy.kTherapyDateErrorBelow1) {
			resource = R.string.therapy_date_edit_warning_below1;
		} else if (dateError == Therapy.kTherapyDateErrorBelow2) {
			resource = R.string.therapy_date_edit_warning_below2;
		} else if (dateError == Therapy.kTherapyDateErrorAbove1) {
			resource = R.string.therapy_date_edit_warning_above1;
		} else if (dateError == Therapy.kTherapyDateErrorAbove2) {
			resource = R.string.therapy_date_edit_warning_above2;
		}
		if (resource > 0) {
			setWarningMessage(resource);
		} else {
			clearWarningMessage();
		}
    }

	/**
	 * Nothing happens without a listener.
	 */
	private void setWarningMessage(int resource) {
		if (therapyEditorListener != null) {
			String message = this.context.getResources().getString(resource);
			therapyEditorListener.warningMessageMustChange(message);
		}
	}
	
	/**
	 * A null message tells the listener to remove the warning.
	 */
	private void clearWarningMessage() {
		if (therapyEditorListener != null) {
			therapyEditorListener.warningMessageMustChange(null);
		}
	}

    /**
     * A rebuild is needed on any change into or out of level Above2, or when the level stays at
     * Above2 but the point moved to another week.
     */
    private boolean mustRewriteWeekNumbers(int dateError, int weekNumber) {
    	boolean updateDates = mustUpdateTherapyDates(dateError);
    	// Compares against the week stored at touch down; dragging an Above2 point from week 3 to
    	// week 4 forces a rebuild even with the level unchanged.
    	boolean weekChanged = dateError == Therapy.kTherapyDateErrorAbove2 && 
    						  selectedDateWeek != weekNumber;
    	return updateDates || weekChanged;
    }
    
    /**
     * True only when entering Above2 from one of the four other named levels, or leaving Above2
     * for one of them; Above1 to Above2 gives true, Above2 to Above2 false.
     */
    private boolean mustUpdateTherapyDates(int dateError) {
    	boolean result = false;
    	// Previous error: none, Below1, Below2 or Above1; new error: Above2
    	boolean errorAllowsUpdate1 = (selectedDateErrorState == Therapy.kTherapyDateValid ||
    								  selectedDateErrorState == Therapy.kTherapyDateErrorBelow1 ||
    								  selectedDateErrorState == Therapy.kTherapyDateErrorBelow2 ||
    								  selectedDateErrorState == Therapy.kTherapyDateErrorAbove1) &&
    								  dateError == Therapy.kTherapyDateErrorAbove2;
    	// Previous error: Above2; new error: none, Below1, Below2 or Above1
    	boolean restartNeeded = selectedDateErrorState == Therapy.kTherapyDateErrorAbove2 &&
    						    (dateError == Therapy.kTherapyDateValid ||
     							 dateError == Therapy.kTherapyDateErrorBelow1 ||
    							 dateError == Therapy.kTherapyDateErrorBelow2 ||
    							 dateError == Therapy.kTherapyDateErrorAbove1);
    	result = errorAllowsUpdate1 || restartNeeded;
    	return result;
    }

	/**
	 * Date points are recreated only when the therapy dates were rebuilt. Otherwise the dragged
	 * rects are kept. The background is resized only if the week count changed, and redrawn every
	 * time, because its start week and week numbers follow the dates.
	 */
	private void invalidateViews(boolean invalidateDatePoints) {
    	// Kept before initDimensions overwrites weekCount.
    	int oldWeekCount = weekCount;
   		initDimensions();
   		if (invalidateDatePoints == true) {
   			initDatePoints();
   		}
   		Log.d(TherapyEditorDayView.class.getName(), 
  			  "Week count old: " + oldWeekCount + ", new: " + this.weekCount);
   		if (oldWeekCount != weekCount) {
			Log.d(TherapyEditorDayView.class.getName(), 
		  			  "Invalidate background view");
   			initBackgroundView();
   		}
   		// Goes through getBackgroundView so the background view exists before it is redrawn.
   		getBackgroundView().invalidate();
		invalidate();
	}

	/**
	 * Only down, up and move are handled; any other action returns false and leaves the current
	 * selection as it is.
	 */
	private boolean onTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return onTouchActionDown(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			return onTouchActionUp(event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return onTouchActionMove(event);
		}
		return false;
	}

	private boolean onTouchActionUp(MotionEvent event) {
		Log.d(TherapyEditorDayView.class.getName(), 
			  "Touch event. Action up: " + event.getX() + ", " + event.getY());
		// Keeps a parent container from taking over the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (selectedDatePoint != null) {
			// Calculate new date point position
			int newX1 = (int) (getDatePointNextPossiblePosition((int) Math.round(selectedDatePoint.getRect().left + 
					                                     TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2.0)) - 
						TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2.0);
			int newX2 = 
				newX1 + TherapyEditor.DV_DATE_POINT_MOVE_WIDTH;
			selectedDatePoint.getRect().left = newX1;
			selectedDatePoint.getRect().right = newX2;
			// Set new date based on new position
			selectedDatePoint.setDateTime(getDateByPosition(selectedDatePoint.getRect().left + 
															TherapyEditor.DV_DATE_POINT_MOVE_WIDTH / 2));
			// Later points were already shifted during the moves, so this distance is only the
			// snap correction; movePoints then sets their dates from their centers.
			int positionChanged = selectedDatePoint.getRect().left - selectedDatePointX;
			movePoints(selectedDatePoint.getIndex() + 1, 
					   datePoints.size() - 1, 
					   positionChanged,
					   true);
			// Read after the new dates are set on the points.
			int dateError = therapy.getDateErrorLevel(selectedDatePointIndex);
			showWarning(dateError);
			// A rebuild has Therapy either start a new therapy at the released point, for Above2,
			// or return to the recent therapy; the points are then rebuilt from its dates.
			if (mustRewriteWeekNumbers(dateError,
									   getWeekNumberFromDate(selectedDatePoint.getDateTime()))) {
				Log.d(TherapyEditorDayView.class.getName(), 
					  "Therapy day view must rewrite weeks");				
				therapyEditorListener.mustShowProgressDialog();
				// Runs later on the UI thread, after this event returns. The index is taken now,
				// because a touch in the meantime selects another point.
				final int releasedDatePointIndex = selectedDatePointIndex;
				postDelayed(new Runnable() {
					public void run() {
						if (dateError == Therapy.kTherapyDateErrorAbove2) {
							Log.d(TherapyEditorDayView.class.getName(), 
					  			  "Therapy must begin again!");
							therapy.addNewTherapyStartingWithIndex(releasedDatePointIndex, 
									  							   therapy.getDateWithIndex(0).part);
						} else {
							Log.d(TherapyEditorDayView.class.getName(), 
					  			  "Therapy must return to recent therapy!");
							therapy.returnToRecentTherapyStartingWithIndex(releasedDatePointIndex, 
																		   therapy.getDateWithIndex(0).part);
						}
						// Clears the selection before rebuilding, so the new points start with
						// nothing picked.
						deactivateDatePoint();
						invalidateViews(true);
						therapyEditorListener.mustCloseProgressDialog();
					}
				}, 100);
			} else {
				Log.d(TherapyEditorDayView.class.getName(), 
					  "Therapy dates remain");
				// Even without a rebuild, clearing and redrawing are posted so they run after this
				// event; the dragged rects stay, but dimensions and the background follow the
				// dates.
				postDelayed(new Runnable() {
					public void run() {
						deactivateDatePoint();
						invalidateViews(false);
					}
				}, 0);
			}
			// Consumes the release of a picked point; a release with nothing picked returns false.
			return true;
		}
		return false;
	}
	
	private boolean onTouchActionMove(MotionEvent event) {
		getParent().requestDisallowInterceptTouchEvent(true);
		// Moves only while a point is picked at touch down.
		if (selectedDatePoint != null) {
			// Check position validity
			int newPosition = (int) event.getX() + selectedDatePointDiffX;
			// The finger x plus the down offset gives the proposed left edge, pulled back to the
			// day after the previous point if it would reach it.
			int validPosition = validateDatePointPosition(selectedDatePointIndex, newPosition);
			selectedDatePoint.getRect().left = (validPosition != -1) ? validPosition : newPosition;
			selectedDatePoint.getRect().right = 
				selectedDatePoint.getRect().left + TherapyEditor.DV_DATE_POINT_MOVE_WIDTH;
			// Only the change since the last move event, so later points move rigidly with the
			// picked one.
			int positionChanged = selectedDatePoint.getRect().left - selectedDatePointX;
			movePoints(selectedDatePoint.getIndex() + 1, 
					   datePoints.size() - 1, 
					   positionChanged, 
					   false);
			// Set new position as start position
			selectedDatePointX = selectedDatePoint.getRect().left;
			// Marks the therapy changed on every move of a picked point, even by zero pixels.
			therapy.setChangedDates(true);
			// Redraws only the points; the background is untouched during a drag.
			invalidate();
			// A point stopped at the previous one stays selected, so the release snaps it and
			// sets the dates.
			return true;
		}
		return false;
	}
	
	private boolean onTouchActionDown(MotionEvent event) {
		Log.d(TherapyEditorDayView.class.getName(), 
			  "Touch event. Action down: " + event.getX() + ", " + event.getY());
		getParent().requestDisallowInterceptTouchEvent(true);
		// Resets any earlier selection and picks the point under the finger, if any.
		setDatePointActive((int) event.getX(), (int) event.getY());
		if (selectedDatePoint != null) {
			// Negative when the finger is right of the rect's left edge.
			selectedDatePointDiffX = selectedDatePoint.getRect().left - (int) event.getX();
			selectedDatePointX = selectedDatePoint.getRect().left;
			Log.d(TherapyEditorDayView.class.getName(), 
				  "Date point with index selected: " + selectedDatePointIndex);
			// Any warning goes away as soon as a point is picked up.
			clearWarningMessage();
			return true;
		}
		// Nothing hit, so the gesture is not consumed.
		return false;
	}

	/**
	 * Paints only the date points; the week grid is painted by the background view.
	 */
	@Override
    public void onDraw(Canvas canvas) {
		Log.d(TherapyEditorWeekView.class.getName(), 
			  "Draw view");
		drawDatePoints(canvas);
    }
    
    private void drawBackground(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
		int bgX1 = 0,
    		bgX2 = this.getLayoutParams().width,
    		bgY1 = 0,
    		bgY2 = this.getLayoutParams().height;
    	canvas.drawRect(bgX1, bgY1, bgX2, bgY2, paint);
    }
    
    /**
     * The bar spans one week length from this week's Monday tick, except the last week, which ends
     * at its Sunday tick; with week length 140 and padding 30, week 0 runs 30 to 170 and a last
     * week 0 would end at 150. A 2 px timeline sits at TIMELINE_Y_POSITION with a band of
     * WEEK_PART_HEIGHT below it.
     */
    private void drawWeek(Canvas canvas, int index, int weekCounter) {
    	// Draw week
    	int weekPositionX1 = TherapyEditor.DV_WEEK_LENGTH * index + TherapyEditor.DV_PADDING,
    		weekPositionX2 = (int) ((index == weekCount - 1) ? 
					    				TherapyEditor.DV_WEEK_LENGTH + weekPositionX1 - 
					    				TherapyEditor.DV_WEEK_LENGTH / 7.0 : 
					    				TherapyEditor.DV_WEEK_LENGTH + weekPositionX1),
    		weekPositionY1 = TherapyEditor.TIMELINE_Y_POSITION,
    		weekPositionY2 = weekPositionY1 + 2;
    	// Draw timeline
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
    	canvas.drawRect(weekPositionX1, 
    					weekPositionY1, 
    					weekPositionX2, 
    					weekPositionY2,
    					paint);
    	// Draw part
    	int partPositionX1 = weekPositionX1,
    		partPositionX2 = weekPositionX2,
    		partPositionY1 = weekPositionY2,
    		partPositionY2 = partPositionY1 + TherapyEditor.WEEK_PART_HEIGHT;
    	// Band color: therapy types 1 and 2 share one color; every other type uses the second.
    	paint.setColor((therapy.type == 1 || therapy.type == 2) ? 
    				   colorPart1Type1 : colorPart1Type2);
    	canvas.drawRect(partPositionX1, 
    					partPositionY1, 
    					partPositionX2, 
    					partPositionY2,
    					paint);
    	// Draw days
    	for (int i = 0; i < 7; i++) {
    		// Saved here and restored after the date label, so the rotation of one day does not
    		// add up over the next.
    		canvas.save();
    		// Draw day
    		int dayX1 = 
    	    		(int) Math.round(weekPositionX1 + (TherapyEditor.DV_WEEK_LENGTH / 7.0) * i);
    		// The last week's bar ends exactly at its Sunday tick, so that 2 px tick is moved left
    		// to stay inside the bar.
    		if (index == weekCount - 1 && i == 6) {
    			dayX1 -= 2;
    		}
    		int dayX2 = dayX1 + 2;
    		int dayY1 = weekPositionY2,
    			dayY2 = dayY1 + TherapyEditor.WEEK_PART_HEIGHT;
        	paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
        	canvas.drawRect(dayX1,
        					dayY1, 
        					dayX2,
        					dayY2,
        					paint);
        	// Draw day label
        	String dayLabel = days[i];
        	Rect textRectDay = new Rect();
        	paint.setTextSize(TherapyEditor.DAY_OF_WEEK_FONT_SIZE);
        	paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        	// Saturday and Sunday labels use the lighter font color.
        	paint.setColor((i == 5 || i == 6) ? TherapyEditor.COLOR_SLIGHT_FONT : 
        										TherapyEditor.COLOR_DEFAULT_FONT);
        	paint.getTextBounds(dayLabel, 
        						0, 
        						dayLabel.length(), 
        						textRectDay);
        	// Centered on the tick, below the band.
        	canvas.drawText(dayLabel, 
        					0, 
        					dayLabel.length(), 
        					Math.round(dayX1 - textRectDay.width() / 2.0), 
        					TherapyEditor.WEEK_PART_HEIGHT +
        					dayY2 + TherapyEditor.DV_DAY_RELATIVE_Y_POSITION, 
        					paint);
			// Draw date		
			DateTime date = realStartDate.plusWeeks(index).plusDays(i);
			// Same day as the tick, counted from realStartDate, printed as day.month.year.
			DateTimeFormatter dateTimeFormater = DateTimeFormat.forPattern("dd.MM.yyyy");
			String dateLabel = dateTimeFormater.print(date);
			paint.setAntiAlias(true);
			paint.setTextSize(TherapyEditor.DATE_FONT_SIZE);
			paint.setTypeface(Typeface.DEFAULT);
			// Turns the canvas 45 degrees counterclockwise around the text's anchor point, so the
			// label is drawn diagonally from that point.
			canvas.rotate(-45, dayX1, dayY1 - TherapyEditor.DV_DATE_RELATIVE_Y_POSITION);
			canvas.drawText(dateLabel, dayX1, dayY1 - TherapyEditor.DV_DATE_RELATIVE_Y_POSITION, paint);
        	canvas.restore();
	       	// Draw week separator
        	if (i == 6) {
        		// The separator, week label and week number are drawn once per week, at its
        		// Sunday; the last week has no separator.
        		if (index != weekCount - 1) {
        			// Half a day after the Sunday tick, between this week and the next.
        			int weekSeparatorX1 = 
        				dayX1 + (int) Math.round((TherapyEditor.DV_WEEK_LENGTH / 7.0) / 2.0), 
        				weekSeparatorX2 = weekSeparatorX1 + 2,
        				weekSeparatorY1 = dayY1,
        				weekSeparatorY2 = weekSeparatorY1 + TherapyEditor.DV_WEEK_SEPARATOR_HEIGHT;
        			paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
        			// Fades from the bar color to white along the separator; the shader is removed
        			// right after so later fills are solid.
        			paint.setShader(new LinearGradient(weekSeparatorX1, 
        											   weekSeparatorY1, 
        											   weekSeparatorX2, 
        											   weekSeparatorY2, 
        											   TherapyEditor.COLOR_MAIN_BAR,
        											   Color.WHITE,
        											   Shader.TileMode.REPEAT));
        			canvas.drawRect(weekSeparatorX1, 
        							weekSeparatorY1, 
        							weekSeparatorX2, 
        							weekSeparatorY2,
        							paint);
        			paint.setShader(null);
        		}
    			// Draw week label
        		Rect textRectLabel = new Rect();
        		// Word and number are both centered between the Monday and Sunday ticks: with week
        		// length 140 the center is x1 - 20 + 80 = x1 + 60, midway between x1 and x1 + 120.
        		paint.setAntiAlias(true);
        		paint.setTextSize(TherapyEditor.WEEK_LABEL_FONT_SIZE);
        		paint.setColor(TherapyEditor.COLOR_SLIGHT_FONT);
        		paint.getTextBounds("Woche", 0, 5, textRectLabel);
        		// Draws all five characters of the word.
        		canvas.drawText("Woche",
    					0, 
    					5, 
    					Math.round(weekPositionX1 - TherapyEditor.DV_WEEK_LENGTH / 7.0 +
    							   (TherapyEditor.DV_WEEK_LENGTH + TherapyEditor.DV_WEEK_LENGTH / 7.0) / 2 -
    							   textRectLabel.width() / 2.0), 
    					weekPositionY2 + TherapyEditor.DV_WEEK_LABEL_RELATIVE_Y_POSITION, 
    					paint);
       			// Draw week number
				String number = Integer.toString(weekCounter);
				// Uses the counter passed in by the background view, which restarts at 1 where
				// Therapy reports a new count.
				Rect textRectNumber = new Rect();
				paint.setTextSize(TherapyEditor.WEEK_NUMBER_FONT_SIZE);
				paint.getTextBounds(number, 0, number.length(), textRectNumber);
				canvas.drawText(number, 
						0, 
						number.length(), 
						Math.round(weekPositionX1 - TherapyEditor.DV_WEEK_LENGTH / 7.0 + 
								   (TherapyEditor.DV_WEEK_LENGTH + TherapyEditor.DV_WEEK_LENGTH / 7.0) / 2 -
								   textRectNumber.width() / 2.0),
								   weekPositionY2 + TherapyEditor.DV_WEEK_NUMBER_RELATIVE_Y_POSITION, 
								   paint);
        	}
    	}
    }
    
    /**
     * Bounds are set before each draw because each image object is shared by every point in that
     * state.
     */
    private void drawDatePoints(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setColor(TherapyEditor.COLOR_DEFAULT_FONT);
		for (int i = 0; i < datePoints.size(); i++) {
			TherapyEditorDatePoint datePoint = datePoints.get(i);
			int dateError = therapy.getDateErrorLevel(i);
			// Icon choice: noedit points get the unused image; otherwise movable or checked
			// depends on whether the date is done, each in a warning variant when the error level
			// is not kTherapyDateValid.
			if (datePoint.getDate().isNoedit() == true) {
				datePointUnusedImage.setBounds(datePoint.getRect());
				datePointUnusedImage.draw(canvas);
			} else if (datePoint.getDate().isDone() == false) {
				if (dateError != Therapy.kTherapyDateValid) {
					datePointMoveWarningImage.setBounds(datePoint.getRect());
					datePointMoveWarningImage.draw(canvas);
				} else {
					datePointMoveImage.setBounds(datePoint.getRect());
					datePointMoveImage.draw(canvas);
				}
			} else {
				if (dateError != Therapy.kTherapyDateValid) {
					datePointCheckedWarningImage.setBounds(datePoint.getRect());
					datePointCheckedWarningImage.draw(canvas);
				} else {
					datePointCheckedImage.setBounds(datePoint.getRect());
					datePointCheckedImage.draw(canvas);
				}
			}
		}
	}

	public TherapyEditorListener getTherapyEditorListener() {
		return therapyEditorListener;
	}

	/**
	 * While the listener is null, setWarningMessage and clearWarningMessage do nothing.
	 */
	public void setTherapyEditorListener(TherapyEditorListener therapyEditorListener) {
		this.therapyEditorListener = therapyEditorListener;
	}
	
}
