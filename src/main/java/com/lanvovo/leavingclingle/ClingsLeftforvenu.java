/*
 * Shows the clings left at one venue. onCreate, when a data connection exists, and onResume each
 * start a GetAllClingbyvenuTask. The task posts the device id, the stored user id and the venue id
 * from the launching intent, then flattens each returned item into a string map. onPostExecute
 * passes the list to loadList, which wraps it in a MyAdapter that draws one row per map, and
 * tapping a row opens that cling's details. Fields such as PlaceName, count and end are written by
 * the background task and read in onPostExecute, and a logout receiver is registered only between
 * onResume and onPause.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClingsLeftforvenu extends ListActivity{

	/**
	 * Replaced on every loadList call, so each refresh rebuilds the list from scratch rather than
	 * appending to it.
	 */
	MyAdapter adap;
	final int LIST_LIMIT = 10;
	View footerView;
	String clingleid;
	LayoutInflater mInflater;
	/**
	 * All six loaders are recreated by each MyAdapter constructor; rows use image_loader for the
	 * sender picture and image_loader_one for every receiver slot.
	 */
	ImageLoader image_loader,image_loader_one,image_loader_two,image_loader_three,image_loader_four,image_loader_five;
	/**
	 * count and end are strings from the response's "secrets" object; they stay null if the
	 * request or parsing fails before they are read, and onPostExecute then skips loading the
	 * list.
	 */
	String count;
	String serverdate;
	String end;
	double dday;
	int finalday;
	long hhour,mminute;
	String Latitude,Longitude;
	String PlaceName;
	String CreatedDate;
	String Loged_user_name;
	/**
	 * Static, so it holds whichever receiver the most recent onResume of any instance registered.
	 */
	protected static LogOutReceiver mLoggedOutReceiver;
	/**
	 * Holds the most recently started task so onDestroy can cancel it.
	 */
	AsyncTask<String, Void, Boolean> AllClingvenu;
	String url;
	/**
	 * Shared by every task run: onPreExecute dismisses any dialog still showing before making a
	 * new one, and onPostExecute dismisses whatever dialog pd holds at that moment.
	 */
	private ProgressDialog pd;
	int page = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clingvenu);
		// Defaults apply when a key is missing: "-1" for the coordinates, "Cling" for the name and
		// "0" for the user id, which the code treats as "no stored user".
		SharedPreferences settings= getSharedPreferences("twitprefss", MODE_PRIVATE);
		Latitude = settings.getString("lat", "-1");
		Longitude=settings.getString("long", "-1");
		Loged_user_name=settings.getString("clinglefirstname", "Cling");

		// Without a connection only dialog 0 is shown; onCreateDialog builds it and its OK button
		// finishes the activity. No task is started from this branch.
		if(!Utils.isDataConnected(this)){

			showDialog(0);
		}
		else
		{
				clingleid = settings.getString("clingleid", "0");
				
				 // "0" is the default returned when no user id is stored, so it means the user has
				 // no saved credentials.
				 if(clingleid.equals("0")){
					    Toast.makeText(getApplicationContext(), R.string.noCredentials, Toast.LENGTH_SHORT).show();
					    finish();
					}

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView =  inflater.inflate(R.layout.loadmore, null, false);
				String s = "http://legacy.example/lanvovo/api/v1/clings/getAllUserClingsForVenue.php?LanvovoId="+clingleid+"&DeviceId="+getDeviceId_2()+"&DeviceType=Android"+"&VenueId="+getIntent().getStringExtra("venueId");

				// Parameter order matters: doInBackground reads params[0] as the endpoint, [1] as
				// the device id, [2] as the user id and [3] as the venue id.
				AllClingvenu = new GetAllClingbyvenuTask().execute("https://api.example/lanvovo/api/v2.5/clings/getAllUserClingsForVenue.php",getDeviceId_2(),clingleid,getIntent().getStringExtra("venueId"));
			
		}
	}
	/**
	 * Runs on the UI thread from onPostExecute; the adapter keeps the task's list by reference.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements)
	{
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}
	private class MyAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		/**
		 * Sets the outer mInflater, which getView relies on, so rows can only be inflated after an
		 * adapter has been constructed.
		 */
		public MyAdapter(Context context, final ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(ClingsLeftforvenu.this);
			image_loader_one = new ImageLoader(ClingsLeftforvenu.this);
			image_loader_two = new ImageLoader(ClingsLeftforvenu.this);
			image_loader_three = new ImageLoader(ClingsLeftforvenu.this);
			image_loader_four = new ImageLoader(ClingsLeftforvenu.this);
			image_loader_five = new ImageLoader(ClingsLeftforvenu.this);

		}
		/**
		 * Every row counts as enabled, so each one accepts clicks.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_cling_leftwithimage, null);
				holder = new ViewHolder();
				holder.atname=(TextView)convertView.findViewById(R.id.atname);
				holder.byname=(TextView)convertView.findViewById(R.id.byname);
				holder.rec_name=(TextView)convertView.findViewById(R.id.recivername);
				holder.time=(TextView)convertView.findViewById(R.id.time);
				holder.count=(TextView)convertView.findViewById(R.id.commendscount_txt);
				holder.image=(ImageView)convertView.findViewById(R.id.small_image);
				holder.image1=(ImageView)convertView.findViewById(R.id.firstimage);
				holder.image2=(ImageView)convertView.findViewById(R.id.secondimage);
				holder.image3=(ImageView)convertView.findViewById(R.id.thirdimage);
				holder.image4=(ImageView)convertView.findViewById(R.id.fourimage);
				holder.image5=(ImageView)convertView.findViewById(R.id.fiveimage);
				holder.commends=(ImageView)convertView.findViewById(R.id.clingcommendscount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The keys read here are the ones doInBackground puts into each map.
			holder.atname.setText("@ "+elements.get(position).get("PlaceName"));
			// A sender id equal to the stored user id is shown as "You" rather than by name.
			if((elements.get(position).get("LanvovoId").equals(clingleid)))
			{
				holder.byname.setText("You");
			}
			else
			{
				holder.byname.setText(elements.get(position).get("UserName"));
			}
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			holder.time.setText(elements.get(position).get("time"));
			image_loader.DisplayImage(elements.get(position).get("ProfilePicture"), ClingsLeftforvenu.this, holder.image);
			// Integer.parseInt throws NumberFormatException if the count is not numeric, and that
			// exception leaves getView uncaught.
			if(Integer.parseInt(elements.get(position).get("CommentsCount"))>0)
			{
				holder.count.setText(elements.get(position).get("CommentsCount"));
			}
			else
			{
				holder.count.setText(elements.get(position).get("CommentsCount"));
			}
			
			// receiver pictures are stored comma-separated; up to five are shown
			String[] images = elements.get(position).get("ReceiverPicture").split(",");
			// doInBackground appends a comma after every picture, so "p1,p2," splits into two
			// entries because split drops trailing empty strings. With no receivers the value is
			// "", which splits into one empty entry and takes the first branch.
			Log.v("Images Size",""+images.length);
			// Each branch sets the visibility of every slot it uses and hides the ones it does
			// not, because a recycled row may still show images from a row with more receivers.
			if(images.length == 1 ){
				holder.image1.setTag(images[0]);
				holder.image1.setVisibility(View.VISIBLE);
				holder.image2.setVisibility(View.GONE);
				holder.image3.setVisibility(View.GONE);
				holder.image4.setVisibility(View.GONE);
				holder.image5.setVisibility(View.GONE);
				image_loader_one.DisplayImage(images[0], ClingsLeftforvenu.this, holder.image1);
			}
			else if (images.length == 2){
				holder.image1.setTag(images[0]);
				holder.image1.setVisibility(View.VISIBLE);
				image_loader_one.DisplayImage(images[0], ClingsLeftforvenu.this, holder.image1);
				holder.image2.setVisibility(View.VISIBLE);
				holder.image3.setVisibility(View.GONE);
				holder.image4.setVisibility(View.GONE);
				holder.image5.setVisibility(View.GONE);
				holder.image2.setTag(images[1]);
				image_loader_one.DisplayImage(images[1], ClingsLeftforvenu.this, holder.image2);
			}
			else if(images.length==3){
				holder.image1.setTag(images[0]);
				holder.image1.setVisibility(View.VISIBLE);
				image_loader_one.DisplayImage(images[0], ClingsLeftforvenu.this, holder.image1);

				holder.image2.setTag(images[1]);
				holder.image2.setVisibility(View.VISIBLE);
				image_loader_one.DisplayImage(images[1], ClingsLeftforvenu.this, holder.image2);

				holder.image3.setTag(images[2]);
				holder.image3.setVisibility(View.VISIBLE);
				holder.image4.setVisibility(View.GONE);
				holder.image5.setVisibility(View.GONE);
				image_loader_one.DisplayImage(images[2], ClingsLeftforvenu.this, holder.image3);
			}
			else if(images.length==4){
				holder.image1.setVisibility(View.VISIBLE);
				holder.image2.setVisibility(View.VISIBLE);
				holder.image3.setVisibility(View.VISIBLE);
				holder.image4.setVisibility(View.VISIBLE);
				holder.image5.setVisibility(View.GONE);
				holder.image1.setTag(images[0]);
				image_loader_one.DisplayImage(images[0], ClingsLeftforvenu.this, holder.image1);
				holder.image2.setTag(images[1]);
				image_loader_one.DisplayImage(images[1], ClingsLeftforvenu.this, holder.image2);
				holder.image3.setTag(images[2]);
				image_loader_one.DisplayImage(images[2], ClingsLeftforvenu.this, holder.image3);
				holder.image4.setTag(images[3]);
				image_loader_one.DisplayImage(images[3], ClingsLeftforvenu.this, holder.image4);
			}
			else if(images.length==5){
				holder.image1.setVisibility(View.VISIBLE);
				holder.image2.setVisibility(View.VISIBLE);
				holder.image3.setVisibility(View.VISIBLE);
				holder.image4.setVisibility(View.VISIBLE);
				holder.image5.setVisibility(View.VISIBLE);
				holder.image1.setTag(images[0]);
				image_loader_one.DisplayImage(images[0], ClingsLeftforvenu.this, holder.image1);
				holder.image2.setTag(images[1]);
				image_loader_one.DisplayImage(images[1], ClingsLeftforvenu.this, holder.image2);
				holder.image3.setTag(images[2]);
				image_loader_one.DisplayImage(images[2], ClingsLeftforvenu.this, holder.image3);
				holder.image4.setTag(images[3]);
				image_loader_one.DisplayImage(images[3], ClingsLeftforvenu.this, holder.image4);
				holder.image5.setTag(images[4]);
				image_loader_one.DisplayImage(images[4], ClingsLeftforvenu.this, holder.image5);
			}
			// A fresh listener is bound on every call, so a recycled view opens the row it
			// currently shows, not the one it was first inflated for.
			convertView.setOnClickListener(new OnItemClickListener(position, elements));
			return convertView;
		}
		class ViewHolder {
			TextView atname,byname,rec_name,count,time;
			ImageView image,image1,image2,image3,image4,image5,commends;
		}

	}

	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;
		private ArrayList<HashMap<String, String>> unlockcling = new ArrayList<HashMap<String, String>>();

		/**
		 * Keeps a reference to the adapter's list rather than a copy, replacing the empty list
		 * created by the field initializer.
		 */
		OnItemClickListener(int position, ArrayList<HashMap<String, String>> elements) {
			mPosition = position;
			unlockcling  = elements;
		}
		@Override
		public void onClick(View view) {
			// Passes the sender's id and the cling id, taken from the same map the row was drawn
			// from.
			Intent i = new Intent(ClingsLeftforvenu.this,Unlocked_details.class);
			i.putExtra("LanvovoId", unlockcling.get(mPosition).get("LanvovoId"));
			i.putExtra("ClingId", unlockcling.get(mPosition).get("ClingId"));
			startActivity(i);
		}
	}
	/**
	 * TelephonyManager.getDeviceId requires the phone-state permission, and it is called once for
	 * each task launch.
	 */
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private class GetAllClingbyvenuTask extends AsyncTask<String, Void, Boolean> {

		JSONArray sender_array,receiver_array;
		JSONArray item_array; 
		/**
		 * Filled only by this task instance; every refresh runs a new task, so the list starts
		 * empty each time.
		 */
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		String lanvovo_id,cling_id,user_name,prof_img,rece_user_name,rece_prof_img = "",temp_user,temp_user_name[],temp_image;
		JSONObject obj,root_obj,item_obj,friends_obj;
		String temp[];

		@Override
		protected void onPreExecute() {

			// When onCreate and onResume both start a task, the second onPreExecute dismisses the
			// first task's dialog before showing its own.
			if(pd!=null)
			{
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ClingsLeftforvenu.this);
	        pd.setMessage("Loading ...");
	        pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params){
			try {

			      ArrayList<String> keys = new ArrayList<String>();
			      ArrayList<String> values = new ArrayList<String>();
			      keys.add("DeviceId");
			      values.add(params[1]);
				
			      keys.add("LanvovoId");
			      values.add(params[2]);
			      
			      keys.add("VenueId");
			      values.add(params[3]);

			      PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
		          String result = pdata.postData(params[0]);
		          if(result == null)
		          {
		        	  return false;
		          }

						// Expected shape: server_current_time at the top, and response.secrets
						// holding count, end and the item array. Each getString or getJSONObject
						// throws JSONException if its key is missing.
						obj = new JSONObject(result);
						serverdate=obj.getString("server_current_time").toString();
						
						root_obj = obj.getJSONObject("response");

						friends_obj = root_obj.getJSONObject("secrets");
						count=friends_obj.getString("count");
						end=friends_obj.getString("end");
						item_array = friends_obj.getJSONArray("item");

						if(item_array!=null){

							for (int i = 0; i < item_array.length(); i++) {

								cling_id = item_array.getJSONObject(i).getString("ClingId");
								// PlaceName is an activity field, so after the loop it holds the
								// last item's place, which onPostExecute uses for the header.
								PlaceName = item_array.getJSONObject(i).getString("PlaceName");
								String CreateDate = item_array.getJSONObject(i).getString("CreateDate");
								String TimeZone = item_array.getJSONObject(i).getString("TimeZone");
								String CommentsCount = item_array.getJSONObject(i).getString("CommentsCount");
								
								// the last sender entry wins
								sender_array = item_array.getJSONObject(i).getJSONArray("SenderDetails");
								// If SenderDetails is empty, lanvovo_id, prof_img and user_name
								// keep the values from the previous item, or null for the first
								// item.
								for (int j = 0; j < sender_array.length(); j++) {

									lanvovo_id = sender_array.getJSONObject(j).getString("LanvovoId");
									prof_img = sender_array.getJSONObject(j).getString("ProfilePicture");
									user_name = sender_array.getJSONObject(j).getString("UserName");

								}
								
								receiver_array = item_array.getJSONObject(i).getJSONArray("ReceiverDetails");
								// Receivers are joined with a trailing comma after each one. For
								// example, receivers A and B with pictures pa and pb give names
								// "A,B," and pictures "pa,pb,", while ReceiverCount holds "2".
								temp = new String[receiver_array.length()];
								temp_user_name = new String[receiver_array.length()];
								temp_image="";
								temp_user="";
								for (int j = 0; j < receiver_array.length(); j++) {
									 temp[j] = receiver_array.getJSONObject(j).getString("ProfilePicture");
									
									 temp_image=temp_image+temp[j]+",";
								
									 temp_user_name[j] = receiver_array.getJSONObject(j).getString("UserName");
										
									 temp_user= temp_user+temp_user_name[j]+",";

								}
								
								// A new map for each item; MyAdapter and OnItemClickListener read
								// it by these exact keys.
								HashMap<String, String> map = new HashMap<String,String>();

								map.put("LanvovoId", lanvovo_id);
								map.put("ClingId", cling_id);
								map.put("UserName", user_name);
								map.put("PlaceName", PlaceName);
								map.put("ProfilePicture", prof_img);
								map.put("CreateDate", CreateDate);
								map.put("TimeZone", TimeZone);
								String time = timecalculation(CreateDate);
								map.put("time", time);
								map.put("CommentsCount", CommentsCount);
								map.put("ReceiverCount", ""+receiver_array.length());
								map.put("ReceiverName", temp_user);
								map.put("ReceiverPicture",temp_image);
								firiendList.add(map);
								map = null;

							}

						}
					} 

				catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			}
		/**
		 * SimpleDateFormat.parse reads only from the start of the string, so a value with a time
		 * after the date still parses. The result is formatted in the default locale's medium date
		 * style, and on ParseException the literal "Time" is returned.
		 */
		private String timecalculation(String date) {
			SimpleDateFormat curFormater;
			String newDateStr;
			try {
			    curFormater = new SimpleDateFormat("yyyy-MM-dd");
			    Date dateObj = curFormater.parse(date);
			    newDateStr =DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateObj);
			} catch (ParseException e) {
			  e.printStackTrace();
			    newDateStr = "Time";
			}
			return newDateStr;

		}
		@Override
		protected void onPostExecute(Boolean result) {

			if(pd!=null)
			{
				pd.dismiss();
			}
			// Sets the header only when the place name is longer than two characters.
			if(PlaceName!=null&&PlaceName.length()>2)
			{
				TextView tv=(TextView)findViewById(R.id.listheader);
				tv.setText("Clings at "+PlaceName);
			}
			if(count != null && end != null)
			{
			// For example, count "0" and end "0" show the "no more" toast without calling
			// loadList, so any earlier adapter stays on screen. Any other pair loads the list.
			if(((Integer.parseInt(count) == 0) && (Integer.parseInt(end) == 0)))
			{ 
				Toast.makeText(getApplicationContext(), R.string.nomorelist, Toast.LENGTH_SHORT).show();

			}
			else if((Integer.parseInt(count)) > 10 ){	
				loadList(firiendList);
			}
			else
			{
				loadList(firiendList);
			}

			}

		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(AllClingvenu!=null)
		{
			if(AllClingvenu.getStatus()==AsyncTask.Status.RUNNING)
			{
				AllClingvenu.cancel(true);
			}
		}

		if(image_loader!=null) image_loader.clearCache();

		if(image_loader!=null) image_loader.clearCache();

		if(image_loader_one!=null) image_loader_one.clearCache();

		if(image_loader_two!=null) image_loader_two.clearCache();

		if(image_loader_three!=null) image_loader_three.clearCache();

		if(image_loader_four!=null) image_loader_four.clearCache();

		if(image_loader_five!=null) image_loader_five.clearCache();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new fetch runs on every resume, so coming back from the detail screen reloads the
		// list.
		AllClingvenu = new GetAllClingbyvenuTask().execute("https://api.example/lanvovo/api/v2.5/clings/getAllUserClingsForVenue.php",getDeviceId_2(),clingleid,getIntent().getStringExtra("venueId"));
		// Registered here and unregistered in onPause, so the logout broadcast only reaches this
		// screen while it is in the foreground.
		mLoggedOutReceiver = new LogOutReceiver();
	      IntentFilter logoutFilter = new IntentFilter();
	      logoutFilter.addAction("com.lanvovo.ACTION_LOGGED_OUT");
	      registerReceiver(mLoggedOutReceiver, logoutFilter);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mLoggedOutReceiver!= null){
			unregisterReceiver(mLoggedOutReceiver);
		}

	}
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;
		switch (id) {
		case 0:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settitle);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.setmessage);
				builder.setPositiveButton("OK",

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							
							finish();
						}

						});
				result = builder.create();
			} 
			break;
		default:
			
		}
	return result;
	}
	/**
	 * Finishes the activity when the logout action is broadcast, which onResume's filter lets
	 * through.
	 */
	public class LogOutReceiver extends BroadcastReceiver
	{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
					finish();
			}
	}
	@Override
	public void onBackPressed()
	{
		// After the default back handling, it starts the venue details screen. The launching
		// intent's "clingId", "category" and "placeId" extras are forwarded under the keys
		// "LanvovoId", "Category" and "Id".
		super.onBackPressed();
		Intent i = new Intent(ClingsLeftforvenu.this,Venudetails.class);
		i.putExtra("LanvovoId", getIntent().getStringExtra("clingId"));
		i.putExtra("Category", getIntent().getStringExtra("category"));
		i.putExtra("Id", getIntent().getStringExtra("placeId"));
		startActivity(i);
	
	}
}
