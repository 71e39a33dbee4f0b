/*
 * Shows a list of nearby venues for redeeming, fetched from a remote endpoint. onCreate reads
 * stored coordinates and ids from shared preferences, then starts GetAllNearvenuTask. That task
 * posts form fields, parses the JSON "response.venues.item" array into one string map per venue,
 * and on the UI thread passes the list to loadList, which wraps it in MyAdapter. LoadMoreList
 * appends further pages to the same VenuNamesList and refreshes the adapter, so the tasks share
 * that list, the dialog pd and the noMoreItems flag. Without a data connection only a dialog that
 * closes the activity is shown.
 */
package com.lanvovo.leavingclingle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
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

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.webview.WebViewForAUrl;
import com.images.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyGiftVenderList extends ListActivity {

	/**
	 * One progress dialog shared by both tasks; each onPreExecute dismisses the previous one
	 * before creating a new one, so at most one is showing.
	 */
	private ProgressDialog pd;
	EditText search_txt;
	private Button go;
	View footerView;
	View headerView;
	LayoutInflater mInflater;
	ImageLoader image_loader;
	/**
	 * One map per venue with keys "name", "address", "city", "phone", "Id", "Image", "source",
	 * "category", "placeid", "Latitude", "Longitude" and "Distance". GetAllNearvenuTask replaces
	 * it, LoadMoreList appends to it, and onDestroy clears it and sets it to null.
	 */
	private ArrayList<HashMap<String, String>> VenuNamesList = new ArrayList<HashMap<String, String>>();
	SharedPreferences settings;
	/**
	 * Task references are kept so onDestroy can cancel any that are still running.
	 */
	AsyncTask<String, Void, Boolean> getListTask;
	AsyncTask<String, Void, Boolean> loadMoreListTask;
	AsyncTask<String, Void, Boolean> getListSearchTask;
	String url;
	int pagecount=1;
	/**
	 * Set by LoadMoreList when the response has no "item" key, so its onPostExecute can tell the
	 * end of the list from a failed request.
	 */
	boolean noMoreItems;
	String lat;
	String lon;
	MyAdapter adap;
	/**
	 * Device coordinates as strings from preferences, null when never stored; they are sent as
	 * POST fields and parsed with Float.valueOf in MyAdapter.getView.
	 */
	String lati;
	String longi;
	double distanceinkm;	
	String limit="10";
	EditText search_txt_me;
	String Nearbysearch;
	String lanvovoId;
	String solution_id;
		
	/** Called when the activity is first created. */	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearvenulist);
		// The search inputs, the go button and the findplace view start hidden, and the keyboard
		// is kept hidden on entry.
		findViewById(R.id.findplace).setVisibility(View.GONE);
		findViewById(R.id.search).setVisibility(View.GONE);
		findViewById(R.id.search1).setVisibility(View.GONE);
		findViewById(R.id.go).setVisibility(View.GONE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The hint is shown only when the caller sets "fromhelper" to true; tapping the hint hides
		// it again.
		if(getIntent().getBooleanExtra("fromhelper", false)){
			((TextView)findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt1)).setText(Html.fromHtml("Select the <b>place where you're, or search if not on the list.<b/>"));
			findViewById(R.id.txt1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					((TextView)findViewById(R.id.txt1)).setVisibility(View.GONE);
					
				}
			});
		}
		
				
		// Every request and listener is set up only inside this branch; otherwise showDialog(0)
		// leads to case 0 in onCreateDialog.
		if(Utils.isDataConnected(this))
		{			
			
			// Both preference objects read the same "twitprefss" file; "lat" and "long" default to
			// null and "clingleid" to "-1".
			SharedPreferences settings1 = getSharedPreferences("twitprefss",ContextWrapper.MODE_PRIVATE);			
			lati = settings1.getString("lat", null);
			longi = settings1.getString("long", null);
			settings = getSharedPreferences("twitprefss", ContextWrapper.MODE_PRIVATE);
			lanvovoId = settings.getString("clingleid", "-1");			
			// Null when the intent has no "solutionid" extra; it is sent as the SolutionId field.
			solution_id = getIntent().getStringExtra("solutionid");
	
			search_txt_me = ((EditText)findViewById(R.id.search1));
			
			VenuNamesList.clear();
			// The argument order must match the params indexes read in doInBackground: 0 url, 1
			// device id, 2 latitude, 3 longitude, 4 page "1", 5 limit "15", 6 lanvovoId, 7
			// solution_id. The limit sent is 15, not the limit field.
			getListTask  =  new GetAllNearvenuTask().execute("http://api.example/app/api/v2.5/orders/getOrderVenueNearBy.php",getDeviceId_2(),lati,longi,"1",String.valueOf(15),lanvovoId,solution_id);					
			 	
			 search_txt = ((EditText)findViewById(R.id.search));
			 go = ((Button)findViewById(R.id.go));
			 go.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
		
				// Tapping go hides the check-in and add-place views and closes the keyboard; an
				// empty search field only produces a toast.
				findViewById(R.id.checkinhere).setVisibility(View.GONE);
				findViewById(R.id.addplace).setVisibility(View.GONE);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(go.getWindowToken(), 0);
				
				if(search_txt.getText().length()==0)				
				{
				    Toast.makeText(getApplicationContext(),R.string.searchtxt, Toast.LENGTH_SHORT).show();
				}
				else
				{	
					search_txt.getText();
				}
			}
			 });
			 
			 
			 // Opens WebViewForAUrl with the intent's "weburl" extra passed as "url"; if that
			 // extra is absent the tap has no effect.
			 findViewById(R.id.takeme).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(getIntent().getStringExtra("weburl")!=null){
					Intent i	= new Intent(NearbyGiftVenderList.this,WebViewForAUrl.class);
					Bundle bd	= new Bundle();
					bd.putString("url",getIntent().getStringExtra("weburl").toString());					
					i.putExtras(bd);					
					startActivity(i);
					}
					
				}
			});
			 
		}else
		{			
			showDialog(0);			
		}
	}
	
	/**
	 * Reads the identifier from TelephonyManager and sends it as the DeviceId POST field; Android
	 * can return null here when no identifier is available.
	 */
	private String getDeviceId_2() {
	    TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getDeviceId();
	}
	
	/**
	 * Creates a new adapter on every call. The adapter keeps the passed list instance, so later
	 * appends to that same list appear after adap.notifyDataSetChanged().
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements)  {
		
		adap = new MyAdapter(this, elements);      
		getListView().setAdapter(adap);
      
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 0 returns null, so no dialog is created.
		Dialog result = null;
     
		switch(id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK closes the activity, because nothing on this screen works without
							// a connection.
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
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only tasks in the RUNNING state are cancelled; pending or finished tasks are left as
		// they are.
		if(getListTask!=null)
		{
			if(getListTask.getStatus()==AsyncTask.Status.RUNNING)
			{
				getListTask.cancel(true);
			}
		}
		
		if(loadMoreListTask!=null)
		{
			if(loadMoreListTask.getStatus()==AsyncTask.Status.RUNNING)
			{
				loadMoreListTask.cancel(true);
			}
		}
		
		if(getListSearchTask!=null)
		{
			if(getListSearchTask.getStatus()==AsyncTask.Status.RUNNING)
			{
				getListSearchTask.cancel(true);
			}
		}
		
		if(VenuNamesList!=null)
		VenuNamesList.clear();	
		
		VenuNamesList = null;
		
		// image_loader is created only in MyAdapter's constructor, so the cache is cleared only if
		// a list was ever shown.
		if(image_loader!=null)
		{
			image_loader.clearCache();
		}
		
	}	
	
	/**
	 * Loads the first page and replaces the whole list.
	 */
	private class GetAllNearvenuTask extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() {
		
			if(pd!=null){
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(NearbyGiftVenderList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the url.
					
			VenuNamesList = new ArrayList<HashMap<String, String>>();	
			try {
				// Post Method Here....			
					
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();				
	
				// Keys and values are parallel lists: the key at index i pairs with the value at
				// index i in PostDataHelper. Action is fixed to "RedeemNearBy".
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
				
				keys.add("SolutionId");
				values.add(params[7]);			
				
				keys.add("Action");
				values.add("RedeemNearBy");			
								
				PostDataHelper pdata = new PostDataHelper(keys,values,getApplicationContext());
				String res=pdata.postData(params[0]);
	
				// A null response body counts as a failure and leads to the empty-content view.
				if(res==null){				
					return false;
				}else{
					JSONObject json = new JSONObject(res);					
					// getJSONObject throws if "response" or "venues" is missing, and the catch
					// then returns false. optJSONArray returns null when "item" is absent or not
					// an array, which leaves the list empty with a true result.
					JSONArray item_array	= json.getJSONObject("response").getJSONObject("venues").optJSONArray("item");
	
					if(item_array!=null){
						// A fresh map is created after each add so rows don't share one map. A
						// missing field makes getString throw, which ends the parse with false;
						// rows added before that stay in the list.
						HashMap<String,String> map = new HashMap<String,String>();
						for(int i=0;i<item_array.length();i++){
									  map.put("address",item_array.getJSONObject(i).getString("Address").toString());
									  map.put("city",item_array.getJSONObject(i).getString("City").toString());
									  map.put("phone",item_array.getJSONObject(i).getString("Phone").toString());										  
									  map.put("name",item_array.getJSONObject(i).getString("Name").toString());						  
									  map.put("Id",item_array.getJSONObject(i).getString("Id").toString());
									  map.put("Image",item_array.getJSONObject(i).getString("Image").toString());
									  map.put("source",item_array.getJSONObject(i).getString("Source").toString());
									  map.put("category",item_array.getJSONObject(i).getString("Category").toString());
									  map.put("placeid",item_array.getJSONObject(i).getString("Id_Ref").toString());
									  map.put("Latitude",item_array.getJSONObject(i).getString("Latitude").toString());
									  map.put("Longitude",item_array.getJSONObject(i).getString("Longitude").toString());
									  map.put("Distance",item_array.getJSONObject(i).getString("Distance").toString());									  			
									  VenuNamesList.add(map); 
									  map = new HashMap<String,String>(); 
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if(pd!=null){
				pd.dismiss();
			}
		
			// On success the list is shown even when it is empty. On failure the header button
			// text is changed and the empty-content view is made visible.
			if(res){				
				if(VenuNamesList.size()>9){			
					loadList(VenuNamesList);							
				}else{						
					loadList(VenuNamesList);
				}				
			}else{
				((Button)findViewById(R.id.listheader)).setText("Redeem Options");
				findViewById(R.id.emptycontent).setVisibility(View.VISIBLE);					
			}
		}
	}
		
			
	/**
	 * Fetches another page and appends it to the existing list. Unlike the first load it sends
	 * only six fields, with no SolutionId or Action.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() {			
			if(pd!=null){
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(NearbyGiftVenderList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
			
		@Override
		protected Boolean doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the url.
					
			noMoreItems = false;
		
			try {
				// Post Method Here....			
					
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
				
				
				PostDataHelper pdata = new PostDataHelper(keys,values,getApplicationContext());
				String res=pdata.postData(params[0]);
	
				if(res==null){
					return false;
				}else{
					
					JSONObject json = new JSONObject(res);
					JSONObject venu_obj	= json.getJSONObject("response").getJSONObject("venues");
					
					// A response without "item" means there are no more pages. The task returns
					// false with the flag set, so onPostExecute shows the no-more toast and
					// removes the footer instead of showing the error toast.
					if(!venu_obj.has("item"))
					{
						noMoreItems=true;
						return false;
					}
					
					// If "item" exists but is not an array, item_array is null and the task
					// returns true with nothing appended.
					JSONArray item_array = venu_obj.optJSONArray("item");
	
					if(item_array!=null){
						
						HashMap<String,String> map = new HashMap<String,String>();
						for(int i=0;i<item_array.length();i++){
									  map.put("name",item_array.getJSONObject(i).getString("Name").toString());						  
									  map.put("address",item_array.getJSONObject(i).getString("Address").toString());
									  map.put("city",item_array.getJSONObject(i).getString("City").toString());
									  map.put("phone",item_array.getJSONObject(i).getString("Phone").toString());										  
									  map.put("Id",item_array.getJSONObject(i).getString("Id").toString());
									  map.put("Image",item_array.getJSONObject(i).getString("Image").toString());
									  map.put("source",item_array.getJSONObject(i).getString("Source").toString());
									  map.put("category",item_array.getJSONObject(i).getString("Category").toString());
									  map.put("placeid",item_array.getJSONObject(i).getString("Id_Ref").toString());									  
									  map.put("Latitude",item_array.getJSONObject(i).getString("Latitude").toString());
									  map.put("Longitude",item_array.getJSONObject(i).getString("Longitude").toString());
									  map.put("Distance",item_array.getJSONObject(i).getString("Distance").toString());
									  // Appends to the list instance the adapter already holds, so
									  // notifyDataSetChanged in onPostExecute is enough to show
									  // the new rows.
									  VenuNamesList.add(map); 
									  map = new HashMap<String,String>(); 
									  
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {				
			
			if(pd!=null){
				pd.dismiss();
			}
		
			if(res){				
				adap.notifyDataSetChanged();
			}else{
				
				if(noMoreItems)
				{
					Toast.makeText(getApplicationContext(),R.string.nomorelist, Toast.LENGTH_SHORT).show();
					getListView().removeFooterView(footerView);
				}else
				{
					Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
		/**
		 * Besides binding rows, the constructor sets the activity's mInflater and image_loader, so
		 * both stay null until loadList first runs.
		 */
		private class MyAdapter extends BaseAdapter {
			
			Context ctx;
			ArrayList<HashMap<String, String>> elements = null;
	
			public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {
				elements = mylist;
				ctx = context;
				mInflater=LayoutInflater.from(ctx);
				image_loader = new ImageLoader(NearbyGiftVenderList.this);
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
			public View getView(int position, View convertView, ViewGroup parent) {		
		
				ViewHolder holder;

				// Recycled rows reuse the ViewHolder stored in the view's tag, which avoids a
				// findViewById lookup on every bind.
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.row_for_venu_list, null);

				holder = new ViewHolder();
				holder.list_name	= (TextView) convertView.findViewById(R.id.first_row);
				holder.list_address	= (TextView) convertView.findViewById(R.id.second_row);
				holder.image	= (ImageView) convertView.findViewById(R.id.small_image);
				holder.distance	= (TextView) convertView.findViewById(R.id.third_row);
			
				convertView.setTag(holder);
	
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
						
				holder.list_name.setText(Html.fromHtml(elements.get(position).get("name")));
				// Distance is shown only when the venue has non-empty Latitude and Longitude;
				// otherwise a single space overwrites text left in a recycled row.
				if(elements.get(position).containsKey("Latitude") && elements.get(position).get("Latitude")!=null && elements.get(position).get("Latitude").length()!=0)
				{	
					if(elements.get(position).containsKey("Longitude") && elements.get(position).get("Longitude")!=null && elements.get(position).get("Longitude").length()!=0)
					{	
							// Worked example: from (0, 0) to a venue at (0, 1), dLng is 0.017453
							// rad and c is about 0.017453. That gives 3958.75 × 0.017453 ≈ 69.09,
							// then × 1609 × 0.001 ≈ 111.17.
							float dis =  distFrom(Float.valueOf(lati), Float.valueOf(longi), Float.valueOf(elements.get(position).get("Latitude").toString()),Float.valueOf(elements.get(position).get("Longitude").toString()));
							// "##.##" keeps at most two fraction digits and drops trailing zeros,
							// so 111.1749 becomes "111.17", 2.5 becomes "2.5" and 3.0 becomes "3".
							DecimalFormat df = new DecimalFormat("##.##");
							String dist1=df.format(dis);
					
							if(dist1.equals("0.0"))
							{
								holder.distance.setText("Nearby");
							}else
							{	
								holder.distance.setText(dist1 + " Km");	
							}
					}else
					{
						holder.distance.setText(" ");
					}
				}else
				{
					holder.distance.setText(" ");
				}	
				
				// Address and city are joined with a comma, and the phone number goes on a second
				// line through the HTML break tag.
				holder.list_address.setText(Html.fromHtml(elements.get(position).get("address")+","+elements.get(position).get("city")+"<Br>Phone: "+elements.get(position).get("phone")));

				// The view is tagged with the URL of the row it now shows before ImageLoader is
				// asked to fill it.
				holder.image.setTag(elements.get(position).get("Image"));
				image_loader.DisplayImage(elements.get(position).get("Image"),NearbyGiftVenderList.this,holder.image);

				// A new listener is attached on every bind, so a recycled view always carries the
				// current row's position and list.
				convertView.setOnClickListener(new OnItemClickListener( position,elements)); 
				return convertView;
			}
	
			class ViewHolder 
			{
				TextView list_name;
				TextView list_address;
				TextView distance;
				ImageView image;
			}
			
			// Great-circle distance in kilometres (haversine on a radius in miles, converted via metres).
			public float distFrom(float lat1, float lng1, float lat2, float lng2) 
			{
			    double earthRadius = 3958.75;
			    double dLat = Math.toRadians(lat2-lat1);
			    double dLng = Math.toRadians(lng2-lng1);
			    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
			               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
			               Math.sin(dLng/2) * Math.sin(dLng/2);
			    // c is the central angle in radians between the two points; multiplying it by the
			    // radius gives the arc length in the radius's unit.
			    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			    double dist = earthRadius * c;

			    int meterConversion = 1609;
			    
			    return (float) (dist * meterConversion * 0.001);
			}
			
			
			/**
			 * Holds the position and list of the row it was attached to in getView.
			 */
			private class OnItemClickListener  implements OnClickListener {          
				   private int mPosition;
				   private ArrayList<HashMap<String, String>> mylist;
				   OnItemClickListener(int position, ArrayList<HashMap<String, String>> newlist){
				          mPosition = position;
				          mylist = newlist;
				   }
    
				   
					@Override
					public void onClick(View arg0) {
					}
			}
		
	}
}
