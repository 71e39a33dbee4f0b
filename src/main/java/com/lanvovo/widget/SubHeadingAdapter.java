/*
 * Adds sectioned rows and paging to a list adapter. getView takes each row from getAmazingView,
 * lets bindSectionHeader show the title only on a section's first row, and asks for the next page
 * once the last row is shown. page and requestedAt together make sure each list length asks for a
 * page only once.
 */
package com.lanvovo.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * An adapter for a SubHeadingListView: rows grouped in sections, where the first row of each section
 * shows the section's title (bindSectionHeader) and the list keeps the current section's title pinned
 * at its top (configurePinnedHeader). Subclasses give the rows (getAmazingView) and the sections.
 */
public abstract class SubHeadingAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * The page last asked for; the first request is for page 2.
	 */
	private int page = 1;
	/**
	 * The row count when the last page was asked for; -1 means none yet.
	 */
	private int requestedAt = -1;

	/** Called once the last row shows, with the number of the page that would follow. */
	protected abstract void onNextPageRequested(int page);

	/** Shows or hides the section title in a row; shown on the first row of each section. */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/** The row view for a position, as getView would give it. */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Fills the pinned header with the title of the section that holds position. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		// A row starts its section when the section's first position is the row itself.
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		// With 15 rows, showing row 14 sets requestedAt to 15 and asks for page 2; redrawing row
		// 14 asks for nothing more until the count changes. At 16 rows, row 15 asks for page 3.
		if (position == getCount() - 1 && requestedAt != getCount()) {
			requestedAt = getCount();
			onNextPageRequested(++page);
		}
		return view;
	}
}
