/*
 * Lets the user change their password. onCreate first checks connectivity; if connected, it wires
 * the submit button, whose handler validates the three fields in order and starts
 * ChangePasswordTask. The task shows a progress dialog, posts the device id, old password, new
 * password and stored user id through PostDataHelper on a background thread, and parses
 * response.status from the JSON reply. onPostExecute reads the success flag and then opens
 * NewLogin, shows the server's reason, or shows a generic failure. A logged-out broadcast closes
 * the screen, and onDestroy cancels a running task and unregisters that receiver.
 */
package com.lanvovo.profile;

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

import com.lanvovo.NewLogin;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity {

	EditText oldpassword, newpassword, confirmpassword;
	String old_password, new_password, confirm_password;
	SharedPreferences setting;
	String LanvovoUserId;
	private ProgressDialog pd;
	AsyncTask<String, Void, Boolean> runTask;

	String txt_old_password = "";
	String txt_new_password = "";
	String txt_confirm_password = "";

	/**
	 * Finishes this screen when the logged-out broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		// With no connection, only dialog id 0 is shown: no fields, preferences or submit listener
		// are set up, and that dialog's OK button finishes the activity.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		} else {
			setting = getSharedPreferences("twitprefss",
					Context.MODE_PRIVATE);

			oldpassword = (EditText) findViewById(R.id.old);
			newpassword = (EditText) findViewById(R.id.newpass);
			confirmpassword = (EditText) findViewById(R.id.confirm);
			// Falls back to "-1" when no user id is stored, and that value is still sent as
			// LanvovoUserId.
			LanvovoUserId = setting.getString("clingleuserid", "-1");

			findViewById(R.id.submit).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							old_password = oldpassword.getText().toString();
							new_password = newpassword.getText().toString();
							confirm_password = confirmpassword.getText()
									.toString();

							txt_old_password = oldpassword.getText()
									.toString();
							txt_new_password = newpassword.getText()
									.toString();
							txt_confirm_password = confirmpassword.getText()
									.toString();

							// Checks run in order and only the first failure is toasted. For
							// example, new "abc12" with a matching confirm passes the match check
							// but fails the six-character minimum.
							if (txt_old_password.equals(""))
								Toast.makeText(getApplicationContext(),
										R.string.oldpassword,
										Toast.LENGTH_SHORT).show();
							else if (txt_new_password.equals(""))
								Toast.makeText(getApplicationContext(),
										R.string.newpassword,
										Toast.LENGTH_SHORT).show();
							else if (txt_confirm_password.equals(""))
								Toast.makeText(getApplicationContext(),
										R.string.passmatch, Toast.LENGTH_SHORT)
										.show();
							else if (!txt_new_password
									.equals(txt_confirm_password))
								Toast.makeText(getApplicationContext(),
										R.string.passmatch, Toast.LENGTH_SHORT)
										.show();
							else if (txt_new_password.length() < 6) {
								Toast.makeText(getApplicationContext(),
										R.string.minsixpass, Toast.LENGTH_SHORT)
										.show();
							} 
							else if (new_password.equals(confirm_password)) {
								String s = "http://api.example/app/api/v2.5/users/changepassword.php"
										+ LanvovoUserId + "&OldPassword="
										+ old_password + "&NewPassword="
										+ new_password;
								// When all earlier checks pass, this branch is always taken,
								// because matching was already verified. The arguments go in the
								// order URL, user id, old password, new password, which
								// doInBackground reads as params[0] to params[3].
								runTask = new ChangePasswordTask()
										.execute(
												"https://api.example/app/api/v2.5/users/changepassword.php",
												LanvovoUserId, old_password,
												new_password);
							}
						}

					});
		}

	}

	/**
	 * Supplies the DeviceId field posted with each change request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;
		JSONObject root_obj;
		JSONObject status_obj;
		String fb_id, lanvovo_id, Lanvovo_access_token, token;
		SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		@Override
		protected void onPreExecute() {
			// Dismisses a dialog left from an earlier run before creating a new one, so only one
			// progress dialog is on screen.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ChangePassword.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("OldPassword");
			values.add(params[2]);
			keys.add("NewPassword");
			values.add(params[3]);
			keys.add("LanvovoUserId");
			values.add(params[1]);

			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				final String res = pdata.postData(params[0]);
				if (res == null) {
					return false;
				}

				// If the reply has no response or status object, the exception is caught and
				// status_obj stays null, which onPostExecute reports with the generic failure
				// toast.
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null) {
				pd.dismiss();
			}

			// The outcome is read only from status_obj. "Y" in any case opens NewLogin, "N" toasts
			// the server's reason, and any other value shows nothing.
			if (status_obj != null && status_obj.has("success")) {
				try {
					if (status_obj.getString("success").equalsIgnoreCase("Y")) {

						Toast.makeText(getApplicationContext(),
								"Password changed", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ChangePassword.this,
								NewLogin.class);
						startActivity(intent);
					} else if (status_obj.getString("success")
							.equalsIgnoreCase("N")) {
						Toast.makeText(getApplicationContext(),
								status_obj.getString("reason").toString(),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Password not changed, Try Later", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a task that is still running is cancelled, with interruption, so its onPostExecute
		// does not run for a destroyed activity.
		if (runTask != null) {
			if (runTask.getStatus() == AsyncTask.Status.RUNNING) {
				runTask.cancel(true);
			}
		}
		// The receiver is registered in onCreate whether or not a connection exists, so it is
		// unregistered on every destroy.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		// Only id 0, the no-connection alert, is built; any other id returns null.
		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dialog = builder.create();

		}
		return dialog;
	}
}
