/*
 * Shows a grid of gift merchants fetched from a server and passes the picked merchant on to a
 * denomination screen. onCreate takes the id from the launching intent or from stored preferences.
 * If a data connection exists, it starts GetGiftlistTask, which posts the device id and that id,
 * flattens the categorized merchant JSON into giftlist, and hands the list to loadList to back the
 * MyAdapter grid. Tapping a cell may start Gift_denomination for request code 1, and
 * onActivityResult either opens Leave_Clinglewithouttap or returns the extras to this screen's
 * caller. A logged-out broadcast closes the screen, and onDestroy releases the receiver, the task,
 * the image cache and the list.
 */
package com.lanvovo.leavingclingle;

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
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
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
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftGrid extends Activity {

	GridView gv;
	String clingleid;
	TextView tvheader;
	String new_clings_id;
	LinearLayout ll;
	private ProgressDialog pd;
	/**
	 * Kept so onDestroy can cancel the list request if it is still running.
	 */
	AsyncTask<String, Void, Boolean> runTask;
	SharedPreferences setting;
	LayoutInflater mInflater;
	MyAdapter adap;
	/**
	 * Scratch reference used by the background task; each merchant gets a freshly allocated map,
	 * so rows never share one.
	 */
	HashMap<String, String> map;
	ImageLoader image_loader;
	/**
	 * Flattened merchant rows, filled on the background thread and read by the adapter once
	 * onPostExecute passes the list to loadList.
	 */
	ArrayList<HashMap<String, String>> giftlist = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_grid);
		// Registered here and unregistered in onDestroy; the receiver finishes the activity on
		// logout.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		gv = (GridView) findViewById(R.id.gridview);
		
		// An id in the launching intent wins over the stored one; the stored fallback is "-1" when
		// nothing was saved.
		if (getIntent().getStringExtra("clingleid") != null) {
			clingleid = getIntent().getStringExtra("clingleid");
		} else {
			clingleid = setting.getString("clingleid", "-1");
		}

		// Without a connection, dialog 0 is shown and its OK button finishes the activity, so no
		// request is made.
		if (!Utils.isDataConnected(GiftGrid.this)) {
			showDialog(0);
		} else {
			if (clingleid != null) {
				String url = "https://api.example/app/api/v2.5/Giftango/getAllMerchants.php";
				runTask = new GetGiftlistTask().execute(new String[] { url, clingleid });
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, used by the grid's launches of Gift_denomination, is handled.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					// A result marked as coming from the gift flow opens Leave_Clinglewithouttap
					// directly with the gift details; otherwise the same details are handed back
					// to this screen's caller as its result. Both paths finish this screen.
					if (b.getString("giftclingleid") != null && b.getString("from").equalsIgnoreCase("gift")) {
						Log.v("fromgiftcard in gift", "yes");
						Intent i = new Intent(GiftGrid.this, Leave_Clinglewithouttap.class);
						i.putExtra("from", "gift");
						i.putExtra("giftclingleid", b.getString("giftclingleid"));
						i.putExtra("SolutionId", b.getString("SolutionId"));
						i.putExtra("GiftOrderID", b.getString("GiftOrderID"));
						i.putExtra("Amount", b.getString("Amount"));
						i.putExtra("BitmapImage", (Parcelable) b.getParcelable("BitmapImage"));
						i.putExtra("sumbol", b.getString("sumbol"));
						startActivity(i);
						finish();
					} else {
						Log.v("fromgiftcard in gift", "no");
						Intent i = new Intent(GiftGrid.this, Leave_Clinglewithouttap.class);
						i.putExtra("SolutionId", b.getString("SolutionId"));
						i.putExtra("GiftOrderID", b.getString("GiftOrderID"));
						i.putExtra("Amount", b.getString("Amount"));
						i.putExtra("BitmapImage", (Parcelable) b.getParcelable("BitmapImage"));
						i.putExtra("sumbol", b.getString("sumbol"));
						setResult(RESULT_OK, i);
						finish();
					}

				}

			} else {
				Log.v("fail in grid", "fail");

			}
			break;
		}
	}

	/**
	 * Called on the background thread to fill the DeviceId field of the request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private class GetGiftlistTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;
		JSONObject root_obj;
		JSONObject mer_obj;
		JSONArray item_array, merchantList_array;
		JSONObject item_obj;
		String category, category_id;
		String merchantList;

		@Override
		protected void onPreExecute() {
			// Any earlier dialog is dismissed before a new one is shown, so repeated runs do not
			// stack spinners.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(GiftGrid.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(args[1]);
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(args[0]);
				// A null reply yields false, so onPostExecute leaves the grid without an adapter.
				if (res == null) {
					return false;
				}
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				Log.v("response", root_obj.toString());
				mer_obj = root_obj.getJSONObject("merchantdetails");
				item_array = mer_obj.getJSONArray("item");
				Log.v("item", item_array.toString());
				// Each merchant in each category's MerchantList becomes one row carrying its
				// category name and id. For example, categories with 3 and 2 merchants give 5
				// rows, and rows 0 and 3 get flag "y", marking the first merchant of each
				// category.
				if (item_array != null) {
					for (int i = 0; i < item_array.length(); i++) {
						Log.v("category", item_array.getJSONObject(i).getString("CategoryName"));
						category = item_array.getJSONObject(i).getString("CategoryName");
						category_id = item_array.getJSONObject(i).getString("CategoryId");
						merchantList_array = item_array.getJSONObject(i).getJSONArray("MerchantList");
						if (merchantList_array != null && merchantList_array.length() > 0) {
							for (int j = 0; j < merchantList_array.length(); j++) {
								Log.v("" + i, merchantList_array.getJSONObject(j).getString("GiftangoId"));
								map = new HashMap<String, String>();
								if (j == 0) {
									map.put("flag", "y");
								}
								map.put("category", category);
								map.put("CategoryId", category_id);
								map.put("BrandId", merchantList_array.getJSONObject(j).getString("GiftangoId").toString());
								map.put("BrandId", merchantList_array.getJSONObject(j).getString("BrandId").toString());
								map.put("MerchantName", merchantList_array.getJSONObject(j).getString("MerchantName").toString());
								map.put("VendorGraphicImageThumbnail", merchantList_array.getJSONObject(j).getString("VendorGraphicImageThumbnail").toString());
								map.put("StartingPrice", merchantList_array.getJSONObject(j).getString("StartingPrice").toString());
								map.put("SolutionId", merchantList_array.getJSONObject(j).getString("SolutionId").toString());
								map.put("IsiStash", merchantList_array.getJSONObject(j).getString("IsiStash").toString());
								giftlist.add(map);
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors are only logged and the method still returns true, so rows parsed before
				// the error are displayed.
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result) {
				// An empty list leaves the grid without an adapter.
				if (!giftlist.isEmpty()) {
					loadList(giftlist);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute; the adapter keeps this same list object rather
	 * than a copy.
	 */
	public void loadList(ArrayList<HashMap<String, String>> list) {
		Log.v("list", list.toString());
		adap = new MyAdapter(GiftGrid.this, list);
		gv.setAdapter(adap);
	}

	private class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * Also sets the activity's shared inflater and image loader, which getView and onDestroy
		 * use; a new loader is created for each adapter.
		 */
		public MyAdapter(Context ctx, ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = ctx;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(GiftGrid.this);
		}

		@Override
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are inflated only when no recycled view is offered; a recycled view brings back
			// its holder through the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_gift, null);
				holder = new ViewHolder();
				holder.badgename = (TextView) convertView.findViewById(R.id.badgename);
				holder.image = (ImageView) convertView.findViewById(R.id.image1);
				holder.category = (TextView) convertView.findViewById(R.id.categoryname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.badgename.setText(elements.get(position).get("StartingPrice"));
			// The image is hidden first so a recycled cell does not keep a previous merchant's
			// picture when this row has no thumbnail.
			holder.image.setVisibility(View.GONE);

			if (!elements.get(position).get("VendorGraphicImageThumbnail").equals("")) {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setTag(elements.get(position).get("VendorGraphicImageThumbnail"));
				image_loader.DisplayImage(elements.get(position).get("VendorGraphicImageThumbnail"), GiftGrid.this, holder.image);
			}
			// A new listener on each bind captures the current position, so a recycled view acts
			// on the row it now shows.
			convertView.setOnClickListener(new OnItemClickListener(position, elements));
			return convertView;

		}

		class ViewHolder {

			TextView badgename;
			TextView category;
			ImageView image;
			ImageView imagerack;
		}

		private class OnItemClickListener implements View.OnClickListener {
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			private int mPosition;

			OnItemClickListener(int position, ArrayList<HashMap<String, String>> newlist) {

				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {
				// With an id in the launching intent, any merchant opens the denomination screen
				// with the recipient's name and image. Otherwise only merchants whose IsiStash is
				// "y" respond, passing the resolved clingleid as noclingleid.
				if (getIntent().getStringExtra("clingleid") != null) {
					Intent i = new Intent(GiftGrid.this, Gift_denomination.class);
					i.putExtra("clingleid", getIntent().getStringExtra("clingleid"));
					i.putExtra("name", getIntent().getStringExtra("name"));
					i.putExtra("profileimage", getIntent().getStringExtra("profileimg"));
					i.putExtra("solutionid", mylist.get(mPosition).get("SolutionId"));
					i.putExtra("giftbrandimage", mylist.get(mPosition).get("VendorGraphicImageThumbnail"));
					i.putExtra("StartingPrice", mylist.get(mPosition).get("StartingPrice"));
					// Request code 1 routes the outcome to onActivityResult.
					startActivityForResult(i, 1);
				} else {
					if (mylist.get(mPosition).get("IsiStash").equalsIgnoreCase("y")) {
						Intent i = new Intent(GiftGrid.this, Gift_denomination.class);
						i.putExtra("noclingleid", clingleid);
						i.putExtra("solutionid", mylist.get(mPosition).get("SolutionId"));
						i.putExtra("giftbrandimage", mylist.get(mPosition).get("VendorGraphicImageThumbnail"));
						i.putExtra("StartingPrice", mylist.get(mPosition).get("StartingPrice"));
						startActivityForResult(i, 1);
					}
				}
			}

			private void startAcitiviyt(Intent i) {

			}

			private void startActivityforResult(Intent i) {

			}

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
		// Only a task that is still running is cancelled; cancel(true) also interrupts its
		// background thread.
		if (runTask != null && runTask.getStatus() == AsyncTask.Status.RUNNING) {
			runTask.cancel(true);
		}

		// Clearing also empties the adapter's rows, since the adapter holds this same list.
		if (giftlist != null) {
			giftlist.clear();
		}

		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
		System.gc();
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

	/**
	 * Finishes the screen when the logged-out broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

}
