/*
 * Collects a new account's names, e-mail, password, gender and birthday, checks them on the main
 * thread and posts them from a SignUpTask. A success stores the returned user through
 * SignIn.saveAccount and moves on to StarterHelpScreen. When the starting intent carries both
 * fb_id and token, onCreate also starts a FacebookSignInTask at once, and a server that already
 * knows that id signs straight in and opens ActivityTab. Both tasks share the pd progress dialog
 * and the fb_id and token fields read in onCreate. A com.lanvovo.ACTION_LOGGED_OUT broadcast
 * finishes the screen.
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
import android.widget.RadioButton;
import android.widget.Toast;

import com.lanvovo.friend.ActivityTab;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account (users/signup.php), prefilled and linked when NewLogin hands over a Facebook
 * profile (extras firstname, lastname, email, dob, gender, token, fb_id). A new account goes on to
 * the help tour. A Facebook id that an account already has signs that account in (users/fblogin.php)
 * and opens the home tabs, as SignIn does.
 */
public class NewAccount extends Activity
{
	/**
	 * Progress dialog shared by both tasks: each onPreExecute makes a new one and each
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog pd;
	EditText firstname, lastname, email, password, birthday;
	RadioButton boy, girl;
	/**
	 * Null unless the starting intent carries them; SignUpTask sends empty strings in their place,
	 * and only both being set starts the Facebook sign-in or stores the Facebook link.
	 */
	String fb_id, token;
	AsyncTask<String, Void, Boolean> task;

	/**
	 * Closes this screen whenever the logged-out broadcast arrives; it is registered in onCreate
	 * and unregistered in onDestroy.
	 */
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
		setContentView(R.layout.newsignup);
		// Registered before the connection check, so the unconditional unregister in onDestroy
		// also has a match when the screen closes from the offline dialog.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		// Offline, the screen shows only the alert whose OK finishes it; the views, fields and
		// listeners below are never set up.
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		birthday = (EditText) findViewById(R.id.brithday);
		boy = (RadioButton) findViewById(R.id.boy);
		girl = (RadioButton) findViewById(R.id.girl);

		// the Facebook profile, when the account is made from a Facebook login
		Intent in = getIntent();
		fb_id = in.getStringExtra("fb_id");
		token = in.getStringExtra("token");
		// Each extra is copied only when present, so a plain sign-up keeps the layout's empty
		// fields.
		if (in.getStringExtra("firstname") != null)
			firstname.setText(in.getStringExtra("firstname"));
		if (in.getStringExtra("lastname") != null)
			lastname.setText(in.getStringExtra("lastname"));
		if (in.getStringExtra("email") != null)
			email.setText(in.getStringExtra("email"));
		if (in.getStringExtra("dob") != null)
			birthday.setText(in.getStringExtra("dob"));
		// Gender matches case-insensitively, e.g. "Male" checks boy; any other value or none
		// leaves both buttons as the layout set them.
		if ("male".equalsIgnoreCase(in.getStringExtra("gender")))
			boy.setChecked(true);
		else if ("female".equalsIgnoreCase(in.getStringExtra("gender")))
			girl.setChecked(true);

