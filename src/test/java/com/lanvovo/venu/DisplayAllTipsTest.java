/*
 * Checks that a place's tips list shows only that place's tip, with its author and age. The test
 * creates two places with a tip each and backdates one tip in the backend's tips table. It then
 * loads the first place with the VenudetailsTest helpers, checks the count on the page, and
 * follows it into DisplayAllTips to read the single row.
 */
package com.lanvovo.venu;

import static com.lanvovo.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DisplayAllTipsTest
{
	Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
	}

	@Test
	public void listsTheTipsLeftAtThePlaceWithTheirAge() throws Exception
	{
		JSONObject ann = People.signUp("Ann", "Lee", "ann@example.com");
		People.signIn(ann);
		String cafe = People.checkInNew("Cafe Blue", "Coffee Shop", "1 Main St", "Try the cake");
		// The second place's tip must stay off the first place's list, which the count of 1
		// confirms.
		People.checkInNew("Elsewhere", "Food", "", "Not this one");
		// The tip was left a little over two hours ago.
		backend.state.find("tips", "text", "Try the cake").put("date",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 121 * 60000)));

		Venudetails place = VenudetailsTest.loaded(cafe);
		assertEquals("Tips (1)", VenudetailsTest.text(place, R.id.tipcount));
		ListView list = VenudetailsTest.next(place, DisplayAllTips.class, R.id.tipcount).getListView();
		View row = VenudetailsTest.row(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ann Lee", text(row, R.id.profile_name));
		assertEquals("Try the cake", text(row, R.id.tip_msg));
		// 121 minutes is 2 hours and 1 minute, shown rounded down to whole hours as "2hours ago",
		// with no space.
		assertEquals("2hours ago", text(row, R.id.tip_date));
	}
}
