/*
 * Shows a grid of photos fetched from the server, either for a venue or for a user profile, and
 * opens a full-size viewer when a cell is tapped. onCreate picks one of two background tasks from
 * the intent extras. The task posts the device id and the target id, then parses the JSON reply
 * into the shared photo_names and date lists and into servertime. It also builds the adapter off
 * the UI thread, and onPostExecute attaches that adapter and shows the count. A logout broadcast
 * finishes the screen, and onDestroy cancels running tasks, clears the loader cache and
 * unregisters the receiver.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.venu.DisplayPhotos;
import com.images.ImageLoaderForPhotoGrid;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGrid extends Activity {

	LoadImageFromArrayListAdapter array_adp;
	LayoutInflater mInflater = null;
	/**
	 * Filled by whichever task runs; this same list instance is handed to the adapter, so its size
	 * is the number of grid cells.
	 */
	ArrayList<String> photo_names = new ArrayList<String>();
	/**
	 * Kept index-aligned with photo_names: entry i is the CreateDate of photo i, and the whole
	 * list goes to DisplayPhotos.
	 */
	ArrayList<String> date = new ArrayList<String>();
	int[] icons;
	GridView gv;
	/**
	 * Set on the worker thread from server_current_time and passed unchanged to the viewer on
	 * every tap.
	 */
	String servertime;
	String venuId;
	private ProgressDialog pd;
	/**
	 * Handles are kept so onDestroy can cancel them; each onCreate starts only one of the two.
	 */
	AsyncTask<String, Void, Boolean> getprofilepics, getvenuepics;
	/**
	 * Created by the adapter constructor, so it stays null when no task ever succeeds in building
	 * an adapter; onDestroy checks for that.
	 */
	ImageLoaderForPhotoGrid image_loader;
	String new_clings_id;
	ArrayList<String> image_urls = new ArrayList<String>();
	TextView imgcount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_grid);

		// Registered first so that a logout from another screen finishes this one; the matching
		// unregister is in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		SharedPreferences setting = getSharedPreferences("twitprefss",
				Context.MODE_PRIVATE);

		gv = (GridView) findViewById(R.id.gridview);

		new_clings_id = getIntent().getStringExtra("new_clings_id");
		image_urls = getIntent().getStringArrayListExtra("image_urls");

		imgcount = (TextView) findViewById(R.id.photo_count);

		// The venue flag takes priority over new_clings_id, and with neither present the stored
		// clingleid is used, or "-1" when none is stored.
		if (Utils.isDataConnected(this)) {

			if (getIntent().getBooleanExtra("displayPhotosforVenuDetails",
					false)) {
				venuId = getIntent().getStringExtra("VenueId");
				String url = "http://api.app-server.example/app/api/v2.5/venue/get_venue_photos.php";
				// The arguments are url then id, matching params[0] and params[1] in
				// doInBackground.
				getvenuepics =  new GetAllPhotoFromVenueListTask().execute(url, venuId);
			} else if (new_clings_id != null) {
				String url = "http://api.app-server.example/app/api/v2.5/venue/get_user_photos.php";
				getprofilepics =    new GetPhotosTask().execute(url,
						new_clings_id);
			} else {
				String url = "http://api.app-server.example/app/api/v2.5/venue/get_user_photos.php";
				getprofilepics =   new GetPhotosTask().execute(url,
						setting.getString("clingleid", "-1"));
			}
		} else {

			// Dialog id 0 is built in onCreateDialog, and its OK button finishes the activity.
			showDialog(0);
		}

	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Returns the telephony device id, which every request sends under the DeviceId key.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice;
		tmDevice = tm.getDeviceId();

		return tmDevice;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only running tasks are cancelled; a cancelled AsyncTask skips onPostExecute, so it will
		// not touch views of a destroyed activity.
		if (getprofilepics != null	&& getprofilepics.getStatus() == AsyncTask.Status.RUNNING) {
			getprofilepics.cancel(true);
		}
		if (getvenuepics != null	&& getvenuepics.getStatus() == AsyncTask.Status.RUNNING) {
			getvenuepics.cancel(true);
		}
		if(image_loader!= null ){
			image_loader.clearCache();
		}

		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}

		System.gc();
	}

	private class GetPhotosTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;
		JSONObject root_obj, friends_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {

			// Any earlier dialog is dismissed before the field is replaced, so no dialog is left
			// showing without a reference.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(PhotosGrid.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Parallel lists: keys.get(i) is sent with values.get(i), so both must be appended
			// together.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(params[1]);

			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				// A null reply counts as failure, which leads onPostExecute to toast and finish.
				if (res == null) {
					return false;
				}

				// The expected shape is server_current_time at the top, plus
				// response.venue_photos.photos; a missing key throws and ends in the catch below.
				obj = new JSONObject(res);
				servertime = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("venue_photos");
				item_array = friends_obj.getJSONArray("photos");
				
				if (item_array != null) {
					// Each array item adds exactly one entry to both lists; for example, three
					// items make the label read "Photos (3)".
					for (int i = 0; i < item_array.length(); i++) {
						photo_names.add(item_array.getJSONObject(i).getString(
								"VenueImage"));
						date.add(item_array.getJSONObject(i).getString(
								"CreateDate"));

					}
				}
				// Built on the worker thread; the constructor also sets mInflater and
				// image_loader, which getView relies on.
				array_adp = new LoadImageFromArrayListAdapter(PhotosGrid.this,
						photo_names);
			} catch (Exception e) {
				// Any parse or network exception returns false, possibly leaving the lists partly
				// filled.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Parses "yyyy-MM-dd hh:mm" and reformats it as a locale medium date with a short time;
		 * unparseable input yields the literal "Time".
		 */
		private String timecalculation(String date) {
			String newDateStr = null;

			try {

				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm");
				java.util.Date dateObj = curFormater.parse(date);
				newDateStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(dateObj);
			} catch (ParseException e) {
				e.printStackTrace();
				newDateStr = "Time";
			}
			return newDateStr;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			// On success the count label and adapter are set; on failure the user sees a toast and
			// the screen closes. The progress dialog is dismissed in both cases.
			if (res) {

				imgcount.setText("Photos (" + photo_names.size() + ")");
				gv.setAdapter(array_adp);

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			if (pd != null) {
				pd.dismiss();
			}
		}
	}

	/**
	 * One cell per URL string in elements; the list is shared with the activity rather than
	 * copied.
	 */
	public class LoadImageFromArrayListAdapter extends BaseAdapter {

		private Context mContext;
		ArrayList<String> elements;

		/**
		 * The constructor sets the outer mInflater and image_loader as side effects, so an adapter
		 * must exist before any getView call.
		 */
		public LoadImageFromArrayListAdapter(Context context,
				ArrayList<String> mylist) {
			mContext = context;
			elements = mylist;
			mInflater = LayoutInflater.from(mContext);
			image_loader = new ImageLoaderForPhotoGrid(PhotosGrid.this);

		}

		@Override
		public int getCount() {
			return elements.size();

		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the URL.
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when none is recycled; the holder stored in the tag saves
			// repeated findViewById calls.
			if (convertView == null) {
				
				convertView = mInflater.inflate(R.layout.row_for_photo_grid, null);
				
				holder = new ViewHolder();
				
				holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
				
				holder.icon.setPadding(3, 3, 3, 3);
				
				holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
				
				holder.icon.setBackgroundColor(mContext.getResources().getColor(R.color.sky_blue));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			
			}
			
			// The tag is refreshed on every bind, so a recycled ImageView always carries the URL
			// of its current position.
			holder.icon.setTag(elements.get(position));
			
			image_loader.DisplayImage(elements.get(position), PhotosGrid.this,
					holder.icon);
		
			// A new listener is attached on each bind so that a recycled cell opens its current
			// position and not a stale one.
			convertView.setOnClickListener(new OnnewVenuClickListener(
					elements, position));

			return convertView;

		}

		class ViewHolder {

			ImageView icon;
		}

		/**
		 * Captures the list and the tapped position at bind time for the viewer intent.
		 */
		private class OnnewVenuClickListener implements View.OnClickListener {

			int mposition;
			ArrayList<String> newlist;

			public OnnewVenuClickListener(ArrayList<String> elements,
					int position) {

				mposition = position;

				newlist = elements;
			}

			@Override
			public void onClick(View v) {

				// The viewer receives the URL list, the tapped index, the index-aligned date list
				// and the server time.
				Intent i = new Intent(PhotosGrid.this, DisplayPhotos.class);

				i.putStringArrayListExtra("image_urls", newlist);
				i.putExtra("image_position", mposition);
				i.putStringArrayListExtra("date",date); 
				i.putExtra("servertime", servertime); 
				startActivity(i);
			
			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 0 is defined; any other id returns null.
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					finish();

				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Same flow as GetPhotosTask: it posts the venue id under its own key and parses the same
	 * reply shape into the same shared lists.
	 */
	private class GetAllPhotoFromVenueListTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;
		JSONObject root_obj, friends_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {

			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(PhotosGrid.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("VeneueId");
			values.add(params[1]);
			
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				
				String res = pdata.postData(params[0]);

				if (res == null) {
					return false;
				}

				obj = new JSONObject(res);
				servertime = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("venue_photos");
				item_array = friends_obj.getJSONArray("photos");
				
				if (item_array != null) {
					for (int i = 0; i < item_array.length(); i++) {
						photo_names.add(item_array.getJSONObject(i).getString(
								"VenueImage"));
						date.add(item_array.getJSONObject(i).getString(
								"CreateDate"));

					}
				}
				array_adp = new LoadImageFromArrayListAdapter(PhotosGrid.this,
						photo_names);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Date-only variant: parses "yyyy-MM-dd" and uses the default locale date format, falling
		 * back to "Time".
		 */
		private String timecalculation(String date) {
			String newDateStr = null;

			try {

				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date dateObj = curFormater.parse(date);
				newDateStr = DateFormat.getDateInstance()
						.format(dateObj);
			} catch (ParseException e) {
				e.printStackTrace();
				newDateStr = "Time";
			}
			return newDateStr;
		}

		/**
		 * Handled like GetPhotosTask: on success the label and adapter are set, and on failure a
		 * toast is shown and the screen finishes.
		 */
		@Override
		protected void onPostExecute(Boolean res) {

			if (res) {

				imgcount.setText("Photos (" + photo_names.size() + ")");
				gv.setAdapter(array_adp);

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			if (pd != null) {
				pd.dismiss();
			}
		}
	}
}
