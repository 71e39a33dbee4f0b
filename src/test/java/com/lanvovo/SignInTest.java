/*
 * Exercises sign-in and password recovery from the login screen, against a fresh backend where
 * setUp has already registered Ann. Each test reaches its screen as a user would: it clicks on the
 * login screen, then builds the next activity from the intent that click launched. Success is
 * checked in the shared preferences file and the backend rows. Failure is checked by toast text,
 * by no further screen starting, and by preferences left unwritten.
 */
package com.lanvovo;

import static com.lanvovo.Screens.type;
import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvovo.friend.ActivityTab;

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
public class SignInTest
{
	Backend backend;
	Context app;
	JSONObject ann;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		ann = People.signUp("Ann", "Lee", "ann@mail.example");
	}

	/**
	 * Opens the login screen and follows its sign-in button. Every call builds new activities, so
	 * no screen is shared between tests.
	 */
	SignIn signInScreen() throws Exception
	{
		NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
		login.findViewById(R.id.signin).performClick();
		return Robolectric.buildActivity(SignIn.class, Device.nextScreen(login)).setup().get();
	}

	@Test
	public void theRightPasswordOpensTheHomeTabsSignedIn() throws Exception
	{
		SignIn screen = signInScreen();
		type(screen, R.id.userid, "ann@mail.example");
		// The test relies on People.PASSWORD being the password of Ann's account from setUp.
		type(screen, R.id.password, People.PASSWORD);
		screen.findViewById(R.id.signin).performClick();
		Intent home = Device.nextScreen(screen);
		assertEquals(ActivityTab.class.getName(), home.getComponent().getClassName());

		SharedPreferences prefs = app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		assertEquals(ann.getString("LanvovoId"), prefs.getString("clingleid", null));
		assertEquals(backend.state.find("users", "email", "ann@mail.example").get("token"),
				prefs.getString("clingleaccesstoken", null));
		// A successful sign-in records the first tab, tid1, as the one to show.
		assertEquals("tid1", prefs.getString("tabname", null));
		assertTrue(backend.secure.contains("users/login.php")); // the password goes over TLS
		assertFalse(Robolectric.buildActivity(ActivityTab.class, home).setup().get().isFinishing());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception
	{
		SignIn screen = signInScreen();
		type(screen, R.id.userid, "ann@mail.example");
		type(screen, R.id.password, "wrong1");
		screen.findViewById(R.id.signin).performClick();
		waitFor(() -> app.getString(R.string.loginfailede).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The default "-1" comes back only if clingleid was never written, so the refused attempt
		// stored no id.
		assertEquals("-1", app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("clingleid", "-1"));
	}

	@Test
	public void forgotPasswordMailsAKnownAccountAndRefusesAnUnknownEmail() throws Exception
	{
		SignIn signIn = signInScreen();
		signIn.findViewById(R.id.forgot).performClick();
		ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class, Device.nextScreen(signIn)).setup().get();

		// An unknown email is tried first. The screen stays put, and the same screen then accepts
		// Ann's email.
		type(screen, R.id.userid, "nobody@mail.example");
		screen.findViewById(R.id.submit).performClick();
		waitFor(() -> "Email id does not exist".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());

		type(screen, R.id.userid, "ann@mail.example");
		screen.findViewById(R.id.submit).performClick();
		// Success returns to the login screen with the passwordsent toast, and the backend's first
		// mails row is addressed to Ann.
		assertEquals(NewLogin.class.getName(), Device.nextScreen(screen).getComponent().getClassName());
		assertEquals(app.getString(R.string.passwordsent), ShadowToast.getTextOfLatestToast());
		assertEquals("ann@mail.example", backend.state.rows("mails").get(0).get("to"));
	}
}
