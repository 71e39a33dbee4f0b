/*
 * Shows an empty-state screen whose message and picture are chosen by the short code in the "for"
 * intent extra, or an alert dialog when there is no data connection. onCreate registers a receiver
 * for the logged-out broadcast that closes the screen, and onDestroy unregisters it, so the two
 * calls must stay paired. Back navigation either opens MyProfile, passing on "new_clings_id" when
 * the code is "W" and that extra is present, or simply closes the screen.
 */
package com.lanvovo.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;

public class StarterPage extends Activity {
	/**
	 * Holds the "for" code, but only on the connected path; it stays null when the no-connection
	 * dialog is shown, which is why onBackPressed compares with the literal on the left.
	 */
	String msg;

	/**
	 * Any broadcast matching the logged-out filter ends this screen.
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
		setContentView(R.layout.starter);
		// Registered for the whole lifetime of the activity and released in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		// Without a connection, dialog id 0 from onCreateDialog is shown and the layout keeps its
		// default text and image.
		if(!Utils.isDataConnected(StarterPage.this))
			showDialog(0);
		else
		{
			msg = getIntent().getStringExtra("for");
			
			// Each code selects a string and a matching drawable, for example "VI" shows no_video
			// text over the no_videos image; the common-list codes CF, CC, CCL, CW and CB hide the
			// image instead, and a code matching no branch leaves the layout untouched.
			if(msg.equals("V"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_vip));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_vip);
			}
			else if(msg.equals("P"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_photo));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_photos);
			}
			else if(msg.equals("VI"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_video));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_videos);
			}
			else if(msg.equals("C"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_checkin));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_checkin);
			}
			else if(msg.equals("D"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_discover));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_discover);
			}
			else if(msg.equals("T"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_tips));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_tips);
			}
			else if(msg.equals("W"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_wishlist));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_wishlist);
			}
			else if(msg.equals("F"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_friendslist));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_friends);
			}
			else if(msg.equals("CF"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_common_friendslist));
				((ImageView)findViewById(R.id.image)).setVisibility(View.GONE);
			}
			else if(msg.equals("CC"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_common_checkin));
				((ImageView)findViewById(R.id.image)).setVisibility(View.GONE);
			}else if(msg.equals("CCL"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_common_clings));
				((ImageView)findViewById(R.id.image)).setVisibility(View.GONE);
			}
			else if(msg.equals("CLS"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_clings_sent));
				((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.no_clings);
			}
			else if(msg.equals("CW"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_common_wish));
				((ImageView)findViewById(R.id.image)).setVisibility(View.GONE);
			}
			else if(msg.equals("CB"))
			{
				((TextView) findViewById(R.id.msg)).setText(this.getResources().getString(R.string.no_common_badges));
				((ImageView)findViewById(R.id.image)).setVisibility(View.GONE);
			}
		}
			
	}

	@Override
    protected Dialog onCreateDialog(int id) 
    {
        // Stays null for any id other than 0.
        Dialog result = null;
        
        switch (id) 
        {
            case 0:
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(StarterPage.this);
            	
            	builder.setTitle(R.string.settitle);
            	builder.setIcon(android.R.drawable.ic_dialog_alert);
            	builder.setMessage(R.string.setmessage);
            	
            	/*OK button*/
            	
            	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            	{
            	    public void onClick(DialogInterface dialog, int whichButton) 
            	    {
            	    	// Pressing OK closes the screen rather than leaving it with empty content.
            	    	finish();
            	    }
            	});

            result = builder.create();
	        break;
	
			default:
			break;
        }
		
        return result;
    }
	
	public void onStart()
	{
		super.onStart();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		if(mLoggedOutReceiver != null) {
			// Matches the registration in onCreate; unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			unregisterReceiver(mLoggedOutReceiver);
		}
		System.gc();
	}
	
	@Override
    public void onBackPressed() {
		// Only the wishlist code with a "new_clings_id" extra returns to MyProfile with that id,
		// for example id "42" reaches MyProfile as the same extra, and this screen is then
		// finished so it is not left on the back stack.
		if(getIntent().getStringExtra("new_clings_id")!=null && "W".equals(msg))
		{
			Intent i = new Intent(StarterPage.this, MyProfile.class);
			i.putExtra("new_clings_id", getIntent().getStringExtra("new_clings_id"));
			startActivity(i);
			finish();
		}
		else if("CW".equals(msg) || "W".equals(msg) || "CCL".equals(msg))
		{
			finish();
		}
		else
			finish();
    }
}
