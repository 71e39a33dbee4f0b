/*
 * Loads a list of venue categories from a web API, shows each one as a row with a name and an
 * image, and on a tap opens SubCategorylist_ForVenuDetailsEditFinal with the chosen category plus
 * the venue details this screen received, then closes itself. onCreate copies the incoming intent
 * extras into fields and, if a data connection exists, starts GetAllGategoryTask. The tasks fill
 * tripNamesList on a worker thread and then hand it to loadList on the UI thread, which builds
 * MyAdapter. The fields pd, tripNamesList and image_loader are shared between the tasks, the
 * adapter and onDestroy. A logout broadcast finishes the activity, and onDestroy cancels running
 * tasks and releases resources.
 */
package com.lanvovo.findplace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubCategorylist_ForVenuDetailsEdit extends ListActivity {
	private ProgressDialog pd;
	/**
	 * Replaced with a fresh list at the start of each task's doInBackground on the worker thread,
	 * then read by onPostExecute through loadList; onDestroy clears it.
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();
	String url;
	String placeid;
	String source;
	String fromgetplace;
	String morestring;
	/**
	 * Kept so onDestroy can cancel the task if it is still running.
	 */
	AsyncTask<String, Void, Boolean> GetAll_SubCategoryTash;
	AsyncTask<String, Void, Boolean> GetAllGategoryTask;
	MyAdapter adap;
	ImageLoader image_loader;
	LayoutInflater mInflater;
	String lat;
	String lon;
	String Phone, Email, Area;
	/**
	 * Holds the last bitmap decoded by Image_download; it is recycled before being replaced and
	 * again in onDestroy.
	 */
	Bitmap discoverd_image;
	String venu_name;
	String venu_address;
	String newcity;
	String newstate;
	String newcountry;
	String newzipcode;
	String strplacename;
	String newstrplacename;
	String subcategorystring, subcategoryname, subcategoryimg;

	// Create a broadcast receiver to receive the logged out status

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			Log.d("tag", "onReceive: " + i);
			SubCategorylist_ForVenuDetailsEdit.this.finish();
		}
	};

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcategory_list);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		// Missing extras come back as null and are forwarded as null by the row click handler; the
		// "PlaceName" extra is forwarded under the key "NewPlaceName".
		venu_name = getIntent().getStringExtra("placename");
		venu_address = getIntent().getStringExtra("placeaddress");
		newcity = getIntent().getStringExtra("newcity");
		newstate = getIntent().getStringExtra("newstate");
		newcountry = getIntent().getStringExtra("newcountry");
		newzipcode = getIntent().getStringExtra("newzipcode");

		placeid = getIntent().getStringExtra("placeid");
		source = getIntent().getStringExtra("source");
		lat = getIntent().getStringExtra("lat");
		lon = getIntent().getStringExtra("lon");
		Phone = getIntent().getStringExtra("Phone");
		Email = getIntent().getStringExtra("Email");
		Area = getIntent().getStringExtra("Area");
		fromgetplace = getIntent().getStringExtra("GetCategory");
		strplacename = getIntent().getStringExtra("PlaceName");
		newstrplacename = getIntent().getStringExtra("NewPlaceName");
		subcategorystring = getIntent().getStringExtra("subcategorystring");
		subcategoryname = getIntent().getStringExtra("subcategoryname");
		subcategoryimg = getIntent().getStringExtra("subcategoryimg");

		// Without a connection, dialog 0 is shown, no task starts, and its OK button finishes the
		// activity.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		} else {
			// Arguments are positional: URL, then Page "1", Limit "25", DeviceId and More "1",
			// which doInBackground reads as params[0] to params[4].
			GetAllGategoryTask = new GetAllGategoryTask()
					.execute(
							"http://venues.example/api/v2.5/venue/get_categories_list.php",
							"1", "25", getDeviceId_2(), "1");
		}
	}

	/**
	 * Downloads the URL with HttpGet, buffers the whole entity and decodes it at full size
	 * (inSampleSize 1), replacing discoverd_image. An IOException can only arise before the old
	 * bitmap is recycled, so in that case the previous bitmap is returned untouched. If decoding
	 * fails, decodeStream gives null, which is stored and returned.
	 */
	private Bitmap Image_download(String url) {
		try {
			BitmapFactory.Options bmOptions;
			bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;
			HttpGet httpRequest = null;
			httpRequest = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = (HttpResponse) httpclient
					.execute(httpRequest);

			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			if (discoverd_image != null) {
				discoverd_image.recycle();
			}
			discoverd_image = BitmapFactory
					.decodeStream(instream, null, bmOptions);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return discoverd_image;
	}

	/**
	 * Supplies the value posted as the "DeviceId" field of the category request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * An empty list reveals the norecords layout and leaves the list's adapter unset. Building
	 * MyAdapter here also replaces image_loader and mInflater, even when the list is empty.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		Log.d("list", "" + elements.toString());
		if (elements.isEmpty()) {
			RelativeLayout vg = (RelativeLayout) findViewById(R.id.norecords);
			vg.setVisibility(View.VISIBLE);
		} else {
			getListView().setAdapter(adap);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SubCategorylist_ForVenuDetailsEdit.this.finish();
						}
					});
			result = builder.create();
			break;
		}
		return result;
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Cancelled tasks get onCancelled instead of onPostExecute, so loadList does not run on a
	 * destroyed activity. Only tasks in the RUNNING state are cancelled.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (discoverd_image != null) {
			discoverd_image.recycle();
		}
		if (GetAll_SubCategoryTash != null
				&& GetAll_SubCategoryTash.getStatus() == AsyncTask.Status.RUNNING) {
			GetAll_SubCategoryTash.cancel(true);
		}

		if (GetAllGategoryTask != null
				&& GetAllGategoryTask.getStatus() == AsyncTask.Status.RUNNING) {
			GetAllGategoryTask.cancel(true);
		}

		if (tripNamesList != null) {
			tripNamesList.clear();
		}
		if (image_loader != null) {
			image_loader.clearCache();
		}
		// The receiver field is set at construction and never reassigned, so this matches the
		// registration in onCreate.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

	/**
	 * Posts params[1] as "CategoryId" to the URL in params[0]. Each item becomes a row with "name"
	 * from SubCategoryName and "img" from ImageURL. These rows carry no "categoryid" key, so a tap
	 * on one forwards null as subcategorystring.
	 */
	private class GetAll_SubCategoryTash extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Dismisses any dialog left by the other task first, so pd refers to the only dialog
			// on screen.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist_ForVenuDetailsEdit.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {

				ArrayList<String> Keys = new ArrayList<String>();
				ArrayList<String> Values = new ArrayList<String>();

				Keys.add("CategoryId");
				Values.add(params[1]);

				PostDataHelper pdata = new PostDataHelper(Keys, Values,
						SubCategorylist_ForVenuDetailsEdit.this
								.getApplicationContext());
				String res = pdata.postData(params[0]);
				Log.d("Fr", " res to Sub category Id" + res);
				if (res == null) {
					return (false);
				} else {

					// Expects {"content":{"item":[...]}}. A missing "content" throws and returns
					// false. A missing or non-array "item" leaves the list empty but returns true,
					// so loadList shows norecords.
					JSONObject json = new JSONObject(res);
					JSONArray array1 = json.getJSONObject("content")
							.optJSONArray("item");

					if (array1 != null) {

						// A new map is created after each add, so no two rows share one map.
						HashMap<String, String> map = new HashMap<String, String>();

						for (int i = 0; i < array1.length(); i++) {
							map.put(
									"name",
									array1.getJSONObject(i)
											.getString("SubCategoryName")
											.toString());
							map.put(
									"img",
									array1.getJSONObject(i)
											.getString("ImageURL").toString());

							tripNamesList.add(map);
							map = new HashMap<String, String>();

						}

					}
				}
			} catch (Exception e) {
				// Any malformed item aborts the whole parse, so nothing from this response is
				// shown.
				e.printStackTrace();
				return (false);

			}
			return (true);

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (pd != null) {
				pd.dismiss();
			}
			// On false, the dialog is dismissed and no list or message is shown.
			if (result) {
				loadList(tripNamesList);
			}
		}

	}

	/**
	 * Posts Page, Limit, DeviceId and More from params[1] to params[4] to the URL in params[0],
	 * and turns the content.item array into rows for the list.
	 */
	private class GetAllGategoryTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist_ForVenuDetailsEdit.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {

				ArrayList<String> Keys = new ArrayList<String>();
				ArrayList<String> Values = new ArrayList<String>();

				Keys.add("Page");
				Values.add(params[1]);

				Keys.add("Limit");
				Values.add(params[2]);

				Keys.add("DeviceId");
				Values.add(params[3]);

				Keys.add("More");
				Values.add(params[4]);

				PostDataHelper pdata = new PostDataHelper(Keys, Values,
						SubCategorylist_ForVenuDetailsEdit.this
								.getApplicationContext());
				String res = pdata.postData(params[0]);
				Log.d("Fr", " res to Subcategory Id" + res);
				if (res == null) {
					return (false);
				} else {

					JSONObject json = new JSONObject(res);
					JSONArray array1 = json.getJSONObject("content")
							.optJSONArray("item");

					if (array1 != null) {

						HashMap<String, String> map = new HashMap<String, String>();

						// Every item must have string fields category, name, image_url and
						// category_id, stored as value, name, img and categoryid. If any field is
						// missing, getString throws and the task returns false.
						for (int i = 0; i < array1.length(); i++) {
							map.put(
									"value",
									array1.getJSONObject(i)
											.getString("category").toString());
							map.put(
									"name",
									array1.getJSONObject(i).getString("name")
											.toString());
							map.put(
									"img",
									array1.getJSONObject(i)
											.getString("image_url").toString());
							map.put(
									"categoryid",
									array1.getJSONObject(i)
											.getString("category_id")
											.toString());

							tripNamesList.add(map);
							map = new HashMap<String, String>();

						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return (false);

			}
			return (true);

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (pd != null) {
				pd.dismiss();
			}
			if (result) {
				loadList(tripNamesList);
			}
		}

	}

	/**
	 * The constructor also sets the outer mInflater and a new ImageLoader, so each loadList call
	 * makes a fresh loader, and onDestroy clears only the latest one's cache.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(SubCategorylist_ForVenuDetailsEdit.this);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {

			return elements.size();
		}

		@Override
		public Object getItem(int position) {

			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Inflates and caches the row views in a ViewHolder only when there is no recycled view.
		 * The image view is tagged with the row's URL before DisplayImage loads that same URL into
		 * it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.row_for_category_list, null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.list_name);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.list_name.setText(elements.get(position).get("name"));
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"),
					SubCategorylist_ForVenuDetailsEdit.this, holder.image);
			// A new listener is attached on every bind because a recycled row view may now show a
			// different position.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));

			return convertView;
		}

		/**
		 * mylist receives the same list as the adapter's elements; onClick reads through elements.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {
				// The chosen row's categoryid, name and img go out under the subcategory keys,
				// along with the venue details; the activity then finishes, so Back does not
				// return here.
				Intent i = new Intent(
						SubCategorylist_ForVenuDetailsEdit.this,
						SubCategorylist_ForVenuDetailsEditFinal.class);

				i.putExtra("subcategorystring",
						(String) elements.get(mPosition).get("categoryid"));
				i.putExtra("subcategoryname",
						(String) elements.get(mPosition).get("name"));
				i.putExtra("subcategoryimg",
						(String) elements.get(mPosition).get("img"));
				i.putExtra("NewPlaceName", strplacename);
				i.putExtra("placename", venu_name);
				i.putExtra("placeaddress", venu_address);
				i.putExtra("newcity", newcity);
				i.putExtra("newstate", newstate);
				i.putExtra("newcountry", newcountry);
				i.putExtra("newzipcode", newzipcode);

				i.putExtra("placeid", placeid);
				i.putExtra("source", source);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				i.putExtra("Phone", Phone);
				i.putExtra("Email", Email);
				i.putExtra("Area", Area);
				startActivity(i);

				SubCategorylist_ForVenuDetailsEdit.this.finish();
			}
		}

		/**
		 * Holds the row's text and image views so getView avoids repeated findViewById calls on
		 * reused rows.
		 */
		class ViewHolder {

			TextView list_name;
			ImageView image;

		}
	}
}
