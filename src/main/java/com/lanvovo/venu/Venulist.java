/*
 * Shows a paged list of nearby venues for a category, or a list of trending venues nearby, using
 * the device location saved in shared preferences. onCreate picks the mode from the intent: a
 * "trendspot" extra starts one trending request, and otherwise the first category page is
 * requested and a footer view fetches each further page. Each background task posts form fields,
 * parses response.venues.item into string maps and adds them to tripNamesList, the one list that
 * MyAdapter shows. A logout broadcast closes the screen, and onDestroy cancels running tasks,
 * clears the list and image cache, and unregisters the receiver.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Venulist extends ListActivity 
{	
	/**
	 * Built by loadList over tripNamesList itself, so rows added to that list show after
	 * notifyDataSetChanged.
	 */
	MyAdapter adap;
	EditText search_txt,search_txt_me;
	LayoutInflater mInflater;
	ImageLoader image_loader;
	private ProgressDialog pd;
	String url,trendspot,lanvovoId;
	AsyncTask<String, Void, Boolean> getListTask,loadMoreListTask,getTrendTask,getSearchTask;
	/**
	 * Each entry holds the keys value (address), name, Id, Image and Distance, filled by the three
	 * fetch tasks.
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String,String>>();
	SharedPreferences settings;
	Location location;
	double distanceinkm;
	LocationManager locationMgr;
	int dist;
	String lat,lon,Nearbysearch;
	private Button go;
	int limit = 10;
	int itemsPerPage = 10;
	/**
	 * Last page number requested for the category list; the first request sends page 1, so the
	 * first footer click asks for page 2.
	 */
	int pagecount = 1;
	boolean loadingMore = false;
	HashMap<String, String> map1 = new HashMap<String, String>();
	String cattable;
	Calendar d = Calendar.getInstance();
	View footerView;
	/**
	 * Set by the load-more task when a response has no item key; onPostExecute reads it to tell
	 * the end of the list from an error.
	 */
	boolean noMoreItems;
	ArrayList<String> myListItems;
	String lati, longi;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venuelist);
		// Registered before the connectivity check so it exists on every path; onDestroy
		// unregisters it.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		trendspot = getIntent().getStringExtra("trendspot");
		cattable = getIntent().getStringExtra("MainCategory");
		SharedPreferences settings1;
		settings1 = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		if(Utils.isDataConnected(getApplicationContext()))
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			SharedPreferences settings2;
	        settings2 = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
	         // The defaults are the lat and lon fields, which hold nothing yet, so a missing saved
	         // key leaves lati or longi null and that null is sent as the coordinate.
	         lati = settings2.getString("lat",lat);
		 	 longi = settings2.getString("long",lon);
	       
			String title = getIntent().getStringExtra("title");
			if(title!=null)
			{
				TextView mainTitle = (TextView) findViewById(R.id.listheader);
				mainTitle.setText(title);
			}
			// Defaults to "-1" when no id has been saved.
			lanvovoId = getSharedPreferences("twitprefss", Context.MODE_PRIVATE).getString("clingleid","-1");
			// A non-null trendspot extra selects trending mode: one request for page 1 of 15
			// items, no paging footer, and the search fields and go button hidden.
			if(trendspot!=null)
			{
		    	tripNamesList.clear();
		    	TextView mainTitle = (TextView) findViewById(R.id.listheader);
				mainTitle.setText("Trending places near you");
				getTrendTask=	(AsyncTask<String, Void, Boolean>) new GetTrendSpotGategoryTask().execute(new String[]{"http://venue-api.example/app/api/v2.5/venue/get_trending_venues_nearby.php",lati,longi,"1","15"});
				findViewById(R.id.search).setVisibility(View.GONE);
				findViewById(R.id.search1).setVisibility(View.GONE);
				findViewById(R.id.go).setVisibility(View.GONE);
			}
			else
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService (    
						  Context.LAYOUT_INFLATER_SERVICE);
				footerView = inflater.inflate(R.layout.listfooter,null, false);
				// The footer is the paging control; it is added before the first adapter is set,
				// and the load-more task removes it once the server reports no more items.
				getListView().addFooterView(footerView);
				
				footerView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						
						// Incremented before the request, so each click asks for the page after
						// the last one requested, with 15 items per page.
						pagecount++;
						loadMoreListTask=	(AsyncTask<String, Void, Boolean>) new GetLoadMoreGategoryTask().execute(new String[]{"http://venue-api.example/app/api/v2.5/venue/get_venues_nearby.php",lati,longi,cattable,getIntent().getStringExtra("Category"),String.valueOf(pagecount),String.valueOf(15)});
						}
				});
				tripNamesList.clear();
				// Parameters by position: URL, latitude, longitude, main category table (left out
				// of the post when null), subcategory, page 1 and limit 15.
				getListTask=	(AsyncTask<String, Void, Boolean>) new GetAllVenuGategoryTask().execute(new String[]{"http://venue-api.example/app/api/v2.5/venue/get_venues_nearby.php",lati,longi,cattable,getIntent().getStringExtra("Category"),String.valueOf(1),String.valueOf(15)});
				findViewById(R.id.search).setVisibility(View.VISIBLE);
				findViewById(R.id.search1).setVisibility(View.VISIBLE);
				findViewById(R.id.go).setVisibility(View.VISIBLE);
			}
			search_txt = (EditText) findViewById(R.id.search);
			search_txt_me = (EditText) findViewById(R.id.search1);
			go = (Button) findViewById(R.id.go);
			// Passes both search boxes and the screen title to CategorySearchList; the text is
			// read at click time, and empty text is passed on as is.
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(Venulist.this,CategorySearchList.class);
					i.putExtra("searchkeyword", search_txt.getText().toString());
					i.putExtra("searchkeywordNearme", search_txt_me.getText().toString());
					i.putExtra("title", getIntent().getStringExtra("title"));
					startActivity(i);
				}
			});
		}
		else
		{
			// Without a data connection nothing is fetched; dialog 0 tells the user, and its OK
			// button closes the screen.
			showDialog(0);
		}
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Closes this screen whenever the logged-out action is broadcast.
        	finish();
        }
    }; 
    
	private String getDeviceId_2()
	{
		String imeiNumber = null;
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return imeiNumber = tm.getDeviceId();
	}
	
	private void updateWithNewLocation(Location location) 
	{	
		if (location != null) 
		{
			double latt = location.getLatitude();
			double lng = location.getLongitude();
			String latLongString = "Lat:" + latt + "\nLong:" + lng;
			
		}
	}
	
	private final LocationListener locationListener = new LocationListener() 
	{
		public void onLocationChanged(Location location) 
		{
			updateWithNewLocation(location);
		}
		public void onProviderDisabled(String provider)
		{
			updateWithNewLocation(null);
		}
		@Override
		public void onProviderEnabled(String arg0) {}
		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
	};

	/**
	 * Gives the list a new adapter over the given list and the image loader the adapter creates;
	 * both fetch tasks that replace the list contents call it.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements)
	{
		adap = new MyAdapter(this,elements);
		ListView list = getListView();
		list.setAdapter(adap);
		
	}
	
	/****************************Get view lists with in a category *********************************/
	private class GetAllVenuGategoryTask extends AsyncTask<String, Void, Boolean>
    {
		/**
		 * Dismisses a dialog left by an earlier task before showing a new one, so only one loading
		 * dialog is held in pd.
		 */
		protected void onPreExecute()
		{
			if( pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(Venulist.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
						  // keys and values are parallel lists: the entry at each index of keys is
						  // the field name for the entry at the same index of values.
						  ArrayList<String> keys=new ArrayList<String>();
						  ArrayList<String> values=new ArrayList<String>();
						  
						  keys.add("Latitude");
						  values.add(params[1]);
						  
						  keys.add("Longitude");
						  values.add(params[2]);
						  // The Category field is added only when a main category was given, so
						  // the server gets no empty Category field.
						  if(params[3] != null){
							  keys.add("Category");
							  values.add(params[3]);
						  }
						  
						  keys.add("SubCategory");
						  values.add(params[4]);
						  
						  keys.add("Page");
						  values.add(params[5]);
						  
						  keys.add("Limit");
						  values.add(params[6]);
						  
						  PostDataHelper pdata=new PostDataHelper(keys,values,getApplicationContext());
						  String res=pdata.postData(params[0]);
						  // A null response counts as failure, and onPostExecute then closes the
						  // screen.
						  if(res == null)
						  {
							  return false; 
						  }
						  else
						  {
							// Expects the shape {"response":{"venues":{"item":[...]}}}; if
							// response or venues is missing, an exception is thrown and the catch
							// returns false.
							JSONObject venu_obj = new JSONObject(res).getJSONObject("response").getJSONObject("venues");
								 // A venues object with no item key, or an item that is not an
								 // array, still counts as success and shows an empty list.
								 if(venu_obj.has("item"))
									 {
										 JSONArray item_array = venu_obj.optJSONArray("item");
										 if(item_array != null)
											 {
											    HashMap<String, String> map = new HashMap<String, String>();
											    for(int i=0;i<item_array.length();i++)
												{	
													map.put("value", item_array.getJSONObject(i).getString("Address").toString());
													map.put("name", item_array.getJSONObject(i).getString("Name").toString());
													map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
													map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
													map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
													tripNamesList.add(map);
													// A new map is made after each add; reusing one map
													// would leave every row pointing at the same entry,
													// all showing the last venue.
													map = new HashMap<String, String>();
												}
										 	}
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
		protected void onPostExecute(Boolean res) 
		{
			if( pd != null)
				pd.dismiss();
			if( res)
			{
				// Called only on success; on failure the screen closes after the toast.
				loadList(tripNamesList);
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
    }
	
	/****************************Load the next page of venues in a category *********************************/
	private class GetLoadMoreGategoryTask extends AsyncTask<String, Void, Boolean>
    {
		/**
		 * Collects one page apart from the shown list; the rows are added to tripNamesList on the
		 * UI thread in onPostExecute.
		 */
		private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
		protected void onPreExecute()
		{
			if( pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(Venulist.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Reset at the start of each run so an earlier end-of-list result does not carry over.
			noMoreItems = false;
			HashMap map;
			try
			{
						  ArrayList<String> keys=new ArrayList<String>();
						  ArrayList<String> values=new ArrayList<String>();
						  
						  keys.add("Latitude");
						  values.add(params[1]);
						  
						  keys.add("Longitude");
						  values.add(params[2]);
						  if(params[3] != null){
							  keys.add("Category");
							  values.add(params[3]);
						  }
						  
						  keys.add("SubCategory");
						  values.add(params[4]);
						  
						  keys.add("Page");
						  values.add(params[5]);
						  
						  keys.add("Limit");
						  values.add(params[6]);
						  
						  PostDataHelper pdata=new PostDataHelper(keys,values,getApplicationContext());
						  String res=pdata.postData(params[0]);
						  if(res == null)
						  {
							  return false; 
						  }
						  else
						  {
							JSONObject venu_obj = new JSONObject(res).getJSONObject("response").getJSONObject("venues");
								 if(venu_obj.has("item"))
									 {
										 JSONArray item_array = venu_obj.optJSONArray("item");
										 if(item_array != null)
											 {
											    map = new HashMap<String, String>();
											    for(int i=0;i<item_array.length();i++)
												{
											    	map.put("value", item_array.getJSONObject(i).getString("Address").toString());
													map.put("name", item_array.getJSONObject(i).getString("Name").toString());
													map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
													map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
													map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
													newItems.add(map);
													map = new HashMap<String, String>();
												}
										 	}
									 }
								 else
									 {
									 	noMoreItems = true;
									 	return false;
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
		protected void onPostExecute(Boolean res) 
		{
			if( pd != null)
				pd.dismiss();
			if( res)
			{
				// Appends to the list the adapter already holds, then tells it to redraw. Example:
				// 15 rows plus a page of 15 gives 30 rows.
				tripNamesList.addAll(newItems);
				adap.notifyDataSetChanged();
			}
			else
			{	if(noMoreItems)
				{
					Toast.makeText(getApplicationContext(), R.string.nomorelist, Toast.LENGTH_SHORT).show();
					getListView().removeFooterView(footerView);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
    }
	
	/****************************Get trending venues nearby *********************************/
	private class GetTrendSpotGategoryTask extends AsyncTask<String, Void, Boolean>
    {
		protected void onPreExecute()
		{
			if( pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(Venulist.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
						  ArrayList<String> keys=new ArrayList<String>();
						  ArrayList<String> values=new ArrayList<String>();
						  
						  keys.add("Latitude");
						  values.add(params[1]);
						  
						  keys.add("Longitude");
						  values.add(params[2]);
						  
						  keys.add("Page");
						  values.add(params[3]);
						  
						  keys.add("Limit");
						  values.add(params[4]);
						  
						  PostDataHelper pdata=new PostDataHelper(keys,values,getApplicationContext());
						  String res=pdata.postData(params[0]);
						  if(res == null)
						  {
							  return false; 
						  }
						  else
						  {
							// Unlike the category tasks, the has("item") check is left out;
							// optJSONArray returns null for a missing or non-array item, which
							// gives an empty list.
							JSONObject venu_obj = new JSONObject(res).getJSONObject("response").getJSONObject("venues");
										 JSONArray item_array = venu_obj.optJSONArray("item");
										 if(item_array != null)
											 {
											    HashMap<String, String> map = new HashMap<String, String>();
											    for(int i=0;i<item_array.length();i++)
												{	
													map.put("value", item_array.getJSONObject(i).getString("Address").toString());
													map.put("name", item_array.getJSONObject(i).getString("Name").toString());
													map.put("Id", item_array.getJSONObject(i).getString("Id").toString());
													map.put("Image", item_array.getJSONObject(i).getString("Image").toString());
													map.put("Distance", item_array.getJSONObject(i).getString("Distance").toString());
													tripNamesList.add(map);
													map = new HashMap<String, String>();
												}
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
		protected void onPostExecute(Boolean res) 
		{
			if( pd != null)
				pd.dismiss();
			if( res)
			{
				loadList(tripNamesList);
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
    }
	
	 /**
	  * Dialog 0 is the no-connection notice. Dialog 1 asks the user to confirm the typed place
	  * name, then opens Common_venu_checkin with that name and empty values for every other place
	  * field.
	  */
	 protected Dialog onCreateDialog(int id)
	 {
		        Dialog dialog = null;
		        switch(id)
		        {
		        case 0:
		          	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			          builder.setTitle(R.string.settitle);
			          builder.setIcon(android.R.drawable.ic_dialog_alert);
			          builder.setMessage(R.string.setmessage);
			          builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			          {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						});
			          dialog=builder.create();
		          	break;
		        	case 1:
					 AlertDialog.Builder b1 = new AlertDialog.Builder(this);
		        		b1.setTitle("Lanvovo");
		        		b1.setIcon(android.R.drawable.ic_dialog_alert);
		        		b1.setMessage("Are you sure about the place name?");
		        		b1.setPositiveButton("YES", new DialogInterface.OnClickListener()
		        		{
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Only the place name comes from the user; the id, image, address
								// and coordinates are empty strings and the category is the text
								// "null".
								Intent i = new Intent(Venulist.this,Common_venu_checkin.class);
								i.putExtra("source","");
								i.putExtra("placeid","");
								i.putExtra("placename", search_txt.getText().toString());
								i.putExtra("category", "null");						
								i.putExtra("placeimage", "");
								i.putExtra("placeaddress", "");
								i.putExtra("lat","");
								i.putExtra("lon", "");
								startActivity(i);
								finish();
							}
						});
		        		b1.setNegativeButton("NO", new DialogInterface.OnClickListener() 
		        		{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
		        		dialog=b1.create();
		        	break;
		        default:
		        	break;
		        }
		        return dialog;
	}
    
	protected void onDestroy()
	 {
		 super.onDestroy();
		 // Only tasks still RUNNING are cancelled, with interrupt allowed; tasks that never
		 // started or already finished are left alone.
		 if (getListTask != null && getListTask.getStatus() ==  AsyncTask.Status.RUNNING) 
		 {
			 getListTask.cancel(true);
		 }
		 if (getTrendTask != null && getTrendTask.getStatus() ==  AsyncTask.Status.RUNNING) 
		 {
			 getTrendTask.cancel(true);
		 }
		 if (getSearchTask != null && getSearchTask.getStatus() ==  AsyncTask.Status.RUNNING) 
		 {
			 getSearchTask.cancel(true);
		 }
		 if (loadMoreListTask != null && loadMoreListTask.getStatus() ==  AsyncTask.Status.RUNNING) 
		 {
			 loadMoreListTask.cancel(true);
		 }
		 if(tripNamesList != null)
			 tripNamesList.clear();
		 // Set to null after clearing; a task callback that runs after this point would find no
		 // list.
		 tripNamesList = null;
		 if(image_loader!=null)
		 {
			 image_loader.clearCache();
		 }
		 // Matches the registerReceiver call in onCreate, which runs on every path, so the
		 // receiver is registered at this point.
		 if(mLoggedOutReceiver!=null){
             unregisterReceiver(mLoggedOutReceiver);
        }
	 }
	 private class MyAdapter extends BaseAdapter 
	 {
			ArrayList<HashMap<String, String>> elements;
			Context ctx;
			/**
			 * Also sets the activity's mInflater and image_loader, so each loadList call replaces
			 * the image loader that onDestroy clears.
			 */
			public MyAdapter(Context context,ArrayList<HashMap<String, String>> mylist) 
			{
				elements = mylist;
				ctx = context;
				mInflater = LayoutInflater.from(ctx);
				image_loader = new ImageLoader(Venulist.this);// For lazy load images
				
			}

			@Override
			public boolean isEnabled(int position) 
			{
				return true;
			}
			@Override	
			public int getCount() 
			{
				return elements.size();
			}
			
			@Override
			public Object getItem(int position) 
			{
				return elements.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				// The position serves as the id; rows have no numeric id of their own.
				return position;
			}
			@Override
			public View getView(final int position, View v, ViewGroup parent)
			{
				ViewHolder holder;
				
				// Reuses a recycled row and its ViewHolder through the view tag, so findViewById
				// runs only when a row is first inflated.
				if (v == null)
				{
					v = mInflater.inflate(R.layout.row_for_venu_list, null);
					holder = new ViewHolder();
					holder.list_name = (TextView)v.findViewById(R.id.first_row);
					holder.list_address = (TextView)v.findViewById(R.id.second_row);
					holder.image = (ImageView)v.findViewById(R.id.small_image);
					holder.distance= (TextView)v.findViewById(R.id.third_row);

					v.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) v.getTag();
				}
				
				// Html.fromHtml is applied so markup and entities in names and addresses from the
				// server show as text.
				holder.list_name.setText(Html.fromHtml(elements.get(position).get("name")));
				// The distance is shown only when the key is present, not null and not empty;
				// otherwise the third line is set to a single space, which also clears any old
				// text on a reused row.
				if (elements.get(position).containsKey("Distance") && (elements.get(position).get("Distance") !=null) && (elements.get(position).get("Distance").length() !=0 ))
			 {
				Float f=  new Float(elements.get(position).get("Distance"));
				double d = f.doubleValue();
				// miles to km
				distanceinkm = 1.609344 * d;
				// The US symbols keep the decimal point as "." so Double.valueOf can parse the
				// formatted text in every locale.
				DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				// Rounds to at most two decimals, then prints it again as a double. Example:
				// 4.02336 formats as "4.02" and prints as "4.02", and 3.0001 formats as "3" and
				// prints as "3.0".
				String distanc = Double.toString(Double.valueOf(twoDForm.format(distanceinkm)));
				// Anything that rounds to zero, under 0.005 km (about 0.0031 miles), is shown as
				// "Nearby" instead of "0.0 km".
				if(distanc.equals("0.0"))
					holder.distance.setText("Nearby");
				else
				holder.distance.setText(distanc+" km");
			 }
			 else{
				  holder.distance.setText(" ");
			}
				holder.list_address.setText(Html.fromHtml(elements.get(position).get("value")));
				holder.image.setTag(elements.get(position).get("Image"));
				image_loader.DisplayImage(elements.get(position).get("Image"), Venulist.this, holder.image);// To display images
				// A new listener is set each time the row is bound, so a reused row opens the
				// venue now at this position.
				v.setOnClickListener(new OnItemClickListener(position,elements));
				return v;
			}
			class ViewHolder
			{
	
				TextView list_name;
				TextView list_address;
				ImageView image;
				TextView distance;
			}
			private class  OnItemClickListener  implements View.OnClickListener 
			{           
			    /**
			     * The position and list are captured when the row is bound; the click reads the
			     * entry at that position only when it happens.
			     */
			    private int mPosition;
			    private ArrayList<HashMap<String, String>> mylist;
			    
			    OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist)
			    {
			        mPosition = position;
			        mylist = newlist;
			    }
			    
			    @Override
			    public void onClick(View arg0) 
			    {
			    	Intent i = new Intent(Venulist.this, Venudetails.class);
					// Passes the row's Category entry, which is null when the map has no such key,
					// and the venue Id to Venudetails.
					i.putExtra("Category",mylist.get(mPosition).get("Category"));
					i.putExtra("Id",mylist.get(mPosition).get("Id"));
					startActivity(i);
			    } 
			 }
				 
		}
}
