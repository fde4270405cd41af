/* Stand-in for Firebase Crashlytics, which no registry here serves: keeps the custom keys and
 * writes each recorded exception with them to the log instead of sending a crash report. */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.TreeMap;

public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
	private final TreeMap<String, String> keys = new TreeMap<>();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCustomKey(String key, int value) {
		setCustomKey(key, String.valueOf(value));
	}

	public synchronized void setCustomKey(String key, String value) {
		keys.put(key, value);
	}

	public synchronized void recordException(Throwable throwable) {
		Log.e("Crashlytics", throwable + " " + keys);
	}
}
