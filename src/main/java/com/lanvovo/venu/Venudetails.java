/*
 * Shows one place and opens the screens that start from it. onCreate reads the id and wires every
 * button to read the current venue map and lists. onResume starts GetDetailsTask, whose parsed
 * results replace those fields together in onPostExecute before showPlace draws them. BookmarkTask
 * flips the wishlist flag on the server and updates only the button. These fields are written only
 * on the main thread, so a click always sees one complete load. A logout broadcast closes the
 * screen.
 */
package com.lanvovo.venu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.DataHolder;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.findplace.checkin_editinfo;
import com.lanvovo.leavingclingle.ClingsLeftforvenu;
import com.lanvovo.leavingclingle.Leave_Clinglewithouttap;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.profile.PhotosGrid;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place: its name, category, address and counts, whether it is on the user's wishlist, and the
 * ways on from it (check in, leave a cling, tips, friends who have been here, clings, photos, VIP,
 * editing the place). Only the "Id" extra is needed; "Category" is used until the place is loaded.
 * The "LanvovoId" and "firstCheckIn" extras some callers add are not needed: the place is shown to
 * the signed-in user.
 * The place is loaded again each time the screen comes back, so a check-in or an edit shows at once.
 */
public class Venudetails extends Activity
{
	/**
	 * The place's id from the "Id" extra. Every request and every next screen uses it, not the
	 * loaded venue's Id.
	 */
	String venueId;
	
	String lanvovoId;
	
	/**
	 * server_current_time from the last load, passed on to the tips and photos screens; it is null
	 * until a load succeeds.
	 */
	String serverdate;
	
	/**
	 * Replaced as a whole by each successful load. Before that it holds only Category, so any
	 * other lookup gives null.
	 */
	HashMap<String, String> venue = new HashMap<String, String>();
	
	/**
	 * Friends who have been here, one map per friend with the keys Name, UserCity, ProfilePicture
	 * and LanvovoId.
	 */
	ArrayList<HashMap<String, String>> friends_list = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Photo addresses, with their CreateDate values kept at the same positions in photo_dates.
	 */
	ArrayList<String> photo_urls = new ArrayList<String>();
	
	ArrayList<String> photo_dates = new ArrayList<String>();
	
	/**
	 * LanvovoId of the place's VIP, or null when the answer has no Vip object; null hides the VIP
	 * row.
	 */
	String vipId;
	
	/**
	 * Whether the place is on the wishlist. It is set by each load and by each successful
	 * BookmarkTask.
	 */
	boolean bookmarked;
	
	private ProgressDialog pd;
	
	ImageLoader image_loader;
	
	SharedPreferences settings;
	
