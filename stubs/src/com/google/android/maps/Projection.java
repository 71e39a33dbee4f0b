// Stand-in for the Google Maps add-on's Projection: a plain linear mapping between screen pixels
// and microdegrees around the MapView's centre (256 * 2^zoom pixels for 360 degrees).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerE6() {
		return 256.0 * (1 << mapView.zoom) / 360000000.0;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerE6();
		double lat = mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale;
		double lon = mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale;
		lat = Math.max(-90000000.0, Math.min(90000000.0, lat));
		return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
	}

	/**
	 * Package-private here, so only this package can call it; in the add-on toPixels is public.
	 */
	Point toPixels(GeoPoint in, Point out) {
		double scale = pixelsPerE6();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}
}
