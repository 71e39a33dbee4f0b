/*
 * Shows the signed-in user's activity news feed as a paged list, along with the bottom tab bar and
 * an unread-notification badge. onCreate checks the stored login id and may send the device's push
 * id to the server. It then starts a background task that posts to the news endpoint and turns
 * each returned item into a string map in firiendList, and loadList wraps that list in MyAdapter.
 * Scrolling near the end runs LoadMoreList for the next page, while the Refresh menu item reloads
 * page one; both change the same list object in place so the adapter keeps seeing it. The loading,
 * page and stopOverLoading fields are shared between the scroll callbacks and the tasks and decide
 * when another page may be requested, and notification broadcasts received while the screen is
 * resumed reach the badge through mnHandler.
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
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.lanvovo.Categorylist;
import com.lanvovo.DataHolder;
import com.lanvovo.NewLogin;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.lanvovo.leavingclingle.Leave_Clinglewithouttap;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.profile.Notifications;
import com.lanvovo.venu.NearbyVenuList;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;
import com.images.ImageLoaderAsScr;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list scroll listener so that onScroll can start the next page load; the fields
 * below belong to one screen instance, except the static ones.
 */
public class ActivityNews extends ListActivity implements
		AbsListView.OnScrollListener {

	// Message codes
	public static final int SWITCH_TAB = 2545;

	/**
	 * time holds the relative time most recently computed inside a fetch loop; it is overwritten
	 * for each item and then copied into that item's map under "time_val".
	 */
	String place_id, time;
	private boolean credentials_found;

	/**
	 * Item id of the Refresh entry added in onCreateOptionsMenu; onOptionsItemSelected matches on
	 * it.
	 */
	static final int REFRESH_LIST = 255;
	String img, name, id, email, city, activty_comment_count;
	public static final String BUCKET_NAME = "iphone-lanvovo";

	/**
	 * type_flag is a scratch field written per item by the fetch tasks on their background
	 * threads; the value that matters ends up in each row's map under "type_flag".
	 */
	String type_flag = null, top_type_flag, Loged_user_name;
	String check_id;
	/**
	 * Single progress dialog shared by the tasks that show one: each of them dismisses any earlier
	 * dialog in onPreExecute before creating its own, and onDestroy dismisses whatever is left.
	 */
	private ProgressDialog pd;
	static boolean showtoday = false, showyesterday = false,
			showolder = false;
	String top_img, top_name, top_venu, top_address, top_CreateDate, top_temp,
			top_placeId, top_Category, top_checkId, top_private_flag;
	String comment_text, top_commenttext, CreateDate, clingleid,
			Category, venu_name, venu_address, CheckinPhoto;
	View footerView;
	/**
	 * serverdate is the "server_current_time" of the latest feed response; every row's relative
	 * time is computed against it, and it is also stored in each row's map.
	 */
	String comment_count, top_comment_count, serverdate,
			top_photo_count, photo_count, CheckInId, vipStatus;
	String comment_message, list_temp;
	int finalday, postionOlder, postionToday, postionYesterday;
	/**
	 * Result flags written by the background tasks and read in their onPostExecute: noMoreList
	 * means the last request brought zero items, and noCheckins means the response had no
	 * "checkins" object at all.
	 */
	boolean noMoreList, noCheckins, noNetCoonection;
	/**
	 * Static, so credentials loaded by startGetCredentials outlive this activity instance.
	 */
	public static BasicAWSCredentials credentials = null;
	Bitmap discoverd_image;
	/**
	 * A new instance is created and registered in each onResume and unregistered in onPause, so it
	 * only receives broadcasts while this screen is in the foreground.
	 */
	protected static NotificationReceiver receiver;

	/**
	 * Handles to the started tasks, kept so onDestroy can cancel the ones still running.
	 */
	AsyncTask<String, Void, Void> registerAPPId;
	AsyncTask<String, Void, Void> loginAPPId;
	AsyncTask<String, Void, Boolean> getRecentActivity,
			getMoreRecentActivity, getRecentActivityFrommPullToRefresh,
			getlastcheckinfriends;
	/**
	 * firiendList backs the news list, and MyAdapter holds this same object, so later pages and
	 * refreshes must change it in place rather than replace it. firiendNearByList collects the
	 * friends' last check-ins for the nearby screen.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>(),
			firiendNearByList = new ArrayList<HashMap<String, String>>();
	Bitmap mBitmap = null;
	ArrayList<Bitmap> getbits = new ArrayList<Bitmap>();
	MyAdapter adap;
	HashMap<String, WeakReference<Bitmap>> bits;
	LayoutInflater mInflater;
	TextView textWhen;
	/**
	 * Both loaders are created and cleared by the MyAdapter constructor and cleared again in
	 * onDestroy.
	 */
	ImageLoader image_loader;
	ImageLoaderAsScr image_loader1;
	/**
	 * Holds the login state, user id, stored credentials and the unread count.
	 */
	SharedPreferences settings;
	Handler mHandler;
	double dday;
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	final SimpleDateFormat updatedtimeformat = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm a");
	/**
	 * Page size sent as Limit. loadList also treats a first page shorter than this as the whole
	 * feed and removes the loading footer.
	 */
	final int LIST_LIMIT = 10;
	/**
	 * 1-based page number sent as Page. onScroll increments it before each LoadMoreList, and
	 * Refresh resets it to 1.
	 */
	int page = 1;

	// Updates the notification badge when a notification arrives
	protected Handler mnHandler = new Handler() {

		// The receiver is registered with this handler, so this runs on the handler's thread (the
		// main thread), where touching views is allowed.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SWITCH_TAB:
				// The count comes from preferences, not from the broadcast's extras. Zero or less
				// hides the badge; anything above it is shown as the badge text.
				int count = settings.getInt("noti_count", 0);
				if (count > 0) {

					((Button) findViewById(R.id.noti_icon))
							.setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.noti_icon))
							.setText(String.valueOf(count));
				} else {
					((Button) findViewById(R.id.noti_icon))
							.setVisibility(View.GONE);

				}
				break;
			default:
				break;
			}

		}
	};

	// Detect logged-out receiver
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish(); // Close this Activity if the User has logged out
		}
	};

	long hhour;
	long mminute;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.newfriends_topnews);
		// Register to receive notification when the app logs out
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));

		// Must be loaded before the isLogOut and clingleid checks below, which read from it.
		settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer is inflated and attached before any adapter is set; on older platform
		// versions addFooterView has to come before setAdapter. It stays visible as the
		// endless-loading row until the end of the feed is reached.
		footerView = inflater
				.inflate(R.layout.endlessloading, null, false);
		getListView().addFooterView(footerView);
		getListView().setOnScrollListener(this);
		
		// finish() only marks the activity to close and does not return, so the rest of onCreate
		// still runs in this case.
		if (settings.getBoolean("isLogOut", false) == true) {
			finish();
		}

		clingleid = settings.getString("clingleid", "-1");
		Loged_user_name = settings.getString("clinglefirstname", "Cling");

		// -1 is the default when no id is stored, which sends the user to the login screen with
		// CLEAR_TOP and closes this one. parseInt throws on a stored value that is not a whole
		// number.
		if (Integer.parseInt(clingleid) == -1) {


			Intent in = new Intent(ActivityNews.this,
					NewLogin.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
		}

		// The helper flow shows two hints that hide themselves when tapped, plus the no-check-in
		// panel, instead of the feed, and it does not fetch any news.
		if(getIntent().getBooleanExtra("fromhelper", false)){
			((TextView)findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt1)).setText(Html.fromHtml("Tap here to <b> find and add friends!<b/>"));
			((TextView)findViewById(R.id.txt2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt2)).setText(Html.fromHtml("Start your <b>check-in journey here!<b/>"));
			findViewById(R.id.nocheckin).setVisibility(View.VISIBLE);
			
			findViewById(R.id.txt1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.txt1)).setVisibility(View.GONE);
				}
			});
			
			findViewById(R.id.txt2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.txt2)).setVisibility(View.GONE);
				}
			});
			
			((TextView)findViewById(R.id.when)).setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.nocheckin).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);

			// Dialog 0 is the no-connection alert built in onCreateDialog; its OK button closes
			// this screen.
			if (!Utils.isDataConnected(ActivityNews.this)) {
				showDialog(0);
			} else {

				PushPreferences prefs = PushManager.shared().getPreferences();

				textWhen=(TextView)findViewById(R.id.when);

				String appId = prefs.getPushId();

				// The push id is sent only when the push library has one and it is non-empty. Both
				// posts run in the background and their replies are ignored.
				if (appId != null) {
					if (appId.length() != 0) {

						// Bind APPID to user table
						registerAPPId = new RegisterAPPId()
								.execute("https://appserver.example/lanvovo/api/v2.5/users/updateAPIDs.php",
										getDeviceId_2(), clingleid, appId);
						// A stored username or password that is missing defaults to "-1" and is
						// sent as it is.
						String username = settings.getString("clingleusername",
								"-1");
						String pass = settings.getString("clinglepassword", "-1");
						loginAPPId = new LoginAPPId().execute(
								"https://appserver.example/lanvovo/api/v2.5/users/login.php",
								getDeviceId_2(), username, pass,
								appId);
					}
				}
				// First page load. The arguments are URL, device id, user id, page and limit,
				// matching the params indices read in doInBackground.
				getRecentActivity = new GetAllActivityNewssTask()
				.execute("http://appserver.example/lanvovo/api/v2.5/checkin/getUserNews.php",
						 getDeviceId_2(), clingleid,
						String.valueOf(page), String.valueOf(LIST_LIMIT));
			}
		}
		
		// The unread count is reset to 0 and the badge hidden before the connection check, so the
		// badge is cleared even when offline.
		findViewById(R.id.noti_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("noti_count", 0);
						edit.commit();
						findViewById(R.id.noti_icon).setVisibility(View.GONE);
						if (!Utils.isDataConnected(ActivityNews.this)) {
						showDialog(0);
					 } else {
						Intent i = new Intent(ActivityNews.this,
								Notifications.class);
						startActivity(i);
					}
					}
				});
		

		// Loads every friend's last check-in and, when there are any, opens the nearby-friends
		// screen with them.
		findViewById(R.id.lastcheckin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (!Utils.isDataConnected(ActivityNews.this)) {
							showDialog(0);
						} else {

							getlastcheckinfriends = new GetAllFriendListLastCheckinTask()
									.execute("http://appserver.example/lanvovo/api/v2.5/users/getAllFriendsLastCheckins.php",
											getDeviceId_2(), clingleid);

						}

					}
				});
		
		// Unlike the badge button, this resets the unread count only when a connection is
		// available.
		findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(ActivityNews.this)) {
					showDialog(0);
				} else {
					SharedPreferences.Editor edit = settings.edit();
					edit.putInt("noti_count", 0);
					edit.commit();
					findViewById(R.id.noti_icon).setVisibility(View.GONE);
					Intent i = new Intent(ActivityNews.this,
							Notifications.class);
					startActivity(i);
				}
			}
		});
		
		findViewById(R.id.add_friends).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityNews.this,
						Friendslistland.class);
				startActivity(i);
			}
		});

		((Button)findViewById(R.id.bottomactivity)).setTextColor(Color.WHITE);
		// Marks the activity tab as the current one by drawing it in white with its active icon.
		Drawable myIcon = getResources().getDrawable(R.drawable.a_active);
		((Button) findViewById(R.id.bottomactivity)).setCompoundDrawablesWithIntrinsicBounds(null, myIcon,null, null);
		
		findViewById(R.id.bottomcheckin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check-in tab opens the nearby venue list in check-in search mode and passes
				// on this screen's fromhelper extra unchanged.
				Intent i = new Intent(ActivityNews.this,NearbyVenuList.class);
				i.putExtra("from", "checkin");
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				i.putExtra("fromcheckinsearchonly", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
		findViewById(R.id.bottomclings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ActivityNews.this, Leave_Lanvovo.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivity(i);
			}
		});
		
		findViewById(R.id.bottomme).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(ActivityNews.this)) {
					showDialog(0);
				} else {
					Intent i = new Intent(ActivityNews.this, MyProfile.class);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
				}
			}
		});
		
		findViewById(R.id.bottomexplorer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(ActivityNews.this)) {
					showDialog(0);

				} else {
					Intent i = new Intent(ActivityNews.this, Categorylist.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single Refresh item whose id is REFRESH_LIST.
		MenuItem item = menu.add(0, REFRESH_LIST, 0, "Refresh");
		item.setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case REFRESH_LIST:

			// Resets paging before the reload: page goes back to 1, noMoreList is cleared so a
			// non-empty result is shown, and stopOverLoading is zeroed so scroll gestures can
			// again arm loading.
			page = 1;
			noMoreList = false;
			stopOverLoading = 0;
			if (!Utils.isDataConnected(ActivityNews.this)) {
				showDialog(0);
			} else {
				getRecentActivityFrommPullToRefresh = new GetAllActivityNewssForPullToRefreshTask()
						.execute("http://appserver.example/lanvovo/api/v2.5/checkin/getUserNews.php",
								 getDeviceId_2(), clingleid,
								String.valueOf(page), String.valueOf(LIST_LIMIT));
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns the telephony device id, which each request in this screen sends as DeviceId;
	 * calling getDeviceId needs the phone-state permission.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String device_id = tm.getDeviceId();

		return device_id;

	}

	/**
	 * Builds a new adapter over the given list and keeps a reference to that very list, which is
	 * why firiendList is later changed in place. With LIST_LIMIT 10, a first page of 7 rows
	 * removes the footer at once because no further page is expected, while 10 rows keep it for
	 * endless loading.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {

		adap = new MyAdapter(ActivityNews.this, elements);
		getListView().setAdapter(adap);
		if(elements.size()<LIST_LIMIT) {
			getListView().removeFooterView(footerView);
		}

	}

	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Each return to the screen disarms loading and zeroes stopOverLoading, so the next page
		// fetch starts from a scroll gesture and not from a layout pass.
		loading = true;
		stopOverLoading = 0;

		// Updating the unread count manually
		int count = settings.getInt("noti_count", 0);
		if (count > 0) {

			((Button) findViewById(R.id.noti_icon))
					.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.noti_icon))
					.setText(String.valueOf(count));
		} else {
			((Button) findViewById(R.id.noti_icon))
					.setVisibility(View.GONE);
		}

		// A new receiver is made here because onPause unregisters the previous one.
		receiver = new NotificationReceiver();

		// Notifications are handled on mnHandler
		IntentFilter mIntentFilter;

		mIntentFilter = new IntentFilter("com.lanvovo.notificationRecived");
		// Passing mnHandler as the scheduler makes onReceive run on that handler's thread.
		registerReceiver(receiver, mIntentFilter, null, mnHandler);

	}

	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(receiver);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
		// The logged-out receiver is registered in onCreate and stays registered until here.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
		// Detaching the scroll listener keeps onScroll from starting a LoadMoreList after the
		// screen is gone.
		getListView().setOnScrollListener(null);

		if (mBitmap != null)
			mBitmap.recycle();

		// cancel(true) interrupts the worker thread, and a cancelled AsyncTask skips
		// onPostExecute, so no dialog or view update reaches the destroyed screen.
		if (getRecentActivity != null
				&& getRecentActivity.getStatus() == AsyncTask.Status.RUNNING) {

			getRecentActivity.cancel(true);
		}

		if (getMoreRecentActivity != null
				&& getMoreRecentActivity.getStatus() == AsyncTask.Status.RUNNING) {

			getMoreRecentActivity.cancel(true);
		}

		if (getlastcheckinfriends != null
				&& getlastcheckinfriends.getStatus() == AsyncTask.Status.RUNNING) {

			getlastcheckinfriends.cancel(true);
		}

		if (firiendList != null)
			firiendList.clear();
		if (firiendNearByList != null)
			firiendNearByList.clear();
		if (getbits != null)
			getbits.clear();
		if (pd != null)
			pd.dismiss();

		if (image_loader != null) {
			image_loader.clearCache();
		}

		if (image_loader1 != null) {
			image_loader1.clearCache();
		}

		// Only a hint to the runtime to collect the lists and bitmaps released above.
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Connection");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Please be sure your device is connected to the Internet, then try again");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							finish();

						}
					});
			result = builder.create();
			break;

		}
		return result;
	}

	/**
	 * Reads the AWS access and secret keys from the AwsCredentials.properties asset on a worker
	 * thread, so the asset read stays off the UI thread.
	 */
	private void startGetCredentials() {

		// Create a Handler Thread, so that the UI thread can still process
		// actions.
		Thread t = new Thread() {

			public void run() {
				try {

					Properties properties = new Properties();
					AssetManager am = ActivityNews.this.getResources()
							.getAssets();
					InputStream is = am.open("AwsCredentials.properties");
					properties.load(is);
					String s1 = properties.getProperty("accessKey");
					String s2 = properties.getProperty("secretKey");

					// A key that is absent, empty or still CHANGEME counts as missing, and
					// updateUi then closes the screen.
					if (s1 == null || s1.equals("") || s1.equals("CHANGEME")
							|| s2 == null || s2.equals("")
							|| s2.equals("CHANGEME")) {
						credentials_found = false;

					} else {

						// On success the credentials go into the static field and are also handed
						// to a DataHolder.
						credentials = new BasicAWSCredentials(
								properties.getProperty("accessKey"),
								properties.getProperty("secretKey"));

						DataHolder dh = new DataHolder();
						dh.setBasicCredientails(credentials);

						credentials_found = true;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					credentials_found = false;

				}
				mHandler.post(postResults);
			}
		};
		t.start();
	}

	private final Runnable postResults = new Runnable() {
		public void run() {
			updateUi();
		}
	};

	/**
	 * Closes the screen with a short "Error" toast when no usable credentials were found;
	 * otherwise it does nothing.
	 */
	protected void updateUi() {

		if (credentials_found == false) {
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT)
					.show();

			finish();
		}

	}

	/**
	 * After the default back handling, opens the login screen with CLEAR_TOP and finishThis set,
	 * and then finishes this activity too.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(ActivityNews.this,NewLogin.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("finishThis", true);
		startActivity(i);
		finish();
	}

	/**
	 * Fetches every friend's last check-in for the nearby-friends screen. The params are URL,
	 * device id and user id; the results go into firiendNearByList, and onPostExecute decides
	 * between opening the screen and showing a toast.
	 */
	private class GetAllFriendListLastCheckinTask extends
	AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, friends_obj, item_obj, lastcheckin_obj;
		JSONArray item_array, lastcheckin_array;

		@Override
		protected void onPreExecute() {

			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(ActivityNews.this);
			// Clears the results of an earlier tap so that repeated taps do not pile up entries.
			firiendNearByList.clear();
			pd.setMessage("Loading Friends Nearby ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res =pdata.postData(params[0]);
				// A null body from the post helper counts as failure; onPostExecute then only
				// dismisses the dialog.
				if(res == null) return false;

				obj = new JSONObject(res);

				root_obj = obj.getJSONObject("response");

				String servertime = obj.getString("server_current_time");

				friends_obj = root_obj.getJSONObject("friends");

				// getJSONObject and getJSONArray throw when a key is missing, so a response
				// without friends.item, or any friend without a lastCheckin object or one of the
				// fields read below, fails the whole task through the catch.
				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						lastcheckin_obj = item_array.getJSONObject(i)
								.getJSONObject("lastCheckin");

						map.put("Name", item_array.getJSONObject(i).getString(
								"name"));
						map.put("id", item_array.getJSONObject(i).getString(
								"id"));
						map.put("ProfilePicture", item_array.getJSONObject(i)
								.getString("picture"));
						map.put("placename", lastcheckin_obj
								.getString("PlaceName"));
						// Stores a time relative to the server's current time rather than the raw
						// DateTime.
						map.put(
								"time",
								Utils.timecalculation(servertime, lastcheckin_obj
										.getString("DateTime")));
						map.put("Category", lastcheckin_obj
								.getString("Category"));
						map.put("PlaceId", lastcheckin_obj
								.getString("PlaceId"));

						firiendNearByList.add(map);
						// A new map is made for each friend; reusing one map would make every list
						// entry the same object holding the last friend's values.
						map = new HashMap<String, String>();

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

			if (pd != null)
				pd.dismiss();
			// On failure nothing is shown beyond dismissing the dialog.
			if (res) {
				if (firiendNearByList.size() != 0) {
					Intent i = new Intent(ActivityNews.this,
							DisplayNearByFriendsList.class);
					// The list travels as an intent extra; ArrayList and HashMap are Serializable,
					// so the new screen receives it as serialized data.
					i.putExtra("mylist", firiendNearByList);

					startActivity(i);
				} else
					Toast.makeText(getApplicationContext(),
							"You have no friends", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Loads the first page of the feed. The params are URL, device id, user id, page and limit. On
	 * success it fills firiendList and the top check-in fields, and onPostExecute then hands the
	 * list to loadList or shows the empty-feed panel or an error toast.
	 */
	private class GetAllActivityNewssTask extends
			AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, checkins_obj, latstcheckins_obj;
		JSONArray item_array;
		

		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(ActivityNews.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			

			// firiendList is replaced by a new empty list here, so listSize_old is 0 and
			// noMoreList below means the first page came back empty. For example, 0 items gives 0
			// == 0, so no list is loaded; 10 items gives 10 and loadList runs.
			firiendList = new ArrayList<HashMap<String, String>>();
			int listSize_old = firiendList.size();

			try {

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("Page");
				values.add(params[3]);

				keys.add("Limit");
				values.add(params[4]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res =pdata.postData(params[0]);
				if(res == null) return false;

				obj = new JSONObject(res);

				serverdate = obj.getString("server_current_time").toString();

				root_obj = obj.getJSONObject("response");

				// A response without a checkins object is not treated as an error: noCheckins
				// makes onPostExecute show the empty-feed panel instead of a toast.
				if(!root_obj.has("checkins"))
				{
					noCheckins = true;
					return false;
				}
				else noCheckins = false;
								
				checkins_obj = root_obj.getJSONObject("checkins");

				// Get only last checkin
				if (checkins_obj.optJSONObject("lastcheckin") != null) {
					latstcheckins_obj = checkins_obj
							.getJSONObject("lastcheckin");

					top_Category = latstcheckins_obj.getString("Category");
					top_name = latstcheckins_obj.getString("UserName");
					top_placeId = latstcheckins_obj.getString("PlaceId");
					top_checkId = latstcheckins_obj.getString("CheckInId");
					top_venu = latstcheckins_obj.getString("PlaceName");
					top_address = latstcheckins_obj.getString("Address");
					top_img = latstcheckins_obj.getString("ProfilePicture");
					// Downloads the profile picture synchronously on this background thread.
					discoverd_image = Image_download(top_img);
					top_commenttext = latstcheckins_obj.getString("CommentText");
					top_CreateDate = latstcheckins_obj.getString("CreateDate");
					top_type_flag = latstcheckins_obj.getString("TypeFlag");
					top_private_flag = latstcheckins_obj.getString("PrivateFlag");
					top_photo_count = latstcheckins_obj.getString("PhotoCount");
					top_comment_count = latstcheckins_obj.getString("CommentCount");

				} else {

					top_name = null;
					top_venu = null;
					top_private_flag = null;
				}
				// A missing item array makes getJSONArray throw, and the task then fails through
				// the catch below.
				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						type_flag = item_array.getJSONObject(i).getString(
								"TypeFlag");
						// Check-in rows carry their count in CommentCount and all other types in
						// ActivityCommentsCount. For example, a row with TypeFlag "checkin" reads
						// CommentCount, while a "badges" row reads ActivityCommentsCount.
						if(type_flag.equalsIgnoreCase("checkin") || type_flag.equalsIgnoreCase("user_checkin_place"))
						comment_count = item_array.getJSONObject(i).getString(
								"CommentCount");
						else comment_count = item_array.getJSONObject(i).getString(
								"ActivityCommentsCount");
						
						// Get the time here
						time = Utils.timecalculation(serverdate, item_array.getJSONObject(i)
								.getString("CreateDate"));

						// Each key below must be present in every item; one missing key throws and
						// fails the whole page, and loadList is then not called with the partly
						// filled list.
						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString(
								"UserName"));
						map.put("clingleid", item_array.getJSONObject(i)
								.getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i)
								.getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i)
								.getString("PlaceName"));
						map.put("img", item_array.getJSONObject(i).getString(
								"ProfilePicture"));
						map.put("vipStatus",item_array.getJSONObject(i).getString("VipStatus"));
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("Source",item_array.getJSONObject(i).getString("Source"));
						
						map.put("venuaddress", item_array.getJSONObject(i)
								.getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i)
								.getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i)
								.getString("CheckinPhoto"));
						map.put("CreateDate", item_array.getJSONObject(i)
								.getString("CreateDate"));
						map.put("Category", item_array.getJSONObject(i)
								.getString("Category"));
						map.put("time_val", time);
						map.put("place_id", item_array.getJSONObject(i)
								.getString("PlaceId"));
						map.put("CheckInId", item_array.getJSONObject(i)
								.getString("CheckInId"));
						map.put("photo_count", item_array.getJSONObject(i)
								.getString("PhotoCount"));
						
						map.put("FriendLanvovoId", item_array.getJSONObject(i)
								.getString("FriendLanvovoId"));
						map.put("FriendProfilePicture", item_array.getJSONObject(i)
								.getString("FriendProfilePicture"));
						
						
						map.put("comment_count", comment_count);
						map.put("type_flag", type_flag);

						firiendList.add(map);
						// Fresh map for the next item, for the same reason as in the
						// nearby-friends task.
						map = new HashMap<String, String>();
					}

				}
				int listSize_new = firiendList.size();
				// Zero new rows marks the end of the feed, and onPostExecute then skips loadList.
				if(listSize_old == listSize_new){
					noMoreList = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@SuppressWarnings("deprecation")
		private Bitmap Image_download(String url) {
			InputStream instream = null;
			String trimed_url = url.replace(" ", "%20");
			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();

				int IMAGE_MIN_HT = 70;
				int IMAGE_MIN_WD = 70;

				int scale = 1;
				if (bmOptions.outHeight > IMAGE_MIN_HT || bmOptions.outWidth > IMAGE_MIN_WD) {
					scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MIN_HT / (double) Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}

				// Decode bitmap with inSampleSize set
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bmOptions.inTempStorage = new byte[16384];

				HttpGet httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity reads the whole body into memory before decoding.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				instream = bufHttpEntity.getContent();
				// The previous top image is recycled before being replaced, so no other holder of
				// the old bitmap may draw it afterwards.
				if (discoverd_image != null) {
					discoverd_image.recycle();
				}
				discoverd_image = BitmapFactory.decodeStream(instream, null, bmOptions);
			} catch (IOException e) {
				e.printStackTrace();
			}

			
			// If the request fails before decoding, the earlier bitmap is returned unchanged.
			return discoverd_image;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			if (pd != null)
				pd.dismiss();
			// A successful, non-empty first page goes to loadList; an empty one leaves the list
			// without an adapter.
			if (res) {
				if (!noMoreList) {

					if (top_private_flag != null) {

						// top_temp is the top check-in's time relative to the server's current
						// time.
						top_temp = Utils.timecalculation(serverdate,
								top_CreateDate);

						if (top_private_flag.equalsIgnoreCase("N"))
							;
					}
					
					loadList(firiendList);
				}
			} else {

				// With no checkins object, the feed and its time label are hidden and the
				// no-check-in panel is shown.
				if (noCheckins) {
					((TextView)findViewById(R.id.when)).setVisibility(View.GONE);
					findViewById(R.id.nocheckin).setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
				} else
					Toast.makeText(getApplicationContext(),
							R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
							.show();
			}

		}
	}

	/**
	 * Fetches the next page requested by onScroll and appends it to firiendList. It shows no
	 * progress dialog, because the list footer serves as the loading indicator, and the loading
	 * value it sets decides whether another page may be requested.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		
		JSONObject obj, root_obj, checkins_obj;
		JSONArray item_array;
		/**
		 * Collects this page's rows off the UI thread; they are added to firiendList only in
		 * onPostExecute, on the main thread, because the adapter reads that list while drawing.
		 */
		ArrayList<HashMap<String, String>> locallist = new ArrayList<HashMap<String, String>>();
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Row count before this page, used only to detect an empty page.
			int listSize_old = firiendList.size();
			try {

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("Page");
				values.add(params[3]);

				keys.add("Limit");
				values.add(params[4]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res =pdata.postData(params[0]);
				if(res == null) return false;

				obj = new JSONObject(res);

				serverdate = obj.getString("server_current_time").toString();

				root_obj = obj.getJSONObject("response");

				if(!root_obj.has("checkins"))
				{
					noCheckins = true;
					return false;
				}
				else noCheckins = false;
								
				checkins_obj = root_obj.getJSONObject("checkins");

				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						type_flag = item_array.getJSONObject(i).getString(
								"TypeFlag");
						if(type_flag.equalsIgnoreCase("checkin") || type_flag.equalsIgnoreCase("user_checkin_place"))
						comment_count = item_array.getJSONObject(i).getString(
								"CommentCount");
						else comment_count = item_array.getJSONObject(i).getString(
								"ActivityCommentsCount");
						
						// Get the time here
						time = Utils.timecalculation(serverdate, item_array.getJSONObject(i)
								.getString("CreateDate"));

						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString(
								"UserName"));
						map.put("clingleid", item_array.getJSONObject(i)
								.getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i)
								.getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i)
								.getString("PlaceName"));
						map.put("img", item_array.getJSONObject(i).getString(
								"ProfilePicture"));
						map.put("vipStatus",item_array.getJSONObject(i).getString("VipStatus"));
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("Source",item_array.getJSONObject(i).getString("Source"));
						
						map.put("venuaddress", item_array.getJSONObject(i)
								.getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i)
								.getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i)
								.getString("CheckinPhoto"));
						map.put("CreateDate", item_array.getJSONObject(i)
								.getString("CreateDate"));
						
						map.put("time_val", time);
						map.put("Category", item_array.getJSONObject(i)
								.getString("Category"));
						map.put("place_id", item_array.getJSONObject(i)
								.getString("PlaceId"));
						map.put("CheckInId", item_array.getJSONObject(i)
								.getString("CheckInId"));
						map.put("photo_count", item_array.getJSONObject(i)
								.getString("PhotoCount"));
						
						map.put("FriendLanvovoId", item_array.getJSONObject(i)
								.getString("FriendLanvovoId"));
						map.put("FriendProfilePicture", item_array.getJSONObject(i)
								.getString("FriendProfilePicture"));
						
						map.put("comment_count", comment_count);
						map.put("type_flag", type_flag);

						locallist.add(map);
						map = new HashMap<String, String>();
					}

				}
				// For example, 20 rows shown and 0 returned gives 20 == 20, which sets noMoreList;
				// 20 shown and 10 returned gives 30, so paging continues.
				int listSize_new = listSize_old + locallist.size();
				if(listSize_old == listSize_new){
					noMoreList = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			
			if (res) {
				// At the end of the feed the footer is removed and loading stays true, so onScroll
				// asks for nothing more.
				if (noMoreList) {
					getListView().removeFooterView(footerView);
					loading = true;
				} else {
					// Appends in place so that the adapter, which holds this same list, sees the
					// new rows on notifyDataSetChanged; setting loading to false lets onScroll
					// fire again.
					firiendList.addAll(locallist);
					adap.notifyDataSetChanged();
					loading = false;
				}
			} else {
				// A missing checkins object on a later page is treated as the end of the feed.
				if (noCheckins) {
					getListView().removeFooterView(footerView);
					loading = true;
				} else {
					// Any other failure closes the whole screen after the toast.
					Toast.makeText(getApplicationContext(),
							R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			}
		}
	}
	
	/**
	 * Reloads page one for the Refresh menu item and replaces the list contents; when the reload
	 * returns nothing, the existing rows are kept and only the footer is removed.
	 */
	private class GetAllActivityNewssForPullToRefreshTask extends
	AsyncTask<String, Void, Boolean> {

		JSONObject obj, root_obj, checkins_obj, latstcheckins_obj;
		JSONArray item_array;
		ArrayList<HashMap<String, String>> locallist = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			// The same task object is run only once, so this clear matters only if onPreExecute
			// runs after rows were added; it leaves listSize_old at 0.
			locallist.clear();
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(ActivityNews.this);
			pd.setMessage("Refreshing ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Starts at 0, so noMoreList below means the reload brought no rows.
			int listSize_old = locallist.size();
			try {

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("Page");
				values.add(params[3]);

				keys.add("Limit");
				values.add(params[4]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res =pdata.postData(params[0]);
				if(res == null) return false;

				obj = new JSONObject(res);

				serverdate = obj.getString("server_current_time").toString();

				root_obj = obj.getJSONObject("response");

				if(!root_obj.has("checkins"))
				{
					noCheckins = true;
					return false;
				}
				else noCheckins = false;
								
				
				checkins_obj = root_obj.getJSONObject("checkins");

				// Same top check-in handling as the first-page task: a missing lastcheckin clears
				// the top fields without failing.
				if (checkins_obj.optJSONObject("lastcheckin") != null) {
				latstcheckins_obj = checkins_obj
						.getJSONObject("lastcheckin");

				top_Category = latstcheckins_obj.getString("Category");
				top_name = latstcheckins_obj.getString("UserName");
				top_placeId = latstcheckins_obj.getString("PlaceId");
				top_checkId = latstcheckins_obj.getString("CheckInId");
				top_venu = latstcheckins_obj.getString("PlaceName");
				top_address = latstcheckins_obj.getString("Address");
				top_img = latstcheckins_obj.getString("ProfilePicture");
				discoverd_image = Image_download(top_img);
				top_commenttext = latstcheckins_obj.getString("CommentText");
				top_CreateDate = latstcheckins_obj.getString("CreateDate");
				top_type_flag = latstcheckins_obj.getString("TypeFlag");
				top_private_flag = latstcheckins_obj.getString("PrivateFlag");
				top_photo_count = latstcheckins_obj.getString("PhotoCount");
				top_comment_count = latstcheckins_obj.getString("CommentCount");
				} else {

					top_name = null;
					top_venu = null;
					top_private_flag = null;
				}
				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						// These values pass through shared fields on the way into the map; only
						// the map copy is read later.
						name = item_array.getJSONObject(i).getString(
								"UserName");
						String temp_img = item_array.getJSONObject(i).getString(
								"ProfilePicture");
						photo_count = item_array.getJSONObject(i).getString(
								"PhotoCount");

						type_flag = item_array.getJSONObject(i).getString(
								"TypeFlag");
						if(type_flag.equalsIgnoreCase("checkin") || type_flag.equalsIgnoreCase("user_checkin_place"))
						comment_count = item_array.getJSONObject(i).getString(
								"CommentCount");
						else comment_count = item_array.getJSONObject(i).getString(
								"ActivityCommentsCount");

						vipStatus = item_array.getJSONObject(i).getString(
								"VipStatus");
						CheckInId = item_array.getJSONObject(i).getString(
								"CheckInId");
						CreateDate = item_array.getJSONObject(i).getString(
								"CreateDate");
						
						// Get the time here
						time = Utils.timecalculation(serverdate, CreateDate);

						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString(
								"UserName"));
						map.put("clingleid", item_array.getJSONObject(i)
								.getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i)
								.getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i)
								.getString("PlaceName"));
						map.put("img", temp_img);
						map.put("vipStatus", vipStatus);
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("Source",item_array.getJSONObject(i).getString("Source"));
						
						map.put("venuaddress", item_array.getJSONObject(i)
								.getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i)
								.getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i)
								.getString("CheckinPhoto"));
						map.put("CreateDate", CreateDate);
						map.put("Category", item_array.getJSONObject(i)
								.getString("Category"));
						map.put("time_val", time);
						map.put("place_id", item_array.getJSONObject(i)
								.getString("PlaceId"));
						map.put("CheckInId", CheckInId);
						map.put("photo_count", photo_count);
						map.put("comment_count", comment_count);
						
						map.put("FriendLanvovoId", item_array.getJSONObject(i)
								.getString("FriendLanvovoId"));
						map.put("FriendProfilePicture", item_array.getJSONObject(i)
								.getString("FriendProfilePicture"));
						map.put("type_flag", type_flag);

						// Rows stay in locallist until onPostExecute moves them into firiendList
						// on the main thread.
						locallist.add(map);
						map = new HashMap<String, String>();
					}

				}

				int listSize_new = locallist.size();
				if(listSize_old == listSize_new){
					noMoreList = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@SuppressWarnings("deprecation")
		private Bitmap Image_download(String url) {
			InputStream instream = null;
			String trimed_url = url.replace(" ", "%20");
			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();

				int IMAGE_MIN_HT = 70;
				int IMAGE_MIN_WD = 70;

				int scale = 1;
				if (bmOptions.outHeight > IMAGE_MIN_HT || bmOptions.outWidth > IMAGE_MIN_WD) {
					scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MIN_HT / (double) Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}

				// Decode bitmap with inSampleSize set
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bmOptions.inTempStorage = new byte[16384];

				HttpGet httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				instream = bufHttpEntity.getContent();
				if (discoverd_image != null) {
					discoverd_image.recycle();
				}
				discoverd_image = BitmapFactory.decodeStream(instream, null, bmOptions);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return discoverd_image;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			if (pd != null)
				pd.dismiss();
			if (res) {
				// A non-empty reload replaces firiendList's contents and then either refreshes the
				// adapter or builds it, if the first load never did.
				if(!noMoreList){
				if (top_private_flag != null) {

					top_temp = Utils.timecalculation(serverdate,
							top_CreateDate);

					if (top_private_flag.equalsIgnoreCase("N"))
						;
				}
				// Clearing and adding keeps the list object the adapter holds; assigning locallist
				// to firiendList instead would leave the adapter showing the old rows.
				firiendList.clear();
				for (int i = 0; i < locallist.size(); i++) {
					firiendList.add(locallist.get(i));
				}
				if (adap == null)
					loadList(firiendList);
				else
					adap.notifyDataSetChanged();
				}else
					getListView().removeFooterView(footerView);
			} else {
				// With no checkins object, the NoCheckins screen opens on top of this one.
				if (noCheckins) {
					startActivity(new Intent(ActivityNews.this, NoCheckins.class));
				} else
					Toast.makeText(getApplicationContext(),
							R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
							.show();
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Posts the device id, user id and push id so the server links the push id to this user; the
	 * reply and any error are ignored.
	 */
	private class RegisterAPPId extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("AApId");
				values.add(params[3]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				pdata.postData(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Posts the device id, stored username, password and push id to the login endpoint; like
	 * RegisterAPPId, it ignores the reply.
	 */
	private class LoginAPPId extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoUserId");
				values.add(params[2]);
				keys.add("Password");
				values.add(params[3]);
				keys.add("AApId");
				values.add(params[4]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				pdata.postData(params[0]);

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}
	}

	/**
	 * Row adapter over the feed maps; each map's type_flag chooses which extra image and buttons a
	 * row shows and where taps lead.
	 */
	private class MyAdapter extends BaseAdapter {

		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		/**
		 * Also replaces the activity's inflater and both image loaders and clears their caches, so
		 * each loadList starts with empty image caches.
		 */
		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(ActivityNews.this);
			image_loader1 = new ImageLoaderAsScr(ActivityNews.this);
			image_loader.clearCache(); 
			image_loader1.clearCache(); 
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
			// A row's id is its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a view is inflated and its children are looked up once, and the
			// holder stored in its tag is reused for later positions.
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.new_row_for_activity_news, null);
				holder = new ViewHolder();

				holder.profilepicture = (ImageView) convertView
						.findViewById(R.id.fr_profile_image);
				holder.friendprofilepicture = (ImageView) convertView
						.findViewById(R.id.fr_profile_image_friend);
				holder.Badgepicture = (ImageView) convertView
						.findViewById(R.id.badge_image);
				holder.vipImage = (ImageView) convertView.findViewById(R.id.vip_image);
				holder.commenttext = (TextView) convertView
						.findViewById(R.id.comment_txt);
				holder.fr_comments_bt = (Button) convertView
						.findViewById(R.id.fr_comments_bt);

				holder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each image view is tagged with the URL it should show before the loader is asked to
			// fill it; tapping the poster's picture opens that user's profile.
			holder.profilepicture.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"),
					ActivityNews.this, holder.profilepicture);
			holder.profilepicture.setOnClickListener(new OnImageProfileClickListener(position));

			final HashMap<String, String> map = elements.get(position);
			holder.time.setText((String) map.get("time_val"));
			holder.commenttext.setText((String) map.get("comment_text"));

			// Recycled views keep the previous row's visibility and listeners, so every optional
			// part is hidden and its listener removed before the type checks below turn on what
			// this row needs.
			holder.friendprofilepicture.setVisibility(View.GONE);
			holder.Badgepicture.setVisibility(View.GONE);
			holder.vipImage.setVisibility(View.GONE);
			holder.fr_comments_bt.setVisibility(View.GONE);
			holder.fr_comments_bt.setOnClickListener(null);
			holder.vipImage.setOnClickListener(null);

			// type_flag must be present in every map, because a null value throws here; matching
			// ignores case. A friend row shows the added friend's picture next to the poster's.
			if (elements.get(position).get("type_flag").equalsIgnoreCase("friend")) {

				holder.fr_comments_bt.setVisibility(View.GONE);
				holder.Badgepicture.setVisibility(View.GONE);
				holder.friendprofilepicture.setVisibility(View.VISIBLE);
				holder.vipImage.setVisibility(View.GONE);

				holder.friendprofilepicture.setTag(elements.get(position).get("FriendProfilePicture"));
				image_loader.DisplayImage(elements.get(position).get("FriendProfilePicture"),
						ActivityNews.this, holder.friendprofilepicture);
				holder.profilepicture.setOnClickListener(new OnImageProfileClickListener(position));
				holder.friendprofilepicture.setOnClickListener(new OnFriendProfileClickListener(position));

			}

			// A badges row shows the CheckinPhoto image as the badge and a comments button that
			// opens the comment screen.
			if (elements.get(position).get("type_flag").equalsIgnoreCase("badges")) {

				holder.friendprofilepicture.setVisibility(View.GONE);
				holder.Badgepicture.setVisibility(View.VISIBLE);
				holder.fr_comments_bt.setVisibility(View.VISIBLE);
				holder.vipImage.setVisibility(View.GONE);

				// A count other than 0 gets the filled icon, while 0 or a missing count gets the
				// unfilled one; for example "3" is filled and "0" unfilled. A count that is not a
				// number makes parseInt throw.
				if ((String) map.get("comment_count") != null) {
					if (Integer.parseInt((String) map.get("comment_count")) != 0)
						holder.fr_comments_bt
								.setBackgroundResource(R.drawable.comments_filled);
					else
						holder.fr_comments_bt
								.setBackgroundResource(R.drawable.comments_unfilled);
				} else
					holder.fr_comments_bt
							.setBackgroundResource(R.drawable.comments_unfilled);

				holder.fr_comments_bt.setText((String) map.get("comment_count"));

				holder.Badgepicture.setTag(elements.get(position).get("CheckinPhoto"));
				image_loader.DisplayImage(elements.get(position).get("CheckinPhoto"),
								ActivityNews.this, holder.Badgepicture);

				holder.fr_comments_bt.setOnClickListener(new OnCommentsClickListener(position, elements));

			}

			// A vip row shows the vip image, which opens the venue, and a comments button that
			// works like the badge one.
			if (elements.get(position).get("type_flag").equalsIgnoreCase("vip")) {

				holder.friendprofilepicture.setVisibility(View.GONE);
				holder.Badgepicture.setVisibility(View.GONE);
				holder.vipImage.setVisibility(View.VISIBLE);
				holder.fr_comments_bt.setVisibility(View.VISIBLE);
				
				if ((String) map.get("comment_count") != null) {
					if (Integer.parseInt((String) map.get("comment_count")) != 0)
						holder.fr_comments_bt
								.setBackgroundResource(R.drawable.comments_filled);
					else
						holder.fr_comments_bt
								.setBackgroundResource(R.drawable.comments_unfilled);
				} else
					holder.fr_comments_bt
							.setBackgroundResource(R.drawable.comments_unfilled);

				holder.fr_comments_bt.setText((String) map.get("comment_count"));
				
				holder.fr_comments_bt.setOnClickListener(new OnCommentsClickListener(position, elements));

				holder.vipImage.setOnClickListener(new OnnewVenuClickListener(position,elements));
			}

			// The whole row dispatches by type_flag in OnnewVenuClickListener.
			convertView.setOnClickListener(new OnnewVenuClickListener(position,elements));

			return convertView;
		}

		/**
		 * Caches a row's child views so getView does not have to look them up again.
		 */
		class ViewHolder {

			TextView commenttext, time;
			ImageView profilepicture, Badgepicture,friendprofilepicture, vipImage;
			Button fr_comments_bt;

		}

		/**
		 * Routes a row tap by type_flag: badges go to the badge details with BadgeId and the row's
		 * user, friend rows to that user's profile, and vip rows to the venue details for the
		 * row's place. Other types do nothing. The list argument is not stored; the adapter's own
		 * elements is read at click time using the saved position.
		 */
		private class OnnewVenuClickListener implements View.OnClickListener {
			private int mPosition;

			public OnnewVenuClickListener(int position, ArrayList<HashMap<String, String>> elements) {
				mPosition = position;
			}

			@Override
			public void onClick(View v) {

				if (elements.get(mPosition).get("type_flag").equalsIgnoreCase("badges")) {

					Intent i = new Intent(ActivityNews.this,DisplayBadgeDetails.class);
					i.putExtra("badgeId",elements.get(mPosition).get("BadgeId"));
					i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
					startActivity(i);
				}

				if (elements.get(mPosition).get("type_flag").equalsIgnoreCase("friend")) {

					Intent i = new Intent(ActivityNews.this,MyProfile.class);
					i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
					startActivity(i);
					
				}
				if (elements.get(mPosition).get("type_flag").equalsIgnoreCase("vip")) {

					
					Intent i = new Intent(ActivityNews.this,Venudetails.class);
					// clingleid here is the activity's field, the logged-in user, not the user who
					// posted the row.
					i.putExtra("LanvovoId", clingleid);
					i.putExtra("Category",elements.get(mPosition).get("Category"));
					i.putExtra("Id",elements.get(mPosition).get("place_id"));
					startActivity(i);
				}
				
				
			}
		}

		/**
		 * Opens the profile of the row's user, the same as a tap on the poster's picture.
		 */
		private class OnVenuClickListener implements View.OnClickListener {
			private int mPosition;

			public OnVenuClickListener(int position, ArrayList<HashMap<String, String>> elements) {
				mPosition = position;
			}

			@Override
			public void onClick(View v) {

				Intent i = new Intent(ActivityNews.this,MyProfile.class);
				i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
				startActivity(i);
			}
		}

		/**
		 * Opens the comment screen for the row, passing its ids and display fields as extras and
		 * the whole map through a DataHolder; afterwards it finishes this screen.
		 */
		private class OnCommentsClickListener implements View.OnClickListener {
			private int mPosition;

			OnCommentsClickListener(int position, ArrayList<HashMap<String, String>> newlist) {

				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(ActivityNews.this, Common_comments_friends.class);
				i.putExtra("checkinId", elements.get(mPosition).get("CheckInId"));
				i.putExtra("placeId", elements.get(mPosition).get("place_id"));
				i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
				i.putExtra("typeflag",elements.get(mPosition).get("type_flag"));

				DataHolder dh = new DataHolder();

				dh.setHashMapOfStrings(elements.get(mPosition));

				i.putExtra("comment_count", elements.get(mPosition).get("comment_count"));
				i.putExtra("profile_name", elements.get(mPosition).get("name"));

				i.putExtra("placename", elements.get(mPosition).get("venuname"));
				i.putExtra("address", elements.get(mPosition).get("venuaddress"));
				// top_createddate carries the already formatted relative time, not the raw
				// CreateDate.
				i.putExtra("top_createddate",elements.get(mPosition).get("time_val"));
				
				i.putExtra("profile_image_url", elements.get(mPosition).get("img"));
				i.putExtra("message",elements.get(mPosition).get("comment_text"));
				
				startActivity(i);
				finish();
			}
		}

		/**
		 * Opens the profile of the user who posted the row, using the row's clingleid.
		 */
		private class OnImageProfileClickListener implements View.OnClickListener 
		{
			private int mPosition;

			OnImageProfileClickListener(int position) 
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(ActivityNews.this, MyProfile.class);
				i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
				startActivity(i);
			}
		}
		
		/**
		 * Opens the profile of the friend shown in a friend row, using FriendLanvovoId instead of
		 * the poster's id.
		 */
		private class OnFriendProfileClickListener implements View.OnClickListener 
		{
			private int mPosition;

			OnFriendProfileClickListener(int position) 
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(ActivityNews.this, MyProfile.class);
				i.putExtra("new_clings_id", elements.get(mPosition).get("FriendLanvovoId"));
				startActivity(i);
			}
		}

		/**
		 * Opens the leave screen filled in with the row's place category, name, source and id.
		 */
		private class OnLeaveLanvovoClickListener implements
				View.OnClickListener {
			private int mPosition;

			OnLeaveLanvovoClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(ActivityNews.this,Leave_Clinglewithouttap.class);
				i.putExtra("category", elements.get(mPosition).get("Category"));
				i.putExtra("placename", elements.get(mPosition).get("venuname"));
				i.putExtra("source",elements.get(mPosition).get("Source"));
				i.putExtra("placeid", elements.get(mPosition).get("place_id"));
				startActivity(i);
			}
		}

		/**
		 * Opens the badge details for badges rows only; any other type_flag is ignored.
		 */
		private class OnBadgeClickListener implements View.OnClickListener {
			private int mPosition;

			OnBadgeClickListener(int position, ArrayList<HashMap<String, String>> newlist) {

				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				
				if (elements.get(mPosition).get("type_flag").equalsIgnoreCase("badges")) {

					Intent i = new Intent(ActivityNews.this,DisplayBadgeDetails.class);
					i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
					i.putExtra("placeId", elements.get(mPosition).get("place_id"));
					i.putExtra("badgeId",elements.get(mPosition).get("BadgeId"));
					startActivity(i);
				}

			}
		}

	}

	/**
	 * Requests the next page when loading is false and the end of the list is within
	 * visibleThreshold rows of the visible window. For example, with 10 rows, 5 visible and the
	 * first visible at 4, 10 - 5 = 5 and 4 + 1 = 5, so page goes from 1 to 2 and LoadMoreList
	 * starts.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (!this.loading
				&& totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {

			// page and stopOverLoading go up even when offline; the offline dialog then closes the
			// screen.
			page++;
			stopOverLoading ++;
			
			if (!Utils.isDataConnected(ActivityNews.this)) {
				showDialog(0);
			} else {
				getMoreRecentActivity = new LoadMoreList()
				.execute("http://appserver.example/lanvovo/api/v2.5/checkin/getUserNews.php",
						 getDeviceId_2(), clingleid,
						String.valueOf(page), String.valueOf(LIST_LIMIT));
			}
			// Setting loading to true at once keeps further onScroll calls from starting a second
			// request while this one runs; LoadMoreList sets it back to false when a page arrives.
			this.loading = true;
		}

	}
	
	
	/**
	 * Starts true so that layout passes, which also call onScroll, do not fetch page 2 before the
	 * user touches the list.
	 */
	private boolean loading = true;
	/**
	 * How many rows before the end the next page is requested; 1 means when the last row is about
	 * to come into view.
	 */
	private int visibleThreshold = 1;
	/**
	 * Counts pages requested since the last reset in onResume or Refresh. While it is non-zero,
	 * onScrollStateChanged leaves loading alone, so only LoadMoreList's result allows another
	 * request.
	 */
	private int stopOverLoading = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first extra page: an idle list disarms loading and any scroll or fling arms
		// it, so paging begins only from a real gesture.
		if(stopOverLoading == 0){
			switch (scrollState) {
			case SCROLL_STATE_IDLE:

				this.loading = true;
				break;

			default:

				this.loading = false;

				break;
			}
		}			
	}

	/**
	 * Receives the notification broadcast while the screen is resumed and hands it to mnHandler.
	 */
	public class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only forwards the event; the handler reads the count itself from preferences.
			mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));
		}
	}

}