	/**
	 * getDetailsTask is kept so onDestroy can cancel a load that is still running.
	 */
	AsyncTask<String, Void, Boolean> getDetailsTask, bookmarkTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venu_detail);
		
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		// Falls back to "-1" when prefs hold no id.
		lanvovoId = settings.getString("clingleid", "-1");
		venueId = getIntent().getStringExtra("Id");
		// Lets the buttons pass a category on before the first load has ended.
		venue.put("Category", getIntent().getStringExtra("Category"));
		// Created before the connection check, because showPlace relies on it being set.
		image_loader = new ImageLoader(this);
		
		// Returns before any button is wired. onResume also skips the load while offline, so the
		// screen shows only the alert.
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		
		findViewById(R.id.checkin).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, Common_venu_checkin.class);
				// Values come from the last load. Until a load ends, every one of them except
				// category is null.
				i.putExtra("source", venue.get("Source"));
				i.putExtra("placeid", venueId);
				i.putExtra("placename", venue.get("Name"));
				i.putExtra("category", venue.get("Category"));
				i.putExtra("placeimage", venue.get("Image"));
				i.putExtra("placeaddress", venue.get("Address"));
				i.putExtra("lat", venue.get("Latitude"));
				i.putExtra("lon", venue.get("Longitude"));
				// The points screen comes back to this place (Commmon_clinglepoint's "fromvenue").
				i.putExtra("fromvenue", true);
				startActivity(i);
			}
		});
		
		findViewById(R.id.leave_a_cling).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, Leave_Clinglewithouttap.class);
				i.putExtra("category", venue.get("Category"));
				i.putExtra("placename", venue.get("Name"));
				i.putExtra("source", venue.get("Source"));
				i.putExtra("placeid", venueId);
				i.putExtra("fromwhere", "venuedetail");
				startActivity(i);
			}
		});
		
		findViewById(R.id.bookmark).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The flag asks for the opposite of the current state: a place on the wishlist
				// sends N to remove it, and a place off it sends Y to add it.
				bookmarkTask = new BookmarkTask().execute("http://api.example/api/v2.5/bookmark/addThisPlaceIntoFavorite.php", bookmarked ? "N" : "Y");
			}
		});
		
		findViewById(R.id.edit_info_normal).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, checkin_editinfo.class);
				i.putExtra("category", venue.get("Category"));
				i.putExtra("placename", venue.get("Name"));
				i.putExtra("placeaddress", venue.get("Address"));
				i.putExtra("newcity", venue.get("City"));
				i.putExtra("newstate", venue.get("State"));
				i.putExtra("newcountry", venue.get("Country"));
				i.putExtra("newzipcode", venue.get("ZipCode"));
				i.putExtra("placeid", venueId);
				i.putExtra("source", venue.get("Source"));
				i.putExtra("lat", venue.get("Latitude"));
				i.putExtra("lon", venue.get("Longitude"));
				i.putExtra("Phone", venue.get("Phone"));
				i.putExtra("Email", venue.get("Email"));
				i.putExtra("Area", venue.get("Area"));
				startActivity(i);
			}
		});
		
		findViewById(R.id.tipcount).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, DisplayAllTips.class);
				i.putExtra("venueId", venueId);
				// serverdate is still null if no load has succeeded yet.
				i.putExtra("serverdate", serverdate);
				startActivity(i);
			}
		});
		
		findViewById(R.id.friendsbeenhere).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// DisplayAllFriends reads the list from DataHolder and clears it when it closes, so it
				// gets a copy.
				new DataHolder().setMyList(new ArrayList<HashMap<String, String>>(friends_list));
				Intent i = new Intent(Venudetails.this, DisplayAllFriends.class);
				i.putExtra("Category", venue.get("Category"));
				i.putExtra("Id", venueId);
				startActivity(i);
			}
		});
		
		findViewById(R.id.clinglshere).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// ClingsLeftforvenu opens this place again on back, so this one closes.
				Intent i = new Intent(Venudetails.this, ClingsLeftforvenu.class);
				i.putExtra("venueId", venueId);
				i.putExtra("placeId", venueId);
				i.putExtra("category", venue.get("Category"));
				i.putExtra("clingId", lanvovoId);
				startActivity(i);
				finish();
			}
		});
		
		findViewById(R.id.myclings).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, ClingsListView.class);
				i.putExtra("venueId", venueId);
				startActivity(i);
			}
		});
		
		findViewById(R.id.photoscount).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, PhotosGrid.class);
				i.putExtra("displayPhotosforVenuDetails", true);
				i.putExtra("VenueId", venueId);
				startActivity(i);
			}
		});
		
		findViewById(R.id.image3).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, DisplayPhotos.class);
				// The lists are passed whole, with position 0 being the photo shown in image3.
				// image3 is visible only when there is at least one photo.
				i.putStringArrayListExtra("image_urls", photo_urls);
				i.putStringArrayListExtra("date", photo_dates);
				i.putExtra("image_position", 0);
				i.putExtra("servertime", serverdate);
				startActivity(i);
			}
		});
		
		// The row is visible only when vipId is set, so a click always passes a VIP id.
		findViewById(R.id.vip_container).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Venudetails.this, MyProfile.class);
				i.putExtra("new_clings_id", vipId);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Also runs right after onCreate, so the first load starts here. With no connection, the
		// data already shown stays on screen.
		if (Utils.isDataConnected(this))
		{
			// The arguments are, in the order doInBackground reads them: endpoint, place id,
			// account id and device id.
			getDetailsTask = new GetDetailsTask().execute("http://api.example/app/api/v2.5/venue/get_venue_details.php", venueId, lanvovoId, getDeviceId_2());
		}
	}
	
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	private void showPlace()
	{
		((TextView) findViewById(R.id.venu_name)).setText(venue.get("Name"));
		((TextView) findViewById(R.id.categoryname)).setText(venue.get("Category"));
		// City and State are appended when non-empty. For example, "1 Main St", "Springfield" and
		// "" give "1 Main St, Springfield"; with an empty Address, the first part starts the text
		// with no comma.
		String address = venue.get("Address");
		for (String part : new String[] { venue.get("City"), venue.get("State") })
		{
			if (part != null && part.length() != 0)
				address = address.length() == 0 ? part : address + ", " + part;
		}
		((TextView) findViewById(R.id.venu_address)).setText(address);
		// The tag is set to the image address before the image is loaded into the view.
		ImageView image = (ImageView) findViewById(R.id.small_image);
		image.setTag(venue.get("Image"));
		image_loader.DisplayImage(venue.get("Image"), this, image);
		((TextView) findViewById(R.id.statstrip)).setText(venue.get("TotalCheckins") + " check-ins here");
		((Button) findViewById(R.id.bookmark)).setText(bookmarked ? "Remove from wishlist" : "Add to wishlist");
		((TextView) findViewById(R.id.tipcount)).setText("Tips (" + venue.get("TotalTips") + ")");
		((TextView) findViewById(R.id.friendsbeenhere)).setText("Friends have been here (" + friends_list.size() + ")");
		((TextView) findViewById(R.id.photoscount)).setText("Photos (" + photo_urls.size() + ")");
		
		ImageView photo = (ImageView) findViewById(R.id.image3);
		if (photo_urls.size() != 0)
		{
			photo.setVisibility(View.VISIBLE);
			photo.setTag(photo_urls.get(0));
			image_loader.DisplayImage(photo_urls.get(0), this, photo);
		}
		else
		{
			photo.setVisibility(View.GONE);
		}
		
		// VipName and VipPicture are in the map only when vipId is set.
		if (vipId != null)
		{
			findViewById(R.id.vip_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.vip_photo_name)).setText(venue.get("VipName"));
			ImageView vipImage = (ImageView) findViewById(R.id.vip_profile_image);
			vipImage.setTag(venue.get("VipPicture"));
			image_loader.DisplayImage(venue.get("VipPicture"), this, vipImage);
		}
		else
		{
			findViewById(R.id.vip_container).setVisibility(View.GONE);
		}
	}
	
	// Loads the place: response.venue, with server_current_time for the tips' and photos' ages.
	private class GetDetailsTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Results are gathered in the task and copied to the activity only on success in
		 * onPostExecute, so the screen never shows a half-parsed place.
		 */
		HashMap<String, String> details = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> people = new ArrayList<HashMap<String, String>>();
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> dates = new ArrayList<String>();
		String vip, time;
		boolean onWishlist;
		
		@Override
		protected void onPreExecute()
		{
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(Venudetails.this);
			pd.setMessage("Loading...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("VenueId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("DeviceId");
				values.add(params[3]);
				
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				
				JSONObject obj = new JSONObject(res);
				JSONObject root_obj = obj.getJSONObject("response");
				if (!root_obj.getJSONObject("status").getString("success").equals("Y"))
					return false;
				// server_current_time is read from the top level of the answer, next to response
				// rather than inside it.
				time = obj.getString("server_current_time");
				JSONObject venue_obj = root_obj.getJSONObject("venue");
				// getString throws on any missing key, so one absent field fails the whole load.
				// These keys become the venue map's keys.
				for (String key : new String[] { "Id", "Name", "Category", "Address", "City", "State", "Country", "ZipCode", "Phone", "Email", "Area", "Latitude", "Longitude", "Source", "Image", "TotalCheckins", "TotalTips" })
				{
					details.put(key, venue_obj.getString(key));
				}
				// Only "Y" counts as being on the wishlist.
				onWishlist = venue_obj.getString("Bookmark").equals("Y");
				
				// optJSONObject gives null when Vip is absent, which leaves vip null.
				JSONObject vip_obj = venue_obj.optJSONObject("Vip");
				if (vip_obj != null)
				{
					vip = vip_obj.getString("LanvovoId");
					details.put("VipName", vip_obj.getString("Name"));
					details.put("VipPicture", vip_obj.getString("ProfilePicture"));
				}
				
				// FriendsBeenHere and Photos are both required; a missing array fails the load.
				JSONArray friends_array = venue_obj.getJSONArray("FriendsBeenHere");
				for (int i = 0; i < friends_array.length(); i++)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Name", friends_array.getJSONObject(i).getString("Name"));
					map.put("UserCity", friends_array.getJSONObject(i).getString("UserCity"));
					map.put("ProfilePicture", friends_array.getJSONObject(i).getString("ProfilePicture"));
					map.put("LanvovoId", friends_array.getJSONObject(i).getString("LanvovoId"));
					people.add(map);
				}
				
				JSONArray photo_array = venue_obj.getJSONArray("Photos");
				for (int i = 0; i < photo_array.length(); i++)
				{
					urls.add(photo_array.getJSONObject(i).getString("VenueImage"));
					dates.add(photo_array.getJSONObject(i).getString("CreateDate"));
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
		protected void onPostExecute(Boolean success)
		{
			if (pd != null)
				pd.dismiss();
			// A failed load shows the error and closes the screen, on the first load and on later
			// ones alike.
			if (!success)
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// All fields are replaced together, so lists from different loads are never mixed.
			venue = details;
			friends_list = people;
			photo_urls = urls;
			photo_dates = dates;
			vipId = vip;
			serverdate = time;
			bookmarked = onWishlist;
			showPlace();
		}
	}
	
	// Puts the place on the wishlist (BookmarkFlag Y) or takes it off (N).
	private class BookmarkTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * flag is kept for onPostExecute, which sets bookmarked from it.
		 */
		String flag, message;
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			flag = params[1];
			try
			{
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				values.add(lanvovoId);
				keys.add("PlaceId");
				values.add(venueId);
				// Action is always "Add"; BookmarkFlag alone decides whether the place goes on or
				// off the wishlist.
				keys.add("Action");
				values.add("Add");
				keys.add("BookmarkFlag");
				values.add(flag);
				
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				// A null answer ends in the "Connection Failed" toast, because message is still
				// null at that point.
				if (res == null)
					return false;
				JSONObject status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				message = status_obj.getString("message");
				return status_obj.getString("success").equals("Y");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// On failure, both the button text and bookmarked keep their old state.
			if (!success)
			{
				Toast.makeText(getApplicationContext(), message != null ? message : "Connection Failed", Toast.LENGTH_SHORT).show();
				return;
			}
			bookmarked = flag.equals("Y");
			((Button) findViewById(R.id.bookmark)).setText(bookmarked ? "Remove from wishlist" : "Add to wishlist");
			// The server's message is shown as the success text.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		// Only id 0, the offline alert, is built; its OK button closes the screen.
		switch (id)
		{
			case 0:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settitle);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.setmessage);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				});
				result = builder.create();
				break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A load still running is cancelled, so its onPostExecute does not run on the closed
		// screen.
		if (getDetailsTask != null && getDetailsTask.getStatus() == AsyncTask.Status.RUNNING)
			getDetailsTask.cancel(true);
		if (pd != null)
			pd.dismiss();
		if (image_loader != null)
			image_loader.clearCache();
		// The field is set at construction, so this always undoes the register call in onCreate.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}
	
	/**
	 * Closes the place screen when a logout is broadcast.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};
}
