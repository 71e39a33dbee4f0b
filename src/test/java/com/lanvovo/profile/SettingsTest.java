/*
 * Robolectric tests of the settings screen's links and of profile editing. setUp signs up and
 * signs in one user and keeps her id, which appears in the per-user page URLs. page() clicks a
 * settings row, checks that it opens the web view screen, and returns the URL that screen was
 * given. The tests check profile edits reaching the profile, the settings web pages and their
 * saved forms, the tour, and the market link.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.click;
import static com.lanvovo.Screens.fetch;
import static com.lanvovo.Screens.open;
import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanvovo.Device;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.StarterHelpScreen;
import com.lanvovo.webview.WebViewForAUrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Base of every settings page URL; the per-user pages append the user's id as a query
	 * parameter.
	 */
	static final String SITE = "http://www.app-site.example/Android/";
	Backend backend;
	String ann;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		JSONObject user = People.signUp("Ann", "Lee", "ann@example.com");
		People.signIn(user);
		ann = user.getString("LanvovoId");
	}

	static String page(ProfileSetting settings, int row) throws Exception
	{
		settings.findViewById(row).performClick();
		Intent next = Device.nextScreen(settings);
		assertEquals(WebViewForAUrl.class.getName(), next.getComponent().getClassName());
		return next.getExtras().getString("url");
	}

	@Test
	public void editedProfileShowsOnTheProfile() throws Exception
	{
		ActivityController<MyProfile> controller = Robolectric.buildActivity(MyProfile.class, new Intent()).setup();
		MyProfile own = controller.get();
		waitFor(() -> text(own, R.id.user_name).equals("Ann Lee"));
		ProfileSetting settings = click(own, own.findViewById(R.id.edit), ProfileSetting.class);
		EditProfile edit = click(settings, settings.findViewById(R.id.profileinfo), EditProfile.class);
		EditText first = (EditText) edit.findViewById(R.id.firstname);
		waitFor(() -> first.getText().toString().equals("Ann"));

		// A first name of a single space counts as empty and must be refused with the emptyfirst
		// toast.
		first.setText(" ");
		edit.findViewById(R.id.submit).performClick();
		assertEquals(edit.getString(R.string.emptyfirst), ShadowToast.getTextOfLatestToast());
		first.setText("Annie");
		((EditText) edit.findViewById(R.id.bio)).setText("Coffee first");
		edit.findViewById(R.id.submit).performClick();
		waitFor(edit::isFinishing);
		assertTrue(backend.secure.contains("users/editProfile.php")); // as the photo upload and its token

		// Pausing and resuming the profile makes it load again, which is when the edited name
		// shows.
		controller.pause().resume();
		waitFor(() -> text(own, R.id.user_name).equals("Annie Lee"));
	}

	@Test
	public void settingsOpenTheirPagesTheTourAndTheMarket() throws Exception
	{
		ProfileSetting settings = open(ProfileSetting.class, new Intent());
		assertEquals(SITE + "v2/settings/privacy.php?LanvovoId=" + ann, page(settings, R.id.privacysettings));
		assertEquals(SITE + "settings/privacy_policy.html", page(settings, R.id.privacypolicy));
		assertEquals(SITE + "settings/terms.html", page(settings, R.id.terms));
		String notifications = SITE + "v2/settings/notifications.php?LanvovoId=" + ann;
		WebViewForAUrl web = open(WebViewForAUrl.class, new Intent().putExtra("url", page(settings, R.id.notificationssettings)));
		// The web view screen is expected to load exactly the URL extra it was given.
		assertEquals(notifications, shadowOf((WebView) web.findViewById(R.id.generalwebview)).getLastLoadedUrl());

		// The notifications row opens its own screen, which loads the same notifications page.
		NotificationSettings native_ = click(settings, settings.findViewById(R.id.notifications), NotificationSettings.class);
		assertEquals(notifications, shadowOf((WebView) native_.findViewById(R.id.generalwebview)).getLastLoadedUrl());
		// the pages: a form of Ann's settings that keeps what it sends back, and plain pages
		assertTrue(fetch(notifications, null).contains("name=\"cling\" value=\"Y\" checked"));
		fetch(notifications, "save=1&comment=Y"); // the form sent back with only "Comments" checked
		String saved = fetch(notifications, null);
		assertTrue(saved.contains("name=\"comment\" value=\"Y\" checked"));
		// Fields left out of the saved form become unchecked, so "cling", checked before, is no
		// longer checked.
		assertFalse(saved.contains("name=\"cling\" value=\"Y\" checked"));
		fetch(SITE + "v2/settings/privacy.php?LanvovoId=" + ann, "save=1");
		// Saving the privacy form with no fields leaves no box checked.
		assertFalse(fetch(SITE + "v2/settings/privacy.php?LanvovoId=" + ann, null).contains("checked"));
		assertTrue(fetch(SITE + "settings/terms.html", null).contains("<h1>Terms of use</h1>"));
		assertTrue(fetch(SITE + "settings/privacy_policy.html", null).contains("<h1>Privacy policy</h1>"));

		StarterHelpScreen tour = click(settings, settings.findViewById(R.id.aboutapp), StarterHelpScreen.class);
		// Done on the tour finishes it without opening any other screen.
		tour.findViewById(R.id.done).performClick();
		assertTrue(tour.isFinishing());
		assertEquals(null, shadowOf(tour).getNextStartedActivity());

		settings.findViewById(R.id.rateapp).performClick();
		Intent market = Device.nextScreen(settings);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The rate row opens a market search for the app's package name.
		assertEquals("market://search?q=pname:com.lanvovo", market.getDataString());
	}
}
