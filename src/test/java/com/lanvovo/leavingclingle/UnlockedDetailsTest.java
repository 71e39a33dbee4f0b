/*
 * Tests the cling detail screen from both sides: the receiver reading it, having it marked read,
 * commenting and favouriting, and the sender inviting another friend or deleting it. setUp posts
 * one SoundCloud cling from Ann to Bob at Corner Cafe, at the stored device location, and keeps
 * its id for backend lookups. fromMyClings() opens the newest cling through the hub's My clings
 * list, as a user would, and reads row 0 so the detail has loaded before a test looks at it. The
 * detail list holds the cling in row 0 and its comments after it.
 */
package com.lanvovo.leavingclingle;

import static com.lanvovo.Screens.answer;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.row;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.friend.AddComments;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UnlockedDetailsTest
{
	Backend backend;
	JSONObject ann, bob;
	String cafe, clingId;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		Device.storeLocation();
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
		bob = People.signUp("Bob", "Ray", "bob@mail.example");
		People.befriend(bob, ann);
		cafe = People.place("Corner Cafe", Device.LAT, Device.LON);
		// The cling is posted directly so every test starts with it stored; the response's
		// "ClingId" is kept.
		clingId = People.post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", cafe, "ToLanvovoId",
				bob.getString("LanvovoId"), "SecretText", "Try the cake", "Type", "SoundCloud", "ClingFile",
				"http://api.soundcloud.com/tracks/1001/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID")
				.getJSONObject("response").getString("ClingId");
	}

	/** The signed-in user opens the newest of their clings from the Clings tab's "My clings". */
	static Unlocked_details fromMyClings() throws Exception
	{
		Leave_Lanvovo hub = Robolectric.buildActivity(Leave_Lanvovo.class).setup().get();
		hub.findViewById(R.id.myclings).performClick();
		ListActivity mine = open(Device.nextScreen(hub));
		row(mine.getListView(), 0).performClick();
		Unlocked_details details = open(Device.nextScreen(mine));
		// Reading row 0 before returning means callers find the cling header already in place.
		row(details.getListView(), 0);
		return details;
	}

	static View screen(Activity activity)
	{
		return activity.getWindow().getDecorView();
	}

	@Test
	public void theFriendReadsTheClingWithItsTrackAndCommentsOnIt() throws Exception
	{
		People.signIn(bob);
		Unlocked_details details = fromMyClings();
		ListView list = details.getListView();
		View header = row(list, 0);
		assertEquals("Try the cake", text(header, R.id.comments));
		assertEquals("Ann Lee", text(header, R.id.sender_name));
		assertEquals(View.VISIBLE, header.findViewById(R.id.audio_controls).getVisibility());
		assertEquals("Ann Lee", text(screen(details), R.id.sender));
		// The receiver sees themselves as "You", the sender by name.
		assertEquals("You", text(screen(details), R.id.reciver));
		assertEquals("Corner Cafe", text(screen(details), R.id.venu_name));
		Map<String, String> cling = backend.state.find("clings", "id", clingId);
		// Bob's opening marks the cling read in the background, hence the wait.
		waitFor(() -> bob.getString("LanvovoId").equals(cling.get("read")));

		details.findViewById(R.id.addcomments).performClick();
		Intent toAdd = Device.nextScreen(details);
		AddComments add = open(toAdd);
		((EditText) add.findViewById(R.id.comments)).setText("Lovely, thanks!");
		add.findViewById(R.id.addcomments).performClick();
		waitFor(add::isFinishing);
		// The comment screen finishes first and only then is its result handed back, after which
		// the new comment shows in row 1.
		answer(details, toAdd, add);
		View comment = row(list, 1);
		assertEquals("Bob Ray", text(comment, R.id.first_row));
		assertEquals("Lovely, thanks!", text(comment, R.id.second_row));
		// The comment notice goes to Ann, the sender.
		assertEquals(ann.getString("LanvovoId"), backend.state.find("notifications", "kind", "comment").get("user"));
	}

	@Test
	public void theFavouriteIsTheUsersOwnAndOnlyTheSenderInvites() throws Exception
	{
		People.signIn(bob);
		// A comment is added directly so the list has a second row to count.
		People.post("http://app-server.example/app/api/v2.5/clings/clingComments.php", "LanvovoId",
				bob.getString("LanvovoId"), "ClingId", clingId, "CommentText", "First!");
		Unlocked_details details = fromMyClings();
		ListView list = details.getListView();
		row(list, 1);

		// This button opens the popup holding invite, favourite and delete.
		details.findViewById(R.id.deletebutton).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.popup).getVisibility());
		// For Bob, the receiver, invite is drawn red and starts nothing when tapped.
		assertEquals(Color.RED, ((TextView) details.findViewById(R.id.invitefriendtxt)).getCurrentTextColor());
		details.findViewById(R.id.invitefriendtxt).performClick();
		assertNull(shadowOf(details).peekNextStartedActivity());

		Map<String, String> cling = backend.state.find("clings", "id", clingId);
		// Two clicks in turn: the first stores Bob's id as the favourite, the second clears it to
		// "".
		for (String marked : new String[] { bob.getString("LanvovoId"), "" })
		{
			// Each click replaces the adapter, so the wait compares against the one held before
			// the click.
			ListAdapter before = list.getAdapter();
			details.findViewById(R.id.favtxt).performClick();
			waitFor(() -> list.getAdapter() != before);
			assertEquals(marked, cling.get("favourite"));
			assertEquals(2, list.getAdapter().getCount()); // the cling and its one comment, once
		}
	}

	@Test
	public void theSenderInvitesAnotherFriend() throws Exception
	{
		JSONObject carl = People.signUp("Carl", "Fox", "carl@mail.example");
		People.befriend(carl, ann);
		Unlocked_details details = fromMyClings();
		assertEquals("Bob Ray", text(screen(details), R.id.reciver));

		details.findViewById(R.id.deletebutton).performClick();
		details.findViewById(R.id.invitefriendtxt).performClick();
		Intent toInvite = Device.nextScreen(details);
		RecentActiveFriendlist invite = open(toInvite);
		ListView friends = invite.getListView();
		View carlRow = row(friends, 2); // recently: Bob; all friends: Bob, Carl
		assertEquals("Carl Fox", text(carlRow, R.id.list_name));
		// Row 1, Bob under All Friends, has no add control because he already has the cling.
		assertEquals(View.GONE, friends.getAdapter().getView(1, null, friends).findViewById(R.id.add).getVisibility());
		carlRow.findViewById(R.id.add).performClick();
		invite.findViewById(R.id.done).performClick();
		waitFor(invite::isFinishing);
		answer(details, toInvite, invite);
		// With a second receiver the header shows "Friends" instead of one name.
		waitFor(() -> "Friends".equals(text(screen(details), R.id.reciver)));
		String told = null;
		// Carl may have other notices; only a "cling" one is taken, and its "about" must be this
		// cling.
		for (Map<String, String> note : backend.state.where("notifications", "user", carl.getString("LanvovoId")))
			if ("cling".equals(note.get("kind")))
				told = note.get("about");
		assertEquals(clingId, told);
	}

	@Test
	public void fromANotificationTheLatestCommentComesFirstAndADeletedClingClosesTheScreen() throws Exception
	{
		for (String text : new String[] { "First", "Second" })
			People.post("http://app-server.example/app/api/v2.5/clings/clingComments.php", "LanvovoId",
					bob.getString("LanvovoId"), "ClingId", clingId, "CommentText", text);
		// Opened as a notification would open it, with Bob's id as "LanvovoId", while Ann is still
		// signed in.
		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), Unlocked_details.class)
				.putExtra("LanvovoId", bob.getString("LanvovoId")).putExtra("ClingId", clingId).putExtra("fromnotification", "yes");
		Unlocked_details sender = Robolectric.buildActivity(Unlocked_details.class, fromNotification).setup().get();
		// Three rows: the cling and its two comments.
		row(sender.getListView(), 2);
		// "Second" sits at position 1, so opened this way the newer comment comes first.
		assertEquals("Second", text(sender.getListView().getAdapter().getView(1, null, null), R.id.second_row));

		People.signIn(bob);
		Unlocked_details details = fromMyClings();
		details.findViewById(R.id.deletebutton).performClick();
		details.findViewById(R.id.deltxt).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting needs this confirmation; without the click nothing is removed.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(details::isFinishing);
		// The screen reports RESULT_OK to its caller, and the cling row is gone from the backend.
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertTrue(backend.state.rows("clings").isEmpty());

		People.signIn(ann);
		// Reopening the same notification for the deleted cling shows a toast and closes the
		// screen.
		Unlocked_details gone = Robolectric.buildActivity(Unlocked_details.class, fromNotification).setup().get();
		waitFor(gone::isFinishing);
		assertEquals("Could not fetch the records. Please try again.", ShadowToast.getTextOfLatestToast());
	}
}
