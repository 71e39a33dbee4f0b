/*
 * Drives the nearby-friends list and the two map screens reached from it, checking what each
 * screen shows and which screen it starts next. setUp builds the world every test relies on: a
 * venue with coordinates, Ann and Bob as friends, one check-in at that venue that the list later
 * shows as Ann's, Bob signed in, and the friends list opened from the feed's last-check-in button.
 * The tests reach the maps from that list, find the marker overlay through markers(), and then
 * draw or tap it. The venue row is kept as a field so a test can change it after setUp.
 */
package com.lanvovo.friend;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.venu.Venudetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MapsTest
{
	Backend backend;
	JSONObject ann, bob;
	Map<String, String> cafe;
	DisplayNearByFriendsList friends;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		// The returned row is kept: its "id" feeds the check-in below, and the third test blanks
		// its "lat" to take the coordinates away.
		cafe = backend.state.add("venues", "name", "Cafe", "category", "Food", "lat", "12.9716", "lon", "77.5946");
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.befriend(bob, ann);
		// The check-in is made before Bob signs in, so it is not Bob's; the list reads it back as
		// Ann's.
		People.checkInSaying(cafe.get("id"), "", "");
		People.signIn(bob);
		FriendTopNew feed = FeedsTest.open(FriendTopNew.class);
		Intent list = FeedsTest.click(feed, feed.findViewById(R.id.lastcheckin));
		// A click only records the intent it would start, so the list activity is built here from
		// that intent.
		friends = Robolectric.buildActivity(DisplayNearByFriendsList.class, list).setup().get();
	}

	/** The screen the map's markers are on, once its markers are there. */
	static ItemizedOverlay<?> markers(Activity map) throws Exception
	{
		// Markers are added after the map screen is set up, so this polls until an ItemizedOverlay
		// is present and then takes the first one, skipping any other overlays.
		List<Overlay> overlays = ((MapView) map.findViewById(R.id.map)).getOverlays();
		waitFor(() -> overlays.stream().anyMatch(o -> o instanceof ItemizedOverlay));
		return (ItemizedOverlay<?>) overlays.stream().filter(o -> o instanceof ItemizedOverlay).findFirst().get();
	}

	@Test
	public void friendsLastCheckinsAreListedAndAllShownOnAMapWhoseMarkerOpensTheProfile() throws Exception
	{
		View row = FeedsTest.row(friends, 0);
		assertEquals("Ann Lee at Cafe", text(row, R.id.list_name) + " " + text(row, R.id.lastseenplace));
		assertEquals(ann.getString("LanvovoId"), FeedsTest.click(friends, row).getStringExtra("new_clings_id"));
		Intent place = FeedsTest.click(friends, row.findViewById(R.id.lastseenplace));
		assertEquals(Venudetails.class.getName(), place.getComponent().getClassName());

		Intent all = FeedsTest.click(friends, friends.findViewById(R.id.map_normal));
		FriendsOnMap map = Robolectric.buildActivity(FriendsOnMap.class, all).setup().get();
		ItemizedOverlay<?> markers = markers(map);
		assertEquals(1, markers.size());
		// Drawing onto a throwaway 64 by 64 bitmap runs the marker rendering, and
		// FriendsOnMap.result is read only after it.
		markers.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)), (MapView) map.findViewById(R.id.map), false);
		assertEquals(32, ((BitmapDrawable) FriendsOnMap.result).getBitmap().getWidth()); // the picture the server has for Ann
		// Marker 0 is the only one; tapping it shows name and place on two lines and starts the
		// profile screen for that friend.
		markers.tap(0);
		assertEquals("Ann Lee\nCafe", text(ShadowToast.getLatestToast().getView(), R.id.toast_msg));
		Intent profile = org.robolectric.Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.getString("LanvovoId"), profile.getStringExtra("new_clings_id"));
		// The map must still be open after the tap, since only the profile screen is started from
		// it.
		assertFalse(map.isFinishing()); // the AWS settings it checks are there
	}

	@Test
	public void aLongPressShowsTheFriendsLastPlaceOnItsOwnMap() throws Exception
	{
		// A long press, not a tap, sends the row's place as a one-item list of maps under
		// "mylist".
		FeedsTest.row(friends, 0).performLongClick();
		Intent one = Device.nextScreen(friends);
		@SuppressWarnings("unchecked")
		HashMap<String, String> at = ((List<HashMap<String, String>>) one.getSerializableExtra("mylist")).get(0);
		// The venue's name and coordinates travel as strings, exactly as stored in setUp.
		assertEquals("Cafe 12.9716 77.5946", at.get("name") + " " + at.get("lat") + " " + at.get("lon"));
		LastCheckinMap map = Robolectric.buildActivity(LastCheckinMap.class, one).setup().get();
		assertEquals("Map View", text(map.getWindow().getDecorView(), R.id.listheader));
		markers(map).tap(0);
		assertEquals("Cafe", ShadowToast.getTextOfLatestToast());
		// The home button closes this single-place map.
		map.findViewById(R.id.home).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void friendsWhosePlacesHaveNoCoordinatesAreNotPutOnTheMap() throws Exception
	{
		// Blanking the latitude alone is enough to leave Ann off; as the only friend, that leaves
		// nothing to plot, and the list answers with a toast that is polled for rather than read
		// at once.
		cafe.put("lat", "");
		friends.findViewById(R.id.map_normal).performClick();
		waitFor(() -> "No check-ins to show on the map".equals(ShadowToast.getTextOfLatestToast()));
	}
}
