/*
 * Shows a paged list of places fetched from a remote endpoint, for either a user id passed in the
 * launching intent or the id stored in preferences. onCreate starts GetDiscoveredPlacesTask for
 * page 1 with a limit of 15, then adds a footer button that bumps the page counter and runs
 * LoadMoreList. Both tasks post DeviceId, LanvovoId, Page and Limit through PostDataHelper and
 * parse response.checkins. They share firiendList and the page_count/page_end pair, and their
 * onPostExecute compares that pair to decide whether the footer stays. Tapping a row opens
 * Venudetails; a logged-out broadcast or a failed request finishes the activity.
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

public class Discoverer extends ListActivity{

	LayoutInflater mInflater;
	SharedPreferences setting;
	MyAdapter adap;
	private ProgressDialog pd;

	/**
	 * Strings copied from the last response's "count" and "end" fields; they are parsed as ints on
	 * the UI thread, and the footer is removed whenever count is not greater than end.
	 */
	String page_count,page_end;
	/**
	 * Single list backing the adapter: the first task clears and refills it, LoadMoreList appends
	 * to it, and the adapter holds this same reference, so notifyDataSetChanged shows appended
	 * rows.
	 */
	ArrayList<HashMap<String,String>> firiendList = new ArrayList<HashMap<String,String>>();
	TextView tvheader;
	/**
	 * Set to true by LoadMoreList when a page adds no items.
	 */
	boolean noMoreList;
	
	AsyncTask<String, Void, Boolean> getDiscoverer;
	AsyncTask<String, Void, Boolean> loadmoreCheckInTask; 
	
	int foot_view=0;
	/**
	 * Starts at 1 for the initial request; the footer click increments it before sending, so the
	 * first click asks for page 2.
	 */
	int page=1;
	
	/**
	 * Optional user id from the intent; when present it replaces the stored "clingleid" in every
	 * request, including load-more pages.
	 */
	String new_clings_id;

	
	ImageLoader image_loader;
	View footerView;
	
	/**
	 * Finishes this activity when the logged-out broadcast arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() 
	 {
	 	public void onReceive (Context context, Intent intent)
	 	{
	 		finish();
	 	}
	 };
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dicoverer_list);
		
		registerReceiver (mLoggedOutReceiver, new IntentFilter ("com.lanvovo.ACTION_LOGGED_OUT"));
		
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		
		TextView tvHeader= (TextView)findViewById(R.id.listheader);
		tvHeader.setText("Discovered");
		
		new_clings_id=getIntent().getStringExtra("new_clings_id");
		
		// Without a connection no task runs and no footer is added; dialog 0 is shown instead, and
		// its OK button finishes the activity.
		if(Utils.isDataConnected(Discoverer.this))
		{
			if(new_clings_id!=null)
			{
			String url="http://service.example/app/api/v2.5/users/user_discoverer.php";
			
			getDiscoverer = new GetDiscoveredPlacesTask().execute	(
					 url,
					new_clings_id,
					String.valueOf(1),
					"15"
					);
			}else
			{
				String url="http://service.example/app/api/v2.5/users/user_discoverer.php";
				
				getDiscoverer = new GetDiscoveredPlacesTask().execute(
						url,
						setting.getString("clingleid", "-1"),
						String.valueOf(1),
						"15");			
			}
			
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.loadmore, null, false);
			Button loadMore=(Button)footerView.findViewById(R.id.loadmore);
			
			loadMore.setOnClickListener(new View.OnClickListener() 
			{
				
				public void onClick(View arg0)
				{

				        // The counter advances before the request; a failed request finishes the
				        // activity, so there is no retry of the same page.
				        page++;
				        if(new_clings_id!=null)
				        {
							String url="http://service.example/app/api/v2.5/users/user_discoverer.php";
							
							loadmoreCheckInTask=new LoadMoreList().execute	(
									 url,
									new_clings_id,
									new Integer(page).toString(),
									String.valueOf(15)
									);
				        }else
				        {
							String url="http://service.example/app/api/v2.5/users/user_discoverer.php";
							
							loadmoreCheckInTask=new LoadMoreList().execute	(
									 url,
									setting.getString("clingleid", "-1"),
									new Integer(page).toString(),
									String.valueOf(15)
									);
				        }
				        
				    
				}
			});
			
			// Added while onCreate is still running, so it precedes the setAdapter call in
			// loadList, which only happens in the task's onPostExecute after onCreate returns.
			getListView().addFooterView(footerView);
						
			
		}else
		{	
			//no data connection
			showDialog(0);
		}
	}
	
	/**
	 * Get unique device ID.
	 * 
	 * @return Device's unique ID
	 */
	private String getDeviceId_2() 
	{
		// Supplies the DeviceId value sent with every request by both tasks.
		TelephonyManager tm = (TelephonyManager) getBaseContext().
				getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm.getDeviceId();
	}
	
	
	/**
	 * Wraps the given list in a new adapter without copying it, so later changes to firiendList
	 * followed by notifyDataSetChanged are reflected in the rows.
	 */
	public void loadList(ArrayList<HashMap<String,String>> elements)
	{
		adap = new MyAdapter(this,elements);
		getListView().setAdapter(adap);
	}

	// ------------------------------- My Adapter -----------------------------------------------//
	private class MyAdapter extends BaseAdapter 
	{
	
		ArrayList<HashMap<String,String>> elements;
		Context ctx;
		
	    /**
	     * Also sets the activity's mInflater and image_loader, which getView relies on, so rows
	     * can only be built after this adapter exists.
	     */
	    public MyAdapter(Context context,ArrayList<HashMap<String,String>> mylist)
		{
	    	elements=mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(Discoverer.this);
		}

		@Override
		public boolean isEnabled(int position)
		{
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

		class ViewHolder 
		{
		    TextView list_name;
		    ImageView image;
		    TextView add;
		    TextView noCheckins;
		} 

		/**
		 * Recycles rows through ViewHolder so the findViewById lookups happen once per inflated
		 * view, then rebinds text, image and click handler for the current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
	    
			ViewHolder holder;
		    if (convertView == null) 
		    {
		    	convertView = mInflater.inflate(R.layout.row_for_me_tips_list, null);
		        holder = new ViewHolder();
		        holder.list_name = (TextView)convertView.findViewById(R.id.list_name);
		        holder.image = (ImageView)convertView.findViewById(R.id.small_image);
		        holder.add = (TextView)convertView.findViewById(R.id.tipmsg);
		        holder.noCheckins = (TextView)convertView.findViewById(R.id.tiptime);
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
	
		    holder.list_name.setText(elements.get(position).get("PlaceName"));
		    // The image view is tagged with the row's image URL before loading starts, keeping the
		    // tag in step with the row a recycled view now shows.
		    holder.image.setTag(elements.get(position).get("Image"));
		    
		    image_loader.DisplayImage(elements.get(position).get("Image"),Discoverer.this,holder.image);
		    
		    holder.add.setText(elements.get(position).get("Address"));
		    holder.noCheckins.setVisibility(View.GONE);
		    
		    // A fresh listener is attached on every bind, so a recycled view always opens the
		    // entry at its current position.
		    convertView.setOnClickListener(new OnItemClickListener(position,elements));
	
		    return convertView;
		}
	    
		/**
		 * Keeps the position and list given at bind time and reads Category and PlaceId from them
		 * only when the row is tapped.
		 */
		private class OnItemClickListener  implements View.OnClickListener
		{
			ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();           
		    
		    private int mPosition;
		    
		    OnItemClickListener(int position,ArrayList<HashMap<String,String>> newlist)
		    {
		        mPosition = position;
		        mylist=newlist;
		    }
		    
		    public void onClick(View arg0)
		    {
		    	Intent i = new Intent(Discoverer.this, Venudetails.class);
		    	i.putExtra("Category", mylist.get(mPosition).get("Category"));
		    	i.putExtra("Id", mylist.get(mPosition).get("PlaceId"));
				startActivity(i);
		    }        
		}
	
	}

	// ------------------------------- My Adapter -----------------------------------------------//
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog 				dialog = null;
	    AlertDialog.Builder builder;

	    switch(id) {
		    case 0:
		        builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.settitle);
		        builder.setIcon(android.R.drawable.ic_dialog_alert);
		        builder.setMessage(R.string.setmessage);
		        builder.setPositiveButton("OK",
		                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		                Discoverer.this.finish();
		            }
		        });
		        dialog = builder.create();
		        break;
		    default:
		        break;
	    }
	    
	    return dialog;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		if (getDiscoverer != null && getDiscoverer.getStatus() == AsyncTask.Status.RUNNING) 
		{
			getDiscoverer.cancel(true);                         
		}
		
		if (loadmoreCheckInTask != null && loadmoreCheckInTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			loadmoreCheckInTask.cancel(true);
		}
		
		if(pd!=null)
			pd.dismiss();
		
		if(firiendList!=null)
			firiendList.clear();
		
		if(image_loader!=null)	
			image_loader.clearCache();
		
		if(mLoggedOutReceiver!=null)
		
		unregisterReceiver(mLoggedOutReceiver);
		
		System.gc();
	}
	
	/**
	 * Loads the first page and replaces the whole list.
	 */
	private class GetDiscoveredPlacesTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj,root_obj,friends_obj,item_obj;
		JSONArray item_array;
		@Override
		protected void onPreExecute() 
		{
			// Clearing before the request keeps a rerun from duplicating rows; any earlier
			// progress dialog is dismissed before a new one is shown.
			firiendList.clear();
			if(pd!=null)
				pd.dismiss();
			pd=null;
			pd = new ProgressDialog(Discoverer.this);
			pd.setMessage("Loading ...");
			pd.show();
		};
		
		@Override
		protected Boolean doInBackground(final String... args) 
		{
			ArrayList<String> key = new ArrayList<String>();
			ArrayList<String> value = new ArrayList<String>();
			
			key.add("DeviceId");
			value.add(getDeviceId_2());
			
			key.add("LanvovoId");
			value.add(args[1]);

			key.add("Page");
			value.add(args[2]);

			key.add("Limit");
			value.add(args[3]);
			
			try 
			{
				PostDataHelper pdata=new PostDataHelper(key,value,getApplicationContext());
				String res=pdata.postData(args[0]);
				if(res==null)
				return false;
									
				// A missing "response", "checkins", "count", "end" or "item" key throws here and
				// is caught below, so the task reports false.
				obj=new JSONObject(res);
				root_obj=obj.getJSONObject("response");
				
				friends_obj=root_obj.getJSONObject("checkins");
				
				page_count=friends_obj.getString("count");
				
				page_end=friends_obj.getString("end");
				
				item_array=friends_obj.getJSONArray("item");
				
				if(item_array!=null)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) 
					{						
						map.put("PlaceName",item_array.getJSONObject(i).getString("PlaceName"));
						map.put("PlaceId",item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Category",item_array.getJSONObject(i).getString("Category"));
						map.put("Address",item_array.getJSONObject(i).getString("Address"));
						map.put("Image",item_array.getJSONObject(i).getString("Image"));
						
						firiendList.add(map);
						// A new map is started after each add, so every list entry is a separate
						// object rather than one map shared by all rows.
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
		protected void onPostExecute(final Boolean res) {
			if(pd!=null)
			pd.dismiss();
			if (res) {
				
				loadList(firiendList);
				if(Integer.parseInt(page_count) ==Integer.parseInt(page_end))
				{
					getListView().removeFooterView(footerView);
				}else if(Integer.parseInt(page_count) <Integer.parseInt(page_end))
				{
					getListView().removeFooterView(footerView);
				}
				
			} else 
			{
				Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			
			
		}
	}
	
	
	
	
	/**
	 * Fetches the next page into a private list and merges it only on the UI thread.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj, root_obj, friends_obj, item_obj, notifi_obj;
		ArrayList<HashMap<String,String>> newItems = new ArrayList<HashMap<String,String>>();
		JSONArray item_array;
		@Override
		protected void onPreExecute() 
		{
			if(pd!=null)
				pd.dismiss();
			pd=null;
			pd = new ProgressDialog(Discoverer.this);
			pd.setMessage("Loading ...");
			pd.show();
			
		};

		@Override
		protected Boolean doInBackground(final String... args) 
		{
			// Size before this page, used below to tell whether the page added anything.
			int start = firiendList.size();
			
			ArrayList<String> key = new ArrayList<String>();
			ArrayList<String> value = new ArrayList<String>();
			
			key.add("DeviceId");
		    value.add(getDeviceId_2());
			
			key.add("LanvovoId");
			value.add(args[1]);
			
			key.add("Page");
			value.add(args[2]);

			key.add("Limit");
			value.add(args[3]);

			try 
			{
				PostDataHelper pdata=new PostDataHelper(key,value,getApplicationContext());
				String res = pdata.postData(args[0]);
				if(res==null)
				return false;
									
				obj=new JSONObject(res);
				root_obj=obj.getJSONObject("response");
				
				friends_obj=root_obj.getJSONObject("checkins");
				
				page_count=friends_obj.getString("count");
				page_end=friends_obj.getString("end");
				
				item_array=friends_obj.getJSONArray("item");
				
				if(item_array!=null)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) 
					{						
						map.put("PlaceName",item_array.getJSONObject(i).getString("PlaceName"));
						map.put("PlaceId",item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Category",item_array.getJSONObject(i).getString("Category"));
						map.put("Address",item_array.getJSONObject(i).getString("Address"));
						map.put("Image",item_array.getJSONObject(i).getString("Image"));
						
						newItems.add(map);
						map = new HashMap<String, String>();
					}
				}
				
				// end - start equals the number of new items; for example start 15 with an empty
				// item array gives end 15, so noMoreList is set.
				int end = start + newItems.size();
				if (start == end) 
					noMoreList = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) 
		{
			if(pd!=null)
			pd.dismiss();
			if (res)
			{
				firiendList.addAll(newItems);
				adap.notifyDataSetChanged();
				// Same footer rule as the first page, applied to the latest count and end values.
				if(Integer.parseInt(page_count) ==Integer.parseInt(page_end))
				{
					getListView().removeFooterView(footerView);
				}else if(Integer.parseInt(page_count) <Integer.parseInt(page_end))
				{
					getListView().removeFooterView(footerView);
				}else
				{
					adap.notifyDataSetChanged();
					
				}
			} 
			else 
			{
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords,
						Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

}
