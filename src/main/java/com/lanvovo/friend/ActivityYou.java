/*
 * Shows the signed-in user's activity feed of check-ins, photos, tips and badges as a paged list
 * built from JSON returned by a server endpoint. onCreate checks the login state in shared
 * preferences, sends the push ID to the server in the background and starts
 * GetAllActivityYousTask. That task parses each item into a HashMap of strings in firiendList,
 * which MyAdapter binds row by row. Scrolling near the end runs LoadMoreList for the next page,
 * and the Refresh menu item reloads page 1 through GetAllActivityYousForPullToRefreshTask. The
 * fields loading, stopOverLoading, page, noMoreList and noCheckins are shared by these tasks and
 * the scroll callbacks to decide when another page may be requested. Row taps open profiles,
 * venues, comments or badges, stream audio through MediaPlayer, or download a video to external
 * storage and hand it to a viewer.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so onScrollStateChanged and onScroll below
 * decide when LoadMoreList runs.
 */
public class ActivityYou extends ListActivity implements OnScrollListener{
	/**
	 * Rows shown by the adapter, one map per feed item, with keys such as name, img, type_flag,
	 * CheckinPhoto, CheckinVideo, Audio, comment_count and time_val. GetAllActivityYousTask
	 * assigns a new list here on its worker thread before any adapter exists. Refresh clears and
	 * refills this same object, and LoadMoreList appends to it, so an adapter built on it sees
	 * both changes after notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String,String>>();
	/**
	 * Friend rows built by GetAllFriendListLastCheckinTask and passed whole as the "mylist" extra.
	 */
	ArrayList<HashMap<String, String>> firiendNearByList = new ArrayList<HashMap<String,String>>();
	/**
	 * Single progress dialog shared by every task; each onPreExecute dismisses the current one
	 * before creating its own, so a newer task's dialog replaces an older one.
	 */
	private ProgressDialog pd;
	SharedPreferences settings;
	TextView textWhen;
	/**
	 * Scratch values written by the parsing loops on worker threads. The top_* fields hold the
	 * response's lastcheckin object. serverdate holds the server's current time, against which
	 * each CreateDate is turned into relative text.
	 */
	String name, comment_text, place_id, CreateDate, img, venu_name, venu_address,
	time, top_name, top_Category,
	top_checkId, top_placeId, top_venu, top_address,
	top_img, top_commenttext, top_photo_count, top_comment_count,
	top_temp, serverdate, clingleid, top_CreateDate, type_flag,
	top_type_flag,  email,Loged_user_name,
	Category, top_private_flag, check_id, CheckinPhoto,
	CheckInId,photo_count,comment_count,id,city,audio_file_commands,activty_comment_count,comment_message;

	/**
	 * Recreated and registered in every onResume and unregistered in onPause, so it exists only
	 * while the screen is in the foreground.
	 */
	protected static NotificationReceiver receiver;
	/**
	 * Built in the instance initializer below; NotificationReceiver sends SWITCH_TAB to it to
	 * refresh the badge.
	 */
	protected Handler mnHandler;
	Bitmap mBitmap = null;
	int postionToday;
	int postionYesterday;
	int postionOlder;
	static boolean showtoday = false;
	static boolean showyesterday = false;
	static boolean showolder = false;
	/**
	 * Read from the "is3GP" preference; when true, an item's Video3gp URL is preferred over
	 * Mp4Video if it is longer than 2 characters.
	 */
	boolean is3GPSupport = false;
	double dday;
	long mminute, hhour;
	int finalday;
	/**
	 * These three sets record every player, seek bar and play button that an audio listener has
	 * started, so callALLStop can release and reset all of them before a new clip plays or in
	 * onPause.
	 */
	HashSet<MediaPlayer> mpset = new HashSet<MediaPlayer>();
	HashSet<SeekBar> seekset = new HashSet<SeekBar>();
	HashSet<ImageButton> btset = new HashSet<ImageButton>();
	/**
	 * Most recently created player; the progress updater and callStop of every audio listener act
	 * on this shared field, not on a player of their own.
	 */
	MediaPlayer childMediaplayer;
	public static final String BUCKET_NAME = "example-bucket";
	/**
	 * Filled by startGetCredentials when the bundled properties file holds both keys, and handed
	 * to DataHolder.
	 */
	public static BasicAWSCredentials credentials = null;
	private boolean credentials_found;
	Handler mHandler;
	MyAdapter adap;
	/**
	 * Kept so onDestroy can cancel a running download.
	 */
	AsyncTask<String, Void, File> downloadvideotask ;
	ArrayList<Bitmap> getbits = new ArrayList<Bitmap>();
	String vipStatus;
	HashMap<String, WeakReference<Bitmap>> bits;
	/**
	 * Gate for onScroll: a new page is requested only while this is false. onScrollStateChanged
	 * sets it false while the user is scrolling and true when the list is idle; a page request
	 * sets it true again until LoadMoreList finishes.
	 */
	private boolean loading = true;
	/**
	 * Rows from the end of the list at which onScroll asks for the next page.
	 */
	private int visibleThreshold=1 ;
	/**
	 * Message code used to refresh the notification badge on mnHandler.
	 */
	public static final int SWITCH_TAB = 2545;
	/**
	 * Menu item id of the Refresh entry.
	 */
	static final int REFRESH_LIST =255;
	AsyncTask<String, Void, Void> registerAPPId,loginAPPId;
	String list_temp;
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	final SimpleDateFormat updatedtimeformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

	/**
	 * Count of page requests since the last reset. While it is nonzero, onScrollStateChanged stops
	 * touching loading, so after the first request only LoadMoreList.onPostExecute can reopen
	 * paging. onResume and Refresh set it back to 0.
	 */
	private int stopOverLoading;
	LayoutInflater mInflater;
	/**
	 * Page size sent as Limit; loadList compares the first page's size to the literal 10.
	 */
	final int LIST_LIMIT=10;
	AsyncTask<String, Void, Boolean> getlastcheckinfriends,getRecentActivity,getMoreRecentActivity,getRecentActivityFrommPullToRefresh;
	/**
	 * 1-based page number sent as Page. onScroll increments it before each request and Refresh
	 * resets it to 1.
	 */
	int page=1;
	/**
	 * Profile picture of the lastcheckin entry; each Image_download recycles the previous bitmap
	 * before decoding a new one.
	 */
	Bitmap discoverd_image;
	/**
	 * Only reacts before the first page request: for example, after a reset a fling sets loading
	 * false, so onScroll can fire, and coming to rest sets it true. Once onScroll has raised
	 * stopOverLoading to 1, state changes are ignored.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(stopOverLoading==0)
		{
			if (scrollState ==SCROLL_STATE_IDLE ) {
				loading=true;
			}
			else
			{
				loading=false;
			}
		}
	}
	
	/**
	 * Posted to mHandler by startGetCredentials's worker thread once the credentials lookup ends,
	 * so updateUi runs on that handler's thread rather than the worker.
	 */
	private final Runnable postResults=new Runnable()
	{
		public void run()
		{
				updateUi();
		}
	};

	
	
