/*
 * Covers sending a gift with a cling: the merchant list by category, the paid and free gift
 * screens, the friend picker, the order endpoint's own checks, and the receiver's store finder.
 * Screens are chained by hand: a click records an intent, Device.nextScreen takes it, open builds
 * the next activity, and receiveResult hands a child's result back to its parent. tap() keeps each
 * merchant screen's intent as its decor-view tag, so a test can later answer that same request.
 * Backend state is read directly to check the orders, quota and clings that the screens caused.
 */
package com.lanvovo.leavingclingle;

import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.webview.WebViewForAUrl;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest
{
	/**
	 * The order endpoint, posted to directly to place orders without the screens; each reply
	 * carries "success" as "Y" or "N" under "response".
	 */
	static final String ORDER = "https://api.example/app/api/v2.5/Giftango/SubmitOrderiStash.php";
	Backend backend;
	JSONObject ann, bob;

	@Before
	public void setUp() throws Exception
	{
		// The backend is kept so tests can read orders, quota, clings and venues straight from its
		// state.
		backend = Backend.start();
		Device.setUp();
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
		bob = People.signUp("Bob", "Ray", "bob@mail.example");
		People.befriend(bob, ann);
	}

	/** The Clings tab's "Add a gift": the merchants by category. */
	GifterThumbnails gifts() throws Exception
	{
		Leave_Lanvovo clings = open(Leave_Lanvovo.class, null);
		clings.findViewById(R.id.leavegift).performClick();
		GifterThumbnails gifts = open(GifterThumbnails.class, Device.nextScreen(clings));
		// The merchants arrive after the screen opens, so this waits for the list to get an
		// adapter before any row is read.
		waitFor(() -> ((ListView) gifts.findViewById(R.id.lsComposer)).getAdapter() != null);
		return gifts;
	}

	static View row(ListView list, int position)
	{
		// Builds the row straight from the adapter with no recycled view, so it works whether or
		// not the list has laid out that position.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a merchant; returns the denomination screen it opens (its intent in the tag). */
	static <T extends Activity> T tap(GifterThumbnails gifts, int position, Class<T> type) throws Exception
	{
		row(gifts.findViewById(R.id.lsComposer), position).performClick();
		Intent intent = Device.nextScreen(gifts);
		// Fails at once if a merchant opens the other kind of denomination screen, free or paid.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = open(type, intent);
		// The intent is kept on the screen so the result can later be given back to
		// GifterThumbnails against this same request.
		screen.getWindow().getDecorView().setTag(intent);
		return screen;
	}

	/** Chooses the first friend the gift's friend picker offers. */
	static void pickFriend(Activity screen) throws Exception
	{
		screen.findViewById(R.id.friendname).performClick();
		Intent pick = Device.nextScreen(screen);
		GiftRecentActiveFriendlist picker = open(GiftRecentActiveFriendlist.class, pick);
		waitFor(() -> picker.getListView().getAdapter() != null);
		// Clicks the row's add control rather than the row; that is what sets the picker's result
		// intent.
		row(picker.getListView(), 0).findViewById(R.id.add).performClick();
		// Robolectric does not carry a child's result back by itself, so the picker's result is
		// delivered against the same request intent.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void theMerchantsShowByCategoryWithTheirPictures() throws Exception
	{
		ListView list = gifts().findViewById(R.id.lsComposer);
		// Four rows for four merchants: a category heading is part of a merchant's row, not a row
		// of its own.
		assertEquals(4, list.getAdapter().getCount());
		View first = row(list, 0), second = row(list, 1), third = row(list, 2);
		assertEquals("Coffee & Treats", text(first, R.id.header));
		assertEquals("Bean There Coffee", text(first, R.id.lName));
		assertEquals("$10", text(first, R.id.lYear));
		// The second merchant shares the first one's category, so its heading is hidden; the third
		// starts a new category.
		assertEquals(View.GONE, second.findViewById(R.id.header).getVisibility());
		assertEquals("Books & Music", text(third, R.id.header));
		waitFor(() -> ((ImageView) first.findViewById(R.id.images)).getDrawable() != null);

		// The grid is opened directly with only the receiver's id.
		GiftGrid grid = open(GiftGrid.class, new Intent().putExtra("clingleid", bob.getString("LanvovoId")));
		AdapterView<?> cells = grid.findViewById(R.id.gridview);
		waitFor(() -> cells.getAdapter() != null);
		assertEquals(4, cells.getAdapter().getCount());
		View cell = cells.getAdapter().getView(2, null, cells);
		assertEquals("$20", text(cell, R.id.badgename));
		// Pictures load after the cell is built, hence the wait for a drawable.
		waitFor(() -> ((ImageView) cell.findViewById(R.id.image1)).getDrawable() != null);
	}

	@Test
	public void aPaidCardShowsItsAmountsDisclaimerAndSampleAndStopsAtPaying() throws Exception
	{
		Gift_denomination card = tap(gifts(), 2, Gift_denomination.class);
		// The card's details arrive after the screen opens; until then the card stays hidden.
		waitFor(() -> card.findViewById(R.id.giftcard).getVisibility() == View.VISIBLE);
		Spinner amounts = card.findViewById(R.id.gridview);
		assertEquals(3, amounts.getAdapter().getCount());
		assertEquals("$100", amounts.getAdapter().getItem(2));
		assertTrue(text(card, R.id.summary).contains("Redeemable in store and online."));
		// Selecting index 1 of the three amounts shows "$50" in the amount field once the change
		// is handled.
		amounts.setSelection(1);
		waitFor(() -> text(card, R.id.amount).equals("$50"));

		card.findViewById(R.id.samplegiftcard).performClick();
		Intent sample = Device.nextScreen(card);
		// The sample page is the merchant's page with its SolutionId and Page=sample.
		assertTrue(sample.getStringExtra("url").endsWith("giftPage.php?SolutionId=S201&Page=sample"));
		open(WebViewForAUrl.class, sample);

		card.findViewById(R.id.proceedtopay).performClick();
		// Paying with no friend chosen stops at an alert.
		assertEquals("Please select a friend", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pickFriend(card);
		assertEquals("Bob Ray", text(card, R.id.sender));
		card.findViewById(R.id.proceedtopay).performClick();
		// Paying swaps the form for the wait view; the test goes no further, so no order row
		// exists and the screen stays open.
		assertEquals(View.VISIBLE, card.findViewById(R.id.zooz_wait_container).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.gift_denomination_container).getVisibility());
		assertTrue(backend.state.rows("orders").isEmpty());
		assertTrue(!card.isFinishing());
	}

	@Test
	public void aFreeGiftIsOrderedForTheFriendPickedAndTravelsWithTheCling() throws Exception
	{
		GifterThumbnails gifts = gifts();
		Free_Gift_denomination free = tap(gifts, 0, Free_Gift_denomination.class);
		waitFor(() -> free.findViewById(R.id.proceedtopay).getVisibility() == View.VISIBLE);
		// The free gift starts from 3 clings left; one order takes the stored quota to 2, as
		// checked below.
		assertEquals("Clings Left: 3", text(free, R.id.clinglefttxt));
		pickFriend(free);
		free.findViewById(R.id.proceedtopay).performClick();
		// The free screen finishes by itself once the order is placed, so the backend already
		// holds it after this wait.
		waitFor(free::isFinishing);

		Intent gift = shadowOf(free).getResultIntent();
		// The result carries the new order's id, by which the stored order is found.
		Map<String, String> order = backend.state.find("orders", "id", gift.getStringExtra("GiftOrderID"));
		assertEquals(bob.getString("LanvovoId"), order.get("receiver"));
		assertEquals(bob.getString("LanvovoId"), gift.getStringExtra("giftclingleid"));
		assertEquals("2", backend.state.find("quota", "user", ann.getString("LanvovoId")).get("left"));

		// The tag set by tap() is the request the merchant list started the free screen with;
		// given the gift, the list moves on to the cling form.
		shadowOf(gifts).receiveResult((Intent) free.getWindow().getDecorView().getTag(), Activity.RESULT_OK, gift);
		Leave_Clinglewithouttap cling = open(Leave_Clinglewithouttap.class, Device.nextScreen(gifts));
		assertEquals("$10", text(cling, R.id.amount));
		cling.findViewById(R.id.wherebutton).performClick();
		// The venue is made only now, just before the place picker's answer is faked with its id
		// and name.
		Map<String, String> place = backend.state.add("venues", "name", "Bean There Coffee", "lat", "12.97", "lon", "77.59");
		shadowOf(cling).receiveResult(Device.nextScreen(cling), Activity.RESULT_OK,
				new Intent().putExtra("Id", place.get("id")).putExtra("Name", "Bean There Coffee"));
		((EditText) cling.findViewById(R.id.what)).setText("Coffee is on me");
		cling.findViewById(R.id.postButton).performClick();
		waitFor(cling::isFinishing);
		Map<String, String> left = backend.state.find("clings", "text", "Coffee is on me");
		// The posted cling keeps the gift's order id and the friend picked on the free screen.
		assertEquals(order.get("id"), left.get("gift"));
		assertEquals(bob.getString("LanvovoId"), left.get("receiver"));

		// Bob, at the place, opens the cling from his clings and sees the gift.
		People.signIn(bob);
		People.checkIn(place.get("id"), "");
		// The intent carries the sender's id and the cling id, the same extras a notification
		// uses.
		Unlocked_details opened = open(Unlocked_details.class, new Intent(RuntimeEnvironment.getApplication(),
				Unlocked_details.class).putExtra("LanvovoId", ann.getString("LanvovoId")).putExtra("ClingId", left.get("id")));
		waitFor(() -> "$10".equals(text(opened, R.id.amount)));
		assertEquals("Bean There Coffee", text(opened, R.id.giftbyname));
	}

	@Test
	public void theReceiverFindsTheStoresNearbyAndTheVendorsPage() throws Exception
	{
		// The order is placed directly; its "GiftOrderID" then finds the stored order, whose
		// merchant the store finder takes as "solutionid".
		String giftId = People.post(ORDER, "SolutionId", "S101", "Quantity", "1", "ToLanvovoId",
				bob.getString("LanvovoId"), "Price", "10").getJSONObject("response").getString("GiftOrderID");
		// Of the three venues only this first one is expected in the list: the second has the same
		// merchant name but lies in another city, the third has another name.
		backend.state.add("venues", "name", "Bean There Coffee, MG Road", "address", "1 MG Road", "city", "Bangalore",
				"phone", "080 123", "lat", "12.98", "lon", "77.60");
		backend.state.add("venues", "name", "Bean There Coffee", "city", "Mysore", "lat", "12.30", "lon", "76.64");
		backend.state.add("venues", "name", "Corner Cafe", "lat", "12.97", "lon", "77.59");
		People.signIn(bob);
		// The device position is written to these preferences before the store finder opens, since
		// the distance it shows is measured from there.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit()
				.putString("lat", String.valueOf(Device.LAT)).putString("long", String.valueOf(Device.LON)).commit();

		String page = "http://api.example/app/api/v2.5/Giftango/giftPage.php?SolutionId=S101";
		NearbyGiftVenderList stores = open(NearbyGiftVenderList.class, new Intent()
				.putExtra("solutionid", backend.state.find("orders", "id", giftId).get("merchant")).putExtra("weburl", page));
		waitFor(() -> stores.getListView().getAdapter() != null);
		assertEquals(1, stores.getListView().getAdapter().getCount());
		View store = row(stores.getListView(), 0);
		assertEquals("Bean There Coffee, MG Road", text(store, R.id.first_row));
		// Only the unit is checked, because the number depends on Device.LAT and LON.
		assertTrue(text(store, R.id.third_row).endsWith(" Km"));

		stores.findViewById(R.id.takeme).performClick();
		Intent vendor = Device.nextScreen(stores);
		// "Take me" opens the page passed in as "weburl", unchanged.
		assertEquals(page, vendor.getStringExtra("url"));
		open(WebViewForAUrl.class, vendor);
	}

	@Test
	public void theQuotaEndsFreeGiftsAndOrdersGoOnlyToFriendsForTheCardsAmounts() throws Exception
	{
		String to = bob.getString("LanvovoId");
		// Refused: "999" is not a friend of the sender.
		assertEquals("N", People.post(ORDER, "SolutionId", "S101", "Quantity", "1", "ToLanvovoId", "999", "Price", "10")
				.getJSONObject("response").getString("success"));
		// Refused: 7 is not one of the card's amounts.
		assertEquals("N", People.post(ORDER, "SolutionId", "S101", "Quantity", "1", "ToLanvovoId", to, "Price", "7")
				.getJSONObject("response").getString("success"));
		// Refused: 20 is not among this card's amounts.
		assertEquals("N", People.post(ORDER, "SolutionId", "S201", "Quantity", "1", "ToLanvovoId", to, "Price", "20")
				.getJSONObject("response").getString("success"));
		// Three free orders use up the quota of 3, so the fourth is refused and only those three
		// orders are stored.
		for (int i = 0; i < 3; i++)
			assertEquals("Y", People.post(ORDER, "SolutionId", "S301", "Quantity", "1", "ToLanvovoId", to, "Price", "10")
					.getJSONObject("response").getString("success"));
		assertEquals("N", People.post(ORDER, "SolutionId", "S301", "Quantity", "1", "ToLanvovoId", to, "Price", "10")
				.getJSONObject("response").getString("success"));
		assertEquals(3, backend.state.rows("orders").size());

		Free_Gift_denomination free = tap(gifts(), 3, Free_Gift_denomination.class);
		// The quota arrives after the screen opens, so the wait is for any text at all.
		waitFor(() -> text(free, R.id.clinglefttxt).length() > 0);
		assertEquals("Clings Left: 0", text(free, R.id.clinglefttxt));
		assertEquals("*You have no free gifts left", text(free, R.id.summary));
		// With no gifts left the pay button is hidden and the summary says why.
		assertEquals(View.GONE, free.findViewById(R.id.proceedtopay).getVisibility());
	}

	@Test
	public void thePickerOffersRecentClingPartnersFirstThenAllFriends() throws Exception
	{
		JSONObject cy = People.signUp("Cy", "Abe", "cy@mail.example");
		People.befriend(cy, ann);
		People.signIn(bob);
		Map<String, String> place = backend.state.add("venues", "name", "Park", "lat", "12.97", "lon", "77.59");
		// Bob leaves Ann a cling, which makes him a recent partner of Ann's; Cy, only a friend,
		// has none.
		People.post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", place.get("id"), "ToLanvovoId",
				ann.getString("LanvovoId"), "SecretText", "Hi", "Type", "", "ClingFile", "", "GiftOrderID", "");
		People.signIn(ann);

		GiftRecentActiveFriendlist picker = open(GiftRecentActiveFriendlist.class, null);
		ListView list = picker.getListView();
		waitFor(() -> list.getAdapter() != null);
		// Three rows for two friends: Bob appears under "Recently Interacted" and again under "All
		// Friends", and Cy's row carries no heading.
		assertEquals(3, list.getAdapter().getCount());
		String[][] rows = new String[3][];
		for (int i = 0; i < 3; i++)
		{
			View row = row(list, i);
			// A heading is read only when visible; hidden ones are recorded as "" so every row
			// compares the same way.
			rows[i] = new String[] { text(row, R.id.list_name), row.findViewById(R.id.head_txt).getVisibility() == View.VISIBLE
					? text(row, R.id.head_txt) : "" };
		}
		assertEquals(Arrays.asList("Bob Ray", "Recently Interacted", "Bob Ray", "All Friends", "Cy Abe", ""),
				Arrays.asList(rows[0][0], rows[0][1], rows[1][0], rows[1][1], rows[2][0], rows[2][1]));
	}
}
