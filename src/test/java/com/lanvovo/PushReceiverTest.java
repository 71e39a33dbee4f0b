/*
 * Checks that the device's push id reaches the app's preferences and, once a feed opens, the
 * signed-in user's backend row. It also checks that delivered pushes raise the count on the home
 * screen's notification button. The tab screen is opened on the tab named tid2, and its feed
 * activity is built from that tab's content intent. Later checks poll with waitFor, because their
 * effects are not in place when the triggering call returns.
 */
package com.lanvovo;

import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.lanvovo.friend.ActivityTab;
import com.lanvovo.friend.ActivityYou;
import com.urbanairship.push.PushManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest
{
	@Test
	public void theFeedsKeepThePushIdOnTheAccountAndAPushShowsOnTheHomeScreensCount() throws Exception
	{
		Backend backend = Backend.start();
		Device.setUp();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		String apid = PushManager.shared().getPreferences().getPushId();
		// The push id is already under Apid after setup, before anyone signs in.
		assertEquals(apid, prefs.getString("Apid", null));

		JSONObject ann = People.signUp("Ann", "Lee", "ann@mail.example");
		People.signIn(ann);
		// tid2 is written before the tab screen is built, so the screen opens on that tab.
		prefs.edit().putString("tabname", "tid2").commit();
		ActivityTab home = Robolectric.buildActivity(ActivityTab.class).setup().get();
		Intent feed = shadowOf(shadowOf((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(ActivityYou.class.getName(), feed.getComponent().getClassName());
		// Only after the feed is set up does the user's row come to hold the push id. The two
		// waits poll the backend for that row and for the secure log entry.
		Robolectric.buildActivity(ActivityYou.class, feed).setup();
		Map<String, String> user = backend.state.find("users", "id", ann.getString("LanvovoId"));
		waitFor(() -> apid.equals(user.get("apid")));
		waitFor(() -> backend.secure.contains("users/login.php")); // the stored password goes over TLS

		Button count = (Button) home.findViewById(R.id.noti_icon);
		// The count starts hidden with no pushes. Two deliveries must show 2 on the button and
		// store 2 under noti_count.
		assertEquals(View.GONE, count.getVisibility());
		PushManager.shared().deliver("Bob sent you a friend request");
		PushManager.shared().deliver("Bob left you a cling");
		waitFor(() -> count.getVisibility() == View.VISIBLE && "2".equals(count.getText().toString()));
		assertEquals(2, prefs.getInt("noti_count", 0));
	}
}
