/*
 * Reuses the Leave_Lanvovo form with its own layout. Place, friend and gift are filled from the
 * extras instead of wiring the hub and bottom bar, and the screen closes after a successful post.
 */
package com.lanvovo.leavingclingle;

import com.lanvovo.R;

/**
 * Leave_Lanvovo's cling, without choosing the place and the friend first: from a friend's check-in
 * (category, placename, source, placeid, usernameclingleid, fromwhere) or with a gift already ordered
 * for a friend (from "gift": giftclingleid, SolutionId, GiftOrderID, Amount, BitmapImage, sumbol).
 * No hub and no bottom bar; it closes once the cling is posted.
 */
public class Leave_Clinglewithouttap extends Leave_Lanvovo {

	@Override
	int contentView() {
		return R.layout.leaveclingwithouttap;
	}

	@Override
	void start() {
		// Each part is set only when its extra is present; with none, the form starts empty.
		if (getIntent().getStringExtra("placeid") != null)
			setPlace(getIntent().getStringExtra("category"), getIntent().getStringExtra("placeid"), getIntent().getStringExtra("placename"));
		if (getIntent().getStringExtra("usernameclingleid") != null)
			setFriend(getIntent().getStringExtra("usernameclingleid"), "Your friend");
		// The gift case runs after usernameclingleid, so giftclingleid wins when both are given.
		if ("gift".equals(getIntent().getStringExtra("from"))) {
			setFriend(getIntent().getStringExtra("giftclingleid"), "Your friend");
			setGift(getIntent().getExtras());
		}
	}

	@Override
	void posted() {
		// Replaces the parent's form reset, so a successful post closes this screen.
		finish();
	}
}
