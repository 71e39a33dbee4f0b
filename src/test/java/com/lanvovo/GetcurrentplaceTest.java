/*
 * Robolectric tests that walk the add-place flow screen by screen: NearbyVenuList or
 * SubCategorylist leads to Getcurrentplace, whose address comes from manuvalinput or pinonthemap,
 * and whose add button opens a check-in or a Venudetails page. Before each test the backend is
 * started, the device is set up with a location and a newly signed-up user is signed in. The tests
 * move between screens by opening the Intent each screen started and by feeding child results back
 * with receiveResult. Background work is awaited with waitFor on a visible change.
 */
package com.lanvovo;

import static com.lanvovo.Screens.list;
import static com.lanvovo.Screens.rows;
import static com.lanvovo.Screens.tap;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovo.findplace.SubCategorylist;
import com.lanvovo.findplace.manuvalinput;
import com.lanvovo.findplace.pinonthemap;
import com.lanvovo.venu.Common_venu_checkin;
import com.lanvovo.venu.NearbyVenuList;
import com.lanvovo.venu.Venudetails;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Add a place: a name, a category, the address typed (geocoded) or pinned, then the check-in or the place. */
@RunWith(RobolectricTestRunner.class)
public class GetcurrentplaceTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before each test: the backend, then the device and its location, then a new user
		// signed up and signed in.
		Backend.start();
		Device.setUp();
		Device.located();
		People.signIn(People.signUp("Ann", "Lee", "ann@x.example"));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		// setup() carries the activity through create, start and resume, so onCreate's work has
		// run when it returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Chooses "Enter the address" (0) or "Pin on the map" (1) for the address; returns the screen it opens. */
	static Intent addressFrom(Getcurrentplace place, int choice) throws Exception
	{
		// The item is checked in the latest alert dialog and then confirmed with that dialog's
		// positive button.
		place.findViewById(R.id.mapaddress).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returns the Intent the confirmation started, not a running activity; callers open it
		// themselves.
		return Device.nextScreen(place);
	}

	static void returnTo(Getcurrentplace place, Intent started, Activity from) throws Exception
	{
		// Hands the child's result code and result Intent back under the Intent it was started
		// with, then waits until place has set jplaceid.
		shadowOf(place).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		waitFor(() -> place.jplaceid != null);
	}

	static void tapMap(Activity screen)
	{
		// DOWN then UP at the same point (40, 30) with no MOVE is a tap, which the third test
		// contrasts with a drag.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			screen.findViewById(R.id.mapview).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 30, 0));
	}

	@Test
	public void aPlaceNotNearbyIsAddedWithATypedAddressAndCheckedInAt() throws Exception
	{
		// The search-only check-in entry; its flag is expected to reach the check-in Intent at the
		// end.
		NearbyVenuList nearby = open(NearbyVenuList.class, new Intent(RuntimeEnvironment.getApplication(), NearbyVenuList.class)
				.putExtra("from", "checkin").putExtra("fromcheckinsearchonly", true));
		Device.locate();
		// Waits for the list to be filled after the location arrives, and only then searches.
		waitFor(() -> nearby.getListView().getAdapter() != null);
		((EditText) nearby.findViewById(R.id.search)).setText("Joe's Pizza");
		nearby.findViewById(R.id.go).performClick();
		nearby.findViewById(R.id.addplace).performClick();
		Getcurrentplace add = open(Getcurrentplace.class, Device.nextScreen(nearby));
		// The searched text carries over as the new place's name.
		assertEquals("Joe's Pizza", text(add, R.id.placename));

		add.findViewById(R.id.categoryname).performClick();
		SubCategorylist categories = list(SubCategorylist.class, Device.nextScreen(add));
		// Six top categories in this order; tapping row 0, Food, opens a second SubCategorylist of
		// its subcategories.
		assertEquals(Arrays.asList("Food", "Coffee Shops", "Nightlife", "Shops", "Outdoors", "Arts & Entertainment"),
				rows(categories.getListView(), R.id.list_name));
		tap(categories.getListView(), 0);
		SubCategorylist food = list(SubCategorylist.class, Device.nextScreen(categories));
		assertEquals("Food", text(food, R.id.top_list_name));
		assertEquals(Arrays.asList("Pizza", "Bakery"), rows(food.getListView(), R.id.list_name));
		tap(food.getListView(), 0);
		Getcurrentplace place = open(Getcurrentplace.class, Device.nextScreen(food));
		// Choosing Pizza reopens Getcurrentplace with the name kept and the category set.
		assertEquals("Pizza", text(place, R.id.categoryname));

		Intent typing = addressFrom(place, 0);
		manuvalinput form = open(manuvalinput.class, typing);
		String[] typed = { "12 MG Road", "Mysuru", "Karnataka", "570001", "0821 555" };
		int[] fields = { R.id.address, R.id.cityname, R.id.state, R.id.postalcode, R.id.phoneno };
		for (int i = 0; i < fields.length; i++)
			((EditText) form.findViewById(fields[i])).setText(typed[i]);
		form.findViewById(R.id.backclick).performClick();
		assertFalse(form.isFinishing()); // the address is looked up away from the main thread
		waitFor(form::isFinishing);
		returnTo(place, typing, form);
		// The address line joins street, city and state with bare commas; postal code and phone
		// are not shown but are checked later on the place page.
		assertEquals("12 MG Road,Mysuru,Karnataka", text(place, R.id.mapaddress));

		place.findViewById(R.id.addevents).performClick();
		Intent checkin = Device.nextScreen(place);
		assertEquals(Common_venu_checkin.class.getName(), checkin.getComponent().getClassName());
		assertEquals("Joe's Pizza", checkin.getStringExtra("placename"));
		assertEquals("Pizza", checkin.getStringExtra("category"));
		// The check-in Intent joins the same parts with ", " and carries the coordinates the typed
		// address was looked up to.
		assertEquals("12 MG Road, Mysuru, Karnataka", checkin.getStringExtra("placeaddress"));
		assertEquals("12.2958", checkin.getStringExtra("lat"));
		assertEquals("76.6394", checkin.getStringExtra("lon"));
		assertTrue(checkin.getBooleanExtra("fromcheckinsearchonly", false));

		// Opening the new place by its placeid shows that it was stored; its edit screen gets the
		// typed postal code and phone.
		Venudetails page = open(Venudetails.class, new Intent(RuntimeEnvironment.getApplication(), Venudetails.class)
				.putExtra("Id", checkin.getStringExtra("placeid")));
		waitFor(() -> text(page, R.id.venu_name).length() > 0);
		page.findViewById(R.id.edit_info_normal).performClick();
		Intent edit = Device.nextScreen(page);
		assertEquals("570001", edit.getStringExtra("newzipcode"));
		assertEquals("0821 555", edit.getStringExtra("Phone"));
	}

	@Test
	public void aPlacePinnedOnTheMapUnderAWholeCategoryOpensItsPage() throws Exception
	{
		// Opened directly as the Coffee Shops subcategory screen, with the new place's name passed
		// as an extra.
		SubCategorylist coffee = list(SubCategorylist.class, new Intent(RuntimeEnvironment.getApplication(), SubCategorylist.class)
				.putExtra("subcategorystring", "2").putExtra("subcategoryname", "Coffee Shops")
				.putExtra("subcategoryimg", "http://api.example/app/api/graphics/category_images/Coffee_Shops.png")
				.putExtra("NewPlaceName", "Bean There"));
		// Tapping the header picks the whole category rather than one of its subcategories.
		coffee.findViewById(R.id.top_list_name).performClick();
		Getcurrentplace place = open(Getcurrentplace.class, Device.nextScreen(coffee));

		Intent pinning = addressFrom(place, 1);
		pinonthemap map = open(pinonthemap.class, pinning);
		tapMap(map);
		map.findViewById(R.id.touchpin).performClick();
		Intent pin = shadowOf(map).getResultIntent();
		// The tap moved the pin off the device's own latitude.
		assertNotEquals(String.valueOf(Device.LAT), pin.getStringExtra("pinLatitude"));
		returnTo(place, pinning, map);

		place.findViewById(R.id.addevents).performClick();
		Intent opened = Device.nextScreen(place);
		// On this path the add button opens the place page, not a check-in, and passes the
		// category name as an extra.
		assertEquals(Venudetails.class.getName(), opened.getComponent().getClassName());
		assertEquals("Coffee Shops", opened.getStringExtra("Category"));
		Venudetails page = open(Venudetails.class, opened);
		waitFor(() -> text(page, R.id.venu_name).equals("Bean There"));
		page.findViewById(R.id.checkin).performClick();
		Intent checkin = Device.nextScreen(page);
		// A check-in started from the page carries the pinned coordinates.
		assertEquals(pin.getStringExtra("pinLatitude"), checkin.getStringExtra("lat"));
		assertEquals(pin.getStringExtra("pinLongitude"), checkin.getStringExtra("lon"));
	}

	@Test
	public void theNameAndCategoryAreNeededAPlaceAddedTwiceIsRefusedAndTheMovedPinIsPosted() throws Exception
	{
		Getcurrentplace nameOnly = open(Getcurrentplace.class, new Intent(RuntimeEnvironment.getApplication(), Getcurrentplace.class)
				.putExtra("PlaceName", "Pizza Hut"));
		// With a name but no category, add shows the onlycategory message and the address button
		// shows the placename message.
		nameOnly.findViewById(R.id.addevents).performClick();
		assertEquals(nameOnly.getString(R.string.onlycategory), ShadowToast.getTextOfLatestToast());
		nameOnly.findViewById(R.id.mapaddress).performClick();
		assertEquals(nameOnly.getString(R.string.placename), ShadowToast.getTextOfLatestToast());

		// Stores Pizza Hut at the device position beforehand, so adding it again has to be
		// refused.
		People.addPlace("Pizza Hut", "Pizza", "Food", Device.LAT, Device.LON);
		Getcurrentplace place = open(Getcurrentplace.class, new Intent(RuntimeEnvironment.getApplication(), Getcurrentplace.class)
				.putExtra("subcategoryvalues", "Pizza").putExtra("Newsubcategory", "Food").putExtra("PlaceName", "Pizza Hut")
				.putExtra("fromnearbyvenulist", true));
		EditText name = (EditText) place.findViewById(R.id.placename);
		// A name of only a space counts as empty and gives the onlyplace message.
		name.setText(" ");
		place.findViewById(R.id.addevents).performClick();
		assertEquals(place.getString(R.string.onlyplace), ShadowToast.getTextOfLatestToast());
		name.setText("Pizza Hut");
		place.findViewById(R.id.addevents).performClick();
		// The refusal comes back from the backend asynchronously, as a toast naming the place.
		waitFor(() -> "Pizza Hut is already on Lanvovo".equals(ShadowToast.getTextOfLatestToast()));

		name.setText("Joe's Pizza");
		// resultLatitude is the pinned latitude that the add button posts.
		String centre = place.resultLatitude;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			place.findViewById(R.id.mapview).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 30, 0));
		assertEquals(centre, place.resultLatitude); // a drag pans the map and leaves the pin
		tapMap(place);
		place.findViewById(R.id.addevents).performClick();
		Intent checkin = Device.nextScreen(place);
		assertEquals("Joe's Pizza", checkin.getStringExtra("placename"));
		// After the tap, the posted latitude is the moved pin's, not the device's.
		assertEquals(place.resultLatitude, checkin.getStringExtra("lat"));
		assertNotEquals(String.valueOf(Device.LAT), checkin.getStringExtra("lat"));
	}
}
