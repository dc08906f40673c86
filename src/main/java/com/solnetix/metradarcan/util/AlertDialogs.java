package com.solnetix.metradarcan.util;

import android.app.AlertDialog;
import android.content.Context;

import com.solnetix.metradarcan.R;

public class AlertDialogs {

	/** Muestra un aviso con titulo, mensaje y un boton para cerrarlo. */
	public static void alertDialogs(Context context, String title, String message) {
		// A null listener is enough, because the button closes the dialog on its own.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.s_alert_dialog_ok, null)
				.show();
	}
}
