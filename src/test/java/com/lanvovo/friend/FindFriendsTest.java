/*
 * Checks the find-friends paths opened from the home screen's add-friends button: Facebook
 * friends, Twitter friends, search by name or email, and the phone address book. Each test starts
 * at Friendslistland, where findFriends signs the first user in. It builds the started screen with
 * open, which first asserts the target class, and waits with listed until rows beyond the headers
 * load. It then adds a person with add, which returns the toast, and friendship reads the status
 * of the matching friends row, "P" for a pending request. tearDown clears the Facebook test
 * account, which is set through a static call.
 */
package com.lanvovo.friend;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.facebook.Facebook;
import com.lanvovo.twitter.GetFriendfrom_twitter;
import com.lanvovo.twitter.TwitterSignIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest
{
	/**
	 * Base of the user endpoints. People.post calls it directly to link accounts to the second
	 * user before the screens are used.
	 */
	static final String API = "http://api.example/app/api/v2.5/users/";
	Backend backend;
	JSONObject ann, bob;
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

	@After
	public void tearDown()
	{
		Facebook.setTestAccount(null);
	}

	/** Friendslistland as the home screen's "Add friends" opens it, with Ann signed in. */
	Friendslistland findFriends() throws Exception
	{
		People.signIn(ann);
		ActivityTab home = Robolectric.buildActivity(ActivityTab.class).setup().get();
		home.findViewById(R.id.add_friends).performClick();
		return Robolectric.buildActivity(Friendslistland.class, Device.nextScreen(home)).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// Fails here with the name of the wrong screen, rather than later on a cast.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ListAdapter listed(Friendlist screen) throws Exception
	{
		ListView list = screen.getListView();
		// The search screen puts a header row in its list, so a list holding only headers still
		// counts as not loaded.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		return list.getAdapter();
	}

	/** Adds the person of a row with its button; answers the toast. */
	static String add(View row) throws Exception
	{
		// The reset makes the wait below see only the toast from this click, not one left over
		// from earlier.
		ShadowToast.reset();
		row.findViewById(R.id.addfriend).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	String friendship(JSONObject a, JSONObject b)
	{
		// Friends rows are directional, keyed by user id and friend id. Returns null when no row
		// matches that direction.
		for (Map<String, String> row : backend.state.rows("friends"))
			if (row.get("user").equals(a.optString("LanvovoId")) && row.get("friend").equals(b.optString("LanvovoId")))
				return row.get("status");
		return null;
	}

	@Test
	public void facebookSignInListsTheFacebookFriendsWhoUseTheAppToAdd() throws Exception
	{
		// Account 100 lists 200 and 300 as friends, and 200 lists 100. Only 200 is linked to an
		// app user, by the post below, so the list holds one person.
		backend.state.add("facebook", "fbid", "100", "friends", "200,300");
		backend.state.add("facebook", "fbid", "200", "friends", "100");
		People.signIn(bob);
		People.post(API + "getFacebookFriends.php", "SNId", "200", "SNAccessToken", "fb-200");
		// This is the account the Facebook sign-in returns. Its id 100 is saved as "clinglefbid".
		Facebook.setTestAccount("{\"id\":\"100\",\"name\":\"Ann Lee\"}");

		Friendslistland land = findFriends();
		land.findViewById(R.id.facebookfriends).performClick();
		Friendlist screen = open(Friendlist.class, Device.nextScreen(land));
		assertEquals("100", prefs.getString("clinglefbid", null));
		ListAdapter people = listed(screen);
		assertEquals(1, people.getCount());
		View row = people.getView(0, null, screen.getListView());
		assertEquals("Bob Day", text(row, R.id.list_name));
		assertEquals("Friend request sent", add(row));
		assertEquals("P", friendship(ann, bob));

		// the account is linked now: the next time no Facebook sign-in is needed
		Facebook.setTestAccount(null);
		// With the stored id removed and no test account, the assertion below shows the id is
		// restored without a Facebook sign-in.
		prefs.edit().remove("clinglefbid").commit();
		land.findViewById(R.id.fbicon).performClick();
		screen = open(Friendlist.class, Device.nextScreen(land));
		assertEquals("100", prefs.getString("clinglefbid", null));
		// The request sent earlier is still pending, so the button reads "Requested".
		assertEquals("Requested", text(listed(screen).getView(0, null, screen.getListView()), R.id.addfriend));
	}

	@Test
	public void twitterSignInListsTheTwitterFriendsAndWhichUseTheApp() throws Exception
	{
		// The first Twitter account follows the other two. Only the second is linked to an app
		// user, by the post below, so only that row gets an add button.
		backend.state.add("twitter", "id", "11", "screen_name", "annlee", "password", "tweet", "name", "Ann Lee",
				"friends", "bobday,cara");
		backend.state.add("twitter", "id", "12", "screen_name", "bobday", "password", "x", "name", "Bob Day");
		backend.state.add("twitter", "id", "13", "screen_name", "cara", "password", "x", "name", "Cara Moss");
		People.signIn(bob);
		People.post(API + "getTwitterFriends.php", "TwUserName", "bobday", "TwFriends", "");

		Friendslistland land = findFriends();
		land.findViewById(R.id.twitterfriends).performClick();
		Intent asked = Device.nextScreen(land);
		TwitterSignIn signIn = open(TwitterSignIn.class, asked);
		((EditText) signIn.findViewById(R.id.twituser)).setText("annlee");
		((EditText) signIn.findViewById(R.id.twitpass)).setText("tweet");
		signIn.findViewById(R.id.twitterlogin).performClick();
		// The sign-in screen sets RESULT_OK. The test passes it back to the find-friends screen
		// under the original request, which then starts GetFriendfrom_twitter.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		shadowOf(land).receiveResult(asked, Activity.RESULT_OK, null);

		GetFriendfrom_twitter screen = open(GetFriendfrom_twitter.class, Device.nextScreen(land));
		assertEquals("annlee", prefs.getString("clingletwitterusername", null));
		ListAdapter people = listed(screen);
		assertEquals(2, people.getCount());
		View bobRow = people.getView(0, null, screen.getListView());
		View caraRow = people.getView(1, null, screen.getListView());
		assertEquals("Bob Day", text(bobRow, R.id.list_name));
		assertEquals("Cara Moss", text(caraRow, R.id.list_name));
		// The unlinked account is listed without an add button.
		assertEquals(View.GONE, caraRow.findViewById(R.id.addfriend).getVisibility());
		assertEquals("Friend request sent", add(bobRow));
		assertEquals("P", friendship(ann, bob));
	}

	@Test
	public void aWrongTwitterPasswordIsRefused() throws Exception
	{
		backend.state.add("twitter", "id", "11", "screen_name", "annlee", "password", "tweet", "friends", "");
		Friendslistland land = findFriends();
		land.findViewById(R.id.twitter).performClick();
		Intent asked = Device.nextScreen(land);
		// Credentials are written straight to preferences and the result is returned without the
		// sign-in screen. The wrong password produces the toast, no screen is started, and
		// "lanvovoTwitterFlag" stays false.
		prefs.edit().putString("gowalausername", "annlee").putString("gowalapassword", "wrong").commit();
		shadowOf(land).receiveResult(asked, Activity.RESULT_OK, null);
		waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(land).getNextStartedActivity());
		assertEquals(false, prefs.getBoolean("lanvovoTwitterFlag", false));
	}

	@Test
	public void searchFindsPeopleByNameOrEmailAndSaysWhenNobodyMatches() throws Exception
	{
		Friendslistland land = findFriends();
		land.findViewById(R.id.find_friendfriends).performClick();
		SearchFriend screen = open(SearchFriend.class, Device.nextScreen(land));
		View header = screen.getListView().getAdapter().getView(0, null, screen.getListView());
		EditText search = (EditText) header.findViewById(R.id.search);

		// A query that matches no one toasts and lists no one.
		search.setText("zzz");
		header.findViewById(R.id.go).performClick();
		waitFor(() -> "No user found.".equals(ShadowToast.getTextOfLatestToast()));

		// Matching ignores case and accepts part of an email. The count of 2 is the search header
		// plus the one match, so the match is at index 1.
		search.setText("BOB@mail");
		header.findViewById(R.id.go).performClick();
		ListAdapter people = listed(screen);
		assertEquals(2, people.getCount());
		View row = people.getView(1, null, screen.getListView());
		assertEquals("Bob Day", text(row, R.id.list_name));
		assertEquals("Friend request sent", add(row));
		assertEquals("P", friendship(ann, bob));
	}

	@Test
	public void theAddressBookFindsTheContactsWhoUseTheApp() throws Exception
	{
		JSONObject cara = People.signUp("Cara", "Moss", "cara@mail.example");
		People.befriend(cara, ann);
		// One contact's email differs only in case from the stored one, and one has no account.
		// Two rows result, and the contact who is already a friend shows "Friends" in place of the
		// add button.
		Device.contacts("bob@mail.example", "Cara@Mail.example", "dan@nowhere.example");

		Friendslistland land = findFriends();
		land.findViewById(R.id.address_book).performClick();
		ContactsFriends screen = open(ContactsFriends.class, Device.nextScreen(land));
		ListAdapter people = listed(screen);
		assertEquals(2, people.getCount());
		View bobRow = people.getView(0, null, screen.getListView());
		View caraRow = people.getView(1, null, screen.getListView());
		assertEquals("Bob Day", text(bobRow, R.id.list_name));
		assertEquals("Cara Moss", text(caraRow, R.id.list_name));
		assertEquals("Friends", text(caraRow, R.id.addfriend));
		assertEquals("Friend request sent", add(bobRow));
		assertEquals("P", friendship(ann, bob));
	}
}
