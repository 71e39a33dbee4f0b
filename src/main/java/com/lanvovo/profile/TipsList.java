/*
 * Shows a paged list of a user's tips fetched from a server, fifteen at a time. onCreate takes the
 * user id from the "new_clings_id" extra or, failing that, the stored "clingleid" preference,
 * starts GetTipsTask for page 1, and adds a load-more footer whose button bumps page and starts
 * LoadMoreList. Both tasks post DeviceId, LanvovoId, Page and Limit, parse the same JSON shape
 * into one map per tip, and overwrite servertime; the first fills firiendList and installs
 * MyAdapter, the second appends to that list and refreshes, or drops the footer when a page comes
 * back empty. Tapping a row opens Venudetails, and a logged-out broadcast finishes the screen.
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

public class TipsList extends ListActivity {
	
	/**Get Tips Information**/
	AsyncTask<String, Void, Boolean> getTipsTask;
	/**
	 * Unlike getTipsTask, this task is not cancelled in onDestroy.
	 */
	AsyncTask<String, Void, Boolean> loadmoreTipsTask;
	String new_clings_id;
	/**
	 * Page number of the last request; starts at 1 and is incremented before each load-more
	 * request.
	 */
	int page = 1, foot_view = 0;
	/**
	 * Set in LoadMoreList's background step when a page adds no rows, then read in its
	 * onPostExecute to remove the footer.
	 */
	boolean noMoreList;
	SharedPreferences setting;
	View footerView;

	ImageLoader image_loader;
	MyAdapter adap;
	LayoutInflater mInflater;
	/**
	 * servertime is overwritten by every response and used by the adapter as the reference point
	 * for each row's relative time.
	 */
	String servertime, page_count, page_end;
	/**
	 * Backing list shared with MyAdapter by reference, so appending here and calling
	 * notifyDataSetChanged shows the new rows.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	
	private ProgressDialog pd;
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		// Source of the fallback user id when no "new_clings_id" extra was passed.
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE); 
		((TextView) findViewById(R.id.listheader)).setText("Tips");
		new_clings_id = getIntent().getStringExtra("new_clings_id");
		
		if(Utils.isDataConnected(TipsList.this))
		{
			String url;
			if(new_clings_id != null)
			{
				url = "http://service.example/api/v2.5/checkin/getUserTips.php";
				// Parameter order is url, user id, page, limit; doInBackground reads them by
				// index, so the order must not change.
				getTipsTask = new GetTipsTask().execute(new String[]{url, new_clings_id, "1", "15"});
			}
			else
			{
				url = "http://service.example/api/v2.5/checkin/getUserTips.php";
				// Missing preference falls back to "-1", which is sent to the server unchanged.
				getTipsTask = new GetTipsTask().execute(new String[]{url, setting.getString("clingleid", "-1"), "1", "15"});
			}
			
			footerView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore, null, false);
			
			Button loadMore = (Button) footerView.findViewById(R.id.loadmore);
			
			loadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Incremented before the request, so the first tap asks for page "2", the next
					// for "3".
					page++;
					if(new_clings_id != null)
					{
						String url = "http://service.example/api/v2.5/checkin/getUserTips.php";
						loadmoreTipsTask = new LoadMoreList().execute(new String[]{url, new_clings_id, new Integer(page).toString(), "15"});
					}
					else
					{
						String url = "http://service.example/api/v2.5/checkin/getUserTips.php";
						loadmoreTipsTask = new LoadMoreList().execute(new String[]{url, setting.getString("clingleid", "-1"), new Integer(page).toString(), "15"});
					}
				}
			});
			// Added here, before loadList sets the adapter, since older platform versions require
			// footers to be added before an adapter is set.
			getListView().addFooterView(footerView);
		}
		else
			showDialog(0);
	}

	private String getDeviceId_2() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);

		// Result is sent as DeviceId in every request; reading it needs the phone-state
		// permission.
		return tm.getDeviceId();
	}	

	/*Load tips list*/
	public void loadList(ArrayList<HashMap<String, String>> elements)
	{
		// A new adapter is built on each call, wrapping the given list by reference rather than
		// copying it.
		adap = new MyAdapter(TipsList.this, elements);
		
		getListView().setAdapter(adap);
	}
	
	/*Get All Tips List*/
	private class GetTipsTask extends AsyncTask<String, Void, Boolean>
	{
		JSONObject obj;
		JSONObject root_obj;
		JSONObject friends_obj;
		JSONArray item_array;
		
		@Override
		protected void onPreExecute() {
			// Any dialog still open is dismissed first so only one progress dialog is ever shown.
			if(pd != null)
			{
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(TipsList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			// keys and values are parallel lists; entry n of one pairs with entry n of the other
			// in the posted request.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			String res_getFriendList;
			
			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(params[1]);
			
			keys.add("Page");
			values.add(params[2]);
			
			keys.add("Limit");
			values.add(params[3]);
			
			try {
				/*posting request to server*/
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				res_getFriendList = pdata.postData(params[0]);
				
				// A null reply counts as failure, which onPostExecute turns into a toast and
				// finish.
				if (res_getFriendList == null)
					return false;
				
				// Expects server_current_time at the top and response.tips_detail.tips as the
				// array; any missing key throws JSONException, caught below as failure.
				obj = new JSONObject(res_getFriendList);
				servertime = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				
				friends_obj = root_obj.getJSONObject("tips_detail");	
				item_array = friends_obj.getJSONArray("tips");
				
				if(item_array != null)
				{
					// A new map is created after each add so that rows do not share one map and
					// overwrite each other.
					HashMap<String, String> map=new HashMap<String, String>();
					
					for (int i=0; i < item_array.length(); i++)
					{
						
						map.put("PlaceName", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("PlaceId", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));
						map.put("Address", item_array.getJSONObject(i).getString("Address"));
						map.put("Latitude", item_array.getJSONObject(i).getString("Latitude"));
						map.put("Longitude", item_array.getJSONObject(i).getString("Longitude"));
						map.put("City", item_array.getJSONObject(i).getString("City"));
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("Phone", item_array.getJSONObject(i).getString("Phone"));
						map.put("Image", item_array.getJSONObject(i).getString("Image"));
						map.put("Distance", item_array.getJSONObject(i).getString("Distance"));
						map.put("TipMsg", item_array.getJSONObject(i).getString("TipMsg"));
						map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						// Written from the background thread; safe only because the list is not
						// attached to an adapter until onPostExecute.
						firiendList.add(map);
						map=new HashMap<String, String>();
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
			{
				pd.dismiss();
			}	
			if(res)
				loadList(firiendList);
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				// A failed first load closes the screen rather than showing an empty list.
				finish();
			}
		}
	}
	
	/*Load More*/
	private class LoadMoreList extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
		JSONObject obj;
		JSONObject root_obj;
		JSONObject friends_obj;
		JSONArray item_array;
		JSONObject notifi_obj;
		JSONObject item_obj;
		
		@Override
		protected void onPreExecute() {
			if(pd != null)
			{
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(TipsList.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			// start is the size before this page and end adds the new row count, so they match
			// only when the page returned nothing; for example 15 rows plus an empty page gives
			// start 15, end 15, and noMoreList.
			int start = firiendList.size();
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			String res_getFriendList;
			
			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(params[1]);
			
			keys.add("Page");
			values.add(params[2]);
			
			keys.add("Limit");
			values.add(params[3]);
			
			try {
				/*posting request to server*/
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				res_getFriendList = pdata.postData(params[0]);
				
				if (res_getFriendList == null)
					return false;
				
				obj = new JSONObject(res_getFriendList);
				servertime = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				
				friends_obj = root_obj.getJSONObject("tips_detail");	
				item_array = friends_obj.getJSONArray("tips");
				
				if(item_array != null)
				{
					HashMap<String, String> map=new HashMap<String, String>();
					
					for (int i=0; i < item_array.length(); i++)
					{
						
						map.put("PlaceName", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("PlaceId", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));
						map.put("Address", item_array.getJSONObject(i).getString("Address"));
						map.put("Latitude", item_array.getJSONObject(i).getString("Latitude"));
						map.put("Longitude", item_array.getJSONObject(i).getString("Longitude"));
						map.put("City", item_array.getJSONObject(i).getString("City"));
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("Phone", item_array.getJSONObject(i).getString("Phone"));
						map.put("Image", item_array.getJSONObject(i).getString("Image"));
						map.put("Distance", item_array.getJSONObject(i).getString("Distance"));
						map.put("TipMsg", item_array.getJSONObject(i).getString("TipMsg"));
						map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						// Collected in newItems instead of firiendList so the list the adapter
						// shows is only changed on the main thread in onPostExecute.
						newItems.add(map);
						map=new HashMap<String, String>();
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			} 
			
			int end = start + newItems.size();
			
			if(start == end)
				noMoreList = true;
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean res) 
		{
			if(pd != null)
			{
				pd.dismiss();
			}	
			if(res)
			{
				// When noMoreList is set no rows were added, so only the footer removal is needed.
				firiendList.addAll(newItems);
				if(noMoreList)
					getListView().removeFooterView(footerView);
				else
					adap.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				// A failed load-more also closes the whole screen, discarding rows already shown.
				finish();
			}
		}
	}

	/*Tips Adapter*/
	private class MyAdapter extends BaseAdapter
	{
		ArrayList<HashMap<String, String>> elements;
		Context ctx;
		
		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist)
		{
			elements = mylist;
			ctx = context;
			// The constructor also fills the outer fields mInflater and image_loader, which
			// getView and onDestroy use.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(TipsList.this);
		}
		
		@Override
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

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			
			// Recycled rows reuse the ViewHolder stored in their tag, avoiding repeated
			// findViewById lookups.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.row_for_me_tips_list, null);
	            holder = new ViewHolder();
	            
	            holder.list_name = (TextView) convertView.findViewById(R.id.list_name);
	            holder.tipmsg = (TextView) convertView.findViewById(R.id.tipmsg);
	            holder.image = (ImageView) convertView.findViewById(R.id.small_image);
	            holder.tiptime = (TextView) convertView.findViewById(R.id.tiptime);
	            
	            convertView.setTag(holder);
	        }
			else 
	        {
	            holder = (ViewHolder)convertView.getTag();
	        }
			
			holder.list_name.setText(elements.get(position).get("PlaceName"));
			holder.tipmsg.setText(elements.get(position).get("TipMsg"));
			// Relative time is worked out from the latest servertime and the tip's CreateDate.
			holder.tiptime.setText(Utils.timecalculation(servertime, elements.get(position).get("CreateDate")));
			holder.image.setTag(elements.get(position).get("Image"));
			image_loader.DisplayImage(elements.get(position).get("Image"), TipsList.this, holder.image);
			
			// A fresh listener is attached on every bind so a recycled row opens the tip now at
			// this position.
			convertView.setOnClickListener(new OnItemClickListener(position, elements));
			return convertView;
		}
		
		private class OnItemClickListener implements View.OnClickListener
		{        
		   private int mPosition;
		   private ArrayList<HashMap<String, String>> mylist;
		 
		   OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist)
		   {
		     mPosition = position;
		     mylist = newlist;
		   }
		 
			public void onClick(View arg0) 
			{
				Intent i = new Intent(TipsList.this, Venudetails.class);
				// Venudetails receives the venue's Category and its PlaceId under the key "Id".
				i.putExtra("Category",mylist.get(mPosition).get("Category"));
				i.putExtra("Id",mylist.get(mPosition).get("PlaceId"));
				startActivity(i);
		   }
	   }
	
		class ViewHolder
		{
			TextView list_name, tipmsg, tiptime;
			ImageView image;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Only the initial load is cancelled here, and only while it is still running.
		if(getTipsTask != null && getTipsTask.getStatus() == AsyncTask.Status.RUNNING)
			getTipsTask.cancel(true);
		
		if(firiendList != null)
			firiendList.clear();
		
		if(image_loader != null)
			image_loader.clearCache();
		
		// Dismissed so the progress dialog does not outlive its activity window.
		if(pd != null)
			pd.dismiss();
		
		if(mLoggedOutReceiver != null) {
			// Pairs with the registration in onCreate.
			unregisterReceiver(mLoggedOutReceiver);
		}

	}
	
	@Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog result = null;
        
        switch (id) 
        {
            case 0:
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(TipsList.this);
            	
            	builder.setTitle(R.string.settitle);
            	builder.setIcon(android.R.drawable.ic_dialog_alert);
            	builder.setMessage(R.string.setmessage);
            	
            	/*OK button*/
            	
            	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            	{
            	    public void onClick(DialogInterface dialog, int whichButton) 
            	    {
            	    	// Pressing OK leaves the screen, since without a connection no list was
            	    	// requested.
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
	
}
