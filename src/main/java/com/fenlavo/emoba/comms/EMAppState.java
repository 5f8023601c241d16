package com.fenlavo.emoba.comms;

import android.util.Log;

import com.fenlavo.emoba.models.enums.ApplicationMode;
import com.fenlavo.emoba.services.EMDatabase;
import com.fenlavo.emoba.utils.TestUtils;

/**
 * Class to keep track of App states
 * NOTE: Never store application context inside this class
 */
public class EMAppState {

	private static final String TAG = "EMAppState";

	// Keeps track if the app is in Test Mode for automation testing
	public ApplicationMode AppMode = ApplicationMode.NORMAL;

	/**
	 * Created eagerly when the class loads, so every caller shares this one instance without any
	 * locking.
	 */
	private static final EMAppState instance = new EMAppState();

	// Returns the shared instance
	public static EMAppState getInstance() {
		return instance;
	}

	// Clears all data from the state
	public void clearContext() {
		// Close down the database helper
		EMDatabase.destroy();
	}

	// Call this method in application class to ensure if we are running in TEST mode
	public void setupTestChecker(String className) {
		// The test class name has to be set before the check below, which decides the mode from
		// it.
		TestUtils.setTestClassName(className);
		AppMode = TestUtils.isRunningTest() ? ApplicationMode.TESTING : ApplicationMode.NORMAL;

		Log.d(TAG, "AppMode: " + AppMode.name());
	}
}
