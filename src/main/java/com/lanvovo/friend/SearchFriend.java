/*
 * Adds a search box as a list header on the Friendlist screen. On Go, the trimmed text is posted
 * as Keyword through findPeople, and results fill the inherited list with its add buttons.
 */
package com.lanvovo.friend;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/* Finds people who use Lanvovo by name or e-mail, to add them as friends */
public class SearchFriend extends Friendlist
{
	EditText search;

	@Override
	protected void start()
	{
		setContentView(R.layout.facebook_friend_list);
		((TextView) findViewById(R.id.listheader)).setText("Find friends");
		View header = getLayoutInflater().inflate(R.layout.add_friends_headerview, null, false);
		// The header is added before setListAdapter, which older ListView versions require; the
		// final false makes it unselectable.
		getListView().addHeaderView(header, null, false);
		// Attached up front, so showPeople only notifies the adapter when results arrive.
		setListAdapter(adapter);
		search = (EditText) header.findViewById(R.id.search);
		header.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				if (Utils.isDataConnected(SearchFriend.this)) {
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					keys.add("Keyword");
					// New key and value lists are built on each click, because findPeople inserts
					// DeviceId and LanvovoId into them. An empty box is posted as an empty
					// Keyword.
					values.add(search.getText().toString().trim());
					findPeople("http://api.example/app/api/v2.5/users/searchFriends.php", keys, values);
				} else {
					showDialog(0);
				}
			}
		});
	}
}
