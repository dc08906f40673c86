/*
 * Holds one municipality's observed conditions as a plain mutable holder: callers fill it through
 * the setters and read it back through the getters. Every field except the temperature is kept as
 * text exactly as set, with no parsing, validation or unit conversion.
 */
package com.solnetix.metradarcan.forecast;

/**
 * Condiciones observadas de un municipio. Los textos valen "" mientras la pagina no los traiga y
 * la temperatura -400 cuando no hay temperatura observada.
 */
public class Prediccion {

	/**
	 * The text fields start as "" so getters return non-null until a setter runs; the setters do
	 * not check for null, so a null passed in is returned as is.
	 */
	private String icon = "";
	private String condition = "";
	private String pressure = "";
	private String tendency = "";
	private String visib = "";
	/**
	 * Stored as a number rather than text, so readers can compare it; it keeps -400 until
	 * setTemperature is called, which is how a reader tells a missing reading from a stored one.
	 */
	private double temperature = -400;
	private String dewpoint = "";
	private String humidity = "";
	private String wind = "";
	private String sunrise = "";
	private String sunset = "";

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getPressure() {
		return pressure;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public String getTendency() {
		return tendency;
	}

	public void setTendency(String tendency) {
		this.tendency = tendency;
	}

	public String getVisib() {
		return visib;
	}

	public void setVisib(String visib) {
		this.visib = visib;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public String getDewpoint() {
		return dewpoint;
	}

	public void setDewpoint(String dewpoint) {
		this.dewpoint = dewpoint;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getSunrise() {
		return sunrise;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}
}
