/*
 * Plays a video bundled as a raw resource, named by the "video" intent extra, full screen with a
 * media controller that appears on any touch. The playback position is saved across recreation,
 * such as a rotation, and playback resumes from it once the video is prepared.
 */
package de.valvirio.allergohelp;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

public class ActivityVideoPlayer extends SherlockActivity {

	private VideoView videoView = null;
	private MediaController mediaController = null;
	
	private boolean videoViewReady = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   	

    	if (getSupportActionBar()!= null)
    		getSupportActionBar().hide();
    		
    	int videoLastPosition = 0;
    	
		// This is the position in ms saved by onSaveInstanceState; with no saved state playback
		// starts at 0.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("position") == true)) {
			videoLastPosition = savedInstanceState.getInt("position");
		} 		
    	
		setContentView(R.layout.activity_video_player);
		
		mediaController = new MediaController(this);
		
		final String resourceName =  getIntent().getExtras().getString("video");
		
		// getIdentifier resolves the name to a raw resource id, from which an android.resource URI
		// of package and id is built.
		int videoId = getResources().getIdentifier(resourceName, "raw", getPackageName());
		
		videoView = (VideoView)findViewById(R.id.videoPlayer);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
	    
		final int videoPosition = videoLastPosition;
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
			@Override
			public void onPrepared(MediaPlayer arg0) {				
				
				Log.d(ActivityVideoPlayer.class.getName(), "Video view prepared");	
				
				// Seeking waits until the video is prepared: with 42000 saved after a rotation,
				// the new player seeks to 42 s and starts there.
				videoView.seekTo(videoPosition);
				videoView.start();

				// From here on onSaveInstanceState may read the current position.
				videoViewReady = true;
			}
		});	
		
		RelativeLayout container = (RelativeLayout)findViewById(R.id.videoContainer);
		
		container.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				mediaController.show();
				
				// Consuming the touch means each tap shows the controller.
				return true;
			}
		});
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before preparation no position is stored, so a recreation at that point starts from 0.
		if (videoViewReady)
			outState.putInt("position", videoView.getCurrentPosition());
	}					
}
