/*
 * Records the device's position once and then stops itself. On creation it asks the
 * LocationManager for updates from both the network provider and GPS. The first listener to get a
 * non-null fix writes latitude and longitude as strings into the twitprefss preferences under lat
 * and long, removes both listeners and calls stopSelf. onDestroy removes both listeners again in
 * case the service stops before any fix arrives. onBind returns null, so the service cannot be
 * bound.
 */
package com.lanvovo;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LoctionListenerService extends Service {
	NotificationManager mNotManager;
	private int SIMPLE_GPS_NOTFICATION_ID;
	private int SIMPLE_NETWORK_NOTFICATION_ID;
	CharSequence contentTitle = "Notification Details...";
	CharSequence contentText = "Your Location has been Updated";
	LocationManager lm;
	SharedPreferences myprefs;
	/**
	 * Last fix as text, shared by both listeners and written from whichever callback runs.
	 */
	String lat_from_listener, lag_from_listener;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		registerToLocationUpdates();
	}

	/*
	 * Registering to the location updates
	 */
	public void registerToLocationUpdates() {
		mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		// A minimum time and distance of 0 ask the network provider for updates as often as it can
		// deliver them.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				networkLocationListener);

		// GPS updates are spaced at least 35*1000 = 35000 ms apart, with no minimum distance.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35*1000, 0,
				gpsLocationListener);
	}

	/*
	 * LocationListener instance
	 */
	LocationListener gpsLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null) {
				lat_from_listener = String.valueOf(location.getLatitude());
				lag_from_listener = String.valueOf(location.getLongitude());

				if ((lat_from_listener.length() != 0) && (lag_from_listener.length() != 0)) {
					// The same preferences file that MyConstant reads at startup.
					SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("lat", lat_from_listener);
					edit.putString("long", lag_from_listener);
					// commit writes synchronously, so the values are stored before the service
					// stops.
					edit.commit();

					lm.removeUpdates(this);
					lm.removeUpdates(gpsLocationListener);
					// Removing both listeners means only the first fix, from either provider, is
					// saved.
					lm.removeUpdates(networkLocationListener);
					stopSelf();
				} 
			} 
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/*
	 * LocationListener instance
	 */
	LocationListener networkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null) {
				lat_from_listener = String.valueOf(location.getLatitude());
				lag_from_listener = String.valueOf(location.getLongitude());

				if ((lat_from_listener.length() != 0) && (lag_from_listener.length() != 0)) {
					SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("lat", lat_from_listener);
					edit.putString("long",lag_from_listener );
					edit.commit();

					lm.removeUpdates(this);
					lm.removeUpdates(gpsLocationListener);
					lm.removeUpdates(networkLocationListener);
					stopSelf();
				} 
			} 
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public void log(String string) {
	}

	@Override
	public void onDestroy() {
		if (lm != null) {
			lm.removeUpdates(gpsLocationListener);
			lm.removeUpdates(networkLocationListener);
		}
		stopSelf();
	}
}
