/*
 * Tests leaving a cling from the Leave_Lanvovo form and from Leave_Clinglewithouttap, then checks
 * the clings, notifications and files the backend stored. Each picker (place, friend, audio
 * source, track) is its own activity. tap or audio launches it, Screens.open builds it, the test
 * makes a choice, and Screens.answer hands the choice back to the screen that asked, after which
 * the form shows it. setUp stores the device location, makes Bob befriend Ann and adds Corner Cafe
 * at that spot.
 */
package com.lanvovo.leavingclingle;

import static com.lanvovo.Screens.answer;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.row;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.audio.Audio_RecordingActivity;
import com.lanvovo.youandme.CommonClingsYouandMe;

import java.io.File;
import java.nio.file.Files;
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
public class LeaveClingTest
{
	Backend backend;
	JSONObject ann, bob;
	String cafe;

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
	}

	/** Starts the screen the button opens for a result; returns the started intent. */
	static Intent tap(Activity screen, int button) throws Exception
	{
		screen.findViewById(button).performClick();
		return Device.nextScreen(screen);
	}

	/**
	 * Opens the audio-or-video dialog and picks an item. In these tests 0 leads to the recorder
	 * and 1 to the track search.
	 */
	static Intent audio(Leave_Lanvovo leave, int choice) throws Exception
	{
		leave.findViewById(R.id.addaudio_or_video).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return Device.nextScreen(leave);
	}

	/**
	 * Types the cling text, posts, and waits for the success toast before callers read backend
	 * rows.
	 */
	static void post(Leave_Lanvovo leave, String text) throws Exception
	{
		((EditText) leave.findViewById(R.id.what)).setText(text);
		leave.findViewById(R.id.postButton).performClick();
		waitFor(() -> "Your cling has been left.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aClingForAFriendWithASoundCloudTrackReachesTheFriendAndTheSentClings() throws Exception
	{
		Leave_Lanvovo leave = Robolectric.buildActivity(Leave_Lanvovo.class).setup().get();
		View form = leave.getWindow().getDecorView();

		Intent toPlaces = tap(leave, R.id.wherebutton);
		NearbyLeaveClingVenuList places = open(toPlaces);
		row(places.getListView(), 1).performClick(); // row 0 is "All places"
		answer(leave, toPlaces, places);
		assertEquals("Corner Cafe", text(form, R.id.where));

		Intent toFriends = tap(leave, R.id.whobutton);
		GetFriendlistforCling friends = open(toFriends);
		// Row 1 of the friends list is chosen, and the form then names Bob Ray.
		row(friends.getListView(), 1).performClick();
		answer(leave, toFriends, friends);
		assertEquals("Bob Ray", text(form, R.id.who));

		Intent toCloud = audio(leave, 1);
		Geturlfromsoundcloud cloud = open(toCloud);
		((EditText) cloud.findViewById(R.id.search)).setText("rain");
		cloud.findViewById(R.id.go).performClick();
		ListView tracks = cloud.getListView();
		assertEquals("Morning Rain", text(row(tracks, 1), R.id.first_row));
		assertEquals(2, tracks.getAdapter().getCount());
		// Row 0 is chosen; the form later names it Rain on the Window.
		tracks.getAdapter().getView(0, null, tracks).performClick();
		Intent toTrack = Device.nextScreen(cloud);
		SoundCloudViewTrack track = open(toTrack);
		track.findViewById(R.id.usethis).performClick();
		// The track screen answers the search screen first, then the search screen answers the
		// form, the reverse of the order they opened in.
		answer(cloud, toTrack, track);
		answer(leave, toCloud, cloud);
		assertEquals("Rain on the Window", text(form, R.id.audio_name));

		post(leave, "Try the cake");
		Map<String, String> cling = backend.state.rows("clings").get(0);
		assertEquals("SoundCloud", cling.get("type"));
		assertEquals("http://api.soundcloud.com/tracks/1001/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID", cling.get("file"));
		// The notification is found by the cling's id. It must go to Bob, and its text must name
		// the sender and the place.
		Map<String, String> told = backend.state.find("notifications", "about", cling.get("id"));
		assertEquals(bob.getString("LanvovoId"), told.get("user"));
		assertEquals("Ann Lee left you a cling at Corner Cafe", told.get("text"));
		// Posting clears the text field.
		assertEquals("", text(form, R.id.what));

		// the sender's sent clings, as MyProfile opens them
		CommonClingsYouandMe sent = Robolectric.buildActivity(CommonClingsYouandMe.class, new Intent(
				RuntimeEnvironment.getApplication(), CommonClingsYouandMe.class).putExtra("Profile", "Profile")).setup().get();
		View first = row(sent.getListView(), 0);
		assertEquals("@ Corner Cafe", text(first, R.id.atname));
		// In the sender's own list, the sender is named as You.
		assertEquals("You", text(first, R.id.byname));
	}

	@Test
	public void aRecordedAudioIsUploadedAndTheClingCarriesItsUrl() throws Exception
	{
		// a place chosen on the way back from adding it (Commmon_clinglepoint starts the tab with it)
		Leave_Lanvovo leave = Robolectric.buildActivity(Leave_Lanvovo.class, new Intent().putExtra("Category", "Food")
				.putExtra("Id", cafe).putExtra("Name", "Corner Cafe")).setup().get();
		Intent toRecorder = audio(leave, 0);
		Audio_RecordingActivity recorder = open(toRecorder);
		recorder.findViewById(R.id.record).performClick();
		// the microphone's part: what the device's recorder writes
		File file = new File(Environment.getExternalStorageDirectory(), "clingleaudio.mp3");
		file.getParentFile().mkdirs();
		// The bytes are only compared with what the backend stored.
		byte[] sound = { 35, 33, 65, 77, 82, 10, 1, 2, 3 };
		Files.write(file.toPath(), sound);
		// The second press on record comes after the file exists; usethis then returns the
		// recording.
		recorder.findViewById(R.id.record).performClick();
		recorder.findViewById(R.id.usethis).performClick();
		answer(leave, toRecorder, recorder);
		assertEquals("Recorded audio", text(leave.getWindow().getDecorView(), R.id.audio_name));

		post(leave, "Listen");
		Map<String, String> cling = backend.state.rows("clings").get(0);
		assertEquals("Audio", cling.get("type"));
		// No friend was chosen, so the receiver is empty.
		assertEquals("", cling.get("receiver"));
		String url = cling.get("file");
		// The upload is stored under the url's last path segment and must equal the written bytes
		// exactly.
		assertArrayEquals(sound, backend.state.file(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test
	public void fromAFriendsCheckInTheClingIsForThatFriendThere() throws Exception
	{
		// The intent carries the place, its source and a friend's id, so the cling needs no
		// choices on screen.
		Intent fromRow = new Intent(RuntimeEnvironment.getApplication(), Leave_Clinglewithouttap.class)
				.putExtra("category", "Food").putExtra("placename", "Corner Cafe").putExtra("source", "lanvovo")
				.putExtra("placeid", cafe).putExtra("usernameclingleid", bob.getString("LanvovoId")).putExtra("fromwhere", "venuedetail");
		Leave_Clinglewithouttap leave = Robolectric.buildActivity(Leave_Clinglewithouttap.class, fromRow).setup().get();
		assertEquals("Corner Cafe", text(leave.getWindow().getDecorView(), R.id.where));
		post(leave, "See you here");
		// This screen finishes itself after the cling is posted.
		assertTrue(leave.isFinishing());
		Map<String, String> cling = backend.state.rows("clings").get(0);
		assertEquals(cafe, cling.get("venue"));
		assertEquals(bob.getString("LanvovoId"), cling.get("receiver"));
	}

	@Test
	public void aClingNeedsAPlaceAndTextAndThePlaceSearchShowsWhatItFinds() throws Exception
	{
		// Corner Shop lies two degrees away, so the search finds it, which the cafe-only list
		// below shows.
		People.place("Corner Shop", Device.LAT + 2, Device.LON);
		Leave_Lanvovo leave = Robolectric.buildActivity(Leave_Lanvovo.class).setup().get();
		((EditText) leave.findViewById(R.id.what)).setText("Hello");
		leave.findViewById(R.id.postButton).performClick();
		// With no place chosen, the refusal toast is there at once, without waiting.
		assertEquals("Please enter or choose a place", ShadowToast.getTextOfLatestToast());

		Intent toPlaces = tap(leave, R.id.wherebutton);
		NearbyLeaveClingVenuList places = open(toPlaces);
		ListView list = places.getListView();
		// The ternary gives a count of 0, failing the check, if row 1 never appears.
		assertEquals(3, row(list, 1) != null ? list.getAdapter().getCount() : 0); // all places, the cafe, the search footer
		((EditText) places.findViewById(R.id.search)).setText("nowhere");
		places.findViewById(R.id.go).performClick();
		waitFor(() -> "No results found".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) places.findViewById(R.id.search)).setText("corner");
		places.findViewById(R.id.go).performClick();
		row(list, 2); // both places, nearest first, then the search footer
		assertEquals("Corner Shop", text(list.getAdapter().getView(1, null, list), R.id.second_row));
		assertEquals(2, ShadowToast.shownToastCount()); // the place refusal and the empty search only
		// Eight more Corner places plus the shop and the cafe make ten matches, one full page.
		for (int i = 0; i < 8; i++)
			People.place("Corner " + i, Device.LAT + 3, Device.LON);
		places.findViewById(R.id.go).performClick();
		row(list, 10); // ten places, then the search footer: no "load more" after a search
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(0, null, list).performClick();
		answer(leave, toPlaces, places);

		((EditText) leave.findViewById(R.id.what)).setText("  ");
		leave.findViewById(R.id.postButton).performClick();
		assertEquals("Please write something in your cling.", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.state.rows("clings").isEmpty());
	}
}
