/*
 * Draws the current section's title over the top of a list backed by a SubHeadingAdapter. The
 * header view is not a child, so the list measures it in onMeasure, and configureHeader places it
 * after every layout and scroll and has the adapter fill it in. dispatchDraw then paints it over
 * the rows. Other adapters leave no pinned header.
 */
package com.lanvovo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of sectioned rows (a SubHeadingAdapter) that keeps the title of the section at its top
 * pinned over the rows; the next section's title pushes it up as it arrives.
 */
public class SubHeadingListView extends ListView {

	private View header;
	/**
	 * Set only by configureHeader and read by dispatchDraw; false means no header is drawn.
	 */
	private boolean headerVisible;
	private int headerWidth, headerHeight;
	private SubHeadingAdapter adapter;

	public SubHeadingListView(Context context) {
		super(context);
	}

	public SubHeadingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubHeadingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		header = view;
		// The pinned header covers the list's top edge, so no fading edge shows under it.
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter listAdapter) {
		// Any other kind of adapter leaves adapter null, so configureHeader never shows a header.
		adapter = listAdapter instanceof SubHeadingAdapter ? (SubHeadingAdapter) listAdapter : null;
		super.setAdapter(listAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (header != null) {
			// The header is not one of the list's children, so nothing else measures it.
			measureChild(header, widthMeasureSpec, heightMeasureSpec);
			headerWidth = header.getMeasuredWidth();
			headerHeight = header.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeader();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		configureHeader();
	}

	/** Puts the first visible row's section title in the header, pushed up by the next section's. */
	private void configureHeader() {
		// Cleared first, so every early return below leaves the header undrawn.
		headerVisible = false;
		if (header == null || adapter == null || adapter.getCount() == 0)
			return;
		int position = getFirstVisiblePosition();
		int section = adapter.getSectionForPosition(position);
		if (section < 0)
			return;
		// The alpha passed is always 255.
		adapter.configurePinnedHeader(header, position, 255);
		int y = 0;
		// The push-up applies only when the row just below the top one starts the next section.
		if (section + 1 < adapter.getSections().length
				&& adapter.getPositionForSection(section + 1) == position + 1 && getChildCount() > 0) {
			int bottom = getChildAt(0).getBottom();
			// With headerHeight 40 and the top row's bottom at 25, y is -15, so the header's
			// bottom follows that row's bottom and the next title pushes it up.
			if (bottom < headerHeight)
				y = bottom - headerHeight;
		}
		// The header is always laid out from the list's left edge at its measured width.
		header.layout(0, y, headerWidth, y + headerHeight);
		headerVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows, so it covers them.
		if (headerVisible)
			drawChild(canvas, header, getDrawingTime());
	}
}
