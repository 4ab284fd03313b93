/*
 * Reads and writes the app's one-time flags in the private SharedPreferences file settings,
 * through a single Settings per application context. Every flag reads false until it is saved. The
 * help flags are only ever set to true here, so a help hint that has been switched off stays off.
 */
package de.valvirio.allergohelp.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's flags, kept in SharedPreferences so that they last across restarts.
 */
public class Settings {
	private static Settings instance;
	private final Context context;
	private final SharedPreferences preferences;

	private Settings(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static synchronized Settings getInstance(Context context) {
		// Rebuilt when the application context changes, so a Settings never keeps reading through
		// an older application's context.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Settings(context.getApplicationContext());
		}
		return instance;
	}

	public boolean getAppUpdate1() {
		return preferences.getBoolean("appUpdate1", false);
	}

	public void saveAppUpdate1(boolean done) {
		// commit writes synchronously; the success result it returns is ignored.
		preferences.edit().putBoolean("appUpdate1", done).commit();
	}

	public boolean isHelpRotateDeviceDeactivated() {
		return preferences.getBoolean("helpRotateDevice", false);
	}

	public void deaktivateHelpRotateDevice() {
		preferences.edit().putBoolean("helpRotateDevice", true).commit();
	}

	public boolean isHelpPinchGestureDeactivated() {
		return preferences.getBoolean("helpPinchGesture", false);
	}

	public void deaktivateHelpPinchGesture() {
		preferences.edit().putBoolean("helpPinchGesture", true).commit();
	}

	public boolean isHelpPickDateDeactivated() {
		return preferences.getBoolean("helpPickDate", false);
	}

	public void deaktivateHelpPickDate() {
		preferences.edit().putBoolean("helpPickDate", true).commit();
	}
}
