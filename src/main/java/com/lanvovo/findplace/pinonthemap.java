package com.lanvovo.findplace;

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
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvovo.Getcurrentplace;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONObject;

/**
 * 
 * This activity lets the user pin a place on the map and returns the pinned
 * latitude and longitude.
 * 
 */

public class pinonthemap extends MapActivity {
	String lat;

	String lon;

	String newlatitude;

	String newlagitude;

	String lati;

	String longi;

	String jplaceid;

	private ProgressDialog pd;

	String url;

	boolean byMap = true;

	String resultLatitude;

	String resultLongitude;

	boolean fromnearbyvenulist,fromleaveclingsearchonly,fromcheckinsearchonly;
	
	TextView emptytxt;

	private MapController myMapController;

	/** Map elements */

	private MapView myMapView;

	/**
	 * 
	 * Finishes this screen when the logged-out broadcast is received.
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
		setContentView(R.layout.pinonthemap);
		/**
		 * This activity is use for pin a place on the map
		 */
		if (Utils.isDataConnected(this))
		{
				
			Intent i = getIntent();
			fromnearbyvenulist = i.getBooleanExtra("fromnearbyvenulist", false);
			fromleaveclingsearchonly = i.getBooleanExtra("fromleaveclingsearchonly", false);
			fromcheckinsearchonly = i.getBooleanExtra("fromcheckinsearchonly", false);
			
			// Register broadcast receiver
			registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
			emptytxt = (TextView) findViewById(R.id.emptytxt);
			emptytxt.setText("Now tell us Where is it? Tap on the map to locate the pin. You can also drap & drop the pin to relocate it.");
			SharedPreferences settings1 = getSharedPreferences(
					"twitprefss",
					MODE_PRIVATE);
			lati = settings1.getString("lat",
					lat);
			longi = settings1.getString("long",
					lon);
			// Load map
			setMyNewPlaceScreen();
			findViewById(R.id.touchpin).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Sends back the last centered pin as decimal degree strings. They are null if
					// the map could never be centered.
					Intent i = new Intent(pinonthemap.this, Getcurrentplace.class);
					i.putExtra("pinLatitude", resultLatitude);
					i.putExtra("pinLongitude", resultLongitude);
					i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
					i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
					i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
					setResult(Activity.RESULT_OK, i);
					finish();
					
				}
			});
		}else{
			showDialog(0);
		}
	}

	/**
	 * For view the map for new place
	 */
	
	private void setMyNewPlaceScreen() {
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapController = myMapView.getController();
		myMapView.setBuiltInZoomControls(true);
		// Street-level zoom, so a tap lands close to the intended spot.
		myMapView.getController().setZoom(17);
		if (byMap) {
			try {
				// Stored degree strings become integer microdegrees, for example "12.345678" gives
				// 12345678. A null or non-numeric value throws here and is caught. The map then
				// keeps its default center and resultLatitude stays null.
				GeoPoint initGeoPoint = new GeoPoint((int) (Double.valueOf(lati) * 1E6), (int) (Double.valueOf(longi) * 1E6));
				CenterLocation(initGeoPoint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Change the center location for the map
	 * 
	 * @param centerGeoPoint
	 *            : Center point
	 */
	private void CenterLocation(GeoPoint centerGeoPoint) {
		myMapController.animateTo(centerGeoPoint);
		myMapController.setCenter(centerGeoPoint);
		// Converts microdegrees back to degrees, for example 12345678 gives "12.345678". These
		// strings are the values returned when the pin is confirmed.
		resultLatitude = String.valueOf(((double) centerGeoPoint
				.getLatitudeE6()) / 1000000);
		resultLongitude = String.valueOf(((double) centerGeoPoint
				.getLongitudeE6()) / 1000000);
		placeMarker(centerGeoPoint.getLatitudeE6(), centerGeoPoint
				.getLongitudeE6());
	}

	/**
	 * Place marker for the map
	 * 
	 * @param markerLatitude
	 *            latitude of the marker in microdegrees
	 * @param markerLongitude
	 *            longitude of the marker in microdegrees
	 */
	private void placeMarker(int markerLatitude, int markerLongitude) {
		Drawable marker = (Drawable) this.getResources().getDrawable(
				R.drawable.pin);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
				.getIntrinsicHeight());
		// Removing old locations from the map
		if (!myMapView.getOverlays().isEmpty()) {
			myMapView.getOverlays().clear();
		}
		// Adding new location to the map
		myMapView.getOverlays().add(
				new InterestingLocations(marker, markerLatitude, markerLongitude));
	}

	/**
	 * Add marker on the map at selected place
	 * 
	 */
	
	class InterestingLocations extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> locations = new ArrayList<OverlayItem>();

		private Drawable marker;

		private OverlayItem myOverlayItem;

		boolean MoveMap;

		public InterestingLocations(Drawable defaultMarker, int LatitudeE6,
				int LongitudeE6) {
			super(defaultMarker);

			this.marker = defaultMarker;

			GeoPoint myPlace = new GeoPoint(LatitudeE6, LongitudeE6);

			myOverlayItem = new OverlayItem(myPlace, "My Place", "My Place");

			locations.add(myOverlayItem);

			// populate must run after the item is added, so that the overlay reads size and
			// createItem with the pin present.
			populate();

		}

		@Override
		protected OverlayItem createItem(int i) {

			return locations.get(i);

		}

		@Override
		public int size() {

			return locations.size();

		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			super.draw(canvas, mapView, shadow);

			// Anchor the marker at its bottom center
			boundCenterBottom(marker);
		}

		@Override
		public boolean onTouchEvent(android.view.MotionEvent event,
				MapView mapView) {

			int action = event.getAction();

			// A drag sets MoveMap, so only an ACTION_UP without one moves the pin to the touched
			// point.
			if (action == MotionEvent.ACTION_UP) {

				if (!MoveMap) {

					Projection proj = myMapView.getProjection();

					// Converts screen pixels of the touch into a map GeoPoint in microdegrees.
					GeoPoint loc = proj.fromPixels((int) event.getX(),
							(int) event.getY());

					// Drops the current pin overlay. CenterLocation then places a new one at the
					// tapped point.
					myMapView.getOverlays().remove(0);

					CenterLocation(loc);

				}

			} else if (action == MotionEvent.ACTION_MOVE) {

				MoveMap = true;

			} else if (action == MotionEvent.ACTION_DOWN) {

				MoveMap = false;

			}
			return super.onTouchEvent(event, mapView);
		}

	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is drawn on this map.
		return false;
	}

	/**
	 * Call when Activity Destroyed
	 */
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		/**
		 * Unregister the broadcast receiver When this screen destroyed
		 */
		if (mLoggedOutReceiver != null) {
			try {
				unregisterReceiver(mLoggedOutReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver is not registered when there was no data connection
			}
		}

	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case 0:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			/** Setting the title */

			builder.setTitle(R.string.settitle);

			/** Setting the icon for the Dialog */

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			/** Setting the message */

			builder.setMessage(R.string.setmessage);

			/** Setting the positive button */

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					finish();

				}

			});

			dialog = builder.create();

			break;

		}
		return dialog;
	}
	
	
	/**
	 * 
	 * Loads place details from the given URL and stores the place id.
	 */
	class GetAllPinMapTask extends AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {

			// Dismisses any earlier progress dialog, so only one is shown at a time.
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(pinonthemap.this);

			pd.setMessage("Loading ...");
			pd.show();

		}

		protected Boolean doInBackground(String... urls) {
			try {
				HttpClient httpclient = new HttpClient();
				// The connection timeout is 20000 ms, which is 20 seconds.
				httpclient.getParams().setParameter("http.connection.timeout",
						new Integer(20000));
				GetMethod httpget = new GetMethod();
				httpget.setURI(new URI(urls[0], false));
				JSONObject obj = null;
				int resCode = httpclient.executeMethod(httpget);
				// Get the result of the query
				if (resCode != HttpStatus.SC_OK) {
					httpget.releaseConnection();
				} else {
					obj = new JSONObject(httpget.getResponseBodyAsString());
					httpget.releaseConnection();
					// The place id is read from response.status.place_details.Id. A missing level
					// throws and is caught below.
					JSONObject obj4 = obj.getJSONObject("response").getJSONObject("status").getJSONObject("place_details");
					jplaceid = obj4.getString("Id");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always reports true, even after a failure, so onPostExecute only closes the progress
			// dialog.
			return true;
		}

		protected void onPostExecute(Boolean result) {

			if (pd != null) {
				pd.dismiss();

			}
		}
	}
}
