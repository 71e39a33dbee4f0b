package com.lanvovo.venu;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import com.lanvovo.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DisplayAllTipsTest
{
	Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
	}

	@Test
	public void listsTheTipsLeftAtThePlaceWithTheirAge() throws Exception
	{
		Map<String, String> ann = backend.state.add("users", "first", "Ann", "last", "Lee", "photo", "");
		backend.state.add("tips", "venue", "7", "user", ann.get("id"), "text", "Try the cake", "date", "2026-12-15 08:00:00");
		backend.state.add("tips", "venue", "8", "user", ann.get("id"), "text", "Elsewhere", "date", "2026-12-15 08:00:00");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayAllTips.class)
				.putExtra("venueId", "7").putExtra("serverdate", "2026-12-15 10:30:00");
		DisplayAllTips screen = Robolectric.buildActivity(DisplayAllTips.class, intent).setup().get();
		ListView list = screen.getListView();
		waitFor(() -> list.getAdapter() != null);

		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann Lee", text(row, R.id.profile_name));
		assertEquals("Try the cake", text(row, R.id.tip_msg));
		assertEquals("2hours ago", text(row, R.id.tip_date));
	}
}
