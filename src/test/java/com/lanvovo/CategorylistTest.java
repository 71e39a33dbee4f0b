/*
 * Drives the Explore screens on a Robolectric device against a local backend, after a signed-in
 * user and a few places are set up. The tests follow a category to its nearby places and a place's
 * page, reach a sub-category through the extended category list, see which places trend by their
 * check-ins, and page through a category's places. Screens and Device supply the helpers that open
 * lists, read rows, tap and wait for the next started screen.
 */
package com.lanvovo;

import static com.lanvovo.Screens.list;
import static com.lanvovo.Screens.rows;
import static com.lanvovo.Screens.tap;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.lanvovo.venu.Venudetails;
import com.lanvovo.venu.Venulist;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Explore: the categories, their sub-categories, the places of one nearby, and trending places. */
@RunWith(RobolectricTestRunner.class)
public class CategorylistTest
{
	/**
	 * The id returned for the place at the device's own position, checked later against the "Id"
	 * extra of the place screen.
	 */
	String pizzaHut;

	@Before
	public void setUp() throws Exception
	{
		Backend.start();
		Device.setUp();
		Device.located();
		People.signIn(People.signUp("Ann", "Lee", "ann@x.example"));
		// Bread Co lies 0.02 degrees of latitude north of the device, about 2.22 km, and Far Pizza
		// is far from it; Bar One is in another category.
		pizzaHut = People.addPlace("Pizza Hut", "Pizza", "Food", Device.LAT, Device.LON);
		People.addPlace("Bread Co", "Bakery", "Food", Device.LAT + 0.02, Device.LON);
		People.addPlace("Far Pizza", "Pizza", "Food", 12.2958, 76.6394);
		People.addPlace("Bar One", "Bar", "Nightlife", Device.LAT, Device.LON);
	}

	Categorylist explore() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Categorylist.class).putExtra("fromhelper", false);
		return list(Categorylist.class, intent);
	}

	@Test
	public void exploreOpensACategorysNearbyPlacesAndThroughMoreItsSubCategories() throws Exception
	{
		Categorylist explore = explore();
		ListView categories = explore.getListView();
		// The first screen shows these rows in this order; row 1 is Food and row 4 is More
		// categories.
		assertEquals(Arrays.asList("Nearby", "Food", "Coffee Shops", "Nightlife", "More categories"),
				rows(categories, R.id.list_name));

		tap(categories, 1);
		Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
		Venulist food = list(Venulist.class, Device.nextScreen(explore));
		assertEquals("Food", text(food, R.id.listheader));
		assertEquals(Arrays.asList("Pizza Hut", "Bread Co"), rows(food.getListView(), R.id.first_row));
		// The place at the device's position shows as Nearby. The locale writes a comma for
		// decimals, so "2.22 km" checks the distance still uses a dot; Far Pizza is absent as too
		// far.
		assertEquals(Arrays.asList("Nearby", "2.22 km"), rows(food.getListView(), R.id.third_row));
		tap(food.getListView(), 0);
		Intent place = Device.nextScreen(food);
		assertEquals(Venudetails.class.getName(), place.getComponent().getClassName());
		assertEquals(pizzaHut, place.getStringExtra("Id"));

		// The first screen's activity stays reachable, so tapping row 4 now starts its next
		// screen.
		tap(categories, 4);
		Categorylist_formore more = list(Categorylist_formore.class, Device.nextScreen(explore));
		assertEquals(Arrays.asList("Nearby", "Food", "Coffee Shops", "Nightlife", "Shops", "Outdoors", "Arts & Entertainment"),
				rows(more.getListView(), R.id.list_name));
		tap(more.getListView(), 1);
		FinalCategorylist subs = list(FinalCategorylist.class, Device.nextScreen(more));
		assertEquals(Arrays.asList("Pizza", "Bakery"), rows(subs.getListView(), R.id.list_name));
		tap(subs.getListView(), 0);
		Venulist pizza = list(Venulist.class, Device.nextScreen(subs));
		assertEquals("Food-Pizza", text(pizza, R.id.listheader));
		assertEquals(Arrays.asList("Pizza Hut"), rows(pizza.getListView(), R.id.first_row));
	}

	@Test
	public void trendingListsThePlacesWithTheMostRecentCheckinsFirst() throws Exception
	{
		String bread = People.addPlace("Cafe Two", "Bakery", "Food", Device.LAT, Device.LON + 0.01);
		// Cafe Two gets two check-ins and Pizza Hut one; Bread Co, Bar One and Far Pizza get none
		// and are left out of the trending list.
		for (String place : new String[] { pizzaHut, bread, bread })
			People.post("http://api.example/app/api/v2.5/checkin/checkin.php", "VenueId", place);

		Categorylist explore = explore();
		explore.findViewById(R.id.trendspot).performClick();
		Venulist trending = list(Venulist.class, Device.nextScreen(explore));
		assertEquals("Trending places near you", text(trending, R.id.listheader));
		assertEquals(Arrays.asList("Cafe Two", "Pizza Hut"), rows(trending.getListView(), R.id.first_row));
	}

	@Test
	public void aCategoryPagesFifteenPlacesAtATimeUntilThereAreNoMore() throws Exception
	{
		// Slice 0 to 14 lie 0.001 to 0.015 degrees north, so by distance Pizza Hut comes first and
		// Slice 14 comes sixteenth.
		for (int i = 0; i < 15; i++)
			People.addPlace("Slice " + i, "Pizza", "Food", Device.LAT + 0.001 * (i + 1), Device.LON);
		Venulist pizza = list(Venulist.class, new Intent(RuntimeEnvironment.getApplication(), Venulist.class)
				.putExtra("MainCategory", "Food").putExtra("Category", "Food__Pizza").putExtra("title", "Food-Pizza"));
		ListView places = pizza.getListView();
		// The first page holds 15 of the 16 near Pizza places.
		assertEquals(15, rows(places, R.id.first_row).size());

		// Position 15 lies past the fifteen rows, so the tap reaches the footer and loads the next
		// page.
		tap(places, 15);
		waitFor(() -> rows(places, R.id.first_row).size() == 16);
		assertEquals("Slice 14", rows(places, R.id.first_row).get(15));
		// After the last page the footer tap finds nothing more: the footer goes and a toast says
		// so.
		tap(places, 16);
		waitFor(() -> places.getFooterViewsCount() == 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nomorelist), ShadowToast.getTextOfLatestToast());
	}
}
