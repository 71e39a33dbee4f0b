package com.lanvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Test helpers: wait for background work to reach the screen, read a view's text, go from screen to screen. */
public final class Screens
{
	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("the screen did not show the expected state in time");
	}

	public static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Starts a screen with an intent as Android would, through onResume. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks a view and opens the screen that starts, which must be the one expected. */
	public static <T extends Activity> T click(Activity from, View view, Class<T> expected) throws Exception
	{
		view.performClick();
		Intent next = Device.nextScreen(from);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return open(expected, next);
	}

	/** Waits for a list or grid to fill, then reads a text of its first row. */
	public static String first(AdapterView<?> list, int id) throws Exception
	{
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return text(list.getAdapter().getView(0, null, list), id);
	}
}
