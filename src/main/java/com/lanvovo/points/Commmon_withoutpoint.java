/*
 * Shows a summary text passed in the launching intent, but only when a data connection is
 * available; otherwise it shows an alert whose OK button closes the activity. While it is shown, a
 * broadcast with the logged-out action closes it. When it was opened for a user-added place,
 * pressing back also brings up ActivityTab.
 */
package com.lanvovo.points;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.ActivityTab;

public class Commmon_withoutpoint extends Activity {

	TextView summarycontent;
	String summary;
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Commmon_withoutpoint.this.finish();
		}
	};
	// Only set once the receiver has actually been registered
	private boolean receiverRegistered;
	boolean isUseraddedPlace;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withoutpoints_lanvovo);
		isUseraddedPlace =getIntent().getBooleanExtra("isUseraddedPlace", false);
		// The logout receiver and the summary view are set up only on this branch, so without a
		// connection the screen shows just the dialog.
		if (Utils.isDataConnected(this)) {
			registerReceiver(mLoggedOutReceiver, new IntentFilter(
					"com.lanvovo.ACTION_LOGGED_OUT"));
			receiverRegistered = true;
			summary = getIntent().getStringExtra("summary");
			summarycontent = (TextView) findViewById(R.id.first_row);

			summarycontent.setText(summary);

		} else {

			// Triggers onCreateDialog with id 0.
			showDialog(0);
		}
	}

	

	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {
		super.onDestroy();
		System.gc();
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the flag check.
		if (mLoggedOutReceiver != null && receiverRegistered)
			unregisterReceiver(mLoggedOutReceiver);

	}

	/**
	 * Builds only id 0, the no-connection alert; any other id returns null.
	 */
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
							Commmon_withoutpoint.this.finish();
						}
					});
			dialog = builder.create();

			break;

		}
		return dialog;
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed has already finished this activity; FLAG_ACTIVITY_CLEAR_TOP then
		// brings an existing ActivityTab forward, clearing activities above it.
		if(isUseraddedPlace){
			Intent newintent = new Intent(this, ActivityTab.class);
			newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newintent);
			
		}
	}

	
}
