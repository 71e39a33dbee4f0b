/*
 * Shows the no_checkins layout and closes itself when the logged-out broadcast arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lanvovo.friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lanvovo.R;

/* Shown by the feeds when a refresh finds no check-ins */
public class NoCheckins extends Activity
{
	/**
	 * Any com.lanvovo.ACTION_LOGGED_OUT broadcast finishes this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_checkins);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistered here to match the registration in onCreate.
		unregisterReceiver(mLoggedOutReceiver);
	}
}
