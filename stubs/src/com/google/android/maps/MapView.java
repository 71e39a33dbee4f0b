// Stand-in for the Google Maps add-on's MapView: no map tiles, only the overlays, drawn and
// given touches in list order. Inflated from layouts; the android:apiKey attribute is ignored.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends View {

	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private boolean satellite;
	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/**
	 * Does nothing here; the add-on shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	// Overlays may change the list while handling a call, so a copy is walked.
	protected void onDraw(Canvas canvas) {
		// Only the non-shadow pass runs; the add-on first calls each overlay's draw with shadow
		// true.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay.onTouchEvent(event, this)) {
				break;
			}
		}
		return true;
	}
}
