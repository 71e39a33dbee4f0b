/*
 * Robolectric tests of place search. setUp adds three places at set offsets north of the device's
 * coordinates, so the expected distances and their order follow from those offsets. One test
 * searches from the explore screen and opens a hit. The other runs a search with no hits and
 * checks that both the add-place and check-in offers carry the typed name.
 */
package com.lanvovo.venu;

import static com.lanvovo.Screens.list;
import static com.lanvovo.Screens.rows;
import static com.lanvovo.Screens.tap;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovo.Categorylist;
import com.lanvovo.Device;
import com.lanvovo.Getcurrentplace;
import com.lanvovo.People;
import com.lanvovo.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Search: places by name and "near" text, nearest first; no hit offers to add the place or check in there. */
@RunWith(RobolectricTestRunner.class)
public class CategorySearchListTest
{
	Backend backend;
	String corner;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		// Places below are laid out from Device.LAT and Device.LON, so their distances from the
		// device are known.
		Device.located();
		People.signIn(People.signUp("Ann", "Lee", "ann@x.example"));
		// 0.05 degrees of latitude is about 111.2 km × 0.05 ≈ 5.56 km, which is why its distance
		// is expected to match "5.5x Km".
		corner = People.addPlace("Pizza Corner", "Pizza", "Food", Device.LAT + 0.05, Device.LON);
		People.addPlace("Pizza Hut", "Pizza", "Food", Device.LAT, Device.LON);
		// 0.01 degrees is about 1.11 km; this place's name does not match "pizza", so it shows
		// only in the unfiltered nearby list.
		People.addPlace("Cafe Mocha", "Coffee Shop", "Coffee Shops", Device.LAT + 0.01, Device.LON);
	}

	@Test
	public void searchFromExploreListsTheMatchesNearestFirstAndOpensOne() throws Exception
	{
		Categorylist explore = list(Categorylist.class, new Intent(RuntimeEnvironment.getApplication(), Categorylist.class));
		((EditText) explore.findViewById(R.id.search)).setText("pizza");
		explore.findViewById(R.id.go).performClick();
		CategorySearchList search = list(CategorySearchList.class, Device.nextScreen(explore));

		ListView found = search.getListView();
		// Nearest first: Pizza Hut sits on the device's own coordinates, and Pizza Corner is about
		// 5.56 km away.
		assertEquals(Arrays.asList("Pizza Hut", "Pizza Corner"), rows(found, R.id.first_row));
		List<String> distances = rows(found, R.id.third_row);
		// A distance of zero is shown as "Nearby" rather than as a number.
		assertEquals("Nearby", distances.get(0));
		assertTrue(distances.get(1), distances.get(1).matches("5\\.5\\d Km"));
		// Row 1 is Pizza Corner, so the place screen must receive its id and category.
		tap(found, 1);
		Intent place = Device.nextScreen(search);
		assertEquals(Venudetails.class.getName(), place.getComponent().getClassName());
		assertEquals(corner, place.getStringExtra("Id"));
		assertEquals("Pizza", place.getStringExtra("Category"));
	}

	@Test
	public void findAPlaceWithNoHitOffersToAddItOrCheckInAtItByItsName() throws Exception
	{
		NearbySearchList search = list(NearbySearchList.class, new Intent(RuntimeEnvironment.getApplication(), NearbySearchList.class));
		// Without a search all three places are listed by distance: 0, about 1.11 km and about
		// 5.56 km.
		assertEquals(Arrays.asList("Pizza Hut", "Cafe Mocha", "Pizza Corner"), rows(search.getListView(), R.id.first_row));

		EditText name = (EditText) search.findViewById(R.id.search);
		name.setText("");
		search.findViewById(R.id.go).performClick();
		// An empty search text is refused with the entersearch toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.entersearch), ShadowToast.getTextOfLatestToast());

		name.setText("Joe's Diner");
		search.findViewById(R.id.go).performClick();
		waitFor(() -> rows(search.getListView(), R.id.first_row).isEmpty());
		assertTrue(backend.secure.contains("venue/venue_search.php"));
		// With no hit, adding the place starts Getcurrentplace with the typed name.
		search.findViewById(R.id.addplace).performClick();
		Intent add = Device.nextScreen(search);
		assertEquals(Getcurrentplace.class.getName(), add.getComponent().getClassName());
		assertEquals("Joe's Diner", add.getStringExtra("PlaceName"));

		search.findViewById(R.id.checkinhere).performClick();
		// Checking in at an unlisted place asks for confirmation; the positive button proceeds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent checkin = Device.nextScreen(search);
		assertEquals(Common_venu_checkin.class.getName(), checkin.getComponent().getClassName());
		assertEquals("Joe's Diner", checkin.getStringExtra("placename"));
		// An empty place id with isUseraddedPlace set marks a check-in at a place that does not
		// exist yet.
		assertEquals("", checkin.getStringExtra("placeid"));
		assertTrue(checkin.getBooleanExtra("isUseraddedPlace", false));
	}
}
