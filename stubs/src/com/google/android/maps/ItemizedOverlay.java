// Stand-in for the Google Maps add-on's ItemizedOverlay: draws a list of items with their markers.
// tap(index) stands for the user tapping the item at that index.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through size() and createItem(i); call it after the items are made. */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	/** Sets the bounds so the drawable's bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		if (drawable != null) {
			int w = Math.max(drawable.getIntrinsicWidth(), 0);
			int h = Math.max(drawable.getIntrinsicHeight(), 0);
			drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return drawable;
	}

	/**
	 * No screen tap ever reaches onTap here, because the inherited onTouchEvent returns false; the
	 * add-on hit-tests taps on markers and calls onTap itself.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	public final boolean tap(int index) {
		return onTap(index);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = item.getMarker(0);
			if (marker == null) {
				marker = defaultMarker;
			}
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
