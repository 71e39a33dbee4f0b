/*
 * Tries to find a location, stores it as lat/long in the twitprefss preferences, then opens
 * ActivityTab if a stored id exists, or NewLogin otherwise. onCreate checks connectivity and the
 * activate flag, then getCurentLocation registers one location listener and a 2-second GetLocation
 * timer. Whichever comes first, a fix or the timer, removes the listeners and posts to myhandle
 * with coordinates or to myhandle2 without them. Both handlers run on the main thread and end in
 * the same routing rule. When no provider is enabled, getCurentLocation does the routing itself.
 */
package com.lanvovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanvovo.friend.ActivityTab;

import java.util.Timer;
import java.util.TimerTask;

public class NewSplashScreen extends Activity
{
	/**
	 * Preference file twitprefss, the same one PostDataHelper reads, holding the stored id, token,
	 * location and flags.
	 */
	SharedPreferences settings;
	Timer timer1;
	LocationManager lm = null;
	/**
	 * myloc is set only by the listeners and read by GetLocation; location holds the last known
	 * fix used in getCurentLocation.
	 */
	Location myloc = null, location;
	volatile Thread getLocationThread;

	/**
	 * A GPS fix cancels the timeout timer so GetLocation does not also route, unregisters both
	 * listeners, then posts the coordinates to myhandle.
	 */
	LocationListener locationListenerGps = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			timer1.cancel();
			myloc = location;
			if (locationListenerGps != null)
			{
				lm.removeUpdates(locationListenerGps);
			}
			if (locationListenerNetwork != null)
			{
				lm.removeUpdates(locationListenerNetwork);
			}
			if (myloc != null)
			{
				String mylat = String.valueOf(myloc.getLatitude());
				String mylag = String.valueOf(myloc.getLongitude());
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", mylat);
				bn.putString("lag", mylag);
				msg.setData(bn);
				myhandle.sendMessage(msg);
			}
			else
			{
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", "Test hi");
				msg.setData(bn);
				myhandle2.sendMessage(msg);
			}
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	/**
	 * Same steps as the GPS listener for network fixes; only the order of the two removeUpdates
	 * calls differs.
	 */
	LocationListener locationListenerNetwork = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			timer1.cancel();
			myloc = location;
			if (locationListenerNetwork != null)
			{
				lm.removeUpdates(locationListenerNetwork);
			}
			if (locationListenerGps != null)
			{
				lm.removeUpdates(locationListenerGps);
			}
			if (myloc != null)
			{
				String mylat = String.valueOf(myloc.getLatitude());
				String mylag = String.valueOf(myloc.getLongitude());
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", mylat);
				bn.putString("lag", mylag);
				msg.setData(bn);
				myhandle.sendMessage(msg);
			}
			else
			{
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", "Test hi");
				msg.setData(bn);
				myhandle2.sendMessage(msg);
			}
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	/**
	 * Created in a field initializer on the main thread, so messages posted from the Timer thread
	 * are handled on the main thread, where saveLocation starts activities.
	 */
	Handler myhandle = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			String[] loc = { msg.getData().getString("lat"), msg.getData().getString("lag") };
			saveLocation(loc);
		}
	};

	/**
	 * Fallback when no fix arrived in time: starts LoctionListenerService, then saves the last
	 * known network fix, else the GPS fix, else routes without saving any location.
	 */
	Handler myhandle2 = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			startService(new Intent(NewSplashScreen.this, LoctionListenerService.class));
			if (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
			{
				Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				String[] location = { String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()) };
				saveLocation(location);
			}
			else
			{
				if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
				{
					Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					String[] location = { String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()) };
					saveLocation(location);
				}
				else
				{
					// A stored clingleid other than the default -1 counts as a saved login: its
					// token and id go to the application object and ActivityTab opens with tabname
					// tid1; otherwise NewLogin opens. Either way the splash finishes.
					if (Integer.parseInt(settings.getString("clingleid", "-1")) != -1)
					{
						String token = settings.getString("clingletoken", "0");
						String clingleid = settings.getString("clingleid", "0");
						((MyConstant) getApplicationContext()).setToken(token);
						((MyConstant) getApplicationContext()).setLanvovo_Id(clingleid);

						Intent i = new Intent(NewSplashScreen.this, ActivityTab.class);
						startActivity(i);
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("tabname", "tid1");
						edit.commit();
						finish();
					}
					else
					{
						startActivity(new Intent(NewSplashScreen.this, NewLogin.class));
						finish();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		// isLogOut is reset to false on every launch.
		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("isLogOut", false);

		edit.commit();
		// CamcorderProfile.get needs API level 8, hence SDK_INT above 7; is3GP is set true when
		// the high-quality profile writes 3GPP, otherwise the stored value is left as it was.
		if (Build.VERSION.SDK_INT > 7)
		{
			CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			if (cp.fileFormat == MediaRecorder.OutputFormat.THREE_GPP)
			{
				edit.putBoolean("is3GP", true);
				edit.commit();
			}
		}

		if (!Utils.isDataConnected(this))
		{
			showDialog(1);
		}
		else
		{
			// When activate is already true, no location lookup or routing starts from onCreate.
			boolean activate = settings.getBoolean("activate", false);
			if (!activate)
			{
				getCurentLocation();
			}
		}
	}

	/**
	 * Code for getting current location.
	 */
	public void getCurentLocation()
	{
		String latitude;
		String longitude;
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// A throw leaves the flag false, so that provider counts as disabled.
		try
		{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{
		}
		try
		{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{
		}

		// don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled)
		{
			// With no provider on, the last known fix (network first, then GPS) is saved if there
			// is one, and routing happens at once without the timer.
			Toast.makeText(
					getApplicationContext(),
					"Unable to determine your location. Please make sure if network or GPS location settings are turned on, then retry",
					Toast.LENGTH_SHORT).show();
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null)
			{
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (location != null)
			{
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("lat", latitude);
				edit.putString("long", longitude);
				edit.commit();
			}

			// Same routing rule as in myhandle2.
			if (Integer.parseInt(settings.getString("clingleid", "-1")) != -1)
			{
				String token = settings.getString("clingletoken", "0");
				String clingleid = settings.getString("clingleid", "0");
				((MyConstant) getApplicationContext()).setToken(token);
				((MyConstant) getApplicationContext()).setLanvovo_Id(clingleid);

				Intent i = new Intent(NewSplashScreen.this, ActivityTab.class);
				startActivity(i);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("tabname", "tid1");
				edit.commit();
				finish();
			}
			else
			{
				startActivity(new Intent(NewSplashScreen.this, NewLogin.class));
				finish();
			}
		}
		else
		{
			// Network is preferred when both are enabled, so only one listener is registered;
			// saving the last known fix now gives lat/long a value before any new fix arrives.
			if (network_enabled == true)
			{
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			}
			else if (gps_enabled == true)
			{
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			}

			if (location != null)
			{
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());

				SharedPreferences.Editor edit = settings.edit();
				edit.putString("lat", latitude);
				edit.putString("long", longitude);
				edit.commit();
			}

			// Listener callbacks come on this main thread only after this method returns, so
			// timer1 is always assigned before a listener calls cancel on it; GetLocation runs
			// after 2000 ms on the Timer's own thread.
			timer1 = new Timer();
			timer1.schedule(new GetLocation(), 2000);
		}
	}

	/**
	 * Saves loc[0] and loc[1] as lat and long, then applies the same routing rule as myhandle2.
	 */
	void saveLocation(String[] loc)
	{
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("lat", loc[0]);
		edit.putString("long", loc[1]);
		edit.commit();
		if (Integer.parseInt(settings.getString("clingleid", "-1")) != -1)
		{
			String token = settings.getString("clingletoken", "0");
			String clingleid = settings.getString("clingleid", "0");
			((MyConstant) getApplicationContext()).setToken(token);
			((MyConstant) getApplicationContext()).setLanvovo_Id(clingleid);

			Intent i = new Intent(NewSplashScreen.this, ActivityTab.class);
			startActivity(i);
			SharedPreferences.Editor edit1 = settings.edit();
			edit1.putString("tabname", "tid1");
			edit1.commit();
			finish();
		}
		else
		{
			startActivity(new Intent(NewSplashScreen.this, NewLogin.class));
			finish();
		}

	}

	/**
	 * Dialog 1 is the no-connection alert from onCreate, and its OK finishes the splash; dialog 0
	 * opens the system location settings for a result, and dialog 2 only dismisses itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 0:
			dialog = new AlertDialog.Builder(this).setMessage("Location is Disabled")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 1);
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							NewSplashScreen.this.finish();
						}
					}).create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.settitle)
					.setMessage(R.string.setmessage).setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							NewSplashScreen.this.finish();
						}
					}).create();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Are you indoors ?")
					.setMessage("For GPS to work you must be outdoors,with a view of sky.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}

	/**
	 * Timeout path on the Timer thread: unregisters both listeners and hands myloc to the matching
	 * handler, so the activity work still happens on the main thread.
	 */
	class GetLocation extends TimerTask
	{
		@Override
		public void run()
		{
			if (locationListenerGps != null)
			{
				lm.removeUpdates(locationListenerGps);
			}
			if (locationListenerNetwork != null)
			{
				lm.removeUpdates(locationListenerNetwork);
			}

			if (myloc != null)
			{
				String mylat = String.valueOf(myloc.getLatitude());
				String mylag = String.valueOf(myloc.getLongitude());
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", mylat);
				bn.putString("lag", mylag);
				msg.setData(bn);
				myhandle.sendMessage(msg);
			}
			else
			{
				Message msg = Message.obtain();
				Bundle bn = new Bundle();
				bn.putString("lat", "Test hi");
				msg.setData(bn);
				myhandle2.sendMessage(msg);
			}
		}
	}
}
