/*
 * Stand-in for the AppBrain ad SDK, which is not rebuilt here: it keeps the calls the app makes
 * and shows no ad. Each interstitial request is only logged.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public final class AppBrain {

	private static final String TAG = "AppBrain";
	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	public static void init(Context context) {
		Log.i(TAG, "init (stand-in, no ads)");
	}

	public static Ads getAds() {
		return ADS;
	}

	/** The ad calls of the app; none of them shows anything. */
	public static final class Ads {

		/** @return false: no interstitial was shown */
		public boolean showInterstitial(Context context) {
			Log.i(TAG, "showInterstitial: no ad shown (stand-in)");
			return false;
		}

		/** @return false: no interstitial was shown */
		public boolean maybeShowInterstitial(Context context) {
			Log.i(TAG, "maybeShowInterstitial: no ad shown (stand-in)");
			return false;
		}
	}
}
