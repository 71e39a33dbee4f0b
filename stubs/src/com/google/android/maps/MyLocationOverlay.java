// Stand-in for the Google Maps add-on's MyLocationOverlay. There is no compass here, so it shows
// nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	/**
	 * Both arguments are ignored; the add-on uses them to follow the device's location.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** Returns false: no compass is available. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}
}
