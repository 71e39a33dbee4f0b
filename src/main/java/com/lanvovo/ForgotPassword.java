/*
 * Lets a user ask for a password reset by email. When a data connection exists, the submit
 * listener checks the trimmed field and, if it is not empty, runs ForgotPasswordTask. That task
 * posts the field to Utils.FORGOT_PASSWORD and keeps the reply's response.status object.
 * onPostExecute turns success Y into a confirmation and a move to NewLogin, and N into an
 * unknown-email message. Back leads to SignIn, and a logged-out broadcast or the no-connection
 * dialog finishes the screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity {
	private ProgressDialog pd;
	String id_name = "";
	AsyncTask<String, Void, Boolean> task;
	EditText email;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		registerReceiver(mLoggedOutReceiver,
				new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		if (Utils.isDataConnected(this)) {
			email = (EditText) findViewById(R.id.userid);
			if (email.getText().toString().trim() == "") {
				Toast.makeText(ForgotPassword.this,
						"Please enter valid email id", Toast.LENGTH_LONG)
						.show();
			} else {
				if (email.getText().toString() != null) {
					findViewById(R.id.submit).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									id_name = email.getText().toString().trim();
									// The trimmed text decides whether to send, but the value
									// posted below is the field's untrimmed text.
									if (id_name.equals("")) {
										Toast.makeText(
												ForgotPassword.this,
												"Please enter valid email id",
												Toast.LENGTH_LONG).show();
									} else {
										// params[0] is the URL and params[1] is the value posted
										// as LanvovoUserId.
										task = new ForgotPasswordTask()
												.execute(
														Utils.FORGOT_PASSWORD,
														email.getText()
																.toString());
									}
								}
							});
				}
			}
		} else {
			// Dialog 0 reports the missing connection, and its OK button finishes the activity.
			showDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Back opens SignIn explicitly and closes this screen, rather than only returning to
		// whatever was below it.
		Intent setIntent = new Intent(ForgotPassword.this, SignIn.class);
		startActivity(setIntent);
		finish();
	}

	private class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * These are fields of the task object, so each new run starts with status_obj null;
		 * onPostExecute relies on that to detect a failed request.
		 */
		JSONObject obj;
		JSONObject root_obj;
		JSONObject status_obj;

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ForgotPassword.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("LanvovoUserId");
				values.add(params[1]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				if (res == null) {
					return false;
				}

				// A missing response or status key throws, and the catch turns that into false
				// with status_obj still null.
				root_obj = new JSONObject(res).getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null)
				pd.dismiss();
			// The field is cleared after every request, whether it succeeded or not.
			email.setText("");
			// nothing to report when the request failed
			if (status_obj == null)
				return;
			try {				
				// Only Y and N are handled, case ignored; any other value shows nothing, and a
				// missing success key is caught below.
				if (status_obj.getString("success").equalsIgnoreCase("Y")) {
					Toast.makeText(getApplicationContext(),
							R.string.passwordsent, (Toast.LENGTH_SHORT)).show();
					// NewLogin is started without finishing this activity.
					Intent i = new Intent(ForgotPassword.this, NewLogin.class);
					startActivity(i);
				} else if (status_obj.getString("success").equalsIgnoreCase("N")) {
					Toast.makeText(getApplicationContext(),
							"Email id does not exist", (Toast.LENGTH_SHORT))
							.show();

				}  
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// Calling cancel on a task that has already finished has no effect, so no status check
			// is needed.
			task.cancel(true);
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

}
