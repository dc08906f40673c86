/*
 * Holds the two-letter codes of Canadian provinces and territories and builds a forecast page URL.
 * The URL is built by appending a code to a fixed base address.
 */
package com.solnetix.metradarcan.forecast;

public class Provincias {

	public static final String Alberta = "AB";
	public static final String British_Columbia = "BC";
	public static final String Manitoba = "MB";
	public static final String New_Brunswick = "NB";
	public static final String New_Foundland_and_Labrador = "NL";
	public static final String Nova_Scotia = "NS";
	public static final String Northwest_Territories = "NT";
	public static final String Nunavut = "NU";
	public static final String Ontario = "ON";
	public static final String Prince_Edward_Island = "PE";
	public static final String Quebec = "QC";
	public static final String Saskatchewan = "SK";
	public static final String Yukon = "YT";
	public static final String URL_ABSOLUTE = "http://www.weatheroffice.gc.ca/forecast/canada/index_e.html?id=";
	
	/**
	 * Fourteen entries: index 0 is the empty string, so the thirteen codes sit at indexes 1 to 13.
	 */
	public static final String[] array_provincias = {
			"", Alberta, British_Columbia, Manitoba, New_Brunswick,
			New_Foundland_and_Labrador, Nova_Scotia, Northwest_Territories,
			Nunavut, Ontario, Prince_Edward_Island, Quebec, Saskatchewan,
			Yukon };

	public static String getProvincia(int position) {
		return null;
	}

	public static String getURL_MunXProv(String codigo) {
		// Plain concatenation with no encoding or check. For example, "ON" yields the base
		// followed by "ON", and a null code appends the text "null".
		return URL_ABSOLUTE + codigo;
	}

}