	/**
	 * "Loading" row appended below the list; it is removed once there are no more pages or the
	 * first page has fewer than 10 rows.
	 */
	View footerView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newfriends_topnews);
		// This receiver lives from here until onDestroy, unlike the notification receiver, which
		// is tied to onResume and onPause.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer is added before any adapter is set; older ListView versions accept
		// addFooterView only before setAdapter.
		footerView = inflater.inflate(R.layout.endlessloading, null, false);
		getListView().addFooterView(footerView);
		getListView().setOnScrollListener(this);

		// A true "isLogOut" flag closes the screen at once.
		if(settings.getBoolean("isLogOut", false))
		{
			finish();
		}
		// A missing id defaults to "-1", which sends the user to the login screen below;
		// Integer.parseInt throws NumberFormatException if the stored value is not numeric.
		clingleid = settings.getString("clingleid", "-1");
		is3GPSupport = settings.getBoolean("is3GP", false);
		Loged_user_name = settings.getString("clinglefirstname", "Cling");

		if(Integer.parseInt(clingleid) == -1)
		{
			Intent i = new Intent(this,NewLogin.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		// With the "fromhelper" extra the screen shows two hint texts instead of the feed, hides
		// the list and makes no feed request. Each hint hides itself when tapped.
		if(getIntent().getBooleanExtra("fromhelper", false))
		{
			((TextView)findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt1)).setText(Html.fromHtml("Tap here to <b> find and add friends!<b/>"));
			((TextView)findViewById(R.id.txt2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt2)).setText(Html.fromHtml("Start your <b>check-in journey here!<b/>"));
			findViewById(R.id.nocheckin).setVisibility(View.VISIBLE);
			findViewById(R.id.txt1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.txt1)).setVisibility(View.GONE);
					
				}
			});
			
			findViewById(R.id.txt2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.txt2)).setVisibility(View.GONE);
					
				}
			});
			
			((TextView)findViewById(R.id.when)).setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.nocheckin).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			
			// Dialog 0 is the no-connection alert, whose OK button closes this activity.
			if(!Utils.isDataConnected(this))
			{
				showDialog(0);
			}
			else
			{
				// The push ID comes from the push library's preferences; both server updates run
				// only when it is non-empty, and their responses are ignored.
				PushPreferences prefs = PushManager.shared().getPreferences();
				textWhen = ((TextView)findViewById(R.id.when));

				String appId = prefs.getPushId();
				if(appId != null && appId.length() != 0)
				{
					registerAPPId = new RegisterAPPId().execute(
							new String[] { "https://social.example/app/api/v2.5/users/updateAPIDs.php", getDeviceId_2(), clingleid, appId });
					
					// Stored sign-in values, each defaulting to "-1" when absent.
					String username = settings.getString("clingleusername", "-1");
					String pass = settings.getString("clinglepassword", "-1");
					loginAPPId = new LoginAPPId().execute( new String[] { "https://social.example/app/api/v2.5/users/login.php", getDeviceId_2(), username, pass, appId });
				}

				// Arguments are URL, device id, user id, page and limit, in the order the task's
				// doInBackground reads params[0] to params[4].
				getRecentActivity = new GetAllActivityYousTask().execute( new String[] { "http://social.example/app/api/v2.5/checkin/getUserCheckinNews.php", getDeviceId_2(), clingleid ,String.valueOf(page),String.valueOf(LIST_LIMIT) });
			}
		}

		// The badge count is cleared and the icon hidden before the connection check, so it is
		// reset even when the alert is shown instead of the notifications screen.
		findViewById(R.id.noti_icon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("noti_count", 0);
				edit.commit();
				findViewById(R.id.noti_icon).setVisibility(View.GONE);

				if (!Utils.isDataConnected(ActivityYou.this)) {
					showDialog(0);
				}
				else
				{
					Intent i = new Intent(ActivityYou.this, Notifications.class);
					startActivity(i);
				}
			}
		});
		
		// Loads every friend's last check-in and opens the list screen when any are returned.
		findViewById(R.id.lastcheckin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!Utils.isDataConnected(ActivityYou.this))
				{
					showDialog(0);
				}
				else
				{
					getlastcheckinfriends = new GetAllFriendListLastCheckinTask().execute( new String[] { "http://social.example/app/api/v2.5/users/getAllFriendsLastCheckins.php", getDeviceId_2(), clingleid });
				}
			}
		});
		
		// Unlike the badge icon above, this button checks the connection first and clears the
		// count only when online.
		findViewById(R.id.notification).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isDataConnected(ActivityYou.this))
		        {	
		             showDialog(0);
		        }
				else
				{
					SharedPreferences.Editor edit = settings.edit();
					edit.putInt("noti_count", 0);
					edit.commit();
					findViewById(R.id.noti_icon).setVisibility(View.GONE);

					Intent i = new Intent(ActivityYou.this, Notifications.class);
					startActivity(i);
				}
			}
		});
		// Opens the friend search screen without a connection check.
		findViewById(R.id.add_friends).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityYou.this, Friendslistland.class);
				startActivity(i);
			}
		});

		((Button)findViewById(R.id.bottomactivity)).setTextColor(Color.WHITE);
		// Marks the activity tab of the bottom bar as current with white text and the active icon.
		Drawable myIcon = getResources().getDrawable(R.drawable.a_active);
		((Button)findViewById(R.id.bottomactivity)).setCompoundDrawablesWithIntrinsicBounds(null, myIcon, null, null);
		// The bottom bar buttons start the other top-level screens and pass on the "fromhelper"
		// extra; the check-in and clings buttons do not check the connection.
		findViewById(R.id.bottomcheckin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityYou.this,NearbyVenuList.class);
				i.putExtra("from", "checkin");
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				i.putExtra("fromcheckinsearchonly",true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.bottomclings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityYou.this, Leave_Lanvovo.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivity(i);
			}
		});

		findViewById(R.id.bottomme).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isDataConnected(ActivityYou.this) )
		        {	
		             showDialog(0);
		        }
				else
				{
					Intent i = new Intent(ActivityYou.this, MyProfile.class);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
				}
			}
		});
		
		findViewById(R.id.bottomexplorer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(!Utils.isDataConnected(ActivityYou.this) ){	
					 showDialog(0);
				 }
				 else
				 {
					Intent i = new Intent(ActivityYou.this, Categorylist.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
				 }
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single Refresh entry whose id is handled in onOptionsItemSelected.
		menu.add(0, REFRESH_LIST, 0, "Refresh").setIcon(
				R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		 case REFRESH_LIST:
			 // Paging state is reset before the connection check, so even an offline Refresh
			 // leaves page at 1 and paging reopened.
			 page=1;
			 noMoreList = false;
			 stopOverLoading = 0;
			 if(!Utils.isDataConnected(ActivityYou.this))
		        {	
		             showDialog(0);
		        }
				else
				{
					// Uses the refresh task, which swaps rows into the existing list instead of
					// building a new adapter.
					getRecentActivityFrommPullToRefresh = new GetAllActivityYousForPullToRefreshTask().execute( new String[] { "http://social.example/app/api/v2.5/checkin/getUserCheckinNews.php", getDeviceId_2(), clingleid ,String.valueOf(page),String.valueOf(LIST_LIMIT) });
				}
			 return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the telephony device id sent as DeviceId with every request; it can be null on
	 * hardware without telephony.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return deviceId;
	}
	
	/**
	 * Builds a new adapter over elements; its constructor also creates fresh image loaders and
	 * clears their caches. A page of fewer than 10 rows means there is nothing more, so the footer
	 * is removed and loading stays true to keep onScroll from paging. For example, 7 rows remove
	 * the footer, while 10 rows keep it.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements)
	{	
		adap = new MyAdapter(this,elements);
		getListView().setAdapter(adap);
		if(elements.size() < 10)
		{
			getListView().removeFooterView(footerView);
			loading = true;
		}
	}
	
	 @Override
	public void onStart() {
		super.onStart();
	}
	 
		@Override
		protected void onResume() {
			super.onResume();
			loading = true;
			stopOverLoading=0;
			if(settings.getBoolean("isLogOut", false))
			{
				finish();
			}

			int count = settings.getInt("noti_count", 0);
			if(count > 0)
			{
				((Button)findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.noti_icon)).setText(String.valueOf(count));
			}
			else
			{
				((Button)findViewById(R.id.noti_icon)).setVisibility(View.GONE);
			}

			receiver = new NotificationReceiver();
			// Passing mnHandler as the scheduler makes onReceive run on that handler's thread.
			registerReceiver(receiver, new IntentFilter("com.lanvovo.notificationRecived"), null, mnHandler);
		}

		@Override
		protected void onPause() {
			super.onPause();
			callALLStop();
			unregisterReceiver(receiver);
		}

		/**
		 * Only forwards the broadcast as SWITCH_TAB; the count itself is read from preferences, so
		 * the sender must store "noti_count" before broadcasting.
		 */
		public class NotificationReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));
	 		}
		}

		{
			// Created in an instance initializer, which runs while the activity is constructed and
			// before onCreate, so the handler exists when onResume registers the receiver; a
			// no-argument Handler binds to the constructing thread's looper.
			mnHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SWITCH_TAB:
						int count = settings.getInt("noti_count", 0);
						if(count > 0)
						{
							((Button)findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
							((Button)findViewById(R.id.noti_icon)).setText(String.valueOf(count));
						}
						else
						{
							((Button)findViewById(R.id.noti_icon)).setVisibility(View.GONE);
						}
						break;
					}
				}
			};
		}
	 
	 /**
	  * Starts LoadvedioTask for one URL; the task stores it on external storage and then opens it.
	  */
	 void getVideo(String url)
		{
			downloadvideotask = new LoadvedioTask().execute(new String[]{url});
		}
	 
	 /**
	  * True only when external storage is mounted with read and write access.
	  */
	 public static boolean isSdPresent() {

	        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

	    }
	    
	 @Override
	public void onDestroy() {
		super.onDestroy();
		if(mLoggedOutReceiver != null)
		unregisterReceiver(mLoggedOutReceiver);
		getListView().setOnScrollListener(null);
		if(mBitmap !=null)
		mBitmap.recycle();
		if(getRecentActivity !=null && getRecentActivity.getStatus() == AsyncTask.Status.RUNNING)
		{
			getRecentActivity.cancel(true);
		}
		if(getMoreRecentActivity !=null && getMoreRecentActivity.getStatus() == AsyncTask.Status.RUNNING)
		{
			getMoreRecentActivity.cancel(true);
		}
		if (downloadvideotask != null && downloadvideotask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			downloadvideotask.cancel(true);
		}
		if (getlastcheckinfriends != null && getlastcheckinfriends.getStatus() == AsyncTask.Status.RUNNING) 
		{
			getlastcheckinfriends.cancel(true);
		}
		if(firiendList != null)
			firiendList.clear();
		if(firiendNearByList != null)
			firiendNearByList.clear();
		if(getbits != null)
			getbits.clear();
		if (pd != null) {
			pd.dismiss();
		}
		if(image_loader != null)
		{
			image_loader.clearCache();
		}
		if(image_loader1 != null)
		{
			image_loader1.clearCache();
		}
		System.gc();
	}

	/**
	 * Only id 0 builds a dialog; any other id returns null. Its OK button finishes the activity,
	 * so every no-connection path ends this screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog result = null;
	    switch (id) {
	    case 0:
	      AlertDialog.Builder builder = new AlertDialog.Builder(ActivityYou.this);
	      builder.setTitle("No Connection");
	      builder.setIcon(android.R.drawable.ic_dialog_alert);
	      builder.setMessage("Please be sure your device is connected to the Internet, then try again");
	      builder.setPositiveButton("OK",
	          new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	finish();
	            	return;
	            }
	      });
	      result = builder.create();
	      break;
	    }
	 	return result;
	}

	// Reads the AWS keys from the bundled properties file on a worker thread, then posts updateUi()
	private void startGetCredentials() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Properties properties = new Properties();
					Log.v("tag", "2");
					Log.v("tag", properties.toString());
					Log.v("tag", "3");
					Log.v("tag", "4");
					InputStream is = getResources().getAssets().open("AwsCredentials.properties");
					properties.load(is);
					Log.v("tag", "5");
					String accessKeyId = properties.getProperty("accessKey");
					String secretKey = properties.getProperty("secretKey");
					Log.v("tag", "6");
					// Keys count as configured only when both are non-null, non-empty and not the
					// "CHANGEME" placeholder; otherwise credentials_found is false.
					if (accessKeyId != null && !accessKeyId.equals("") && !accessKeyId.equals("CHANGEME")
							&& secretKey != null && !secretKey.equals("") && !secretKey.equals("CHANGEME"))
					{
						Log.v("tag", "7");
						credentials = new BasicAWSCredentials(properties.getProperty("accessKey"), properties.getProperty("secretKey"));
						// The credentials are also stored in DataHolder for other screens.
						DataHolder dh = new DataHolder();
						dh.setBasicCredientails(credentials);
						Log.v("tag", "8");
						credentials_found = true;
					}
					else
					{
						Log.v("tag", "Aws Credentials not configured correctly.");
						credentials_found = false;
					}
				} catch (Exception exception) {
					Log.v("tag", " exception in getting s3 creditails -- >" + exception.getMessage());
					exception.printStackTrace();
					credentials_found = false;
				}
				// Posted whether loading succeeded or not, so updateUi always reports the outcome.
				mHandler.post(postResults);
			}
		};
		t.start();
	}

	/**
	 * Loads the first page: parses the response on a worker thread into a new firiendList and lets
	 * onPostExecute build the adapter or show the empty state.
	 */
	private class GetAllActivityYousTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj,root_obj,checkins_obj,latstcheckins_obj;
		JSONArray item_array;
		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ActivityYou.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The list is replaced before its size is read, so start is always 0 and noMoreList
			// becomes true exactly when the page has no items.
			firiendList = new ArrayList<HashMap<String, String>>();
			int start = firiendList.size();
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

				// Posts the four parallel key/value pairs; a null response counts as failure and
				// returns false.
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res == null)
				{
					return false;
				}
				obj = new JSONObject(res);

				// The server's own clock is kept so relative times are computed against it rather
				// than the device clock.
				serverdate = obj.getString("server_current_time").toString();

				root_obj = obj.getJSONObject("response");
				
				// A response without "checkins" sets noCheckins, which onPostExecute uses to show
				// the empty state instead of an error toast.
				if(!root_obj.has("checkins"))
				{
					noCheckins =true;
					return false;
				}
				else
				{
					noCheckins = false;
				}
				
				checkins_obj = root_obj.getJSONObject("checkins");
				// optJSONObject returns null when "lastcheckin" is missing or not an object; then
				// top_name, top_venu and top_private_flag are cleared, and onPostExecute skips the
				// top entry.
				if(checkins_obj.optJSONObject("lastcheckin") != null)
				{
					latstcheckins_obj = checkins_obj.getJSONObject("lastcheckin");
					top_Category = latstcheckins_obj.getString("Category");
					top_name = latstcheckins_obj.getString("UserName");
					top_placeId = latstcheckins_obj.getString("PlaceId");
					top_checkId = latstcheckins_obj.getString("CheckInId");
					top_venu = latstcheckins_obj.getString("PlaceName");
					top_address = latstcheckins_obj.getString("Address");
					top_img = latstcheckins_obj.getString("ProfilePicture");
					// Downloads the top entry's picture here on the worker thread.
					discoverd_image = Image_download(top_img);
					top_commenttext = latstcheckins_obj.getString("CommentText");
					top_CreateDate = latstcheckins_obj.getString("CreateDate");
					top_type_flag = latstcheckins_obj.getString("TypeFlag");
					top_private_flag = latstcheckins_obj.getString("PrivateFlag");
					top_photo_count = latstcheckins_obj.getString("PhotoCount");
					top_comment_count = latstcheckins_obj.getString("CommentCount");
				}
				else
				{
					top_name = null;
					top_venu = null;
					top_private_flag = null;
				}

				// getJSONArray throws if "item" is missing, which the catch below turns into a
				// failed load.
				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						type_flag = item_array.getJSONObject(i).getString("TypeFlag");
						// The comment count key depends on the item type: "checkin" and
						// "user_checkin_place" use CommentCount, and every other type uses
						// ActivityCommentsCount.
						if(type_flag.equalsIgnoreCase("checkin") ||  type_flag.equalsIgnoreCase("user_checkin_place"))
						{
							comment_count = item_array.getJSONObject(i).getString("CommentCount");
						}
						else
						{
							comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
						}
						// Relative time text from server time and the item's CreateDate, stored as
						// time_val for the row's date field.
						time =Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));
										
						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString("UserName"));
						map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("img", item_array.getJSONObject(i).getString("ProfilePicture"));
						map.put("vipStatus", item_array.getJSONObject(i).getString("VipStatus"));
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("UserCheckIn", item_array.getJSONObject(i).getString("UserCheckIn"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));
						map.put("venuaddress", item_array.getJSONObject(i).getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i).getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i).getString("CheckinPhoto"));
						map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("time_val", time);
						map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("CheckInId", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("photo_count", item_array.getJSONObject(i).getString("PhotoCount"));

						// Video3gp is used only when 3GP is enabled and its value is longer than 2
						// characters; for example, an empty value or "-" falls back to Mp4Video.
						// The thumbnail key is the same either way, and getString throws if a key
						// is missing, which fails the whole page.
						if (is3GPSupport && (item_array.getJSONObject(i).getString("Video3gp")) != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {

							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						} else {
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						}
						// The Audio key is set only for the two listed audio types; for any other
						// type the row has no Audio entry, and the adapter hides the player.
						if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("SoundCloud"))) {
							
							map.put("Audio", item_array.getJSONObject(i).getString("AudioFileName"));
						} else if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("Recorded"))) {
							
							map.put("Audio", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
						}

						map.put("comment_count", comment_count);
						map.put("type_flag", type_flag);
						firiendList.add(map);
						// A fresh map for each item so rows never share one map.
						map = new HashMap<String, String>();
					}
				}
				// With start at 0, start == end means the item array was empty.
				int end = firiendList.size();
				if(start == end)
				{
					noMoreList = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Replaces spaces with %20, fetches the URL with HttpClient, buffers the whole entity,
		 * recycles the previous top bitmap and decodes the new one as RGB_565, which uses 2 bytes
		 * per pixel. It returns the field as it stands after the attempt.
		 */
		private Bitmap Image_download(String url) {
			String trimed_url = url.replace(" ", "%20");
			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				int scale =1;

				if (bmOptions.outHeight > 70 || bmOptions.outWidth > 70) {
					scale = (int)Math.pow(2, (int)Math.round(Math.log(70 / (double)Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig= android.graphics.Bitmap.Config.RGB_565;
				bmOptions.inTempStorage=new byte[16 * 1024];

				HttpGet httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream instream = bufHttpEntity.getContent();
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
			if (pd != null) {
				pd.dismiss();
			}

			if (res)
			{	
				if(!noMoreList)
				{
					if(top_private_flag != null)
					{
						// Relative time of the top entry, kept in top_temp.
						top_temp = Utils.timecalculation(serverdate, top_CreateDate);
						top_private_flag.equalsIgnoreCase("N");
					}

					loadList(firiendList);
				}
			}
			else
			{
				// No check-ins: hides the "when" text and the list and shows the empty-state view.
				if(noCheckins)
				{
					((TextView)findViewById(R.id.when)).setVisibility(View.GONE);
					findViewById(R.id.nocheckin).setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
				}
				else
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Same request and parsing as the first-page task, but it collects rows into its own locallist
	 * and copies them into firiendList on the UI thread, so an existing adapter keeps the same
	 * list object.
	 */
	private class GetAllActivityYousForPullToRefreshTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, checkins_obj, latstcheckins_obj;
		JSONArray item_array;
		
		ArrayList<HashMap<String, String>> locallist = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			// Cleared on the UI thread before the worker fills it, so start below is 0.
			locallist.clear();
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ActivityYou.this);
			pd.setMessage("Refreshing ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int start = locallist.size();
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

				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res == null)
				{
					return false;
				}
				// Raw response is logged only when Utils.LOGTHIS is set.
				if(Utils.LOGTHIS)
					Log.v("Fr", "Pull to refresh --" + res);
				obj = new JSONObject(res);
				serverdate = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				if(!root_obj.has("checkins"))
				{
					noCheckins =true;
					return false;
				}
				else
				{
					noCheckins = false;
				}
				
				checkins_obj = root_obj.getJSONObject("checkins");
				if(checkins_obj.optJSONObject("lastcheckin") != null)
				{
					latstcheckins_obj = checkins_obj.getJSONObject("lastcheckin");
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
				}
				else
				{
					top_name = null;
					top_venu = null;
					top_private_flag = null;
				}

				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) {

						name = item_array.getJSONObject(i).getString("UserName");
						String temp_img = item_array.getJSONObject(i).getString("ProfilePicture");
						photo_count = item_array.getJSONObject(i).getString("PhotoCount");
						type_flag = item_array.getJSONObject(i).getString("TypeFlag");
						if(type_flag.equalsIgnoreCase("checkin") || type_flag.equalsIgnoreCase("user_checkin_place"))
						{
							comment_count = item_array.getJSONObject(i).getString("CommentCount");
						}
						else
						{
							comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
						}
						vipStatus = item_array.getJSONObject(i).getString("VipStatus");
						CheckInId = item_array.getJSONObject(i).getString("CheckInId");
						CreateDate = item_array.getJSONObject(i).getString("CreateDate");
						time = Utils.timecalculation(serverdate, CreateDate);

						map.put("serverdate", serverdate);
						map.put("name", name);
						map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("img", temp_img);
						map.put("vipStatus", vipStatus);
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));
						map.put("UserCheckIn", item_array.getJSONObject(i).getString("UserCheckIn"));
						map.put("venuaddress", item_array.getJSONObject(i).getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i).getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i).getString("CheckinPhoto"));
						map.put("CreateDate", CreateDate);
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("time_val", time);
						map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("CheckInId", CheckInId);
						map.put("photo_count", photo_count);

						if (is3GPSupport && (item_array.getJSONObject(i).getString("Video3gp")) != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {
							
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						} else {
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						}
						if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("SoundCloud"))) {
							map.put("Audio", item_array.getJSONObject(i).getString("AudioFileName"));
						} else if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("Recorded"))) {
							map.put("Audio", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
						}
						map.put("comment_count", comment_count);
						map.put("type_flag", item_array.getJSONObject(i).getString("TypeFlag"));
						locallist.add(map);
						map = new HashMap<String, String>();
					}
				}
				int end = locallist.size();
				if(start == end)
				{
					noMoreList = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		private Bitmap Image_download(String url) {
			String trimed_url = url.replace(" ", "%20");
			try {

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				int scale =1;

				if (bmOptions.outHeight > 70 || bmOptions.outWidth > 70) {
					scale = (int)Math.pow(2, (int)Math.round(Math.log(70 / (double)Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig= android.graphics.Bitmap.Config.RGB_565;
				bmOptions.inTempStorage=new byte[16 * 1024];

				HttpGet httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream instream = bufHttpEntity.getContent();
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
			if (pd != null) {
				pd.dismiss();
			}
			if (res)
			{	
				// An empty refresh result only removes the footer; the rows already shown stay.
				if(noMoreList)
				{
					getListView().removeFooterView(footerView);
				}
				else
				{
					if(top_private_flag != null)
					{
						top_temp = Utils.timecalculation(serverdate, top_CreateDate);
						top_private_flag.equalsIgnoreCase("N");
					}

					Date date = new Date();
					updatedtimeformat.format(date);

					// Clearing and refilling instead of assigning a new list keeps the adapter's
					// reference valid for notifyDataSetChanged.
					firiendList.clear();
					for (int i = 0 ; i < locallist.size() ; i++)
					{
						firiendList.add(locallist.get(i));	
					}
					// adap is still null when the first load built no adapter, for example after
					// an empty or failed first page.
					if(adap == null)
						loadList(firiendList);
					else
						adap.notifyDataSetChanged();
				}
			}
			else
			{
				if(noCheckins)
				{
					// Unlike the first load, an empty refresh opens the NoCheckins screen rather
					// than showing the inline empty view.
					startActivity(new Intent(ActivityYou.this,NoCheckins.class));
				}
				else
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(res);
		}
	}


	 @Override
	 public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(ActivityYou.this,NewLogin.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("finishThis", true);
		startActivity(i);
		finish();
	}

	/**
	 * Created by each MyAdapter and cleared in onDestroy; image_loader draws profile pictures and
	 * image_loader1 draws check-in photos and video thumbnails.
	 */
	ImageLoader image_loader;
	ImageLoaderAsScr image_loader1;

	/**
	 * Binds feed rows and holds the click listeners. Some values come from elements and some from
	 * firiendList directly; both index the same rows only while elements is firiendList, which is
	 * what loadList passes.
	 */
	private class MyAdapter extends BaseAdapter {

		/**
		 * Caches a row's subviews in the view's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView list_name, fr_venu_add, date, newvenu_name, child_time, child_msg, fr_type_flag, fr_tips;
			ImageView image, vip_status, fr_tips_top, fr_tips_bottom;
			SeekBar child_seekbar;
			ImageButton fr_leavecling_bt, video_bt, play_audio;
			RelativeLayout Audio_controls;
			ImageView checkin_img;
			LinearLayout comments_container;
			Button fr_comments_bt;
		}

		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * Also sets the activity-wide mInflater and creates both image loaders with empty caches.
		 */
		public MyAdapter(Context context,ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			
			image_loader = new ImageLoader(ActivityYou.this);
			image_loader1 = new ImageLoaderAsScr(ActivityYou.this);
			
			image_loader.clearCache();
			image_loader1.clearCache();
			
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
		 * Recycled rows keep the previous item's visibility and listeners, so each bind sets
		 * visibility for every optional view it shows or hides before filling text and images.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_row_for_topnews, null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView.findViewById(R.id.fr_photo_name);
				holder.image = (ImageView) convertView.findViewById(R.id.fr_profile_image);
				holder.vip_status = (ImageView) convertView.findViewById(R.id.vip_status_badge);
				holder.fr_type_flag = (TextView) convertView.findViewById(R.id.fr_type_flag);
				holder.newvenu_name = (TextView) convertView.findViewById(R.id.fr_venu_name);
				holder.comments_container= (LinearLayout) convertView.findViewById(R.id.top_news_bt_container);
				holder.fr_venu_add = (TextView) convertView.findViewById(R.id.fr_venu_add);
				holder.video_bt = (ImageButton) convertView.findViewById(R.id.playvideo);
				holder.checkin_img = (ImageView) convertView.findViewById(R.id.fr_images);
				holder.fr_tips = (TextView) convertView.findViewById(R.id.fr_tips);
				holder.fr_tips_top = (ImageView) convertView.findViewById(R.id.fr_tips_top);
				holder.fr_tips_bottom = (ImageView) convertView.findViewById(R.id.fr_tips_bottom);
				holder.date = (TextView) convertView.findViewById(R.id.fr_top_date);
				holder.fr_comments_bt = (Button) convertView.findViewById(R.id.fr_comments_bt);
				holder.fr_leavecling_bt = (ImageButton) convertView.findViewById(R.id.fr_leavecling_bt);

				holder.fr_comments_bt.setVisibility(View.VISIBLE);
				holder.Audio_controls = (RelativeLayout) convertView.findViewById(R.id.audio_controls);
				holder.play_audio = (ImageButton) convertView.findViewById(R.id.playbutton);
				holder.child_seekbar = (SeekBar) convertView.findViewById(R.id.child_seekbar);
				holder.child_time = (TextView) convertView.findViewById(R.id.child_time);
				holder.child_msg = (TextView) convertView.findViewById(R.id.child_msg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fr_venu_add.setVisibility(View.GONE);
			holder.fr_leavecling_bt.setVisibility(View.GONE);
			// Shows the VIP badge only for vipStatus "Y", compared case-insensitively.
			if (elements.get(position).get("vipStatus").equalsIgnoreCase("Y")) {
				holder.vip_status.setVisibility(View.VISIBLE);
				holder.vip_status.setBackgroundResource(R.drawable.activity_vip);
			} else {
				holder.vip_status.setVisibility(View.GONE);
			}

			Utils.getWhen(elements.get(position).get("CreateDate"));

			Utils.printMethod("Audio", "System.out", firiendList.get(position).get("Audio"));
			// Audio controls appear only when the row's Audio URL is longer than 2 characters. A
			// new listener is made on every bind, so each row starts with its own stopped state;
			// the seek bar max of 99 stands until onPrepared sets the clip length.
			if (firiendList.get(position).get("Audio") != null && firiendList.get(position).get("Audio").length() > 2) {

				audio_file_commands = firiendList.get(position).get("Audio");
				holder.Audio_controls.setVisibility(View.VISIBLE);
				holder.child_seekbar.setMax(99);
				holder.play_audio.setOnClickListener(new OnNewAudioClickListener(audio_file_commands, holder.child_seekbar, holder.child_time, holder.child_msg));
			} else {
				holder.Audio_controls.setVisibility(View.GONE);
			}
			// Picks the verb text by type: "checkin" shows "is at" or "was at" from UserCheckIn
			// plus the address, "photo" shows "left a photo at", "badges" shows none and clears
			// the image background, and "tips" shows "left a tip at". "user_checkin_place" with
			// UserCheckIn "Y" shows "is at"; any other case, such as "user_checkin_place" with
			// "N", falls through to "was at".
			if (elements.get(position).get("type_flag").equalsIgnoreCase("checkin")) {

				holder.fr_type_flag.setVisibility(View.VISIBLE);
				if (firiendList.get(position).get("UserCheckIn").equalsIgnoreCase("Y")) {

					holder.fr_type_flag.setText("is at");
				} else {
					holder.fr_type_flag.setText("was at");
				}
				if (elements.get(position).get("name").contains(Loged_user_name)) {

					holder.fr_leavecling_bt.setVisibility(View.GONE);
				} else {
					holder.fr_leavecling_bt.setVisibility(View.GONE);
				}
				holder.fr_venu_add.setVisibility(View.VISIBLE);
				holder.fr_venu_add.setText(elements.get(position).get("venuaddress"));
			} else if (elements.get(position).get("type_flag").equalsIgnoreCase("photo")) {

				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.fr_type_flag.setText("left a photo at");
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			} else if (elements.get(position).get("type_flag").equalsIgnoreCase("badges")) {

				holder.fr_type_flag.setVisibility(View.GONE);
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
				holder.checkin_img.setBackgroundDrawable(null);
			} else if (elements.get(position).get("type_flag").equalsIgnoreCase("tips")) {

				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.fr_type_flag.setText("left a tip at");
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			} else if (firiendList.get(position).get("type_flag").equalsIgnoreCase("user_checkin_place") && firiendList.get(position).get("UserCheckIn").equalsIgnoreCase("Y")) {

				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.fr_type_flag.setText("is at");
				holder.checkin_img.setBackgroundResource(R.drawable.border_with_solid_white);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			} else {
				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.fr_type_flag.setText("was at");
				holder.checkin_img.setBackgroundResource(R.drawable.border_with_solid_white);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			}
			holder.list_name.setVisibility(View.VISIBLE);
			holder.newvenu_name.setVisibility(View.VISIBLE);
			holder.list_name.setText(elements.get(position).get("name"));
			holder.newvenu_name.setText(elements.get(position).get("venuname"));
			holder.fr_comments_bt.setText(elements.get(position).get("comment_count"));
        	// parseInt throws on a non-numeric count. "3" gives the filled icon, while "0" or a
        	// missing count gives the unfilled one.
        	if(elements.get(position).get("comment_count") != null && Integer.parseInt(elements.get(position).get("comment_count")) != 0)
			{
        		holder.fr_comments_bt.setBackgroundResource(R.drawable.comments_filled);
			}
			else
			{
				holder.fr_comments_bt.setBackgroundResource(R.drawable.comments_unfilled);
			}
			holder.date.setText(elements.get(position).get("time_val"));

			// The name opens the poster's profile only when the name is non-empty.
			if (elements.get(position).get("name") != null && elements.get(position).get("name").length() != 0) {
				holder.list_name.setOnClickListener(new OnVenuClickListener(position, elements));
			}

			if (elements.get(position).get("venuname") != null && elements.get(position).get("venuname").length() != 0) {
				holder.newvenu_name.setOnClickListener(new OnnewVenuClickListener(position, elements));
			}
			
			// The view's tag holds the URL being loaded into it, set before the loader is asked to
			// draw it.
			holder.image.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"), ActivityYou.this, holder.image);

			holder.image.setOnClickListener(new OnImageProfileClickListener(position));

			// The parsers always store CheckinVideo and ThumbnailForCheckInVideo, so length() is
			// safe for their rows. A value of at least 2 characters shows the play button, and the
			// thumbnail, when present, also opens the video.
			if (firiendList.get(position).get("CheckinVideo").length() >= 2) {
				holder.video_bt.setVisibility(View.VISIBLE);
				holder.video_bt.setOnClickListener(new OnVideoClickListener(position));

				if (firiendList.get(position).get("ThumbnailForCheckInVideo") != null) {

					Utils.printMethod("------------ThumbnailForCheckInVideo-----------", "System.out", firiendList.get(position).get("ThumbnailForCheckInVideo"));

					holder.checkin_img.setVisibility(View.VISIBLE);

					holder.checkin_img.setBackgroundResource(R.drawable.border_with_solid_white);

					holder.checkin_img.setTag(firiendList.get(position).get("ThumbnailForCheckInVideo"));
					image_loader1.DisplayImage((firiendList.get(position).get("ThumbnailForCheckInVideo")), ActivityYou.this, holder.checkin_img);
					holder.checkin_img.setOnClickListener(new OnVideoClickListener(position));
				} else {
					holder.checkin_img.setVisibility(View.GONE);
					holder.checkin_img.setOnClickListener(null);
				}
			} else {
				holder.video_bt.setVisibility(View.GONE);
			}
			// Runs after the video block, so when a row has both a photo and a thumbnail the photo
			// takes the image view, and its tap opens the badge screen for badges or comments for
			// everything else.
			if (elements.get(position).get("CheckinPhoto").length() >= 2) {

				holder.checkin_img.setVisibility(View.VISIBLE);
				holder.checkin_img.setTag(elements.get(position).get("CheckinPhoto"));
				image_loader1.DisplayImage(elements.get(position).get("CheckinPhoto"), ActivityYou.this, holder.checkin_img);
				if (elements.get(position).get("type_flag").equalsIgnoreCase("badges")) {
					holder.checkin_img.setOnClickListener(null);
					holder.checkin_img.setOnClickListener(new OnBadgeClickListener(position,elements));
				} else {
					holder.checkin_img.setOnClickListener(null);
					holder.checkin_img.setOnClickListener(new OnCommentsClickListener (position,elements));
				}

			} else {
				// The image view is hidden only when neither the photo nor the thumbnail is at
				// least 2 characters long.
				if (firiendList.get(position).get("ThumbnailForCheckInVideo").length() < 2) {
					holder.checkin_img.setVisibility(View.GONE);
					holder.checkin_img.setOnClickListener(null);
				}

			}
			// Text that is not blank after trimming shows the tip bubble and hides the address,
			// even on check-ins.
			if (elements.get(position).get("comment_text").trim().length() != 0) {
				holder.fr_tips.setVisibility(View.VISIBLE);
				holder.fr_tips_top.setVisibility(View.VISIBLE);
				holder.fr_tips_bottom.setVisibility(View.VISIBLE);
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_tips.setText(elements.get(position).get("comment_text"));
			} else {
				holder.fr_tips.setVisibility(View.GONE);
				holder.fr_tips_top.setVisibility(View.GONE);
				holder.fr_tips_bottom.setVisibility(View.GONE);
			}

			// The comments area and button open comments, while a tap elsewhere on the row goes
			// through OnnewVenuClickListener.
			holder.comments_container.setOnClickListener(new OnCommentsClickListener(position, elements));
			holder.fr_comments_bt.setOnClickListener(new OnCommentsClickListener(position, elements));
			convertView.setOnClickListener(new OnnewVenuClickListener(position, elements));
			return convertView;
		}

		/**
		 * For every type except "user_checkin_place" it opens Venudetails with the place id and
		 * category; for that type it opens the comments screen and finishes this activity. The
		 * list argument is not stored; onClick reads the adapter's elements field.
		 */
		private class OnnewVenuClickListener implements OnClickListener
		{
			private int mPosition;
			public OnnewVenuClickListener(int position,ArrayList<HashMap<String, String>> elements) {
				mPosition = position;
			}
			@Override
			public void onClick(View v) {
				if((!elements.get(mPosition).get("type_flag").equalsIgnoreCase("user_checkin_place")))
				{
					Intent i = new Intent(ActivityYou.this, Venudetails.class);
					i.putExtra("LanvovoId", clingleid);
					i.putExtra("Category", elements.get(mPosition).get("Category"));
					i.putExtra("Id", elements.get(mPosition).get("place_id"));
					startActivity(i);
				}
				else
				{
					Intent i = new Intent(ActivityYou.this, Common_comments_friends.class);
					i.putExtra("checkinId", elements.get(mPosition).get("CheckInId"));
					i.putExtra("placeId", elements.get(mPosition).get("place_id"));
					i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
					i.putExtra("typeflag", elements.get(mPosition).get("type_flag"));
					// The whole row map goes to DataHolder before the comments screen starts.
					DataHolder dh = new DataHolder();
					dh.setHashMapOfStrings(elements.get(mPosition));
					i.putExtra("comment_count", elements.get(mPosition).get("comment_count"));
					i.putExtra("profile_name", elements.get(mPosition).get("name"));
					i.putExtra("placename", elements.get(mPosition).get("venuname"));
					i.putExtra("address", elements.get(mPosition).get("venuaddress"));
					i.putExtra("top_createddate", elements.get(mPosition).get("time_val"));
					i.putExtra("profile_image_url", elements.get(mPosition).get("img"));
					i.putExtra("message", elements.get(mPosition).get("comment_text"));
					startActivity(i);
					finish();
				}
			}
		}
		
		/**
		 * Opens MyProfile with the row's clingleid as "new_clings_id".
		 */
		private class OnVenuClickListener implements OnClickListener
		{
			private int mPosition;
			public OnVenuClickListener(int position,ArrayList<HashMap<String, String>> elements) {
				mPosition = position;
			}
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityYou.this, MyProfile.class);
				i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
				startActivity(i);
			}
		}

		/**
		 * Same target as the name tap, attached to the profile picture.
		 */
		private class OnImageProfileClickListener implements OnClickListener
		{
			private int mPosition;
			OnImageProfileClickListener (int position)
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) 
			{
				Intent i = new Intent(ActivityYou.this, MyProfile.class);
				i.putExtra("new_clings_id", elements.get(mPosition).get("clingleid"));
				startActivity(i);
			}

		}

		/**
		 * Downloads need mounted external storage because LoadvedioTask writes the file there;
		 * otherwise only a toast is shown. The URL is read from firiendList.
		 */
		private class OnVideoClickListener implements OnClickListener
		{
			private int mPosition;
			OnVideoClickListener (int position)
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) 
			{
				if (isSdPresent()) 
				{
					getVideo(firiendList.get(mPosition).get("CheckinVideo"));
				} 
				else 
				{
					Toast.makeText(getApplicationContext(), "Please Insert SD card", Toast.LENGTH_SHORT).show();
				}
			}

		}

	 
		/**
		 * Starts Leave_Clinglewithouttap with the row's category, place name, source, place id and
		 * poster id.
		 */
		private class OnLeaveLanvovoClickListener implements OnClickListener
		{
			private int mPosition;
			OnLeaveLanvovoClickListener (int position)
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) 
			{
				Intent i = new Intent(ActivityYou.this,Leave_Clinglewithouttap.class);
				i.putExtra("category", elements.get(mPosition).get("Category"));
				i.putExtra("placename",elements.get(mPosition).get("venuname"));
				i.putExtra("source", elements.get(mPosition).get("Source"));
				i.putExtra("placeid", elements.get(mPosition).get("place_id"));
				i.putExtra("usernameclingleid",elements.get(mPosition).get("clingleid"));
				startActivity(i);
			}

		}
		
		/**
		 * Opens the comments screen with the row's ids and display values, then finishes this
		 * activity, so going back does not return to it.
		 */
		private class OnCommentsClickListener implements OnClickListener
		{
			private int mPosition;
			OnCommentsClickListener (int position,ArrayList<HashMap<String, String>> locallist)
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) 
			{
				Intent i = new Intent(ActivityYou.this, Common_comments_friends.class);
				i.putExtra("checkinId", elements.get(mPosition).get("CheckInId"));
				i.putExtra("placeId", elements.get(mPosition).get("place_id"));
				i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
				i.putExtra("typeflag", elements.get(mPosition).get("type_flag"));
				DataHolder dh = new DataHolder();
				dh.setHashMapOfStrings(elements.get(mPosition));
				i.putExtra("comment_count", elements.get(mPosition).get("comment_count"));
				i.putExtra("profile_name", elements.get(mPosition).get("name"));
				i.putExtra("placename", elements.get(mPosition).get("venuname"));
				i.putExtra("address", elements.get(mPosition).get("venuaddress"));
				i.putExtra("top_createddate", elements.get(mPosition).get("time_val"));
				i.putExtra("profile_image_url", elements.get(mPosition).get("img"));
				i.putExtra("message", elements.get(mPosition).get("comment_text"));
				startActivity(i);
				finish();
			}

		}
		
		/**
		 * Rechecks the type when tapped and starts DisplayBadgeDetails only for "badges" rows.
		 */
		private class OnBadgeClickListener implements OnClickListener
		{
			private int mPosition;
			OnBadgeClickListener (int position,ArrayList<HashMap<String, String>> locallist)
			{
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) 
			{
				if(elements.get(mPosition).get("type_flag").equalsIgnoreCase("badges"))
				{
					Intent i = new Intent(ActivityYou.this, DisplayBadgeDetails.class);
					i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
					i.putExtra("placeId", elements.get(mPosition).get("place_id"));
					i.putExtra("badgeId", elements.get(mPosition).get("BadgeId"));
					startActivity(i);
				}
			}

		}

		/**
		 * Play/stop toggle for one row's clip. The first tap stops every other player and prepares
		 * a new one asynchronously; onPrepared starts playback and begins polling progress every
		 * 10 ms. A later tap, completion or an error stops playback through callStop.
		 */
		private class OnNewAudioClickListener implements OnClickListener,
				MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
				MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
			String url;
			boolean isStarted;
			SeekBar seekbar;
			TextView time_counter;
			ImageButton mybt;
			TextView msg_displayer;
			boolean isPaused = false;

			private final Handler handler = new Handler();
			/**
			 * Re-checks isStarted on each run, so a stop between two posts ends the polling loop.
			 */
			private final Runnable notification = new Runnable() {
				public void run() {
					if(isStarted)
						primarySeekBarProgressUpdater();
				}
			};

			OnNewAudioClickListener(String myurl, SeekBar mysk, TextView timecounter, TextView msg) {
				url = myurl;
				seekbar = mysk;
				isStarted = false;
				time_counter = timecounter;
				msg_displayer = msg;
			}

			@Override
			public void onClick(View arg0) {

				// isStarted turns true only in onPrepared, so a second tap while a clip is still
				// preparing takes this branch again, stops everything and starts over.
				if (!isStarted) {
					callALLStop();
					mybt = (ImageButton) arg0;
					btset.add(mybt);
					seekbar.setProgress(0);
					seekset.add(seekbar);
					time_counter.setText("");
					msg_displayer.setText("Downloading..");
					isStarted = false;
					childMediaplayer = new MediaPlayer();
					mpset.add(childMediaplayer);
					childMediaplayer.setOnCompletionListener(this);
					childMediaplayer.setOnErrorListener(this);
					try {
						// Plays on the ring stream, so the ringer volume controls it.
						childMediaplayer.setAudioStreamType(AudioManager.STREAM_RING);
						childMediaplayer.setDataSource(url);
						childMediaplayer.setOnPreparedListener(this);

						// prepareAsync returns at once, and onPrepared is called when the player
						// is ready; the listener therefore has to be set before this call.
						childMediaplayer.prepareAsync();

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					childMediaplayer.setOnBufferingUpdateListener(this);

				} else {
					isStarted = false;
					callStop();
				}
			}

			@Override
			public void onCompletion(MediaPlayer mp) {
				callStop();
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {

				// Buffered share is shown as the seek bar's secondary progress.
				seekbar.setSecondaryProgress(percent);

			}

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isStarted = false;
				return false;
			}

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The max becomes the clip length in milliseconds, so positions can be used
				// directly: a 30,000 ms clip at 12,500 ms shows progress 12500 and counter "12.5".
				seekbar.setMax(mp.getDuration());
				msg_displayer.setText(" ");
				// A newly prepared player is not yet playing, so the start branch runs and the
				// button shows the stop icon.
				if (!mp.isPlaying()) {
					isStarted = true;
					mp.start();
					mybt.setImageResource(R.drawable.cling_audio_stop);

				} else {
					mp.pause();
					mybt.setImageResource(R.drawable.cling_audio_play);
				}

				primarySeekBarProgressUpdater();

			}

			/**
			 * Updates the bar and seconds counter from the shared childMediaplayer and reposts
			 * itself after 10 ms while it plays and has not reached the end; once either condition
			 * fails, polling stops. Any exception, such as using a released player, ends in
			 * callStop.
			 */
			private void primarySeekBarProgressUpdater() {
				try {
					if (childMediaplayer != null) {
						if (childMediaplayer.isPlaying()) {

							if (childMediaplayer.getCurrentPosition() < childMediaplayer.getDuration()) {

								seekbar.setProgress(childMediaplayer.getCurrentPosition());
								DecimalFormat myFormatter = new DecimalFormat("##.##");
								time_counter.setText(String.valueOf(myFormatter.format((childMediaplayer.getCurrentPosition() / 1000.0f))));

								handler.postDelayed(notification,10);

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					callStop();
				}

			}

			/**
			 * Resets the bar, counter and button, removes pending polls and releases the shared
			 * player; a released MediaPlayer cannot be reused, so the next tap creates a new one.
			 */
			void callStop() {
				seekbar.setProgress(0);
				time_counter.setText("");
				mybt.setImageResource(R.drawable.cling_audio_play);
				handler.removeCallbacks(notification);
				childMediaplayer.release();
				isStarted = false;
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Fires when the rows below the visible ones are within visibleThreshold. For example, 10
		// rows plus the footer give 11 in total; with 6 visible and the first at 4, 11-6=5 is at
		// most 4+1=5, so page 2 is requested. The page number advances even if offline, and
		// loading is set true at once so later scroll events do not start a duplicate request.
		if(!loading && (totalItemCount-visibleItemCount)<=(firstVisibleItem+visibleThreshold)){
			++page;
			stopOverLoading++;
			if(!Utils.isDataConnected(ActivityYou.this))
	        {	
	             showDialog(0);
	        }
			else
			{
			getMoreRecentActivity = new LoadMoreList().execute( new String[] { "http://social.example/app/api/v2.5/checkin/getUserCheckinNews.php", getDeviceId_2(), clingleid ,String.valueOf(page),String.valueOf(LIST_LIMIT) });
			}
			loading=true;
		}
	
	}
	
	
	
	/**
	 * Set by the tasks and read in their onPostExecute: noCheckins when the response lacks
	 * "checkins", noMoreList when a page returns no items.
	 */
	boolean noCheckins,noMoreList,noNetCoonection;
	
	/**
	 * Fetches page number `page` with the same request as the first load but skips "lastcheckin".
	 * Rows are parsed on the worker thread and appended in onPostExecute, so the adapter's list
	 * changes only on the UI thread.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, checkins_obj;
		// rows of this page; appended to the shown list on the UI thread
		ArrayList<HashMap<String, String>> morelist = new ArrayList<HashMap<String, String>>();
		JSONArray item_array;

		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			// end is start plus the new rows, so noMoreList becomes true exactly when this page is
			// empty.
			int start = firiendList.size();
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

				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res == null)
				{
					return false;
				}
				obj = new JSONObject(res);
				serverdate = obj.getString("server_current_time").toString();

				root_obj = obj.getJSONObject("response");
				
				if(!root_obj.has("checkins"))
				{
					noCheckins =true;
					return false;
				}
				else
				{
					noCheckins = false;
				}
				
				checkins_obj = root_obj.getJSONObject("checkins");
				item_array = checkins_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) 
					{

						type_flag = item_array.getJSONObject(i).getString("TypeFlag");
						if(type_flag.equalsIgnoreCase("checkin") || type_flag.equalsIgnoreCase("user_checkin_place"))
						{
							comment_count = item_array.getJSONObject(i).getString("CommentCount");
						}
						else
						{
							comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
						}
						time =Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));
										
						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString("UserName"));
						map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("img", item_array.getJSONObject(i).getString("ProfilePicture"));
						map.put("vipStatus", item_array.getJSONObject(i).getString("VipStatus"));
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("UserCheckIn", item_array.getJSONObject(i).getString("UserCheckIn"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));
						map.put("venuaddress", item_array.getJSONObject(i).getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i).getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i).getString("CheckinPhoto"));
						map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
						map.put("time_val", time);
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("CheckInId", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("photo_count", item_array.getJSONObject(i).getString("PhotoCount"));

						if (is3GPSupport && (item_array.getJSONObject(i).getString("Video3gp")) != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {

							
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						} else {
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						}
						if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("SoundCloud"))) {
							
							map.put("Audio", item_array.getJSONObject(i).getString("AudioFileName"));
						} else if (((item_array.getJSONObject(i).getString("AudioType")).equalsIgnoreCase("Recorded"))) {
							
							map.put("Audio", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
						}

						map.put("comment_count", comment_count);
						map.put("type_flag", type_flag);
						morelist.add(map);
						map = new HashMap<String, String>();
					}
				}
				int end = start + morelist.size();
				if(start == end)
				{
					noMoreList = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) 
		{
			if (res)
			{	
				// An empty page removes the footer and keeps loading true, so onScroll stops
				// requesting pages.
				if(noMoreList)
				{
					getListView().removeFooterView(footerView);
					loading=true;
				}
				else
				{
				// Appends the page and refreshes the adapter; loading goes false here because
				// stopOverLoading is nonzero and onScrollStateChanged will not reopen paging.
				firiendList.addAll(morelist);
				adap.notifyDataSetChanged();
				loading=false;
				}
			}
			else
			{
				// No "checkins" on a later page is treated as the end of the list.
				if(noCheckins)
				{
					loading=true;
					getListView().removeFooterView(footerView);
				}
				else{
				// Any other failure shows a toast, detaches the scroll listener, removes the
				// footer and closes the screen.
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				loading=true;
				getListView().setOnScrollListener(null);
				getListView().removeFooterView(footerView);
				finish();
				}
			}
		}
	}

	
		/**
		 * Logs success, or shows an error toast and closes the screen when credentials were not
		 * found.
		 */
		protected void updateUi() {
		
			if(credentials_found)
			{
				Log.v("tag","Succeed in getting credials");
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				finish();
			}
			
	}
	
	/**
	 * Downloads a video into a folder on external storage and opens it with a viewer. Bytes go to
	 * a ".part" file that is renamed only after it is closed, so the exists() check never takes a
	 * partial download as complete; a file already present is returned without copying.
	 */
	private class LoadvedioTask extends AsyncTask<String, Void,File> 
	{
		private final int TIMEOUT_CONNECTION = 5000;//5sec
		private final int TIMEOUT_SOCKET = 30000;
		@Override
		protected void onPreExecute()
		{
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ActivityYou.this);
			pd.setMessage("Downloading ...");
			pd.show();
		}

		@Override
		protected File doInBackground(String... params)
		{
			try {
			    URL url = new URL(params[0]);
			    URLConnection ucon = url.openConnection();
			    ucon.setReadTimeout(TIMEOUT_CONNECTION);
			    ucon.setConnectTimeout(TIMEOUT_SOCKET);
			    
			    InputStream is = ucon.getInputStream();
			    BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

			    String PATH = Environment.getExternalStorageDirectory() + "/lanvovo-videos/";

			    File outputdir = new File(PATH);

			    if (!outputdir.exists())
			    {
			        outputdir.mkdirs();
			    }

			    // The file name is the text after the last '/', so ".../v/clip.mp4" gives
			    // "clip.mp4"; a URL without '/' uses the whole string, because -1+1 is 0.
			    String myurl = params[0].substring(params[0].lastIndexOf("/")+1);
			    
			    File outputFile = new File(outputdir,myurl);

			    if(!outputFile.exists())
			    {
			    File tempFile = new File(outputdir, myurl + ".part");
			    FileOutputStream outStream = new FileOutputStream(tempFile);
			    byte[] buff = new byte[5 * 1024];

			    //Read bytes (and store them) until there is nothing more to read(-1)
			    int len;
			    // Copies in 5 KB chunks until read returns -1 at the end of the stream.
			    while ((len = inStream.read(buff)) != -1)
			    {
			        outStream.write(buff,0,len);
			    }

			    //clean up
			    outStream.flush();
			    outStream.close();
			    inStream.close();
			    tempFile.renameTo(outputFile);
			    return outputFile;

			    }
			    // already downloaded earlier
			    return outputFile;
			    
			} 
			catch (MalformedURLException e) 
			{
			    e.printStackTrace();
			} 
			catch (FileNotFoundException e) 
			{
			    e.printStackTrace();
			} 
			catch (IOException e)
			{
			    e.printStackTrace();
			}
			// Any I/O failure returns null, which onPostExecute reports with a toast before
			// closing the screen.
			return null;
		}
		
		@Override
		protected void onPostExecute(File res)
		{
			if (pd != null) 
			{
				pd.dismiss();
			}
			if(res != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(res), "video/*");
				startActivity(intent);
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	}
	

	/**
	 * Releases every tracked player, zeroes every tracked seek bar, resets every tracked button to
	 * the play icon, then empties the three sets, so no earlier clip keeps playing.
	 */
	public void callALLStop() {

		for (MediaPlayer mp : mpset) {
			if (mp != null) {
				mp.release();
			}
		}
		mpset.clear();
		for (SeekBar smp : seekset) {
			if (smp != null) {
				smp.setProgress(0);
			}
		}
		seekset.clear();
		for (ImageButton btmp : btset) {
			if (btmp != null) {
				btmp.setImageResource(R.drawable.cling_audio_play);
			}
		}
		btset.clear();
	}

	/**
	 * Fetches every friend with a "lastCheckin" object and builds rows with Name, id,
	 * ProfilePicture, placename, relative time, Category and PlaceId. A non-empty result opens
	 * DisplayNearByFriendsList, an empty one shows a toast, and a failure only dismisses the
	 * dialog.
	 */
	private class GetAllFriendListLastCheckinTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj, root_obj, friends_obj, item_obj, lastcheckin_obj;
		JSONArray item_array, lastcheckin_array;

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(ActivityYou.this);
			pd.setMessage("Loading Friends Nearby ...");
			// Cleared on the UI thread before the worker fills it, so results from an earlier tap
			// do not pile up.
			firiendNearByList.clear();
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

				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res == null)
				{
					return false;
				}
				obj = new JSONObject(res);

				root_obj = obj.getJSONObject("response");
				String servertime = obj.getString("server_current_time");

				friends_obj = root_obj.getJSONObject("friends");
				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();

					for (int i = 0; i < item_array.length(); i++) 
					{
						// getJSONObject throws if any friend lacks "lastCheckin", which fails the
						// whole list.
						lastcheckin_obj = item_array.getJSONObject(i).getJSONObject("lastCheckin");

						map.put("Name", item_array.getJSONObject(i).getString("name"));
						map.put("id", item_array.getJSONObject(i).getString("id"));
						map.put("ProfilePicture", item_array.getJSONObject(i).getString("picture"));
						map.put("placename", lastcheckin_obj.getString("PlaceName"));
						map.put("time", Utils.timecalculation(servertime, lastcheckin_obj.getString("DateTime")));
						map.put("Category", lastcheckin_obj.getString("Category"));
						map.put("PlaceId", lastcheckin_obj.getString("PlaceId"));
						firiendNearByList.add(map);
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
			if (pd != null) {
				pd.dismiss();
			}
			if (res) {
				if(firiendNearByList.size()!= 0)
				{
					Intent i = new Intent(ActivityYou.this, DisplayNearByFriendsList.class);
					// An ArrayList of HashMaps is Serializable, so the whole list travels as one
					// extra.
					i.putExtra("mylist", firiendNearByList);
					startActivity(i);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "You have no friends", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

		/**
		 * Sends device id, stored username, password and push ID to the login endpoint in the
		 * background; the response is ignored and errors are only printed.
		 */
		private class LoginAPPId extends AsyncTask<String, Void, Void>
		{
			@Override
			protected Void doInBackground(String... params)
			{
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

					PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
					pdata.postData(params[0]);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		/**
		 * Sends device id, user id and push ID to the update endpoint; the response is ignored and
		 * errors are only printed.
		 */
		private class RegisterAPPId extends AsyncTask<String, Void, Void> 
		{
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

					PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
					pdata.postData(params[0]);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		/**
		 * Closes this screen when the logged-out broadcast registered in onCreate arrives.
		 */
		private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				ActivityYou.this.finish();
			}
		};
	
}
