/*
 * Shows a list of friends on a map, each at their position with their own image as the marker. The
 * list comes in as the intent extra "mylist", a list of maps with keys lat, lon, name, placename,
 * imageName and id, and the map centres on its first entry. GetAllFriendListLastCheckinTask builds
 * SitesOverlay in the background, loading one image per entry and updating the shared progress
 * dialog pd, then adds the overlay on the UI thread. At the same time a thread loads AWS
 * credentials from an asset file; if they are missing, the activity shows an error and finishes.
 * Tapping a marker shows a toast and opens MyProfile.
 */
package com.lanvovo.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.images.ImageLoader;
import com.lanvovo.DataHolder;
import com.lanvovo.R;
import com.lanvovo.profile.MyProfile;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class FriendsOnMap extends MapActivity {
	/**
	 * Static, so it is shared by every CustomItem; it holds whichever marker getMarker returned
	 * last.
	 */
	static Drawable result;
	private MapView map = null;
	Bitmap myImage;
	Toast toast;
	View toastview;
	TextView toasttext;
	String lat, lon;

	ArrayList<HashMap<String, String>> mylist;
	AsyncTask<Void, Void, Boolean> getlastcheckinfriends;
	private static MyLocationOverlay me = null;
	/**
	 * Created on the task's background thread and read in onPostExecute on the UI thread.
	 */
	private static SitesOverlay sites = null;
	Handler mHandler;
	public static final String BUCKET_NAME = "iphone-lanvovo";

	public static BasicAWSCredentials credentials = null;
	private boolean credentials_found;

	/**
	 * Number of markers built so far, counted up in SitesOverlay.getMarker and shown in the
	 * progress message.
	 */
	int count;
	int imagesize;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.traffic_map);
		mHandler = new Handler();
		startGetCredentials();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only medium and high densities set imagesize; any other density leaves it at 0.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
			imagesize = 50;
		else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
			imagesize = 100;

		mylist = (ArrayList<HashMap<String, String>>) getIntent()
				.getSerializableExtra("mylist");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 40);
		toastview = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.toastmessage, null, false);
		toasttext = (TextView) toastview.findViewById(R.id.toast_msg);
		toast.setView(toastview);

		// A null extra skips all map setup; a non-null but empty list throws
		// IndexOutOfBoundsException at get(0).
		if (mylist != null) {
			lat = mylist.get(0).get("lat");
			lon = mylist.get(0).get("lon");
			map = (MapView) findViewById(R.id.map);
			map.getController().setCenter(
					getPoint(Double.valueOf(lat), Double.valueOf(lon)));
			map.getController().setZoom(17);
			map.setBuiltInZoomControls(true);
			// The overlay of friends is added later, in onPostExecute, so it sits after the
			// location overlay in the list and is drawn over it.
			getlastcheckinfriends = new GetAllFriendListLastCheckinTask()
					.execute();
			me = new MyLocationOverlay(this, map);
			map.getOverlays().add(me);
		}

	}

	protected boolean isRouteDisplayed() {

		return false;
	}

	private class GetAllFriendListLastCheckinTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Closes any dialog left from an earlier run, so that only one is ever shown.
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(FriendsOnMap.this);
			pd.setMessage("Loading Images...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Building SitesOverlay loads every image here, off the UI thread; any exception while
			// building gives false.
			boolean res;
			try {
				sites = new SitesOverlay();
				res = true;
			} catch (Exception e) {

				res = false;
				e.printStackTrace();
			}
			return res;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.d("ven", "invalidating");
				map.getOverlays().add(sites);

				map.invalidate();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
				
			}
			if (pd != null)
				pd.dismiss();
		};

		@Override
		protected void onCancelled() {
			// Once the task is cancelled, this clears the list, because onDestroy leaves it alone
			// while the task may still be reading it.
			if (mylist != null) {
				mylist.clear();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean res = false;
		// S switches between satellite and map view, and Z shows the zoom controls; every other
		// key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_S) {
			map.setSatellite(!map.isSatellite());
			res = true;
		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			map.displayZoomControls(true);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	private GeoPoint getPoint(double lat, double lon) {

		// Converts degrees to microdegrees, e.g. 12.345678 gives 12345678; the int cast truncates
		// toward zero.
		return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	class CustomItem extends OverlayItem {
		Drawable marker = null;

		CustomItem(GeoPoint pt, String name, String snippet, Drawable marker) {
			super(pt, name, snippet);
			this.marker = marker;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			// Applies the item's state bits (such as focused or pressed) to its own drawable
			// before returning it.
			result = marker;
			setState(result, stateBitset);
			return (result);
		}
	}

	private class SitesOverlay extends ItemizedOverlay<CustomItem> {
		private List<CustomItem> items = new ArrayList<CustomItem>();

		public SitesOverlay() {
			// No default marker is given because every item supplies its own.
			super(null);

			for (int i = 0; i < mylist.size(); i++) {
				// When the task is cancelled the loop stops early, and the items built up to that
				// point are still populated.
				if (getlastcheckinfriends != null && getlastcheckinfriends.isCancelled())
					break;
				// The snippet is "name,placename"; onTap splits it on commas, so a name that
				// contains a comma moves the fields, and a missing value shows up as "null".
				items.add(
						new CustomItem(getPoint(Double.valueOf(mylist.get(i)
								.get("lat")), Double.valueOf(mylist.get(i).get(
								"lon"))),
								" ",
								new StringBuilder(String.valueOf(mylist.get(i).get("name"))).append(",").append(mylist.get(i).get("placename")).toString(),
								getMarker(mylist.get(i).get("imageName")))

				);

			}

			// Must run after every item has been added so that the overlay reads size and
			// createItem for the full list.
			populate();

		}

		@Override
		protected CustomItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);

		}

		@Override
		protected boolean onTap(int i) {
			// For example, "Ann,Cafe" becomes "Ann<br>Cafe", which shows as two lines in the
			// custom toast.
			String[] name_loc = items.get(i).getSnippet().split(",");
			
				toasttext.setText(Html.fromHtml(new StringBuilder(String
						.valueOf(name_loc[0])).append("<br>").append(name_loc[1])
						.toString()));
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
				Intent in= new Intent(FriendsOnMap.this, MyProfile.class);
				// Index i matches mylist because items were added in the same order, starting at
				// 0.
				in.putExtra("new_clings_id", mylist.get(i).get("id"));
				startActivity(in);

			return (true);
		}

		@Override
		public int size() {
			return (items.size());
		}

		// Builds the marker from myImage and reports loading progress on the UI thread.
		private Drawable getMarker(String imageFile) {
			Drawable marker = null;
			
				Log.d("map", "stat -1");
				
					Log.d("map", "get S3");
				
					Log.d("map", "get is");

					Log.d("map", "get bitmap");
					// Each call overwrites myImage, so onDestroy can only recycle the last bitmap
					// loaded.
					myImage = new ImageLoader(FriendsOnMap.this).getBitmap(imageFile);
					marker = new BitmapDrawable(myImage);
					marker.setBounds(0, 0, marker.getIntrinsicWidth(),
							marker.getIntrinsicHeight());
				
					Log.d("map", "com -1");
					// Anchors the marker's bottom centre on the point.
					boundCenterBottom(marker);
			count++;
			// This method runs on the background thread, so the dialog is updated through the UI
			// thread; for example, the third of five entries shows "Loading 3 out of 5".
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					pd.setMessage("Loading " + count + " out of "
							+ mylist.size());
					
				}
			});
			
			return marker;
		}
	}

	private ProgressDialog pd;

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (getlastcheckinfriends != null) {
			// cancel(false) does not interrupt the thread; the constructor's loop notices
			// isCancelled and stops.
			getlastcheckinfriends.cancel(false);
		}
		// The list is cleared here only if no task is using it; otherwise onCancelled clears it.
		if (mylist != null && (getlastcheckinfriends == null
				|| getlastcheckinfriends.getStatus() == AsyncTask.Status.FINISHED)) {
			mylist.clear();
		}
		if (myImage != null) {
			myImage.recycle();
			myImage = null;
		}

		System.gc();
	}

	private void startGetCredentials() {
		// Reads the properties file off the UI thread, because opening an asset is I/O.
		Thread t = new Thread() {
			public void run() {
				try {
					Log.d("tag", "1");
					Properties p = new Properties();
					Log.d("tag", "2");
					Log.d("tag", p.toString());
					Log.d("tag", "3");
					Log.d("tag", "4");
					InputStream properties_is = getResources().getAssets()
							.open("AwsCredentials.properties");
					p.load(properties_is);
					Log.d("tag", "5");
					String accessKey = p.getProperty("accessKey");
					String secretKey = p.getProperty("secretKey");
					Log.d("tag", "6");
					// Either key being null, empty or the literal CHANGEME counts as not
					// configured.
					if (accessKey == null || accessKey.equals("")
							|| accessKey.equals("CHANGEME") || secretKey == null
							|| secretKey.equals("")
							|| secretKey.equals("CHANGEME")) {
						Log.d("tag", "Aws Credentials not configured correctly.");
						credentials_found = false;
					} else {
						Log.d("tag", "7");
						credentials = new BasicAWSCredentials(
								p.getProperty("accessKey"),
								p.getProperty("secretKey"));
						DataHolder dh = new DataHolder();
						dh.setBasicCredientails(credentials);
						Log.d("tag", "8");
						credentials_found = true;
					}
				} catch (Exception e) {
					Log.d("tag",
							" exception in getting s3 creditails -- >"+e.getMessage());
					e.printStackTrace();
					credentials_found = false;
				}
				// Posts to the Handler created in onCreate, so that updateUi runs on the main
				// thread whether loading succeeded or failed.
				mHandler.post(postResults);
			}
		};
		t.start();
	}

	private final Runnable postResults = new Runnable() {
		public void run() {
			updateUi();
		}
	};

	protected void updateUi() {
		// credentials_found is written by the loader thread before it posts this Runnable; when it
		// is false the activity finishes.
		if (credentials_found) {
			Log.d("tag", "Succeed in getting credials");
		} else {
			Toast.makeText(this.getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
			FriendsOnMap.this.finish();
		}
	}
	
}
