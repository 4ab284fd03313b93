/*
 * Lets a result sender keep one receiver object while the component listening to it comes and
 * goes; setReceiver(null) detaches that component.
 */
package de.valvirio.allergohelp;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands results on to the Receiver that is set, and drops them while none is.
 */
public class DetachableResultReceiver extends ResultReceiver {
	private Receiver receiver;

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives while no receiver is set is dropped, not kept for a later
		// receiver.
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		}
	}
}
