/*
 * Checks the check-in flow from a place page through Common_venu_checkin to the points screen, and
 * where back leads from there. checkInAt opens the page, waits for it to load, taps check-in and
 * hands the started intent to checkIn. checkIn fills a comment, submits and returns the intent the
 * check-in screen starts. points asserts that intent targets Commmon_clinglepoint and opens it
 * once it is filled; back presses back and names the screen started. The tests vary prior
 * check-ins and friends, which decide the points, badge, leaderboard and back target.
 */
package com.lanvovo.venu;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.points.Commmon_clinglepoint;
import com.lanvovo.points.Commmon_withoutpoint;
import com.lanvovo.profile.LeaderboardList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Check in: the stand-in's points, badge, VIP and leaderboard on the points screen, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class Common_venu_checkinTest
{
	/**
	 * Posted directly to give users check-ins without going through the screens.
	 */
	static final String CHECKIN = "http://api.example/app/api/v2.5/checkin/checkin.php";
	JSONObject ann;

	@Before
	public void setUp() throws Exception
	{
		Backend.start();
		Device.setUp();
		Device.located();
		// Signed up but not signed in; each test signs in the users it needs.
		ann = People.signUp("Ann", "Lee", "ann@x.example");
	}

	/** Opens the place's page as a list does, taps "Check in here" and checks in; returns the next screen. */
	static Intent checkInAt(String place) throws Exception
	{
		Venudetails page = Robolectric.buildActivity(Venudetails.class,
				new Intent(RuntimeEnvironment.getApplication(), Venudetails.class).putExtra("Id", place)).setup().get();
		waitFor(() -> text(page, R.id.venu_name).length() > 0);
		page.findViewById(R.id.checkin).performClick();
		return checkIn(Device.nextScreen(page));
	}

	/**
	 * Takes any intent so a test can also check in at a place known only by name. The returned
	 * intent is not checked here, so a caller can tell the points screen from
	 * Commmon_withoutpoint.
	 */
	static Intent checkIn(Intent intent) throws Exception
	{
		Common_venu_checkin checkin = Robolectric.buildActivity(Common_venu_checkin.class, intent).setup().get();
		((EditText) checkin.findViewById(R.id.comments)).setText("Lunch");
		checkin.findViewById(R.id.checkin).performClick();
		return Device.nextScreen(checkin);
	}

	static Commmon_clinglepoint points(Intent intent) throws Exception
	{
		assertEquals(Commmon_clinglepoint.class.getName(), intent.getComponent().getClassName());
		Commmon_clinglepoint points = Robolectric.buildActivity(Commmon_clinglepoint.class, intent).setup().get();
		// The points screen fills after it opens, so the first row being non-empty marks it as
		// loaded.
		waitFor(() -> text(points, R.id.first_row).length() > 0);
		return points;
	}

	/**
	 * Back on these screens is expected to start another screen rather than only close; this
	 * reports which one.
	 */
	static String back(Activity screen)
	{
		screen.onBackPressed();
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aFirstCheckinEarnsPointsABadgeAndVipAndRanksTheUserAmongFriends() throws Exception
	{
		JSONObject bob = People.signUp("Bob", "Ray", "bob@x.example"), cat = People.signUp("Cat", "Day", "cat@x.example");
		People.signIn(bob);
		// Each friend checks in at new places, three for bob and two for cat, so they end up with
		// different totals to rank against.
		for (int i = 0; i < 3; i++)
			People.post(CHECKIN, "VenueId", People.addPlace("Bob's " + i, "Bar", "Nightlife", Device.LAT, Device.LON + i));
		People.signIn(cat);
		for (int i = 0; i < 2; i++)
			People.post(CHECKIN, "VenueId", People.addPlace("Cat's " + i, "Bar", "Nightlife", Device.LAT + i, Device.LON));
		People.befriend(bob, ann);
		People.befriend(cat, ann);
		String cafe = People.addPlace("Cafe", "Coffee Shop", "Coffee Shops", Device.LAT, Device.LON);

		Commmon_clinglepoint points = points(checkInAt(cafe));
		assertEquals("You're checked in at Cafe.", text(points, R.id.first_row));
		assertEquals(3, ((TableLayout) points.findViewById(R.id.TableLayout01)).getChildCount());
		assertEquals("+18", text(points, R.id.pointscount));
		assertEquals("You've unlocked the Newbie badge!", text(points, R.id.badgemsg));
		assertEquals("You're now the VIP of Cafe!", text(points, R.id.vip_row));
		assertEquals(View.VISIBLE, points.findViewById(R.id.firstcheckin).getVisibility());
		// At +18 for a first check-in and +15 for a later one (asserted here and in the next
		// test), bob has 18+15+15 = 48 and cat 18+15 = 33. A newcomer at 18 therefore ranks 3rd
		// and needs 33 − 18 = 15 points to be No.2.
		assertEquals("48", text(points, R.id.firstranktext));
		assertEquals("3", text(points, R.id.yourrank));
		// The double spaces around the number are part of the shown text.
		assertTrue(text(points, R.id.pointstoreach).contains("need  15  more points to be No.2"));

		points.findViewById(R.id.leadercontainer).performClick();
		assertEquals(LeaderboardList.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
		// After this first check-in, back leads to ActivityTab.
		assertEquals(ActivityTab.class.getName(), back(points));
	}

	@Test
	public void aLaterCheckinLeadsBackToThePlaceAndASecondOneThereTheSameDayEarnsNothing() throws Exception
	{
		People.signIn(ann);
		// One earlier check-in elsewhere makes the next one a later check-in: +15 and no badge.
		People.post(CHECKIN, "VenueId", People.addPlace("Home Cafe", "Coffee Shop", "Coffee Shops", Device.LAT, Device.LON));
		String bar = People.addPlace("Bar", "Bar", "Nightlife", Device.LAT, Device.LON);

		Commmon_clinglepoint points = points(checkInAt(bar));
		assertEquals("+15", text(points, R.id.pointscount));
		assertEquals(View.GONE, points.findViewById(R.id.badgeimg).getVisibility());
		// With no friends the leaderboard is replaced by a message asking for at least 2 friends.
		assertTrue(text(points, R.id.noleadertxt).startsWith("You need at least 2 friends"));
		points.onBackPressed();
		// After a later check-in from a place page, back reopens that place by its id. The first
		// test and the typed-name test below both lead to ActivityTab instead.
		Intent venue = shadowOf(points).getNextStartedActivity();
		assertEquals(Venudetails.class.getName(), venue.getComponent().getClassName());
		assertEquals(bar, venue.getStringExtra("Id"));

		// A second check-in at the same place on the same day leads to Commmon_withoutpoint
		// instead of the points screen.
		Intent again = checkInAt(bar);
		assertEquals(Commmon_withoutpoint.class.getName(), again.getComponent().getClassName());
		Commmon_withoutpoint none = Robolectric.buildActivity(Commmon_withoutpoint.class, again).setup().get();
		assertEquals("You're checked in at Bar. You've already checked in here today, so no points this time.",
				text(none, R.id.first_row));
	}

	@Test
	public void aCheckinAtAPlaceGivenByItsNameLeadsHome() throws Exception
	{
		People.signIn(ann);
		People.post(CHECKIN, "VenueId", People.addPlace("Home Cafe", "Coffee Shop", "Coffee Shops", Device.LAT, Device.LON));
		// Builds the extras a no-hit search sends: an empty placeid, the typed name, empty image,
		// address and coordinates, isUseraddedPlace set, and "category" holding the text "null".
		Intent typed = new Intent(RuntimeEnvironment.getApplication(), Common_venu_checkin.class).putExtra("source", "")
				.putExtra("placeid", "").putExtra("placename", "Joe's Diner").putExtra("category", "null")
				.putExtra("placeimage", "").putExtra("placeaddress", "").putExtra("lat", "").putExtra("lon", "")
				.putExtra("isUseraddedPlace", true);
		Commmon_clinglepoint points = points(checkIn(typed));
		assertEquals("You're checked in at Joe's Diner.", text(points, R.id.first_row));
		// With no place id to return to, back leads to ActivityTab.
		assertEquals(ActivityTab.class.getName(), back(points));
	}
}
