/*
 * Tests the lists behind the Clings tab's buttons: the user's unlocked clings, nearby locked
 * clings, and sent clings paged ten at a time. setUp stores a device location and places three
 * venues: at that spot, 0.04 degrees of latitude north and 2 degrees north. Each cling's place
 * therefore decides which list shows it. Each list is opened by clicking a button on the
 * Leave_Lanvovo hub and building the intent that click starts.
 */
package com.lanvovo.leavingclingle;

import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.row;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ClingsTest
{
	Backend backend;
	JSONObject ann, bob;
	String cafe, park, far;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		Device.storeLocation();
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
		bob = People.signUp("Bob", "Ray", "bob@mail.example");
		People.befriend(bob, ann);
		cafe = People.place("Corner Cafe", Device.LAT, Device.LON);
		park = People.place("City Park", Device.LAT + 0.04, Device.LON); // under 3 miles away
		// Hill Fort is two degrees of latitude away. The first test shows that a cling there
		// appears in neither of Bob's lists.
		far = People.place("Hill Fort", Device.LAT + 2, Device.LON);
	}

	/** The Clings tab's button opens its list. */
	static ListActivity list(int button) throws Exception
	{
		Leave_Lanvovo hub = Robolectric.buildActivity(Leave_Lanvovo.class).setup().get();
		hub.findViewById(button).performClick();
		return open(Device.nextScreen(hub));
	}

	@Test
	public void myClingsHoldThoseUnlockedHereAndNearbyThoseStillLocked() throws Exception
	{
		String bobId = bob.getString("LanvovoId");
		People.cling(cafe, bobId, "Try the cake");
		People.cling(park, bobId, "Look at the ducks");
		People.cling(far, bobId, "Far away");
		// Bob signs in only after the three clings to him exist.
		People.signIn(bob);

		ListView mine = list(R.id.myclings).getListView();
		View row = row(mine, 0);
		assertEquals("@ Corner Cafe", text(row, R.id.atname));
		assertEquals("Ann Lee", text(row, R.id.byname));
		assertEquals("Bob Ray,", text(row, R.id.recivername));
		// Only the cafe cling, at the stored location, is listed as unlocked, so there is one row.
		assertEquals(1, mine.getAdapter().getCount());

		ListActivity nearbyScreen = list(R.id.nearbycling);
		ListView nearby = nearbyScreen.getListView();
		View locked = row(nearby, 0);
		assertEquals("@ City Park", text(locked, R.id.atname));
		// The park cling, near but not at the location, is the only locked one.
		assertEquals(1, nearby.getAdapter().getCount());

		locked.performClick();
		Unlocked_details details = open(Device.nextScreen(nearbyScreen));
		View header = row(details.getListView(), 0);
		// Opening a locked cling shows where it unlocks instead of its text.
		assertEquals("This cling unlocks when you are at City Park.", text(header, R.id.comments));
		assertEquals("City Park", text(details.getWindow().getDecorView(), R.id.venu_name));
	}

	@Test
	public void mySentClingsComeTenAPageAndAnEmptyListSaysSo() throws Exception
	{
		list(R.id.myclings);
		// With no clings yet, the list only toasts No more items.
		waitFor(() -> "No more items".equals(ShadowToast.getTextOfLatestToast()));

		// Twelve clings fill one page of ten and leave two more.
		for (int i = 1; i <= 12; i++)
			People.cling(far, "", "Cling " + i);
		ListView mine = list(R.id.myclings).getListView();
		View loadMore = row(mine, 10); // ten clings, then "load more"
		assertEquals("@ Hill Fort", text(mine.getAdapter().getView(0, null, mine), R.id.atname));
		assertEquals("Bob Ray,", text(mine.getAdapter().getView(0, null, mine), R.id.recivername)); // all Ann's friends
		loadMore.findViewById(R.id.loadmore).performClick();
		// Load more adds the remaining two, so the count reaches 10 + 2 = 12. Its toast is the
		// second of the test, after No more items.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(12, mine.getAdapter().getCount());
		assertTrue(backend.secure.contains("clings/getAllClingsLeftByMeForMe.php"));
	}
}
