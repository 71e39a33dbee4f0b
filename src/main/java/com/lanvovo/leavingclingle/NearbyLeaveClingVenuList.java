/*
 * Shows venues near the position saved in shared preferences, lets the user search them by name,
 * and returns the chosen venue's category, id and name to the calling activity as its result.
 * onCreate reads the saved coordinates and user id, then starts a background task that posts them
 * to the venue service. The task parses the JSON reply into maps of strings and hands the list to
 * an adapter that draws each row. A footer row fetches further pages and appends them to the same
 * shared list, while the search button replaces the list with name matches. Tapping the header,
 * pressing back or picking a row sets the result and finishes, and a logout broadcast or a missing
 * data connection also closes the screen.
 */
package com.lanvovo.leavingclingle;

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
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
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
import com.lanvovo.venu.Common_venu_checkin;
import com.lanvovo.venu.NearbySearchList;
import com.images.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyLeaveClingVenuList extends ListActivity {
	/**
	 * Shared by all three tasks and the adapter: the first-page and search tasks replace it with a
	 * fresh list, while the load-more task appends to it in place so the adapter already installed
	 * by loadList sees the new rows.
	 */
	private ArrayList<HashMap<String, String>> VenuNamesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Page number of the last page requested; the first load asks for page 1, so each footer tap
	 * increments this before asking for the next page.
	 */
	int pagecount = 1;
	private ProgressDialog pd;
	/**
	 * lati and longi hold the saved coordinates as strings; they go into every request and are
	 * parsed as floats by the adapter when it measures distances.
	 */
	String Nearbysearch, url, lanvovoId, lati, longi, lat, lon;
	EditText search_txt, search_txt_me;
	private Button go;
	double distanceinkm;
	String limit = "10";
	View footerView, headerView;
	/**
	 * Set by LoadMoreList when the reply has no item key, so that its onPostExecute can tell the
	 * end of the list apart from a failed request.
	 */
	boolean noMoreItems;
	/**
	 * Kept so that onDestroy can cancel whichever request is still running.
	 */
	AsyncTask<String, Void, Boolean> getListTask, loadMoreListTask,
			getListSearchTask;
	/**
	 * Created by MyAdapter's constructor, so it stays null until the first list has been loaded.
	 */
	ImageLoader image_loader;

	SharedPreferences settings;
	/**
	 * Replaced on every loadList call; LoadMoreList notifies this adapter after appending rows.
	 */
	MyAdapter adap;
	LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearvenulistforcling);
		findViewById(R.id.findplace).setVisibility(View.INVISIBLE);
		
		// Any broadcast with the logout action finishes this screen; the receiver is unregistered
		// in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		// Load-more footer; it is attached only once a first page returns more than nine venues.
		footerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listfooter, null, false);
		View SearchfooterView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listfooter_forsearch, null, false);
		// The search footer goes on the list at once, with its check-in and add-place buttons
		// hidden; the go button hides them again on each search.
		getListView().addFooterView(SearchfooterView);
		SearchfooterView.findViewById(R.id.checkinhere).setVisibility(
				View.GONE);
		SearchfooterView.findViewById(R.id.addplace).setVisibility(View.GONE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		search_txt_me = (EditText) findViewById(R.id.search1);
		headerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.headerview_for_allplaces, null, false);
		getListView().addHeaderView(headerView);

		if (headerView == null)
			headerView = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.headerview_for_allplaces, null, false);

		// Tapping the header returns empty Category, Id and Name extras, the same result as
		// pressing back, and closes the screen.
		headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = getIntent();
				i.putExtra("Category", "");
				i.putExtra("Id", "");
				i.putExtra("Name", "");
				setResult(RESULT_OK, i);
				finish();
			}
		});

		// When the activity is started with the fromhelper flag, a hint line is shown, and tapping
		// the hint hides it.
		if(getIntent().getBooleanExtra("fromhelper", false))
		{
			((TextView)findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			(( (TextView)findViewById(R.id.txt1))).setText(Html.fromHtml("Select the <b>place where you're, or search if not on the list.<b/>"));
			findViewById(R.id.txt1).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					( (TextView)findViewById(R.id.txt1)).setVisibility(View.GONE);					
				}
			});
		}

		// Without a data connection nothing is fetched, and dialog 0 only offers to close the
		// screen.
		if (Utils.isDataConnected(this)) {
			SharedPreferences settings1 = getSharedPreferences("twitprefss",
					MODE_PRIVATE);
			lati = settings1.getString("lat", null); // Fetching values from
													// getprefers
			longi = settings1.getString("long", null);

			settings = this.getSharedPreferences("twitprefss", MODE_PRIVATE);
			// The user id defaults to "-1" when none is stored and is sent as LanvovoId.
			lanvovoId = settings.getString("clingleid", "-1");

			search_txt_me = (EditText) findViewById(R.id.search1);

			// got here the lat and long from the getprefrence

			VenuNamesList.clear();
			// Argument order matters: the task reads them by index as URL, device id, latitude,
			// longitude, page "1", limit 15 and user id.
			getListTask = new GetAllNearvenuTask()
					.execute(new String[] { "http://venues.example/api/v2.5/clings/getClingsVenuesList.php",
							getDeviceId_2(), lati, longi, "1",
							String.valueOf(15),
							lanvovoId });

			// Each tap asks for the following page with the same coordinates and limit, and
			// LoadMoreList appends the result.
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pagecount++;
					// Load More List Task
					loadMoreListTask = new LoadMoreList()
							.execute(new String[] {
									"http://venues.example/api/v2.5/clings/getClingsVenuesList.php",
									getDeviceId_2(),lati,
									longi,
									String.valueOf(pagecount),
									String.valueOf(15),
									lanvovoId });
				}
			});

			findViewById(R.id.findplace).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							startActivity(new Intent(
									NearbyLeaveClingVenuList.this,
									NearbySearchList.class));
						}
					});
			search_txt = (EditText) findViewById(R.id.search);
			go = (Button) findViewById(R.id.go);
			// Hides the keyboard, then either warns that the field is empty or starts a name
			// search with URL, text, coordinates, device id and user id, in the order
			// GetAllSearchTask reads them.
			go.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					findViewById(R.id.checkinhere).setVisibility(View.GONE);
					findViewById(R.id.addplace).setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(go.getWindowToken(), 0);

					if (search_txt.getText().length() == 0) {
						Toast msg = Toast
								.makeText(getApplicationContext(),
										R.string.searchtxt,
										Toast.LENGTH_SHORT);
						msg.show();
					} else {
						if (search_txt.getText() != null) {
							getListSearchTask = new GetAllSearchTask()
									.execute(new String[] {
											"http://venues.example/api/v2.5/clings/getClingsVenuesList.php",search_txt.getText().toString(),lati,longi,
											getDeviceId_2(),lanvovoId});

						}

					}
				}
			});
			// Both search-footer buttons need a typed name: add-place passes it to
			// Getcurrentplace, and check-in passes it to Common_venu_checkin with every other
			// venue field empty and the category set to the string "null".
			SearchfooterView.findViewById(R.id.addplace).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (search_txt.getText().length() == 0) {
								Toast msg = Toast
										.makeText(
												getApplicationContext(),
												R.string.entersearch,
												Toast.LENGTH_SHORT);
								msg.show();
							} else {

								Intent i = new Intent(
										NearbyLeaveClingVenuList.this,
										Getcurrentplace.class);
								i.putExtra("PlaceName", search_txt.getText()
										.toString());
								i.putExtra("fromnearbyvenulist", true);
								startActivity(i);
							}
						}
					});

			SearchfooterView.findViewById(R.id.checkinhere).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (search_txt.getText().length() == 0) {
								Toast msg = Toast
										.makeText(
												getApplicationContext(),
												R.string.entersearch,
												Toast.LENGTH_SHORT);
								msg.show();
							} else {

								Intent i = new Intent(
										NearbyLeaveClingVenuList.this,
										Common_venu_checkin.class);
								i.putExtra("source", "");
								i.putExtra("placeid", "");
								i.putExtra("placename", search_txt.getText()
										.toString());
								i.putExtra("category", "null");
								i.putExtra("placeimage", "");
								i.putExtra("placeaddress", "");
								i.putExtra("lat", "");
								i.putExtra("lon", "");
								startActivity(i);
							}
						}
					});

		} else {			
			showDialog(0);
		}
	}

	// Receiver
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

		}
	};
	/**
	 * Reads the device identifier from the telephony service; it is sent as DeviceId with every
	 * request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Builds a new adapter over the given list on each call, which also recreates the shared
	 * inflater and image loader.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);

	}

	/**
	 * Only id 0 is built, as an alert whose OK button finishes the activity; any other id yields
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();

						}

					});
			result = builder.create();
			break;
		}
		return result;
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		TextView list_name;
		TextView list_address;
		TextView distance;
		ImageView image;
	}

	/**
	 * Returns the same empty selection as the header, then lets the default back handling finish
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.v("list", "Nearby onback");
		Intent i = getIntent();
		i.putExtra("Category", "");
		i.putExtra("Id", "");
		i.putExtra("Name", "");
		setResult(RESULT_OK, i);
		super.onBackPressed();
	}

	/**
	 * Draws rows from the list it was given and keeps that reference, so when a task replaces
	 * VenuNamesList, the new rows appear only after loadList installs a new adapter.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;

			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(NearbyLeaveClingVenuList.this);

		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;			
			// A recycled row already carries its holder, so inflation and view lookup happen only
			// for new rows.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.row_for_venu_list, null);
				
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView.findViewById(R.id.first_row);
				holder.list_address = (TextView) convertView			
						.findViewById(R.id.second_row);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				holder.distance = (TextView) convertView
						.findViewById(R.id.third_row);
			
				convertView.setTag(holder);
			} else {

				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}
			

		
			// A distance is shown only when both the latitude and longitude keys are present and
			// non-empty, which only search rows carry; other rows get a blank distance.
			if ((elements.get(position).containsKey("gotlatitude") &&			 
					 elements.get(position).get("gotlatitude") != null &&			
					 elements.get(position).get("gotlatitude").length() != 0) &&		
				    (elements.get(position).containsKey("gotlagitude") &&		
				    elements.get(position).get("gotlagitude") != null &&			
				    elements.get(position).get("gotlagitude").length() != 0)			 
				    		 )				 
			    { 				 
			     				  
				 // Measured from the saved coordinates to the venue's coordinates, in kilometres.
				 float dis = distFrom(Float.valueOf(lati), Float.valueOf(longi),
						               Float.valueOf(elements.get(position).get("gotlatitude")),	
						               Float.valueOf(elements.get(position).get("gotlagitude")));		
			    
				 // Keeps at most two fraction digits, so 1.234 km shows as "1.23 Km"; a value
				 // formatted as "0.0" shows Nearby instead.
				 DecimalFormat df = new DecimalFormat("##.##"); 				 
				 String dist1 = df.format(dis);
				 				 
				 if(dist1.equals("0.0")) 		 
				 holder.distance.setText("Nearby");
				 else
				 holder.distance.setText(dist1+" Km");		
			   }  
		       else 		
		       {		
		       holder.distance.setText(" "); 		
		    
		        }				 		
			       
			// The venue name is parsed as HTML before it is shown.
			holder.list_address.setText(Html.fromHtml(elements.get(position).get("name")));
			// The image URL is stored as the view's tag before the loader is asked to display it.
			holder.image.setTag(elements.get(position).get("Image"));
			image_loader.DisplayImage(elements.get(position).get("Image"),
					NearbyLeaveClingVenuList.this, holder.image);

			// A fresh listener on each bind captures this position and list, so a recycled row
			// reports the item it currently shows.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));
			return convertView;
		}

		/**
		 * Haversine distance: earthRadius is in miles, so dist comes out in miles, and multiplying
		 * by 1609 metres per mile and 0.001 gives kilometres; for example, 2 miles gives 3.218.
		 */
		public float distFrom(float lat1, float lng1, float lat2, float lng2) {		
		    double earthRadius = 3958.75;	
		    double dLat = Math.toRadians(lat2-lat1);	
		    double dLng = Math.toRadians(lng2-lng1);	
		    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +		
		               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *		
		               Math.sin(dLng/2) * Math.sin(dLng/2);		
		    // c is the central angle, in radians, between the two points.
		    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));		
		    double dist = earthRadius * c;		
		 		
		    int meterConversion = 1609;		
		    			
		    return (float)(meterConversion * dist * 0.001);	
		}

		/**
		 * Returns the tapped venue's category, placeid and name as Category, Id and Name extras on
		 * this activity's own intent, marks the result OK and closes the screen.
		 */
		private class OnItemClickListener implements OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {
				Intent i = getIntent();
				i.putExtra("Category", mylist.get(mPosition).get("category"));
				i.putExtra("Id", mylist.get(mPosition).get("placeid"));
				i.putExtra("Name", mylist.get(mPosition).get("name"));
				setResult(RESULT_OK, i);
				finish();

			}
		}
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

		// Running tasks are cancelled so that their onPostExecute does not run against the list
		// that is nulled below; cancel(true) also interrupts the worker thread.
		if (getListTask != null && getListTask.getStatus() == Status.RUNNING) {
			getListTask.cancel(true);
		}

		if (loadMoreListTask != null
				&& loadMoreListTask.getStatus() == Status.RUNNING) {
			loadMoreListTask.cancel(true);
		}
		if (getListSearchTask != null
				&& getListSearchTask.getStatus() == Status.RUNNING) {
			getListSearchTask.cancel(true);
		}

		if (VenuNamesList != null)
			VenuNamesList.clear();
		VenuNamesList = null;


		if (image_loader != null)
			image_loader.clearCache();
		
		// Unregisters the logout receiver that onCreate registered.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);	

		
	   }

	/**
	 * Fetches the first page of nearby venues and installs it as the list.
	 */
	private class GetAllNearvenuTask extends AsyncTask<String, Void, Boolean> {
		@Override
        protected void onPreExecute() {
        	// Any dialog left by an earlier task is dismissed before a new one is shown, so pd
        	// refers to a single progress dialog.
        	if (pd != null) {	
				pd.dismiss();	
			}
			pd = null;	
			pd = new ProgressDialog(NearbyLeaveClingVenuList.this);		
			pd.setMessage("Loading ...");		
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {

			// Replaces the shared list from the worker thread; the adapter keeps the old list
			// until onPostExecute calls loadList.
			VenuNamesList = new ArrayList<HashMap<String, String>>();
			try {
				ArrayList<String> keys = new ArrayList<String>();

				ArrayList<String> values = new ArrayList<String>();

				// params indexes: 0 URL, 1 device id, 2 latitude, 3 longitude, 4 page, 5 limit, 6
				// user id; each key is paired with the value at the same position.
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

				keys.add("LanvovoId");
				values.add(params[6]);

				
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				// A null reply counts as a failure and leads to the error toast.
				if (res == null) {
					return false;
				}

				else {

					JSONObject fullobj = new JSONObject(res);
					JSONObject response_obj = fullobj.getJSONObject("response");

					JSONObject venu_obj = response_obj.getJSONObject("venues");

					// optJSONArray yields null when item is missing or is not an array, which
					// leaves the list empty and still reports success.
					JSONArray item_array = venu_obj.optJSONArray("item");

					HashMap<String, String> map;
					if (item_array != null) {

						// A new map is made after each add so that rows do not share one map;
						// getString throws when a field is missing, which fails the whole page.
						map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {

							map.put(
									"address",
									item_array.getJSONObject(i)
											.getString("Address").toString());
							map.put("name",
									item_array.getJSONObject(i).getString("Name")
											.toString());
							map.put("Id", item_array.getJSONObject(i)
									.getString("Id").toString());
							map.put("Image",
									item_array.getJSONObject(i)
											.getString("Image").toString());
							map.put("source",
									item_array.getJSONObject(i)
											.getString("Source").toString());
							map.put("category",
									item_array.getJSONObject(i).getString("Category")
											.toString());
							// placeid repeats Id, and a row click reads placeid.
							map.put("placeid",
									item_array.getJSONObject(i).getString("Id")
											.toString());
							map.put("Distance",
									item_array.getJSONObject(i)
											.getString("Distance").toString());									
							

							VenuNamesList.add(map);
							map = new HashMap<String, String>();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}

			if (res == true) {

				// More than nine rows is taken as a full page, and the load-more footer is
				// attached before loadList sets the adapter: 15 rows get the footer, 9 do not.
				if (VenuNamesList.size() > 9) {
					getListView().addFooterView(footerView);
					loadList(VenuNamesList);
				} else {
					loadList(VenuNamesList);
				}

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	// Search task
	private class GetAllSearchTask extends AsyncTask<String, Void, Boolean> {
		@Override
        protected void onPreExecute() {
        	if (pd != null) {	
				pd.dismiss();	
			}
			pd = null;	
			pd = new ProgressDialog(NearbyLeaveClingVenuList.this);		
			pd.setMessage("Loading ...");		
			pd.show();	
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Search results replace the shared list, so paging does not continue from them.
			VenuNamesList = new ArrayList<HashMap<String, String>>();
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				// Search params: 0 URL, 1 search text, 2 latitude, 3 longitude, 4 device id, 5
				// user id; no page or limit is sent.
				keys.add("SearchName");
				values.add(params[1]);
				
				keys.add("Latitude");
				values.add(params[2]);

				keys.add("Longitude");
				values.add(params[3]);

				keys.add("DeviceId");
				values.add(params[4]);

				keys.add("LanvovoId");
				values.add(params[5]);


				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(params[0]);

				if (res == null) {
					return false;
				}

				else {

					JSONObject fullobj = new JSONObject(res);
					JSONObject response_obj = fullobj.getJSONObject("response");

					JSONObject venu_obj = response_obj.getJSONObject("venues");

					JSONArray item_array = venu_obj.optJSONArray("item");

					HashMap<String, String> map;
					if (item_array != null) {

						map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {

							map.put(
									"address",
									item_array.getJSONObject(i)
											.getString("Address").toString());
							map.put("name",
									item_array.getJSONObject(i).getString("Name")
											.toString());									
							map.put("Id", item_array.getJSONObject(i)
									.getString("Id").toString());
							map.put("Image",
									item_array.getJSONObject(i)
											.getString("Image").toString());
							map.put("source",
									item_array.getJSONObject(i)
											.getString("Source").toString());
							map.put("category",
									item_array.getJSONObject(i).getString("Category")
											.toString());
							map.put("placeid",
									item_array.getJSONObject(i).getString("Id")
											.toString());
							map.put("Distance",
									item_array.getJSONObject(i)
											.getString("Distance").toString());	
							// Only search rows store coordinates, under the keys gotlatitude and
							// gotlagitude that getView checks before showing a distance.
							map.put("gotlatitude",
									item_array.getJSONObject(i).getString("Latitude")
											.toString());		
							map.put("gotlagitude",
									item_array.getJSONObject(i).getString("Longitude")
											.toString());	

							VenuNamesList.add(map);
							map = new HashMap<String, String>();

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (pd != null) {			
				pd.dismiss();			
			}

			if (res == true) {

				getListView().removeFooterView(footerView);
				// A search answers every match at once: no "load more" follows it
				if (VenuNamesList.size() > 9) {
					loadList(VenuNamesList);
				} else if (VenuNamesList.size() == 0) {
					getListView().removeHeaderView(headerView);
					Toast.makeText(getApplicationContext(),
							"No results found", Toast.LENGTH_SHORT).show();
				} else
					loadList(VenuNamesList);

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Fetches the next page and appends it to the list the current adapter draws; adap is set here
	 * because the footer is attached only in the branch that calls loadList.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		/**
		 * Rows are gathered here first and are added to the shared list only on the UI thread, in
		 * onPostExecute.
		 */
		private ArrayList<HashMap<String, String>> moreItems = new ArrayList<HashMap<String, String>>();
		@Override
        protected void onPreExecute() {
        	if (pd != null) {	
				pd.dismiss();	
			}
			pd = null;	
			pd = new ProgressDialog(NearbyLeaveClingVenuList.this);		
			pd.setMessage("Loading ...");		
			pd.show();	
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Reset on each request so that an earlier end-of-list flag does not turn a later
			// network error into the end-of-list message.
			noMoreItems = false;
			try {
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

				keys.add("LanvovoId");
				values.add(params[6]);

				
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				if (res == null) {
					return false;
				}

				else {

					JSONObject fullobj = new JSONObject(res);
					JSONObject response_obj = fullobj.getJSONObject("response");

					JSONObject venu_obj = response_obj.getJSONObject("venues");
					
					// A reply without an item key marks the end of the pages.
					if(!venu_obj.has("item")) {
						noMoreItems = true;
						return false;
					}

					JSONArray item_array = venu_obj.optJSONArray("item");

					HashMap<String, String> map;
					if (item_array != null) {

						map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {

							map.put("name",
									item_array.getJSONObject(i).getString("Name")
											.toString());
							map.put(
									"address",
									item_array.getJSONObject(i)
											.getString("Address").toString());
							map.put("Id", item_array.getJSONObject(i)
									.getString("Id").toString());
							map.put("Image",
									item_array.getJSONObject(i)
											.getString("Image").toString());
							map.put("source",
									item_array.getJSONObject(i)
											.getString("Source").toString());
							map.put("category",
									item_array.getJSONObject(i).getString("Category")
											.toString());
							map.put("placeid",
									item_array.getJSONObject(i).getString("Id")
											.toString());
							map.put("Distance",
									item_array.getJSONObject(i)
											.getString("Distance").toString());
							

							moreItems.add(map);
							map = new HashMap<String, String>();

						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (pd != null) {			
				pd.dismiss();			
			}
			// Success appends and refreshes the existing adapter; the end of the list shows a
			// toast and removes the footer; any other failure only shows a toast and leaves the
			// footer for another tap.
			if (res == true) {			
				VenuNamesList.addAll(moreItems);
				adap.notifyDataSetChanged();					
			} else if (noMoreItems) {		
				Toast.makeText(getApplicationContext(), R.string.nomorelist, Toast.LENGTH_SHORT).show();		
				getListView().removeFooterView(footerView);		
			} else {		
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();		
			}		

		}
	}

}
