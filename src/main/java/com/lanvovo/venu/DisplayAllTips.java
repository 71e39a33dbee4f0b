/*
 * Loads and shows every tip for one venue. onCreate registers the logged-out receiver, keeps the
 * serverdate extra and starts GetTipList with the endpoint and venue id. The background step
 * rebuilds tip_list from response.tips_detail.tips, renaming each field to the keys the adapter
 * reads. onPostExecute dismisses the progress dialog and binds MyAdapter only when at least one
 * tip was parsed. Each row shows the tip's date as computed by Utils.timecalculation from
 * serverdate and the tip's own date.
 */
package com.lanvovo.venu;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DisplayAllTips extends ListActivity {

	LayoutInflater mInflater;
	ImageLoader image_loader;
	/**
	 * Null until the task runs; doInBackground replaces it with a new list on each run.
	 */
	ArrayList<HashMap<String, String>> tip_list = null;
	AsyncTask<String, Void, Boolean> getTiplist;
	JSONObject tips_obj;
	/**
	 * The server's date from the launching intent, used as the reference date for every row's time
	 * text.
	 */
	String serverdate;
	MyAdapter adap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_venue_diaplayalltips);

		 registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		serverdate = getIntent().getStringExtra("serverdate");
		String venId = getIntent().getStringExtra("venueId");

		// doInBackground reads params[0] as the URL and params[1] as the venue id.
		getTiplist = new GetTipList().execute("http://venues-api.example/lanvovo/api/v2.5/checkin/getVenueTips.php", venId);
		// GETTING ALL THE TIPS , FOR THE CURRENT BUSINESS PAGE
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (image_loader != null) {
			image_loader.clearCache();
		}
		// Cancels only while the task is still running; a finished task needs nothing.
		if (getTiplist != null
				&& getTiplist.getStatus() == AsyncTask.Status.RUNNING) {
			getTiplist.cancel(true);
		}
		if (tip_list != null) {
			tip_list.clear();
		}
		// The receiver is always registered in onCreate, so unregistering here is unconditional
		// apart from the null check.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}

	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			finish();

		}
	};

	
	private class GetTipList extends AsyncTask<String, Void, Boolean> {

		/**
		 * Created together with the task on the UI thread; setCancelable(false) keeps the user
		 * from dismissing it during the load.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				DisplayAllTips.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
			this.dialog.setCancelable(false);
			this.dialog.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			tip_list = new ArrayList<HashMap<String, String>>();

			try {

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("VenueId");
				values.add(params[1]);
				
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				
				String res = pdata.postData(params[0]);
				
				if(res==null){
					return false;
				}

				// A top level that is not an object makes this cast throw ClassCastException,
				// which the catch turns into false.
				JSONObject tips_obj = (JSONObject) new JSONTokener(res).nextValue();
				// Any missing node on the response, tips_detail or tips path throws and ends the
				// parse.
				JSONArray tip_array = tips_obj.getJSONObject("response").getJSONObject("tips_detail").getJSONArray("tips");
				for (int i = 0; i < tip_array.length(); i++) {

					HashMap<String, String> map = new HashMap<String, String>();
					// Server fields are stored under new keys: Name as tip_by, TipMsg as tipMsg,
					// LanvovoId as tip_byid, ProfilePicture as tip_byImage and CreatedDate as
					// tip_bydate.
					map.put("tip_by",tip_array.getJSONObject(i).getString("Name").toString());
					map.put("tipMsg", tip_array.getJSONObject(i).getString("TipMsg").toString());
					map.put("tip_byid", tip_array.getJSONObject(i).getString("LanvovoId").toString());
					map.put("tip_byImage", tip_array.getJSONObject(i).getString("ProfilePicture").toString());
					map.put("tip_bydate", tip_array.getJSONObject(i).getString("CreatedDate").toString());

					tip_list.add(map);
					map = new HashMap<String, String>();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (this.dialog.isShowing())
				this.dialog.dismiss();

			// The Boolean result is not checked; only tip_list decides, so tips parsed before a
			// failure are still shown, and an empty list leaves the screen without an adapter or
			// message.
			if (tip_list != null && tip_list.size() != 0) 
			{
				adap = new MyAdapter(DisplayAllTips.this);
				getListView().setAdapter(adap);
			}
		}
	
	}

	private class MyAdapter extends BaseAdapter {

		Context ctx;

		/**
		 * Sets up the activity's image loader and inflater, which getView uses and onDestroy
		 * clears.
		 */
		public MyAdapter(Context context) {
			ctx = context;
			DisplayAllTips.this.image_loader = new ImageLoader(
					DisplayAllTips.this);
			DisplayAllTips.this.mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return tip_list.size();
		}

		public Object getItem(int position) {
			return tip_list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView list_name, list_msg, tip_extra,list_date;
			ImageView image;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflation and view lookups run only for new rows; recycled rows reuse the ViewHolder
			// stored in their tag.
			if (convertView == null) {
				convertView = DisplayAllTips.this.mInflater.inflate(
						R.layout.row_venue_displayalltips, null);
				holder = new ViewHolder();

				holder.list_name = (TextView) convertView
						.findViewById(R.id.profile_name);
				holder.list_msg = (TextView) convertView
						.findViewById(R.id.tip_msg);
				holder.tip_extra = (TextView) convertView
						.findViewById(R.id.tip_extra);
				holder.list_date = (TextView) convertView
						.findViewById(R.id.tip_date);

				holder.image = (ImageView) convertView
						.findViewById(R.id.profile_image);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.list_name.setText(tip_list.get(position).get("tip_by"));
			holder.list_msg.setText(tip_list.get(position).get("tipMsg"));
			// tip_extra is made visible on every row but is given no text here.
			holder.tip_extra.setVisibility(View.VISIBLE);
			// The row date is computed from serverdate and the tip's CreatedDate rather than shown
			// as received.
			holder.list_date.setText(Utils.timecalculation(serverdate,tip_list.get(position).get("tip_bydate")));
			holder.image.setTag(tip_list.get(position).get("tip_byImage"));
			DisplayAllTips.this.image_loader.DisplayImage(tip_list.get(position).get("tip_byImage"),
					DisplayAllTips.this, holder.image);

			return convertView;

		}
	}
}
