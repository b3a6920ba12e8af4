/*
 * A geographic point: longitude and latitude in degrees.
 */
package com.qualelin.types;

public class PointD {
	public double lon;
	public double lat;

	public PointD(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}
}
