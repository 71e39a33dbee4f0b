/*
 * Robolectric tests of the notifications screen. It is opened from the home screen's header, and
 * each test makes its events through the backend's HTTP endpoints or by seeding tables directly.
 * open() returns the screen once its list has an adapter, or once the screen is finishing because
 * there was nothing to show. rows and row read through the list's header wrapper, so positions
 * count only notifications. The tests check the text, order and click targets of each kind of
 * notification, read flags, and the unread counter in shared preferences. They also check how
 * approving or denying a request spreads to others, paging in fifteens on scroll, and a pull to
 * refresh that reloads the first page.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.Screens;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.friend.Common_comments_friends;
import com.lanvovo.leavingclingle.Unlocked_details;
import com.lanvovo.widget.PullToRefreshListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.State;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	/**
	 * Each endpoint path adds its own folder to this base: users/, checkin/, Comments/ or clings/.
	 */
	static final String API = "http://api.example/app/api/v2.5/";
	Backend backend;
	JSONObject ann, bob;
	/**
	 * The "twitprefss" preferences, where the screen keeps the unread count under "noti_count".
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
		bob = People.signUp("Bob", "Day", "bob@mail.example");
	}

	/** The signed-in user's notifications, opened from the home screen's header; waits for the list. */
	Notifications open() throws Exception
	{
		// Opened the way a user reaches it, by the header's notification button, so the test also
		// checks that this button leads to Notifications.
		ActivityTab home = Robolectric.buildActivity(ActivityTab.class).setup().get();
		home.findViewById(R.id.notification).performClick();
		Intent next = Device.nextScreen(home);
		assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
		Notifications screen = Robolectric.buildActivity(Notifications.class, next).setup().get();
		// An empty inbox closes the screen instead of setting an adapter, so the wait also ends
		// when the screen is finishing.
		waitFor(() -> screen.getListView().getAdapter() != null || screen.isFinishing());
		return screen;
	}

	static ListAdapter rows(Notifications screen)
	{
		// The pull-to-refresh list adds header and footer views, so its adapter is a
		// HeaderViewListAdapter; unwrapping it keeps position 0 as the newest notification.
		return ((HeaderViewListAdapter) screen.getListView().getAdapter()).getWrappedAdapter();
	}

	static View row(Notifications screen, int position)
	{
		return rows(screen).getView(position, null, screen.getListView());
	}

	static Intent click(Notifications screen, int position) throws Exception
	{
		// A freshly built row is clicked, and the intent it started, if any, is returned.
		row(screen, position).performClick();
		return Device.nextScreen(screen);
	}

	void asks(JSONObject asker, JSONObject other) throws Exception
	{
		// The asker is left signed in, so callers sign in again as the user they mean to act as.
		People.signIn(asker);
		People.post(API + "users/friend_request_send.php", "FriendId", other.getString("LanvovoId"));
	}

	@Test
	public void showsWhatHappenedNewestFirstAndOpensEachItem() throws Exception
	{
		JSONObject cara = People.signUp("Cara", "Moss", "cara@mail.example");
		People.signIn(ann);
		// The check-in is posted directly so its message and the new PlaceId are both known.
		String place = People.post(API + "checkin/checkin.php", "VenueId", "", "PlaceName", "Blue Cafe", "Category",
				"Food", "Address", "1 Main St", "Latitude", "12.97", "Longitude", "77.59", "Message", "Coffee time",
				"Tip", "").getJSONObject("response").getJSONObject("status").getString("PlaceId");
		// The backend's check-in row for that place holds the id that comments and the thread
		// intent refer to.
		String checkin = backend.state.find("checkins", "venue", place).get("id");
		// The expected texts credit the accepted request, the comment and the cling to cara, so
		// the calls below run as her after this point.
		People.befriend(ann, cara);
		People.post(API + "Comments/addActivityComment.php", "CheckInId", checkin, "TypeFlag", "checkin", "PlaceId",
				place, "CommentText", "Nice!");
		String cling = People.post(API + "clings/leaveCling.php", "PlaceId", place, "ToLanvovoId",
				ann.getString("LanvovoId"), "SecretText", "Look under the table", "Type", "", "ClingFile", "",
				"GiftOrderID", "").getJSONObject("response").getString("ClingId");
		asks(bob, ann);
		People.signIn(ann);
		// Seeded to 4, so reading 0 afterwards shows that opening the screen reset it.
		prefs.edit().putInt("noti_count", 4).commit();

		Notifications screen = open();
		assertEquals(0, prefs.getInt("noti_count", -1));
		// Newest first: bob's request came last, and the two badges from ann's first check-in are
		// the oldest.
		String[] texts = { "Bob Day sent you a friend request", "Cara Moss left you a cling at Blue Cafe",
				"Cara Moss commented on your activity", "Cara Moss accepted your friend request",
				"You're now the VIP of Blue Cafe!", "You've unlocked the VIP badge!",
				"You've unlocked the Newbie badge!" };
		assertEquals(texts.length, rows(screen).getCount());
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], text(row(screen, i), R.id.list_name));
		// The time text the screen writes for an item less than a minute old.
		assertEquals("Just a minutes", text(row(screen, 0), R.id.time));

		// A friend request opens the friends list, where it can be answered.
		assertEquals(FriendlistLastseen.class.getName(), click(screen, 0).getComponent().getClassName());
		Intent opened = click(screen, 1);
		assertEquals(Unlocked_details.class.getName(), opened.getComponent().getClassName());
		assertEquals(cling, opened.getStringExtra("ClingId"));
		opened = click(screen, 2);
		assertEquals(Common_comments_friends.class.getName(), opened.getComponent().getClassName());
		assertEquals(checkin, opened.getStringExtra("checkinId"));
		assertEquals(place, opened.getStringExtra("placeId"));
		assertEquals(ann.getString("LanvovoId"), opened.getStringExtra("lanvovoId"));
		assertEquals("checkin", opened.getStringExtra("typeflag"));
		assertEquals("Coffee time", opened.getStringExtra("message"));
		Common_comments_friends thread = Screens.open(opened);
		waitFor(() -> thread.getListView().getAdapter() != null);
		assertEquals("Ann Lee at Blue Cafe", text(thread, R.id.photo_name) + " at " + text(thread, R.id.venu_name));
		opened = click(screen, 3);
		assertEquals(MyProfile.class.getName(), opened.getComponent().getClassName());
		assertEquals(cara.getString("LanvovoId"), opened.getStringExtra("new_clings_id"));
		// The VIP notification has no screen to open.
		row(screen, 4).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());

		// what was shown is no longer new
		for (Map<String, String> notification : backend.state.where("notifications", "user", ann.getString("LanvovoId")))
			assertEquals("Y", notification.get("read"));
	}

	@Test
	public void approvingARequestMakesFriendsAndTellsTheAskerDenyingDropsIt() throws Exception
	{
		JSONObject cara = People.signUp("Cara", "Moss", "cara@mail.example");
		asks(bob, ann);
		asks(cara, ann);
		People.signIn(ann);
		// Bob's request is approved and cara's is denied; a second answer to cara's fails because
		// denying removed her request.
		assertEquals("Y", answer("approve", bob));
		assertEquals("Y", answer("deny", cara));
		assertEquals("N", answer("approve", cara));
		// Approval stores a friends row for bob with status "Y", while denial leaves no row at all
		// for cara.
		assertEquals("Y", backend.state.find("friends", "user", bob.getString("LanvovoId")).get("status"));
		assertNull(backend.state.find("friends", "user", cara.getString("LanvovoId")));

		People.signIn(bob);
		Notifications screen = open();
		// Bob's inbox holds only the acceptance, and clicking it opens ann's profile through
		// new_clings_id.
		assertEquals(1, rows(screen).getCount());
		assertEquals("Ann Lee accepted your friend request", text(row(screen, 0), R.id.list_name));
		assertEquals(ann.getString("LanvovoId"), click(screen, 0).getStringExtra("new_clings_id"));

		// nothing for the one denied: an empty inbox closes the screen
		People.signIn(cara);
		// Reset so the toast checked below can only come from this open.
		ShadowToast.reset();
		assertTrue(open().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorfetchingrecords),
				ShadowToast.getTextOfLatestToast());
	}

	/** Ann's answer to a friend request, sent as FriendlistLastseen sends it; the server's success flag. */
	String answer(String verb, JSONObject asker) throws Exception
	{
		// verb is "approve" or "deny"; the request always goes out with ann's id, so ann must be
		// the signed-in user.
		return People.post("http://social-app.example/api/v2.5/users/friend_request_" + verb + ".php", "LanvovoId",
				ann.getString("LanvovoId"), "FriendLanvovoId", asker.getString("LanvovoId"))
				.getJSONObject("response").getJSONObject("status").getString("success");
	}

	@Test
	public void pagesOfFifteenLoadOnScrollAndPullingRefreshesTheFirstPage() throws Exception
	{
		// Sixteen requests, one more than a page of 15; Person 16 asked last, so he comes first.
		for (int i = 1; i <= 16; i++)
			asks(People.signUp("Person", String.valueOf(i), "p" + i + "@mail.example"), ann);
		People.signIn(ann);
		// Touch mode is turned on so that pull() acts as a finger on the list.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user works the screen by touch
		Notifications screen = open();
		PullToRefreshListView list = (PullToRefreshListView) screen.getListView();
		assertEquals(15, rows(screen).getCount());
		assertEquals("Person 16 sent you a friend request", text(row(screen, 0), R.id.list_name));

		for (int page = 2; page <= 3; page++)
		{
			// A fling, then a scroll with first visible item 10, 8 visible and 17 in total: 10 + 8
			// = 18 reaches past 17, so the screen treats the end as reached and loads the next
			// page.
			screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			screen.onScroll(list, 10, 8, 17);
			// The loading footer goes away when a page has arrived. The first pass adds Person 1,
			// and the second pass finds no more, leaving 16 rows.
			waitFor(() -> list.getFooterViewsCount() == 0);
		}
		assertEquals(16, rows(screen).getCount());
		assertEquals("Person 1 sent you a friend request", text(row(screen, 15), R.id.list_name));

		// The last-load time is moved back, so everything made after it counts as new on refresh.
		screen.serverdate = "2020-01-01 00:00:00"; // the list was loaded long ago
		// A photo of ann's, dated now, that bob can comment on.
		String photo = backend.state.add("photos", "user", ann.getString("LanvovoId"), "url", State.NO_PHOTO, "date",
				State.now()).get("id");
		People.signIn(bob);
		People.post(API + "Comments/addActivityComment.php", "CheckInId", photo, "TypeFlag", "photo", "PlaceId", "",
				"CommentText", "Nice!");
		asks(bob, ann);
		People.signIn(ann);
		// The refresh replaces the list with the first page: 15 rows, newest first.
		pull(list);
		waitFor(() -> rows(screen).getCount() == 15);
		assertEquals("Bob Day sent you a friend request", text(row(screen, 0), R.id.list_name));
		// The comment on the photo sits just below bob's newer request, and it opens the thread
		// with the photo's id and the "photo" flag.
		Intent thread = click(screen, 1); // a comment on a photo, new since the first load
		assertEquals(photo + " photo", thread.getStringExtra("checkinId") + " " + thread.getStringExtra("typeflag"));
		assertEquals("Just a minutes", text(row(screen, 0), R.id.time));
		assertTrue(text(list, R.id.pull_to_refresh_updated_at).startsWith("Last Updated : "));
		// Paging still works after a refresh: 16 requests, plus bob's request, plus the comment,
		// make 18.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING); // pages again
		screen.onScroll(list, 10, 8, 17);
		waitFor(() -> rows(screen).getCount() == 18);
	}

	/** A finger pulling the list down from its top and letting go. */
	static void pull(View list)
	{
		// Every event shares down time t. The finger goes down at y 5, then 20 moves in steps of
		// 20 run from y 25 to y 405, and the finger lifts at 405, for a 400-pixel drag.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		for (int y = 25; y <= 405; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 405, 0));
	}
}
