/*
 * Shows a paged list of clings fetched from a server for the stored user id and location, with a
 * load-more footer. onCreate builds the first request and runs GetClingsTask. That task's
 * background step parses the JSON into string maps added to firiendList, and its post step binds
 * that list through MyAdapter. Tapping the footer raises page and runs LoadMoreTask, which parses
 * into its own list and merges it in afterwards. Both tasks write the shared fields serverdate,
 * count, end and the age fields, and tapping a row opens Unlocked_details with that row's ids.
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
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClingsYetToBeUnlocked  extends ListActivity{

	/**
	 * Single progress dialog shared by both tasks; each onPreExecute dismisses the previous one
	 * before making a new one.
	 */
	private ProgressDialog pd;
	
	/**
	 * Master list of row maps; filled by GetClingsTask, extended by LoadMoreTask, and handed to
	 * every MyAdapter by reference in loadList.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Static, so the receiver created in the latest onResume is the one onPause unregisters.
	 */
	protected static LogOutReceiver mLoggedOutReceiver;
	
	String clingleid,Latitude,Longitude;
	
	MyAdapter adap;
	
	ImageLoader image_loader;
	
	LayoutInflater mInflater;
	
	/**
	 * Whole days from the last timecalculation call; both tasks' copies of that method write this
	 * same field.
	 */
	int finalday;
	long hhour; // minutes divided into whole hours
	long mminute; // difference in minutes

	double dday;
	/**
	 * Server clock from the latest response; used as the "now" end of each age calculation.
	 */
	String serverdate;
	
	/**
	 * Page size sent as Limit; the first onPostExecute compares the server's count against it to
	 * decide whether a footer is needed.
	 */
	final int LIST_LIMIT = 10;
	int page = 1;// will increase when we tap the 'load more' item
	
	View footerView; // for showing load more view
	/**
	 * Raw strings from the response's secrets object; they stay null until a response parses, and
	 * keep the last page's values when a later request fails.
	 */
	String count,end;

	
	 String CreatedDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.friend_list);
		
 	   
		// Coordinates default to the string "-1" when none were stored, and are sent in the URL as
		// such.
		SharedPreferences settings1 = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
        Latitude = settings1.getString("lat", "-1");
        Longitude = settings1.getString("long", "-1");
        
		// Without a connection the dialog with id 0 is shown and onCreate returns early, so no
		// request is sent and the footer button is never wired.
		if (!Utils.isDataConnected(ClingsYetToBeUnlocked.this)) {
			
			showDialog(0);
			return;
			
		} else {
			
			SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
			// A missing id reads as "0", which is treated as not logged in.
			clingleid = settings.getString("clingleid", "0");
			
			if (clingleid.equals("0")) {
				// finish() only schedules the activity to close; the lines below still run and
				// send the request.
				Toast.makeText(getApplicationContext(), R.string.noCredentials,Toast.LENGTH_SHORT).show();
				finish();
			}

			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The footer is inflated once here and only attached later, when the first response
			// reports more than LIST_LIMIT items.
			footerView = inflater.inflate(R.layout.loadmore, null, false);
			
			 // The first request always asks for page 1; the footer rebuilds the same URL shape
			 // with a higher page.
			 String url = "http://api.example/app/api/v2.5/clings/getAllClingsLeftByMeForMeNearBy.php?LanvovoId=" +clingleid+"&Sort=date&DeviceId="+getDeviceId_2()+"&Latitude="+Latitude+"&Longitude="+Longitude+"&DeviceType=Android&Page="+page+"&Limit="+LIST_LIMIT;
		
			new GetClingsTask().execute(url);
		}
		
		Button loadMore = (Button) footerView.findViewById(R.id.loadmore);
		loadMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The page number is raised before the URL is built, so the first tap asks for
				// page 2.
				page++;
				String url = "http://api.example/app/api/v2.5/clings/getAllClingsLeftByMeForMeNearBy.php?LanvovoId=" +clingleid+"&Sort=date&DeviceId="+getDeviceId_2()+"&Latitude="+Latitude+"&Longitude="+Longitude+"&DeviceType=Android&Page="+page+"&Limit="+LIST_LIMIT;
				
				new LoadMoreTask().execute(url);
				}
		});

		
	}
	
	/**
	 * Fetches and parses the first page into firiendList, then shows the list and, when more pages
	 * exist, the load-more footer.
	 */
	private class GetClingsTask extends AsyncTask<String, Void, Boolean>{

		 String cling_id,lanvovo_id, user_name,prof_img;
		 String temp_image,temp_user,temp_user_name[];
		 JSONObject obj;
		 JSONObject root_obj,friends_obj;
		 String[] temp;
		 JSONArray item_array,sender_array,receiver_array;
		 JSONObject item_obj;
		
		@Override
		protected void onPreExecute() {
			
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ClingsYetToBeUnlocked.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) { 
			try {
				
				HttpClient client = new HttpClient();
				// The 20000 ms value is set as the connection timeout through the client's
				// parameters.
				client.getParams().setParameter("http.connection.timeout",	new Integer(20000));
				GetMethod method = new GetMethod();
				method.setURI(new URI(params[0], false));
				int returnCode = client.executeMethod(method);
				// On a non-200 status the connection is released and nothing is parsed, so count
				// and end keep their previous values.
				if (returnCode != 200) {
					method.releaseConnection();
				} else {

					obj = new JSONObject(method.getResponseBodyAsString());
					method.releaseConnection();
					
					// Stored in the activity field so timecalculation measures each item's age
					// against the server's clock rather than the device's.
					serverdate = obj.getString("server_current_time").toString();

					root_obj = obj.getJSONObject("response");
					friends_obj = root_obj.getJSONObject("secrets");
					count = friends_obj.getString("count");
					end = friends_obj.getString("end");
					item_array = friends_obj.getJSONArray("item");
					
					
					// getJSONArray throws rather than returning null, so once reached this check
					// always passes; a missing key goes to the catch below.
					if (item_array != null) {
					
						HashMap<String, String> map = new HashMap<String, String>();
					
						for(int i=0;i<item_array.length();i++){
							cling_id = item_array.getJSONObject(i).getString("ClingId");
							String PlaceName = item_array.getJSONObject(i).getString("PlaceName");
							String CreateDate = item_array.getJSONObject(i).getString("CreateDate");
							String TimeZone = item_array.getJSONObject(i).getString("TimeZone");
							String CommentsCount = item_array.getJSONObject(i).getString("CommentsCount");
							
							sender_array = item_array.getJSONObject(i).getJSONArray("SenderDetails");
				            
			                // Each pass overwrites the sender fields, so with several senders the
			                // row shows the last one listed.
			                for(int j=0;j<sender_array.length();j++){
			                    
			                    lanvovo_id  = sender_array.getJSONObject(j).getString("LanvovoId");
								prof_img  = sender_array.getJSONObject(j).getString("ProfilePicture");
								user_name  = sender_array.getJSONObject(j).getString("UserName");
								
			                }
			                
			                
			                receiver_array = item_array.getJSONObject(i).getJSONArray("ReceiverDetails");
					       
					        temp = new String[receiver_array.length()];
					        temp_user_name = new String[receiver_array.length()];
					        temp_image = "";
					        temp_user = "";
					        // Receiver names and pictures each get a trailing comma: names A and B
					        // give "A,B,", and no receivers give an empty string.
					        for(int j=0;j<receiver_array.length();j++){
					            temp[j] = receiver_array.getJSONObject(j).getString("ProfilePicture");
					            temp_image += temp[j]+",";
					            temp_user_name[j] =  receiver_array.getJSONObject(j).getString("UserName");
					            temp_user += temp_user_name[j]+",";

					        }
							
							// values to be displayed 
							 map.put("LanvovoId", lanvovo_id);
							 map.put("ClingId", cling_id);
							 map.put("UserName", user_name); // for user name
							 map.put("PlaceName", PlaceName);
							 map.put("ProfilePicture", prof_img);
							 map.put("CreateDate",CreateDate);
							 map.put("TimeZone",TimeZone);

							 // The age text is computed once, at parse time, against the server
							 // time from the same response.
							 String time =timecalculation(serverdate,CreateDate);

							 map.put("time", time);
							 map.put("CommentsCount", CommentsCount); // for comments count
							 map.put("ReceiverCount", ""+receiver_array.length()); // number of receivers
							 map.put("ReceiverName", temp_user);// name of the receivers
							 map.put("ReceiverPicture", temp_image);// pictures of the receivers

							 // This adds to the list on the background thread; rows parsed before
							 // any exception stay in the list.
							 firiendList.add(map);
							 
							// re-instantiate the hash map to store new data
							 map = new HashMap<String, String>();
							 
						}
					}
									
				} 
			} catch (Exception e) {
				// Any failure, such as a missing key or bad JSON, is only logged; the method still
				// returns true, so onPostExecute cannot tell success from failure.
				e.printStackTrace();
			}
			return true;

		}

		/**
		 * Turns the gap between two server timestamps into a coarse age label, choosing days
		 * first, then hours, then minutes.
		 */
		private String timecalculation(String datefirst, String checkdate1){

			// kk is the 1–24 hour field; both inputs carry no milliseconds, so ".000" is appended
			// to fit the pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
	        Date datenew;
			try {
				datenew = sdf.parse(checkdate1+".000");
				Date datenew1 = sdf.parse(datefirst+".000");

				long timeInMillisSinceEpoch = datenew.getTime();
	            long timeInMillisSinceEpoch1 = datenew1.getTime();

				// Both times are cut to whole minutes before subtracting, so seconds are dropped
				// on each side.
				long timeInMinutesSinceEpoch = timeInMillisSinceEpoch / (60 * 1000);
				long timeInMinutesSinceEpoch1 = timeInMillisSinceEpoch1 / (60 * 1000);
				long calcu = (timeInMinutesSinceEpoch1 - timeInMinutesSinceEpoch);

				mminute = calcu;
				hhour = calcu / 60;
				// 0.000694... is 1/1440, the share of a day per minute
				dday=Math.ceil((double)calcu * 0.000694444444444444);
				
				// Ceil then minus one gives completed days: 3000 minutes is about 2.08 days, ceil
				// gives 3, so finalday is 2; 90 minutes gives ceil 1 and finalday 0.
				finalday = (int) dday - 1;
				
				
			} catch (ParseException e) {
				// On a parse failure the shared fields keep the previous call's values, so the
				// label repeats the earlier item's age.
				e.printStackTrace();
			}
			 

			// For 90 minutes finalday is 0 and hhour is 1, so the result is "1hours ago"; the
			// labels have no space after the number.
			if(finalday != 0 && finalday > 0){
				
				return ""+finalday+"days ago";
				
			}else{
				
				if(hhour != 0){
					return ""+hhour+"hours ago";
					


				}else{
					
					if(mminute != 0){
						
						return mminute+"minutes ago";
						
					}else{
						// Reached only when the minute difference is exactly zero.
						return "Just a minutes";
					}
					
				}
				
			}
			
					}
		
		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null) {
				pd.dismiss();
			}
			
			// Null count or end means no response was parsed; otherwise both must be numeric
			// strings for parseInt. A count above LIST_LIMIT means more pages exist.
			if (count == null || end == null || (Integer.parseInt(count) == 0 	   && Integer.parseInt(end) == 0 )) {
				Toast.makeText(getApplicationContext(), R.string.nomorelist,	Toast.LENGTH_SHORT).show();
			} else if (Integer.parseInt(count) > LIST_LIMIT) {
				// The footer is added before loadList sets the adapter, the order older ListView
				// versions require for footers.
				getListView().addFooterView(footerView);
				loadList(firiendList);
				
			} else {
				loadList(firiendList);
			}
			
		}

		
	}
	
	/**
	 * Builds a fresh adapter over the given list; the adapter keeps the same list object rather
	 * than a copy.
	 */
	public void loadList(ArrayList<HashMap<String, String>>  friendlist){
		
		 adap = new MyAdapter(ClingsYetToBeUnlocked.this,friendlist);
		 getListView().setAdapter(adap);
		
	}
	
	/**
	 * Binds each row map to the row_for_cling_left layout, reusing inflated rows through
	 * ViewHolder tags.
	 */
	private class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * class constructor
		 * 
		 * @param context
		 */
		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {

			elements = mylist;
			ctx = context;
			// These are activity fields, so each new adapter replaces the shared inflater and
			// image loader.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(ClingsYetToBeUnlocked.this);
			
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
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

			
			final ViewHolder holder;
			if (convertView == null) {
				// Rows are inflated only when no recycled view is offered; the holder stored as
				// the tag saves repeated findViewById calls.
				convertView = mInflater.inflate(R.layout.row_for_cling_left, null);
				holder = new ViewHolder();
				holder.atname = (TextView) convertView.findViewById(R.id.atname);
				holder.byname = (TextView) convertView.findViewById(R.id.byname);
				holder.rec_name = (TextView) convertView.findViewById(R.id.recivername);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.count = (TextView) convertView.findViewById(R.id.commendscount_txt);
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				holder.commends = (ImageView) convertView.findViewById(R.id.clingcommendscount);
				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

	

			// Names longer than 20 characters get " ..." appended after the full name.
			if(elements.get(position).get("PlaceName").length() > 20){

				holder.atname.setText("@ "+(String) elements.get(position).get("PlaceName")+ " ...");

			}else{
				
				holder.atname.setText("@ "+(String) elements.get(position).get("PlaceName"));
			}
			

			holder.byname.setText(elements.get(position).get("UserName"));
			
			   
			// The picture URL is stored as the image view's tag before the loader is asked to fill
			// it.
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			holder.time.setText(elements.get(position).get("time"));
			image_loader.DisplayImage(elements.get(position).get("ProfilePicture"), ClingsYetToBeUnlocked.this, holder.image);
			
			
			// CommentsCount is parsed as an int only to pick the icon; the raw string is shown in
			// both branches.
			if(Integer.parseInt(elements.get(position).get("CommentsCount")) > 0){
				
				holder.commends.setBackgroundResource(R.drawable.cling_comments_added);

				holder.count.setText(elements.get(position).get("CommentsCount"));

			}else{
				
				holder.commends.setBackgroundResource(R.drawable.cling_comments_not_added);

				holder.count.setText(elements.get(position).get("CommentsCount"));

			}
			

			
			// Receiver text is set only for a non-empty string; otherwise the recycled row's
			// earlier text is left unchanged.
			if(elements.get(position).get("ReceiverName")  !=  null){
				

	            if(elements.get(position).get("ReceiverName").length() != 0){
	            
	            	holder.rec_name.setText(elements.get(position).get("ReceiverName"));
	            	
	            }
	            
			}
		
			// A new listener on each bind captures this row's position and the adapter's list.
			convertView.setOnClickListener(new OnItemClickListener(position, elements));// click event for items
			
	
			return convertView;
			
		}

		class ViewHolder {
			TextView atname,byname,time,rec_name; 
			TextView count;
			ImageView image,commends;
		}

		
	}// Adapter ends here
	
	/**
	 * Opens Unlocked_details for one row, passing its LanvovoId and ClingId as extras.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		private ArrayList<HashMap<String, String>> unlockcling = new ArrayList<HashMap<String, String>>();

		OnItemClickListener(int position,ArrayList<HashMap<String, String>> elements) {
			mPosition = position;
			// The list is held by reference, so the tapped position is read from the list's
			// contents at click time.
			unlockcling = elements;
		
		}

		@Override
		public void onClick(View arg0) {

			
			Intent i = new Intent(ClingsYetToBeUnlocked.this, Unlocked_details.class);
			
			i.putExtra("LanvovoId", unlockcling.get(mPosition).get("LanvovoId"));
			i.putExtra("ClingId", unlockcling.get(mPosition).get("ClingId"));
			startActivity(i);
		}

	}

	/**
	 * Fetches the next page into newItems and merges it into firiendList only after the background
	 * work ends.
	 */
	private class LoadMoreTask  extends AsyncTask<String, Void, Boolean>{

		 ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();

		 String cling_id,lanvovo_id, user_name,prof_img;
		 String temp_image,temp_user,temp_user_name[];
		 JSONObject obj;
		 JSONObject root_obj,friends_obj;
		 String[] temp;
		 JSONArray item_array,sender_array,receiver_array;
		 
		@Override
		protected void onPreExecute() {
			
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ClingsYetToBeUnlocked.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) { 
			try {
				
				HttpClient client = new HttpClient();
				client.getParams().setParameter("http.connection.timeout",	new Integer(20000));
				GetMethod method = new GetMethod();
				method.setURI(new URI(params[0], false));
				int returnCode = client.executeMethod(method);
				// On failure count and end keep the previous page's values, which onPostExecute
				// then compares.
				if (returnCode != 200) {
					method.releaseConnection();
				} else {

					obj = new JSONObject(method.getResponseBodyAsString());
					method.releaseConnection();
					
					// Overwrites the shared server time, so ages on this page are measured against
					// the newer clock.
					serverdate = obj.getString("server_current_time").toString();
					
					root_obj = obj.getJSONObject("response");
					friends_obj = root_obj.getJSONObject("secrets");
					count = friends_obj.getString("count");
					end = friends_obj.getString("end");
					item_array = friends_obj.getJSONArray("item");
					
					
					if (item_array != null) {
					
						HashMap<String, String> map = new HashMap<String, String>();
					

						for(int i=0;i<item_array.length();i++){
							cling_id = item_array.getJSONObject(i).getString("ClingId");
							String PlaceName = item_array.getJSONObject(i).getString("PlaceName");
							String CreateDate = item_array.getJSONObject(i).getString("CreateDate");
							String TimeZone = item_array.getJSONObject(i).getString("TimeZone");
							String CommentsCount =item_array.getJSONObject(i).getString("CommentsCount");
							
							sender_array = item_array.getJSONObject(i).getJSONArray("SenderDetails");
				              
				                for(int j=0;j<sender_array.length();j++){
				                    
				                    lanvovo_id  = sender_array.getJSONObject(j).getString("LanvovoId");
									prof_img  = sender_array.getJSONObject(j).getString("ProfilePicture");
									user_name  = sender_array.getJSONObject(j).getString("UserName");
									
				                }
				                
				                
				                receiver_array = item_array.getJSONObject(i).getJSONArray("ReceiverDetails");
						       
						        temp = new String[receiver_array.length()];
						        temp_user_name = new String[receiver_array.length()];
						        temp_image = "";
						        temp_user = "";
						        for(int j=0;j<receiver_array.length();j++){
						            temp[j] = receiver_array.getJSONObject(j).getString("ProfilePicture");
						            temp_image += temp[j]+",";
						            temp_user_name[j] =  receiver_array.getJSONObject(j).getString("UserName");
						            temp_user += temp_user_name[j]+",";

						        }
								
								// values to be displayed 
								 map.put("LanvovoId", lanvovo_id);
								 map.put("ClingId", cling_id);
								 map.put("UserName", user_name); // for user name
								 map.put("PlaceName", PlaceName);
								 map.put("ProfilePicture", prof_img);
								 map.put("CreateDate",CreateDate);
								 map.put("TimeZone",TimeZone);

								 String time =timecalculation(serverdate,CreateDate);
								 
								 map.put("time", time);
								 map.put("CommentsCount", CommentsCount); // for comments count
								 map.put("ReceiverCount", ""+receiver_array.length()); // number of receivers
								 map.put("ReceiverName", temp_user);// name of the receivers
								 map.put("ReceiverPicture", temp_image);// pictures of the receivers

								 // Collected separately, so firiendList is changed only in
								 // onPostExecute on the UI thread.
								 newItems.add(map);
								 
								// re-instantiate the hash map to store new data
								 map = new HashMap<String, String>();
							 
						}
					}
									
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		}

		/**
		 * Same age labelling as GetClingsTask's version, writing to the same activity fields.
		 */
		private String timecalculation(String datefirst, String checkdate1) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
	        Date datenew;
			try {
				datenew = sdf.parse(checkdate1+".000");
				Date datenew1 = sdf.parse(datefirst+".000");

				long timeInMillisSinceEpoch = datenew.getTime();
	            long timeInMillisSinceEpoch1 = datenew1.getTime();

				long timeInMinutesSinceEpoch = timeInMillisSinceEpoch / (60 * 1000);
				long timeInMinutesSinceEpoch1 = timeInMillisSinceEpoch1 / (60 * 1000);
				long calcu = (timeInMinutesSinceEpoch1 - timeInMinutesSinceEpoch);

				
				mminute = calcu;
				hhour = calcu / 60;
				// 0.000694... is 1/1440, the share of a day per minute
				dday=Math.ceil((double)calcu * 0.000694444444444444);
				
				finalday = (int) dday - 1;
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 

			if(finalday != 0 && finalday > 0){
				
				return ""+finalday+"days ago";
				
			}else{
				
				if(hhour != 0){
					return ""+hhour+"hours ago";
					


				}else{
					
					if(mminute != 0){
						
						return mminute+"minutes ago";
						
					}else{
						return "Just a minutes";
					}
					
				}
				
			}
			
					}
		
		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null) {
				pd.dismiss();
			}
			
			// New rows are appended even when the request failed, in which case newItems is empty.
			firiendList.addAll(newItems);
			
			// Equal count and end is taken as the last page: the footer is removed and the no-more
			// notice is shown.
			if (Integer.parseInt(count) == Integer.parseInt(end)) {
				getListView().removeFooterView(footerView);
				Toast.makeText(getApplicationContext(), R.string.nomorelist,	Toast.LENGTH_SHORT).show();
				
			}else{
				
					 adap.notifyDataSetChanged();
				    
			}
			
			// A new adapter is set every time, so the list is rebuilt from the merged firiendList.
			loadList(firiendList);
		}

		
	}
	
	/**
	 * Returns the telephony device id sent as DeviceId; reading it needs the phone-state
	 * permission, and a null result becomes "null" in the URL.
	 */
	private String getDeviceId_2(){

		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	     return tm.getDeviceId();
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is made on every resume, and each one registered here is matched by the
		// unregister in onPause.
		mLoggedOutReceiver = new LogOutReceiver();
		IntentFilter iff = new IntentFilter();
        iff.addAction("com.lanvovo.ACTION_LOGGED_OUT");
        registerReceiver(mLoggedOutReceiver, iff);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}
	/**
	 * Closes this screen when the logout action is broadcast while it is resumed.
	 */
	public class LogOutReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	finish();
	    }
	}

	/**
	 * Only id 0, the no-connection alert, is built; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder	.setTitle(R.string.settitle).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.setmessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									
									// OK closes the screen, since nothing was loaded without a
									// connection.
									finish();
								}
							});
			dialog = builder.create();

			break;

		default:
			dialog = null;
			break;
			
		
		}
		return dialog;
		
	}
}
