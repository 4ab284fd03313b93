/*
 * Full-screen landscape editor for one therapy, which is passed in and returned as a serialized
 * string under the "therapyData" extra. onCreate deserializes the therapy, places a TherapyEditor
 * inside the scroll container, wires the two navigation buttons to the editor and colors the
 * legend by therapy type. An orientation listener, active only between onResume and onPause, keeps
 * the screen in whichever landscape direction the device is held. On turning to portrait it hands
 * the edited therapy back as the result and closes. The public setters update the legend, warning
 * text and right button label.
 */
package de.valvirio.allergohelp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.valvirio.allergohelp.data.Therapy;
import de.valvirio.allergohelp.editor.TherapyEditor;
import de.valvirio.allergohelp.editor.TherapyEditorScrollView;
import de.quataro.ui.CustomOrientationChangeListener;

public class ActivityTherapyEdit extends SherlockActivity  {
	
	private TextView warningMessage = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private ImageView legendDatePoint = null;
	private TextView labelEditDatePoint = null;
	private RelativeLayout legendColorPart1 = null;
	private RelativeLayout legendColorPart2 = null;
	
	private Therapy therapy = null;
	
	private CustomOrientationChangeListener orientationListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   	

    	if (getSupportActionBar()!= null)
    		getSupportActionBar().hide();
    	
		setContentView(R.layout.activity_therapy_edit);

		// The caller must supply the "therapyData" extra, and the same key carries the edited
		// therapy back in the result.
		therapy = Therapy.getObjectFromString(getIntent().getExtras().getString("therapyData"));
		
		if (therapy != null)
			Log.d(ActivityTherapyEdit.class.getName(), "Therapy deserialized succussfuly. Date count: " + therapy.dateCount());		
				
		TherapyEditorScrollView contentContainer = (TherapyEditorScrollView)findViewById(R.id.editorContainer);
		
		// The editor gets the scroll container and this activity, so it can reach the public
		// setters below, and the container is told to report to the editor.
		final TherapyEditor editor = new TherapyEditor(this, null, therapy);
		editor.setScrollingArea(contentContainer);
		editor.setActivityTherapyEdit(this);
		
		contentContainer.addView(editor);
		
		contentContainer.setTherapyEditorListener(editor);

		leftButton = (Button)findViewById(R.id.buttonNavLeft);			
		leftButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Log.d(ActivityTherapyEdit.class.getName(), "Left button clicked!");
				
				// Both buttons only forward the click to the editor.
				editor.resetButtonClick();
			}
		});
	
		rightButton = (Button)findViewById(R.id.buttonNavRight);
		rightButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.d(ActivityTherapyEdit.class.getName(), "Right button clicked!");
				
				editor.applyButtonClick();
			}
		});							
		
		warningMessage = (TextView)findViewById(R.id.warningMessage); 
		
		legendDatePoint = (ImageView)findViewById(R.id.buttonEditDatePoint);
		labelEditDatePoint = (TextView)findViewById(R.id.labelEditDatePoint);
		
		legendColorPart1 = (RelativeLayout)findViewById(R.id.colorPart1);
		legendColorPart2 = (RelativeLayout)findViewById(R.id.colorPart2);
		
		// Types 1 and 2 share the first color pair and type 3 uses the second; any other type
		// keeps the colors from the layout.
		if ((therapy.getType() == 1) || (therapy.getType() == 2)) {
			legendColorPart1.setBackgroundResource(R.color.part1Type1);
			legendColorPart2.setBackgroundResource(R.color.part2Type1);
		} else if (therapy.getType() == 3) {
			legendColorPart1.setBackgroundResource(R.color.part1Type2);
			legendColorPart2.setBackgroundResource(R.color.part2Type2);
		}
		
		orientationListener = new CustomOrientationChangeListener(this) {
			
			@Override
			public void orientationPortrait() {
				Log.d(ActivityTherapyEdit.class.getName(), "Landscape mode. Finish");					
			
				// The backup dates are merged in and the flags initialized before the therapy is
				// serialized into the result.
				therapy.mergeBackupDates();
				therapy.initFlags();
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("therapyData", Therapy.getStringFromObject(therapy));
				setResult(RESULT_OK, resultIntent);
				
				finish();				
			}	
			
			@Override
			public void orientationLandscapeReverse() {
				Log.d(ActivityTherapyEdit.class.getName(), "Landscape reverse mode");	
				
				// Locking to the landscape direction the device is in keeps the screen from
				// flipping between the two landscape sides while editing.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);										
			}	
			
			@Override
			public void orientationLandscapeDefault() {
				Log.d(ActivityTherapyEdit.class.getName(), "Landscape normal mode");	
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);							
			}
		};	
		
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the legend's space, so the rest of the row does not move.
	 */
	public void setLegendEditDatePointVisible(boolean visible) {
		if (visible) {
			legendDatePoint.setVisibility(View.VISIBLE);
			labelEditDatePoint.setVisibility(View.VISIBLE);
		} else {
			legendDatePoint.setVisibility(View.INVISIBLE);
			labelEditDatePoint.setVisibility(View.INVISIBLE);
		} 
	}
	
	public void setWarningMessage(String message) {
		// Null is shown as empty text.
		if (message == null)
			message = "";
		
		warningMessage.setText(message);
	}
	
	public void setWarningMessageFontSize(int fontSize) {
		// The size is taken in raw pixels, not scaled units: 24 means 24 px on every screen
		// density.
		warningMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}
	
	/**
	 * The day view shows "Fertig" and the week view shows "Übernehmen". Any other value leaves
	 * the button text as it was and logs UNKNOWN.
	 */
	public void viewModeChanged(int screenMode) {
		if (screenMode == TherapyEditor.VIEW_MODE_DAY)
			rightButton.setText("Fertig");
		else if (screenMode == TherapyEditor.VIEW_MODE_WEEK)
			rightButton.setText("Übernehmen");
		
		String message = "UNKNOWN";
		
		if (screenMode == TherapyEditor.VIEW_MODE_DAY)
			message = "DAY";
		else if (screenMode == TherapyEditor.VIEW_MODE_WEEK) 
			message = "WEEK";
						
		Log.d(ActivityTherapyEdit.class.getName(), "View mode changed: " + message);
	}

	@Override
	public void onPause() {
		Log.d(ActivityTherapyEdit.class.getName(), "Pause..." );
		
		// Stopping the listener while paused means no orientation change can finish the activity
		// in the background; onResume turns it back on.
		orientationListener.disable();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.d(ActivityTherapyEdit.class.getName(), "Resume..." );			
		
		orientationListener.enable();
		
		super.onResume();
	}		
	
	@Override public void onStop() {
		Log.d(ActivityTherapyEdit.class.getName(), "Stop..." );	
		
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is not passed to the default handling, so it does not close the editor. Leaving
			// goes through the portrait turn, which also sets the result.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
