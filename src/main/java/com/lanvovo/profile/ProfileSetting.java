/*
 * Shows the profile settings screen and wires each row to a destination: local screens for profile
 * editing, password, notifications and help, an in-app web view loaded with a server page (some
 * carrying the user id stored in the "twitprefss" preferences), the app-store listing, or an email
 * chooser. The logout row starts logouttask. It posts the device id and stored account fields on a
 * background thread. Then, on the UI thread, it clears the stored credentials, deletes the cached
 * video folder, broadcasts a logged-out action and opens the login screen. The preferences file
 * and the progress dialog field are the state the screen and the task share.
 */
package com.lanvovo.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.lanvovo.MyConstant;
import com.lanvovo.NewLogin;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.StarterHelpScreen;
import com.lanvovo.webview.WebViewForAUrl;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSetting extends Activity {

	/**
	 * Assigned in onCreate, so the listeners that read it run only after it is set; it holds the
	 * id that the notification and privacy URLs append.
	 */
	SharedPreferences setting;
	String url;
	/**
	 * One progress dialog owned by the activity; each logouttask run replaces it and dismisses it
	 * when the post finishes.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_profile);

		setting = getSharedPreferences("twitprefss",
				Context.MODE_PRIVATE);

		findViewById(R.id.profileinfo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						startActivity(new Intent(ProfileSetting.this,
								EditProfile.class));
					}
				});

		findViewById(R.id.notificationssettings).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						Intent i = new Intent(ProfileSetting.this,
								WebViewForAUrl.class);
						Bundle bd = new Bundle();
						// The id is read when the row is tapped, not when onCreate runs, so a
						// changed id is picked up; with no stored id the query ends in -1.
						bd.putString(
								"url",
								"http://www.app-site.example/Android/v2/settings/notifications.php?LanvovoId="
										+ setting.getString("clingleid", "-1"));
						i.putExtras(bd);
						startActivity(i);
					}
				});

		findViewById(R.id.privacysettings).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						Intent i = new Intent(ProfileSetting.this,
								WebViewForAUrl.class);
						Bundle bd = new Bundle();
						bd.putString(
								"url",
								"http://www.app-site.example/Android/v2/settings/privacy.php?LanvovoId="
										+ setting.getString("clingleid", "-1"));
						i.putExtras(bd);
						startActivity(i);
					}
				});
		findViewById(R.id.aboutapp).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {

						Intent i = new Intent(ProfileSetting.this,
								StarterHelpScreen.class);
						i.putExtra("setting", "setting");
						startActivity(i);
					}

				});
		findViewById(R.id.privacypolicy).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						Intent i = new Intent(ProfileSetting.this,
								WebViewForAUrl.class);
						Bundle bd = new Bundle();
						bd.putString(
								"url",
								"http://www.app-site.example/Android/settings/privacy_policy.html");
						i.putExtras(bd);
						startActivity(i);
					}
				});

		findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				Intent i = new Intent(ProfileSetting.this, WebViewForAUrl.class);
				Bundle bd = new Bundle();
				bd.putString("url",
						"http://www.app-site.example/Android/settings/terms.html");
				i.putExtras(bd);
				startActivity(i);
			}
		});

		findViewById(R.id.notifications).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						Intent i = new Intent(ProfileSetting.this,
								NotificationSettings.class);
						// All three extras come from the application object, which must be a
						// MyConstant or the cast throws ClassCastException; ChangePassword below
						// receives the same set.
						i.putExtra("token",
								((MyConstant) getApplicationContext())
										.getToken());
						i.putExtra("fb_id",
								((MyConstant) getApplicationContext())
										.getFaceBookId());
						i.putExtra("clingleid",
								((MyConstant) getApplicationContext())
										.getLanvovo_Id());

						startActivity(i);
					}
				});

		findViewById(R.id.rateapp).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						// The market: scheme hands a search for the package name to whichever
						// store app handles that scheme.
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("market://search?q=pname:com.lanvovo"));
						startActivity(goToMarket);
					}
				});

		findViewById(R.id.changepassword).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						Intent i = new Intent(ProfileSetting.this,
								ChangePassword.class);
						i.putExtra("token",
								((MyConstant) getApplicationContext())
										.getToken());
						i.putExtra("fb_id",
								((MyConstant) getApplicationContext())
										.getFaceBookId());
						i.putExtra("clingleid",
								((MyConstant) getApplicationContext())
										.getLanvovo_Id());

						startActivity(i);

					}
				});

		findViewById(R.id.feedapp).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						final StringBuffer b = new StringBuffer();

						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "team@app-site.example" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Lanvovo Android");

						// createChooser lets the user pick a mail app; the catch covers the case
						// where no activity can take the send intent, showing a toast instead of
						// crashing.
						try {
							startActivity(Intent.createChooser(emailIntent,
									"Sendmail..."));
							} catch (ActivityNotFoundException exception) {
							Toast.makeText(ProfileSetting.this,
									"No email client",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		findViewById(R.id.logout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						SharedPreferences setting = getSharedPreferences(
								"twitprefss", Context.MODE_PRIVATE);


						// Runs the logout request off the UI thread; the URL arrives in
						// doInBackground as params[0].
						new logouttask()
								.execute("https://api.app-server.example/app/api/v2.5/users/logout.php");

					}
				});

	}

	/**
	 * Reads the telephony device id, sent as DeviceId in the logout post; it is called from
	 * logouttask's background thread.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice;
		tmDevice = tm.getDeviceId();

		return tmDevice;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		System.gc();
	}

	/**
	 * Removes each file in the lanvovo-videos folder on external storage and then the folder
	 * itself; entries go first because File.delete removes a directory only when it is empty. It
	 * is called only after a successful logout.
	 */
	void deletAllVideoFiles() {
		String PATH = Environment.getExternalStorageDirectory()
				+ "/lanvovo-videos/";
		File outputdir = new File(PATH);
		if (outputdir.exists()) {
			for (File f : outputdir.listFiles()) {
				if (f != null) {
					f.delete();
				}
			}
		}
		outputdir.delete();
	}

	/**
	 * Posts logout data and applies the server's answer. onPreExecute shows the dialog on the UI
	 * thread, doInBackground does the network post and parsing, and onPostExecute reads the
	 * status_obj set there.
	 */
	private class logouttask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;
		JSONObject root_obj;
		JSONObject status_obj;
		SharedPreferences settings = getSharedPreferences("twitprefss",
				Context.MODE_PRIVATE);
		String Lanvovo_access_token, fb_id, token, lanvovo_id;

		@Override
		protected void onPreExecute() {
			// Any dialog left from an earlier run is dismissed before the field is replaced, so it
			// does not stay on screen with no reference to close it.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ProfileSetting.this);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			// keys and values are parallel lists: the entry at index n in keys names the value at
			// index n, so each pair of adds must stay together and in the same order.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(settings.getString("clingleid", "-1"));

			keys.add("LanvovoUserId");
			values.add(settings.getString("clingleusername", "-1"));

			keys.add("Password");
			// A missing password falls back to a single space, while the other fields fall back to
			// -1.
			values.add(settings.getString("clinglepassword", " "));

			keys.add("AApId");
			values.add(settings.getString("Apid", "-1"));

			keys.add("FirstName");
			values.add(settings.getString("clinglefirstname", "-1"));

			keys.add("LastName");
			values.add(settings.getString("clinglelastname", "-1"));


			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				// A null reply returns false; any other reply returns true even when JSON parsing
				// throws, so onPostExecute tells those cases apart by whether status_obj was set.
				String res = pdata.postData(params[0]);

				if (res == null) {

					return false;
				}
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");

			} catch (Exception e) {
				e.printStackTrace();
			
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean loginError) {

			if (pd != null) {
				pd.dismiss();
			}
			// False (a null reply) skips everything below, so only the dialog is closed; true goes
			// on to check the parsed status.
			if (loginError)

				try {
					// status_obj stays null when the response could not be parsed
					if (status_obj != null && status_obj.getString("success").equals("Y")) {

						// Success means the string at response.status.success is exactly "Y"; any
						// other value, or no parsed status, shows the retry toast instead.
						SharedPreferences settings = getSharedPreferences(
								"twitprefss", Context.MODE_PRIVATE);

						SharedPreferences.Editor edit = settings.edit();
						// Id, password, username, Facebook id and token are overwritten with -1,
						// the same default the readers above use when a key is absent, and
						// isLogOut is set; commit writes synchronously before the screen changes.
						edit.putString("clingleid", "-1");
						edit.putBoolean("isLogOut", true);
						edit.putString("clinglepassword", "-1");
						edit.putString("clingleusername", "-1");
						edit.putString("clinglefbid", "-1");
						edit.putString("clingletoken", "-1");
						edit.commit();

						deletAllVideoFiles();

						// Lets components listening for com.lanvovo.ACTION_LOGGED_OUT react to the
						// logout; it is sent before the login screen starts.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanvovo.ACTION_LOGGED_OUT");
						sendBroadcast(broadcastIntent);

						Intent i = new Intent(ProfileSetting.this,
								NewLogin.class);

						// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing NewLogin in
						// the task, and finish closes this screen so Back does not return to it.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();

					} else {
						Toast.makeText(getApplicationContext(),"Please Try Agian Latter...", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}

		}
	}
}
