// Stand-in for the Google Maps add-on's OverlayItem: a titled point shown by an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The item's own marker; null means the overlay's default marker is used. */
	public Drawable getMarker(int stateBitset) {
		// Always null, as items here cannot be given their own marker; the add-on returns the one
		// set with setMarker.
		return null;
	}

	/** Puts the drawable in the state given by the bits 1 = pressed, 2 = selected, 4 = focused. */
	public static void setState(Drawable drawable, int stateBitset) {
		if (drawable == null) {
			return;
		}
		int[] all = { android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_focused };
		int[] states = new int[Integer.bitCount(stateBitset & 7)];
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if ((stateBitset & (1 << i)) != 0) {
				states[n++] = all[i];
			}
		}
		drawable.setState(states);
	}
}
