/*
 * Posts a check-in built from the place details in the intent and routes the answer to a follow-up
 * screen. onCreate reads the extras, fills in missing coordinates from the stored location, and
 * wires the check-in button to start CheckinTask with the typed message and tip. The task parses
 * response.status on the worker thread. onPostExecute then picks the next screen and finishes this
 * one. A logout broadcast closes the screen at any time.
 */
package com.lanvovo.venu;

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
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.points.Commmon_clinglepoint;
import com.lanvovo.points.Commmon_withoutpoint;
import com.images.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Checks the user in at a place, with an optional message and tip. The place is a known one
 * ("placeid") or one given only by its name ("placeid" empty), which the server then makes. The
 * answer goes to Commmon_clinglepoint when the check-in earned points or badges, otherwise its
 * summary goes to Commmon_withoutpoint. The "from..." extras are passed on for the points screen's
 * back key.
 */
public class Common_venu_checkin extends Activity
{
	/**
	 * Copied from the intent extras in onCreate and posted unchanged by CheckinTask. The
	 * exceptions are lat and lon, which may come from prefs instead.
	 */
	String source, placeid, placename, category, placeimage, placeaddress, lat, lon;
	
	String lanvovoId;
	
	/**
	 * Only passed on to the next screen; the check-in post itself never reads them.
	 */
	boolean isUseraddedPlace, fromvenue, fromleaveclingsearchonly, fromcheckinsearchonly;
	
	private ProgressDialog pd;
	
	ImageLoader image_loader;
	
	/**
	 * Holds the task started by the most recent tap on the check-in button.
	 */
	AsyncTask<String, Void, Boolean> checkinTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_checkin);
		
		// Registered before the connection check, so the unregister in onDestroy always has a
		// match even when onCreate returns early.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		source = getIntent().getStringExtra("source");
		placeid = getIntent().getStringExtra("placeid");
		placename = getIntent().getStringExtra("placename");
		category = getIntent().getStringExtra("category");
		placeimage = getIntent().getStringExtra("placeimage");
		placeaddress = getIntent().getStringExtra("placeaddress");
		lat = getIntent().getStringExtra("lat");
		lon = getIntent().getStringExtra("lon");
		isUseraddedPlace = getIntent().getBooleanExtra("isUseraddedPlace", false);
		fromvenue = getIntent().getBooleanExtra("fromvenue", false);
		fromleaveclingsearchonly = getIntent().getBooleanExtra("fromleaveclingsearchonly", false);
		fromcheckinsearchonly = getIntent().getBooleanExtra("fromcheckinsearchonly", false);
		
		SharedPreferences settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		// Falls back to "-1" when prefs hold no id; that value is then posted as is.
		lanvovoId = settings.getString("clingleid", "-1");
		// A place given only by its name is where the user is now.
		if (lat == null || lat.length() == 0 || lon == null || lon.length() == 0)
		{
			// The stored keys are "lat" and "long". With no stored value, both become empty
			// strings.
			lat = settings.getString("lat", "");
			lon = settings.getString("long", "");
		}
		
		// Returns before the views and the button are set up, so no check-in can start. The
		// dialog's OK button closes the screen.
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		
		((TextView) findViewById(R.id.sub_headertxt)).setText(Html.fromHtml(placename));
		((TextView) findViewById(R.id.venu_address)).setText(placeaddress != null ? Html.fromHtml(placeaddress) : "");
		// The image row is filled only when placeimage is non-empty. Otherwise image_loader stays
		// null, which onDestroy allows for.
		if (placeimage != null && placeimage.length() != 0)
		{
			image_loader = new ImageLoader(this);
			ImageView image = (ImageView) findViewById(R.id.small_image);
			image.setTag(placeimage);
			image_loader.DisplayImage(placeimage, this, image);
		}
		
		findViewById(R.id.checkin).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The arguments are the endpoint, the message and the tip, read in that order as
				// params[0], params[1] and params[2]. Every tap starts another post.
				checkinTask = new CheckinTask().execute("http://api.example/app/api/v2.5/checkin/checkin.php",
						((EditText) findViewById(R.id.comments)).getText().toString(),
						((EditText) findViewById(R.id.tipmsg)).getText().toString());
			}
		});
	}
	
	/**
	 * Supplies the DeviceId field sent with the check-in.
	 */
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	// Posts the check-in; the answer's response.status holds what the points screen reads.
	private class CheckinTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Set on the worker thread and read in onPostExecute. message may be set even when the
		 * check-in fails.
		 */
		String res, message, summary, placeId;
		int points, badges;
		
		@Override
		protected void onPreExecute()
		{
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(Common_venu_checkin.this);
			pd.setMessage("Loading...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("LanvovoId");
				values.add(lanvovoId);
				keys.add("VenueId");
				values.add(placeid);
				keys.add("PlaceName");
				values.add(placename);
				keys.add("Category");
				values.add(category);
				keys.add("Source");
				values.add(source);
				keys.add("Address");
				values.add(placeaddress);
				keys.add("Latitude");
				values.add(lat);
				keys.add("Longitude");
				values.add(lon);
				keys.add("Message");
				values.add(params[1]);
				keys.add("Tip");
				values.add(params[2]);
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				
				res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				
				// message is read before success is checked, so a refused check-in shows the
				// server's own text.
				JSONObject status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				message = status_obj.getString("message");
				if (!status_obj.getString("success").equals("Y"))
					return false;
				summary = status_obj.getString("SummaryMessage");
				placeId = status_obj.getString("PlaceId");
				// A TotalActionPoints value that is not a whole number throws, and the check-in
				// then counts as failed.
				points = Integer.parseInt(status_obj.getString("TotalActionPoints"));
				// badges is only the number of entries in BadgesReasons; their content is not
				// read.
				badges = status_obj.getJSONArray("BadgesReasons").length();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (pd != null)
				pd.dismiss();
			if (!success)
			{
				// message is null when the post or the JSON parsing failed before it was read.
				if (message != null)
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i;
			// Points or badges choose the points screen. For example, 0 points with 1 badge still
			// goes there, while 0 points with 0 badges goes to the summary screen.
			if (points > 0 || badges > 0)
			{
				i = new Intent(Common_venu_checkin.this, Commmon_clinglepoint.class);
				// The whole answer text is passed on, not just the values parsed here.
				i.putExtra("response", res);
				i.putExtra("checkin", "checkin");
				i.putExtra("placeId", placeId);
				i.putExtra("category", category);
				i.putExtra("placename", placename);
				i.putExtra("clingId", lanvovoId);
				i.putExtra("fromvenue", fromvenue);
				i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
				i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
			}
			else
			{
				i = new Intent(Common_venu_checkin.this, Commmon_withoutpoint.class);
				i.putExtra("summary", summary);
			}
			// Both screens receive isUseraddedPlace.
			i.putExtra("isUseraddedPlace", isUseraddedPlace);
			startActivity(i);
			// Closing the form keeps the back key from returning to a check-in that has already
			// been posted.
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		// Only id 0, the no-connection alert, is built; any other id gives null.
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
				result = builder.create();
				break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A dialog still showing is dismissed so that it does not outlive the activity.
		if (pd != null)
			pd.dismiss();
		if (image_loader != null)
			image_loader.clearCache();
		// The field is set at construction, so this always unregisters what onCreate registered.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}
	
	/**
	 * Closes the screen when a logout is broadcast.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};
}
