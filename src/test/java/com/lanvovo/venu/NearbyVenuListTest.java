/*
 * Robolectric tests of the nearby places screen. The first test lays out sixteen places on a line
 * north of the device plus one far away, opens the screen from the explore bar, delivers a
 * location fix, and checks distances, paging, search and the path to a check-in. The second test
 * covers a device with location turned off, and checks that a screen still waiting for a fix stops
 * listening once it is destroyed.
 */
package com.lanvovo.venu;

import static com.lanvovo.Screens.list;
import static com.lanvovo.Screens.rows;
import static com.lanvovo.Screens.tap;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvovo.Categorylist;
import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Nearby: the places around the device once its location is fixed, paged, leading on to a check-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyVenuListTest
{
	@Test
	public void theBottomBarsCheckinListsNearbyPlacesPagedAndLeadsToTheCheckin() throws Exception
	{
		Backend.start();
		Device.setUp(); // the first run: no place kept yet
		People.signIn(People.signUp("Ann", "Lee", "ann@x.example"));
		// Place 0 is on the device's own coordinates, so it is the "Nearby" row and the place the
		// check-in later targets.
		String first = People.addPlace("Place 0", "Pizza", "Food", Device.LAT, Device.LON);
		// Place i sits 0.001 × i degrees north, about 0.111 km per step: Place 1 shows as "0.11
		// km" and Place 14 as 14 × 0.1112 ≈ "1.56 km".
		for (int i = 1; i < 16; i++)
			People.addPlace("Place " + i, "Pizza", "Food", Device.LAT + 0.001 * i, Device.LON);
		// This place is expected in neither the paged list nor the "Place" search, whose results
		// come to 16 rows.
		People.addPlace("Far away", "Pizza", "Food", 12.2958, 76.6394);

		Categorylist explore = list(Categorylist.class, new Intent(RuntimeEnvironment.getApplication(), Categorylist.class));
		explore.findViewById(R.id.bottomcheckin).performClick();
		NearbyVenuList nearby = Robolectric.buildActivity(NearbyVenuList.class, Device.nextScreen(explore)).setup().get();
		// The location is delivered only after the screen is built, and the list fills once that
		// fix arrives.
		Device.locate();
		ListView places = nearby.getListView();
		waitFor(() -> places.getAdapter() != null);
		List<String> distances = rows(places, R.id.third_row);
		// The first page holds 15 rows, Places 0 to 14, so Place 15 waits for the next page.
		assertEquals(15, distances.size());
		assertEquals("Nearby", distances.get(0));
		assertEquals("0.11 km", distances.get(1));
		assertEquals("1.56 km", distances.get(14));

		// Position 15, right after the first page's rows, is the load-more row.
		tap(places, 15);
		waitFor(() -> rows(places, R.id.first_row).size() == 16);
		assertEquals("Place 15", rows(places, R.id.first_row).get(15));
		// Tapping load more again finds nothing left: the nomorelist toast shows and the footer
		// remains.
		tap(places, 16);
		waitFor(() -> places.getFooterViewsCount() == 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nomorelist), ShadowToast.getTextOfLatestToast());

		ListAdapter nearbyRows = places.getAdapter();
		((EditText) nearby.findViewById(R.id.search)).setText("Place");
		nearby.findViewById(R.id.go).performClick();
		// A search replaces the adapter, so the test waits for the adapter to change from the
		// nearby one.
		waitFor(() -> places.getAdapter() != nearbyRows);
		assertEquals(16, rows(places, R.id.first_row).size());
		assertEquals(1, places.getFooterViewsCount()); // the search's own footer, no "load more"

		tap(places, 0);
		Venudetails place = Robolectric.buildActivity(Venudetails.class, Device.nextScreen(nearby)).setup().get();
		waitFor(() -> text(place, R.id.venu_name).equals("Place 0"));
		place.findViewById(R.id.checkin).performClick();
		Intent checkin = Device.nextScreen(place);
		assertEquals(Common_venu_checkin.class.getName(), checkin.getComponent().getClassName());
		assertEquals(first, checkin.getStringExtra("placeid"));
		assertTrue(checkin.getBooleanExtra("fromvenue", false));
	}

	@Test
	public void withoutAFixOtherLoadsStillRunAndLeavingStopsListening() throws Exception
	{
		Backend.start();
		Device.setUp();
		People.signIn(People.signUp("Ann", "Lee", "ann@x.example"));
		People.addPlace("Place 0", "Pizza", "Food", Device.LAT, Device.LON);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With location off, the screen is expected to warn with a toast, and a search must still
		// list results.
		shadowOf(lm).setLocationEnabled(false);
		NearbyVenuList off = Robolectric.buildActivity(NearbyVenuList.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to determine your correct location"));
		((EditText) off.findViewById(R.id.search)).setText("Place");
		off.findViewById(R.id.go).performClick();
		waitFor(() -> rows(off.getListView(), R.id.first_row).size() == 1);

		shadowOf(lm).setLocationEnabled(true);
		ActivityController<NearbyVenuList> waiting = Robolectric.buildActivity(NearbyVenuList.class).setup();
		// A screen built with location on registers exactly one update listener while it waits for
		// a fix, and destroying it must remove that listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		waiting.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
