/*
 * Lists the friends' last check-ins handed in by the caller and, for the map, fetches them again
 * with coordinates. The adapter binds the mylist rows. The Map button and a long press on a row
 * both go through showOnMap, which runs FriendsOnMapTask with the device id, the stored user id
 * and an optional friend id. The task keeps only places with coordinates (and only the one friend,
 * if given), then opens FriendsOnMap for everyone or LastCheckinMap for one friend. A logout
 * broadcast closes the screen, and onDestroy cancels a running task, clears the image cache and
 * unregisters the receiver.
 */
package com.lanvovo.friend;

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

import com.images.ImageLoader;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.venu.Venudetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Friends' last check-ins (the "mylist" extra: Name, id, ProfilePicture, placename, time, Category, PlaceId).
 * A row opens the friend's profile, its place the place; "Map" shows them all on FriendsOnMap and a long
 * press on a row the friend's last place on LastCheckinMap.
 */
public class DisplayNearByFriendsList extends ListActivity
{
	/**
	 * Holds the rows from the caller's extra. It is never null after onCreate, so a missing extra
	 * gives an empty list rather than a failing adapter.
	 */
	ArrayList<HashMap<String, String>> mylist;
	ImageLoader image_loader;
	SharedPreferences pref;
	/**
	 * Each showOnMap call replaces this with a new task. It is kept so onDestroy can cancel a task
	 * that is still running.
	 */
	AsyncTask<String, Void, Boolean> mapTask;
	/**
	 * Shared by successive tasks: a new task dismisses the previous dialog before showing its own,
	 * so at most one is left on screen.
	 */
	private ProgressDialog pd;

	/**
	 * Registered in onCreate and unregistered in onDestroy; any com.lanvovo.ACTION_LOGGED_OUT
	 * broadcast closes this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_lastseen_list);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		// clingleid from these prefs is the user's id, used both in the map request and in the
		// venue extras. It is -1 when nothing is stored.
		pref = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		((TextView) findViewById(R.id.listheader)).setText("Friends' last check-ins");
		// This is an unchecked cast: the extra must hold string maps with the keys the adapter
		// reads (Name, placename, time, ProfilePicture, id, Category, PlaceId).
		mylist = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("mylist");
		if (mylist == null)
			mylist = new ArrayList<HashMap<String, String>>();
		image_loader = new ImageLoader(this);
		setListAdapter(new MyAdapter());

		findViewById(R.id.map_normal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnMap(null);
			}
		});
	}

	/* All the friends' last places (friend null) or one friend's */
	void showOnMap(String friend)
	{
		// With no connection, only dialog 0 is shown and no task starts.
		if (Utils.isDataConnected(DisplayNearByFriendsList.this)) {
			// The order url, device id, user id, friend id is the order doInBackground reads as
			// params[0] to params[3]. A null friend is passed through as params[3] and means all
			// friends.
			mapTask = new FriendsOnMapTask().execute(
					"http://api.example/app/api/v2.5/users/getAllFriendsLastCheckins.php", getDeviceId_2(),
					pref.getString("clingleid", "-1"), friend);
		} else {
			showDialog(0);
		}
	}

	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater = LayoutInflater.from(DisplayNearByFriendsList.this);

		class ViewHolder
		{
			ImageView image;
			TextView name, place, time;
		}

		public int getCount()
		{
			return mylist.size();
		}

