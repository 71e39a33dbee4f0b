/*
 * Checks the tabbed home screen ActivityTab. The first test covers the four tabs, the label and
 * feed activity behind each one, and how the last chosen tab is saved under "tabname" in the
 * "twitprefss" preferences and restored by a new instance. The second test drives the header: the
 * unread-push count badge, the notification and add-friends buttons, and the last-check-in button.
 * That button toasts when the user has no friends; otherwise it starts DisplayNearByFriendsList
 * with a serialized list of the friends' last check-ins. Each test begins with a fresh backend and
 * device and two signed-up users.
 */
package com.lanvovo.friend;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TabHost;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.profile.Notifications;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest
{
	Backend backend;
	SharedPreferences prefs;
	JSONObject ann, bob;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		// This is the private preferences file the app itself writes, so the tests can seed the
		// chosen tab and read back both the tab and "noti_count" through it.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
	}

	@Test
	public void theFourTabsOpenTheFeedsAndTheLastOneUsedComesBack() throws Exception
	{
		People.befriend(ann, bob);
		prefs.edit().putString("tabname", "tid1").commit(); // as the start leaves it
		TabHost tabs = (TabHost) Robolectric.buildActivity(ActivityTab.class).setup().get()
				.findViewById(android.R.id.tabhost);
		assertEquals("tid1", tabs.getCurrentTabTag());
		String[] labels = { "Activities", "Me", "Check-ins", "News" };
		Class<?>[] feeds = { FriendTopNew.class, ActivityYou.class, ActivityCheckin.class, ActivityNews.class };
		// Tags run from tid1 to tid4 in the same order as the labels and feed classes, so index i
		// maps to tag "tid" + (i + 1).
		for (int i = 0; i < 4; i++)
		{
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag("tid" + (i + 1));
			assertEquals(labels[i], text(shadowOf(spec).getIndicatorAsView(), R.id.tabsText));
			assertEquals(feeds[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// Switching tabs must write the new tag straight to preferences. The second instance built
		// below reads it back to pick its opening tab.
		tabs.setCurrentTabByTag("tid4");
		assertEquals("tid4", prefs.getString("tabname", null));

		tabs = (TabHost) Robolectric.buildActivity(ActivityTab.class).setup().get().findViewById(android.R.id.tabhost);
		assertEquals("tid4", tabs.getCurrentTabTag());
		// The current tab's content intent is built directly into the news feed, so the row
		// checked is the one that tab opens.
		ActivityNews news = Robolectric.buildActivity(ActivityNews.class,
				shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()).setup().get();
		waitFor(() -> news.getListView().getAdapter() != null);
		// The friendship made at the start of the test is the only news item, so it sits at row 0.
		assertEquals("Ann Lee is now friends with Bob Ray", text(FeedsTest.row(news, 0), R.id.comment_txt));
	}

	@Test
	public void theHeaderCountsUnreadPushesAndOpensNotificationsFriendsAndTheirLastCheckins() throws Exception
	{
		People.signIn(bob);
		ActivityTab home = Robolectric.buildActivity(ActivityTab.class).setup().get();
		View count = home.findViewById(R.id.noti_icon);
		// With no unread pushes the badge is hidden. Each delivered push raises the count, so two
		// pushes show "2".
		assertEquals(View.GONE, count.getVisibility());
		PushManager.shared().deliver("Ann sent you a friend request");
		PushManager.shared().deliver("Ann left you a cling");
		waitFor(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("2", ((android.widget.TextView) count).getText().toString());

		// Opening notifications resets "noti_count" to 0 and hides the badge again.
		assertEquals(Notifications.class.getName(),
				FeedsTest.click(home, home.findViewById(R.id.notification)).getComponent().getClassName());
		assertEquals(0, prefs.getInt("noti_count", -1));
		assertEquals(View.GONE, count.getVisibility());
		assertEquals(Friendslistland.class.getName(),
				FeedsTest.click(home, home.findViewById(R.id.add_friends)).getComponent().getClassName());

		home.findViewById(R.id.lastcheckin).performClick();
		waitFor(() -> "You have no friends".equals(ShadowToast.getTextOfLatestToast()));

		People.befriend(bob, ann);
		Map<String, String> cafe = backend.state.add("venues", "name", "Cafe", "category", "Food");
		People.checkInSaying(cafe.get("id"), "", "");
		// Signing in again after the check-in makes the clicking user current, so the list holds
		// the friend's check-in at the venue.
		People.signIn(bob);
		Intent last = FeedsTest.click(home, home.findViewById(R.id.lastcheckin));
		assertEquals(DisplayNearByFriendsList.class.getName(), last.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<HashMap<String, String>> friends = (List<HashMap<String, String>>) last.getSerializableExtra("mylist");
		assertEquals("Ann Lee at Cafe", friends.get(0).get("Name") + " at " + friends.get(0).get("placename"));
		last = FeedsTest.click(home, home.findViewById(R.id.lastcheckin)); // a second time: still one friend
		assertEquals(1, ((List<?>) last.getSerializableExtra("mylist")).size());
	}
}
