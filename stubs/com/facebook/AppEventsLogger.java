// Stand-in for the Facebook SDK's AppEventsLogger: logs the events.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";
	private final String applicationId;

	private AppEventsLogger(String applicationId) {
		this.applicationId = applicationId;
	}

	public static AppEventsLogger newLogger(Context context, String applicationId, Session session) {
		return new AppEventsLogger(applicationId);
	}

	/**
	 * Only logs; the SDK sends the event to Facebook.
	 */
	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + applicationId + " " + eventName);
	}

	public static void activateApp(Context context, String applicationId) {
		Log.i(TAG, "activateApp " + applicationId);
	}
}
