// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
// Only what the app uses, written from its callers.
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Changes take effect at once, without animation.
 */
public final class MapController {

	private final MapView _mapView;

	MapController(MapView mapView) {
		_mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		_mapView.centerOn(point);
	}

	/**
	 * @return the zoom level set, kept within 1..21
	 */
	public int setZoom(int zoomLevel) {
		return _mapView.zoomTo(zoomLevel);
	}

	/**
	 * Zooms in as far as the spans (microdegrees) still fit in the view around the current
	 * centre; before the view has a size, this is done once it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		_mapView.zoomToSpanE6(latSpanE6, lonSpanE6);
	}
}
