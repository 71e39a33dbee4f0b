package com.lanvovo.youandme;

import static com.lanvovo.Screens.click;
import static com.lanvovo.Screens.first;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.profile.Badges;
import com.lanvovo.profile.FriendlistLastseen;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.profile.StarterPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class YouAndMeLandTest
{
	/**
	 * Sign-up answers, read here only for their `LanvovoId`; `cafe` is the place id that the first
	 * check-in returns.
	 */
	JSONObject ann, bob, cat;
	String cafe;

	/**
	 * Leaves a cling at `place` as whoever `People.signIn` named last. An empty `to` names no
	 * single recipient.
	 */
	static void cling(String place, String to, String text) throws Exception
	{
		People.post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", place, "ToLanvovoId", to,
				"SecretText", text, "Type", "", "ClingFile", "", "GiftOrderID", "");
	}

	/** Ann, Bob and Cat are all friends; Ann and Bob checked in at Cafe Blue, wish for it and left clings. */
	@Before
	public void setUp() throws Exception
	{
		Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		cat = People.signUp("Cat", "Kim", "cat@example.com");
		People.befriend(ann, bob);
		People.befriend(ann, cat);
		People.befriend(bob, cat);
		for (JSONObject who : new JSONObject[] { ann, bob })
		{
			People.signIn(who);
			cafe = People.checkIn(cafe == null ? "" : cafe, "Cafe Blue", "");
			People.post("http://api.example/api/v2.5/bookmark/addThisPlaceIntoFavorite.php", "PlaceId", cafe,
					"Action", "Add", "BookmarkFlag", "Y");
		}
		// The loop left Bob signed in, so Bob leaves this cling; it is the one sent cling the
		// second test expects for him.
		cling(cafe, "", "For all my friends");
		People.signIn(ann);
		cling(cafe, bob.getString("LanvovoId"), "Meet me here");
		cling(cafe, cat.getString("LanvovoId"), "Just for Cat");
		// Everything after this runs as Bob, including both tests.
		People.signIn(bob);
	}

	@Test
	public void whatBobAndAnnHaveInCommon() throws Exception
	{
		// The `new_clings_id` extra opens Ann's profile while Bob is the signed-in user.
		MyProfile annProfile = open(MyProfile.class,
				new Intent().putExtra("new_clings_id", ann.getString("LanvovoId")));
		// The profile loads asynchronously; clicking before the name arrives would open the shared
		// view without Ann's data.
		waitFor(() -> text(annProfile, R.id.user_name).equals("Ann Lee"));
		YouAndMeLand both = click(annProfile, annProfile.findViewById(R.id.youandme_tab),
				YouAndMeLand.class);
		assertEquals("Ann Lee", text(both, R.id.mearrow));

		assertEquals("Cafe Blue", first(click(both,
				both.findViewById(R.id.checkintxt), YouandMeCheckin.class).getListView(), R.id.name));
		assertEquals("Cafe Blue", first(click(both,
				both.findViewById(R.id.wishliststxt), YouandMeWishlist.class).getListView(), R.id.name));
		GridView badges = (GridView) click(both, both.findViewById(R.id.badgestxt), Badges.class)
				.findViewById(R.id.gridview);
		assertEquals("Newbie", first(badges, R.id.badgename));
		assertEquals(3, badges.getAdapter().getCount()); // Ann's VIP badge is hers alone
		ListView clings = click(both, both.findViewById(R.id.clingstxt),
				CommonClingsYouandMe.class).getListView();
		assertEquals("@ Cafe Blue", first(clings, R.id.atname));
		assertEquals(2, clings.getAdapter().getCount());

		// This tab is clicked directly, and the screen it starts is read from `Device.nextScreen`
		// and opened by hand.
		both.findViewById(R.id.friendstxt).performClick();
		FriendlistLastseen friends = open(FriendlistLastseen.class, Device.nextScreen(both));
		// Cat is the only friend that Bob and Ann share, so she is the single entry.
		assertEquals("Cat Kim", first(friends.getListView(), R.id.list_name));
		assertEquals(1, friends.getListView().getAdapter().getCount());
	}

	@Test
	public void ownSentClingsFromTheProfileAndTheirEmptyMessage() throws Exception
	{
		// An empty Intent opens the signed-in user's own profile, which here is Bob's.
		MyProfile own = open(MyProfile.class, new Intent());
		ListView sent = click(own, own.findViewById(R.id.clings), CommonClingsYouandMe.class)
				.getListView();
		assertEquals("You", first(sent, R.id.byname));
		assertEquals(1, sent.getAdapter().getCount());

		// Cat has sent no clings, so this list screen hands off to a message screen instead of
		// showing rows.
		People.signIn(cat);
		CommonClingsYouandMe none = open(CommonClingsYouandMe.class, new Intent().putExtra("Profile", "Profile"));
		Intent message = Device.nextScreen(none);
		// `CLS` selects which message `StarterPage` shows; the assertion below expects the
		// `no_clings_sent` text.
		assertEquals("CLS", message.getStringExtra("for"));
		StarterPage page = open(StarterPage.class, message);
		assertEquals(page.getString(R.string.no_clings_sent), text(page, R.id.msg));
	}
}
