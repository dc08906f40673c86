/*
 * Holds one forecast period as plain strings and turns an icon path into a drawable resource ID.
 * The adapter fills one list row per Forecast from the getters. buscarIcono strips the
 * "/weathericons/" prefix and the ".gif" suffix, parses the remaining number, and picks one of the
 * I_ constants through a switch. It returns 0 when nothing matches, and callers treat 0 as no
 * icon.
 */
package com.solnetix.metradarcan.forecast;

import com.solnetix.metradarcan.R;

public class Forecast {
	/**
	 * Drawable IDs keyed by icon number, and several numbers share one drawable: 3, 4 and 5 use
	 * tres; 10, 23 and 24 use diez; 11 and 28 use once; 20 and 21 use nubes_altas; 33, 34 and 35
	 * use treintaitres.
	 */
	public static final int I_CERO = R.drawable.cero;
	public static final int I_UNO = R.drawable.uno;
	public static final int I_DOS = R.drawable.dos;
	public static final int I_TRES = R.drawable.tres;
	public static final int I_CUATRO = R.drawable.tres;
	public static final int I_CINCO = R.drawable.tres;
	public static final int I_SEIS = R.drawable.seis;
	public static final int I_SIETE = R.drawable.siete;
	public static final int I_OCHO = R.drawable.ocho;
	public static final int I_NUEVE = R.drawable.nueve;
	public static final int I_DIEZ = R.drawable.diez;
	public static final int I_ONCE = R.drawable.once;
	public static final int I_DOCE = R.drawable.doce;
	public static final int I_TRECE = R.drawable.trece;
	public static final int I_CATORCE = R.drawable.catorce;
	public static final int I_QUINCE = R.drawable.quince;
	public static final int I_DIECISEIS = R.drawable.dieciseis;
	public static final int I_DIECISIETE = R.drawable.diecisiete;
	public static final int I_DIECIOCHO = R.drawable.dieciocho;
	public static final int I_DIECINUEVE = R.drawable.diecinueve;
	public static final int I_VEINTE = R.drawable.nubes_altas;
	public static final int I_VEINTIUNO = R.drawable.nubes_altas;
	public static final int I_VEINTIDOS = R.drawable.veintidos;
	public static final int I_VEINTITRES = R.drawable.diez;
	public static final int I_VEINTICUATRO = R.drawable.diez;
	public static final int I_VEINTIOCHO = R.drawable.once;
	public static final int I_TREINTA = R.drawable.treinta;
	public static final int I_TREINTAIUNO = R.drawable.treintaiuno;
	public static final int I_TREINTAIDOS = R.drawable.treintaidos;
	public static final int I_TREINTAITRES = R.drawable.treintaitres;
	public static final int I_TREINTAICUATRO = R.drawable.treintaitres;
	public static final int I_TREINTAICINCO = R.drawable.treintaitres;
	public static final int I_TREINTAISEIS = R.drawable.treintaiseis;
	public static final int I_TREINTAISIETE = R.drawable.treintaisiete;
	public static final int I_TREINTAIOCHO = R.drawable.treintaiocho;
	public static final int I_TREINTAINUEVE = R.drawable.treintainueve;
	public static final int I_CUARENTAIUNO = R.drawable.tornado;
	public static final int I_CUARENTAIDOS = R.drawable.tornado_suelo;

	private String dia;
	private String fecha_dia;
	// Nombre de la imagen del icono del dia
	private String titulo_imagen;
	/**
	 * Icon path in the form "/weathericons/<number>.gif", which is the only form buscarIcono turns
	 * into an icon.
	 */
	private String imagen_url;
	// Temperatura mínima y máxima
	private String temp_min;
	private String temp_max;
	// Probabilidad de lluvia
	private String prob_lluvia;
	private String fecha_pred;
	// Titulo y texto de la prediccion para el dia
	private String titulo_pred;
	private String texto_pred;
	// Titulo y texto de la prediccion para la noche
	private String titulo_pred_tonight;
	private String texto_pred_tonight;
	
	public String getDia() {
		return dia;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}

	public String getFecha_dia() {
		return fecha_dia;
	}

	public void setFecha_dia(String fecha_dia) {
		this.fecha_dia = fecha_dia;
	}

	public String getTitulo_imagen() {
		return titulo_imagen;
	}

	public void setTitulo_imagen(String titulo_imagen) {
		this.titulo_imagen = titulo_imagen;
	}

	public String getImagen_url() {
		return imagen_url;
	}

	public void setImagen_url(String imagen_url) {
		this.imagen_url = imagen_url;
	}

	public String getTemp_min() {
		return temp_min;
	}

	public void setTemp_min(String temp_min) {
		this.temp_min = temp_min;
	}

	public String getTemp_max() {
		return temp_max;
	}

	public void setTemp_max(String temp_max) {
		this.temp_max = temp_max;
	}

