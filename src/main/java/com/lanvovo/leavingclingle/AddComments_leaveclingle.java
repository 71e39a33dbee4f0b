/*
 * Provides a screen where the user types a comment and posts it to a server with an HTTP GET,
 * parsing the JSON reply. Tapping the button builds an encoded query URL and hands it to a
 * background task, which shows a blocking progress dialog, runs the request and keeps the reply's
 * status object. Back on the UI thread the task toasts the outcome and, on success, returns
 * RESULT_OK to the caller and closes. While the screen is resumed, a receiver closes it when the
 * logout broadcast arrives.
 */
package com.lanvovo.leavingclingle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovo.MyConstant;
import com.lanvovo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddComments_leaveclingle extends Activity {
	/**
	 * The first four ids are read from the intent in onCreate, but the request takes its ids from
	 * the application object and the clingId extra instead.
	 */
	String lanvovoId, placeId, checkinId, typeflag, value,url;
	/**
	 * Created and registered in onResume and unregistered in onPause, so registrations always come
	 * in matched pairs.
	 */
	protected static LogOutReceiver mLoggedOutReceiver;
	AsyncTask<String, Void, Boolean> addcommentstask;
	EditText comments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comments);
		lanvovoId = getIntent().getStringExtra("lanvovoId");
		placeId = getIntent().getStringExtra("placeId");
		checkinId = getIntent().getStringExtra("checkinId");
		typeflag = getIntent().getStringExtra("typeflag");

		comments = (EditText) findViewById(R.id.comments);
		findViewById(R.id.addcomments).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						value = comments.getText().toString();
						// Every query value goes through encodeParam, so a comment like "a b&c" is
						// sent as "a+b%26c" and cannot split the query string.
						url = "http://app-server.example/app/api/v2.5/clings/clingComments.php?DeviceId="
						+encodeParam(((MyConstant) getApplicationContext()).getDeviceId_2())+ "&LanvovoId="
								+ encodeParam(((MyConstant) getApplicationContext()).getLanvovo_Id())+ "&ClingId="+encodeParam(getIntent().getStringExtra("clingId"))+"&CommentText="+encodeParam(value);
						
						// Each tap starts a new task, and this field keeps only the latest one,
						// which is the task onDestroy checks.
						addcommentstask = new AddCommentsTask().execute(url);

					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (addcommentstask != null) {
			// Only a running task is cancelled, with interruption allowed; pending or finished
			// tasks are left alone.
			if (addcommentstask.getStatus() == AsyncTask.Status.RUNNING) {

				addcommentstask.cancel(true);

			}
		}
	}
	/**
	 * String.valueOf turns a null extra into the text "null" instead of failing, and the checked
	 * exception is rethrown unchecked because UTF-8 support is guaranteed.
	 */
	private static String encodeParam(Object param) {
		try {
			return URLEncoder.encode(String.valueOf(param), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}


	private class AddCommentsTask extends
			AsyncTask<String, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(
				AddComments_leaveclingle.this);
		JSONObject obj;
		JSONObject root_obj;
		JSONArray status_array;
		JSONObject status_obj;

		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected Boolean doInBackground(String... params) {

			try {
				HttpClient client = new HttpClient();
				client.getParams().setParameter("http.connection.timeout",
						new Integer(20000));
				GetMethod method = new GetMethod();
				// The true flag marks the string as already escaped, which matches what
				// encodeParam produced.
				method.setURI(new URI(params[0], true));
				int rc = client.executeMethod(method);
                // Any status code other than 200 returns false without parsing, so status_obj
                // stays unset.
                if (rc==200)
                {
				JSONObject obj = new JSONObject(method.getResponseBodyAsString());
				method.releaseConnection();
				// Expects {"response":{"status":{...}}}; a missing key throws JSONException, which
				// the catch below turns into false.
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");			
				return true;
				}
				else
				{
				method.releaseConnection();
				return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			
		}

		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// A false result only dismisses the dialog, with no message to the user.
			if (success) {
				try {
					// Either "Y" or "y" counts as success; the activity's own starting intent is
					// handed back as the result data.
					if (status_obj.getString("success").equalsIgnoreCase("Y")) {
					
						Toast.makeText(getApplicationContext(), "Posted Success", Toast.LENGTH_SHORT).show();
						Intent intent = getIntent();  
						setResult(RESULT_OK, intent);  
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "Posted Failed", Toast.LENGTH_SHORT).show();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		mLoggedOutReceiver = new LogOutReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvovo.ACTION_LOGGED_OUT");
		registerReceiver(mLoggedOutReceiver, filter);
	}

	public class LogOutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			AddComments_leaveclingle.this.finish();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration made in onResume.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}
}
