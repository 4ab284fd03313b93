/*
 * A horizontal scroll view that applies a pending scroll offset on its next layout and passes
 * every scroll change to a TherapyEditorListener. TherapyEditor sets the offset through
 * setPosition and hears the scrolling through scrollChanged.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

public class TherapyEditorScrollView extends HorizontalScrollView {

	/**
	 * -1 means that no scroll is pending; any value of 0 or more is applied once by onLayout.
	 */
	private int position = -1;
	
	private TherapyEditorListener therapyEditorListener;
	
	public TherapyEditorScrollView(Context context) {
		super(context);
	}
	
	public TherapyEditorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TherapyEditorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The value is copied into a final local because the field is reset to -1 below, before
		// the delayed runnable runs.
		final int newPosition = position;
		
		if (position >= 0) {
			Log.d(TherapyEditorScrollView.class.getName(), "Scroll to position: " + position);
			
			// The scroll runs 100 ms after layout rather than at once; resetting the position
			// makes later layouts leave the scroll where it is.
			this.postDelayed(new Runnable() {
				public void run() {
					TherapyEditorScrollView.this.scrollTo(newPosition, TherapyEditorScrollView.this.getBottom());
				}
			}, 100);
			
			position = -1;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Without a listener, scrolling is not reported, so TherapyEditor would not update its
		// centre position or clear its warning.
		if (therapyEditorListener != null) {
			therapyEditorListener.scrollChanged(l, t);
		}
	}

	public TherapyEditorListener getTherapyEditorListener() {
		return therapyEditorListener;
	}

	public void setTherapyEditorListener(TherapyEditorListener therapyEditorListener) {
		this.therapyEditorListener = therapyEditorListener;
	}
}