		findViewById(R.id.signupbutton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Names and e-mail are trimmed, but the password is sent exactly as typed, spaces
				// included.
				String first = firstname.getText().toString().trim();
				String last = lastname.getText().toString().trim();
				String mail = email.getText().toString().trim();
				String pass = password.getText().toString();
				// The checks stop at the first failing rule with one toast; a password like
				// "abc12" (5 characters) is refused and "abc123" passes.
				if (first.equals(""))
					Toast.makeText(NewAccount.this, R.string.emptyfirst, Toast.LENGTH_SHORT).show();
				else if (last.equals(""))
					Toast.makeText(NewAccount.this, R.string.emptylast, Toast.LENGTH_SHORT).show();
				else if (mail.equals(""))
					Toast.makeText(NewAccount.this, R.string.validemail, Toast.LENGTH_SHORT).show();
				else if (pass.equals(""))
					Toast.makeText(NewAccount.this, R.string.emptypassword, Toast.LENGTH_SHORT).show();
				else if (pass.length() < 6)
					Toast.makeText(NewAccount.this, R.string.minsixpass, Toast.LENGTH_SHORT).show();
				else
				{
					// boy checked gives "male", else girl checked gives "female", else the server
					// gets an empty Gender.
					String gender = boy.isChecked() ? "male" : girl.isChecked() ? "female" : "";
					// The argument order is the index order SignUpTask reads: URL, first, last,
					// e-mail, password, gender, birthday.
					task = new SignUpTask().execute("https://api.example/app/api/v2.5/users/signup.php", first, last,
							mail, pass, gender, birthday.getText().toString().trim());
				}
			}
		});
		// Started after the form is filled, so an unknown Facebook id leaves the user on the
		// prefilled form to finish the sign-up.
		if (fb_id != null && token != null)
			task = new FacebookSignInTask().execute("http://api.example/app/api/v2.5/users/fblogin.php");
	}

	/** The linked Facebook account, as Friendslistland keeps it. */
	private void saveFacebookAccount()
	{
		// Stores the link under clinglefbid and clingletoken, and hands the same token to
		// MyConstant.
		SharedPreferences.Editor edit = getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit();
		edit.putString("clinglefbid", fb_id);
		edit.putString("clingletoken", token);
		edit.commit();
		((MyConstant) getApplicationContext()).setToken(token);
	}

	/**
	 * Asks fblogin.php whether the Facebook id already has an account; the result is true only
	 * when response.status.success is "Y" in any case.
	 */
	private class FacebookSignInTask extends AsyncTask<String, Void, Boolean>
	{
		JSONObject root_obj;

		@Override
		protected void onPreExecute()
		{
			pd = new ProgressDialog(NewAccount.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("FbId");
				values.add(fb_id);
				keys.add("SNAccessToken");
				values.add(token);
				keys.add("AApId");
				values.add(getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("Apid", ""));

				// A null answer counts as an unknown id, the same as a failed parse or a missing
				// key caught below.
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
				{
					return false;
				}
				root_obj = new JSONObject(res).getJSONObject("response");
				return root_obj.getJSONObject("status").getString("success").equalsIgnoreCase("Y");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean known)
		{
			pd.dismiss();
			// a new Facebook account keeps the prefilled form
			if (!known)
			{
				return;
			}
			try
			{
				// The Facebook path stores an empty password, because no password was typed on
				// this screen.
				SignIn.saveAccount(NewAccount.this, root_obj.getJSONObject("user"), "");
				// Must follow saveAccount, which sets the MyConstant token from the clingletoken
				// already stored; this call then writes and sets the new token.
				saveFacebookAccount();
				SharedPreferences.Editor edit = getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit();
				// The same tabname value SignIn writes before opening ActivityTab.
				edit.putString("tabname", "tid1");
				edit.commit();
				startActivity(new Intent(NewAccount.this, ActivityTab.class));
				finish();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the telephony device id that every request on this screen sends as DeviceId.
	 */
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Posts the sign-up form; doInBackground returns true once an answer with a response.status
	 * object is parsed, and onPostExecute decides success from that status.
	 */
	private class SignUpTask extends AsyncTask<String, Void, Boolean>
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
			pd = new ProgressDialog(NewAccount.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Kept for saveAccount, which stores it under clinglepassword after a success.
			pass = params[4];
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("FirstName");
				values.add(params[1]);
				keys.add("LastName");
				values.add(params[2]);
				keys.add("Email");
				values.add(params[3]);
				keys.add("Password");
				values.add(params[4]);
				keys.add("Gender");
				values.add(params[5]);
				keys.add("DOB");
				values.add(params[6]);
				keys.add("FbId");
				// Plain sign-ups send empty FbId and SNAccessToken values rather than leaving the
				// keys out.
				values.add(fb_id == null ? "" : fb_id);
				keys.add("SNAccessToken");
				values.add(token == null ? "" : token);
				keys.add("AApId");
				values.add(getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("Apid", ""));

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
				// status_obj stays null when there was no answer or it had no response.status, so
				// the generic accfailed toast is shown; the done flag is not consulted.
				if (status_obj == null)
				{
					Toast.makeText(getApplicationContext(), R.string.accfailed, Toast.LENGTH_SHORT).show();
				}
				else if (status_obj.getString("success").equalsIgnoreCase("Y"))
				{
					// On success it stores the user, links Facebook only when both values came in,
					// and opens the help tour rather than the home tabs.
					SignIn.saveAccount(NewAccount.this, root_obj.getJSONObject("user"), pass);
					if (fb_id != null && token != null)
					{
						saveFacebookAccount();
					}
					startActivity(new Intent(NewAccount.this, StarterHelpScreen.class));
					finish();
				}
				else
				{
					// A refused sign-up shows the server's own message text.
					Toast.makeText(getApplicationContext(), status_obj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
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
