/*
 * Drives the sign-up screen under Robolectric against a backend started before each test, covering
 * both an accepted sign-up and refused ones. The accepted path walks from screen to screen. Each
 * step clicks a control, takes the intent that screen launched from Device.nextScreen, and builds
 * the next activity from it, so the steps must run in this order. Results are read back from the
 * shared preferences file "twitprefss" and compared with the rows in backend.state.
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
import com.lanvovo.friend.Friendslistland;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewAccountTest
{
	Backend backend;
	Context app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		// The file name must match the one the app writes, or every getString below falls back to
		// null.
		prefs = app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the sign-up screen from the given intent and types all four fields. Last name and
	 * password are fixed, so callers vary only the first name and email. It does not press sign
	 * up.
	 */
	NewAccount fill(Intent intent, String first, String email)
	{
		NewAccount screen = Robolectric.buildActivity(NewAccount.class, intent).setup().get();
		type(screen, R.id.firstname, first);
		type(screen, R.id.lastname, "Lee");
		type(screen, R.id.email, email);
		type(screen, R.id.password, "secret1");
		return screen;
	}

	@Test
	public void aNewAccountSignsInAndGoesOnToTheTourFindingFriendsAndTheHomeTabs() throws Exception
	{
		NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
		login.findViewById(R.id.account).performClick();
		// Building from the intent the login screen launched, not a fresh one, keeps the test on
		// the path the app itself takes.
		NewAccount account = fill(Device.nextScreen(login), "Ann", "ann@mail.example");
		account.findViewById(R.id.signupbutton).performClick();
		Intent help = Device.nextScreen(account);
		assertEquals(StarterHelpScreen.class.getName(), help.getComponent().getClassName());

		// The backend row found by email supplies the id and token the app should have saved.
		Map<String, String> user = backend.state.find("users", "email", "ann@mail.example");
		assertEquals(user.get("id"), prefs.getString("clingleid", null));
		assertEquals(user.get("token"), prefs.getString("clingleaccesstoken", null));
		// After sign-up, both the username key and the user id key hold the email.
		assertEquals("ann@mail.example", prefs.getString("clingleusername", null));
		assertEquals("ann@mail.example", prefs.getString("clingleuserid", null));
		assertEquals("secret1", prefs.getString("clinglepassword", null));
		assertTrue(backend.secure.contains("users/signup.php")); // the password goes over TLS
		assertEquals("Ann", prefs.getString("clinglefirstname", null));

		StarterHelpScreen tour = Robolectric.buildActivity(StarterHelpScreen.class, help).setup().get();
		// The number of tour pages is not fixed here, so next is clicked until a launch is seen.
		// peekNextStartedActivity looks without consuming, so Device.nextScreen can still take
		// that intent.
		while (shadowOf(tour).peekNextStartedActivity() == null)
			tour.findViewById(R.id.next).performClick();
		Intent find = Device.nextScreen(tour);
		assertEquals(Friendslistland.class.getName(), find.getComponent().getClassName());
		// The extra must come through as true; the default of false would fail the check.
		assertTrue(find.getBooleanExtra("fromhelper", false));

		Friendslistland friends = Robolectric.buildActivity(Friendslistland.class, find).setup().get();
		assertEquals(app.getString(R.string.helper_screen_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		friends.findViewById(R.id.skip).performClick();
		Intent home = Device.nextScreen(friends);
		assertEquals(ActivityTab.class.getName(), home.getComponent().getClassName());
		// isFinishing being false shows the tab screen stays open after setup with the stored
		// sign-in.
		assertFalse(Robolectric.buildActivity(ActivityTab.class, home).setup().get().isFinishing());
	}

	@Test
	public void aTakenEmailAndAnEmptyFieldAreRefusedWithAMessage() throws Exception
	{
		// Ann is registered first so the second sign-up clashes with her.
		People.signUp("Ann", "Lee", "ann@mail.example");
		// The email differs from Ann's only in letter case, so the refusal shows the duplicate
		// check ignores case.
		NewAccount account = fill(new Intent(app, NewAccount.class), "Bob", "ANN@mail.example");
		account.findViewById(R.id.signupbutton).performClick();
		waitFor(() -> "Email id already exists".equals(ShadowToast.getTextOfLatestToast()));
		// Only Ann's row exists, so the refused sign-up wrote nothing.
		assertEquals(1, backend.state.rows("users").size());

		// A single space counts as empty. The toast is asserted at once with no wait, and no
		// screen is launched.
		type(account, R.id.firstname, " ");
		account.findViewById(R.id.signupbutton).performClick();
		assertEquals(app.getString(R.string.emptyfirst), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(account).getNextStartedActivity());
	}
}
