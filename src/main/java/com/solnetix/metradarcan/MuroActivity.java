/*
 * Initializes AppBrain, requests an interstitial ad, then closes this activity.
 */
package com.solnetix.metradarcan;

import android.app.Activity;
import android.os.Bundle;

import com.appbrain.AppBrain;

public class MuroActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBrain.init(this);
		AppBrain.getAds().showInterstitial(this);
		// Finishes within onCreate, so this activity never sets a layout of its own.
		finish();
	}

	

}
