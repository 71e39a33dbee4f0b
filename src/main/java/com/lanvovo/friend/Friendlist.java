/*
 * A shared list screen for finding other users and sending them friend requests. onCreate prepares
 * prefs, the image loader and the logout receiver, then calls start, which subclasses override to
 * pick the layout, header and search keys. findPeople adds DeviceId and LanvovoId and runs
 * FindPeopleTask, which posts, parses with parsePeople and passes the rows to showPeople.
 * PeopleAdapter binds the rows, and its Add button runs SendRequestTask, which updates that row's
 * FriendStatus in place. The people list, the adapter and the progress dialog are shared by all
 * these steps.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.images.ImageLoader;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.MyProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The user's Facebook friends who use Lanvovo (Friendslistland stores the Facebook id and token in prefs
 * clinglefbid / clingletoken before starting it), each with a button to add them as a friend.
 * SearchFriend, ContactsFriends and GetFriendfrom_twitter list the people they find the same way.
 */
public class Friendlist extends ListActivity
{
	/**
	 * Set in onCreate before start runs, so a subclass's start and findPeople can read it.
	 */
	protected SharedPreferences pref;
	/**
	 * The adapter's only data. showPeople refills it in place, so the adapter always reads this
	 * same list object.
	 */
	protected ArrayList<HashMap<String, String>> people = new ArrayList<HashMap<String, String>>();
	/**
	 * Created with the activity, so a subclass can attach it in start (SearchFriend does) before
	 * any result arrives.
	 */
	protected BaseAdapter adapter = new PeopleAdapter();
	ImageLoader image_loader;
	/**
	 * Refers to the latest search; onDestroy cancels it if it is still running.
	 */
	AsyncTask<String, Void, Boolean> findTask;
	/**
	 * One progress dialog shared by both tasks; each new task dismisses the previous one before
	 * showing its own.
	 */
	protected ProgressDialog pd;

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
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		pref = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		image_loader = new ImageLoader(this);
		// Called last, once pref and image_loader exist. A subclass override decides what is
		// searched for.
		start();
	}

	/* Sets the screen up and starts finding people */
	protected void start()
	{
		setContentView(R.layout.facebook_friend_list);
		((TextView) findViewById(R.id.listheader)).setText("Facebook friends on Lanvovo");
		// With no connection, only dialog 0 is shown and the list stays empty.
		if (Utils.isDataConnected(this)) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("SNId");
			// -1 is posted for an id or token that has not been stored.
			values.add(pref.getString("clinglefbid", "-1"));
			keys.add("SNAccessToken");
			values.add(pref.getString("clingletoken", "-1"));
			findPeople("http://api.example/app/api/v2.5/users/getFacebookFriends.php", keys, values);
		} else {
			showDialog(0);
		}
	}

	protected String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/* Posts the keys to the url and lists the people it answers */
	protected void findPeople(String url, ArrayList<String> keys, ArrayList<String> values)
	{
		// The two common keys go in front of the caller's keys at matching positions, so keys[i]
		// still pairs with values[i]: [Keyword] becomes [DeviceId, LanvovoId, Keyword]. The
		// caller's lists are changed in place, so each call needs new lists.
		keys.add(0, "DeviceId");
		values.add(0, getDeviceId_2());
		keys.add(1, "LanvovoId");
		values.add(1, pref.getString("clingleid", "-1"));
		findTask = new FindPeopleTask(keys, values).execute(url);
	}

	/* The people of an answer: response.friends.item[] {id, name, picture, FriendStatus} */
	protected ArrayList<HashMap<String, String>> parsePeople(String res) throws Exception
	{
		// A missing id, name, picture or FriendStatus throws, and FindPeopleTask then reports the
		// whole search as failed. twitter is the only optional field.
		ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
		JSONArray item_array = new JSONObject(res).getJSONObject("response").getJSONObject("friends")
				.getJSONArray("item");
		for (int i = 0; i < item_array.length(); i++) {
			JSONObject item = item_array.getJSONObject(i);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", item.getString("id"));
			map.put("name", item.getString("name"));
			map.put("picture", item.getString("picture"));
			map.put("FriendStatus", item.getString("FriendStatus"));
			if (item.has("twitter"))
				map.put("twitter", item.getString("twitter"));
			found.add(map);
		}
		return found;
	}

	/* Shows the people found; says so when there is nobody */
	protected void showPeople(ArrayList<HashMap<String, String>> found)
	{
		// Cleared and refilled rather than replaced, because the adapter reads this same list
		// object.
		people.clear();
		people.addAll(found);
		// The adapter is attached on the first result and only notified after that. SearchFriend
		// attaches it in start, so its results only notify.
		if (getListAdapter() == null)
			setListAdapter(adapter);
		else
			adapter.notifyDataSetChanged();
		if (people.isEmpty())
			Toast.makeText(getApplicationContext(), R.string.nouserfound, Toast.LENGTH_SHORT).show();
	}

	private class FindPeopleTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * These already start with DeviceId and LanvovoId, put in by findPeople.
		 */
		ArrayList<String> keys, values;
		/**
		 * Set in the background and read in onPostExecute only when the task succeeded.
		 */
		ArrayList<HashMap<String, String>> found;

		FindPeopleTask(ArrayList<String> keys, ArrayList<String> values)
		{
			this.keys = keys;
			this.values = values;
		}

		@Override
		protected void onPreExecute()
		{
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(Friendlist.this);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try {
				// The post and the parsing both run off the main thread. A null answer or any
				// exception makes the result false.
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				found = parsePeople(res);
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
			// showPeople runs here, on the main thread, where the list and the adapter may be
			// changed.
			if (res)
				showPeople(found);
			else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
		}
	}

	/* Rows: picture, name, and for a user of the app the add button (or what the friendship is) */
	private class PeopleAdapter extends BaseAdapter
	{
		class ViewHolder
		{
			ImageView image;
			TextView name;
			Button add;
		}

		public int getCount()
		{
			return people.size();
		}

		public Object getItem(int position)
		{
			return people.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled view already carries its holder as its tag, so the view lookups run only
			// for newly inflated rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(Friendlist.this).inflate(R.layout.row_for_friend_list, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				holder.name = (TextView) convertView.findViewById(R.id.list_name);
				holder.add = (Button) convertView.findViewById(R.id.addfriend);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> person = people.get(position);
			holder.name.setText(person.get("name"));
			holder.image.setTag(person.get("picture"));
			// The old picture is cleared first, so a recycled row does not show the previous
			// person's image while the new one loads.
			holder.image.setImageDrawable(null);
			image_loader.DisplayImage(person.get("picture"), Friendlist.this, holder.image);

			// Rows without an id get no button and no click. The listener is removed because a
			// recycled view may still carry one from an earlier row.
			if (person.get("id") == null) {
				// someone who does not use the app
				holder.add.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
				return convertView;
			}
			holder.add.setVisibility(View.VISIBLE);
			String status = person.get("FriendStatus");
			// FriendStatus Y shows Friends and P shows Requested, both disabled. Any other value,
			// including null, shows an enabled Add.
			holder.add.setText("Y".equals(status) ? "Friends" : "P".equals(status) ? "Requested" : "Add");
			holder.add.setEnabled(!"Y".equals(status) && !"P".equals(status));
			// The request works on this row's own map, so a success changes the same object the
			// list displays.
			holder.add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isDataConnected(Friendlist.this))
						new SendRequestTask(person).execute(
								"http://api.example/app/api/v2.5/users/friend_request_send.php");
					else
						showDialog(0);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Friendlist.this, MyProfile.class);
					i.putExtra("new_clings_id", person.get("id"));
					startActivity(i);
				}
			});
			return convertView;
		}
	}

	/* Asks a user to be friends (makes both friends when the other had asked already) */
	private class SendRequestTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * The row's own map from people; onPostExecute writes the new FriendStatus into it.
		 */
		HashMap<String, String> person;
		/**
		 * message comes from the answer's status and is shown as a toast. friendStatus is the
		 * row's new status, P when the answer has none.
		 */
		String message, friendStatus;

		SendRequestTask(HashMap<String, String> person)
		{
			this.person = person;
		}

		@Override
		protected void onPreExecute()
		{
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(Friendlist.this);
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
				values.add(getDeviceId_2());
				keys.add("FriendId");
				values.add(person.get("id"));
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				JSONObject response = new JSONObject(res).getJSONObject("response");
				JSONObject status = response.getJSONObject("status");
				message = status.getString("message");
				// An answer with FriendStatus Y turns the row into Friends; without the key the
				// row becomes P and shows Requested.
				friendStatus = response.optString("FriendStatus", "P");
				// success is compared ignoring case, so y and Y both count. Any other value
				// returns false but keeps message for the toast.
				return status.getString("success").equalsIgnoreCase("Y");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			if (pd != null)
				pd.dismiss();
			if (res) {
				// Only a success changes the row; notifyDataSetChanged redraws the button from its
				// new status.
				person.put("FriendStatus", friendStatus);
				adapter.notifyDataSetChanged();
			}
			// The server's message is shown whether or not the request succeeded. With no message
			// (no answer, or a parse error before it was read), the generic error is shown.
			if (message != null)
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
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
		// Only a running search is cancelled. A cancelled AsyncTask skips onPostExecute, so no
		// results are applied after the screen is gone.
		if (findTask != null && findTask.getStatus() == AsyncTask.Status.RUNNING)
			findTask.cancel(true);
		if (pd != null)
			pd.dismiss();
		image_loader.clearCache();
		// Unregistered here to match the registration in onCreate.
		unregisterReceiver(mLoggedOutReceiver);
	}
}
