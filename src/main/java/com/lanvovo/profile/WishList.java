/*
 * Shows a user's saved favorite places as a list, fetched by POSTing the device id and a user id
 * to a bookmark endpoint. GetWishListTask runs the fetch off the UI thread, turns the JSON into
 * one map per place and passes the list to loadList, which builds a fresh MyAdapter. The edit
 * button flips selectedPosition, which getView reads to show either a delete icon or an arrow on
 * each row, then refetches so the rows are redrawn. A delete tap runs wishlistTask, and a success
 * status from it starts a new GetWishListTask. A successful but empty fetch leaves for
 * StarterPage.
 */
package com.lanvovo.profile;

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
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishList extends ListActivity{

	/**
	 * Preferences holding the "clingleid" id; "-1" is sent whenever it is absent.
	 */
	SharedPreferences setting;
	
	TextView tvheader;

	ImageButton edit;
	LayoutInflater mInflater;
	ImageLoader image_loader;
	MyAdapter adap;

	/**
	 * page_count and page_end are overwritten by every fetch from the response's count and end
	 * fields; new_clings_id is the id passed in the launching intent, or null.
	 */
	String page_count, page_end,new_clings_id;

	int foot_view=0;

	/**
	 * 1 is normal mode (arrows shown) and 0 is edit mode (delete icons shown); the edit button
	 * toggles it and getView reads it.
	 */
	int selectedPosition=1;

	/**
	 * runTask keeps the latest list fetch and wishlist_Task the latest delete request, so
	 * onDestroy can cancel them and onResume can tell whether a fetch is still pending.
	 */
	AsyncTask<String, Void, Boolean> runTask,wishlist_Task;

	/**
	 * Shared by every fetch; each new fetch dismisses the old dialog before showing its own, so
	 * dialogs never stack.
	 */
	private ProgressDialog pd;

	/**
	 * Closes this screen on the logged-out broadcast; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friend_list);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss", MODE_PRIVATE);
		tvheader = (TextView) findViewById(R.id.listheader);
		edit = (ImageButton) findViewById(R.id.edit);

		edit.setVisibility(View.VISIBLE);
		// Without a connection no listener or fetch is set up, and dialog 0 asks the user to
		// leave.
		if (Utils.isDataConnected(this)) 
		{

			edit.setOnClickListener(new View.OnClickListener() 
			{

				@Override
				public void onClick(View v) 
				{
					// Both branches refetch because the new adapter built by loadList is what
					// applies the new selectedPosition to every row.
					if(selectedPosition==1){

						edit.setBackgroundResource(R.drawable.done);

						selectedPosition=0;

						String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

						runTask = new GetWishListTask().execute(
								url,
								setting.getString("clingleid", "-1"));
					}
					else{

						edit.setBackgroundResource(R.drawable.edit);

						selectedPosition=1;

						String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

						runTask = new GetWishListTask().execute(
								url,
								setting.getString("clingleid", "-1"));
					}

				}
			});

			tvheader.setText("Wishlist");

			// When an id is passed in, that id is fetched and the edit button is hidden, so
			// selectedPosition stays 1 and no delete icon can appear.
			new_clings_id=getIntent().getStringExtra("new_clings_id");

			if(new_clings_id!=null){

				edit.setVisibility(View.GONE);

				String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

				runTask = new GetWishListTask().execute(
						url,
						new_clings_id);
			}
			else{

				String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

				runTask = new GetWishListTask().execute(
						url,
						setting.getString("clingleid", "-1"));
			}
		}
		else{
			showDialog(0);
		}
	}


	/************* for getting device id ***************************/
	private String getDeviceId_2()
	{ 
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}

	/**
	 * Builds a new adapter on every load; constructing MyAdapter also replaces the shared
	 * mInflater and image_loader.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) 
	{
		adap = new MyAdapter(this, elements);
		ListView lv = getListView(); 
		lv.setAdapter(adap);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling stops the tasks' onPostExecute from running against a destroyed activity.
		if (runTask != null && runTask.getStatus() == Status.RUNNING){
			runTask.cancel(true);
		}
		if (wishlist_Task != null && wishlist_Task.getStatus() == Status.RUNNING) {
			wishlist_Task.cancel(true);
		}
		if (image_loader != null){
			image_loader.clearCache();
		}
		if (mLoggedOutReceiver != null){
			unregisterReceiver(mLoggedOutReceiver);
		}
		System.gc();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (runTask != null && runTask.getStatus() != Status.FINISHED) return; // onCreate's load is still running
		// On first launch runTask is still running, so the guard above skips this; on later
		// returns, for example back from Venudetails, the list is reloaded with the same id choice
		// as onCreate.
		if(new_clings_id!=null){

			edit.setVisibility(View.GONE);

			String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

			runTask = new GetWishListTask().execute(
					url,
					new_clings_id);
		}
		else{

			String url = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

			runTask = new GetWishListTask().execute(
					url,
					setting.getString("clingleid", "-1"));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result=null;

		// Only id 0, the no-connection alert, is built; any other id returns null.
		switch (id)
		{
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() 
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

	/**
	 * Rows are the maps built by GetWishListTask, read by the keys PlaceName, Address, Image,
	 * PlaceId and Category.
	 */
	private class MyAdapter extends BaseAdapter 
	{
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		public boolean isEnabled(int position) {
			return true;
		}


		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) 
		{
			elements=mylist;
			ctx=context;
			// Sets activity fields, so image_loader is the one onDestroy clears.
			mInflater=LayoutInflater.from(ctx);
			image_loader = new ImageLoader(WishList.this);
		}

		public int getCount() 
		{
			return elements.size();
		}

		public Object getItem(int position) 
		{
			return elements.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.row_for_checkins, null);
				holder = new ViewHolder();
				holder.list_name=(TextView) convertView.findViewById(R.id.name);
				holder.address= (TextView) convertView.findViewById(R.id.address);
				holder.image= (ImageView) convertView.findViewById(R.id.image);
				holder.delete=(ImageView)convertView.findViewById(R.id.delete);
				holder.arrow =(ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}




			holder.list_name.setText(elements.get(position).get("PlaceName"));
			holder.address.setText(elements.get(position).get("Address"));
			holder.image.setTag(elements.get(position).get("Image"));
			image_loader.DisplayImage(elements.get(position).get("Image"),WishList.this,holder.image);
			// 0 is View.VISIBLE and 4 is View.INVISIBLE: edit mode shows delete and hides the
			// arrow, normal mode the reverse, and an invisible icon still keeps its space.
			holder.delete.setVisibility(selectedPosition==0?0:4);
			holder.arrow.setVisibility(selectedPosition==0?4:0);


			// Listeners are recreated on every bind so a recycled row acts on its current
			// position, not the one it was first built for.
			holder.delete.setOnClickListener(new OnDeleteClickListener(position,elements));

			convertView.setOnClickListener(new OnItemClickListener(position,elements));

			return convertView;
		}

		/**
		 * Sends the row's PlaceId to the favorite endpoint through wishlistTask; the screen reacts
		 * only in that task's onPostExecute.
		 */
		private  class OnDeleteClickListener implements View.OnClickListener{

			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist; 
			OnDeleteClickListener(int position,ArrayList<HashMap<String, String>> newlist){

				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {

				String urlWish = "http://api.example/api/v2.5/bookmark/addThisPlaceIntoFavorite.php";

				wishlist_Task = new wishlistTask()
				.execute(
						urlWish,
						setting.getString("clingleid", "-1"),
						elements.get(mPosition).get("PlaceId"));
			}   


		}

		/**
		 * Opens Venudetails with the row's Category and PlaceId as extras.
		 */
		private class OnItemClickListener  implements View.OnClickListener{
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist; 
			ImageButton deleteTrip;
			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist){

				mPosition = position;
				mylist = newlist;

			}
			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(WishList.this, Venudetails.class);
				i.putExtra("Category", mylist.get(mPosition).get("Category"));
				i.putExtra("Id", mylist.get(mPosition).get("PlaceId"));

				startActivity(i);
			}
		}

		class ViewHolder 
		{
			TextView list_name,address;
			ImageView image,delete,arrow;

		}


	}

	private class GetWishListTask extends AsyncTask<String, Void, Boolean> 
	{

		/**
		 * One map per place, filled in doInBackground and read on the UI thread in onPostExecute.
		 */
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject obj, root_obj, friends_obj, item_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() 
		{
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(WishList.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... args) 
		{
			ArrayList<String> name = new ArrayList<String>();
			ArrayList<String> value = new ArrayList<String>();

			name.add("DeviceId");
			value.add(getDeviceId_2());
			name.add("LanvovoId");
			// args[0] is the endpoint URL and args[1] the user id.
			value.add(args[1]);

			try 
			{
				PostDataHelper pdata = new PostDataHelper(name, value,
						getApplicationContext());
				String response = pdata.postData(args[0]);
				// A null response counts as failure, which shows the "Connection Failed" toast.
				if (response == null)
				{
					return false;
				}
				obj = new JSONObject(response);
				// Expects response.checkins holding count, end and an item array; a missing key
				// throws JSONException, caught below as a failure.
				root_obj = obj.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("checkins");

				page_count = friends_obj.getString("count");

				page_end = friends_obj.getString("end");

				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) 
				{
					HashMap<String, String> list1 = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) 
					{
						list1.put("PlaceName", item_array.getJSONObject(i)
								.getString("PlaceName"));
						list1.put("PlaceId", item_array.getJSONObject(i)
								.getString("PlaceId"));
						list1.put("Source", item_array.getJSONObject(i)
								.getString("Source"));
						list1.put("Address", item_array.getJSONObject(i)
								.getString("Address"));
						list1.put("Latitude", item_array.getJSONObject(i)
								.getString("Latitude"));
						list1.put("Longitude", item_array.getJSONObject(i)
								.getString("Longitude"));
						list1.put("City", item_array.getJSONObject(i)
								.getString("City"));
						list1.put("Category", item_array.getJSONObject(i)
								.getString("Category"));
						list1.put("Phone", item_array.getJSONObject(i)
								.getString("Phone"));
						list1.put("Image", item_array.getJSONObject(i)
								.getString("Image"));
						firiendList.add(list1);
						// A fresh map after each add keeps entries separate; without it, two items
						// would give two references to one map holding only the second place.
						list1 = new HashMap<String, String>();

					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (pd != null) 
			{
				pd.dismiss();

			}

			if(result){
				loadList(firiendList);
			}
			else{
				Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
			}

			// A success with an empty item array hands off to StarterPage with "for" set to "W"
			// and the stored id, then finishes this screen.
			if(result && firiendList.isEmpty()){

				edit.setVisibility(View.GONE);
				Intent i=new Intent(WishList.this,StarterPage.class);
				i.putExtra("for", "W");
				i.putExtra("new_clings_id", setting.getString("clingleid", "-1"));
				startActivity(i);
				finish();
			}
		}
	}


	/**
	 * Posts one place change and, only on a success status, reloads the list.
	 */
	private class wishlistTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj, root_obj, status_obj, leader_obj;
		JSONArray detail_array, point_array, badge_array;
		String response;

		String summary, points, action_summary, action_points,
		point_summary, point_image, BadgeMsg, BadgeImage, BadgeReason;

		HashMap<String, String> detail_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> detail_list = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> point_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> point_list = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> badge_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> badge_list = new ArrayList<HashMap<String, String>>();

		protected void onPreExecute() {


		}

		@Override
		protected Boolean doInBackground(String... args) {


			final ArrayList<String> name = new ArrayList<String>();
			final ArrayList<String> value = new ArrayList<String>();

			name.add("DeviceId");
			value.add(getDeviceId_2());

			name.add("LanvovoId");
			value.add(args[1]);

			name.add("PlaceId");
			value.add(args[2]);

			name.add("Action");
			// Every request sends Action "Add" with BookmarkFlag "N"; only the place id varies.
			value.add("Add");

			name.add("BookmarkFlag");
			value.add("N");

			try {

				final PostDataHelper pdata = new PostDataHelper(name, value,
						getApplicationContext());

				final String res = pdata.postData(args[0]);

				if (res == null) {
					return false;
				}

				root_obj = new JSONObject(res).getJSONObject("response");
				// Only the status object is kept, since onPostExecute decides from its success
				// field alone.
				status_obj = root_obj.getJSONObject("status");

				return true;

			} catch (final Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loginError) {

			try {
				// "Y" in any case counts as success; the refetch redraws the list, and
				// selectedPosition is untouched, so edit mode stays on.
				if (status_obj != null && status_obj.getString("success").equalsIgnoreCase("Y")) {

					Toast.makeText(getApplicationContext(), "Bookmark Removed", Toast.LENGTH_SHORT).show();

					String urlWish = "http://api.example/api/v2.5/bookmark/getAllFavoritePlaces.php";

					runTask = new GetWishListTask()
					.execute(
							urlWish,
							setting.getString("clingleid", "-1"));


				} else {

					Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();

				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always goes to MyProfile, forwarding the passed-in id when there is one, and
		// finishes this screen so it is not left on the back stack.
		if(new_clings_id!=null){

			Intent i=new Intent(this,MyProfile.class);
			i.putExtra("new_clings_id", new_clings_id);
			startActivity(i);
			finish();
		}

		else{
			startActivity(new Intent(this,MyProfile.class));
			finish();
		}
	}

}
