// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
// Only what the app uses, written from its callers.
package com.google.android.maps;

/**
 * A point on the map in microdegrees (degrees × 1e6).
 */
public class GeoPoint {

	private final int _latitudeE6;
	private final int _longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		_latitudeE6 = latitudeE6;
		_longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return _latitudeE6;
	}

	public int getLongitudeE6() {
		return _longitudeE6;
	}
}
