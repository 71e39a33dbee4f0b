/*
 * Drives the place-details screen under Robolectric against the local Backend server and checks
 * what it shows and which screens it leads to: friends who have been there, clings left there,
 * photos, the wishlist and the edit form. Before each test, setUp gives the backend fresh state
 * with two befriended users, one place found by the friend's check-in, and the first user signed
 * in. The helpers open the screen and use waitFor to wait for background loading. They follow each
 * screen change by reading the intent that Device.nextScreen reports and building that activity,
 * so screens are driven one hop at a time. Assertions read views, the backend's rows and its
 * record of HTTPS endpoints.
 */
package com.lanvovo.venu;

import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.findplace.SubCategorylist_ForVenuDetailsEdit;
import com.lanvovo.findplace.SubCategorylist_ForVenuDetailsEditFinal;
import com.lanvovo.findplace.checkin_editinfo;
import com.lanvovo.leavingclingle.ClingsLeftforvenu;
import com.lanvovo.leavingclingle.Leave_Clinglewithouttap;
import com.lanvovo.leavingclingle.Unlocked_details;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.profile.PhotosGrid;
import com.lanvovo.profile.StarterPage;
import com.lanvovo.profile.WishList;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VenudetailsTest
{
	/**
	 * Kept so tests can read and edit the server's rows (state) and check which endpoints were
	 * reached over HTTPS (secure).
	 */
	Backend backend;
	JSONObject ann, bob;
	/**
	 * The id of the place that checkInNew created, passed as the Id extra whenever the details
	 * screen is opened.
	 */
	String cafe;

	/** Bob, Ann's friend, found Cafe Blue by checking in there; Ann is signed in. */
	@Before
	public void setUp() throws Exception
	{
		// Backend.start listens only on first use, but every call resets the state and clears the
		// HTTPS endpoint set, so no test sees another test's data.
		backend = Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@example.com");
		bob = People.signUp("Bob", "Ray", "bob@example.com");
		People.befriend(ann, bob);
		// The friend is signed in at this point, so this check-in and its tip count as the
		// friend's. That gives one check-in, one tip and one friend visit before any test runs.
		cafe = People.checkInNew("Cafe Blue", "Coffee Shop", "1 Main St", "Try the cake");
		People.signIn(ann);
	}

	/** The place as a list, a feed, a badge or a check-in opens it. */
	static ActivityController<Venudetails> open(String id)
	{
		// Both extras are set, though the tests only vary Id. An Id that matches no place drives
		// the error path.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Venudetails.class).putExtra("Category", "Coffee Shop")
				.putExtra("Id", id);
		// setup() runs create, start and resume, so the screen has already begun loading when this
		// returns.
		return Robolectric.buildActivity(Venudetails.class, i).setup();
	}

	static Venudetails loaded(String id) throws Exception
	{
		Venudetails place = open(id).get();
		// The name view fills only after the place loads in the background, so a non-empty name
		// means the details have arrived.
		waitFor(() -> text(place, R.id.venu_name).length() > 0);
		return place;
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception
	{
		// The intent the screen just fired. Asserting its target class first makes a wrong hop
		// fail here rather than as a confusing view lookup later.
		Intent i = Device.nextScreen(from);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static View row(AdapterView<?> list, int position) throws Exception
	{
		// Waits until the adapter exists and holds more than position items; position 1 needs at
		// least 2.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		// A null convertView makes the adapter build a new, detached row rather than returning the
		// list's own child view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Activity screen, int id)
	{
		// Searches the whole window from the decor view, so dialogs' and headers' views can't be
		// missed the way they could from a sub-view.
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View view, int id)
	{
		return com.lanvovo.Screens.text(view, id);
	}

	@Test
	public void showsThePlaceAsTheStandInHoldsIt() throws Exception
	{
		// Check-ins: the friend's from setUp, this one, and the stranger's next, so 3 in total.
		// Only the friend counts under "Friends have been here (1)", because the stranger isn't a
		// friend and the viewer isn't counted.
		People.checkIn(cafe, "");
		People.signIn(People.signUp("Cy", "Fox", "cy@example.com"));
		People.checkIn(cafe, "");
		People.signIn(ann);

		Venudetails place = loaded(cafe);
		assertEquals("Cafe Blue", text(place, R.id.venu_name));
		assertEquals("Coffee Shop", text(place, R.id.categoryname));
		assertEquals("1 Main St", text(place, R.id.venu_address));
		assertEquals("3 check-ins here", text(place, R.id.statstrip));
		assertEquals("Tips (1)", text(place, R.id.tipcount));
		assertEquals("Friends have been here (1)", text(place, R.id.friendsbeenhere));
		assertEquals("Bob Ray", text(place, R.id.vip_photo_name));
		assertEquals("Add to wishlist", text(place, R.id.bookmark));
	}

	@Test
	public void anUnknownPlaceSaysSoAndCloses() throws Exception
	{
		// No place has this id, so loaded() would wait forever for a name. The test waits for the
		// screen to finish instead.
		Venudetails place = open("999").get();
		waitFor(place::isFinishing);
		assertEquals(place.getString(R.string.errorfetchingrecords), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsWhoHaveBeenHereOpenTheirProfiles() throws Exception
	{
		Venudetails place = loaded(cafe);
		place.findViewById(R.id.friendsbeenhere).performClick();
		ActivityController<DisplayAllFriends> friends = Robolectric.buildActivity(DisplayAllFriends.class,
				Device.nextScreen(place)).setup();
		// Row 0 is the friend, the only friend with a check-in here.
		row(friends.get().getListView(), 0).performClick();
		Intent profile = Device.nextScreen(friends.get());
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob.getString("LanvovoId"), profile.getStringExtra("new_clings_id"));
		// The profile intent also carries the place id.
		assertEquals(cafe, profile.getStringExtra("Id"));
		MyProfile shown = Robolectric.buildActivity(MyProfile.class, profile).setup().get();
		waitFor(() -> "Bob Ray".equals(text(shown, R.id.user_name)));
		shown.finish();

		// Back on the place: the list is there again though the first screen emptied its own when it closed.
		friends.pause().stop().destroy();
		place.findViewById(R.id.friendsbeenhere).performClick();
		assertEquals("Bob Ray", text(row(next(place, DisplayAllFriends.class).getListView(), 0), R.id.fr_photo_name));
	}

	@Test
	public void clingsAtThePlaceOpenTheCling() throws Exception
	{
		Venudetails place = loaded(cafe);
		// The signed-in user leaves the cling through the compose screen, so it is stored by the
		// real post endpoint.
		place.findViewById(R.id.leave_a_cling).performClick();
		Leave_Clinglewithouttap compose = next(place, Leave_Clinglewithouttap.class);
		((EditText) compose.findViewById(R.id.what)).setText("The cake is on me");
		compose.findViewById(R.id.postButton).performClick();
		waitFor(compose::isFinishing);

		// Switches to the friend so the cling is seen by someone other than its author.
		People.signIn(bob);
		place = loaded(cafe);
		place.findViewById(R.id.clinglshere).performClick();
		ClingsLeftforvenu clings = next(place, ClingsLeftforvenu.class);
		View cling = row(clings.getListView(), 0);
		assertEquals("Ann Lee", text(cling, R.id.byname));
		assertEquals("@ Cafe Blue", text(cling, R.id.atname));
		assertEquals("Clings at Cafe Blue", text(clings, R.id.listheader));
		assertTrue(backend.secure.contains("clings/getAllUserClingsForVenue.php"));
		cling.performClick();
		Intent details = Device.nextScreen(clings);
		assertEquals(Unlocked_details.class.getName(), details.getComponent().getClassName());
		// The clicked row maps to the first stored cling, the only one, by its server id.
		assertEquals(backend.state.rows("clings").get(0).get("id"), details.getStringExtra("ClingId"));
		clings.onBackPressed();
		// Pressing back fires an intent that carries the place id back to the details screen.
		assertEquals(cafe, Device.nextScreen(clings).getStringExtra("Id"));
	}

	@Test
	public void aClingForYouStaysLockedUntilYouCheckInThere() throws Exception
	{
		JSONObject cy = People.signUp("Cy", "Fox", "cy@example.com");
		// Two clings go straight to the endpoint: one for the friend and one for a third user. The
		// friend's list must then show 1, not 2.
		People.post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", cafe, "ToLanvovoId",
				bob.getString("LanvovoId"), "SecretText", "Look under the table", "Type", "");
		People.post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", cafe, "ToLanvovoId",
				cy.getString("LanvovoId"), "SecretText", "Not for Bob", "Type", "");
		// Backdates every check-in, including the friend's from setUp, so that when the list first
		// loads the recipient has no recent visit and the message stays hidden.
		for (Map<String, String> checkin : backend.state.rows("checkins"))
			checkin.put("date", "2000-01-01 10:00:00");
		People.signIn(bob);
		ListView list = next(loaded(cafe), ClingsListView.class, R.id.myclings).getListView();
		View cling = row(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cafe Blue", text(cling, R.id.fr_photo_name));
		assertEquals(View.GONE, cling.findViewById(R.id.cling_msg).getVisibility());
		assertTrue(backend.secure.contains("clings/getAllUserClingsForVenue.php"));

		// A fresh check-in by the friend; reloading then shows the message text.
		People.checkIn(cafe, "");
		cling = row(next(loaded(cafe), ClingsListView.class, R.id.myclings).getListView(), 0);
		assertEquals("Look under the table", text(cling, R.id.cling_msg));
	}

	/**
	 * Clicks the given view, then expects and builds the screen that the click opens.
	 */
	static <T extends Activity> T next(Activity from, Class<T> screen, int button) throws Exception
	{
		from.findViewById(button).performClick();
		return next(from, screen);
	}

	@Test
	public void photosOfThePlaceOneFullScreenAndReportingOne() throws Exception
	{
		// Two photos by the friend with different dates and empty flags, so the count reads
		// "Photos (2)" and either row can be flagged on its own.
		for (String day : new String[] { "2026-01-02 10:00:00", "2026-01-03 10:00:00" })
			backend.state.add("photos", "venue", cafe, "user", bob.getString("LanvovoId"), "checkin", "",
					"url", backend.state.putFile("png", new byte[] { 1 }), "date", day, "flags", "");
		Venudetails place = loaded(cafe);
		assertEquals("Photos (2)", text(place, R.id.photoscount));
		PhotosGrid grid = next(place, PhotosGrid.class, R.id.photoscount);
		// Grid position 1 is the second photo, so the full-screen view reads "2 of 2".
		row((AdapterView<?>) grid.findViewById(R.id.gridview), 1).performClick();
		assertEquals("Photos (2)", text(grid, R.id.photo_count));
		DisplayPhotos photo = next(grid, DisplayPhotos.class);
		assertEquals("2 of 2", text(photo, R.id.photo_position));
		assertTrue(text(photo, R.id.date).startsWith("added on "));

		photo.findViewById(R.id.report_img).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks whichever button is labelled "Yes", so the test doesn't depend on whether Yes is
		// the positive or the negative button.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
			if ("Yes".equals(ask.getButton(button).getText().toString()))
				ask.getButton(button).performClick();
		waitFor(() -> "You have reported successfully".equals(ShadowToast.getTextOfLatestToast()));
		// Only the second row, the photo reported from position 1, gets the reporter's id in
		// flags; the first row stays empty.
		Map<String, String> first = backend.state.rows("photos").get(0), second = backend.state.rows("photos").get(1);
		assertEquals("", first.get("flags"));
		assertEquals(ann.getString("LanvovoId"), second.get("flags"));
	}

	@Test
	public void theWishlistFollowsThePlace() throws Exception
	{
		Venudetails place = loaded(cafe);
		place.findViewById(R.id.bookmark).performClick();
		waitFor(() -> "Remove from wishlist".equals(text(place, R.id.bookmark)));
		// A freshly loaded screen shows the same label, so the bookmark is kept on the server, not
		// only in the view.
		assertEquals("Remove from wishlist", text(loaded(cafe), R.id.bookmark));
		WishList wishes = Robolectric.buildActivity(WishList.class).setup().get();
		View wish = row(wishes.getListView(), 0);
		assertEquals("Cafe Blue", text(wish, R.id.name));
		wish.performClick();
		assertEquals(cafe, Device.nextScreen(wishes).getStringExtra("Id"));

		place.findViewById(R.id.bookmark).performClick();
		waitFor(() -> "Add to wishlist".equals(text(place, R.id.bookmark)));
		// With the wishlist empty, a new WishList screen forwards straight to StarterPage with
		// "for" set to "W".
		wishes = Robolectric.buildActivity(WishList.class).setup().get();
		Intent empty = Device.nextScreen(wishes);
		assertEquals(StarterPage.class.getName(), empty.getComponent().getClassName());
		assertEquals("W", empty.getStringExtra("for"));
	}

	@Test
	public void editingThePlaceWithANewCategorySavesItAndThePlaceShowsIt() throws Exception
	{
		// The controller is kept so pause().resume() can later make the same screen reload after
		// the edit.
		ActivityController<Venudetails> opened = open(cafe);
		Venudetails place = opened.get();
		waitFor(() -> text(place, R.id.venu_name).length() > 0);
		checkin_editinfo form = next(place, checkin_editinfo.class, R.id.edit_info_normal);
		assertEquals("Cafe Blue", text(form, R.id.name));
		assertEquals("Coffee Shop", text(form, R.id.category));
		SubCategorylist_ForVenuDetailsEdit categories = next(form, SubCategorylist_ForVenuDetailsEdit.class, R.id.category);
		// Choosing a category closes the form. The subcategory screen then opens a new form with
		// the choice, which is why form is reassigned.
		assertTrue(form.isFinishing());
		row(categories.getListView(), 0).performClick();
		SubCategorylist_ForVenuDetailsEditFinal subcategories = next(categories, SubCategorylist_ForVenuDetailsEditFinal.class);
		assertEquals("Food", text(subcategories, R.id.top_list_name));
		// Row 0 of the subcategories under "Food" is skipped; row 1 is "Bakery".
		View bakery = row(subcategories.getListView(), 1);
		assertEquals("Bakery", text(bakery, R.id.list_name));
		bakery.performClick();
		form = next(subcategories, checkin_editinfo.class);
		assertEquals("Bakery", text(form, R.id.category));

		((EditText) form.findViewById(R.id.name)).setText("");
		form.findViewById(R.id.submit).performClick();
		waitFor(() -> "Please enter the place name".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());

		((EditText) form.findViewById(R.id.name)).setText("Cafe Bleu");
		form.findViewById(R.id.submit).performClick();
		waitFor(form::isFinishing);
		// Pausing and resuming makes the details screen fetch again, so it shows the saved name
		// and category.
		opened.pause().resume();
		waitFor(() -> "Cafe Bleu".equals(text(place, R.id.venu_name)));
		assertEquals("Bakery", text(place, R.id.categoryname));
	}
}
