package com.lanvovo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.lanvovo.friend.ActivityTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals(String.valueOf(Device.LAT), prefs.getString("lat", null));
		assertEquals(String.valueOf(Device.LON), prefs.getString("long", null));
	}

	@Test
	public void withAnAccountTheStartOpensTheHomeTabs() throws Exception
	{
		prefs.edit().putString("clingleid", "5").commit();
		assertEquals(ActivityTab.class.getName(), routeWithAFix());
		assertEquals("tid1", prefs.getString("tabname", null));
	}
}
