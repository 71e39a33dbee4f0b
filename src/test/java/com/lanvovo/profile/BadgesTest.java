/*
 * Robolectric tests of the badge detail screen. Each test starts with a running backend, two
 * signed-up users, and the first user checked in at a place she added. Each test then drives the
 * screens and checks both the UI and the backend's rows. Every DisplayBadgeDetails built through
 * page() is recorded in pages, and closePages tears all of them down after each test, so
 * firstBadge builds its result through page(). The tests expect the sharing bar only on the
 * viewer's own badge, posts to Facebook and Twitter made by the server, and the server endpoints
 * to refuse posts for badges or accounts that do not qualify.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.click;
import static com.lanvovo.Screens.first;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lanvovo.DataHolder;
import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.facebook.Facebook;
import com.lanvovo.facebook.SessionEvents;
import com.lanvovo.friend.DisplayBadgeDetails;
import com.lanvovo.twitter.TwitterSignIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest
{
	/**
	 * Base path that the badge and Twitter endpoint file names are appended to in the last test.
	 */
	static final String API = "http://api.example/service/api/v2.5/users/";
	Backend backend;
	JSONObject ann, bob;
	/**
	 * Id of the place the check-in in setUp creates; it is reused as the feed's placeId and for
	 * bob's later check-in there.
	 */
	String cafe;

	/** Ann checked in once at a place she added: Newbie and VIP. */
	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.signIn(ann);
		// The empty first argument means no existing place id, so this check-in adds "Cafe Blue";
		// the returned id is what cafe keeps.
		cafe = People.checkIn("", "Cafe Blue", "");
	}

	final List<ActivityController<DisplayBadgeDetails>> pages = new ArrayList<ActivityController<DisplayBadgeDetails>>();

	DisplayBadgeDetails page(Intent intent)
	{
		// setup() takes the new activity through create, start and resume; the controller just
		// added is the last element, which is why get() reads size() - 1.
		pages.add(Robolectric.buildActivity(DisplayBadgeDetails.class, intent).setup());
		return pages.get(pages.size() - 1).get();
	}

	/** Closed as Android closes them, so no later Facebook sign-in reaches them. */
	@After
	public void closePages()
	{
		for (ActivityController<DisplayBadgeDetails> page : pages)
			page.pause().stop().destroy();
	}

	/** From the profile's badges, the first badge's page. */
	DisplayBadgeDetails firstBadge(Intent profile) throws Exception
	{
		// An empty intent opens the signed-in user's own profile, while one carrying new_clings_id
		// opens that user's profile instead.
		MyProfile me = open(MyProfile.class, profile);
		Badges badges = click(me, me.findViewById(R.id.badges), Badges.class);
		GridView grid = (GridView) badges.findViewById(R.id.gridview);
		assertEquals("Newbie", first(grid, R.id.badgename));
		assertEquals(3, grid.getAdapter().getCount()); // two badges and a blank cell
		// getView with a null convertView builds a fresh cell for position 0; its click is
		// expected to start the detail screen, whose intent Device.nextScreen then takes from the
		// Badges activity.
		grid.getAdapter().getView(0, null, grid).performClick();
		DisplayBadgeDetails badge = page(Device.nextScreen(badges));
		// The badge details load asynchronously, so the name is polled rather than asserted at
		// once.
		waitFor(() -> text(badge, R.id.badge_name).equals("Newbie"));
		return badge;
	}

	@Test
	public void anotherUsersBadgeShowsTheirsWithoutSharing() throws Exception
	{
		// Signed in as bob while viewing ann's badge, which is why the sharing bar must be GONE.
		People.signIn(bob);
		DisplayBadgeDetails badge = firstBadge(new Intent().putExtra("new_clings_id", ann.getString("LanvovoId")));
		assertEquals("Cafe Blue", text(badge, R.id.place_name));
		assertEquals(View.GONE, badge.findViewById(R.id.bottomsharing).getVisibility());

		// The feeds send the owner as "lanvovoId".
		DisplayBadgeDetails fromFeed = page(new Intent()
				.putExtra("lanvovoId", ann.getString("LanvovoId")).putExtra("placeId", cafe).putExtra("badgeId", "b1"));
		// This intent carries the place and badge ids directly, and the test still expects the
		// same place name and hidden sharing bar.
		waitFor(() -> text(fromFeed, R.id.place_name).equals("Cafe Blue"));
		assertEquals(View.GONE, fromFeed.findViewById(R.id.bottomsharing).getVisibility());
	}

	@Test
	public void ownBadgeIsPostedOnFacebookAndTwitterByTheServer() throws Exception
	{
		// Resets the Facebook object held through DataHolder before the test account below is set,
		// so the share uses that account.
		new DataHolder().setFaceBookObject(null);
		Facebook.setTestAccount("{\"id\":\"fb77\",\"name\":\"Ann Lee\"}");
		// Registers the Twitter account row whose screen name and password are typed into
		// TwitterSignIn further down.
		backend.state.add("twitter", "screen_name", "annlee", "password", "tw-secret", "name", "Ann Lee", "friends", "");
		DisplayBadgeDetails badge = firstBadge(new Intent());
		assertEquals(View.VISIBLE, badge.findViewById(R.id.bottomsharing).getVisibility());

		badge.findViewById(R.id.share_via_facebook).performClick();
		waitFor(() -> badge.getString(R.string.postsuccessfb).equals(ShadowToast.getTextOfLatestToast()));

		badge.findViewById(R.id.share_via_twitter).performClick();
		// With no Twitter account linked yet, the share click is expected to start sign-in for a
		// result with request code 20.
		ShadowActivity.IntentForResult signIn = shadowOf(badge).getNextStartedActivityForResult();
		assertEquals(20, signIn.requestCode);
		TwitterSignIn twitter = open(TwitterSignIn.class, signIn.intent);
		((EditText) twitter.findViewById(R.id.twituser)).setText("annlee");
		((EditText) twitter.findViewById(R.id.twitpass)).setText("tw-secret");
		twitter.findViewById(R.id.twitterlogin).performClick();
		// Hands the sign-in screen's result code back to the badge page as its activity result,
		// with no data intent.
		shadowOf(badge).receiveResult(signIn.intent, shadowOf(twitter).getResultCode(), null);
		assertEquals(R.drawable.twitter_normal, // the sign-in goes on away from the main thread
				shadowOf(badge.findViewById(R.id.share_via_twitter).getBackground()).getCreatedFromResId());
		waitFor(() -> badge.getString(R.string.postsuccesstwt).equals(ShadowToast.getTextOfLatestToast()));

		// Exactly one row per network, in the order the buttons were clicked: index 0 for Facebook
		// and index 1 for Twitter.
		assertEquals(2, backend.state.rows("posts").size());
		Map<String, String> fb = backend.state.rows("posts").get(0), tw = backend.state.rows("posts").get(1);
		// Joining network, account and text lets one assertion check all three fields of the
		// Facebook row.
		assertEquals("facebook fb77 Ann Lee unlocked the Newbie badge on Lanvovo!",
				fb.get("network") + " " + fb.get("account") + " " + fb.get("text"));
		assertEquals("twitter annlee", tw.get("network") + " " + tw.get("account"));

		// Once the page is closed, a Facebook sign-in elsewhere (as NewLogin's) posts nothing more.
		closePages();
		pages.clear();
		// Fires the Facebook login-success event the way another screen would; a page still
		// listening would add a third post row.
		SessionEvents.onLoginSuccess();
		Thread.sleep(300);
		// After the sleep gives background work time to answer, waitFor with a condition that is
		// always true lets the pending looper tasks run once before the count is checked.
		waitFor(() -> true);
		assertEquals(2, backend.state.rows("posts").size());
	}

	@Test
	public void theServerPostsOnlyOwnEarnedBadgesOnLinkedAccounts() throws Exception
	{
		// bob has not checked in at the cafe yet, so the first Facebook post for b1 is expected to
		// be refused with "N".
		People.signIn(bob);
		String bobId = bob.getString("LanvovoId");
		assertEquals("N", MyProfileTest.status(People.post(API + "badge_fb_post.php", "LanvovoId", bobId,
				"BadgeId", "b1", "SNId", "fb9", "SNAccessToken", "fb-fb9")));
		// Even after bob checks in at the cafe, the next posts are refused: the Facebook one
		// carries -1 as the account id and token, and no Twitter account is linked.
		People.checkIn(cafe, "Cafe Blue", "");
		assertEquals("N", MyProfileTest.status(People.post(API + "badge_fb_post.php", "LanvovoId", bobId,
				"BadgeId", "b1", "SNId", "-1", "SNAccessToken", "-1")));
		assertEquals("N", MyProfileTest.status(People.post(API + "badge_twitter_post.php", "LanvovoId", bobId,
				"BadgeId", "b1")));
		// The stored token is "t1", so linking with the token "forged" but the matching secret and
		// user name must fail.
		backend.state.add("twitter", "screen_name", "bobray", "password", "pw", "token", "t1", "secret", "s1");
		assertEquals("N", MyProfileTest.status(People.post(API + "updateTwitterAc.php", "LanvovoId", bobId,
				"TwAuthToken", "forged", "TwAuthSecret", "s1", "TwUserName", "bobray")));
		// None of the refused calls may leave a row in posts.
		assertEquals(0, backend.state.rows("posts").size());
	}
}
