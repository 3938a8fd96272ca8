/*
 * Stand-in for the Flurry analytics SDK, which is not served by any registry: it only logs the sessions
 * and events that the app reports, with the members the app calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end");
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
