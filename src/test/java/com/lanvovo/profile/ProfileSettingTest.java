/*
 * Robolectric tests of the settings screen's logout and password change. setUp signs up and signs
 * in one user and builds a resumed ProfileSetting. changePassword() drives the ChangePassword
 * screen started from it, and login() posts credentials straight to the backend and returns its
 * success flag. The tests check local preferences, open screens and backend user rows together.
 */
package com.lanvovo.profile;

import static com.lanvovo.Screens.type;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvovo.Device;
import com.lanvovo.NewLogin;
import com.lanvovo.People;
import com.lanvovo.R;
import com.lanvovo.friend.ActivityTab;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingTest
{
	Backend backend;
	Context app;
	JSONObject ann;
	ProfileSetting settings;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
		People.signIn(ann);
		settings = Robolectric.buildActivity(ProfileSetting.class, new Intent(app, ProfileSetting.class)).setup().get();
	}

	@Test
	public void logoutEndsTheSessionClearsTheAccountClosesTheTabsAndReturnsToLogin() throws Exception
	{
		SharedPreferences prefs = app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		// The device's push id is read from preferences and registered with the backend first, so
		// the test can then check that logout clears it.
		String apid = prefs.getString("Apid", null);
		People.post("http://api.example/app/api/v2.5/users/updateAPIDs.php", "LanvovoId", ann.getString("LanvovoId"), "AApId", apid);
		assertEquals(apid, backend.state.find("users", "id", ann.getString("LanvovoId")).get("apid"));
		// A tab host is built before logout so the test can check that logout finishes it.
		ActivityTab home = Robolectric.buildActivity(ActivityTab.class).setup().get();
		settings.findViewById(R.id.logout).performClick();
		Intent next = Device.nextScreen(settings);
		assertEquals(NewLogin.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Logout overwrites the stored id, password and user name with "-1" rather than removing
		// them.
		assertEquals("-1", prefs.getString("clingleid", null));
		assertEquals("-1", prefs.getString("clinglepassword", null));
		assertEquals("-1", prefs.getString("clingleusername", null));
		assertTrue(prefs.getBoolean("isLogOut", false));
		waitFor(home::isFinishing);
		// A tab host created after logout must also finish at once.
		assertTrue(Robolectric.buildActivity(ActivityTab.class).setup().get().isFinishing());
		// the session ends and the device's push id gets no more pushes
		Map<String, String> user = backend.state.find("users", "id", ann.getString("LanvovoId"));
		// A changed token on the backend means the old session token no longer matches.
		assertNotEquals(ann.getString("AccessToken"), user.get("token"));
		assertEquals("", user.get("apid"));
		assertTrue(backend.secure.contains("users/logout.php")); // the password goes over TLS
	}

	ChangePassword changePassword(String old, String next, String confirm) throws Exception
	{
		settings.findViewById(R.id.changepassword).performClick();
		// Builds the ChangePassword screen from the intent the settings row started, then fills
		// its three fields.
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class, Device.nextScreen(settings)).setup().get();
		type(screen, R.id.old, old);
		type(screen, R.id.newpass, next);
		type(screen, R.id.confirm, confirm);
		screen.findViewById(R.id.submit).performClick();
		return screen;
	}

	String login(String password) throws Exception
	{
		// Reads response.status.success from the login reply; the tests expect "Y" for accepted
		// and "N" for refused credentials.
		return People.post("http://api.example/app/api/v2.5/users/login.php", "LanvovoUserId", "ann@mail.example",
				"Password", password).getJSONObject("response").getJSONObject("status").getString("success");
	}

	@Test
	public void theNewPasswordSignsInAndTheOldOneNoLongerDoes() throws Exception
	{
		// People.PASSWORD is the password the user signed up with.
		ChangePassword screen = changePassword(People.PASSWORD, "newpass1", "newpass1");
		assertEquals(NewLogin.class.getName(), Device.nextScreen(screen).getComponent().getClassName());
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.secure.contains("users/changepassword.php"));
		// The new password works and the old one is refused, so the change was stored on the
		// backend.
		assertEquals("Y", login("newpass1"));
		assertEquals("N", login(People.PASSWORD));
	}

	@Test
	public void aWrongOldPasswordAndUnmatchedNewOnesAreRefused() throws Exception
	{
		ChangePassword screen = changePassword("wrong1", "newpass1", "newpass1");
		// The old password is checked by the server, so its refusal toast arrives asynchronously
		// and is polled.
		waitFor(() -> "Old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
		screen = changePassword(People.PASSWORD, "newpass1", "newpass2");
		// Mismatched new passwords are refused on the device straight away, with no screen started
		// and the old password still valid.
		assertEquals(app.getString(R.string.passmatch), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Y", login(People.PASSWORD));
	}
}
