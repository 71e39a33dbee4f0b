package com.lanvovo.friend;

import android.content.Intent;

import com.lanvovo.DataHolder;
import com.lanvovo.leavingclingle.LeaveLanvovo_detail;

/**
 * The comments on a check-in or an activity, started by the feeds, Notifications and CheckIn: the same
 * screen as LeaveLanvovo_detail (same extras, DataHolder map and common_comments layout).
 */
public class Common_comments_friends extends LeaveLanvovo_detail {

	/**
	 * A feed closes itself (and the tabs) when it opens the comments: with nothing left to go back to,
	 * back leads to the tabs again, and FriendTopNew opens at the page and row it came from ("page",
	 * "position").
	 */
	@Override
	public void onBackPressed() {
		if (isTaskRoot()) {
			DataHolder dh = new DataHolder();
			dh.setActivityPage(getIntent().getIntExtra("page", 0));
			dh.setActivityPostion(getIntent().getIntExtra("position", 0));
			startActivity(new Intent(this, ActivityTab.class));
		}
		super.onBackPressed();
	}
}
