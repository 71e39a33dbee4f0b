/*
 * Shows a list of venues near the device and lets the user search for a place or add one. On
 * creation it starts FetchCordinates, which waits for one fix from the network or GPS provider,
 * saves it to shared preferences, then runs GetAllNearvenuTask for page 1. LoadMoreList appends
 * later pages when the footer is tapped, and GetAllSearchTask replaces the list with keyword
 * results. All three tasks post form fields through PostDataHelper, parse response.venues.item
 * into string maps held in VenuNamesList, and hand that list to MyAdapter, which draws the rows
 * and computes distances from the saved coordinates. Tapping a row either opens venue details or
 * returns the venue to the caller as the activity result.
 */
package com.lanvovo.venu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.Getcurrentplace;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.images.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyVenuList extends ListActivity
{
	private Button go;
	
	/**
	 * Single progress dialog shared by the three list tasks; each task dismisses whatever is
	 * showing before it replaces the dialog.
	 */
	private ProgressDialog pd;
	
	/**
	 * Rows of the current list, one map per venue keyed by address, name, Id, Image, source,
	 * category, placeid, Distance, gotlatitude and gotlagitude. The two full-load tasks replace it
	 * with a new list, and LoadMoreList appends to it, relying on the adapter holding this same
	 * list object.
	 */
	private ArrayList<HashMap<String,String>> VenuNamesList = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Page number last requested; page 1 comes from the first load, and each footer tap increments
	 * it before the request, so the first tap asks for page 2.
	 */
	int pagecount=1;
	
	String limit="10";
	
	/**
	 * Read from the clingleid preference, defaulting to "-1" when absent, and sent as CId with
	 * searches.
	 */
	String lanvovoId;
	
	/**
	 * Set on the LoadMoreList worker thread when the response has no item key, then read in its
	 * onPostExecute to tell the end of the list apart from an error.
	 */
	boolean noMoreItems;
	
	double distanceinkm;
	
	MyAdapter adap;

	EditText search_txt;
	
	EditText search_txt_me;
	
	/**
	 * Created by each new MyAdapter; onDestroy clears the cache of the most recent one.
	 */
	ImageLoader image_loader;
	
	/**
	 * Load-more footer; its click fetches the next page, and it is removed after a search or once
	 * the server reports no more items.
	 */
	View footerView;
	
	String lat,lon,url,Nearbysearch;
	
	AsyncTask<String, Void,Boolean> getListTask,getListSearchTask,loadMoreListTask;
	
	/**
	 * Launch flags read from the starting intent and passed on unchanged to Getcurrentplace when a
	 * place is added.
	 */
	boolean fromleaveclingsearchonly;
	
	boolean fromcheckinsearchonly;
	
	/**
	 * Preferences file holding lat, long and clingleid; the location listeners write lat and long
	 * here.
	 */
	SharedPreferences settings;
	
	/**
	 * Coordinates as strings read from preferences, null until a location has been saved. These,
	 * not FetchCordinates' own fields of the same names, feed the distance column and the
	 * requests.
	 */
	String lati,longi;
	/**
	 * Kept so onDestroy can cancel the location task and unregister its listeners.
	 */
	FetchCordinates fetchCordinates;
	
	/**
	 * Shared inflater, set by the MyAdapter constructor before any row is drawn.
	 */
	LayoutInflater mInflater;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearvenulist);
		
		// The location lookup starts before the connectivity check below, so it runs even when the
		// no-connection dialog is shown.
		startService();
		
		// Finishes this screen when a logout broadcast arrives; paired with unregisterReceiver in
		// onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));	
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent so it can be attached as a list footer; footers are added
		// here, before loadList calls setAdapter.
		footerView = inflater.inflate(R.layout.listfooter, null, false);
		getListView().addFooterView(footerView);
		
		LayoutInflater inflater_for_search_footer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Second footer holding the check-in-here and add-place buttons; they stay hidden until a
		// search is started with the go button.
		View SearchfooterView = inflater_for_search_footer.inflate(R.layout.listfooter_forsearch, null, false);
		getListView().addFooterView(SearchfooterView);
		
		SearchfooterView.findViewById(R.id.checkinhere).setVisibility(View.GONE);		
		SearchfooterView.findViewById(R.id.addplace).setVisibility(View.GONE);
		
		// Keeps the keyboard closed on entry so it does not open over the list.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		settings = (SharedPreferences) getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		
		fromleaveclingsearchonly=getIntent().getBooleanExtra("fromleaveclingsearchonly", false);
		
		fromcheckinsearchonly=getIntent().getBooleanExtra("fromcheckinsearchonly", false);
		
		// Hint shown only when launched with fromhelper; tapping the hint hides it again.
		if (getIntent().getBooleanExtra("fromhelper", false))
		{
			((TextView) findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt1)).setText(Html.fromHtml("Select the <b>place where you're, or search if not on the list.<b/>"));
			findViewById(R.id.txt1).setOnClickListener(new View.OnClickListener() 
			{
				 public void onClick(View v) 
				 {
					 ((TextView) findViewById(R.id.txt1)).setVisibility(View.GONE);
				 }
			});
		}
		
		if (Utils.isDataConnected(NearbyVenuList.this))
		{	
			// May still be null or hold an earlier fix at this point;
			// FetchCordinates.onPostExecute refreshes both once a new location has been saved.
			lati =settings.getString("lat", null);
			longi =settings.getString("long", null);
			lanvovoId=settings.getString("clingleid", "-1");
			VenuNamesList.clear();
			
			footerView.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View arg0)
				{
					pagecount++;
					// Arguments follow the order LoadMoreList.doInBackground reads them: URL,
					// device id, latitude, longitude, page, limit.
					loadMoreListTask=new LoadMoreList().execute("http://venues.example/api/v2.5/venue/get_all_venues_nearby.php",getDeviceId_2(),lati,longi,String.valueOf(pagecount),String.valueOf(15));
				}
			});
			
			findViewById(R.id.findplace).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					startActivity(new Intent(NearbyVenuList.this, NearbySearchList.class));
				}
			});
			
			search_txt = (EditText) findViewById(R.id.search);
			
			search_txt_me = (EditText) findViewById(R.id.search1);
			
			go = (Button) findViewById(R.id.go);
			go.setOnClickListener(new OnClickListener() 
			{
		        public void onClick(View arg0) 
		        {
		        	// Reveals the add-place and check-in-here footer buttons before the keyword is
		        	// checked, so they show even for an empty search.
		        	findViewById(R.id.checkinhere).setVisibility(View.VISIBLE);
	        		
	        		findViewById(R.id.addplace).setVisibility(View.VISIBLE);
	        		
	        		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(go.getWindowToken(), 0);
	                
		        	// An empty keyword only shows a toast; no request is made.
		        	if(search_txt.getText().length() == 0)
		        	{
		        		Toast.makeText(getApplicationContext(), R.string.searchtxt, Toast.LENGTH_SHORT).show();
		        	}
		        	else if(search_txt.getText() != null)
		        	{
		        		// Argument order matches GetAllSearchTask: URL, the second search box as
		        		// Location, coordinates, the first box as Keyword, device id and CId.
		        		getListSearchTask=new GetAllSearchTask().execute("http://venues.example/api/v2.5/venue/venue_search.php",search_txt_me.getText().toString(),lati,longi,search_txt.getText().toString(),getDeviceId_2(),lanvovoId);
		        	}
		        }
		    });
			
			SearchfooterView.findViewById(R.id.addplace).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View arg0) 
				{	
					// Both footer buttons need a keyword, since it becomes the new place's name.
					if(search_txt.getText().length() == 0)
					{
						Toast.makeText(getApplicationContext(), R.string.entersearch, Toast.LENGTH_SHORT).show();
					} 
					else
					{
						// Hands the typed name to Getcurrentplace to create a place, together with
						// the launch flags.
						Intent i = new Intent(NearbyVenuList.this, Getcurrentplace.class);
						i.putExtra("PlaceName", search_txt.getText().toString());
						i.putExtra("fromnearbyvenulist", true);
						i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
						i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
						startActivity(i);
					}
				}
			});
			
			SearchfooterView.findViewById(R.id.checkinhere).setOnClickListener(new OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					if(search_txt.getText().length() == 0)
					{
						Toast.makeText(getApplicationContext(), R.string.entersearch, Toast.LENGTH_SHORT).show();
					}
					else
					{
						 // Confirmation dialog 1; the check-in only starts from its YES button.
						 showDialog(1);
					}
				}
			});
		}
		else
		{
			// Without a data connection only dialog 0 is shown, and none of the list or search
			// listeners are set up.
			showDialog(0);
		}
	}
	
	private String getDeviceId_2() 
	{
		TelephonyManager  tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		/*
		 * getDeviceId() returns the unique device ID, 
		 * for example the IMEI for GSM and the MEID or ESN for CDMA phones.
		 */  
		return tm.getDeviceId();    
	}
	
	/**
	 * Wraps the given list in a new adapter; because the adapter keeps the list reference, later
	 * additions to the same list appear after notifyDataSetChanged.
	 */
	public void loadList(ArrayList<HashMap<String,String>>elements)
	{   
		adap=new MyAdapter(this,elements);
		getListView().setAdapter(adap);
	}
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		 Dialog result = null;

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
		 		
		 	case 1: 
		 		AlertDialog.Builder builder_for_check_in_place_creation = new AlertDialog.Builder(this);
		 		builder_for_check_in_place_creation.setTitle("Lanvovo");
		 		builder_for_check_in_place_creation.setIcon(android.R.drawable.ic_dialog_alert);
		 		builder_for_check_in_place_creation.setMessage("Are you sure about the place name?");
		 		builder_for_check_in_place_creation.setPositiveButton("YES", new DialogInterface.OnClickListener() 
		 		{
		 			public void onClick(DialogInterface dialog, int whichButton)
		 			{
		 				// The search text is read when YES is tapped, not when the dialog was
		 				// built, so the reused dialog still checks in the current name. The place
		 				// has no id, source or coordinates and is flagged isUseraddedPlace.
		 				Intent i = new Intent(NearbyVenuList.this, Common_venu_checkin.class);
		 				i.putExtra("source", "");
		 				i.putExtra("placeid", "");
		 				i.putExtra("placename", search_txt.getText().toString());
		 				i.putExtra("category", "null");
		 				i.putExtra("placeimage", "");
		 				i.putExtra("placeaddress", "");
		 				i.putExtra("isUseraddedPlace", true);
		 				i.putExtra("lat", "");
		 				i.putExtra("lon","");
		 				i.putExtra("isUseraddedPlace", true);
		 				startActivity(i);
		 			}
		 		});
		 		builder_for_check_in_place_creation.setNegativeButton("NO", new DialogInterface.OnClickListener() 
		 		{
		 			public void onClick(DialogInterface dialog, int whichButton)
		 			{
		 			}
		 		});
		 		result = builder_for_check_in_place_creation.create();
		 		break;
		 }
		 // Any other id yields null.
		 return result;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Only tasks still running are cancelled; a cancelled AsyncTask calls onCancelled instead
		// of onPostExecute, so it does not update the destroyed screen.
		if (getListTask != null && getListTask.getStatus() == AsyncTask.Status.RUNNING) {
			getListTask.cancel(true);
		}
		
		if (loadMoreListTask != null && loadMoreListTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadMoreListTask.cancel(true);
		}
		
		if (getListSearchTask != null && getListSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			getListSearchTask.cancel(true);
		}
		
		if(VenuNamesList != null)
			VenuNamesList.clear();	
		
		VenuNamesList = null;
		
		if(image_loader != null)
			image_loader.clearCache();
		
		if(mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
		
		// The listeners stay registered with the LocationManager even after the task is cancelled,
		// so they are removed explicitly.
		if (fetchCordinates != null && fetchCordinates.getStatus() == AsyncTask.Status.RUNNING) {
			fetchCordinates.cancel(true);
			fetchCordinates.mLocationManager.removeUpdates(fetchCordinates.mVeggsterLocationListener);
			fetchCordinates.mLocationManager.removeUpdates(fetchCordinates.mgpsLocationListener);
		}
	}
	
	/**
	 * Gets one location fix: onPreExecute registers a single listener, doInBackground waits for it
	 * to store a latitude, and onPostExecute uses the saved fix to load the first page.
	 */
	public class FetchCordinates extends AsyncTask<String, Integer,String> 
	{
		ProgressDialog progDailog=null;
		/**
		 * Written by a listener on the main thread and polled by doInBackground on the worker
		 * thread, hence volatile; a latitude of exactly 0.0 counts as no fix yet.
		 */
		public volatile double lati=0.0,longi=0.0;
		public LocationManager mLocationManager;
		public VeggsterLocationListener mVeggsterLocationListener;
		public GPSLocationListener mgpsLocationListener;
		@Override
		protected void onPreExecute() 
		{
			mVeggsterLocationListener = new VeggsterLocationListener();
			
			mgpsLocationListener = new GPSLocationListener();
			
			mLocationManager= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			 boolean gps_enabled = false;
			 boolean network_enabled = false;

			 // A provider check that throws is treated as disabled.
			 try 
			 {
			    gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 } 
			 catch(Exception ex)
			 {	
			 }	

			 try 
			 {
			    network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 } 
			 catch(Exception ex) 
			 {
			 }

			 Log.v("list","network_enabled   "+ network_enabled+ "gps_enabled  "+gps_enabled);
			 
			 if (gps_enabled || network_enabled)
			 {
					// Network is preferred: when both providers are on, only the network listener
					// is registered, with zero minimum time and distance so the first update is
					// delivered as soon as possible.
					if (network_enabled)     
					{
						Log.v("network", "yes");
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,mVeggsterLocationListener);
					}
					else
					{
						if (gps_enabled)
						{
							Log.v("Gps", "yes");
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0,mgpsLocationListener);
						}
					}
					
					// The dialog is created only on this branch; onPostExecute, which dismisses
					// it, runs only when the task was not cancelled, so it is never null there.
					progDailog = new ProgressDialog(NearbyVenuList.this);
					progDailog.setMessage("Finding Location...");
					
					progDailog.setIndeterminate(true);
					progDailog.setCancelable(true);
					progDailog.show(); 
			} 
			else 
			{
				// Cancelling here makes doInBackground return at once and skips onPostExecute, so
				// no venue list is requested.
				Toast.makeText(getApplicationContext(), "Unable to determine your correct location. Please make sure if network or GPS location settings are turned on, then retry", Toast.LENGTH_SHORT).show();
				cancel(true);
			}
		}
	@Override
	protected void onPostExecute(String result) 
	{
		// Reads back the strings saveLocation wrote rather than this task's doubles, so the
		// activity, the request and later distances share the same text values.
		progDailog.dismiss();
		NearbyVenuList.this.lati=settings.getString("lat", null);
		NearbyVenuList.this.longi=settings.getString("long", null);
	
		// The first load is always page 1 with a limit of 15, the same limit the footer uses.
		getListTask=new GetAllNearvenuTask().execute("http://venues.example/api/v2.5/venue/get_all_venues_nearby.php",getDeviceId_2(),settings.getString("lat", null),settings.getString("long", null),"1",String.valueOf(15));
	}
		
	@Override
	protected String doInBackground(String... params) 
	{
		 // Waits until one of the location listeners has stored a latitude, or the screen is left
		 while(lati==0.0 && !isCancelled())
		 {
		 }
		return null;
	}
	
	
	/**
	 * Both listener types do the same thing: remove both listeners so only one fix is taken, copy
	 * the fix into the task's fields, and persist it as strings.
	 */
	public class GPSLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			try {
		if(mgpsLocationListener!=null)
    	{
    		mLocationManager.removeUpdates(mgpsLocationListener);
    	}
		if(mVeggsterLocationListener!=null)
    	{
    		mLocationManager.removeUpdates(mVeggsterLocationListener);
    	}
		
    	// Storing a non-zero latitude here ends the wait loop in doInBackground.
    	lati=location.getLatitude();
    	longi=location.getLongitude();
    	
    	// String.valueOf turns, for example, 12.5 into "12.5", which the adapter later parses back
    	// with Float.valueOf.
    	String locs[]={String.valueOf(lati),String.valueOf(longi)};
    	
		 saveLocation(locs);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
		}
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
	}

	/**
	 * Network-provider listener; its onLocationChanged does the same work as
	 * GPSLocationListener's.
	 */
	public class VeggsterLocationListener implements LocationListener{
		@Override
		public void onLocationChanged(Location location) {
			int latitude = (int) (location.getLatitude()); 
			int longitude = (int) (location.getLongitude());
			int accuracy = (int) (location.getAccuracy());
			String Provider= location.getProvider();
			try{
		if(mgpsLocationListener!=null)
    	{
    		mLocationManager.removeUpdates(mgpsLocationListener);
    	}
		if(mVeggsterLocationListener!=null)
    	{
    		mLocationManager.removeUpdates(mVeggsterLocationListener);
    	}
    	lati=location.getLatitude();
    	longi=location.getLongitude();
    	
    	 String locs[]={String.valueOf(lati),String.valueOf(longi)};
    	
    	 saveLocation(locs);
			}
			catch(Exception ex){
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

			Log.i("OnProviderDisabled","OnProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {

			Log.i("onProviderEnabled","onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			Log.i("onStatusChanged","onStatusChanged");
		}
	}	
	}
/**
 * Starts FetchCordinates; returns false only if creating or executing it throws.
 */
public boolean startService()
{	
	try
	{   
	fetchCordinates=new FetchCordinates();
	fetchCordinates.execute();
	
	}catch(Exception e)
	{
		return false;
	}
	return true;
}

/**
 * Builds, but does not show, an alert without buttons using the given title and message.
 */
public AlertDialog CreateAlert(String title,String message)
{
	AlertDialog alert=new AlertDialog.Builder(this).create();
	alert.setTitle(title);
    alert.setMessage(message);
  return alert;
	}
/**
 * Expects params[0] as latitude and params[1] as longitude; commit writes synchronously, so the
 * values are stored before onPostExecute reads them.
 */
void saveLocation(String params[]) 
{
	SharedPreferences.Editor edit = settings.edit();
	
	edit.putString("lat", params[0]);
	
	edit.putString("long", params[1]);
	
	edit.commit();
}


	/**
	 * Adapter over a list of venue maps; it keeps the list reference rather than a copy, so
	 * LoadMoreList's appends show after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter 
	{		
		Context ctx;
		
		ArrayList<HashMap<String,String>> elements;

		public MyAdapter(Context context,ArrayList<HashMap<String,String>> mylist)
		{
			this.elements =mylist;
			this.ctx=context;
			// Also sets the activity's shared inflater and a fresh ImageLoader, so each loadList
			// call replaces the loader that onDestroy will clear.
			mInflater = LayoutInflater.from(ctx); 
			image_loader = new ImageLoader(NearbyVenuList.this);
		}

		public int getCount() {

			return elements.size();
		}
		public Object getItem(int position) {

			return elements.get(position);
		}
		public long getItemId(int position) {

			// The row id is just the position.
			return position;
		}
		
		public View getView(int position,View convertView,ViewGroup parent) 
		{
			ViewHolder holder;
			
			// Recycled rows are reused through a ViewHolder stored as the view's tag, saving the
			// findViewById calls on each bind.
			if(convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.row_for_venu_list, null);
				holder = new ViewHolder();
			
				holder.list_name = (TextView) convertView.findViewById(R.id.first_row);
				holder.list_address = (TextView) convertView.findViewById(R.id.second_row);
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				holder.distance=(TextView)convertView.findViewById(R.id.third_row);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.list_name.setText(Html.fromHtml(elements.get(position).get("name")));
			
			// A distance is shown only when both own coordinates are known and the row has
			// non-empty gotlatitude and gotlagitude; otherwise the column is set to a blank so a
			// recycled row does not keep an old distance.
			if(lati != null && longi != null && elements.get(position).containsKey("gotlatitude") && elements.get(position).get("gotlatitude") != null && elements.get(position).get("gotlatitude").length() != 0 && elements.get(position).containsKey("gotlagitude") && elements.get(position).get("gotlagitude") != null && elements.get(position).get("gotlagitude").length() != 0)
			{					
				float dis =distFrom(Float.valueOf(lati), Float.valueOf(longi), Float.valueOf(elements.get(position).get("gotlatitude")), Float.valueOf(elements.get(position).get("gotlagitude")));
				
				// Up to two decimals, e.g. 1.1117 km shows as "1.11 km"; anything that rounds to
				// 0, such as 0.003 km, becomes "Nearby".
				DecimalFormat df = new DecimalFormat("##.##");
				
				String dist1 = df.format(dis);
				
				if(dist1.equals("0"))
					holder.distance.setText("Nearby");
				else
					holder.distance.setText(dist1+" km");
			}
			else
			{
				holder.distance.setText(" ");
			}
			 
			holder.list_address.setText(Html.fromHtml(elements.get(position).get("address")));
			
			// The row's image URL is stored as the view's tag and passed to ImageLoader to fill
			// the recycled ImageView.
			holder.image.setTag(elements.get(position).get("Image"));

				image_loader.DisplayImage(elements.get(position).get("Image"), NearbyVenuList.this, holder.image);
			
			// A new listener is bound on every call, so a recycled view always opens the row now
			// at this position.
			convertView.setOnClickListener(new OnItemClickListener(position,elements));
			
			return convertView;
		}

		/**
		 * Haversine distance: the radius 3958.75 is in miles, so dist is in miles, and multiplying
		 * by 1609 metres per mile and 0.001 gives kilometres. For points 0.01 degrees of latitude
		 * apart, c is about 0.0001745, dist about 0.691 miles, and the result about 1.11 km.
		 */
		public float distFrom(float lat1, float lng1, float lat2, float lng2)
		{
			double earthRadius = 3958.75;
			
			double dLat = Math.toRadians(lat2-lat1);
			
			double dLng = Math.toRadians(lng2-lng1);
			
			double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
			
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			
			double dist = earthRadius * c;

			int meterConversion = 1609;
			
			return (float) (dist * meterConversion *0.001);
		}	
		
		/**
		 * Captures the position and list at bind time for the row it is set on.
		 */
		private class OnItemClickListener implements OnClickListener
		{       
			private int mPosition;
			
			private ArrayList<HashMap<String,String>> mylist;
			
			OnItemClickListener(int position,ArrayList<HashMap<String,String>> newlist)
			{
				mPosition = position;
				mylist=newlist;
			}
			public void onClick(View arg0)
			{
				// A "from" extra decides the mode: with it the venue details screen opens; without
				// it the chosen venue goes back to the caller.
				if(getIntent().getStringExtra("from") != null) 
				{
					Intent i = new Intent(NearbyVenuList.this, Venudetails.class);
					i.putExtra("Category", mylist.get(mPosition).get("category"));
					i.putExtra("Id", mylist.get(mPosition).get("placeid"));
					startActivity(i);
				}
				else
				{
					Intent i = new Intent(NearbyVenuList.this, Leave_Lanvovo.class);
					i.putExtra("Category", mylist.get(mPosition).get("category"));
					i.putExtra("Id", mylist.get(mPosition).get("placeid"));
					i.putExtra("Name", mylist.get(mPosition).get("name"));
					// -1 is Activity.RESULT_OK; the intent only carries Category, Id and Name
					// back, and its Leave_Lanvovo target is not started here.
					setResult(-1, i);
					NearbyVenuList.this.finish();
				}
			}
		}
		
		class ViewHolder 
		{
			TextView list_name,list_address,distance;
			
			ImageView image;
		}
	}
	
	/**
	 * Loads page 1 of nearby venues and replaces the whole list; started only from FetchCordinates
	 * after a location fix.
	 */
	private class GetAllNearvenuTask extends AsyncTask<String, Void, Boolean>
	{
		 @Override
		protected void onPreExecute()
		{
			if(pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(NearbyVenuList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			// A fresh list is built on each run, so a failed request leaves the old adapter
			// showing its previous rows.
			VenuNamesList = new ArrayList<HashMap<String,String>>();
			 
			try 
			{
				ArrayList<String> keys = new ArrayList<String>();
				
				ArrayList<String> values = new ArrayList<String>();
				
				// Keys and values are parallel lists; the params array is read as URL, device id,
				// latitude, longitude, page, limit.
				keys.add("DeviceId");
				
				values.add(params[1]);
				
				keys.add("Latitude");
				
				values.add(params[2]);
				
				keys.add("Longitude");
				
				values.add(params[3]);
				
				keys.add("Page");
				
				values.add(params[4]);
				
				keys.add("Limit");
				
				values.add(params[5]);
				
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				
				String res = pdata.postData(params[0]);
				// A null response from PostDataHelper counts as a failure and ends in the error
				// toast.
				if(res == null)
					return false;
				// response and venues must exist or getJSONObject throws and the task fails; item
				// is optional, and a missing or non-array item yields an empty list that still
				// counts as success.
				JSONObject getvenue_object = new JSONObject(res).getJSONObject("response");
				
				JSONObject venu_obj = getvenue_object.getJSONObject("venues");
				
				JSONArray item_array = venu_obj.optJSONArray("item");
				
				if(item_array != null)
				{
					// A new map is created after each add because the list stores the map itself;
					// reusing one would make every row show the last venue.
					HashMap<String, String> map = new HashMap<String, String>();
					for(int i = 0; i< item_array.length(); i++)
					{
						map.put("address", item_array.getJSONObject(i).getString("Address").toString());
						
						map.put("name", item_array.getJSONObject(i).getString("Name").toString());
						
						map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
						
						map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
						
						map.put("source", item_array.getJSONObject(i).getString("Source").toString());
						
						map.put("category", item_array.getJSONObject(i).getString("Category").toString());
						
						// Id is stored twice, as Id and as placeid; the row click sends placeid
						// on.
						map.put("placeid", item_array.getJSONObject(i).getString("Id").toString());
						
						map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
						
						map.put("gotlatitude", item_array.getJSONObject(i).getString("Latitude").toString());
						
						map.put("gotlagitude", item_array.getJSONObject(i).getString("Longitude").toString());
						
						VenuNamesList.add(map);
						
						map = new HashMap<String, String>();
					}
				}
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean res)
		{
			if(pd != null)
				pd.dismiss();
			if(res) 
			{
				loadList(VenuNamesList);
			} 
			else 
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Keyword search: posts Location, Latitude, Longitude, Keyword, DeviceId and CId and, like the
	 * nearby load, replaces the whole list with a fresh one.
	 */
	private class GetAllSearchTask extends AsyncTask<String, Void, Boolean>
	{
		 @Override
		protected void onPreExecute()
		{
			if(pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(NearbyVenuList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			VenuNamesList = new ArrayList<HashMap<String,String>>();
			 
			try 
			{
				ArrayList<String> keys = new ArrayList<String>();
				
				ArrayList<String> values = new ArrayList<String>();
				
				keys.add("Location");
				
				values.add(params[1]);
				
				keys.add("Latitude");
				
				values.add(params[2]);
				
				keys.add("Longitude");
				
				values.add(params[3]);
				
				keys.add("Keyword");
				
				values.add(params[4]);
				
				 keys.add("DeviceId");
				 
			     values.add(params[5]);
			     
			     keys.add("CId");
			     
				 values.add(params[6]);
			    PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
			    
				String res = pdata.postData(params[0]);
				
				if(res == null)
				{
					return false;
				}
				
				JSONObject getvenue_object = new JSONObject(res).getJSONObject("response");
				
				JSONObject venu_obj = getvenue_object.getJSONObject("venues");
				
				JSONArray item_array = venu_obj.optJSONArray("item");
				
				if(item_array != null)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					for(int i = 0; i< item_array.length(); i++)
					{
						map.put("address", item_array.getJSONObject(i).getString("Address").toString());
						
						map.put("name", item_array.getJSONObject(i).getString("Name").toString());
						
						map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
						
						map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
						
						map.put("source", item_array.getJSONObject(i).getString("Source").toString());
						
						map.put("category", item_array.getJSONObject(i).getString("Category").toString());
						
						map.put("placeid", item_array.getJSONObject(i).getString("Id").toString());
						
						map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
						
						map.put("gotlatitude", item_array.getJSONObject(i).getString("Latitude").toString());
						
						map.put("gotlagitude", item_array.getJSONObject(i).getString("Longitude").toString());
						
						VenuNamesList.add(map);
						
						map = new HashMap<String, String>();
					}
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean res)
		{
			if(pd != null)
				pd.dismiss();
			if(res) 
			{
				getListView().removeFooterView(footerView);
				// A search answers every match at once: no "load more" follows it
				if(VenuNamesList.size() > 9)
				{
					loadList(VenuNamesList);
				}
				else
					loadList(VenuNamesList);
			} 
			else 
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Fetches the next page and appends it to the current list without rebuilding the adapter.
	 */
	private class LoadMoreList extends AsyncTask< String, Void, Boolean>
	{
		/**
		 * New rows are gathered here on the worker thread and only added to VenuNamesList in
		 * onPostExecute on the main thread, so the adapter's list never changes while it is being
		 * drawn.
		 */
		private ArrayList<HashMap<String, String>> moreItems = new ArrayList<HashMap<String, String>>();
		
		@Override
		protected void onPreExecute() 
		{
			if(pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(NearbyVenuList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		
		 @Override
		protected Boolean doInBackground(String... params)
		{
			 // Reset on each run so an earlier end-of-list flag does not carry over to a later
			 // failure.
			 noMoreItems = false;
			 
			 try 
			 {
				ArrayList<String> keys = new ArrayList<String>();
				
				ArrayList<String> values = new ArrayList<String>();
				
				keys.add("DeviceId");
				
				values.add(params[1]);
				
				keys.add("Latitude");
				
				values.add(params[2]);
				
				keys.add("Longitude");
				
				values.add(params[3]);
				
				keys.add("Page");
				
				values.add(params[4]);
				
				keys.add("Limit");
				
				values.add(params[5]);
				
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				
				String res = pdata.postData(params[0]);
				
				if(res == null)
				{
					return false;
				}
				JSONObject getvenue_object=new JSONObject(res).getJSONObject("response");
				
				JSONObject venu_obj =getvenue_object.getJSONObject("venues");
				
				// A response without an item key marks the end of the pages: the footer is removed
				// and a no-more toast is shown instead of the error toast.
				if(!venu_obj.has("item"))
				{
					noMoreItems = true;
					return false;
				}
				
				JSONArray item_array = venu_obj.optJSONArray("item");
				
				if(item_array != null)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					for(int i = 0; i< item_array.length(); i++) 
					{
					map.put("name", item_array.getJSONObject(i).getString("Name").toString());
					
					map.put("address", item_array.getJSONObject(i).getString("Address").toString());
					
					map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
					
					map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
					
					map.put("source", item_array.getJSONObject(i).getString("Source").toString());
					
					map.put("category", item_array.getJSONObject(i).getString("Category").toString());
					
					map.put("placeid", item_array.getJSONObject(i).getString("Id").toString());
					
					map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
					
					map.put("gotlatitude", item_array.getJSONObject(i).getString("Latitude").toString());
					
					map.put("gotlagitude", item_array.getJSONObject(i).getString("Longitude").toString());
					
					moreItems.add(map);
					
					map = new HashMap<String, String>();
				}
		      }
		}
			catch (Exception e)
			{
				e.printStackTrace();
				
				return false;
			}
			return true;
		}
		 
		@Override
		protected void onPostExecute(Boolean res)
		{
			if(pd != null)
				pd.dismiss();
			if(res) 
			{
				// Works because adap was built over this same list object; notifyDataSetChanged
				// redraws it with the new rows at the end.
				VenuNamesList.addAll(moreItems);
				adap.notifyDataSetChanged();
			} 
			else if(noMoreItems) 
			{
				Toast.makeText(getApplicationContext(), R.string.nomorelist, Toast.LENGTH_SHORT).show();
				
				// Removing the footer stops any further page requests.
				getListView().removeFooterView(footerView);
			} 
			else 
			{ 
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
