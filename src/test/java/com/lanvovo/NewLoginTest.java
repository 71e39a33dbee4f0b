/*
 * Follows the Facebook path through sign-up and a later sign-in. The Facebook helper is given a
 * test profile as JSON before each test and cleared after. The login's Facebook button carries
 * that profile's id and fields into the sign-up form, and the account created is later found by
 * that id. The same test then checks that the friends finder takes its Facebook id from the
 * helper, and that a second Facebook login after sign-out signs the existing account in.
 */
package com.lanvovo;

import static com.lanvovo.Screens.text;
import static com.lanvovo.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.lanvovo.facebook.Facebook;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.friend.Friendlist;
import com.lanvovo.friend.Friendslistland;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewLoginTest
{
	/**
	 * This is the profile the Facebook helper hands back, and the sign-up form is expected to be
	 * filled from its id, names, email, birthday and gender.
	 */
	static final String ANN = "{\"id\":\"100042\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
			+ "\"email\":\"ann@fb.example\",\"birthday\":\"04/12/1990\",\"gender\":\"female\"}";
	Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = Backend.start();
		Device.setUp();
		Facebook.setTestAccount(ANN);
	}

	@After
	public void tearDown()
	{
		// Cleared so that the next test does not start with this profile set.
		Facebook.setTestAccount(null);
	}

	@Test
	public void facebookPrefillsANewAccountWhichIsThenFoundByItsFacebookId() throws Exception
	{
		NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
		login.findViewById(R.id.fbname).performClick();
		Intent next = Device.nextScreen(login);
		// The Facebook id travels as the fb_id extra. The form fields below are read from the
		// profile, with the female gender checking the girl radio button.
		assertEquals("100042", next.getStringExtra("fb_id"));
		NewAccount account = Robolectric.buildActivity(NewAccount.class, next).setup().get();
		assertEquals("Ann", text(account.getWindow().getDecorView(), R.id.firstname));
		assertEquals("ann@fb.example", text(account.getWindow().getDecorView(), R.id.email));
		assertEquals("04/12/1990", text(account.getWindow().getDecorView(), R.id.brithday));
		assertTrue(((RadioButton) account.findViewById(R.id.girl)).isChecked());

		type(account, R.id.password, "secret1");
		account.findViewById(R.id.signupbutton).performClick();
		// Called only so the sign-up finishes before the backend is read; the screen it opens is
		// not checked here.
		Device.nextScreen(account);
		Map<String, String> user = backend.state.find("users", "email", "ann@fb.example");
		assertEquals("100042", user.get("fbid"));

		// finding friends asks the stand-in for the linked Facebook account and goes straight to the list
		Facebook.setTestAccount(null);
		Context app = RuntimeEnvironment.getApplication();
		Friendslistland friends = Robolectric.buildActivity(Friendslistland.class,
				new Intent(app, Friendslistland.class)).setup().get();
		// Putting -1 in clinglefbid after the screen is built makes the click find the id anew,
		// and the assertion below sees it replaced by the profile's id.
		app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit().putString("clinglefbid", "-1").commit();
		friends.findViewById(R.id.facebookfriends).performClick();
		assertEquals(Friendlist.class.getName(), Device.nextScreen(friends).getComponent().getClassName());
		assertEquals("100042", app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("clinglefbid", null));

		// signed out, Facebook again: the account is signed in and the home tabs open
		app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit().putString("clingleid", "-1").commit();
		Facebook.setTestAccount(ANN);
		login = Robolectric.buildActivity(NewLogin.class).setup().get();
		login.findViewById(R.id.fbname).performClick();
		// With this Facebook id already on an account, the sign-up screen goes straight to the
		// home tabs and stores that account's id.
		account = Robolectric.buildActivity(NewAccount.class, Device.nextScreen(login)).setup().get();
		assertEquals(ActivityTab.class.getName(), Device.nextScreen(account).getComponent().getClassName());
		assertEquals(user.get("id"), app.getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("clingleid", null));
	}
}