	public String getProb_lluvia() {
		return prob_lluvia;
	}

	public void setProb_lluvia(String prob_lluvia) {
		this.prob_lluvia = prob_lluvia;
	}

	public String getFecha_pred() {
		return fecha_pred;
	}

	public void setFecha_pred(String fecha_pred) {
		this.fecha_pred = fecha_pred;
	}

	public String getTitulo_pred() {
		return titulo_pred;
	}

	public void setTitulo_pred(String titulo_pred) {
		this.titulo_pred = titulo_pred;
	}

	public String getTexto_pred() {
		return texto_pred;
	}

	public void setTexto_pred(String texto_pred) {
		this.texto_pred = texto_pred;
	}

	public String getTitulo_pred_tonight() {
		return titulo_pred_tonight;
	}

	public void setTitulo_pred_tonight(String titulo_pred_tonight) {
		this.titulo_pred_tonight = titulo_pred_tonight;
	}

	public String getTexto_pred_tonight() {
		return texto_pred_tonight;
	}

	public void setTexto_pred_tonight(String texto_pred_tonight) {
		this.texto_pred_tonight = texto_pred_tonight;
	}

	/**
	 * Busca en el resource el icono en funcion del numero de imagen
	 * @param codigo direccion de imagen
	 * @return Devuelve el drawable que corresponde con el icono si ha encontrado
	 * la imagen. Si no, devuelve 0.
	 */
	public static int buscarIcono(String codigo){
		// Starts at -1, which no case matches, so a null code or a path without the prefix falls
		// through the switch and returns 0.
		int imagen = -1;
		int icon = 0;
		if ( codigo != null && codigo.startsWith("/weathericons/")){
			// Both replace calls remove every occurrence of their text, and trim drops surrounding
			// spaces. For example, "/weathericons/12.gif" becomes "12", which parses to 12 and
			// selects I_DOCE.
			String i = codigo.replace("/weathericons/", "").replace(".gif", "").trim();
			// A remainder that is not a plain integer makes Integer.valueOf throw
			// NumberFormatException, and this method does not catch it. For example,
			// "/weathericons/12.png" leaves "12.png".
			imagen =Integer.valueOf(i);
		}
		// Numbers without a case leave icon at 0. These are 25 to 27, 29, 40, anything above 42,
		// and negatives.
		switch(imagen){
		case 0:
			icon = I_CERO;
			break;
		case 1:
			icon = I_UNO;
			break;
		case 2:
			icon = I_DOS;
			break;
		case 3:
			icon = I_TRES;
			break;
		case 4:
			icon = I_CUATRO;
			break;
		case 5:
			icon = I_CINCO;
			break;
		case 6:
			icon = I_SEIS;
			break;
		case 7:
			icon = I_SIETE;
			break;
		case 8:
			icon = I_OCHO;
			break;
		case 9:
			icon = I_NUEVE;
			break;
		case 10:
			icon = I_DIEZ;
			break;
		case 11:
			icon = I_ONCE;
			break;
		case 12:
			icon = I_DOCE;
			break;
		case 13:
			icon = I_TRECE;
			break;
		case 14:
			icon = I_CATORCE;
			break;
		case 15:
			icon = I_QUINCE;
			break;
		case 16:
			icon = I_DIECISEIS;
			break;
		case 17:
			icon = I_DIECISIETE;
			break;
		case 18:
			icon = I_DIECIOCHO;
			break;
		case 19:
			icon = I_DIECINUEVE;
			break;
		case 20:
			icon = I_VEINTE;
			break;
		case 21:
			icon = I_VEINTIUNO;
			break;
		case 22:
			icon = I_VEINTIDOS;
			break;
		case 23:
			icon = I_VEINTITRES;
			break;
		case 24:
			icon = I_VEINTICUATRO;
			break;
		case 28:
			icon = I_VEINTIOCHO;
			break;
		case 30:
			icon = I_TREINTA;
			break;
		case 31:
			icon = I_TREINTAIUNO;
			break;
		case 32:
			icon = I_TREINTAIDOS;
			break;
		case 33:
			icon = I_TREINTAITRES;
			break;
		case 34:
			icon = I_TREINTAICUATRO;
			break;
		case 35:
			icon = I_TREINTAICINCO;
			break;
		case 36:
			icon = I_TREINTAISEIS;
			break;
		case 37:
			icon = I_TREINTAISIETE;
			break;
		case 38:
			icon = I_TREINTAIOCHO;
			break;
		case 39:
			icon = I_TREINTAINUEVE;
			break;
		case 41:
			icon = I_CUARENTAIUNO;
			break;
		case 42:
			icon = I_CUARENTAIDOS;
			break;
		}
		// A value of 0 means no drawable was found. ForecastAdapter checks for it before decoding.
		return icon;
	}
}
