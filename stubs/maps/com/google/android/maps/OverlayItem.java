// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
// Only what the app uses, written from its callers.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point and its marker. Title and snippet are not shown by this
 * stand-in.
 */
public class OverlayItem {

	private final GeoPoint _point;
	private Drawable _marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		_point = point;
	}

	public GeoPoint getPoint() {
		return _point;
	}

	public void setMarker(Drawable marker) {
		_marker = marker;
	}

	/**
	 * The marker given to setMarker, or null (the overlay's default marker is used then); the
	 * state bits are not used.
	 */
	public Drawable getMarker(int stateBitset) {
		return _marker;
	}
}
