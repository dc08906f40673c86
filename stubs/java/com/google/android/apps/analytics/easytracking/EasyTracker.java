/*
 * Stand-in for the analytics SDK's EasyTracker: it queues the app's events, and dispatch() hands
 * the queued events on to the log and empties the queue. Nothing leaves the device.
 */
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker TRACKER = new EasyTracker();

	private final List<String> queue = new ArrayList<String>();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		queue.add(category + " / " + action + " / " + label + " / " + value);
	}

	public synchronized void dispatch() {
		for (String event : queue) {
			Log.i(TAG, "event: " + event);
		}
		queue.clear();
	}
}
