/*
 * Holds helpers that screen tests share for moving through the app under Robolectric. Screens are
 * built through onResume with buildActivity, and background work is waited on by draining the main
 * looper in waitFor. List rows are made through the adapter's getView, and an intent one screen
 * starts is opened as the next screen. fetch reads a page over HTTP with an optional posted form.
 */
package com.lanvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Test helpers: wait for background work to reach the screen, read a view's text, go from screen to screen. */
public final class Screens
{
	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Idles the looper, checks the condition, then sleeps 20 ms between tries. The deadline is
		// wall-clock, so a condition that never holds costs ten seconds and fails the test, and a
		// condition that throws ends the wait at once.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("the screen did not show the expected state in time");
	}

	/** Starts a screen as its caller's intent does and waits until its list has rows (or footers). */
	public static <T extends ListActivity> T list(Class<T> screen, Intent intent) throws Exception
	{
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The list counts as ready once an adapter is set, even if that adapter has no rows yet.
		waitFor(() -> activity.getListView().getAdapter() != null);
		return activity;
	}

	/** The text of a view in each of a list's rows (footers left out). */
	public static List<String> rows(ListView list, int id)
	{
		List<String> texts = new ArrayList<String>();
		// Footers sit after the rows, so subtracting the footer count stops before them. For
		// example, 5 adapter items with 1 footer read positions 0 to 3.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	/** Taps a list's row (or footer) at a position. */
	public static void tap(ListView list, int position)
	{
		// Clicking a freshly made row view runs only a listener set on that view, not the list's
		// item listener.
		list.getAdapter().getView(position, null, list).performClick();
	}

	public static String text(View parent, int id)
	{
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view with that id is under the parent.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Types the text into a screen's field (an EditText), replacing what it held. */
	public static void type(Activity screen, int id, String text)
	{
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Starts the screen an intent names, with its extras, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception
	{
		// The class is looked up by the name in the intent's component, so the intent must name an
		// explicit component.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Hands the result a screen finished with to the screen that started it for a result. */
	public static void answer(Activity caller, Intent started, Activity done)
	{
		// The done screen's result code and result intent are delivered back as the answer to the
		// started intent.
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Waits for the list to hold at least that many rows (headers and footers included), then gives the row. */
	public static View row(ListView list, int position) throws Exception
	{
		// The count includes headers and footers, so position is an adapter index. For example,
		// position 2 waits for at least 3 items.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(Activity screen, int id)
	{
		// Searches from the window's decor view, so any view in the activity's layout is reached.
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
		// The test fails if the started screen is not the expected class, before anything is
		// built.
		Intent next = Device.nextScreen(from);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return open(expected, next);
	}

	/** A page as the web view loads it, after posting the form fields (a query string) when there are any. */
	public static String fetch(String url, String form) throws Exception
	{
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		if (form != null)
		{
			page.setDoOutput(true);
			// Writing to the output stream turns the request into a POST, while a null form leaves
			// it a GET.
			page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The content type must match exactly, including how the charset is written.
		assertEquals("text/html; charset=UTF-8", page.getContentType());
		// Reads the whole body and decodes it as UTF-8, as the header declares.
		return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Waits for a list or grid to fill, then reads a text of its first row. */
	public static String first(AdapterView<?> list, int id) throws Exception
	{
		// Waits for at least one item, then builds position 0 with no convert view.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return text(list.getAdapter().getView(0, null, list), id);
	}
}
