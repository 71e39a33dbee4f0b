/*
 * Shows the inherited comments screen with a header naming the person and place the caller passed.
 * When back is pressed on the last screen of the task, it rebuilds the tabs at the saved page and
 * row.
 */
package com.lanvovo.friend;

import android.content.Intent;
import android.os.Bundle;

import com.lanvovo.DataHolder;
import com.lanvovo.leavingclingle.LeaveLanvovo_detail;

import java.util.HashMap;

/**
 * The comments on a check-in or an activity, started by the feeds, Notifications and CheckIn: the same
 * screen as LeaveLanvovo_detail (same extras, DataHolder map and common_comments layout).
 */
public class Common_comments_friends extends LeaveLanvovo_detail {

	/** The header shows who and where as the caller names them ("profile_name", "placename"). */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The stored map is copied, its two header keys are overwritten, and the copy is stored
		// back. This happens before super.onCreate so the names are in place when the inherited
		// setup runs.
		HashMap<String, String> map = new HashMap<String, String>(new DataHolder().getHashMapOfStrings());
		map.put("name", getIntent().getStringExtra("profile_name"));
		map.put("venuname", getIntent().getStringExtra("placename"));
		new DataHolder().setHashMapOfStrings(map);
		super.onCreate(savedInstanceState);
	}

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
			// The page and row are stored before ActivityTab starts, and both default to 0 when
			// the caller gave none.
			dh.setActivityPostion(getIntent().getIntExtra("position", 0));
			startActivity(new Intent(this, ActivityTab.class));
		}
		// This still runs after the tabs are started, so this screen finishes in either case.
		super.onBackPressed();
	}
}
