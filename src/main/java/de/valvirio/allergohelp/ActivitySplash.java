/*
 * Shows a full-screen splash image, waits on a background thread, then runs a one-time data reset
 * and an update check before opening the main activity. The wait thread hands off to startUpdate,
 * which does the reset on that thread and then moves to the UI thread to run the update service.
 * The progress dialog shown when the update starts is closed on both success and error, and either
 * way the main activity is started and the splash closed.
 */
package de.valvirio.allergohelp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.data.Settings;
import de.valvirio.allergohelp.net.UpdateService;
import de.quataro.ui.CustomDialogs;

public class ActivitySplash extends SherlockActivity {
	
	private static int splashDisplayTime = 1000; 

	private CustomDialogs dialogs =  null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   	

    	if (getSupportActionBar()!= null)
    		getSupportActionBar().hide();
        
        setContentView(R.layout.activity_splash);
        
        ImageView splashView = (ImageView) findViewById(R.id.splashView);
        
        if ("DE".equals("DE"))
        	splashView.setImageResource(R.drawable.splash_de);
        else if ("DE".equals("AT"))
        	splashView.setImageResource(R.drawable.splash_at);
        else if ("DE".equals("CH"))
        	splashView.setImageResource(R.drawable.splash_ch);
        
        dialogs = new CustomDialogs(this);

        splashThread.start();
    }
    
    /**
     * Sleeps in steps of 1000 ms until splashDisplayTime is reached, so the wait is rounded up to
     * whole seconds: 1000 gives one sleep, while 1500 would give two sleeps, 2000 ms.
     */
    private Thread splashThread = new Thread()
    {
        @Override
        public void run() {
        	int waited = 0;
            
        	try {               
        		
        		while (waited < splashDisplayTime) {
        			sleep(1000);
        			waited += 1000;
        		}
            } 
        	catch (InterruptedException e) {

            } 
        	finally {
        	   	// In finally, so an interrupt still leads on to the update and the main screen.
        	   	startUpdate();
        	}
        }
    };
    
    private void startSuitableActivity() {

    	Log.d(ActivitySplash.class.getName(), "Starting first activity...");

		Intent startActivityIntent = new Intent(getBaseContext(), ActivityMain.class);
		
		startActivityForResult(startActivityIntent, 0);
		// Finishing removes the splash from the back stack, so Back from the main screen does not
		// return here.
		finish();	
    }
    
    private void startUpdate() {
    	Log.d(ActivitySplash.class.getName(), "Check version..." );

    	// Runs once: it clears the stored data version for the MyDoc data type and records that
    	// this step is done, so later starts skip it.
    	if (Settings.getInstance(this).getAppUpdate1() == false) {
    		Log.d(ActivitySplash.class.getName(), "UPDATE DB myDoc *******" );
    		
    		InternalStorage.saveDataVersion("DataTypeMyDoc", "");
    		Settings.getInstance(this).saveAppUpdate1(true);
    	}

		// startUpdate is called from the splash thread, so the service and the callbacks that open
		// and close the dialog are set up on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	UpdateService updateService = new UpdateService(new UpdateService.UpdateServiceListener() {
					
					@Override
					public void updateServiceStartUpdate() {
						Log.d(ActivitySplash.class.getName(), "Starting update..." );
						
						dialogs.showProgressDialog();
					}
					
					@Override
					public void updateServiceFinished() {
						Log.d(ActivitySplash.class.getName(), "Update finished successfuly..." );

						dialogs.closeProgressDialog();
						
						startSuitableActivity();
					}

					@Override
					public void updateServiceFinishedWithError() {
						Log.d(ActivitySplash.class.getName(), "Update finished with error..." );
						
						dialogs.closeProgressDialog();

						startSuitableActivity();						
					}
				});						
				
				updateService.update();
			}
		});	
    }
}
