package com.solnetix.metradarcan.util;

/**
 * Clase group del tipo de imagenes que podemos obtener
 */
public class TypeRadar {
	/**
	 * Value is the literal text of the image type, so it can be placed directly into requests.
	 */
	public static final String PRECIP = "PRECIP";
	public static final String CAPPI = "CAPPI";
}
