/*
 * Robolectric tests of the profile screen and its friend-request flow, run against a fresh backend
 * with two users signed up. The first test starts from the bottom bar of the feed and goes to the
 * user's own profile, then to the friends list, then to the asker's profile. It confirms the
 * request there and passes the result back by hand so the list reloads. The second test sends a
 * request from a stranger's profile and then calls the endpoints directly to show that only the
 * user asked can approve, and only once. status, which reads the server's success flag, is also
 * used by BadgesTest.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.friend.ActivityYou;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest
{
	/**
	 * Base for the friend-request endpoints that the tests call directly.
	 */
	static final String API = "http://api.example/app/api/v2.5/users/";
	JSONObject ann, bob;

	@Before
	public void setUp() throws Exception
	{
		Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
	}


	/**
	 * Builds a new row view from the adapter each time, not the one shown on screen, so a caller
	 * must call it again after the data changes to see the new row.
	 */
	static View row(ListView list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void ownProfileFromTheBottomBarConfirmsARequestAndTheFriendsListReloads() throws Exception
	{
		People.signIn(ann);
		// Sent while ann is signed in, so ann is the asker and bob is the one asked.
		People.post(API + "friend_request_send.php", "FriendId", bob.getString("LanvovoId"));
		People.signIn(bob);
		// A new place with a tip gives bob one check-in, one tip and two badges, which the counts
		// below check.
		People.checkIn("", "Cafe Blue", "Try the cake");

		ActivityYou feed = Robolectric.buildActivity(ActivityYou.class).setup().get();
		feed.findViewById(R.id.bottomme).performClick();
		// The feed's bottom bar starts a profile with no owner extra, which means bob's own
		// profile.
		MyProfile own = open(MyProfile.class, Device.nextScreen(feed));
		waitFor(() -> text(own, R.id.user_name).equals("Bob Ray"));
		assertEquals("1", text(own, R.id.checkintxt));
		assertEquals("1", text(own, R.id.tipcount));
		assertEquals("2", text(own, R.id.badgestxt)); // Newbie and VIP
		assertEquals("0", text(own, R.id.friendscount));
		// Counts the pending request from ann, which has not been confirmed yet.
		assertEquals("1 friend requests", text(own, R.id.reqcountfrnd));
		assertEquals(View.GONE, own.findViewById(R.id.youandme_tab).getVisibility());

		own.findViewById(R.id.friends).performClick();
		FriendlistLastseen friends = open(FriendlistLastseen.class, Device.nextScreen(own));
		ListView list = friends.getListView();
		// The list fills asynchronously; its single row is the section that holds the pending
		// request.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Friend Requests", text(row(list, 0), R.id.head_txt));
		row(list, 0).performClick();
		ShadowActivity.IntentForResult request = shadowOf(friends).getNextStartedActivityForResult();
		// The request row starts the asker's profile for a result with request code 0, so the list
		// can hear back when that profile closes.
		assertEquals(0, request.requestCode);

		MyProfile annProfile = open(MyProfile.class, request.intent);
		waitFor(() -> annProfile.findViewById(R.id.confirmfriend).getVisibility() == View.VISIBLE);
		// The videos entry is hidden on another user's profile.
		assertEquals(View.GONE, annProfile.findViewById(R.id.videos).getVisibility());
		annProfile.findViewById(R.id.confirmfriend).performClick();
		waitFor(() -> text(annProfile, R.id.friendscount).equals("1"));
		assertEquals(View.GONE, annProfile.findViewById(R.id.confirmfriend).getVisibility());
		// After confirming, the profile sets RESULT_OK as its result for whoever opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(annProfile).getResultCode());

		// The test delivers the result itself, as Android would on return; only then does the list
		// reload and move ann under Friends.
		shadowOf(friends).receiveResult(request.intent, Activity.RESULT_OK, null);
		waitFor(() -> text(row(list, 0), R.id.head_txt).equals("Friends"));
		assertEquals("Ann Lee", text(row(list, 0), R.id.list_name));
	}

	@Test
	public void aStrangerCanBeAskedOnceAndOnlyTheOneAskedConfirms() throws Exception
	{
		People.signIn(bob);
		MyProfile annProfile = open(MyProfile.class,
				new Intent().putExtra("new_clings_id", ann.getString("LanvovoId")));
		// The add button appears only after the profile has loaded and found that the two users
		// are not friends.
		waitFor(() -> annProfile.findViewById(R.id.addfriend).getVisibility() == View.VISIBLE);
		annProfile.findViewById(R.id.addfriend).performClick();
		// The button hides once the request is sent, and checking the name shows the profile is
		// still loaded.
		waitFor(() -> annProfile.findViewById(R.id.addfriend).getVisibility() == View.GONE
				&& text(annProfile, R.id.user_name).equals("Ann Lee"));
		// The sender is never offered the confirm button for a request he sent.
		assertEquals(View.GONE, annProfile.findViewById(R.id.confirmfriend).getVisibility());

		// Bob cannot confirm his own request for Ann; Ann can, once.
		String confirm = API + "friend_request_approve.php";
		// Approving as bob fails, because the request is ann's to answer.
		assertEquals("N", status(People.post(confirm, "LanvovoId", bob.getString("LanvovoId"),
				"FriendLanvovoId", ann.getString("LanvovoId"))));
		People.signIn(ann);
		assertEquals("Y", status(People.post(confirm, "LanvovoId", ann.getString("LanvovoId"),
				"FriendLanvovoId", bob.getString("LanvovoId"))));
		// Once the request is approved nothing is pending, so denying it fails.
		assertEquals("N", status(People.post(API + "friend_request_deny.php", "LanvovoId",
				ann.getString("LanvovoId"), "FriendLanvovoId", bob.getString("LanvovoId"))));
	}

	/**
	 * Reads response.status.success, which is "Y" or "N" in these tests; getJSONObject throws a
	 * JSONException if either level is missing.
	 */
	static String status(JSONObject answer) throws Exception
	{
		return answer.getJSONObject("response").getJSONObject("status").getString("success");
	}
}
