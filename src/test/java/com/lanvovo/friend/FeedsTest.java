/*
 * Checks the four activity feeds and where their rows lead. Three helpers are shared with other
 * tests in the package: open builds a feed and waits until its first page has set the adapter, row
 * renders one list row through the adapter, and click performs a click and returns the intent it
 * started. setUp adds a venue and two befriended users, so every feed starts with a friendship
 * item. The tests cover paging by ten behind a load-more footer driven through onScroll, the
 * refresh menu item 255, row targets, video and audio in a row, what each feed holds, and the
 * empty feed.
 */
package com.lanvovo.friend;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.leavingclingle.Leave_Clinglewithouttap;
import com.lanvovo.venu.Venudetails;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest
{
	Backend backend;
	JSONObject ann, bob;
	Map<String, String> cafe;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		cafe = backend.state.add("venues", "name", "Cafe", "category", "Food", "address", "1 Main St");
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.befriend(ann, bob);
	}

	/** A feed as its tab starts it, once its first page shows. */
	static <T extends ListActivity> T open(Class<T> feed) throws Exception
	{
		// setup runs the activity through resume, which starts loading. The adapter is only set
		// once the first page arrives, hence the wait.
		T screen = Robolectric.buildActivity(feed).setup().get();
		waitFor(() -> screen.getListView().getAdapter() != null);
		return screen;
	}

	static View row(ListActivity feed, int i)
	{
		ListView list = feed.getListView();
		// getView with no convertView builds a fresh row each call. The returned view therefore
		// reflects the adapter's data at that moment and is not the row on screen.
		return list.getAdapter().getView(i, null, list);
	}

	static Intent click(Activity screen, View view) throws Exception
	{
		view.performClick();
		return Device.nextScreen(screen);
	}

	@Test
	public void friendsActivityPagesByTenAndItsRowsOpenWhatTheyShow() throws Exception
	{
		People.signIn(ann);
		for (int i = 1; i <= 4; i++)
			People.checkInSaying(cafe.get("id"), "Visit " + i, "Tip " + i);
		People.signIn(bob);
		FriendTopNew feed = open(FriendTopNew.class);
		ListView list = feed.getListView();
		// 4 check-ins, 4 tips, 3 badges (Newbie, VIP, Regular): ten and the "load more" footer
		assertEquals(11, list.getAdapter().getCount());
		View tip = row(feed, 0), checkin = row(feed, 1), badge = row(feed, 2);
		assertEquals("Ann Lee left a tip at Cafe Tip 4", text(tip, R.id.fr_photo_name) + " "
				+ text(tip, R.id.fr_type_flag) + " " + text(tip, R.id.fr_venu_name) + " " + text(tip, R.id.fr_tips));
		assertEquals("is at", text(checkin, R.id.fr_type_flag));
		assertEquals("was at", text(row(feed, 4), R.id.fr_type_flag));
		assertEquals("0", text(checkin, R.id.fr_comments_bt));

		// More pages load only after a touch scroll state, so that state is set first. onScroll
		// with first 9, visible 2 and total 11 reaches the footer and asks for page 2, whose one
		// remaining item brings the count to 12.
		feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		feed.onScroll(list, 9, 2, 11);
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Visit 1", text(row(feed, 10), R.id.fr_tips));
		feed.onScroll(list, 10, 2, 12); // page 3 is empty: the end
		// Page 3 comes back empty, so the footer is dropped, leaving the 11 items.
		waitFor(() -> list.getAdapter().getCount() == 11);
		shadowOf(feed).clickMenuItem(255); // Refresh: page 1 again, and paging goes on from there
		// After the refresh the count is 10. A further scroll to the end brings it to 11, which
		// shows paging has started again from page 1.
		waitFor(() -> list.getAdapter().getCount() == 10);
		feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		feed.onScroll(list, 8, 2, 10);
		waitFor(() -> list.getAdapter().getCount() == 11);

		assertEquals(ann.getString("LanvovoId"),
				click(feed, checkin.findViewById(R.id.fr_photo_name)).getStringExtra("new_clings_id"));
		Intent place = click(feed, checkin.findViewById(R.id.fr_venu_name));
		assertEquals(Venudetails.class.getName(), place.getComponent().getClassName());
		assertEquals(cafe.get("id"), place.getStringExtra("Id"));
		Intent badgeDetails = click(feed, badge.findViewById(R.id.badgeimage));
		assertEquals(DisplayBadgeDetails.class.getName(), badgeDetails.getComponent().getClassName());
		assertEquals("b3", badgeDetails.getStringExtra("badgeId"));
		Intent cling = click(feed, checkin.findViewById(R.id.fr_leavecling_bt));
		assertEquals(Leave_Clinglewithouttap.class.getName(), cling.getComponent().getClassName());
		assertEquals(ann.getString("LanvovoId"), cling.getStringExtra("usernameclingleid"));
		Intent comments = click(feed, checkin.findViewById(R.id.fr_comments_bt));
		assertEquals(Common_comments_friends.class.getName(), comments.getComponent().getClassName());
		assertEquals("Visit 4", comments.getStringExtra("message"));
		// Opening the comments finishes the feed. The thread's back button later starts
		// ActivityTab in its place.
		assertTrue(feed.isFinishing());
	}

	@Test
	public void aCheckinsVideoIsDownloadedForThePlayerAndItsAudioPlaysInTheRow() throws Exception
	{
		People.signIn(ann);
		People.checkInSaying(cafe.get("id"), "", "");
		Map<String, String> checkin = backend.state.find("checkins", "user", ann.getString("LanvovoId"));
		// Edits the backend's check-in row after the check-in is made, adding a stored video file
		// and an audio URL for the feed to read.
		checkin.put("video", backend.state.putFile("mp4", new byte[] { 1, 2, 3 }));
		checkin.put("audio", "http://api.example/app/api/files/voice.mp3");
		// Robolectric's media player needs info for a data source before it can prepare it. Here
		// the duration is 3000 ms and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(checkin.get("audio")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		People.signIn(bob);
		FriendTopNew feed = open(FriendTopNew.class);
		// Row 2 is the check-in, after the two badge rows.
		View row = row(feed, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.playvideo).getVisibility());
		Intent player = click(feed, row.findViewById(R.id.playvideo));
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		// The play button first shows "Downloading..". The wait below expects the message to
		// become a single space afterwards.
		row.findViewById(R.id.playbutton).performClick();
		assertEquals("Downloading..", text(row, R.id.child_msg));
		waitFor(() -> text(row, R.id.child_msg).equals(" "));
	}

	@Test
	public void meCheckinsAndNewsShowTheirOwnPart() throws Exception
	{
		People.signIn(ann);
		People.checkInSaying(cafe.get("id"), "Hello", "Nice place");
		People.signIn(bob);
		People.checkInSaying(cafe.get("id"), "Me too", "");

		ActivityYou me = open(ActivityYou.class);
		assertEquals(2, me.getListView().getAdapter().getCount()); // Bob's Newbie badge and check-in
		assertEquals("Me too", text(row(me, 1), R.id.fr_tips));

		// The check-ins feed lists both users' check-ins, newest first, and hides the cling button
		// on the viewer's own check-in.
		ActivityCheckin checkins = open(ActivityCheckin.class);
		assertEquals(2, checkins.getListView().getAdapter().getCount());
		assertEquals("Me too", text(row(checkins, 0), R.id.fr_tips));
		assertEquals(View.GONE, row(checkins, 0).findViewById(R.id.fr_leavecling_bt).getVisibility());
		assertEquals("Hello", text(row(checkins, 1), R.id.fr_tips));

		ActivityNews news = open(ActivityNews.class);
		// The friendship is the oldest news item, so it is the last row.
		View friends = row(news, news.getListView().getAdapter().getCount() - 1);
		assertEquals("Ann Lee is now friends with Bob Ray", text(friends, R.id.comment_txt));
		assertEquals(bob.getString("LanvovoId"),
				click(news, friends.findViewById(R.id.fr_profile_image_friend)).getStringExtra("new_clings_id"));
		assertEquals("Ann Lee is now the VIP of Cafe", text(row(news, 3), R.id.comment_txt));
	}

	@Test
	public void anEmptyFeedSaysSoAndItsRefreshOpensNoCheckins() throws Exception
	{
		// With nothing to show, the list is hidden and the nocheckin view shown. Refresh on the
		// empty feed starts NoCheckins instead of reloading.
		FriendTopNew feed = Robolectric.buildActivity(FriendTopNew.class).setup().get();
		waitFor(() -> feed.findViewById(R.id.nocheckin).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, feed.getListView().getVisibility());
		shadowOf(feed).clickMenuItem(255);
		assertEquals(NoCheckins.class.getName(), Device.nextScreen(feed).getComponent().getClassName());
	}

	@Test
	public void refreshAfterTheLastPageShowsWhatIsNew() throws Exception
	{
		ActivityNews feed = open(ActivityNews.class); // the friendship
		ListView list = feed.getListView();
		feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		feed.onScroll(list, 0, 1, 1); // the end: page 2 is empty
		// The test waits for the page-2 task to finish, so refresh is tested from the feed's end
		// state.
		waitFor(() -> feed.getMoreRecentActivity.getStatus() == AsyncTask.Status.FINISHED);
		People.signIn(ann);
		People.checkInSaying(cafe.get("id"), "", "");
		shadowOf(feed).clickMenuItem(255);
		// Refresh fetches page 1 again even after the end was reached. The count grows from 1 to
		// 4, and the newest item, the badge, is row 0.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Ann Lee earned the VIP badge at Cafe", text(row(feed, 0), R.id.comment_txt));
	}
}
