/*
 * Runs a loop on its own thread that locks the surface canvas and posts it back on each pass, for
 * as long as the volatile run flag is set. setRunning(false) ends the loop after the pass in
 * progress.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class TherapyEditorDayViewThread extends Thread {
	
	SurfaceHolder surfaceHolder;
	Context context;
	volatile boolean run; 
	TherapyEditorDayView dayView;
	
	public TherapyEditorDayViewThread(SurfaceHolder surfaceHolder, Context context, TherapyEditorDayView dayView) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.run = false;
		this.dayView = dayView;
	}
	
	void setRunning(boolean run) {
		this.run = run;
	}
	
	@Override
	public void run() {
		while (run) {
			Log.d(TherapyEditorDayViewThread.class.getName(), "Try to draw from thread");
			Canvas c = null;
			
			try {
				c = surfaceHolder.lockCanvas();
				
		        synchronized (surfaceHolder) {
		        }
			}
			finally {
	            // The canvas is only posted back when the lock succeeded; lockCanvas can return
	            // null, and posting null is not allowed.
	            if (c != null) {
	                surfaceHolder.unlockCanvasAndPost(c);
	            }
	        }
		}
	}
}
