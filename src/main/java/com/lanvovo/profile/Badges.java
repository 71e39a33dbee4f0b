/*
 * Shows a three-column grid of badges for the signed-in user, for another user whose id arrives in
 * the "new_clings_id" extra, or for the badges two users share when the "you_and_me" extra is
 * present. onCreate picks the endpoint and id, GetBadgesTask posts them off the main thread and
 * parses the reply into maps in firiendList, and onPostExecute passes that list to loadList, which
 * wraps it in MyAdapter. Tapping a cell opens DisplayBadgeDetails for that badge. A logout
 * broadcast, the no-connection dialog and an empty result all finish the activity, and onDestroy
 * cancels the task, clears the image cache and list, and unregisters the receiver.
 */
package com.lanvovo.profile;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.DisplayBadgeDetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Badges extends Activity {

	GridView gv;
	MyAdapter adap;
	LayoutInflater mInflater;
	/**
	 * Filled by GetBadgesTask on its background thread and read by the adapter on the UI thread;
	 * each map holds BadgeName, BadgeImage and BadgeId, while padding cells hold only BadgeName
	 * set to "".
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	SharedPreferences setting;
	private ProgressDialog pd;
	ImageLoader image_loader;
	AsyncTask<String, Void, Boolean> runTask;
	TextView tvheader;
	LinearLayout ll;
	/**
	 * Id of the user whose badges are shown, or null for the signed-in user; it is also forwarded
	 * to DisplayBadgeDetails on a tap.
	 */
	String new_clings_id;

	/**
	 * Closes this screen whenever the app broadcasts the logged-out action; it is registered in
	 * onCreate and must be unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_grid);

		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		gv = (GridView) findViewById(R.id.gridview);
		new_clings_id = getIntent().getStringExtra("new_clings_id");
		// Without a connection no task starts, and dialog 0 gives the user only a way out.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		} else {
			// In shared mode new_clings_id is sent as the friend's id; doInBackground checks the
			// same extra to add the signed-in user's id too.
			if (getIntent().getStringExtra("you_and_me") != null) {
				String url = "http://api.example/app/api/v2.5/users/getCommonBadgesYouAndMe.php";
				runTask = new GetBadgesTask().execute(url,
						new_clings_id);
			} else {
				if (new_clings_id != null) {
					String url = "http://api.example/app/api/v2.5/users/user_badges.php";
					runTask = new GetBadgesTask().execute(url,
							new_clings_id);
				} else {
					// "-1" is sent when nothing is stored under "clingleid".
					runTask = new GetBadgesTask()
							.execute(
									"http://api.example/app/api/v2.5/users/user_badges.php",
									setting.getString("clingleid", "-1"));
				}
			}
		}

	}

	/**
	 * Requires telephony access; the result goes out as the DeviceId field of every request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Builds a new adapter each time instead of refreshing an existing one.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		gv.setAdapter(adap);
	}

	private class GetBadgesTask extends
			AsyncTask<String, Void, Boolean> {

		JSONObject obj;
		JSONObject root_obj;
		JSONObject friends_obj;
		JSONArray item_array;
		JSONObject item_obj;

		@Override
		protected void onPreExecute() {
			// Dismissing any earlier dialog keeps at most one progress dialog on screen.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Badges.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values are parallel lists, so each name must be added at the same position
			// as its value.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			// params[1] is the friend's id in shared mode and the viewed user's id otherwise.
			if (getIntent().getStringExtra("you_and_me") != null) {
				keys.add("LanvovoId");
				values.add(setting.getString("clingleid", "-1"));
				keys.add("FriendLanvovoId");
				values.add(params[1]);
			} else {
				keys.add("LanvovoId");
				values.add(params[1]);
			}

			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				final String res = pdata.postData(params[0]);
				// A null reply is the only path that returns false, in which case onPostExecute
				// just dismisses the dialog.
				if (res == null) {
					return false;
				}

				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("user_badges");
				item_array = friends_obj.getJSONArray("item");
				// getJSONObject and getJSONArray throw on a missing key, so a malformed reply
				// lands in the catch and still returns true with whatever rows were added before
				// the throw.
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						map.put("BadgeName", item_array.getJSONObject(i)
								.getString("BadgeName"));
						map.put("BadgeImage", item_array.getJSONObject(i)
								.getString("BadgeImage"));
						map.put("BadgeId", item_array.getJSONObject(i)
								.getString("BadgeId"));
						firiendList.add(map);
						// A fresh map per row keeps entries distinct; the last fresh map is the
						// one reused for padding below.
						map = new HashMap<String, String>();
					}

					// pad the last grid row of three with blank cells
					if (firiendList.size() % 3 == 1) {
						for (int k = 0; k < 2; k++) {
							map.put("BadgeName", "");
							firiendList.add(map);
						}
					}

					if (firiendList.size() % 3 == 2) {
						for (int k = 0; k < 1; k++) {
							map.put("BadgeName", "");
							firiendList.add(map);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}
			// When the list is empty the user is sent to StarterPage with "for" set to "CB" and
			// this screen closes.
			if(res) {
			if (!firiendList.isEmpty()) {
				loadList(firiendList);
			}else {
				Intent i = new Intent(Badges.this, StarterPage.class);
				i.putExtra("for", "CB");
				startActivity(i);
				finish();
			}

		}

		}
	}

	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = context;
			// Sets the activity-level inflater and image loader that getView and onDestroy rely
			// on.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(Badges.this);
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
		 * Keeps the position and list from bind time, so a click opens the badge shown in that
		 * cell.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			private int mPosition;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Badges.this, DisplayBadgeDetails.class);
				// For a padding cell there is no BadgeId entry, so this extra is null.
				i.putExtra("badgeId", mylist.get(mPosition).get("BadgeId"));
				i.putExtra("new_clings_id", new_clings_id);
				startActivity(i);

			}

		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			// Recycled views reuse the children looked up once and kept in the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.badge_layout, null);
				holder = new ViewHolder();

				holder.badgename = (TextView) convertView
						.findViewById(R.id.badgename);

				holder.image = (ImageView) convertView.findViewById(R.id.image1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.badgename.setText(elements.get(position).get("BadgeName"));
			// Hidden first because a recycled view may still hold an earlier badge's image; only
			// non-blank cells show it again.
			holder.image.setVisibility(View.GONE);

			if (!elements.get(position).get("BadgeName").equals("")) {

				holder.image.setVisibility(View.VISIBLE);
				holder.image.setTag(elements.get(position).get("BadgeImage"));
				image_loader.DisplayImage(elements.get(position).get(
						"BadgeImage"), Badges.this, holder.image);
			}

			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));

			return convertView;
		}

		class ViewHolder {
			TextView badgename;
			ImageView image;
			ImageView imagerack;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (image_loader != null) {
			image_loader.clearCache();
		}
		if (runTask != null) {
			// Only a running task is cancelled; cancel(true) also interrupts its thread.
			if (runTask.getStatus() == AsyncTask.Status.RUNNING) {
				runTask.cancel(true);
			}
		}
		if (firiendList != null)
			firiendList.clear();
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dialog = builder.create();

		}
		return dialog;
	}

}
