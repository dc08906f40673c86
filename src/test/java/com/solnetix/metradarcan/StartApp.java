package com.solnetix.metradarcan;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.solnetix.metradarcan.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: Robolectric hosts CANADActivity, the launcher, with the weather stand-in
 * answering, and this prints what the main screen shows. Run it with the README's start command;
 * it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		WeatherServer.start();
		CANADActivity activity = Robolectric.buildActivity(CANADActivity.class).setup().get();
		StringBuilder screen = new StringBuilder("\n== ").append(activity.getTitle()).append(" ==\n");
		print((ViewGroup) activity.findViewById(android.R.id.content), screen);
		// A first start opens the rating dialog. The value is null when no dialog was shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("dialog: ").append(org.robolectric.Shadows.shadowOf(dialog).getMessage()).append('\n');
		}
		System.out.println(screen);
	}

	/**
	 * Walks the views depth first and prints buttons in layout order. ImageButton is not a Button,
	 * so it is printed by its content description with a star. Other leaf views are skipped.
	 */
	private static void print(ViewGroup group, StringBuilder screen) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof Button) {
				screen.append("[").append(((Button) view).getText()).append("]\n");
			} else if (view instanceof ImageButton) {
				screen.append("[").append(view.getContentDescription()).append(" *]\n");
			} else if (view instanceof ViewGroup) {
				print((ViewGroup) view, screen);
			}
		}
	}
}
