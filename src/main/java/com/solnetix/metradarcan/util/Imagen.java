package com.solnetix.metradarcan.util;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Una imagen de la animacion: su direccion, la hora que lleva en el nombre y, si se guarda, el
 * bitmap ya descargado.
 */
public class Imagen {

	/**
	 * url never changes. date stays null until setDate is called, and bitmap stays null unless one
	 * is stored.
	 */
	private final String url;
	private Date date;
	private Bitmap bitmap;

	public Imagen(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
