package com.lanvovo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

/** Test helpers: wait for background work to reach the screen, read a view's text. */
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
}
