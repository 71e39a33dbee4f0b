/*
 * Shows a paged list of places tied to a user (name, address, relative time, image), fetched by
 * POSTing to a server endpoint, and opens place details on tap. onCreate starts GetVipPlacesTask
 * for page 1 with a limit of 15, using either the user id passed in the intent or the stored own
 * id. That task fills firiendList, builds MyAdapter through loadList and decides whether the
 * load-more footer stays. Each footer tap bumps page and runs LoadMoreList, which appends to the
 * same list and notifies the adapter, so the first task must have finished before a later page
 * arrives. A logout broadcast or a missing data connection closes the activity.
 */
package com.lanvovo.profile;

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

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vip extends ListActivity 
{
	/**
	 * Backing list shared by both tasks and the adapter; the first page is added to it inside the
	 * background thread, later pages are appended on the UI thread in LoadMoreList.onPostExecute.
	 */
	ArrayList<HashMap<String,String>> firiendList =new ArrayList<HashMap<String,String>>();
	private ProgressDialog pd;
	LayoutInflater mInflater;
	TextView tvheader;
	long hhour,mminute;
	double dday;
	String serverdate,page_count,page_end;
	/**
	 * page starts at 1 because the first request asks for page 1; the footer click increments
	 * before requesting, so the first click asks for page 2, the next for page 3.
	 */
	int finalday,foot_view=0,page=1;
	SharedPreferences setting;
	private BroadcastReceiver mLoggedOutReceiver;
	AsyncTask<String, Void, Boolean> runTask;
	AsyncTask<String, Void, Boolean> loadmoreVIPTask;
	ImageLoader image_loader;
	String new_clings_id;
	View footerView;
	boolean noMoreList;
	MyAdapter adap;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		// Closes this screen when the logout broadcast arrives; it is registered here and
		// unregistered in onDestroy.
		mLoggedOutReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        //register our broadcast receiver
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		setting=getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		
		tvheader=(TextView)findViewById(R.id.listheader);
		tvheader.setText("VIP at");
		// When this extra is absent the stored "clingleid" preference is used instead, falling
		// back to "-1".
		new_clings_id=getIntent().getStringExtra("new_clings_id");
		
		if(Utils.isDataConnected(Vip.this)) {
			if(new_clings_id!=null){
				String url = "http://api.example/app/api/v2.5/users/user_mayor.php";
				// Task arguments are read by index: url, user id, page, limit.
				runTask = new GetVipPlacesTask().execute(url,new_clings_id,"1","15");
			}
			else{
				String url = "http://api.example/app/api/v2.5/users/user_mayor.php";
				runTask = new GetVipPlacesTask().execute(url,setting.getString("clingleid", "-1"),"1","15");
			}
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The footer exists only on the connected path; its removal happens in the tasks'
			// onPostExecute, which runs on the UI thread after addFooterView below.
			footerView =  inflater.inflate(R.layout.loadmore, null, false);
	        Button loadMore = (Button) footerView.findViewById(R.id.loadmore);
	        loadMore.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					page++;
					if(new_clings_id!=null){
						String url = "http://api.example/app/api/v2.5/users/user_mayor.php";
						loadmoreVIPTask = new LoadMoreList().execute(url,new_clings_id,new Integer(page).toString(),"15");
					}
					else{
						String url = "http://api.example/app/api/v2.5/users/user_mayor.php";
						loadmoreVIPTask = new LoadMoreList().execute(url,setting.getString("clingleid", "-1"),new Integer(page).toString(),"15");
					}
				}
			});
	    	// The footer is added before any adapter is set; loadList sets the adapter later, when
	    	// the first page arrives.
	    	this.getListView().addFooterView(footerView);

		} else {
			// Id 0 maps to the alert built in onCreateDialog, whose OK button finishes the
			// activity.
			showDialog(0);
		}	
	}
	private String getDeviceId_2() 
	{
		// Returns the device IMEI
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		return device_id;
	}
	public void loadList(  ArrayList<HashMap<String, String>> elements )
	{
		// Each call builds a new adapter, and with it a new ImageLoader; the adapter keeps this
		// same list reference, so later appends show up after notifyDataSetChanged.
		adap = new MyAdapter(Vip.this, elements);
		getListView().setAdapter(adap);
	}
	public void onStart() 
	{	
		super.onStart();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		if(image_loader!=null)
			image_loader.clearCache();
		if(firiendList!=null)
			firiendList.clear();
		// Only tasks in the RUNNING state are cancelled here; a task still pending or already
		// finished is left as is.
		if(runTask!=null && runTask.getStatus() == AsyncTask.Status.RUNNING)
			runTask.cancel(true);
		if(loadmoreVIPTask!=null && loadmoreVIPTask.getStatus() == AsyncTask.Status.RUNNING)
			loadmoreVIPTask.cancel(true);
		
        if (mLoggedOutReceiver != null){
            unregisterReceiver(mLoggedOutReceiver);
        }
		System.gc();
	}

	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id) 
		{
		case 0:
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
						finish();
				}});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	private class GetVipPlacesTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj,root_obj,friends_obj,item_obj;
		JSONArray item_array;

		protected void onPreExecute() 
		{
			// The progress dialog is shared by both tasks, so any earlier one is dismissed before
			// a new one is shown.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Vip.this);  
			pd.setMessage("Loading ...");
			pd.show();
		}

		protected Boolean doInBackground(final String... args) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(args[1]);
			keys.add("Page");
			values.add(args[2]);
			keys.add("Limit");
			values.add(args[3]);
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(args[0]);
				// A null response makes the task return false, which shows an error toast and
				// closes the screen.
				if (res == null)
					return false;
					obj = new JSONObject(res);
					root_obj=obj.getJSONObject("response");
					// Server time is kept in a field; LoadMoreList does not read it from its own
					// responses and reuses this value for its time calculations.
					serverdate=obj.getString("server_current_time");
					friends_obj=root_obj.getJSONObject("checkins");
					page_count=friends_obj.getString("count");
					page_end=friends_obj.getString("end");
					item_array = friends_obj.getJSONArray("item");
					if(item_array!=null){
						// A fresh map is created after each add so every row owns its own map;
						// reusing one map would make all rows show the last item.
						HashMap<String,String> 	map = new HashMap<String,String> ();
						for (int i = 0; i < item_array.length(); i++) 
						{
							
							map.put("PlaceName",item_array.getJSONObject(i).getString("PlaceName"));
							map.put("PlaceId",item_array.getJSONObject(i).getString("PlaceId"));
							map.put("Category",item_array.getJSONObject(i).getString("Category"));
							map.put("Address",item_array.getJSONObject(i).getString("Address"));
							map.put("Image",item_array.getJSONObject(i).getString("Image"));
							
							// The row's displayed time is derived from the server's current time
							// and the item's CreateDate.
							String time=Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));
							map.put("time",time);
							firiendList.add(map);
							map = new HashMap<String,String> ();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean loginError) {
			if (pd!=null) 
				pd.dismiss();
			if(loginError){
				Vip.this.loadList(firiendList);
				// Both branches remove the footer, so it stays only while count is greater than
				// end: count 40 with end 15 keeps it, count 15 with end 15 or count 10 with end 15
				// removes it.
				if(Integer.parseInt(page_count)==Integer.parseInt(page_end)){
					Vip.this.getListView().removeFooterView(footerView);
				}
				else if(Integer.parseInt(page_count)<Integer.parseInt(page_end)){
        			Vip.this.getListView().removeFooterView(footerView);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				Vip.this.finish();
			}
		}
	}
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {

		JSONObject obj, root_obj,friends_obj,item_obj, notifi_obj;
		ArrayList<HashMap<String,String>> newItems = new ArrayList<HashMap<String,String>>();
		JSONArray item_array;

		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Vip.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		protected Boolean doInBackground(final String... args) {
			// start is the list size before this page; if the page brings no items, end equals
			// start (for example 15 and 15) and noMoreList is set.
			int start=firiendList.size();
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(args[1]);
			keys.add("Page");
			values.add(args[2]);
			keys.add("Limit");
			values.add(args[3]);
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(args[0]);
				if (res == null)
					return false;

				obj = new JSONObject(res);
				root_obj=obj.getJSONObject("response");
				friends_obj=root_obj.getJSONObject("checkins");
				page_count=friends_obj.getString("count");
				page_end=friends_obj.getString("end");
				item_array = friends_obj.getJSONArray("item");
				if(item_array!=null){
					HashMap<String,String> 	map = new HashMap<String,String> ();
					for (int i = 0; i < item_array.length(); i++) 
					{
	
						map.put("PlaceName",item_array.getJSONObject(i).getString("PlaceName"));
						map.put("PlaceId",item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Category",item_array.getJSONObject(i).getString("Category"));
						map.put("Address",item_array.getJSONObject(i).getString("Address"));
						map.put("Image",item_array.getJSONObject(i).getString("Image"));
						String time=Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));
						map.put("time",time);
						newItems.add(map);
						map = new HashMap<String,String> ();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			int end=start+newItems.size();
			if(start==end)
				noMoreList=true;
			return true;
		}

		protected void onPostExecute(Boolean res) {
			if (pd!=null) 
				pd.dismiss();
			if(res){
				// New rows are appended here on the UI thread, not in doInBackground, and the
				// adapter is told to redraw only after they are in the list.
				firiendList.addAll(newItems);
				adap.notifyDataSetChanged();
				if(Integer.parseInt(page_count)==Integer.parseInt(page_end))
					Vip.this.getListView().removeFooterView(footerView);
				else if(Integer.parseInt(page_count)<Integer.parseInt(page_end))
	    			Vip.this.getListView().removeFooterView(footerView);
				else
					adap.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				Vip.this.finish();
			}
		}
	}

	private class MyAdapter extends BaseAdapter
	{
		class ViewHolder 
		{
			TextView list_name,address;
			TextView time;
			ImageView image;
		}
		ArrayList< HashMap<String,String> > elements;
		Context ctx;
		/**
		 * The constructor also sets the activity's mInflater and image_loader, which getView
		 * depends on.
		 */
		public MyAdapter( Context context, ArrayList< HashMap<String, String> > mylist )
		{
			this.elements = mylist;
			this.ctx=context;
			
			mInflater = LayoutInflater.from(this.ctx);
			Vip.this.image_loader=new ImageLoader(Vip.this);
		}
	   public boolean isEnabled(int position) {
		   return true;
	   }
		public int getCount()
		{
			return elements.size();
		}
		
		public Object getItem(int position)
		{
			return elements.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
	          // Rows are inflated once and their child views cached in a ViewHolder tag; recycled
	          // rows reuse that holder.
	          if (convertView == null) 
	          {
	              convertView = mInflater.inflate(R.layout.row_for_me_tips_list, null);
	              holder = new ViewHolder();
	              holder.list_name=(TextView) convertView.findViewById(R.id.list_name);
	              holder.address=(TextView) convertView.findViewById(R.id.tipmsg);
	              holder.image=(ImageView)convertView.findViewById(R.id.small_image);
	              holder.time=(TextView)convertView.findViewById(R.id.tiptime);
	              				  
	              convertView.setTag(holder);
	          } 
	          else 
	          {
	              holder = (ViewHolder) convertView.getTag();
	          }
	          holder.list_name.setText(elements.get(position).get("PlaceName"));
	          holder.address.setText(elements.get(position).get("Address"));
	          holder.time.setText(elements.get(position).get("time"));
	          // The image view is tagged with the image URL from the row before the loader is
	          // asked to display that URL into it.
	          holder.image.setTag(elements.get(position).get("Image"));
	          image_loader.DisplayImage((String)elements.get(position).get("Image"), Vip.this, holder.image);
			// A new listener is attached on every bind so a recycled row opens the item at its
			// current position.
			convertView.setOnClickListener(new OnItemClickListener( position, elements));
			return convertView;
		}
	
		private class OnItemClickListener  implements View.OnClickListener
		{           
			private int mPosition;
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	        OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist){
	            mPosition = position;
	            mylist=newlist;
	        }
			
			/**
			 * The details screen receives the row's Category and its PlaceId under the key "Id".
			 */
			public void onClick(View arg0) {
					Intent i=new Intent(Vip.this,Venudetails.class);
					i.putExtra("Category",mylist.get(mPosition).get("Category") );
					i.putExtra("Id",mylist.get(mPosition).get("PlaceId") );
					startActivity(i);
			}
		}
	}
}
