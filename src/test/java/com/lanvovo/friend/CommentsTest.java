/*
 * Tests the comment thread opened from a feed row's comments button, and the compose screen it
 * leads to, for a friend's check-in and for the user's own. setUp seeds one venue, two befriended
 * users and a check-in saying Great coffee, and sets DataHolder's activity page to 0. The static
 * helpers are shared: thread builds the comment screen from the intent a row's button starts, and
 * compose types into the compose screen, presses add and waits for a toast. Results reach the
 * thread through receiveResult, because each activity is built separately.
 */
package com.lanvovo.friend;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovo.DataHolder;
import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest
{
	Backend backend;
	JSONObject ann, bob;
	Map<String, String> cafe;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		new DataHolder().setActivityPage(0);
		cafe = backend.state.add("venues", "name", "Cafe", "category", "Food", "address", "1 Main St");
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.befriend(bob, ann);
		People.checkInSaying(cafe.get("id"), "Great coffee", "");
	}

	/** The comments a feed row opens; with none yet they open the compose screen at once. */
	static Common_comments_friends thread(ListActivity feed, int row) throws Exception
	{
		// FeedsTest's helpers find the row's comments button and return the intent its click
		// starts.
		Intent open = FeedsTest.click(feed, FeedsTest.row(feed, row).findViewById(R.id.fr_comments_bt));
		return Robolectric.buildActivity(Common_comments_friends.class, open).setup().get();
	}

	/**
	 * Builds the compose screen from the intent the thread started, types the text and presses
	 * add.
	 */
	static AddComments compose(Activity thread, Intent add, String text) throws Exception
	{
		AddComments compose = Robolectric.buildActivity(AddComments.class, add).setup().get();
		((EditText) compose.findViewById(R.id.comments)).setText(text);
		compose.findViewById(R.id.addcomments).performClick();
		// Any toast ends the wait, success or failure alike, so callers check its text themselves.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return compose;
	}

	@Test
	public void aCommentOnAFriendsCheckinShowsInItsThreadAndOnTheFeedRowBackHome() throws Exception
	{
		People.signIn(bob);
		Common_comments_friends thread = thread(FeedsTest.open(FriendTopNew.class), 2); // after 2 badges
		ListView list = thread.getListView();
		waitFor(() -> list.getAdapter() != null);
		View header = thread.getWindow().getDecorView();
		assertEquals("Ann Lee", text(header, R.id.photo_name));
		assertEquals("Great coffee", text(header, R.id.venu_add));
		// The photo button is hidden on a friend's check-in. The last test shows it visible on the
		// user's own.
		assertEquals(View.GONE, thread.findViewById(R.id.add_image).getVisibility());
		// The thread launched the compose screen itself on opening. That intent is kept so the
		// result can be passed back against it.
		Intent add = Device.nextScreen(thread);
		AddComments compose = compose(thread, add, "Enjoy!");
		assertEquals("Posted Success", ShadowToast.getTextOfLatestToast());
		assertTrue(compose.isFinishing());
		// Robolectric matches a result to its request by the intent that was started, so the same
		// add intent is passed with the compose screen's result.
		shadowOf(thread).receiveResult(add, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 2); // the photo header and the comment
		View comment = list.getAdapter().getView(1, null, list);
		// Row 1 is Bob's comment, rendered as his name and the text.
		assertEquals("Bob Ray: Enjoy!", text(comment, R.id.fr_photo_name) + ": " + text(comment, R.id.fr_comments));

		// Back from a thread that is the task's root goes home to the tab screen.
		thread.onBackPressed();
		Intent home = Device.nextScreen(thread);
		assertEquals(ActivityTab.class.getName(), home.getComponent().getClassName());
		// The comment count is read from a newly opened feed, so it reflects what the backend now
		// holds.
		assertEquals("1", text(FeedsTest.row(FeedsTest.open(FriendTopNew.class), 2), R.id.fr_comments_bt));
	}

	@Test
	public void anEmptyCommentIsRefusedAndBackFromAThreadOpenedElsewhereStaysThere() throws Exception
	{
		People.signIn(bob);
		Common_comments_friends thread = thread(FeedsTest.open(FriendTopNew.class), 2);
		AddComments compose = compose(thread, Device.nextScreen(thread), "  ");
		assertEquals("Posted Failed", ShadowToast.getTextOfLatestToast());
		// The blank comment leaves the compose screen open and stores no comments row.
		assertTrue(!compose.isFinishing());
		assertEquals(0, backend.state.rows("comments").size());

		shadowOf(thread).setIsTaskRoot(false); // opened from Notifications, which is still there
		thread.onBackPressed();
		// With another activity beneath the thread, back starts no new screen.
		assertNull(shadowOf(thread).getNextStartedActivity());
	}

	@Test
	public void aPhotoFromTheLibraryJoinsTheThreadOfTheUsersOwnCheckin() throws Exception
	{
		// External storage is reported as mounted for the photo flow below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		People.signIn(ann);
		// Ann signs in and opens her own feed, where row 2 is her check-in.
		Common_comments_friends thread = thread(FeedsTest.open(ActivityYou.class), 2);
		Device.nextScreen(thread); // the compose screen, left alone
		assertEquals(View.VISIBLE, thread.findViewById(R.id.add_image).getVisibility());
		thread.findViewById(R.id.add_image).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("From Library", dialog.getItems()[0]);
		// Item 0, From Library, starts a pick intent that the test answers itself.
		dialog.clickOnItem(0);
		Intent pick = Device.nextScreen(thread);
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File picture = new File(thread.getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			// A real 400x300 JPEG is written to the cache so the app has a file to read and scale.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri chosen = Uri.parse("content://gallery.example/images/7");
		// The content resolver answers the chosen uri with a cursor whose every column is the
		// file's path, so the app resolves the uri to the written picture.
		shadowOf(thread.getContentResolver()).setCursor(chosen, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return picture.getPath(); }
			public void close() { }
		});
		shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		waitFor(() -> "Uploading Success".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.secure.contains("checkin/addPhoto.php")); // the access token goes over TLS
		String url = backend.state.rows("photos").get(0).get("url");
		// The backend keeps the upload under the last path segment of the photo row's url.
		byte[] kept = backend.state.file(url.substring(url.lastIndexOf('/') + 1)); // the picture, made smaller
		Bitmap shown = BitmapFactory.decodeByteArray(kept, 0, kept.length);
		// Each side is halved: 400x300 becomes 200x150.
		assertEquals("200x150", shown.getWidth() + "x" + shown.getHeight());

		ActivityYou me = FeedsTest.open(ActivityYou.class);
		// The new photo is now the newest row of Ann's feed.
		assertEquals("left a photo at", text(FeedsTest.row(me, 0), R.id.fr_type_flag));
		Common_comments_friends again = thread(me, 3); // the check-in, after the photo and 2 badges
		ListView list = again.getListView();
		waitFor(() -> list.getAdapter() != null);
		// In the reopened thread, row 1 now shows its image view.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.comments_images).getVisibility());
	}
}
