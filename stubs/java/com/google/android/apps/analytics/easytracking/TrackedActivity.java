/*
 * Stand-in for the analytics SDK's TrackedActivity: a plain Activity, so the app's screens keep
 * their base class. Events go through EasyTracker.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