		public Object getItem(int position)
		{
			return mylist.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled view already carries its holder as its tag, so the view lookups run only
			// for newly inflated rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_display_nearby_friends, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				holder.name = (TextView) convertView.findViewById(R.id.list_name);
				holder.place = (TextView) convertView.findViewById(R.id.lastseenplace);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> friend = mylist.get(position);
			holder.name.setText(friend.get("Name"));
			holder.place.setText("at " + friend.get("placename"));
			holder.time.setText(friend.get("time"));
			holder.image.setTag(friend.get("ProfilePicture"));
			image_loader.DisplayImage(friend.get("ProfilePicture"), DisplayNearByFriendsList.this, holder.image);

			// the place opens the venue, the rest of the row the friend's profile
			holder.place.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(DisplayNearByFriendsList.this, Venudetails.class);
					i.putExtra("LanvovoId", pref.getString("clingleid", "-1"));
					i.putExtra("Category", friend.get("Category"));
					i.putExtra("Id", friend.get("PlaceId"));
					startActivity(i);
				}
			});
			// Listeners are set again on every bind, so a recycled view acts on the friend it now
			// shows, not the one it was created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(DisplayNearByFriendsList.this, MyProfile.class);
					i.putExtra("new_clings_id", friend.get("id"));
					startActivity(i);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so the row's click listener does not
					// also open the profile.
					showOnMap(friend.get("id"));
					return true;
				}
			});
			return convertView;
		}
	}

	/* The same last check-ins with the places' coordinates, which FriendsOnMap needs */
	private class FriendsOnMapTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Filled in doInBackground and read only in onPostExecute, which runs after the background
		 * work has finished.
		 */
		ArrayList<HashMap<String, String>> onMap = new ArrayList<HashMap<String, String>>();
		/**
		 * Copied from params[3] in the background. onPostExecute uses it to choose which map
		 * screen to open.
		 */
		String friend;

		@Override
		protected void onPreExecute()
		{
			// A dialog left by an earlier task is closed first, so only the newest one shows.
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(DisplayNearByFriendsList.this);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				friend = params[3];
				// PostDataHelper posts the paired keys and values to params[0]; a null answer
				// counts as a failed fetch.
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				// The answer must have response.friends.item[], each item with id, name, picture
				// and lastCheckin. A missing key throws and fails the whole fetch, not just that
				// row.
				JSONArray item_array = new JSONObject(res).getJSONObject("response").getJSONObject("friends")
						.getJSONArray("item");
				for (int i = 0; i < item_array.length(); i++) {
					JSONObject item = item_array.getJSONObject(i);
					// Rows are also skipped when a friend id was given and the item belongs to
					// someone else: with friend "7", only the item whose id is "7" is kept.
					JSONObject lastCheckin = item.getJSONObject("lastCheckin");
					// a place without coordinates cannot be put on the map
					if (lastCheckin.getString("Latitude").length() == 0
							|| lastCheckin.getString("Longitude").length() == 0
							|| friend != null && !friend.equals(item.getString("id")))
						continue;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("lat", lastCheckin.getString("Latitude"));
					map.put("lon", lastCheckin.getString("Longitude"));
					// LastCheckinMap names the place it shows "name"
					map.put("name", friend == null ? item.getString("name") : lastCheckin.getString("PlaceName"));
					map.put("placename", lastCheckin.getString("PlaceName"));
					map.put("imageName", item.getString("picture"));
					map.put("id", item.getString("id"));
					onMap.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			if (pd != null)
				pd.dismiss();
			// Three outcomes are told apart: a failed fetch gives the error toast, a fetch with
			// nothing to plot gives the empty toast, and otherwise the map screen opens.
			if (!res) {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			} else if (onMap.isEmpty()) {
				Toast.makeText(getApplicationContext(), "No check-ins to show on the map", Toast.LENGTH_SHORT).show();
			} else {
				// A null friend opens FriendsOnMap with every plotted friend. An id opens
				// LastCheckinMap with at most that friend's row, whose name is the place name.
				Intent i = new Intent(DisplayNearByFriendsList.this, friend == null ? FriendsOnMap.class
						: LastCheckinMap.class);
				i.putExtra("mylist", onMap);
				startActivity(i);
			}
		}
	}

	/**
	 * Dialog 0 is the no-connection alert and its OK button only closes it. Any other id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only a running task is cancelled. A cancelled AsyncTask does not call onPostExecute, so
		// no map screen opens after the list is gone.
		if (mapTask != null && mapTask.getStatus() == AsyncTask.Status.RUNNING)
			mapTask.cancel(true);
		if (image_loader != null)
			image_loader.clearCache();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
