/*
 * Shows the signed-in user's notifications as a list fetched page by page from a web endpoint,
 * with pull-to-refresh and endless scrolling. onCreate starts GetNotificationsTask for page 1 with
 * a limit of 15, and its parsed rows fill firiendList, which loadList hands to MyAdapter.
 * Scrolling near the end starts LoadMoreList for the next page, whose rows are appended to the
 * same list. Pulling down runs GetAllNotificationForPullToRefreshTask, which refills that list
 * with page 1. All three tasks post the same four form fields and share serverdate and
 * NotificationType, while loading, stopOverLoading and noMoreList decide when another page may be
 * requested.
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
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.DataHolder;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.Common_comments_friends;
import com.lanvovo.leavingclingle.Unlocked_details;
import com.lanvovo.widget.PullToRefreshListView;
import com.images.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the list's scroll listener, so onScroll and onScrollStateChanged drive
 * paging directly.
 */
public class Notifications extends ListActivity implements
		AbsListView.OnScrollListener {
	private ProgressDialog pd;
	MyAdapter adap;
	LayoutInflater mInflater;
	ImageLoader image_loader;
	/**
	 * Created in the constructor, registered in onCreate and unregistered in onDestroy; a
	 * logged-out broadcast closes this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver;
	/**
	 * Backing list for the adapter; each row is a map of string fields named after the JSON keys,
	 * plus a derived "time" and, for CC and ACT_COMM rows, a "typeflag". MyAdapter keeps this same
	 * instance, so any change here shows up after notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();

	AsyncTask<String, Void, Boolean> loadmoreNotificationTask;
	AsyncTask<String, Void, Boolean> notificationTask;
	AsyncTask<String, Void, Boolean> getRecentActivityFrommPullToRefresh;
	/**
	 * The "count" from the first response; a value of 0 makes the first load fail and close the
	 * screen.
	 */
	int listTotalCount;
	SharedPreferences setting;

	/**
	 * Formats the "Last Updated" label shown after a successful refresh, using a 12-hour clock
	 * with an AM/PM marker.
	 */
	final SimpleDateFormat updatedtimeformat=new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	/**
	 * The server's current time from the first-load or refresh response; every row's relative
	 * "time" is computed against it, including rows from LoadMoreList, which never updates it.
	 */
	String serverdate;
	boolean noNotification = false;
	/**
	 * Page number sent as "Page"; it is reset to 1 on refresh and incremented before each
	 * load-more request, so the first load-more asks for page 2.
	 */
	int page = 1;

	TextView tvheader;

	/**
	 * Written by every parsing loop on a worker thread and read only within the same loop pass.
	 */
	String NotificationType;
	String Status_2;
	String NotificationId;
	String NotificationUserId;
	String NotificationUserName;
	String TextMessage;
	String DateUpdated;
	String TimeZone;
	String ProfilePicture;

	long hhour, mminute;
	int finalday;
	double dday;
	/**
	 * onScroll fires once the rows after the visible window number no more than firstVisibleItem
	 * plus this value.
	 */
	private int visibleThreshold = 1;
	/**
	 * While true, onScroll cannot start another page; it becomes false only while the user is
	 * scrolling or after a load-more that found more rows.
	 */
	private boolean loading = true;
	/**
	 * Counts load-more requests since the last resume or refresh; while it is nonzero,
	 * onScrollStateChanged stops changing loading, so only LoadMoreList's result can reopen
	 * paging.
	 */
	private int stopOverLoading = 0;
	/**
	 * Set when a response has no "item" key or an empty page; once true, LoadMoreList keeps
	 * loading true, so no further pages are requested.
	 */
	boolean noMoreList;
	boolean noNotifications;
	/**
	 * Spinner row added to the list while a load-more runs and removed when it finishes.
	 */
	RelativeLayout footerView;

	public Notifications() {
		 // Built in the constructor so the receiver exists before onCreate registers it.
		 mLoggedOutReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Notifications.this.finish();
				}
			};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);       
        // This registration must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
    	// Holds "clingleid", which is sent as LanvovoId; "-1" is sent when it is absent.
    	setting = this.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		
		tvheader = (TextView) findViewById(R.id.listheader);
		tvheader.setText("Notifications");
		// With no connection, dialog 0 is shown instead, and its OK button finishes the activity.
		if (Utils.isDataConnected(this)) {
			final String url = "https://api.notify.example/app/api/v2.5/notification/getAllNotifications.php";
						
			// Argument order is url, page, limit; doInBackground reads params[1] as Page and
			// params[2] as Limit.
			notificationTask = new GetNotificationsTask().execute(
					(url), "1", "15");
			
			// Inflated without a parent; the lookup returns the RelativeLayout that is later added
			// and removed as the list footer.
			footerView = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.endlessloading, null).findViewById(R.id.loadmore_layout);
			((PullToRefreshListView) getListView())
			.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					// Resets paging so that after a refresh, scrolling loads page 2 again and the
					// flags accept new scroll events.
					page=1;
					noMoreList = false;
					stopOverLoading = 0;
					// The connection check is repeated on every pull, because the network can drop
					// after onCreate passed.
					if (!Utils.isDataConnected(Notifications.this)) {
						showDialog(0);
					} else {
						getRecentActivityFrommPullToRefresh = new GetAllNotificationForPullToRefreshTask()
						.execute(url, new Integer(page).toString(), "15");
					}
				}
			});
		} else {
			showDialog(0);

		}
		

	}
	
	
	
	/**
	 * Attaches a new adapter over the given list, which is always the shared firiendList. With
	 * fewer than 14 rows, for example a first page of 10, the footer is removed from the list.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {

		adap = new MyAdapter(this, elements);

		((PullToRefreshListView) getListView()).setAdapter(adap);
		if (firiendList!=null && firiendList.size()<14)

			((PullToRefreshListView) getListView()).removeFooterView(footerView);
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy()

	{
		super.onDestroy();
		// Cancels any running task with interruption, so its onPostExecute does not run against
		// this destroyed activity.
		if (notificationTask != null
				&& notificationTask.getStatus() == AsyncTask.Status.RUNNING)
			notificationTask.cancel(true);
		// image_loader exists only once MyAdapter has been built, which requires a successful
		// first load; hence the null check.
		if (image_loader != null)
			image_loader.clearCache();
		if (loadmoreNotificationTask != null
				&& loadmoreNotificationTask.getStatus() == AsyncTask.Status.RUNNING)
			loadmoreNotificationTask.cancel(true);

		if (getRecentActivityFrommPullToRefresh != null
				&& getRecentActivityFrommPullToRefresh.getStatus() == AsyncTask.Status.RUNNING)
			getRecentActivityFrommPullToRefresh.cancel(true);
		
		if(firiendList!=null)
		firiendList.clear();
		// Unregisters the receiver that onCreate registered.
		if(mLoggedOutReceiver!=null){
			unregisterReceiver(mLoggedOutReceiver);
		}
		System.gc();
	}

	/**
	 * Returns the telephony device id, which every request sends as DeviceId; it is called from
	 * the tasks' background threads.
	 */
	private String getDeviceId_2() {
		String device_id_3;

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		device_id_3 = tm.getDeviceId();
		return device_id_3;
	}

	/**
	 * Only id 0 is handled: the no-connection alert, whose OK button finishes the activity. Any
	 * other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.setmessage).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Notifications.this.finish();
						}
					});
			result = builder.create();
			break;
		}
		return result;
	}

	/**
	 * Adapter over a list of row maps. Its constructor also sets the activity's mInflater and
	 * image_loader, which getView and onDestroy rely on.
	 */
	private class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			ctx = context;

			mInflater = LayoutInflater.from(ctx);

			image_loader = new ImageLoader(Notifications.this);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {
			// Reads the live list size, so rows appended to firiendList appear after
			// notifyDataSetChanged.
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through a ViewHolder stored in the view's tag, then rebinds the
		 * message, the relative time from the "time" key and the profile picture for this
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			 ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_notifications,
						null);

				holder = new ViewHolder();

				holder.list_name = (TextView) convertView
						.findViewById(R.id.list_name);
				holder.timetxt=(TextView) convertView.findViewById(R.id.time);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				
				
				convertView.setTag(holder);
			} else {
				// get the ViewHolder back to get fast access to the TextView
				// and the ImageView
				holder = (ViewHolder) convertView.getTag();
			}

			
			// Visibility is set on every bind because recycled row views are reused.
			holder.timetxt.setVisibility(View.VISIBLE);
			holder.list_name.setText(elements.get(position).get("TextMessage"));

			holder.timetxt.setText(elements.get(position).get("time"));
			// The URL is stored as the image view's tag before the load request, so the tag always
			// names the picture this row currently wants.
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			image_loader.DisplayImage(elements.get(position).get("ProfilePicture"), Notifications.this,holder.image);
			// A fresh listener is attached on every bind, so a recycled view always opens the row
			// it currently shows.
			OnItemClickListener listener = new OnItemClickListener(position,elements);
			convertView.setOnClickListener(listener);

			return convertView;
		}

		/**
		 * Routes a tap by the row's NotificationType. CC and ACT_COMM open Common_comments_friends
		 * with checkin and place extras. CLINGCOMMENT, CLING and UNCLING open Unlocked_details
		 * with the ids and fromnotification "yes". FBFRJ, FJ and Y open MyProfile with LanvovoId
		 * as new_clings_id, N opens FriendlistLastseen, and any other type does nothing.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			private int mPosition;

			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist=newlist;
			}

			public void onClick(View arg0) {
				// Every parser always stores NotificationType, so this lookup is never null for
				// rows built in this file.
				if (mylist.get(mPosition).get("NotificationType").equals("CC")) {
					
					Intent i = new Intent(Notifications.this, Common_comments_friends.class);
					i.putExtra("checkinId",elements.get(mPosition).get("CheckinId"));
					i.putExtra("placeId",elements.get(mPosition).get("PlaceId"));
					i.putExtra("lanvovoId",elements.get(mPosition).get("LanvovoId"));
					// typeflag is "checkin" for CC rows and "photo" for ACT_COMM rows, as set by
					// the parsers.
					i.putExtra("typeflag", elements.get(mPosition).get("typeflag"));
					DataHolder dh = new DataHolder();
					dh.setHashMapOfStrings(elements.get(mPosition));
					i.putExtra("profile_name", elements.get(mPosition).get("UserName"));
					i.putExtra("placename", elements.get(mPosition).get("PlaceName"));
					i.putExtra("profile_image_url", elements.get(mPosition).get("ProfilePicture"));
					i.putExtra("message", elements.get(mPosition).get("CommentText"));
					startActivity(i);

				} else if (mylist.get(mPosition).get("NotificationType").equals("ACT_COMM")) {
					
					Intent i = new Intent(Notifications.this, Common_comments_friends.class);
					i.putExtra("checkinId",elements.get(mPosition).get("CheckinId"));
					i.putExtra("placeId",elements.get(mPosition).get("PlaceId"));
					i.putExtra("lanvovoId",elements.get(mPosition).get("LanvovoId"));
					i.putExtra("typeflag", elements.get(mPosition).get("typeflag"));
					DataHolder dh = new DataHolder();
					dh.setHashMapOfStrings(elements.get(mPosition));
					i.putExtra("profile_name", elements.get(mPosition).get("UserName"));
					i.putExtra("placename", elements.get(mPosition).get("PlaceName"));
					i.putExtra("profile_image_url", elements.get(mPosition).get("ProfilePicture"));
					// ACT_COMM rows are never given CommentText by any parser, so for them this
					// extra is null.
					i.putExtra("message", elements.get(mPosition).get("CommentText"));
					startActivity(i);

				} else if (mylist.get(mPosition).get("NotificationType").equals("CLINGCOMMENT")) {
				
					Intent i = new Intent(Notifications.this, Unlocked_details.class);
					// CLINGCOMMENT rows, like every type outside the first parser branch, carry
					// both LanvovoId and ClingId.
					i.putExtra("LanvovoId", mylist.get(mPosition).get("LanvovoId"));
					i.putExtra("ClingId", mylist.get(mPosition).get("ClingId"));
					i.putExtra("fromnotification", "yes");
					startActivity(i);

				
				} else if (mylist.get(mPosition).get("NotificationType").equals("FBFRJ")) {

					Intent i = new Intent(Notifications.this, MyProfile.class);
					i.putExtra("new_clings_id", mylist.get(mPosition).get("LanvovoId"));
					startActivity(i);
				} else if (mylist.get(mPosition).get("NotificationType").equals("FJ")) {

					Intent i = new Intent(Notifications.this, MyProfile.class);
					i.putExtra("new_clings_id", mylist.get(mPosition).get("LanvovoId"));
					startActivity(i);
				}else if (mylist.get(mPosition).get("NotificationType").equals("Y")) {

					Intent i = new Intent(Notifications.this, MyProfile.class);
					i.putExtra("new_clings_id", mylist.get(mPosition).get("LanvovoId"));
					startActivity(i);
					
				}else if (mylist.get(mPosition).get("NotificationType").equals("N")) {

					// The N type opens the friends screen with no extras.
					Intent i = new Intent(Notifications.this, FriendlistLastseen.class);
					startActivity(i);
				} else if (mylist.get(mPosition).get("NotificationType").equals("Y")) {

					Intent i = new Intent(Notifications.this, MyProfile.class);
					i.putExtra("new_clings_id", mylist.get(mPosition).get("LanvovoId"));
					startActivity(i);
				} else if (mylist.get(mPosition).get("NotificationType").equals("CLING")) {
					
					Intent i = new Intent(Notifications.this, Unlocked_details.class);
					i.putExtra("LanvovoId", mylist.get(mPosition).get("LanvovoId"));
					i.putExtra("ClingId", mylist.get(mPosition).get("ClingId"));
					i.putExtra("fromnotification", "yes");
					startActivity(i);

				} else if (mylist.get(mPosition).get("NotificationType").equals("UNCLING")) {

					Intent i = new Intent(Notifications.this,Unlocked_details.class);
					i.putExtra("LanvovoId", mylist.get(mPosition).get("LanvovoId"));
					i.putExtra("ClingId", mylist.get(mPosition).get("ClingId"));
					i.putExtra("fromnotification", "yes");
					startActivity(i);

				}

			}
		}

		/**
		 * Caches the row's child views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			ImageView add;
			ImageView image;
			TextView list_name;
			TextView timetxt;
		}
		
		
	}
	
	
	
	/**
	 * Loads the first page behind a modal progress dialog and appends the parsed rows to
	 * firiendList. On success it enables paging and shows the list; on any failure it shows an
	 * error toast and closes the activity.
	 */
	private class GetNotificationsTask extends
			AsyncTask<String, Void, Boolean> {
		JSONObject root_obj;
		JSONObject obj;
		JSONArray item_array;
		JSONObject notifi_obj;
		JSONObject item_obj;
		JSONObject friends_obj;

		@Override
		protected void onPreExecute() {

			// Dismisses any leftover dialog first, so only one progress dialog is ever open.
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Notifications.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			// keys and values are parallel lists; each index forms one posted field, so the add
			// calls must stay paired.
			ArrayList<String> keys= new ArrayList<String>();
			
			ArrayList<String> values= new ArrayList<String>();
			
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(setting.getString("clingleid", "-1"));
			keys.add("Limit");
			values.add(params[2]);
			keys.add("Page");
			values.add(params[1]);
			
			
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
			    String res = pdata.postData(params[0]);
				
				// A null response counts as failure, and onPostExecute then finishes the activity.
				if (res == null)
					return false;

				
				Utils.printMethod("noti   response","system.out",res);
				obj = new JSONObject(res);
				
				// Stored in the shared field, so rows loaded later by LoadMoreList use this same
				// reference time.
				serverdate = obj.getString("server_current_time").toString();
				
				root_obj = obj.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("notifications");

				listTotalCount = friends_obj.getInt("count");
				// No notifications at all returns false, which closes the screen with the error
				// toast.
				if(listTotalCount == 0)
					return false;
			
				// A nonzero count without an "item" array still returns true and shows the
				// unchanged list.
				if(friends_obj.has("item")){
				
				item_array = friends_obj.getJSONArray("item");
				
				if (item_array != null) {
					// A new map is allocated after each row is added, so every stored row is a
					// separate object and the next iteration cannot overwrite it.
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						Utils.printMethod("NotificationId","system.out",item_array.getJSONObject(i).getString("NotificationId"));
						notifi_obj  = item_array.getJSONObject(i).getJSONObject("NotificationDetails");
						map.put("NotificationId", item_array.getJSONObject(i).getString("NotificationId"));
						map.put("Status", item_array.getJSONObject(i).getString("Status"));
						// Turns the server time and the row's DateUpdated into the display string
						// that getView shows under "time".
						String time = Utils.timecalculation(serverdate,item_array.getJSONObject(i).getString("DateUpdated"));
						map.put("time",time);
						NotificationType = item_array.getJSONObject(i).getString("NotificationType");
						map.put("NotificationType", item_array.getJSONObject(i).getString("NotificationType"));
						map.put("NotificationUserId", item_array.getJSONObject(i).getString("NotificationUserId"));
						map.put("NotificationUserName", item_array.getJSONObject(i).getString("NotificationUserName"));
						map.put("TextMessage", item_array.getJSONObject(i).getString("TextMessage"));
						map.put("DateUpdated", item_array.getJSONObject(i).getString("DateUpdated"));
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						map.put("ProfilePicture", item_array.getJSONObject(i).getString("ProfilePicture"));
						// The listed types take this branch: CC stores checkin details with
						// typeflag "checkin", ACT_COMM stores place details with typeflag "photo",
						// and the rest store only LanvovoId. Every other type, for example CLING,
						// must carry LanvovoId and ClingId, or getString throws and the whole load
						// fails.
						if (NotificationType.equals("ACT_COMM") || NotificationType.equals("Y") || NotificationType.equals("N")|| NotificationType.equals("FJ")
								|| NotificationType.equals("FBFRJ")|| NotificationType.equals("CC")||NotificationType.equals("VIP")) {
							
								if (NotificationType.equals("CC")) {
									map.put("CheckinId",notifi_obj.getString("CheckinId"));
									map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
									map.put("UserName",notifi_obj.getString("UserName"));
									map.put("typeflag","checkin");
									map.put("PlaceName",notifi_obj.getString("PlaceName"));
									map.put("Address",notifi_obj.getString("Address"));
									map.put("City",notifi_obj.getString("City"));
									map.put("Phone",notifi_obj.getString("Phone"));
									map.put("Latitude",notifi_obj.getString("Latitude"));
									map.put("Longitude",notifi_obj.getString("Longitude"));
									map.put("Category",notifi_obj.getString("Category"));
									map.put("PlaceId",notifi_obj.getString("PlaceId"));
									map.put("CreateDate",notifi_obj.getString("CreateDate"));
									// Inside the CC branch this test always passes, so CC rows
									// always get CommentText and CheckinPhoto.
									if(!NotificationType.equals("ACT_COMM")){
									map.put("CommentText",notifi_obj.getString("CommentText"));
									map.put("CheckinPhoto",notifi_obj.getString("CheckinPhoto"));
									}

								} else if(NotificationType.equals("ACT_COMM")){
									map.put("CheckinId",notifi_obj.getString("CheckinId"));
									map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
									map.put("UserName",notifi_obj.getString("UserName"));
									map.put("typeflag","photo");
									
									map.put("PlaceName",notifi_obj.getString("PlaceName"));
									map.put("Address",notifi_obj.getString("Address"));
									map.put("City",notifi_obj.getString("City"));
									map.put("Phone",notifi_obj.getString("Phone"));
									map.put("Latitude",notifi_obj.getString("Latitude"));
									map.put("Longitude",notifi_obj.getString("Longitude"));
									map.put("Category",notifi_obj.getString("Category"));
									map.put("PlaceId",notifi_obj.getString("PlaceId"));
									map.put("CreateDate",notifi_obj.getString("CreateDate"));
								}else {
									map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
								}
								
					
							
						} else {
							map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
							map.put("ClingId", notifi_obj.getString("ClingId"));
						}

						firiendList.add(map);
						map=new HashMap<String, String>();

					} 

				} 
			}
			} catch (Exception e) {
				
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			// The dialog is dismissed on both outcomes.
			if (pd != null)
				pd.dismiss();

			if (res) {
				 ((PullToRefreshListView) getListView()).setOnScrollListener(Notifications.this);
				loadList(firiendList);
				
			} else {
				
				Toast.makeText(getApplicationContext(), (R.string.errorfetchingrecords), Toast.LENGTH_SHORT).show();
				Notifications.this.finish();
			}
			

		}

	}

	
	

	/**
	 * Reopens scroll-state control of loading; it starts as true, so scrolling must begin before
	 * paging can trigger.
	 */
	@Override
	protected void onResume() {
		loading = true;
		stopOverLoading = 0;
		super.onResume();
	}

	/**
	 * Worked example with 15 rows and 8 visible: 15 - 8 = 7 must be at most firstVisibleItem + 1,
	 * so page 2 is requested once the row at index 6 is the first one visible.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// load the next page once the list is scrolled near its end
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

			((PullToRefreshListView) getListView()).addFooterView(footerView);
			// The page number is incremented before the request, so a failed load still advances
			// it, and the activity then closes anyway.
			page++;
			final String url = "https://api.notify.example/app/api/v2.5/notification/getAllNotifications.php";
			// A nonzero count stops onScrollStateChanged from toggling loading, and loading is set
			// to true right after execute, so no second request starts until LoadMoreList
			// finishes.
			stopOverLoading++;
			loadmoreNotificationTask = new LoadMoreList().execute(
					(url),new Integer(page).toString(), "15");

			
			loading = true;
		}

	}

	/**
	 * A scrollState of 0 is the idle state: an idle list keeps loading true, and active scrolling
	 * sets it false. This applies only while no load-more has been issued since the last resume or
	 * refresh.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		
		if (stopOverLoading == 0) {
			if (scrollState == 0) {
				loading = true;
			} else
				loading = false;
		}
	}

	/**
	 * Fetches the next page into its own newItems list on the worker thread; onPostExecute appends
	 * it to firiendList on the UI thread and refreshes the adapter.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		JSONObject root_obj;
		JSONObject obj;
		JSONArray item_array;
		JSONObject item_obj;
		JSONObject friends_obj;
		JSONObject notifi_obj;
		ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			System.out.println("---------------onPre");
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// start is the row count before this page and end is start plus the new rows, so start
			// == end exactly when the page came back empty, for example 15 + 0.
			int start = firiendList.size();
			ArrayList<String> keys= new ArrayList<String>();
			ArrayList<String> values= new ArrayList<String>();
			
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(setting.getString("clingleid", "-1"));
			keys.add("Limit");
			values.add(params[2]);
			keys.add("Page");
			values.add(params[1]);
			
			
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
			    String res = pdata.postData(params[0]);
				
				if (res == null)
					return false;

				obj = new JSONObject(res);
				
				root_obj = obj.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("notifications");
				
				
				// A response without "item" marks the end of the list but still succeeds, so the
				// footer is removed and paging stops quietly.
				if(!friends_obj.has("item")) {
					noMoreList = true;
					return true;
				}
				
				item_array = friends_obj.getJSONArray("item");
				
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						
						notifi_obj  = item_array.getJSONObject(i).getJSONObject("NotificationDetails");
						NotificationType = item_array.getJSONObject(i).getString("NotificationType");
						if (NotificationType.equals("ACT_COMM") || NotificationType.equals("Y") || NotificationType.equals("N")|| NotificationType.equals("FJ")
								|| NotificationType.equals("FBFRJ")|| NotificationType.equals("CC")||NotificationType.equals("VIP")) {
							
							if (NotificationType.equals("CC")) {
								map.put("CheckinId",notifi_obj.getString("CheckinId"));
								map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
								map.put("UserName",notifi_obj.getString("UserName"));
								map.put("typeflag","checkin");
								map.put("PlaceName",notifi_obj.getString("PlaceName"));
								map.put("Address",notifi_obj.getString("Address"));
								map.put("City",notifi_obj.getString("City"));
								map.put("Phone",notifi_obj.getString("Phone"));
								map.put("Latitude",notifi_obj.getString("Latitude"));
								map.put("Longitude",notifi_obj.getString("Longitude"));
								map.put("Category",notifi_obj.getString("Category"));
								map.put("PlaceId",notifi_obj.getString("PlaceId"));
								map.put("CreateDate",notifi_obj.getString("CreateDate"));
								if(!NotificationType.equals("ACT_COMM")){
									map.put("CommentText",notifi_obj.getString("CommentText"));
									map.put("CheckinPhoto",notifi_obj.getString("CheckinPhoto"));
								}

							} else if (NotificationType.equals("ACT_COMM")) {
								map.put("CheckinId",notifi_obj.getString("CheckinId"));
								map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
								map.put("UserName",notifi_obj.getString("UserName"));
								map.put("typeflag","photo");
								map.put("PlaceName",notifi_obj.getString("PlaceName"));
								map.put("Address",notifi_obj.getString("Address"));
								map.put("City",notifi_obj.getString("City"));
								map.put("Phone",notifi_obj.getString("Phone"));
								map.put("Latitude",notifi_obj.getString("Latitude"));
								map.put("Longitude",notifi_obj.getString("Longitude"));
								map.put("Category",notifi_obj.getString("Category"));
								map.put("PlaceId",notifi_obj.getString("PlaceId"));
								map.put("CreateDate",notifi_obj.getString("CreateDate"));
							}else {
								map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
							}

						} else {
							map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
							map.put("ClingId", notifi_obj.getString("ClingId"));
						}
						// The common fields are written after the type-specific ones, with the
						// same keys the first load uses.
						map.put("NotificationId", item_array.getJSONObject(i).getString("NotificationId"));
						map.put("Status", item_array.getJSONObject(i).getString("Status"));
						 // Uses serverdate from the last first-load or refresh response, because
						 // this task never reads the server time.
						 String time = Utils.timecalculation(serverdate,item_array.getJSONObject(i).getString("DateUpdated"));
						 map.put("time",time);
						
						map.put("NotificationType", item_array.getJSONObject(i).getString("NotificationType"));
						map.put("NotificationUserId", item_array.getJSONObject(i).getString("NotificationUserId"));
						map.put("NotificationUserName", item_array.getJSONObject(i).getString("NotificationUserName"));
						map.put("TextMessage", item_array.getJSONObject(i).getString("TextMessage"));
						map.put("DateUpdated", item_array.getJSONObject(i).getString("DateUpdated"));
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						map.put("ProfilePicture", item_array.getJSONObject(i).getString("ProfilePicture"));
						newItems.add(map);
						map=new HashMap<String, String>();
						
					}
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			int end = start + newItems.size();
			if (start == end) {
				noMoreList = true;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			if (res) {
				// Rows are added to the shared list on the UI thread before the end-of-list check.
				firiendList.addAll(newItems);
				if (noMoreList) {
					((PullToRefreshListView) getListView()).removeFooterView(footerView);
					// Leaving loading true means onScroll never requests another page.
					loading = true;
				} else {

					((PullToRefreshListView) getListView()).removeFooterView(footerView);
					adap.notifyDataSetChanged();
					// Reopens paging, so the next scroll near the end asks for the following page.
					loading = false;
				}
			} else {
				// A failed load-more closes the whole screen, even though earlier rows are already
				// shown.
				Toast.makeText(getApplicationContext(),(R.string.errorfetchingrecords), Toast.LENGTH_SHORT).show();
				loading =true;
				Notifications.this.finish();

			}
			
		}

	}	
	
	/**
	 * Refetches page 1 into a private list, then on success replaces firiendList's contents in
	 * place and stamps a "Last Updated" time on the pull-to-refresh header.
	 */
	private class GetAllNotificationForPullToRefreshTask extends
	AsyncTask<String, Void, Boolean> {
		JSONObject root_obj;
		JSONObject obj;
		JSONArray item_array;
		JSONObject item_obj;
		JSONObject friends_obj;
		JSONObject notifi_obj;
		ArrayList<HashMap<String, String>> locallist = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			
		
			// Emptied on the UI thread before the background work starts.
			locallist.clear();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Always 0 because the list was just cleared, so start == end below means the
			// refreshed page was empty.
			int start = locallist.size();
			ArrayList<String> keys= new ArrayList<String>();
			ArrayList<String> values= new ArrayList<String>();
			
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(setting.getString("clingleid", "-1"));
			keys.add("Limit");
			values.add(params[2]);
			keys.add("Page");
			values.add(params[1]);
			
			
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
			    String res = pdata.postData(params[0]);
				
				if (res == null)
					return false;
				
				obj = new JSONObject(res);
				// Refresh updates the shared reference time, so rows from later pages are timed
				// against it too.
				serverdate = obj.getString("server_current_time");
				
				
				root_obj = obj.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("notifications");
				// A missing "item" key returns false, so the error toast is shown and the current
				// rows are left as they are.
				if(!friends_obj.has("item"))
					return false;
				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						notifi_obj  = item_array.getJSONObject(i).getJSONObject("NotificationDetails");
						NotificationType = item_array.getJSONObject(i).getString("NotificationType");
						if (NotificationType.equals("ACT_COMM") || NotificationType.equals("Y") || NotificationType.equals("N")|| NotificationType.equals("FJ")
								|| NotificationType.equals("FBFRJ")|| NotificationType.equals("CC")||NotificationType.equals("VIP")) {
							
							if (NotificationType.equals("CC")) {
								map.put("CheckinId",notifi_obj.getString("CheckinId"));
								map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
								map.put("UserName",notifi_obj.getString("UserName"));
								map.put("typeflag","checkin");
								// For CC rows the common ProfilePicture written later in this loop
								// overwrites this value.
								map.put("ProfilePicture",notifi_obj.getString("ProfilePicture"));
								map.put("PlaceName",notifi_obj.getString("PlaceName"));
								map.put("Address",notifi_obj.getString("Address"));
								map.put("City",notifi_obj.getString("City"));
								map.put("Phone",notifi_obj.getString("Phone"));
								map.put("Latitude",notifi_obj.getString("Latitude"));
								map.put("Longitude",notifi_obj.getString("Longitude"));
								map.put("Category",notifi_obj.getString("Category"));
								map.put("PlaceId",notifi_obj.getString("PlaceId"));
								map.put("CreateDate",notifi_obj.getString("CreateDate"));
								map.put("CommentText",notifi_obj.getString("CommentText"));
								map.put("CheckinPhoto",notifi_obj.getString("CheckinPhoto"));
								

							} else if (NotificationType.equals("ACT_COMM")) {
								map.put("CheckinId",notifi_obj.getString("CheckinId"));
								map.put("LanvovoId",notifi_obj.getString("LanvovoId"));
								map.put("UserName",notifi_obj.getString("UserName"));
								map.put("typeflag","photo");
								map.put("PlaceName",notifi_obj.getString("PlaceName"));
								map.put("Address",notifi_obj.getString("Address"));
								map.put("City",notifi_obj.getString("City"));
								map.put("Phone",notifi_obj.getString("Phone"));
								map.put("Latitude",notifi_obj.getString("Latitude"));
								map.put("Longitude",notifi_obj.getString("Longitude"));
								map.put("Category",notifi_obj.getString("Category"));
								map.put("PlaceId",notifi_obj.getString("PlaceId"));
								map.put("CreateDate",notifi_obj.getString("CreateDate"));
							} else {
								map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
							}

							
						} else {
							
							map.put("LanvovoId", notifi_obj.getString("LanvovoId"));
							map.put("ClingId", notifi_obj.getString("ClingId"));
						}
						map.put("NotificationId", item_array.getJSONObject(i).getString("NotificationId"));
						map.put("Status", item_array.getJSONObject(i).getString("Status"));
						String time = Utils.timecalculation(serverdate,item_array.getJSONObject(i).getString("DateUpdated"));
						map.put("time",time);
					
						map.put("NotificationType", item_array.getJSONObject(i).getString("NotificationType"));
						map.put("NotificationUserId", item_array.getJSONObject(i).getString("NotificationUserId"));
						map.put("NotificationUserName", item_array.getJSONObject(i).getString("NotificationUserName"));
						map.put("TextMessage", item_array.getJSONObject(i).getString("TextMessage"));
						map.put("DateUpdated", item_array.getJSONObject(i).getString("DateUpdated"));
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						map.put("ProfilePicture", item_array.getJSONObject(i).getString("ProfilePicture"));
						locallist.add(map);
						map=new HashMap<String, String>();
						

					}

				}
			

			} catch (Exception e) {
			
				e.printStackTrace();
				return false;
			}
			int end = locallist.size();
			if (start == end) {
				noMoreList = true;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			if (res) {
				
				// onRefresh reset noMoreList, so it is true here only if this response held an
				// empty item array.
				if (!noMoreList) {
				
					((PullToRefreshListView) getListView()).setOnScrollListener(Notifications.this);
					Date date = new Date();
					String newtime=updatedtimeformat.format(date);
					// The list is cleared and refilled in place because the adapter holds this
					// instance; assigning a new list to the field would leave the adapter showing
					// the old one.
					firiendList.clear();
					for (int i=0;i<locallist.size();i++){
						firiendList.add(locallist.get(i));
					}
					adap.notifyDataSetChanged();
					((PullToRefreshListView) getListView()).onRefreshComplete("Last Updated : "+newtime);

				} else {

					((PullToRefreshListView) getListView()).removeFooterView(footerView);
					((PullToRefreshListView) getListView()).onRefreshComplete();
					// An empty refreshed page keeps the old rows and only shows the no-more-items
					// message.
					Toast.makeText(getApplicationContext(),
							R.string.nomorelist, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				((PullToRefreshListView) getListView()).onRefreshComplete();
				// On failure the header is still released, so the list does not stay stuck
				// refreshing.
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();

			}
			super.onPostExecute(res);
		}

	}	
	

}
