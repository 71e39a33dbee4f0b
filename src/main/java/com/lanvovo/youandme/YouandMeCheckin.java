/*
 * Shows the places that the signed-in user and another user have both checked in at. On creation
 * it starts GetCommonPlacesTask, which posts both ids to a web service and turns each JSON item
 * into a string map. When the task finishes it either fills the list through loadList and
 * MyAdapter, or sends the user to StarterPage when no places came back. Tapping a row opens
 * Venudetails for that place. The activity finishes on a logged-out broadcast, or when the user
 * dismisses the no-connection dialog.
 */
package com.lanvovo.youandme;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.StarterPage;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouandMeCheckin extends ListActivity {
	SharedPreferences setting;
	TextView tvheader;
	ImageButton edit;
	private ProgressDialog pd;
	/**
	 * Id of the other user, read once in onCreate and later read by the background task.
	 */
	String new_clings_id;

	MyAdapter adap;
	LayoutInflater mInflater;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	AsyncTask<String, Void, Boolean> commonplaces_Task;
	int selectedPosition = 1;
	/**
	 * Created only by MyAdapter's constructor, so it stays null until a non-empty result has been
	 * shown.
	 */
	ImageLoader image_loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);

		// Paired with the unregisterReceiver call in onDestroy; any broadcast with this action
		// closes the screen.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		// Preferences file that supplies the user's own id under "clingleid".
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		tvheader = (TextView) findViewById(R.id.listheader);

		edit = (ImageButton) findViewById(R.id.edit);
		edit.setVisibility(View.GONE);

		tvheader.setText("Common Check-Ins");

		// This is null when the extra is absent, and it is sent unchanged as FriendLanvovoId.
		new_clings_id = getIntent().getStringExtra("new_clings_id");

		if(Utils.isDataConnected(this))
		{
			// The request runs only when Utils reports a data connection; otherwise nothing is
			// loaded and dialog 0 is shown instead.
			commonplaces_Task = new GetCommonPlacesTask().execute("https://app.example/api/v2.5/users/getCommonPlacesYouAndMe.php");
		}

		else
		{
			// Dialog 0 is built in onCreateDialog; its OK button finishes the activity.
			showDialog(0);
		}

	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@SuppressWarnings({ "unused", "deprecation" })
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();

	}

	/*
	 * show the loaded places in the list
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		// Each call builds a new adapter, and the adapter's constructor also sets the activity's
		// shared mInflater and image_loader.
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);

	}

	private class GetCommonPlacesTask extends
			AsyncTask<String, Void, Boolean> {

		/**
		 * Filled on the background thread and read in onPostExecute; an empty list is the only
		 * signal of failure that onPostExecute checks.
		 */
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject obj, root_obj, friends_obj, item_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {

			// Dismisses any progress dialog left from an earlier run before showing a new one, so
			// only one is on screen.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;

			pd = new ProgressDialog(YouandMeCheckin.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// define keys and values arrays
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			// keys and values are parallel lists: the key at index i is posted with the value at
			// index i, three pairs in all.
			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			// Falls back to "-1" when no own id is stored.
			values.add(setting.getString("clingleid", "-1"));

			keys.add("FriendLanvovoId");
			values.add(new_clings_id);

			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res;
				res = pdata.postData(params[0]);

				// A null response leaves the list empty, so onPostExecute redirects to
				// StarterPage.
				if (res == null) {
					return false;
				}

				// Expects the shape response.checkins.item[]; a missing level throws and ends up
				// in the catch below.
				obj = new JSONObject(res);

				root_obj = obj.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("checkins");
				// Extract the JSONArray
				item_array = friends_obj.getJSONArray("item");
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Each array element becomes one map; for example, 3 items give 3 maps, and
					// rows 0 to 2 in the list.
					for (int i = 0; i < item_array.length(); i++) {

						String PlaceName = item_array.getJSONObject(i)
								.getString("PlaceName");
						String PlaceId = item_array.getJSONObject(i).getString(
								"PlaceId");
						String Address = item_array.getJSONObject(i).getString(
								"Address");
						String Latitude = item_array.getJSONObject(i)
								.getString("Latitude");
						String Longitude = item_array.getJSONObject(i)
								.getString("Longitude");
						String City = item_array.getJSONObject(i).getString(
								"City");
						String Category = item_array.getJSONObject(i)
								.getString("Category");
						String Image = item_array.getJSONObject(i)
								.getString("Image");


						map.put("PlaceName", PlaceName);
						map.put("PlaceId", PlaceId);
						map.put("Address", Address);
						map.put("Latitude", Latitude);
						map.put("Longitude", Longitude);
						map.put("City", City);
						map.put("Category", Category);
						map.put("Image", Image);

						firiendList.add(map);
						// A fresh map after each add keeps rows from sharing one map, which would
						// make every row show the last item.
						map = new HashMap<String, String>();
					}
				}
			}

			catch (Exception e) {
				// A parse error, such as a missing field, stops the loop; items added before it
				// stay in the list and are still shown.
				e.printStackTrace();
			}
			return true;
		};

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean loginError) {

			if (pd != null) {
				pd.dismiss();
			}

			// The Boolean result is not checked; only whether any place was parsed decides the
			// outcome.
			if (!firiendList.isEmpty()) {
				loadList(firiendList);
			} else {
				// No places: opens StarterPage with "for" set to "CC" and closes this screen.
				Intent i = new Intent(YouandMeCheckin.this,
						StarterPage.class);
				i.putExtra("for", "CC");
				startActivity(i);
				finish();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Always true, since the receiver is set when the field is initialised.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
		if (commonplaces_Task != null) {
			// Passing true interrupts the background thread if the request is still in progress.
			commonplaces_Task.cancel(true);
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		// Null when no list was ever shown, because only the adapter creates the loader.
		if (image_loader != null) {
			image_loader.clearCache();
		}
	}

	/*
	 * 0 : Network error
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 builds a dialog; any other id returns null.
		Dialog result = null;
		switch (id) {

		case (0): {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();
						}
					});

			result = builder.create();
		}
			break;

		}
		return result;
	}

	/**
	 * Binds the list of place maps to row_for_checkins rows; getItemId returns the row position.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		@SuppressWarnings("deprecation")
		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;

			// Sets the activity's inflater and image loader, which getView and onDestroy use.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(YouandMeCheckin.this);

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

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Inflates and caches child views only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.row_for_checkins, null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.name);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.delete = (ImageView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.list_name.setText(elements.get(position).get("PlaceName"));
			holder.address.setText(elements.get(position).get("Address"));

			// Tags the image view with the same URL that is passed to DisplayImage.
			holder.image.setTag(elements.get(position).get("Image"));
			image_loader.DisplayImage(elements.get(position).get("Image"),
					YouandMeCheckin.this, holder.image);
			// The row layout has a delete icon that this list always hides.
			holder.delete.setVisibility(View.GONE);
			// A new listener is set on every bind, so a recycled row opens the place now at its
			// position.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));

			return convertView;

		}

		class ViewHolder {
			TextView list_name;
			TextView address;
			ImageView image;
			ImageView delete;
		}

		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist=newlist;

			}

			/**
			 * Sends the row's Category, and its PlaceId as "Id", to Venudetails.
			 */
			public void onClick(View arg0) {
				Intent i = new Intent(YouandMeCheckin.this, Venudetails.class);
				i.putExtra("Category", mylist.get(mPosition).get("Category"));
				i.putExtra("Id", mylist.get(mPosition).get("PlaceId"));
				startActivity(i);
			}
		}

	}

}
