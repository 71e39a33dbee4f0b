// Stand-in for the Google Maps add-on's MapController: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves at once; there is no animation here. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/** Sets the zoom level, kept within 1..21, and returns the level now in use. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}
}
