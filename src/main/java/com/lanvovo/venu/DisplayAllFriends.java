/*
 * Lists the friends who have been at a venue, taking its rows from a DataHolder instead of loading
 * them. onCreate keeps the category and id extras, registers the logged-out receiver, and when
 * online binds MyAdapter to the list returned by DataHolder. Tapping a row opens MyProfile for
 * that friend and passes the venue extras along. onDestroy clears the image cache, empties and
 * drops the list and sets DataHolder's list to null.
 */
package com.lanvovo.venu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.DataHolder;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.MyProfile;
import com.images.ImageLoaderAsScr;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayAllFriends extends ListActivity {
	
	LayoutInflater mInflater;
	/**
	 * Starts empty and is replaced by DataHolder's list when online; rows read the keys "Name",
	 * "UserCity", "ProfilePicture" and "LanvovoId".
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	ImageLoaderAsScr image_loader1;
	MyAdapter adap;
	String venue_category;
	String venue_Id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_venue_diaplayalltips);
		
		venue_category=getIntent().getStringExtra("Category");
    	venue_Id=getIntent().getStringExtra("Id");
		
    	(( TextView)this.findViewById(R.id.txt)).setText("Friends have been here");
    	// Registered before the connection check, so the unconditional unregister in onDestroy
    	// always matches a registration.
    	registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		if(!Utils.isDataConnected(this))
		{
			// Offline, no adapter is set and dialog 0 offers only OK, which finishes the screen.
			showDialog(0);
		}
		else
		{
	        DataHolder dh = new DataHolder();
	        list = dh.getMyList();
		
	        adap=new MyAdapter(this);
	        getListView().setAdapter(adap);
	      }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
	protected void onDestroy() {
		super.onDestroy();
		// image_loader1 is null if the adapter was never made, for example when offline.
		if(image_loader1 !=null){
			image_loader1.clearCache();
		}
		if(list !=null){
			list.clear();
		}
		list=null;
		DataHolder dh = new DataHolder();
		// Resets DataHolder's list to null so the friend rows are not kept after this screen
		// closes.
		dh.setMyList(null);
		if(mLoggedOutReceiver != null){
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
	
	private class MyAdapter  extends BaseAdapter
	{
		Context ctx;
		
		/**
		 * Creates the inflater and image loader on the activity, which getView uses for every row.
		 */
		public MyAdapter(Context context) {
			this.ctx=context;
			DisplayAllFriends.this.mInflater = LayoutInflater.from(ctx);
			DisplayAllFriends.this.image_loader1=new ImageLoaderAsScr(DisplayAllFriends.this);
		}
		
		@Override
		public boolean isEnabled(int position) {
		    return true;
		}
	
		public int getCount() {
			return list.size();
		}
	
		public Object getItem(int position) {
			return list.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			
			TextView list_name,clinge_venue;
			ImageView image;
		}
		
		public View getView(int position,View convertView,ViewGroup parent) 
		{
			ViewHolder holder;
			
			if (convertView == null) 
			{
				// Reuses the cling row layout; only the name, venue and image views are filled,
				// with name and city.
				convertView = DisplayAllFriends.this.mInflater.inflate(R.layout.row_for_display_clings, null);
				holder = new ViewHolder();
		
				holder.list_name = (TextView)convertView.findViewById(R.id.fr_photo_name);
				holder.image = (ImageView)convertView.findViewById(R.id.fr_profile_image);
				holder.clinge_venue=(TextView)convertView.findViewById(R.id.fr_venu_name);
				
				convertView.setTag(holder);
		
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.list_name.setText(list.get(position).get("Name"));
			holder.clinge_venue.setText(list.get(position).get("UserCity"));
			holder.image.setTag(list.get(position).get("ProfilePicture"));
			image_loader1.DisplayImage(list.get(position).get("ProfilePicture"), DisplayAllFriends.this,holder.image);
			
			
			// A new listener per bind keeps mPosition in step with the row after view recycling.
			convertView.setOnClickListener(new OnItemClickListener(position));
			return convertView;
		}
		
		private class OnItemClickListener implements View.OnClickListener {      
		    private int mPosition;
		    
		    OnItemClickListener(int position){
		    	mPosition = position;
		    }
		    
		    public void onClick(View arg) {
		    	// Opens the friend's profile with their LanvovoId as "new_clings_id", plus the
		    	// venue category, venue id and the "fromVuene" flag set to true.
		    	Intent i =new Intent(DisplayAllFriends.this, MyProfile.class);
		    	i.putExtra("new_clings_id", list.get(mPosition).get("LanvovoId"));
		    	i.putExtra("Category", venue_category);
				i.putExtra("fromVuene", true);
				i.putExtra("Id", venue_Id);
		    	startActivity(i);
		   }
		}
	}
}
