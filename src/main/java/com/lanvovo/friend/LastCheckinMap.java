/*
 * Shows a map of the places passed in the "mylist" extra, a list of maps with "name", "lat" and
 * "lon" strings. The map is centred at zoom 17 on the first place. SitesOverlay places one marker
 * per entry, and tapping a marker shows that place's name. A MyLocationOverlay sits on top, and
 * its compass runs only between onResume and onPause.
 */
package com.lanvovo.friend;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LastCheckinMap  extends MapActivity  {
	private MapView map=null;
	private MyLocationOverlay me=null;
	private SitesOverlay sites=null;
	
	/**
	 * Must arrive non-empty with numeric lat and lon strings; onCreate reads entry 0 without
	 * checking, and Double.valueOf throws on text that is not a number.
	 */
	ArrayList<HashMap<String,String>>mylist=new ArrayList<HashMap<String,String>>();
	
	String lat,lon,placename;
	/**
	 * Index of the entry added first as the centre marker; the overlay loop skips it so that entry
	 * is not added twice.
	 */
	int selectedlistid;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.traffic_map);
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Medium-density (160 dpi) screens are locked to portrait.
		if(dm.densityDpi==160){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mylist=(ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("mylist");
		
		Log.d("mylist", mylist.toString());
		((TextView)findViewById(R.id.listheader)).setText("Map View");
		
		placename=mylist.get(0).get("name");
		Log.d("name",placename);
		
		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
			
		lat=mylist.get(0).get("lat");
		lon=mylist.get(0).get("lon");
		
		selectedlistid=0;
		
		Log.d("lat",lat);
		
		map=(MapView)findViewById(R.id.map); 
		map.getController().setCenter(getPoint(Double.valueOf(lat), Double.valueOf(lon))); 
		map.getController().setZoom(17);
		map.setBuiltInZoomControls(true);
		
		sites=new SitesOverlay();
		map.getOverlays().add(sites);

		// Added after the sites overlay, so it draws above the place markers.
		me=new MyLocationOverlay(this, map);
		map.getOverlays().add(me);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause, so the compass sensor runs only while the map is
		// visible.
		me.enableCompass();
	}
	@Override
	public void onPause() {
		super.onPause();
		me.disableCompass();
	}
	protected boolean isRouteDisplayed() {
		return(false);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// S toggles satellite view and Z shows the zoom controls; both are consumed. Back closes
		// the screen, H is swallowed, and other keys go to the default handling.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_S) {
			map.setSatellite(!map.isSatellite());
		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			map.displayZoomControls(true);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_H) {
			return true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return (result);
	}

	/**
	 * Carries its own drawable so each item can supply its marker; getMarker applies the requested
	 * state bits to that drawable before returning it.
	 */
	class CustomItem extends OverlayItem
	{
		Drawable marker = null;
		CustomItem (GeoPoint pt, String name, String snippet, Drawable marker)
		{
			super(pt, name, snippet);
			this.marker = marker;
		}
		public Drawable getMarker(int stateBitset)
		{
			Drawable result = marker;
			setState(result, stateBitset);
			return(result);
		}
	}

	private class SitesOverlay extends ItemizedOverlay<CustomItem>
	{
		/**
		 * Each item's title is its list index as a string and its snippet is the place name. For a
		 * list of three, the items are indexes 0, 1 and 2 in that order.
		 */
		private List<CustomItem> items = new ArrayList<CustomItem>();

		public SitesOverlay() {
			// No default marker is given, because every CustomItem supplies its own.
			super(null);
			
			items.add(new CustomItem(getPoint(Double.valueOf(lat), Double.valueOf(lon)), String.valueOf(selectedlistid), placename, getMarker(R.drawable.marker2)));
			
			if (!(mylist.size()==0)) {
			for (int i = 0; i < mylist.size(); i++)
			{
					if (i != selectedlistid){
						items.add(new CustomItem(getPoint(Double.valueOf(mylist.get(i).get("lat")), Double.valueOf(mylist.get(i).get("lon"))), String.valueOf(i), (mylist.get(i).get("name")), getMarker(R.drawable.marker2)));
					}
			}
			}

			// Must run after items is filled, because populate reads size and createItem to build
			// the overlay.
			populate();
		}

		@Override
		protected CustomItem createItem(int i)
		{
			return items.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
				super.draw(canvas, mapView, shadow);
		}

		@Override
		protected boolean onTap(int i)
		{
				// Shows the tapped place's name, taken from the snippet.
				Toast.makeText(LastCheckinMap.this, items.get(i).getSnippet(), Toast.LENGTH_SHORT).show();
				Integer.parseInt(items.get(i).getTitle());
				return (true);
		}

		public int size()
		{
			return items.size();
		}

		private Drawable getMarker(int resource)
		{
			Drawable marker = getResources().getDrawable(resource);
			marker.setBounds(
					10,
					0,
					marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			// Sets the bounds so the bottom centre of the image sits on the map point.
			boundCenterBottom(marker);
			return marker;
		}
	}

	private GeoPoint getPoint(double lat, double lon)
	{
			// GeoPoint takes integer microdegrees, so degrees are scaled by one million and
			// truncated; for example, 51.5074 becomes 51507400.
			return(new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
