/*
 * Turns a downward drag at the top of the list into a refresh request, moving through the IDLE,
 * PULL, RELEASE and REFRESHING states. onTouchEvent measures the drag and calls show, which sets
 * the state and reveals that much of the header by changing its top padding. Releasing past the
 * header's height enters REFRESHING, calls the listener and ignores further touches until the
 * caller runs onRefreshComplete, which hides the header again.
 */
package com.lanvovo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvovo.R;

/**
 * A list that refreshes when pulled down from its top: its header (R.layout.pull_to_refresh_header)
 * is hidden above the first row, follows the finger while the list is pulled, and on release past
 * its own height shows "Loading..." and calls the OnRefreshListener. The caller ends that with
 * onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * The header's states: hidden, being pulled, pulled far enough to refresh on release, and
	 * refreshing.
	 */
	private static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private OnRefreshListener listener;
	private View header;
	private TextView text, updatedAt;
	private ImageView image;
	private ProgressBar progress;
	private int headerHeight;
	private int state = IDLE;
	/**
	 * The finger's Y where the pull began; -1 means no pull is being tracked for the current
	 * gesture.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		image = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		image.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		// Measured here with no size limits because the header is not laid out yet, and
		// headerHeight is needed to hide it and to know when a pull is far enough.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		// Added as a header that cannot be selected or clicked as a row.
		addHeaderView(header, null, false);
		// Starts hidden: a top padding of -headerHeight pushes the whole header above the list.
		show(IDLE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		listener = onRefreshListener;
	}

	/** Ends a refresh and shows when the list was last updated. */
	public void onRefreshComplete(CharSequence lastUpdated) {
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		onRefreshComplete();
	}

	/** Ends a refresh: the header hides again. */
	public void onRefreshComplete() {
		show(IDLE, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, every touch goes straight to the ListView, so the header stays fully
		// shown until onRefreshComplete.
		if (state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can only start from a list already scrolled to its top.
				downY = atTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that began lower down can still become a pull once the list has
				// scrolled back to its top.
				if (downY < 0 && atTop())
					downY = event.getY();
				if (downY >= 0) {
					// The header moves half as far as the finger; with headerHeight 60, a drag of
					// 200 px gives pulled 100, which is more than 60, so the state is RELEASE.
					int pulled = (int) ((event.getY() - downY) / 2);
					if (pulled > 0) {
						show(pulled > headerHeight ? RELEASE : PULL, pulled);
						// Consuming the move keeps the list from scrolling while the header is
						// being pulled.
						return true;
					}
					// Moving back above the start point hides the header again, and the event
					// reaches the list.
					show(IDLE, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				// Only a real ACTION_UP starts a refresh; a cancel in RELEASE falls through to the
				// list.
				if (state == RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
					// The header is kept fully shown (zero top padding) for as long as the refresh
					// runs.
					show(REFRESHING, headerHeight);
					if (listener != null)
						listener.onRefresh();
					return true;
				}
				if (state == PULL) {
					show(IDLE, 0);
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean atTop() {
		// At the top means the first adapter row is visible and not scrolled under the top
		// padding; an empty list also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	/** Sets the header's state and how much of it shows. */
	private void show(int newState, int shown) {
		state = newState;
		// The top padding is shown minus headerHeight: 0 hides the header, headerHeight shows it
		// fully, and larger values add space above it as the finger keeps pulling.
		header.setPadding(header.getPaddingLeft(), shown - headerHeight, header.getPaddingRight(),
				header.getPaddingBottom());
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		image.setVisibility(state == PULL || state == RELEASE ? View.VISIBLE : View.GONE);
		// The arrow turns upside down once a release would refresh.
		image.setRotation(state == RELEASE ? 180 : 0);
		if (state == REFRESHING)
			text.setText(R.string.pull_to_refresh_refreshing_label);
		else if (state == RELEASE)
			text.setText(R.string.pull_to_refresh_release_label);
		else
			text.setText(R.string.pull_to_refresh_pull_label);
	}
}
