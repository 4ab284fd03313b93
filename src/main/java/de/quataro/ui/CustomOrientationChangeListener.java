package de.quataro.ui;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

public class CustomOrientationChangeListener {

	private static final int ORIENTATION_PORTRAIT = 100;
	private static final int ORIENTATION_LANDSCAPE = 101;
	/**
	 * OrientationEventListener passes this value when the device lies flat, so such readings are
	 * skipped below.
	 */
	private static final int ORIENTATION_UNDEFINED = OrientationEventListener.ORIENTATION_UNKNOWN;

	private OrientationEventListener orientationListener;
	private int lastOrientation;
	private Context context;
		
	/* Constructor */
	
	public CustomOrientationChangeListener(Context context) {
		this.lastOrientation = ORIENTATION_UNDEFINED;
		this.context = context;
		initOrientationEventListener();
	}
	
	
	/* Private methods */
	
	private void initOrientationEventListener() {

        // The null check means the listener is created and enabled at most once. Listening starts
        // in the constructor; disable() stops it.
        if (orientationListener == null ) {
        	
        	Log.d(CustomOrientationChangeListener.class.getName(), "Init orientation event listener");
        	
	        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
	
	            @Override
	            public void onOrientationChanged(int orientation) {
	                
		        	if (orientation != ORIENTATION_UNDEFINED) {
		            	
		                // Landscape is entered only inside 70–110 or 250–290 degrees (exclusive),
		                // portrait only below 20, above 340 or inside 160–200. An angle like 45
		                // keeps the last state, so the state does not flicker near the diagonals.
		                if (lastOrientation != ORIENTATION_LANDSCAPE) {
		                    if ((orientation > 70 && orientation < 110) || (orientation > 250 && orientation < 290)) {
			                    // landscape 
			                	lastOrientation = ORIENTATION_LANDSCAPE;
			                	Log.d(CustomOrientationChangeListener.class.getName(), "Orientation changed: landscape (" + orientation + "\u00b0)");
			                	// orientationLandscape() always runs before the side-specific
			                	// call: 70–110 gives Reverse and 250–290 gives Default.
			                	orientationLandscape();
			                	
			                	if (orientation > 70 && orientation < 110) {
			                		// landscape reverse are button at the left
			                		orientationLandscapeReverse();
			                	}
			                	else if (orientation > 250 && orientation < 290) {
			                		// landscape are button at the right
			                		orientationLandscapeDefault();
			                	}
			                } 
		            	}
		            	else if (lastOrientation != ORIENTATION_PORTRAIT) {
		            		if (((orientation < 20 && orientation >= 0) || orientation > 340 ||
		            			(orientation > 160 && orientation < 200))) {
		            			// portrait
		            			lastOrientation = ORIENTATION_PORTRAIT;
		            			Log.d(CustomOrientationChangeListener.class.getName(), "Orientation changed: portrait (" + orientation + "\u00b0)");
		            			
		            			orientationPortrait();
		            		}
		            	}
		            }
	            }
	        };
	        
	        orientationListener.enable();
        }
	}
	
	/* Public methods */
	
	public void enable() {
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}
	
	public void disable() {
		if (orientationListener != null) {
			orientationListener.disable();	
		}
	}
	
	/**
	 * Includes changing layout on orientation changed to landscape.
	 */
	public void orientationLandscape() {
		// Override this method
	}
	
	/**
	 * Includes changing layout on orientation changed to portrait.
	 */
	public void orientationPortrait() {
		// Override this method
	}
	
	/**
	 * Includes changing layout on orientation changed to landscape if are button on left side.
	 */
	public void orientationLandscapeReverse() {
		// Override this method
	}
	
	/**
	 * Includes changing layout on orientation changed to default landscape.
	 */
	public void orientationLandscapeDefault() {
		// Override this method
	}
}
