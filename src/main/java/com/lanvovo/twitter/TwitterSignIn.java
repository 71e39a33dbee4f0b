/*
 * Asks for a Twitter name and password. A tap on the login button with both filled in stores them
 * and returns RESULT_OK; leaving any other way returns RESULT_CANCELED.
 */
package com.lanvovo.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovo.R;

/*
 * Asks for the Twitter name and password and keeps them in prefs gowalausername / gowalapassword;
 * the caller signs in with them (twitter4j xAuth) when this returns RESULT_OK.
 */
public class TwitterSignIn extends Activity
{
	EditText twituser, twitpass;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		twituser = (EditText) findViewById(R.id.twituser);
		twitpass = (EditText) findViewById(R.id.twitpass);

		findViewById(R.id.twitterlogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed but the password is kept exactly as typed, so its spaces
				// count.
				String username = twituser.getText().toString().trim();
				String password = twitpass.getText().toString();
				if (username.length() == 0 || password.length() == 0) {
					Toast.makeText(getApplicationContext(), "Please enter your user name and password",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// commit writes synchronously, so both values are stored before setResult and
				// finish hand control back to the caller.
				SharedPreferences.Editor edit = getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit();
				edit.putString("gowalausername", username);
				edit.putString("gowalapassword", password);
				edit.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
