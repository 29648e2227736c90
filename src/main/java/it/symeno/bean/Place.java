/*
 * Holds a point as three strings, data, latitude and longitude, with plain getters and setters and
 * no parsing or range check.
 */
package it.symeno.bean;

public class Place {

	private String data;
	private String latitude;
	private String longitude;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
