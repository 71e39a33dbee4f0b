/*
 * Adds the check-in and activity comment path to the comment screen it extends. After
 * super.onCreate builds the screen, any typeflag other than leaveclingle gets its own click
 * handler on the add button. That handler starts AddActivityCommentTask, which posts the typed
 * text with the ids from the Intent in the background and, on a Y status, returns RESULT_OK and
 * closes. onDestroy cancels a task that is still running, so it cannot report back to a closed
 * screen.
 */
package com.lanvovo.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.leavingclingle.AddComments_leaveclingle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds a comment. With typeflag "leaveclingle" (from Unlocked_details: clingId, TagId) it is a comment
 * on a cling and AddComments_leaveclingle posts it; otherwise (from LeaveLanvovo_detail: lanvovoId,
 * checkinId, placeId, typeflag) it is a comment on that check-in or activity. Either way RESULT_OK with
 * the Intent once the server has it.
 */
public class AddComments extends AddComments_leaveclingle {
	AsyncTask<String, Void, Boolean> addActivityCommentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A view holds one click listener, so this replaces any listener super.onCreate put on the
		// button and only this path posts for these typeflags.
		if (!"leaveclingle".equals(getIntent().getStringExtra("typeflag"))) {
			findViewById(R.id.addcomments).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The text is sent as typed, untrimmed and possibly empty.
							addActivityCommentTask = new AddActivityCommentTask().execute(
									"http://api.example/app/api/v2.5/Comments/addActivityComment.php",
									((EditText) findViewById(R.id.comments)).getText().toString());
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the toast,
		// setResult and finish do not run.
		if (addActivityCommentTask != null && addActivityCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
			addActivityCommentTask.cancel(true);
		}
	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private class AddActivityCommentTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * One dialog per task; it cannot be cancelled, so Back cannot dismiss it while the post
		 * runs.
		 */
		private final ProgressDialog dialog = new ProgressDialog(AddComments.this);
		JSONObject status_obj;

		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				values.add(getIntent().getStringExtra("lanvovoId"));
				keys.add("CheckInId");
				values.add(getIntent().getStringExtra("checkinId"));
				keys.add("PlaceId");
				values.add(getIntent().getStringExtra("placeId"));
				keys.add("TypeFlag");
				values.add(getIntent().getStringExtra("typeflag"));
				keys.add("CommentText");
				values.add(params[1]);
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				// True whenever an answer was parsed; the success flag is checked in
				// onPostExecute.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A false result stops the check before status_obj, which is then null; optString
			// gives "" for a missing field, so a malformed status fails without an exception.
			if (success && status_obj.optString("success").equalsIgnoreCase("Y")) {
				Toast.makeText(getApplicationContext(), "Posted Success", Toast.LENGTH_SHORT).show();
				// The same Intent goes back, so the caller gets its own extras with the result.
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Posted Failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
