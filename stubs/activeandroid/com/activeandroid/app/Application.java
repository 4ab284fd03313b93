/*
 * Stand-in for ActiveAndroid's application class (no registry serves ActiveAndroid): the
 * manifest names it, and it sets up the database on start.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
