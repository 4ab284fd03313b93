/*
 * Keeps the context and therapy it was given and otherwise behaves as a plain RelativeLayout.
 */
package de.valvirio.allergohelp.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.valvirio.allergohelp.data.Therapy;

public class TherapyEditorView extends RelativeLayout {

	private Context context;
	private Therapy therapy;
	
	public TherapyEditorView(Context context, AttributeSet attrs, Therapy therapy) {
		super(context, attrs);
		
		this.context = context; 
		this.therapy = therapy;
	}

}
