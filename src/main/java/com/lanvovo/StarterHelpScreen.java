/*
 * Steps through the pages of a ViewFlipper with Next and ends through done(), which the Done
 * button and Back also reach. done() chooses the next screen from the setting extra alone and
 * always closes the tour.
 */
package com.lanvovo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.lanvovo.friend.Friendslistland;

/**
 * The help tour: a few pages turned with Next. Opened from the settings (extra "setting") it just
 * closes at the end; after a new account it goes on to finding friends (Friendslistland with
 * "fromhelper").
 */
public class StarterHelpScreen extends Activity
{
	ViewFlipper flipper;
	Button next;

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
		setContentView(R.layout.flipper_helpscreens);
		// Registered in onCreate and removed in onDestroy; a logout closes the tour.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		flipper = (ViewFlipper) findViewById(R.id.helpscreens_layout);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With three pages, Next moves from 0 to 1, then from 1 to 2 and relabels itself
				// Done; the next press, on the last page, calls done().
				if (flipper.getDisplayedChild() < flipper.getChildCount() - 1)
				{
					flipper.showNext();
					if (flipper.getDisplayedChild() == flipper.getChildCount() - 1)
						next.setText("Done");
				}
				else
				{
					done();
				}
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				done();
			}
		});
	}

	void done()
	{
		// Any setting extra counts, whatever its value.
		if (!getIntent().hasExtra("setting"))
		{
			Intent i = new Intent(StarterHelpScreen.this, Friendslistland.class);
			i.putExtra("fromhelper", true);
			startActivity(i);
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back skips the rest of the tour, so a new account still reaches its first screen.
		done();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
