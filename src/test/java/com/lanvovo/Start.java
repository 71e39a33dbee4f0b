/*
 * Runs the app end to end as one Robolectric test: it starts the backend and the simulated device,
 * builds the splash screen, then builds whichever activity the splash screen started and prints
 * the visible text of that activity's view tree. Backend.start and Device.setUp are called before
 * any activity is built, so the first screen already sees a running backend and a prepared device.
 */
package com.lanvovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

import backend.Backend;

/**
 * Starts the program: the backend stand-in, a device with a location, a camcorder profile and a
 * network (the host's part), then NewSplashScreen; prints the screen it reaches and what it shows.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Backend.start();
		Device.setUp();
		Activity screen = Robolectric.buildActivity(NewSplashScreen.class).setup().get();
		// Device.nextScreen gives the intent the splash screen launched. Its class name is loaded
		// by reflection, so the test never names the target screen, and asSubclass throws at once
		// if that class is not an Activity.
		Intent next = Device.nextScreen(screen);
		Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen: " + reached.getClass().getName());
		print(reached.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first in child order. It prints every shown TextView with
	 * non-empty text, indented by two spaces; buttons print as well, because Button is a TextView.
	 */
	public static void print(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
