/*
 * Takes an e-mail and password, posts them with the device id from a LoginTask and, on a success
 * answer, stores the returned user with saveAccount, sets tabname to tid1 and opens ActivityTab.
 * NewAccount calls the static saveAccount too, so both screens store a signed-in user the same way
 * in the twitprefss preferences and in MyConstant. The forgot link swaps this screen for
 * ForgotPassword. A com.lanvovo.ACTION_LOGGED_OUT broadcast finishes the screen.
 */
package com.lanvovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovo.friend.ActivityTab;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with e-mail and password (users/login.php) and opens the home tabs.
 */
public class SignIn extends Activity
{
	private ProgressDialog pd;
	EditText userid;
	EditText password;
	AsyncTask<String, Void, Boolean> task;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		// Registered before the offline return, so the unconditional unregister in onDestroy
		// always has a match.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		// Offline, only the alert is shown and its OK finishes the screen; no view or listener
		// below is set up.
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		userid = (EditText) findViewById(R.id.userid);
		password = (EditText) findViewById(R.id.password);

		findViewById(R.id.signin).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = userid.getText().toString().trim();
				String pass = password.getText().toString();
				// The e-mail is trimmed but the password is not, so a password of only spaces
				// passes this check and is sent as typed.
				if (email.equals("") || pass.equals(""))
				{
					Toast.makeText(SignIn.this, R.string.noCredentials, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The argument order URL, e-mail, password is the index order LoginTask reads.
					task = new LoginTask().execute("https://api.example/app/api/v2.5/users/login.php", email, pass);
				}
			}
		});

		findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(SignIn.this, ForgotPassword.class));
				// Finishing takes this screen off the back stack while ForgotPassword is shown.
				finish();
			}
		});
	}

	/**
	 * Keeps the signed-in account (the "user" object of a login or sign-up answer) where the other
	 * screens read it, and the session values in MyConstant. The e-mail is the login name the server
	 * takes as LanvovoUserId, so it goes to both clingleusername and clingleuserid.
	 */
	public static void saveAccount(Context context, JSONObject user, String pass) throws JSONException
	{
		SharedPreferences settings = context.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Every key is required: a missing field throws JSONException before commit, so nothing
		// from this user is stored and MyConstant is left unchanged.
		edit.putString("clingleid", user.getString("LanvovoId"));
		edit.putString("clingleaccesstoken", user.getString("AccessToken"));
		edit.putString("clingleusername", user.getString("Email"));
		edit.putString("clingleuserid", user.getString("Email"));
		// The password as given: the typed one on sign-in and sign-up, and an empty string after a
		// Facebook sign-in.
		edit.putString("clinglepassword", pass);
		edit.putString("clinglefirstname", user.getString("FirstName"));
		edit.putString("clinglelastname", user.getString("LastName"));
		edit.putString("clingleuserphoto", user.getString("ProfilePicture"));
		// Clears the logged-out flag for the new session.
		edit.putBoolean("isLogOut", false);
		edit.commit();

		MyConstant.CID = user.getString("LanvovoId");
		MyConstant.UTID = user.getString("AccessToken");
		MyConstant app = (MyConstant) context.getApplicationContext();
		app.setLanvovo_Id(user.getString("LanvovoId"));
		// Uses whatever clingletoken is already stored, or "0" when none is, so a caller linking
		// Facebook has to store and set the new token after this call.
		app.setToken(settings.getString("clingletoken", "0"));
	}

	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Posts the e-mail and password as LanvovoUserId and Password; doInBackground returns true
	 * once an answer with response.status is parsed, and the success check is left to
	 * onPostExecute.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean>
	{
		JSONObject root_obj;
		JSONObject status_obj;
		String pass;

		@Override
		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = new ProgressDialog(SignIn.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Kept for saveAccount, which stores it after a successful login.
			pass = params[2];
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoUserId");
				values.add(params[1]);
				keys.add("Password");
				values.add(params[2]);
				keys.add("AApId");
				values.add(getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("Apid", ""));

				// A null answer or any exception leaves status_obj null, which onPostExecute
				// treats as a failed login.
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
				{
					return false;
				}
				root_obj = new JSONObject(res).getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			try
			{
				// Only success "Y" in any case returns early; every other outcome, including a
				// parse error in the user object, falls through to the single loginfailede toast.
				if (status_obj != null && status_obj.getString("success").equalsIgnoreCase("Y"))
				{
					saveAccount(SignIn.this, root_obj.getJSONObject("user"), pass);

					SharedPreferences.Editor edit = getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit();
					// Selects the tid1 tab for ActivityTab, as NewAccount does after a Facebook
					// sign-in.
					edit.putString("tabname", "tid1");
					edit.commit();
					startActivity(new Intent(SignIn.this, ActivityTab.class));
					finish();
					return;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			Toast.makeText(getApplicationContext(), R.string.loginfailede, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only id 0, the offline alert, is built; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
