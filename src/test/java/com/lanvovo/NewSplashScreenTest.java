/*
 * Checks where the splash screen sends the user and what it keeps on the way. routeWithAFix builds
 * the screen, feeds its location manager one fix and returns the class it starts. The tests vary
 * the saved account, the network and whether a fix arrives at all. The location lands in the lat
 * and long preferences, the signed-in route also sets the remembered tab, and without a network
 * only a dialog appears.
 */
package com.lanvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.lanvovo.friend.ActivityTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewSplashScreenTest
{
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		Backend.start();
		Device.setUp();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the class name of the screen the splash starts after one fix from Device.fix, so
	 * callers compare routes by name.
	 */
	String routeWithAFix() throws Exception
	{
		NewSplashScreen splash = Robolectric.buildActivity(NewSplashScreen.class).setup().get();
		LocationManager lm = (LocationManager) splash.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(Device.fix());
		return Device.nextScreen(splash).getComponent().getClassName();
	}

	@Test
	public void withoutAnAccountTheStartStoresTheLocationAndOpensTheLogin() throws Exception
	{
		assertEquals(NewLogin.class.getName(), routeWithAFix());
		// The location is stored as strings, so the expected values are built with String.valueOf
		// the same way.
		assertEquals(String.valueOf(Device.LAT), prefs.getString("lat", null));
		assertEquals(String.valueOf(Device.LON), prefs.getString("long", null));
	}

	@Test
	public void withAnAccountTheStartOpensTheHomeTabs() throws Exception
	{
		// A stored clingleid of 5 counts as signed in, which routes the start to the home tabs.
		prefs.edit().putString("clingleid", "5").commit();
		assertEquals(ActivityTab.class.getName(), routeWithAFix());
		// The route to the home tabs also selects the first tab by its name, tid1.
		assertEquals("tid1", prefs.getString("tabname", null));
	}

	@Test
	public void withoutANetworkTheStartShowsItsDialogAndOkCloses() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is how the missing connection is shown to the app.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NewSplashScreen splash = Robolectric.buildActivity(NewSplashScreen.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.setmessage), shadowOf(dialog).getMessage().toString());
		// Pressing the neutral button must finish the splash without opening another screen.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// waitFor drives the main looper, so a finish posted there is seen.
		Screens.waitFor(splash::isFinishing);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void withNoFixInTwoSecondsTheFallbackStoresTheLastKnownPlaceStartsTheServiceAndRoutes() throws Exception
	{
		NewSplashScreen splash = Robolectric.buildActivity(NewSplashScreen.class).setup().get();
		LocationManager lm = (LocationManager) splash.getSystemService(Context.LOCATION_SERVICE);
		// A copy of the usual fix with only the latitude moved to 13.5, so the stored value shows
		// it came from the last known place and not from a live fix.
		Location older = Device.fix();
		older.setLatitude(13.5);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);

		// No fix is simulated here, so the route below comes from the two-second fallback.
		assertEquals(NewLogin.class.getName(), Device.nextScreen(splash).getComponent().getClassName());
		assertEquals("13.5", prefs.getString("lat", null));
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(LoctionListenerService.class.getName(), service.getComponent().getClassName());

		// the service keeps the next fix it gets
		Robolectric.buildService(LoctionListenerService.class, service).create();
		shadowOf(lm).simulateLocation(Device.fix());
		Screens.waitFor(() -> String.valueOf(Device.LAT).equals(prefs.getString("lat", null)));
	}
}
