/*
 * Robolectric tests of the list screens opened from a profile. setUp builds two befriended users,
 * check-ins at two places, one tip, two wishlist bookmarks and a photo row. profile() opens a
 * user's profile and waits until it has loaded before the tests click its sections. The tests
 * check list contents and paging, which endpoints go over the secure channel, the leaderboard
 * podium, the wishlist's edit mode and video playback, and the placeholder screens that a new
 * user's empty sections open.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.click;
import static com.lanvovo.Screens.fetch;
import static com.lanvovo.Screens.first;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest
{
	Backend backend;
	JSONObject ann, bob;
	String cafe;

	/** Ann and Bob are friends; Ann found Cafe Blue and left a tip, Bob found the Park; Ann wishes for both. */
	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.befriend(ann, bob);
		People.signIn(ann);
		// The third argument carries the tip text; it is later expected as the oldest row on the
		// second tips page.
		cafe = People.checkIn("", "Cafe Blue", "Try the cake");
		People.signIn(bob);
		// Passing cafe's id checks bob in at the existing place, while the empty id on the next
		// line adds the Park.
		People.checkIn(cafe, "Cafe Blue", "");
		String park = People.checkIn("", "Park", "");
		People.signIn(ann);
		// Bookmarks both places for ann with BookmarkFlag Y; these two rows are the wishlist count
		// of "2" checked in the second test.
		for (String place : new String[] { cafe, park })
			People.post("http://api.example/api/v2.5/bookmark/addThisPlaceIntoFavorite.php", "PlaceId", place,
					"Action", "Add", "BookmarkFlag", "Y");
		// The photo row is inserted straight into the backend state, and it is the one counted as
		// "Photos (1)".
		backend.state.add("photos", "venue", cafe, "user", ann.getString("LanvovoId"), "checkin", "", "url",
				"http://api.example/app/api/files/cake.jpg", "date", "2026-01-02 10:00:00", "flags", "0");
	}

	MyProfile profile(JSONObject of) throws Exception
	{
		MyProfile profile = open(MyProfile.class,
				new Intent().putExtra("new_clings_id", of.getString("LanvovoId")));
		// An empty name means the profile data has not arrived yet, so each caller waits for some
		// text.
		waitFor(() -> text(profile, R.id.user_name).length() > 0);
		return profile;
	}

	@Test
	public void anotherUsersListsOpenFromTheirProfile() throws Exception
	{
		People.signIn(bob);
		MyProfile annProfile = profile(ann);
		// The check-ins section is clicked through the parent of checkintxt, not through the text
		// view itself.
		ListView checkins = click(annProfile, (View) annProfile.findViewById(R.id.checkintxt).getParent(),
				CheckIn.class).getListView();
		assertEquals("Cafe Blue", first(checkins, R.id.name));
		assertEquals(1, checkins.getAdapter().getCount()); // the last page: no "load more"
		// backend.secure lists the endpoint paths that were requested over the secure channel.
		assertTrue(backend.secure.contains("checkin/getAllCheckinsUser.php"));
		assertEquals("Cafe Blue", first(click(annProfile, annProfile.findViewById(R.id.vip), Vip.class)
				.getListView(), R.id.list_name));
		assertEquals("Cafe Blue", first(click(annProfile, annProfile.findViewById(R.id.discover), Discoverer.class)
				.getListView(), R.id.list_name));
		ListView friends = click(annProfile, annProfile.findViewById(R.id.friends), FriendlistLastseen.class)
				.getListView();
		assertEquals("Bob Ray", first(friends, R.id.list_name));
		assertEquals("Park", first(friends, R.id.lastseenplace));
		assertTrue(backend.secure.contains("users/getAllFriendsNew.php"));
		// The 15 inserted tips plus the one from setUp make 16, one more than the 15 rows of the
		// first page.
		for (int i = 0; i < 15; i++) // 15 more tips: a page and one more in all
			backend.state.add("tips", "user", ann.getString("LanvovoId"), "venue", cafe, "text", "Tip " + i, "date",
					"2026-01-01 10:00:00");
		TipsList tips = click(annProfile, annProfile.findViewById(R.id.tips), TipsList.class);
		ListView tipRows = tips.getListView();
		// "Tip 14", the last one inserted, is expected at the top of the first page.
		assertEquals("Tip 14", first(tipRows, R.id.tipmsg));
		tips.findViewById(R.id.loadmore).performClick();
		// 16 tips after load more, plus the footer row, gives the 17 adapter rows waited for.
		waitFor(() -> tipRows.getAdapter().getCount() == 16 + 1); // and the footer, for more
		// Position 15 is the sixteenth and last tip, the one left in setUp.
		assertEquals("Try the cake", text(tipRows.getAdapter().getView(15, null, tipRows), R.id.tipmsg));
		PhotosGrid photos = click(annProfile, annProfile.findViewById(R.id.photos), PhotosGrid.class);
		waitFor(() -> text(photos, R.id.photo_count).equals("Photos (1)"));

		WishList wishes = click(annProfile, annProfile.findViewById(R.id.whislist), WishList.class);
		// Opening the wishlist from another user's profile finishes that profile.
		assertTrue(annProfile.isFinishing());
		assertEquals("Park", first(wishes.getListView(), R.id.name));
		// The edit button stays hidden on another user's wishlist.
		assertEquals(View.GONE, wishes.findViewById(R.id.edit).getVisibility());

		// Bob's own board: two people, fewer than the podium's three places.
		MyProfile own = profile(bob);
		LeaderboardList board = click(own, own.findViewById(R.id.leader), LeaderboardList.class);
		ListView ranks = board.getListView();
		assertEquals("Bob Ray", first(ranks, R.id.list_name));
		assertEquals("Bob Ray", text(board, R.id.firstname));
		assertEquals("Ann Lee", text(board, R.id.secondname));
		// With two users the third podium slot is empty, and clicking its holder must start
		// nothing.
		assertEquals("", text(board, R.id.thirdname));
		assertEquals("2", text(ranks.getAdapter().getView(1, null, ranks), R.id.ranktxt));
		board.findViewById(R.id.thirdholder).performClick();
		assertEquals(null, shadowOf(board).getNextStartedActivity());
		board.findViewById(R.id.competetxt).performClick(); // "Compete worldwide": everyone, by points
		// The worldwide board is an HTML page fetched from the URL extra; ranks appear as table
		// rows ordered by points.
		String world = fetch(Device.nextScreen(board).getExtras().getString("url"), null);
		assertTrue(world.contains("<tr><td>1</td><td>Bob Ray</td>") && world.contains("<tr><td>2</td><td>Ann Lee</td>"));
	}

	@Test
	public void ownWishlistTakesAPlaceOffAndOwnVideosPlay() throws Exception
	{
		// putFile returns the stored file's path; its last segment is later matched against the
		// player's data path.
		String video = backend.state.putFile("mp4", new byte[] { 1, 2, 3 });
		backend.state.add("checkins", "user", ann.getString("LanvovoId"), "venue", cafe, "date", "2026-01-02 10:00:00",
				"message", "", "points", "0", "photo", "", "video", video, "audio", "");
		MyProfile own = open(MyProfile.class, new Intent());
		waitFor(() -> text(own, R.id.wishcount).equals("2"));

		WishList wishes = click(own, own.findViewById(R.id.whislist), WishList.class);
		ListView list = wishes.getListView();
		first(list, R.id.name);
		wishes.findViewById(R.id.edit).performClick();
		// Edit mode is expected to show each row's delete button; the first row is polled until
		// the button is visible.
		waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		// The toast and the shrunken count are both needed, because the list refreshes after the
		// removal answer arrives.
		waitFor(() -> "Bookmark Removed".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
		assertEquals("Cafe Blue", first(list, R.id.name));

		// External storage is reported mounted before the profile and video list are opened again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyProfile again = open(MyProfile.class, new Intent());
		// The reopened profile reflects the removed bookmark: 2 became 1.
		waitFor(() -> text(again, R.id.wishcount).equals("1"));
		VideoLists videos = click(again, again.findViewById(R.id.videos), VideoLists.class);
		assertEquals("Cafe Blue", first(videos.getListView(), R.id.videoname));
		videos.getListView().getAdapter().getView(0, null, videos.getListView()).findViewById(R.id.videoplay)
				.performClick();
		Intent player = Device.nextScreen(videos);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		// The player must be given the same file, which is checked by comparing everything from
		// the last slash onward.
		assertTrue(player.getData().getPath().endsWith(video.substring(video.lastIndexOf('/'))));
	}

	@Test
	public void aNewUsersEmptyListsOpenTheirMessage() throws Exception
	{
		People.signIn(People.signUp("Cat", "Kim", "cat@example.com"));
		MyProfile own = open(MyProfile.class, new Intent());
		waitFor(() -> text(own, R.id.user_name).equals("Cat Kim"));
		// The two arrays run in parallel: clicking sections[i] on a new user's empty profile is
		// expected to open a screen whose "for" extra is codes[i].
		int[] sections = { R.id.vip, R.id.discover, R.id.photos, R.id.tips, R.id.videos, R.id.friends };
		String[] codes = { "V", "D", "P", "T", "VI", "F" };
		for (int i = 0; i < sections.length; i++)
		{
			own.findViewById(sections[i]).performClick();
			assertEquals(codes[i], Device.nextScreen(own).getStringExtra("for"));
		}
		// StarterPage chooses its message from the "for" code; "T" must show the no_tips string.
		StarterPage tips = open(StarterPage.class, new Intent().putExtra("for", "T"));
		assertEquals(tips.getString(R.string.no_tips), text(tips, R.id.msg));

		// An empty wishlist opens its message once.
		WishList wishes = click(own, own.findViewById(R.id.whislist), WishList.class);
		Intent message = Device.nextScreen(wishes);
		assertEquals("W", message.getStringExtra("for"));
		Thread.sleep(300); // time for a second load to answer, then the looper runs once
		waitFor(() -> true);
		// After the wait, the wishlist must not have started a second message screen.
		assertEquals(null, shadowOf(wishes).getNextStartedActivity());
	}
}
