/*
 * Draws a horizontally scrolling week timeline for a therapy and turns taps on its date markers
 * into a switch to the day view. The constructor path runs init, which loads drawables and
 * colours, sizes the view from the first and last therapy dates (initDimensions) and precomputes
 * one hit rectangle per date (initDatePoints); both steps depend on realStartDate, so their order
 * matters. onDraw then paints one block per week followed by every date marker, and touches are
 * matched against the same rectangles. A tap on an editable marker is reported to the
 * TherapyEditorListener.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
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
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Weeks;

public class TherapyEditorWeekView extends View {
	
	private Therapy therapy;
	
	private boolean needsUpdate = true;
	
	private int weekCount;
	private DateTime realStartDate;
	private DateTime realEndDate;
	private Context context;
	
	private Drawable datePointImage;
	private Drawable datePointWarningImage;
	private Drawable datePointCheckedImage;
	private Drawable datePointCheckedWarningImage;
	private Drawable datePointUnusedImage;
	
	private int colorPart1Type1;
	private int colorPart2Type1;
	private int colorPart1Type2;
	private int colorPart2Type2;
	
	/**
	 * Built in therapy index order, so position i here is also the index passed to
	 * therapy.getDateErrorLevel when drawing.
	 */
	private ArrayList<TherapyEditorDatePoint> datePoints;
	/**
	 * Marker hit on ACTION_DOWN, kept until ACTION_UP so the click fires on release.
	 */
	private TherapyEditorDatePoint selectedDatePoint;
	
	private TherapyEditorListener therapyEditorListener;
	
	public TherapyEditorWeekView(Context context, AttributeSet attrs, int defStyle, Therapy therapy) {
		super(context, attrs, defStyle);
		init(context, therapy);
	}

	public TherapyEditorWeekView(Context context, AttributeSet attrs, Therapy therapy) {
		super(context, attrs);
		init(context, therapy);
	}

	public TherapyEditorWeekView(Context context, Therapy therapy) {
		super(context);
		init(context, therapy);
	}
	
	private void init(Context context, Therapy therapy) {
		Log.d(TherapyEditorWeekView.class.getName(), "Initialize week view");
		
		this.context = context;
		this.therapy = therapy;
		
		datePointImage = context.getResources().getDrawable(R.drawable.date_point);
		datePointWarningImage = context.getResources().getDrawable(R.drawable.date_point_active_warning);
		datePointCheckedImage = context.getResources().getDrawable(R.drawable.checked);
		datePointCheckedWarningImage = context.getResources().getDrawable(R.drawable.checked_late);
		datePointUnusedImage = context.getResources().getDrawable(R.drawable.unused);
		
		colorPart1Type1 = context.getResources().getColor(R.color.part1Type1);
		colorPart2Type1 = context.getResources().getColor(R.color.part2Type1);
		
		colorPart1Type2 = context.getResources().getColor(R.color.part1Type2);
		colorPart2Type2 = context.getResources().getColor(R.color.part2Type2);
		
		// Must run before initDatePoints, because marker positions are measured from
		// realStartDate, which is set here.
		initDimensions();
		initDatePoints();
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return TherapyEditorWeekView.this.onTouch(event);
			}
		});
	}
	
	/**
	 * Sets the same field as setTherapyEditorListener; either setter replaces the other's
	 * listener.
	 */
	public void setLayoutChangeListener(TherapyEditorListener therapyEditorListener) {
		this.therapyEditorListener = therapyEditorListener;
	}
	
	private void initDimensions() {
		Log.d(TherapyEditorWeekView.class.getName(), "Set layout size");
		
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		
		// Each date is rebuilt from its local calendar year, month and day at a fixed hour in UTC,
		// the same way as in getDatePointPosition. This keeps every date at the same time of day,
		// so week counts compare whole days. Calendar months are 0-based and Joda months 1-based,
		// hence the +1.
		gregorianCalendar.setTime(therapy.getDateWithIndex(0).date);
		realStartDate = new DateTime(
				gregorianCalendar.get(Calendar.YEAR),
				gregorianCalendar.get(Calendar.MONTH) + 1,
				gregorianCalendar.get(Calendar.DATE),
				0 + 3, 0, DateTimeZone.UTC);
		// Snapping to the Monday of the first date's week makes every drawn week block start on a
		// Monday.
		realStartDate = realStartDate.withDayOfWeek(DateTimeConstants.MONDAY);
		Log.d(TherapyEditorWeekView.class.getName(), "Real start date: " + realStartDate.toString());
		
		gregorianCalendar.setTime(therapy.getDateWithIndex(therapy.dateCount() - 1).date);
		realEndDate = new DateTime(
				gregorianCalendar.get(Calendar.YEAR),
				gregorianCalendar.get(Calendar.MONTH) + 1,
				gregorianCalendar.get(Calendar.DATE),
				0 + 3, 0, DateTimeZone.UTC);
		realEndDate = realEndDate.withDayOfWeek(DateTimeConstants.SUNDAY);
		Log.d(TherapyEditorWeekView.class.getName(), "Real end date: " + realEndDate.toString());
		
		// weeksBetween counts whole weeks only, so +1 includes the last one. Example: a first date
		// on a Wednesday and a last date on the following Tuesday give Monday to the next Sunday,
		// which is 1 week and 6 days; that yields 1 full week, so weekCount is 2.
		weekCount = Weeks.weeksBetween(realStartDate, realEndDate).getWeeks() + 1;
		Log.d(TherapyEditorWeekView.class.getName(), "Week count: " + weekCount);
		
		// The width covers every week block plus padding on both sides, so the parent can scroll
		// horizontally over the whole therapy.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(TherapyEditor.WV_WEEK_LENGTH * weekCount + TherapyEditor.WV_PADDING * 2, TherapyEditor.MAIN_VIEW_HEIGHT);
		setLayoutParams(params);
	}
	
	private boolean onTouch(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TherapyEditorWeekView.class.getName(), "Touch event. Action down: " + event.getX() + ", " + event.getY());
			// Stops the scrolling parent from taking over the gesture while a marker may be
			// pressed.
			getParent().requestDisallowInterceptTouchEvent(true);
			selectedDatePoint = getDatePointAtPosition((int)event.getX(), (int)event.getY());
			// Returning true only for markers that are neither done nor noedit claims the gesture,
			// which is what lets this view receive the matching ACTION_UP.
			if(selectedDatePoint != null && !selectedDatePoint.getDate().isDone() && !selectedDatePoint.getDate().isNoedit()) {
				Log.d(TherapyEditorWeekView.class.getName(), "Date point selected: " + selectedDatePoint.getDate().toString());
				return true;
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			Log.d(TherapyEditorWeekView.class.getName(), "Touch event. Action up: " + event.getX() + ", " + event.getY());
			getParent().requestDisallowInterceptTouchEvent(true);
			if(selectedDatePoint != null) {
				Log.d(TherapyEditorWeekView.class.getName(), "Date point with date clicked: " + selectedDatePoint.getDate().toString());
				onDatePointClick(selectedDatePoint);
				// Cleared after the click so a later release without a fresh hit does nothing.
				selectedDatePoint = null;
				return true;
			}
		}
		return false;
	}
	
	private void onDatePointClick(TherapyEditorDatePoint datePoint) {
		Log.d(TherapyEditorWeekView.class.getName(), "Date point on click event");
		if(therapyEditorListener != null) {
			// The selected date is sent before the mode change, so the day view can show that date
			// when it opens.
			therapyEditorListener.selectedDateChange(datePoint.getDateTime());
			therapyEditorListener.viewModeMustChange(TherapyEditor.VIEW_MODE_DAY);
		}
	}
	
	private void initDatePoints() {
		Log.d(TherapyEditorWeekView.class.getName(), "Initialize date points");
		this.datePoints = new ArrayList<TherapyEditorDatePoint>();
		
		for(int i = 0; i < therapy.dateCount(); i++) {
			TherapyDate therapyDate = therapy.getDateWithIndex(i);
			
			int left = getDatePointPosition(therapyDate);
			// Each marker is a square of WV_DATE_POINT_WIDTH centred vertically on the timeline,
			// with its left edge at the day's horizontal position.
			int top = TherapyEditor.TIMELINE_Y_POSITION - TherapyEditor.WV_DATE_POINT_WIDTH / 2;
			int right = left + TherapyEditor.WV_DATE_POINT_WIDTH;
			int bottom = top + TherapyEditor.WV_DATE_POINT_WIDTH;
			Rect datePointRect = new Rect(left, top, right, bottom);
			TherapyEditorDatePoint datePoint = new TherapyEditorDatePoint(i, datePointRect, therapyDate);
			this.datePoints.add(datePoint);
		}
	}
	
	public int getDatePointPosition(TherapyDate therapyDate) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTime(therapyDate.date);
		DateTime dateTime = new DateTime(
				gregorianCalendar.get(Calendar.YEAR),
				gregorianCalendar.get(Calendar.MONTH) + 1,
				gregorianCalendar.get(Calendar.DATE),
				0 + 3, 0, DateTimeZone.UTC);
		return getDatePointPosition(dateTime);
	}
	
	public int getDatePointPosition(DateTime dateTime) {
		// Both dates sit at the same hour in UTC, so this is the whole-week offset from the Monday
		// start. dayOfWeek is 1 for Monday through 7 for Sunday.
		int weeks = Weeks.weeksBetween(realStartDate, dateTime).getWeeks();
		int day = dateTime.dayOfWeek().get();
		
		// A week is split into seven equal slots. Example: with a week length of 140 and padding
		// of 10, a Thursday in the second week gives 140*1 + 10 + 3*20 = 210.
		int left = (int)Math.round(TherapyEditor.WV_WEEK_LENGTH * weeks + TherapyEditor.WV_PADDING + ((day - 1) * (TherapyEditor.WV_WEEK_LENGTH / 7.0)));
		return left;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TherapyEditorWeekView.class.getName(), "Draw view");
		
		// Weeks
		int weekInSeries = 1;
		// The number drawn under each week counts up from the last week holding a new count, and
		// resets to 1 in that week. Example: with new counts in weeks 0 and 2 of four weeks, the
		// labels are 1, 2, 1, 2.
		for(int i = 0; i < weekCount; i++) {
			DateTime weekStartDate = realStartDate.plusWeeks(i);
			DateTime weekEndDate = weekStartDate.plusDays(6);
			
			// The interval checked is Monday to Sunday of block i.
			if(therapy.newCountExistsInInterval(weekStartDate.toDate(), weekEndDate.toDate())) {
				weekInSeries = 1;
			}
			drawWeek(canvas, i, weekInSeries);
			weekInSeries++;
		}
		
		// Date points
		drawDatePoints(canvas);
	}
	
	private void drawWeek(Canvas canvas, int index, int weekNumber) {
		int left, right, top, bottom;
		// In pixels. This is both the thickness of the timeline line and the width of the vertical
		// separators.
		int separatorWidth = 2;
		
		// Timeline and separator
		left = TherapyEditor.WV_WEEK_LENGTH * index + TherapyEditor.WV_PADDING;
		right = left + TherapyEditor.WV_WEEK_LENGTH;
		top = TherapyEditor.TIMELINE_Y_POSITION;
		bottom = top + separatorWidth;
		
		Paint paint = new Paint();
		paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
	    canvas.drawRect(left, top, right, bottom, paint);
	    
	    // Week color bar
	    top = bottom;
	    bottom = top + TherapyEditor.WEEK_PART_HEIGHT;
	    // Types 1 and 2 share one bar colour and all other types use the second colour. Only the
	    // part-1 colours are drawn here.
	    if(therapy.type == 1 || therapy.type == 2) {
	    	paint.setColor(colorPart1Type1);
	    } else {
	    	paint.setColor(colorPart1Type2);
	    }
	    
	    canvas.drawRect(left, top, right, bottom, paint);
	    
	    // Week separator, starting at the top of the color bar
	    right = left + separatorWidth;
	    bottom = top + TherapyEditor.WV_WEEK_SEPARATOR_HEIGHT;
	    paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
	    // The gradient runs from the bar colour down to white over the separator height, giving a
	    // fading tick at the week's left edge.
	    paint.setShader(new LinearGradient(left, top, right, bottom, TherapyEditor.COLOR_MAIN_BAR, Color.WHITE, Shader.TileMode.REPEAT));
	    canvas.drawRect(left, top, right, bottom, paint);
	    
	    // Once set, a shader overrides the paint colour, so it is cleared before the text is drawn
	    // with the same Paint.
	    paint.setShader(null);
	    
	    // Week label and number
	    String weekString = "Woche";
	    Rect weekTextRect = new Rect();
	    
	    paint.setAntiAlias(true);
	    paint.setTextSize(TherapyEditor.WEEK_LABEL_FONT_SIZE);
	    // The measured text width is used to centre the label horizontally within the week block.
	    paint.getTextBounds(weekString, 0, weekString.length(), weekTextRect);
	    canvas.drawText(
	    	weekString,
	    	0,
	    	weekString.length(),
	    	(int)Math.round(left + TherapyEditor.WV_WEEK_LENGTH / 2.0 - weekTextRect.width() / 2.0),
	    	top + TherapyEditor.WV_WEEK_LABEL_RELATIVE_Y_POSITION,
	    	paint
	    );
	    
	    String weekNumberString = Integer.toString(weekNumber);
	    Rect weekNumberTextRect = new Rect();
	    
	    paint.setTextSize(TherapyEditor.WEEK_NUMBER_FONT_SIZE);
	    paint.getTextBounds(weekNumberString, 0, weekNumberString.length(), weekNumberTextRect);
	    canvas.drawText(
	    	weekNumberString,
	    	0,
	    	weekNumberString.length(),
	    	(int)Math.round(left + TherapyEditor.WV_WEEK_LENGTH / 2.0 - weekNumberTextRect.width() / 2.0),
	    	top + TherapyEditor.WV_WEEK_NUMBER_RELATIVE_Y_POSITION,
	    	paint
	    );
	    
	    // End of week separation
	    if(index == weekCount - 1) {
	    	left = left + TherapyEditor.WV_WEEK_LENGTH - separatorWidth;
	    	right = left + separatorWidth;
		    bottom = top + TherapyEditor.WV_WEEK_SEPARATOR_HEIGHT;
		    paint.setColor(TherapyEditor.COLOR_MAIN_BAR);
		    paint.setShader(new LinearGradient(left, top, right, bottom, TherapyEditor.COLOR_MAIN_BAR, Color.WHITE, Shader.TileMode.REPEAT));
	    	canvas.drawRect(left, top, right, bottom, paint);
	    	
	    	paint.setShader(null);
	    }
	}
	
	private void drawDatePoints(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(TherapyEditor.COLOR_DEFAULT_FONT);
		
		for(int i = 0; i < datePoints.size(); i++) {
			// save and restore surround each marker, so the -45° text rotation does not pile up on
			// the following markers.
			canvas.save();
			
			TherapyEditorDatePoint datePoint = datePoints.get(i);
			
			// The index i matches the therapy date index because datePoints was filled in the same
			// order.
			int errorLevel = therapy.getDateErrorLevel(i);
			
			// noedit takes priority over done, and done over open. An error level other than
			// kTherapyDateValid picks the warning version of the image.
			if(datePoint.getDate().isNoedit()) {
				datePointUnusedImage.setBounds(datePoint.getRect());
				datePointUnusedImage.draw(canvas);
			} else if(datePoint.getDate().isDone()) {
				if(errorLevel != Therapy.kTherapyDateValid) {
					datePointCheckedWarningImage.setBounds(datePoint.getRect());
					datePointCheckedWarningImage.draw(canvas);
				} else {
					datePointCheckedImage.setBounds(datePoint.getRect());
					datePointCheckedImage.draw(canvas);
				}
			} else {
				if(errorLevel != Therapy.kTherapyDateValid) {
					datePointWarningImage.setBounds(datePoint.getRect());
					datePointWarningImage.draw(canvas);
				} else {
					datePointImage.setBounds(datePoint.getRect());
					datePointImage.draw(canvas);
				}
			}
			
			paint.setAntiAlias(true);
			paint.setTextSize(TherapyEditor.DATE_FONT_SIZE);
			// Rotation is about the marker's top-left corner, so the date text rises diagonally up
			// and to the right from that corner.
			canvas.rotate(-45, datePoint.getRect().left, datePoint.getRect().top);
			canvas.drawText(datePoint.getDate().toString(), datePoint.getRect().left, datePoint.getRect().top, paint);
			
			canvas.restore();
		}
	}
	
	private TherapyEditorDatePoint getDatePointAtPosition(int x, int y) {
		// The first rectangle containing the point wins when markers overlap. Returns null when
		// nothing is hit.
		for(int i = 0; i < datePoints.size(); i++) {
			TherapyEditorDatePoint datePoint = datePoints.get(i);
			if(datePoint.getRect().contains(x, y)) {
				return datePoint;
			}
		}
		return null;
	}

	public TherapyEditorListener getTherapyEditorListener() {
		return therapyEditorListener;
	}

	public void setTherapyEditorListener(TherapyEditorListener therapyEditorListener) {
		this.therapyEditorListener = therapyEditorListener;
	}
}
