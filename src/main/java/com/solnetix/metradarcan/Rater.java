package com.solnetix.metradarcan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Pide al usuario que valore la aplicacion en el market. "Rate it" abre la ficha de la aplicacion
 * y "No, thanks" dejan de preguntar para siempre; "Not now" vuelve a preguntar en el siguiente
 * inicio.
 */
public class Rater {

	/**
	 * Once this is true, run() returns without showing anything on every later call.
	 */
	private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

	private final Activity activity;
	private final SharedPreferences settings;
	private final String appName;
	private final String packageName;

	public Rater(Activity activity, SharedPreferences settings, String appName, String packageName) {
		this.activity = activity;
		this.settings = settings;
		this.appName = appName;
		this.packageName = packageName;
	}

	/**
	 * Called on each start. "Not now" has a null listener, so that button only closes the dialog
	 * and the flag stays unset.
	 */
	public void run() {
		if (settings.getBoolean(PREF_DONT_SHOW_AGAIN, false)) return;

		new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(activity.getString(R.string.s_rate, appName))
				.setPositiveButton(R.string.s_rate_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName)));
						noVolverAPreguntar();
					}
				})
				.setNeutralButton(R.string.s_rate_notnow, null)
				.setNegativeButton(R.string.s_rate_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						noVolverAPreguntar();
					}
				})
				.show();
	}

	private void noVolverAPreguntar() {
		// commit writes synchronously, so the flag is stored before the click handler returns.
		settings.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
	}
}
