/*
 * Shows the clings stored for one venue as a list, fetched from a server on a background task.
 * onCreate shows dialog 0 and stops when there is no data connection. Otherwise it registers the
 * logged-out receiver and reads the stored id, finishing early if none is saved, then starts
 * GetAllClingTask. The task posts three key/value pairs, parses the reply into maps appended to
 * myList, and onPostExecute either binds them through MyAdapter or shows an error toast and
 * finishes. onDestroy cancels the task, dismisses the shared progress dialog and unregisters the
 * receiver only when onCreate registered it.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.images.ImageLoaderAsScr;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClingsListView extends ListActivity{
	
 /**
  * Created in the MyAdapter constructor and used by getView to load each row's profile picture.
  */
 ImageLoaderAsScr image_loader1;
 /**
  * Kept so onDestroy can cancel a fetch still running when the activity closes.
  */
 AsyncTask <String, Void, Boolean> getAllClingsTask;
 /**
  * Assigned by the MyAdapter constructor, so getView depends on the adapter having been built
  * before any row is drawn.
  */
 LayoutInflater mInflater;
 String clingleid;
 MyAdapter adap;
 /**
  * Filled on the background thread by GetAllClingTask and then handed to the adapter as the same
  * list object.
  */
 ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String,String>>();
 String venueId;
 /**
  * Shared by the task's onPreExecute and onPostExecute and by onDestroy, so whichever runs can
  * dismiss it.
  */
 private ProgressDialog pd;
 // the receiver is only registered when a data connection is available
 boolean receiverRegistered;
 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_venue_diaplayalltips);
        
        // On this path nothing is registered, so receiverRegistered stays false and onDestroy
        // skips unregistering.
        if(!Utils.isDataConnected(this))
		{
			showDialog(0);
		}
        else
        {
        	// Registered before the stored-id check, so the flag is already true when the early
        	// finish below runs and onDestroy still unregisters.
        	registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
        	receiverRegistered = true;
        	
        	(( TextView)this.findViewById(R.id.txt)).setText("Clings For You");
        	
        	SharedPreferences preferences = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
        	// A missing key yields "0", which the next check treats as no saved credentials.
        	clingleid = preferences.getString("clingleid", "0");
        	
        	if(clingleid.equals("0"))
        	{
        		Toast.makeText(getApplicationContext(), R.string.noCredentials, Toast.LENGTH_SHORT).show();
   				// Returning stops the fetch from starting once finish has been requested.
   				finish();
   				return;
        	}
        	
        	venueId = getIntent().getStringExtra("venueId");
        	
        	// The order of these arguments matters: doInBackground reads params[0] as the
        	// endpoint, [1] as the device id, [2] as the stored id and [3] as the venue id.
        	getAllClingsTask=new GetAllClingTask().execute("https://venues-api.example/lanvovo/api/v2.5/clings/getAllUserClingsForVenue.php",getDeviceId_2(),clingleid,venueId);
        	
        }
	}
	
	public void loadList(ArrayList<HashMap<String,String>> elements)
	{
		// The adapter keeps a reference to the given list rather than a copy.
		adap=new MyAdapter(this,elements);
		getListView().setAdapter(adap);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        // Any id other than 0 yields null, so no dialog is created for it.
        Dialog result = null;

        AlertDialog.Builder builder;

        switch (id) {
            case 0:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settitle);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.setmessage);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Without a connection the screen has nothing to load, so confirming the
                    	// alert closes it.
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
	
	private String getDeviceId_2() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice;
		// This value is sent as the DeviceId field of the request.
		tmDevice = tm.getDeviceId();
		return tmDevice;    
		}
	
	@Override
	protected void onDestroy() {
		// Cancelling with interruption means onPostExecute does not run for this task, so it
		// cannot call loadList on a destroyed activity.
		if(getAllClingsTask != null) getAllClingsTask.cancel(true);
		if(pd != null) pd.dismiss();
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the flag check.
		if(mLoggedOutReceiver != null && receiverRegistered){
			unregisterReceiver(mLoggedOutReceiver);
		}
	}
	private BroadcastReceiver mLoggedOutReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			finish();
		}
	};

	
	/**
	 * Returns true once every item is parsed, and false when the reply is null, lacks "secrets" or
	 * fails to parse.
	 */
	private class GetAllClingTask extends AsyncTask <String, Void, Boolean>{
		
		JSONObject obj;
		JSONArray item_array;
		JSONObject secrets_obj;
		JSONObject root_obj;
		
		@Override
		protected void onPreExecute() {
			// Drops any dialog left from an earlier run before creating a new one.
			if(pd != null){
				pd.dismiss();
			}
			pd = null;
 			pd = new ProgressDialog(ClingsListView.this);

 		    pd.setMessage("Loading ...");
 		    pd.show();	
		}

		@Override
		protected Boolean doInBackground(String... params) {
			myList.size();
			try{
				
				// Parallel lists: the key at index i is sent with the value at index i.
				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();
				
				keys.add("DeviceId");
				values.add(params[1]);
				
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("VenueId");
				values.add(params[3]);

				
				 PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				
				 String res = pdata.postData(params[0]);
		         if(res == null){
		        	 return false;
		         }
						
		             // Expects the shape {"response":{"secrets":{"item":[...]}}}; a missing
		             // "response" throws and is caught below as a failure.
		             root_obj = new JSONObject(res).getJSONObject("response");
							
								// A reply without "secrets" counts as a failure, so the user gets
								// the error toast and the screen closes instead of showing an
								// empty list.
								if(!root_obj.has("secrets")){
									return false;
								}
								secrets_obj = root_obj.getJSONObject("secrets");
								item_array = secrets_obj.getJSONArray("item");
								
									
									if(item_array != null )
									{
										
										
										// One map per item; after it is added, a new map replaces
										// it so the entries do not share state.
										HashMap<String, String> map = new HashMap<String, String>();
										for (int i = 0; i < item_array.length(); i++) 
	                                    {
											// getString throws when any of these keys is missing,
											// which ends the parse with false, though items
											// appended before that stay in myList.
											map.put("LanvovoId", item_array.getJSONObject(i).getString("LanvovoId"));
										map.put("ClingId", item_array.getJSONObject(i).getString("ClingId"));
										map.put("UserName", item_array.getJSONObject(i).getString("UserName"));
										map.put("PlaceId", item_array.getJSONObject(i).getString("PlaceId"));
										map.put("PlaceName", item_array.getJSONObject(i).getString("PlaceName"));
										map.put("PlaceAddress", item_array.getJSONObject(i).getString("PlaceAddress"));
										
										map.put("ReadStatus", item_array.getJSONObject(i).getString("ReadStatus"));
										map.put("LockStatus", item_array.getJSONObject(i).getString("LockStatus"));
										map.put("ProfilePicture", item_array.getJSONObject(i).getString("ProfilePicture"));
										map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
										map.put("SecretText", item_array.getJSONObject(i).getString("SecretText"));
										map.put("TotalComments", item_array.getJSONObject(i).getString("TotalComments"));
										
										myList.add(map);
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
		protected void onPostExecute(Boolean result) {
			// Dismissed in both outcomes so the spinner never outlives the request.
			if(pd != null){
				pd.dismiss();
			}
			if (result)
			{
				// Runs on the UI thread, so the adapter can be attached here.
				loadList(myList);
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	}

	
	/**
	 * Each row shows the place name, place address, the secret text unless the cling is locked,
	 * the profile picture and the creation date.
	 */
	private class MyAdapter  extends BaseAdapter
	{
		ArrayList<HashMap<String,String>> elements=null;
		Context ctx;
		
		public MyAdapter(Context context,ArrayList<HashMap<String,String>> mylist) {
			this.elements=mylist;
			this.ctx=context;
			// These write the activity's fields rather than the adapter's own, and getView reads
			// them from there.
			ClingsListView.this.mInflater = LayoutInflater.from(ctx);
			ClingsListView.this.image_loader1=new ImageLoaderAsScr(ClingsListView.this);
		}
		
		@Override
		public boolean isEnabled(int position) {
		    return true;
		}
	
		public int getCount() {
			return elements.size();
		}
	
		public Object getItem(int position) {
			return elements.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Stored as the row view's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			TextView list_name,clinge_venue,cling_msg,cling_date;
			ImageView image;
		}
		
		public View getView(int position,View convertView,ViewGroup parent) 
		{
			ViewHolder holder;
			
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.row_for_display_clings, null);
				holder = new ViewHolder();
		
				holder.list_name = (TextView)convertView.findViewById(R.id.fr_photo_name);
				holder.image = (ImageView)convertView.findViewById(R.id.fr_profile_image);
				holder.clinge_venue=(TextView)convertView.findViewById(R.id.fr_venu_name);
				holder.cling_msg=(TextView)convertView.findViewById(R.id.cling_msg);
				holder.cling_date=(TextView)convertView.findViewById(R.id.fr_top_date);
			
				
				convertView.setTag(holder);
		
			} else {
				// A recycled row already carries its holder from the branch above.
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.list_name.setText(elements.get(position).get("PlaceName"));
			holder.clinge_venue.setText(elements.get(position).get("PlaceAddress"));
			
			// locked clings hide their secret text
			if(elements.get(position).get("LockStatus").equals("Y")){
				// Only the exact value "Y" hides the text; any other value takes the else branch.
				holder.cling_msg.setVisibility(View.GONE);
			}
			
			else
			{
				// Visibility is reset because a recycled row may have been hidden while it showed
				// a locked cling.
				holder.cling_msg.setVisibility(View.VISIBLE);
				holder.cling_msg.setText(elements.get(position).get("SecretText"));
			}
			
			// The picture value is stored on the ImageView before the loader is asked to display
			// the same value into it.
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			image_loader1.DisplayImage(elements.get(position).get("ProfilePicture"), ClingsListView.this,holder.image);
			
			holder.cling_date.setText(elements.get(position).get("CreateDate"));
			
			
			// A new listener is created on every bind so it holds the row's current position.
			convertView.setOnClickListener(new OnItemClickListener(position,elements));
			return convertView;
		}
		
		private class OnItemClickListener implements View.OnClickListener {      
		    private int mPosition;
		    
		    OnItemClickListener(int position,ArrayList<HashMap<String,String>> newlist){
		    	// Only the position is stored; the list argument is not kept.
		    	mPosition = position;
		    }
		    
		    // rows have no click action
		    public void onClick(View arg) {
		   }
		}
		
		
		}
	
}
