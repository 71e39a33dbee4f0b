/*
 * Shows the signed-in user's friends' activity feed as a paged list with bottom tab navigation,
 * covering check-ins, photos, tips, badges, videos and audio. onCreate reads the stored user id,
 * registers the push id and starts GetAllFriendTopNewsTask, whose parsed rows go into firiendList
 * and are bound by MyAdapter through loadList. Scrolling near the end runs LoadMoreList for the
 * next page, gated by the loading and stopOverLoading flags that the two scroll callbacks share;
 * the Refresh menu item reloads page 1. Row listeners look up their row's map by position in
 * firiendList to open profile, venue, comment, badge or video screens. Audio rows play through one
 * shared MediaPlayer field that callALLStop resets.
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
import android.graphics.Typeface;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class FriendTopNew extends ListActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Same value as the Refresh menu item id handled in onCreateOptionsMenu and
	 * onOptionsItemSelected.
	 */
	static final int REFRESH_LIST=255; 
	public static BasicAWSCredentials credentials = null;
	public static final String BUCKET_NAME = "iphone-lanvovo";
	private boolean credentials_found;
	Handler mHandler;
	AsyncTask<String, Void, File> downloadvideotask;
	AsyncTask<String, Void, Boolean> getRecentActivity;
	AsyncTask<String, Void, Boolean> getRecentActivityFrommPullToRefresh;
	AsyncTask<String, Void, Boolean> getMoreRecentActivity;
	SharedPreferences settings;
	/**
	 * Message code sent by NotificationReceiver to mnHandler so the notification badge is redrawn
	 * on the handler's thread.
	 */
	public static final int SWITCH_TAB = 2545;
	/**
	 * Replaced on every onResume and unregistered in onPause, so it is registered only while the
	 * activity is in the foreground.
	 */
	protected static NotificationReceiver receiver;
	/**
	 * Single shared progress dialog; each task's onPreExecute dismisses the old one before showing
	 * its own, so at most one is visible.
	 */
	private ProgressDialog pd;
	/**
	 * Signed-in user id read from preferences, default "-1"; sent as LanvovoId with every request
	 * and compared with each row's clingleid to hide the leave button on the user's own check-ins.
	 */
	String clingleid ;
	String name;
	String CheckinPhoto;
	String comment_message;
	String activty_comment_count;
	String type_flag;
	int postionToday,postionYesterday,postionOlder;
	String serverdate;
	String top_temp;
	String audio_file_commands;
	String list_temp;
	HashMap<String, WeakReference<Bitmap>> bits;
	long hhour, mminute;
	int finalday;
	MyAdapter adap;
	boolean is3GPSupport=false;
	String top_Category ,top_private_flag ,top_name ,top_venu ,top_address ,top_img ,top_checkId,top_CreateDate,top_placeId,top_type_flag,top_comment_count,top_photo_count,top_commenttext;
	ImageLoader image_loader;
	ImageLoaderAsScr image_loader1;
	/**
	 * Rows of the feed currently shown; each map holds the string fields parsed from one JSON
	 * item, keyed as in GetAllFriendTopNewsTask.doInBackground. Every row listener reads from this
	 * list by position.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>() ; 
	/**
	 * Friends with their last check-in, filled by GetAllFriendListLastCheckinTask and passed whole
	 * to DisplayNearByFriendsList.
	 */
	ArrayList<HashMap<String, String>> firiendNearByList = new ArrayList<HashMap<String, String>>() ; 
	/**
	 * Every MediaPlayer started from an audio row, plus the seek bars and play buttons it drove,
	 * so callALLStop can release all players and reset their controls before another clip starts.
	 */
	HashSet<MediaPlayer> mpset=new HashSet<MediaPlayer>();
	HashSet<SeekBar> seekset=new HashSet<SeekBar>();
	HashSet<ImageButton> btset=new HashSet<ImageButton>();
	LayoutInflater mInflater;
	static boolean showtoday ,showyesterday ,showolder ;
	String check_id, place_id, id, img, city, email, Category, CheckInId, CreateDate,
			time,comment_count,comment_text,photo_count,vipStatus,venu_name,venu_address;
	double dday ;
	Bitmap mBitmap =  null;
	Bitmap discoverd_image;
	ArrayList<Bitmap> getbits=new ArrayList<Bitmap>();
	AsyncTask<String, Void, Void> registerAPPId,loginAPPId;
	String Loged_user_name;
	/**
	 * noMoreList is set when a fetch returns no items and stops further page loads; noCheckins is
	 * set when the response has no "checkins" object.
	 */
	boolean noMoreList,noCheckins,noNetCoonection;
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	final SimpleDateFormat updatedtimeformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	/**
	 * Page size sent as "Limit" by LoadMoreList; the other fetches pass the literal 10, and
	 * loadList and the position restore also assume 10 rows per page.
	 */
	final int LIST_LIMIT = 10;	
	/**
	 * 1-based page number sent as "Page"; onScroll raises it before each load-more, the Refresh
	 * item resets it to 1, and onCreate may set it from DataHolder.
	 */
	int page=1;
	 Typeface tamil=null;
	 RelativeLayout top_my_container;
	TextView textWhen;
	AsyncTask<String, Void, Boolean> getlastcheckinfriends;
	private BroadcastReceiver mLoggedOutReceiver;
	View footerView;
	/**
	 * Sets up the view, the logout receiver and every button listener, then either shows the
	 * helper hints (fromhelper extra) or starts the first feed fetch.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newfriends_topnews);
		 tamil = Typeface.createFromAsset(getAssets(), "font/elcotuni.ttf");
		settings =getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		   LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	       // Loading footer at the bottom of the list; it is removed once there is nothing more to
	       // page in.
	       footerView = layoutInflater.inflate(R.layout.endlessloading, null,false);
	        getListView().addFooterView(footerView);
		getListView().setOnScrollListener(this);

		
		// finish() does not return from onCreate, so the rest of the setup below still runs even
		// for a logged-out user.
		if (settings.getBoolean("isLogOut", false)) 
			finish();
		clingleid = settings.getString("clingleid", "-1");
		is3GPSupport=settings.getBoolean("is3GP", false);
		Log.v("Fr", "is3GPSupport "+is3GPSupport);
		Loged_user_name=settings.getString("clinglefirstname", "Cling");
		// Closes this screen when the app broadcasts com.lanvovo.ACTION_LOGGED_OUT; unregistered
		// in onDestroy.
		mLoggedOutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}

		};
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		// No stored user id means no login, so the login screen is opened with CLEAR_TOP and this
		// screen closes.
		if (Integer.parseInt(clingleid) == -1) {
			Intent i = new Intent(this, NewLogin.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		
		// In helper mode the list is hidden and two hint texts are shown instead; tapping a hint
		// hides only that hint. No feed request is made in this mode.
		if (getIntent().getBooleanExtra("fromhelper", false)) {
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
		} else {
			findViewById(R.id.nocheckin).setVisibility(View.GONE);
			 getListView().setVisibility(View.VISIBLE);
			 // Without a connection only the "No Connection" dialog (id 0) is shown, and its OK
			 // button closes the activity.
			 if (!Utils.isDataConnected(this)) {
					showDialog(0);
				} else {
				//Urban Air Ship Notification Starts
				 PushPreferences prefs = PushManager.shared().getPreferences();
				
				 textWhen=(TextView)findViewById(R.id.when);

				String appId = prefs.getPushId();
				// The push registration id is sent only when the push library has one. It goes to
				// two endpoints in parallel tasks, once bound to the user id and once with the
				// stored username and password.
				if (appId != null && appId.length() != 0) {
					registerAPPId = new RegisterAPPId().execute("https://checkins.example/service/api/v2.5/users/updateAPIDs.php",getDeviceId_2(), clingleid,appId);
					String username = settings.getString("clingleusername", "-1");
					String pass = settings.getString("clinglepassword", "-1");
					loginAPPId = new LoginAPPId().execute("https://checkins.example/service/api/v2.5/users/login.php", getDeviceId_2(), username,pass, appId);
				}
				
					// A non-zero page in DataHolder means the user is coming back to a position
					// they left; only that page is requested here, and loadList turns the stored
					// position into an index inside it.
					DataHolder dh = new DataHolder();
					if (dh.getActivityPage() != 0) {
						page = dh.getActivityPage();
					}
				getRecentActivity = new GetAllFriendTopNewsTask().execute("http://checkins.example/service/api/v2.5/checkin/getFriendsTopNewsVIP_new.php",getDeviceId_2(), clingleid, String.valueOf(page), String.valueOf(10));
				}
		}
		// Clears the stored unread count and hides the badge before opening Notifications. The
		// count is cleared even when the device is offline and the dialog is shown instead.
		findViewById(R.id.noti_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("noti_count", 0);
				edit.commit();
				findViewById(R.id.noti_icon).setVisibility(View.GONE);
				if(!Utils.isDataConnected(FriendTopNew.this))
				{
			showDialog(0);
				}
				else
				{
				Intent i = new Intent(FriendTopNew.this,
						Notifications.class);
				startActivity(i);
				}
			}
		});

		findViewById(R.id.lastcheckin).setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View arg0) {
				 
				 if(!Utils.isDataConnected(FriendTopNew.this))
					{
					 showDialog(0);
					}
					else
					{
				 // Fetches every friend's last check-in; the result opens DisplayNearByFriendsList
				 // from onPostExecute.
				 getlastcheckinfriends = new GetAllFriendListLastCheckinTask().execute("http://checkins.example/service/api/v2.5/users/getAllFriendsLastCheckins.php",getDeviceId_2(),clingleid);
					}
			 }
			});

		// notification btn
		
		findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Utils.isDataConnected(FriendTopNew.this))
				{
			showDialog(0);
				}
				else
				{
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("noti_count", 0);
				edit.commit();
				findViewById(R.id.noti_icon).setVisibility(View.GONE);
				Intent i = new Intent(FriendTopNew.this,Notifications.class);
				startActivity(i);
				}

			}

		});

		findViewById(R.id.add_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FriendTopNew.this,
						Friendslistland.class);
				startActivity(i);
				
			}
		});

		((Button) findViewById(R.id.bottomactivity)).setTextColor(Color.WHITE);
		// Marks the Activity tab as the selected one in the bottom bar.
		Drawable myIcon = getResources().getDrawable(R.drawable.a_active);
		((Button) findViewById(R.id.bottomactivity)).setCompoundDrawablesWithIntrinsicBounds(null,myIcon,null,null);


		// Check-in, Clings and Explore tabs open with CLEAR_TOP and pass on the fromhelper flag so
		// the next screen keeps helper mode.
		findViewById(R.id.bottomcheckin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(FriendTopNew.this, NearbyVenuList.class);
				i.putExtra("from", "checkin");
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.bottomclings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FriendTopNew.this, Leave_Lanvovo.class);
				 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				 startActivity(i);

			}
		});
		
		

		findViewById(R.id.bottomme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!Utils.isDataConnected(FriendTopNew.this))
				{
			showDialog(0);
				}
				else
				{
				Intent i = new Intent(FriendTopNew.this, MyProfile.class);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivity(i);
				}
			}
		});

		findViewById(R.id.bottomexplorer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isDataConnected(FriendTopNew.this))
				{
			showDialog(0);
				}
				else
				{
					Intent i = new Intent(FriendTopNew.this,  Categorylist.class);
					 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
				
				}
				
			}
		});

	}

	// Create Menu Item

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Group 0, id 255, order 0; the id is matched in onOptionsItemSelected.
		 menu.add(0, 255, 0,"Refresh").setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh resets paging state before reloading page 1: page back to 1, noMoreList cleared
		// so loading can resume, and stopOverLoading back to 0 so onScrollStateChanged again
		// controls the loading flag.
		switch(item.getItemId()) {
	        case 255:
	       	        	     	 page=1;
	       	        	     	 noMoreList = false;
	       	        	     	 stopOverLoading = 0;
	        	 if (!Utils.isDataConnected(FriendTopNew.this)) {
						showDialog(0);
					} else {
			getRecentActivityFrommPullToRefresh = new GetAllFriendTopNewsForPullToRefreshTask()
			.execute("http://checkins.example/service/api/v2.5/checkin/getFriendsTopNewsVIP_new.php",getDeviceId_2(), clingleid, String.valueOf(page),
					String.valueOf(10));
					}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }

	}
	
	/**
	 * Runs on the main thread; on SWITCH_TAB it rereads noti_count from preferences and shows the
	 * count on the badge, or hides the badge when the count is 0 or less.
	 */
	protected Handler mnHandler = new Handler() {
		public void handleMessage(Message msg) {
			// This is where you do your work in the UI thread.
			// Your worker tells you in the message what to do.
			switch (msg.what) {
			case SWITCH_TAB: {

				int count = settings.getInt("noti_count", 0);
				if (count > 0) {
					((Button) findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.noti_icon)).setText(String.valueOf(count));
				} else
					((Button) findViewById(R.id.noti_icon)).setVisibility(View.GONE);
			}
				break;
			}
		}
	};
	
	/**
	 * Telephony device id sent as DeviceId with every request.
	 */
	private String getDeviceId_2() {
		 return ((TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * Posts DeviceId, LanvovoUserId, Password and AApId to the URL in params[0]; the parameters
	 * are in the order passed by onCreate. Any failure is only printed and the result is not used.
	 */
	private class LoginAPPId extends AsyncTask<String, Void, Void>{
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
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				pdata.postData(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


	}

	/**
	 * Posts DeviceId, LanvovoId and AApId to params[0] to bind the push id to this user; failures
	 * are only printed.
	 */
	private class RegisterAPPId extends AsyncTask<String, Void, Void>{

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
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				pdata.postData(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		
	}

	/**
	 * Binds elements to a new MyAdapter and, if DataHolder holds a return position, scrolls to it.
	 * DataHolder's page and position are cleared afterwards, so the restore happens only once.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		if(Utils.LOGTHIS)
			Log.v("Fr", "elemets "+elements.toString());
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);

		DataHolder dh = new DataHolder();
		if (dh.getActivityPage() != 0) {
			int finalpos;
			// The stored position is counted across all pages, but only the stored page was
			// fetched. Page 3 with position 24 gives finalpos 24 - 2 * 10 = 4.
			if (dh.getActivityPage() == 1) {
				finalpos = dh.getActivityPostion();
			} else {
				finalpos = dh.getActivityPostion()
						- ((dh.getActivityPage() - 1) * 10);
			}
			Log.v("Fr", " dh.getActivityPage() " + dh.getActivityPage()+ " getActivityPostion " + dh.getActivityPostion() + " finalpos "+ finalpos);
			// With 10 rows and finalpos 4, 10 < 5 is false, so the selection is row 5. The +1 is
			// dropped only when the list is too short to hold it.
			if(elements.size()<finalpos+1)
				 getListView().setSelection(finalpos);
			else
				 getListView().setSelection(finalpos + 1);

		}
		dh.setActivityPage(0);
		dh.setActivityPostion(0);
		
		// Fewer than 10 rows means this is the last page: the footer goes and loading stays true,
		// so onScroll never asks for more.
		if (elements.size() < 10) {
              
        	getListView().removeFooterView(footerView); 
        	loading = true;
        
        }
	}
	
	/**
	 * Binds each row map to new_row_for_topnews. Views are recycled through ViewHolder, so every
	 * branch below must set the visibility of each part it uses, or a row would keep the state of
	 * the row shown before it.
	 */
	private class MyAdapter extends BaseAdapter {


		ArrayList<HashMap<String, String>> elements;
		// Context
		Context ctx;



		/**
		 * Creating the adapter also creates both image loaders and clears their caches, so every
		 * loadList call starts with empty image caches.
		 */
		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(FriendTopNew.this);
			image_loader1 = new ImageLoaderAsScr(FriendTopNew.this);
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

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.new_row_for_topnews, null);
				holder = new ViewHolder();
			
				holder.list_name = (TextView) convertView.findViewById(R.id.fr_photo_name);
				holder.image = (ImageView) convertView.findViewById(R.id.fr_profile_image);
				holder.vip_status = (ImageView) convertView.findViewById(R.id.vip_status_badge);
				holder.fr_type_flag=(TextView) convertView.findViewById(R.id.fr_type_flag);
				holder.newvenu_name = (TextView) convertView.findViewById(R.id.fr_venu_name);
				holder.comments_container=(LinearLayout) convertView.findViewById(R.id.top_news_bt_container);
				holder.video_bt=(ImageButton) convertView.findViewById(R.id.playvideo);
				holder.badgeImage=(ImageView) convertView.findViewById(R.id.badgeimage);
				holder.fr_venu_add = (TextView) convertView.findViewById(R.id.fr_venu_add);
				holder.checkin_img = (ImageView) convertView.findViewById(R.id.fr_images);
				holder.fr_tips=(TextView) convertView.findViewById(R.id.fr_tips);
				holder.fr_tips_top=(ImageView) convertView.findViewById(R.id.fr_tips_top);
				holder.fr_tips_bottom=(ImageView) convertView.findViewById(R.id.fr_tips_bottom);
				holder.date = (TextView) convertView.findViewById(R.id.fr_top_date);
				holder.fr_comments_bt = (Button) convertView.findViewById(R.id.fr_comments_bt);
				holder.fr_leavecling_bt= (ImageButton)convertView.findViewById(R.id.fr_leavecling_bt);
				holder.fr_comments_bt.setVisibility(View.VISIBLE);
				holder.Audio_controls=(RelativeLayout) convertView.findViewById(R.id.audio_controls);
				holder.play_audio=(ImageButton) convertView.findViewById(R.id.playbutton);
				holder.child_seekbar=(SeekBar) convertView.findViewById(R.id.child_seekbar);
				holder.child_time=(TextView) convertView.findViewById(R.id.child_time);
				holder.child_msg=(TextView) convertView.findViewById(R.id.child_msg);
				 
			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Reset first because of recycling; only the check-in branch makes these visible
			// again.
			holder.video_bt.setVisibility(View.GONE);
			holder.fr_venu_add.setVisibility(View.GONE);
		    if (elements.get(position).get("vipStatus").equalsIgnoreCase("Y")) {
				holder.vip_status.setVisibility(View.VISIBLE);
				holder.vip_status.setBackgroundResource(R.drawable.activity_vip);
		    }else{
		    	holder.vip_status.setVisibility(View.GONE);
		    }
		    
		    if (Utils.getWhen(elements.get(position).get("CreateDate")) != 0) {
				
		    }
		    Utils.printMethod("Audio", "System.out", elements.get(position).get("Audio"));
		   
		    
		    
		    // Audio is present only for SoundCloud or Recorded items, and a value of 2 characters
		    // or fewer counts as none. Badge rows never show the player.
		    if (( elements.get(position).get("Audio")!= null && elements.get(position).get("Audio").length() > 2 )){
		    	if(elements.get(position).get("type_flag").equalsIgnoreCase("badges"))
		    	{
		    		holder.Audio_controls.setVisibility(View.GONE);
		    	}
		    	else
		    	{
		    	audio_file_commands=elements.get(position).get("Audio");
		    	Utils.printMethod("audio_file_commands", "System.out", audio_file_commands);
				holder.Audio_controls.setVisibility(View.VISIBLE);
				// Placeholder range; onPrepared replaces it with the clip duration in
				// milliseconds.
				holder.child_seekbar.setMax(99);
				
				
				
				// A new listener, holding this row's seek bar and text views, is made on every
				// bind, so its state is lost whenever the row is rebound.
				holder.play_audio.setOnClickListener(new OnNewAudioClickListener(audio_file_commands,holder.child_seekbar,holder.child_time,holder.child_msg));

				
				
		    	}
				} 
			
		    	else{
				
					holder.Audio_controls.setVisibility(View.GONE);
				}
			
			if (elements.get(position).get("type_flag").equalsIgnoreCase("checkin")
					|| elements.get(position).get("type_flag").equalsIgnoreCase("video")
					|| elements.get(position).get("type_flag").equalsIgnoreCase("user_checkin_place")) {

				holder.badgeImage.setVisibility(View.GONE);
				holder.fr_type_flag.setVisibility(View.VISIBLE);

					
					
						// UserCheckIn "Y" means the friend is still at the venue ("is at"); any
						// other value gives "was at".
						if (elements.get(position).get("UserCheckIn").equalsIgnoreCase("Y"))
							holder.fr_type_flag.setText("is at");
						else
							holder.fr_type_flag.setText("was at");

					
					if(elements.get(position).get("clingleid").equals(clingleid))
					{
						holder.fr_leavecling_bt.setVisibility(View.GONE);
					}
					else
					{
						holder.fr_leavecling_bt.setVisibility(View.VISIBLE);
					}

					// A video URL is one longer than 2 characters. The thumbnail and the play
					// button both open the video, and without a thumbnail the image is hidden and
					// its click cleared.
					if (elements.get(position).get("CheckinVideo").length() > 2) {
						holder.video_bt.setVisibility(View.VISIBLE);

						if (elements.get(position).get("ThumbnailForCheckInVideo")!= null) {
							holder.checkin_img.setVisibility(View.VISIBLE);
							holder.checkin_img.setBackgroundResource(R.drawable.border_with_solid_white);
							holder.checkin_img.setTag(elements.get(position).get("ThumbnailForCheckInVideo"));
							image_loader1.DisplayImage(elements.get(position).get("ThumbnailForCheckInVideo"),FriendTopNew.this, holder.checkin_img);
							holder.checkin_img.setOnClickListener(new OnVideoClickListener(position));
						}
						else {
							holder.checkin_img.setVisibility(View.GONE);
							holder.checkin_img.setOnClickListener(null);}
						holder.video_bt.setOnClickListener(new OnVideoClickListener(position));
					} else {
						holder.video_bt.setVisibility(View.GONE);
					}
					
					holder.fr_leavecling_bt.setOnClickListener(new OnLeaveLanvovoClickListener(position));

					holder.fr_venu_add.setVisibility(View.VISIBLE);
					holder.fr_venu_add.setText(elements.get(position).get("venuaddress"));
			}
			
			else if (elements.get(position).get("type_flag").equalsIgnoreCase("photo")) {
				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.badgeImage.setVisibility(View.GONE);
				holder.fr_type_flag.setText("left a photo at");
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			}

			else if (elements.get(position).get("type_flag").equalsIgnoreCase("badges")) {
				holder.fr_type_flag.setVisibility(View.GONE);
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
				holder.video_bt.setVisibility(View.GONE);
				// Clears the white border so a recycled badge row does not show a framed empty
				// image.
				holder.checkin_img.setBackgroundDrawable(null);	
			}

			else if (elements.get(position).get("type_flag").equalsIgnoreCase("tips")) {
				holder.fr_type_flag.setVisibility(View.VISIBLE);
				holder.fr_type_flag.setText("left a tip at");
				holder.badgeImage.setVisibility(View.GONE);	
				holder.fr_venu_add.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			}
			else {

				if (elements.get(position).get("type_flag").equalsIgnoreCase("user_checkin_place") && (firiendList.get(position).get("UserCheckIn").equalsIgnoreCase("Y"))) 
					{
					 holder.fr_type_flag.setVisibility(View.VISIBLE);
					 holder.fr_type_flag.setText("is at");
					} 
				else {
					
					holder.fr_type_flag.setVisibility(View.VISIBLE);
					holder.fr_type_flag.setText("was at");
				}
				holder.checkin_img.setBackgroundResource(R.drawable.border_with_solid_white);
				holder.badgeImage.setVisibility(View.GONE);
				holder.fr_leavecling_bt.setVisibility(View.GONE);
			}

			
			holder.list_name.setVisibility(View.VISIBLE);
			holder.newvenu_name.setVisibility(View.VISIBLE);
			holder.list_name.setText(firiendList.get(position).get("name"));
			holder.newvenu_name.setText(firiendList.get(position).get("venuname"));
			// comment_count comes from CommentCount for check-ins and from ActivityCommentsCount
			// otherwise; a non-zero count selects the filled icon. A non-numeric value would throw
			// from parseInt.
			holder.fr_comments_bt.setText(elements.get(position).get("comment_count"));
			if(elements.get(position).get("comment_count")!=null && Integer.parseInt(elements.get(position).get("comment_count"))!=0)
			{
				holder.fr_comments_bt.setBackgroundResource(R.drawable.comments_filled);
			}
			else
			{
				holder.fr_comments_bt.setBackgroundResource(R.drawable.comments_unfilled);
			}
			holder.date.setText(elements.get(position).get("time_val"));
			
			// The name opens the friend's profile only when a name is present, but the listener is
			// not cleared otherwise, so a recycled row may keep the listener from the row it
			// showed before.
			if ((elements.get(position).get("name") != null)
					&& (elements.get(position).get("name").length() != 0)) {
				
				holder.list_name
						.setOnClickListener(new OnVenuClickListener(position,
								firiendList));
		}
		if ((elements.get(position).get("venuname") != null)
				&& (elements.get(position).get("venuname").length() != 0)) {
			holder.newvenu_name
					.setOnClickListener(new OnnewVenuClickListener(position,
							elements));
		}

		// The URL is stored as the view tag before loading the image, matching the ImageLoader
		// call that follows.
		holder.image.setTag(elements.get(position).get("img"));
		image_loader.DisplayImage(elements.get(position).get("img"), FriendTopNew.this, holder.image);
		holder.image.setOnClickListener(new OnImageProfileClickListener(position));
			
			// A CheckinPhoto of 2 or more characters is shown. Badge rows put it in badgeImage,
			// which opens DisplayBadgeDetails; other rows put it in checkin_img, which opens the
			// comments screen.
			if (elements.get(position).get("CheckinPhoto").length() >= 2) {
				holder.checkin_img.setVisibility(View.VISIBLE);
				if(!elements.get(position).get("type_flag").equalsIgnoreCase("badges"))
				{ holder.badgeImage.setVisibility(View.GONE);
				holder.checkin_img.setTag(elements.get(position).get("CheckinPhoto"));
				image_loader1.DisplayImage(elements.get(position).get("CheckinPhoto"),FriendTopNew.this, holder.checkin_img);}
				else
				{
					holder.badgeImage.setVisibility(View.VISIBLE);
					holder.badgeImage.setTag(elements.get(position).get("CheckinPhoto"));
					image_loader1.DisplayImage(elements.get(position).get("CheckinPhoto"),FriendTopNew.this, holder.badgeImage);
					holder.checkin_img.setVisibility(View.GONE);
					holder.checkin_img.setOnClickListener(null);
				}
				
				if(elements.get(position).get("type_flag").equalsIgnoreCase("badges"))
				{
				
					holder.video_bt.setVisibility(View.GONE);
					holder.checkin_img.setOnClickListener(null);
					holder.badgeImage.setOnClickListener(new OnBadgeClickListener(position, elements));
				}
				
				else {
					
					holder.checkin_img.setOnClickListener(null);
					holder.checkin_img.setOnClickListener(new OnCommentsClickListener(position, elements));
				}
			}
			else if(elements.get(position).get("ThumbnailForCheckInVideo").length() < 2){
				holder.checkin_img.setVisibility(View.GONE);
				holder.checkin_img.setOnClickListener(null);
			}
			
			// Text that is only whitespace counts as empty. When there is a tip, its bubble
			// replaces the venue address line.
			if ((elements.get(position).get("comment_text").trim().length() != 0)) {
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
			
			
				holder.comments_container
						.setOnClickListener(new OnCommentsClickListener(
								position, elements));
				holder.fr_comments_bt
				.setOnClickListener(new OnCommentsClickListener(
						position, elements));
			 
			 // Tapping anywhere else on the row opens the venue, or for user_checkin_place rows
			 // the comments screen; see OnnewVenuClickListener.
			 convertView.setOnClickListener(new OnnewVenuClickListener(position,
								elements));
		
			
			return convertView;

		}

		class ViewHolder {
			TextView list_name, date, newvenu_name, fr_venu_add,fr_tips,fr_type_flag,child_time;
			ImageView image, checkin_img, vip_status,badgeImage,fr_tips_top,fr_tips_bottom;
			Button fr_comments_bt;
			ImageButton fr_leavecling_bt,video_bt,play_audio;
			LinearLayout comments_container;
			RelativeLayout Audio_controls;
		    SeekBar child_seekbar;
		    TextView child_msg;
			
		}
		/**
		 * Opens MyProfile for the row's user. The list passed in is not kept; the id is read from
		 * firiendList at click time.
		 */
		private class OnVenuClickListener implements View.OnClickListener {
			private int mPosition;

			public OnVenuClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FriendTopNew.this, MyProfile.class);
				i.putExtra("new_clings_id",firiendList.get(mPosition).get("clingleid"));
				startActivity(i);


			}
		}

		/**
		 * Opens Common_comments_friends with the row's ids and display fields. It also passes the
		 * current page and position and puts the row map in DataHolder. This activity then
		 * finishes, so it is rebuilt when the user returns.
		 */
		private class OnCommentsClickListener implements View.OnClickListener {

			private int mPosition;

			OnCommentsClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FriendTopNew.this,
						Common_comments_friends.class);
				i.putExtra("checkinId", firiendList.get(mPosition).get("CheckInId"));
				i.putExtra("placeId", firiendList.get(mPosition).get("place_id"));
				i.putExtra("lanvovoId", firiendList.get(mPosition).get("clingleid"));
				i.putExtra("typeflag", firiendList.get(mPosition).get("type_flag"));
				DataHolder dh = new DataHolder();
				i.putExtra("page", page);
				i.putExtra("position", mPosition);
				dh.setHashMapOfStrings(firiendList.get(mPosition));
				i.putExtra("comment_count",firiendList.get(mPosition).get("comment_count"));
				i.putExtra("profile_name",firiendList.get(mPosition).get("name"));
				i.putExtra("placename",firiendList.get(mPosition).get("venuname"));
				i.putExtra("address",firiendList.get(mPosition).get("venuaddress"));
				i.putExtra("top_createddate",firiendList.get(mPosition).get("time_val"));
				i.putExtra("profile_image_url",firiendList.get(mPosition).get("img"));
				i.putExtra("message",firiendList.get(mPosition).get("comment_text"));
				startActivity(i);
				finish();


			}
		}
		private class OnImageProfileClickListener implements View.OnClickListener {
			private int mPosition;

			OnImageProfileClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FriendTopNew.this, MyProfile.class);
				i.putExtra("new_clings_id",firiendList.get(mPosition).get("clingleid"));
				startActivity(i);


			}

		}
		/**
		 * Downloads and plays the row's CheckinVideo, but only when external storage is mounted,
		 * since LoadvedioTask writes the file there.
		 */
		private class OnVideoClickListener implements View.OnClickListener {
			private int mPosition;

			OnVideoClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				if (isSdPresent()) {

					getVideo(firiendList.get(mPosition).get("CheckinVideo"));
				} else {
					Toast.makeText(getApplicationContext(),
							"Please Insert SD card", Toast.LENGTH_SHORT).show();
				}


			}
		}
		/**
		 * Opens Leave_Clinglewithouttap for the row's venue and user with fromwhere "venuedetail".
		 */
		private class OnLeaveLanvovoClickListener implements View.OnClickListener {
			private int mPosition;

			OnLeaveLanvovoClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(FriendTopNew.this,Leave_Clinglewithouttap.class);
				i.putExtra("category",firiendList.get(mPosition).get("Category"));
				i.putExtra("placename",firiendList.get(mPosition).get("venuname"));
				i.putExtra("source",firiendList.get(mPosition).get("Source"));
				i.putExtra("placeid",firiendList.get(mPosition).get("place_id"));
				i.putExtra("usernameclingleid",firiendList.get(mPosition).get("clingleid"));
				i.putExtra("fromwhere", "venuedetail");
				startActivity(i);


			}
		}
		private class OnBadgeClickListener implements View.OnClickListener {


			private int mPosition;

			/**
			 * Opens badge details only when the row is still a badge at click time, reading
			 * BadgeId from firiendList.
			 */
			OnBadgeClickListener(int position,ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {
				if(firiendList.get(mPosition).get("type_flag").equalsIgnoreCase("badges")){
				Intent i = new Intent(FriendTopNew.this,DisplayBadgeDetails.class);
				i.putExtra("badgeId", firiendList.get(mPosition).get("BadgeId"));
				i.putExtra("new_clings_id", firiendList.get(mPosition).get("clingleid"));
				startActivity(i);
				}
				}
		}
		/**
		 * Per-row audio control. The first tap stops every other clip, then streams url into a new
		 * MediaPlayer kept in the shared childMediaplayer field. A tap after playback has started
		 * stops it. Progress is drawn by a Runnable that posts itself again every 10 ms while the
		 * clip plays.
		 */
		private class OnNewAudioClickListener implements View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
			String url;
			ImageButton mybt;
			SeekBar seekbar;
			boolean isStarted,isPaused = false;
			 private final Handler handler = new Handler();
			TextView time_counter,msg_displayer;
			OnNewAudioClickListener(String myurl,SeekBar mysk,TextView timecounter,TextView msg) {
				url = myurl;
				seekbar=mysk;
				
				isStarted = false;
				time_counter=timecounter;
				msg_displayer=msg;
			}

			@Override
			public void onClick(View arg0) {
			
				// isStarted becomes true only in onPrepared, so a tap while the clip is still
				// downloading takes this start path again and replaces the player.
				if (isStarted==false) {
					callALLStop();
						
					mybt = (ImageButton) arg0;
					btset.add(mybt);
					seekbar.setProgress(0);
					seekset.add(seekbar);
					time_counter.setText("");
					msg_displayer.setText("Downloading..");
					isStarted = false;
					
					
					
					// The player is registered in mpset and its controls in seekset and btset
					// before preparing, so callALLStop from another row or from onPause can
					// release it.
					childMediaplayer = new MediaPlayer();
					mpset.add(childMediaplayer);
					childMediaplayer.setOnCompletionListener(this);
				    childMediaplayer.setOnErrorListener(this);
					try {
							// Plays on the ring stream. prepareAsync returns at once and
							// onPrepared starts playback; errors in these setup calls are only
							// printed.
							childMediaplayer.setAudioStreamType(AudioManager.STREAM_RING);
							childMediaplayer.setDataSource(url);
							childMediaplayer.setOnPreparedListener(this);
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
			/**
			 * At the end of the clip the controls are reset and the player released.
			 */
			public void onCompletion(MediaPlayer mp) {
				callStop();
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				seekbar.setSecondaryProgress(percent);
			
			}

			/**
			 * Returning false lets MediaPlayer also call onCompletion, which resets the controls
			 * through callStop.
			 */
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isStarted = false;
				return false;
			}
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The seek bar range becomes the duration in milliseconds, so getCurrentPosition
				// can be used directly as progress.
				seekbar.setMax(mp.getDuration());
				msg_displayer.setText(" ");
				if (!mp.isPlaying()) {isStarted = true;
					mp.start();mybt.setImageResource(R.drawable.cling_audio_stop);
				}else{mp.pause();mybt.setImageResource(R.drawable.cling_audio_play);
				
				}
				primarySeekBarProgressUpdater();
			}
			 private final Runnable notification = new Runnable() {
			        public void run() { if(isStarted){ primarySeekBarProgressUpdater(); }
			        }
			    };
			/**
			 * Advances the seek bar and shows elapsed seconds, for example 12340 ms as "12.34",
			 * then posts itself again 10 ms later. It stops posting once the player is paused,
			 * finished or past its duration, and any exception resets the controls through
			 * callStop.
			 */
			private void primarySeekBarProgressUpdater() {
				
					try{
						if (childMediaplayer !=null && childMediaplayer.isPlaying() && childMediaplayer.getCurrentPosition() < childMediaplayer.getDuration()) {
							seekbar.setProgress(childMediaplayer.getCurrentPosition());
							DecimalFormat  myFormatter = new DecimalFormat("##.##");
							time_counter.setText(String.valueOf(myFormatter.format((float)childMediaplayer.getCurrentPosition()/1000)));
							handler.postDelayed(notification, 10);}}catch(Exception ex){ex.printStackTrace();callStop();}
			}void callStop(){
			
		    	seekbar.setProgress(0);
		    	time_counter.setText("");
		    	mybt.setImageResource(R.drawable.cling_audio_play);
		    	handler.removeCallbacks(notification);
			
				childMediaplayer.release();
			
				isStarted = false;
		
		}
		}
		/**
		 * Keeps the list it was given, unlike the other row listeners, which read firiendList.
		 */
		private class OnnewVenuClickListener implements View.OnClickListener {
			ArrayList<HashMap<String, String>> elements = new ArrayList<HashMap<String, String>>();
			private int mPosition;

			public OnnewVenuClickListener(int position,
					ArrayList<HashMap<String, String>> _elements) {
				mPosition = position;
				elements = _elements;
			}

			@Override
			public void onClick(View v) {
				
				// Rows other than user_checkin_place open Venudetails for the place.
				// user_checkin_place rows open the comments screen exactly as
				// OnCommentsClickListener does, including finishing this activity.
				if (!elements.get(mPosition).get("type_flag").equalsIgnoreCase("user_checkin_place")) {
					Intent i = new Intent(FriendTopNew.this, Venudetails.class);
					i.putExtra("LanvovoId", clingleid);
					i.putExtra("Category", elements.get(mPosition).get("Category"));
					i.putExtra("Id", elements.get(mPosition).get("place_id"));
					startActivity(i);
				} else {
					Intent i = new Intent(FriendTopNew.this,
							Common_comments_friends.class);
					i.putExtra("checkinId", elements.get(mPosition).get("CheckInId"));
					i.putExtra("placeId", elements.get(mPosition).get("place_id"));
					i.putExtra("lanvovoId", elements.get(mPosition).get("clingleid"));
					i.putExtra("typeflag", elements.get(mPosition).get("type_flag"));
					i.putExtra("page", page);
					i.putExtra("position", mPosition);
					DataHolder dh = new DataHolder();
					dh.setHashMapOfStrings(elements.get(mPosition));
					i.putExtra("comment_count",elements.get(mPosition).get("comment_count"));
					i.putExtra("profile_name",elements.get(mPosition).get("name"));
					i.putExtra("placename",elements.get(mPosition).get("venuname"));
					i.putExtra("address",elements.get(mPosition).get("venuaddress"));
					i.putExtra("top_createddate",elements.get(mPosition).get("time_val"));
					i.putExtra("profile_image_url",elements.get(mPosition).get("img"));
					i.putExtra("message",elements.get(mPosition).get("comment_text"));
					startActivity(i);
					finish();
				}


			}
		}
	}

	/**
	 * Releases every player started from an audio row and puts each tracked seek bar and button
	 * back to the idle state, then empties all three sets so nothing is released twice.
	 */
	public void callALLStop(){
		
	
		for(MediaPlayer mp:mpset){if(mp!=null){mp.release();}}mpset.clear();
		for(SeekBar smp:seekset){if(smp!=null){smp.setProgress(0);}}seekset.clear();
		for(ImageButton btmp:btset){if(btmp!=null){btmp.setImageResource(R.drawable.cling_audio_play);}}btset.clear();
		
	}

	/**
	 * loading true and stopOverLoading 0 mean no page is loaded on resume; the next scroll
	 * gesture, through onScrollStateChanged, allows loading again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loading = true;
		stopOverLoading = 0;
		if (settings.getBoolean("isLogOut", false))
		finish();

		int count = settings.getInt("noti_count", 0);
		if (count > 0) {
			((Button)findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.noti_icon)).setText(String.valueOf(count));
		} else
			((Button)findViewById(R.id.noti_icon)).setVisibility(View.GONE);

		// The receiver is registered with mnHandler as its scheduler, so onReceive runs on that
		// handler's thread and only forwards SWITCH_TAB.
		receiver = new NotificationReceiver();
		registerReceiver(receiver, new IntentFilter(	"com.lanvovo.notificationRecived"), null, mnHandler);
	}

	@Override
	protected void onPause() {
		// Audio stops and the receiver registered in onResume is removed whenever the screen
		// leaves the foreground.
		super.onPause();
		callALLStop();
		unregisterReceiver(receiver);
	}
	@Override
	public void onDestroy() {
		// Cancels every task that is still running so none of them posts to a destroyed activity,
		// then drops the list data, the image caches and all audio players.
		super.onDestroy();
		if (mLoggedOutReceiver != null) unregisterReceiver(mLoggedOutReceiver);
		getListView().setOnScrollListener(null);
		if (mBitmap != null)mBitmap.recycle();

		if (downloadvideotask != null && downloadvideotask.getStatus() == AsyncTask.Status.RUNNING)
			downloadvideotask.cancel(true);
		if (getRecentActivity != null && getRecentActivity.getStatus() == AsyncTask.Status.RUNNING)
			getRecentActivity.cancel(true);
		if (getMoreRecentActivity != null && getMoreRecentActivity.getStatus() == AsyncTask.Status.RUNNING)
			getMoreRecentActivity.cancel(true);
		if (getlastcheckinfriends != null && getlastcheckinfriends.getStatus() == AsyncTask.Status.RUNNING)
			getlastcheckinfriends.cancel(true);

		if(firiendList!=null){firiendList.clear();}
		if(firiendNearByList!=null){firiendNearByList.clear();}
		if(getbits!=null){getbits.clear();}
		if (pd!=null){pd.dismiss();}
		if(image_loader!=null){image_loader.clearCache();}
		if(image_loader1!=null){image_loader1.clearCache();}
		callALLStop();
		if(childMediaplayer!=null){childMediaplayer.release();}
		System.gc();

				
	}
	/**
	 * Only id 0 is built: the "No Connection" alert, whose OK button closes this activity. Any
	 * other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Connection");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Please be sure your device is connected to the Internet, then try again");
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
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
	 * First load of the feed: posts device, user, page and limit, and parses the response into a
	 * fresh firiendList. The optional lastcheckin object fills the top_* fields and downloads its
	 * picture. onPostExecute binds the rows or shows the no-check-ins state.
	 */
	private class GetAllFriendTopNewsTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(FriendTopNew.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		JSONObject obj, root_obj, checkins_obj, latstcheckins_obj;

		JSONArray item_array;

		@Override
		protected Boolean doInBackground(String... params) {
			// A new list is assigned on the worker thread, so start is always 0, and noMoreList
			// below is set only when the page has no items.
			firiendList = new ArrayList<HashMap<String, String>>();
			int start=firiendList.size();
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
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				// A null response counts as a fetch error; noCheckins keeps its previous value, so
				// the else branch shows the error toast.
				if(res==null)return false;

				obj = new JSONObject(res);
				serverdate = obj.getString("server_current_time")
						.toString();
				root_obj = obj.getJSONObject("response");

				// No "checkins" object means the user has no feed at all, and onPostExecute shows
				// the nocheckin view instead of the list.
				if (!root_obj.has("checkins")) {
					noCheckins = true;
					return false;
				}
				else{
					noCheckins = false;

					checkins_obj = root_obj.getJSONObject("checkins");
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
						top_commenttext =            latstcheckins_obj.getString("CommentText");
						top_CreateDate =             latstcheckins_obj.getString("CreateDate");
						top_type_flag =              latstcheckins_obj.getString("TypeFlag");
						top_private_flag =           latstcheckins_obj.getString("PrivateFlag");
						top_photo_count =            latstcheckins_obj.getString("PhotoCount");
						top_comment_count =          latstcheckins_obj.getString("CommentCount");
					} else {
						top_name = null;
						top_venu = null;
						top_private_flag = null;
					}
					item_array = checkins_obj.getJSONArray("item");
					if (item_array != null) {
						// A new map is made after each add, so every row keeps its own fields.
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {
							type_flag = item_array.getJSONObject(i).getString("TypeFlag");

							// Check-ins carry their own CommentCount; other activity types use
							// ActivityCommentsCount.
							if (type_flag.equalsIgnoreCase("checkin")|| type_flag.equalsIgnoreCase("user_checkin_place")) {
								comment_count = item_array.getJSONObject(i).getString("CommentCount");
							} else {
								comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
							}
							// Relative time label built from the server's current time rather than
							// the device clock.
							time = Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));

							map.put("serverdate", serverdate);
							map.put("name", item_array.getJSONObject(i).getString("UserName"));
							map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
							map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
							map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
							map.put("img",item_array.getJSONObject(i).getString("ProfilePicture"));
							map.put("vipStatus", item_array.getJSONObject(i)
											.getString("VipStatus"));
							map.put("BadgeId", item_array.getJSONObject(i)
									.getString("BadgeId"));
							map.put("UserCheckIn", item_array.getJSONObject(
									i).getString("UserCheckIn"));
							map.put("Source", item_array.getJSONObject(i)
									.getString("Source"));

							map.put("venuaddress", item_array.getJSONObject(
									i).getString("Address"));
							map.put("comment_text", item_array.getJSONObject(
									i).getString("CommentText"));
							map.put("CheckinPhoto", item_array.getJSONObject(
									i).getString("CheckinPhoto"));
							// Devices flagged as 3GP-capable get the 3gp file when it is longer
							// than 2 characters; all others get the MP4 URL. The thumbnail is the
							// same either way.
							if (is3GPSupport && item_array.getJSONObject(i).getString("Video3gp") != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
							}
							else{
								Utils.printMethod("video ", "system.out", is3GPSupport+"");
								map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
								map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
							}
							// Audio is stored only for SoundCloud (AudioFileName) or Recorded
							// (Mp3AudioFileName) items; any other type leaves the key absent,
							// which getView treats as no audio.
							if (item_array.getJSONObject(i)
									.getString("AudioType")
									.equalsIgnoreCase("SoundCloud")) {
								map.put("Audio", item_array.getJSONObject(i)
										.getString("AudioFileName"));
							} else if (item_array.getJSONObject(i)
									.getString("AudioType")
									.equalsIgnoreCase("Recorded")) {
								map.put("Audio", item_array.getJSONObject(i)
										.getString("Mp3AudioFileName"));
								Utils.printMethod("--Mp3AudioFileName--", "system.out", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
							}
							map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
							map.put("Category", item_array.getJSONObject(i).getString("Category"));
							map.put("time_val", time);
							map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
							map.put("CheckInId", item_array.getJSONObject(i).getString("CheckInId"));
							map.put("photo_count", item_array.getJSONObject(i).getString("PhotoCount"));
							map.put("comment_count", comment_count);
							map.put("type_flag", type_flag);

							firiendList.add(map);
							map = new HashMap<String, String>();
						}
					}
					int end=firiendList.size();
					if(start==end)noMoreList=true;
				}
				

			} catch (Exception e) {
				e.printStackTrace();

				return false;

			}
			return true;
		}

		/**
		 * Downloads the image at url, with spaces encoded as %20, and decodes it as RGB_565. The
		 * previous discoverd_image is recycled first and replaced, and that field is what the
		 * method returns. On an IOException the field keeps its old value.
		 */
		private Bitmap Image_download(String url) {
			String trimed_url = url.replace(" ", "%20");

			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				int scale = 1;
				if (bmOptions.outHeight > 70 || bmOptions.outWidth > 70)
				{
					scale = (int) Math.pow(2, (int) Math.round(Math.log(70/ (double) Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bmOptions.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;
				httpRequest = new HttpGet(trimed_url);

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream instream = bufHttpEntity.getContent();
				if (discoverd_image != null)
					discoverd_image.recycle();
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

			// Rows are bound only when the page was not empty; an empty successful page leaves the
			// screen unchanged.
			if (res) {
				if((!noMoreList))
				{


				if (top_private_flag != null) {
					top_temp = Utils.timecalculation(serverdate, top_CreateDate);
					top_private_flag.equalsIgnoreCase("N");
				}
					loadList(firiendList);
				}
			}
			else if(noCheckins)
			{
				((TextView) findViewById(R.id.when)).setVisibility(View.GONE);
				findViewById(R.id.nocheckin).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			}
			else {
				Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reload of page 1 from the Refresh menu item. It parses into a task-local list and on success
	 * copies the rows into the existing firiendList, so an adapter already bound to that list only
	 * needs notifyDataSetChanged.
	 */
	private class GetAllFriendTopNewsForPullToRefreshTask extends
			AsyncTask<String, Void, Boolean> {
		ArrayList<HashMap<String, String>> locallist = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the worker always starts from an
			// empty local list.
			locallist.clear();
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(FriendTopNew.this);
			pd.setMessage("Refreshing ...");
			pd.show();
		}

		JSONObject obj, root_obj, checkins_obj, latstcheckins_obj;

		JSONArray item_array;

		@Override
		protected Boolean doInBackground(String... params) {
			int start=locallist.size();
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
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res==null)return false;
				if(Utils.LOGTHIS)
				Log.v("Fr", "Pull to refresh --"+res);

				obj = new JSONObject(res);
				serverdate = obj.getString("server_current_time")
						.toString();
				root_obj = obj.getJSONObject("response");

				// No "checkins" object: onPostExecute opens the NoCheckins screen.
				if (!root_obj.has("checkins")) {
					noCheckins = true;
					return false;
				}
				noCheckins = false;

				checkins_obj = root_obj.getJSONObject("checkins");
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
					top_commenttext =            latstcheckins_obj.getString("CommentText");
					top_CreateDate =             latstcheckins_obj.getString("CreateDate");
					top_type_flag =              latstcheckins_obj.getString("TypeFlag");
					top_private_flag =           latstcheckins_obj.getString("PrivateFlag");
					top_photo_count =            latstcheckins_obj.getString("PhotoCount");
					top_comment_count =          latstcheckins_obj.getString("CommentCount");
				} else {
					top_name = null;
					top_venu = null;
					top_private_flag = null;
				}
				item_array = checkins_obj.getJSONArray("item");
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						type_flag = item_array.getJSONObject(i).getString("TypeFlag");
						name = item_array.getJSONObject(i).getString("UserName");
						String temp_img = item_array.getJSONObject(i).getString("ProfilePicture");
						photo_count = item_array.getJSONObject(i).getString("PhotoCount");

						if (type_flag.equalsIgnoreCase("checkin")|| type_flag.equalsIgnoreCase("user_checkin_place")) {
							comment_count = item_array.getJSONObject(i).getString("CommentCount");
						} else {
							comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
						}
						vipStatus = item_array.getJSONObject(i).getString("VipStatus");
						CheckInId = item_array.getJSONObject(i).getString("CheckInId");
						CreateDate = item_array.getJSONObject(i).getString("CreateDate");
						time = Utils.timecalculation(serverdate, CreateDate);

						map.put("serverdate", serverdate);
						map.put("name", item_array.getJSONObject(i).getString("UserName"));
						map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
						map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
						map.put("UserCheckIn", item_array.getJSONObject(i).getString("UserCheckIn"));
						map.put("img", temp_img);
						map.put("vipStatus", vipStatus);
						map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
						map.put("Source", item_array.getJSONObject(i).getString("Source"));

						map.put("venuaddress", item_array.getJSONObject(i).getString("Address"));
						map.put("comment_text", item_array.getJSONObject(i).getString("CommentText"));
						map.put("CheckinPhoto", item_array.getJSONObject(i).getString("CheckinPhoto"));
						if (is3GPSupport && item_array.getJSONObject(i).getString("Video3gp") != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {
						map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
						map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						}
						else{
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						}
						if (item_array.getJSONObject(i).getString("AudioType").equalsIgnoreCase("SoundCloud")) {
							map.put("Audio", item_array.getJSONObject(i).getString("AudioFileName"));
						} else if (item_array.getJSONObject(i).getString("AudioType").equalsIgnoreCase("Recorded")) {
							map.put("Audio", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
							Utils.printMethod("--Mp3AudioFileName--", "system.out", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
						}
						map.put("CreateDate", CreateDate);
						map.put("Category", item_array.getJSONObject(i).getString("Category"));
						map.put("time_val", time);
						map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("CheckInId", CheckInId);
						map.put("photo_count", photo_count);
						map.put("comment_count", comment_count);
						map.put("type_flag", item_array.getJSONObject(i).getString("TypeFlag"));

						locallist.add(map);
						map = new HashMap<String, String>();
					}
				}
				// locallist starts empty, so noMoreList is set only when the reloaded page has no
				// items.
				int end=locallist.size();
				if(start==end)noMoreList=true;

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
				int scale = 1;
				if (bmOptions.outHeight > 70 || bmOptions.outWidth > 70)
				{
					scale = (int) Math.pow(2, (int) Math.round(Math.log(70/ (double) Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
				}
				bmOptions.inSampleSize = scale;
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bmOptions.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = new HttpGet(trimed_url);

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream instream = bufHttpEntity.getContent();
				if (discoverd_image != null)
					discoverd_image.recycle();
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
				if((!noMoreList))
				{
				if (top_private_flag != null) {
					top_temp = Utils.timecalculation(serverdate, top_CreateDate);
					top_private_flag.equalsIgnoreCase("N");
				}
					// firiendList is cleared and refilled in place rather than replaced, since the
					// adapter and the row listeners hold references to this list.
					firiendList.clear();
					for(int i=0;i<locallist.size();i++){firiendList.add(locallist.get(i));}
					if (adap == null) loadList(firiendList); else adap.notifyDataSetChanged();}
				else{getListView().removeFooterView(footerView);}
			}
			else if(noCheckins)
			{
				startActivity(new Intent(FriendTopNew.this,NoCheckins.class)); 
			}
			else {
				Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Fetches each friend's last check-in (place, category, place id and relative time) into
	 * firiendNearByList, which is emptied in onPreExecute before each run.
	 */
	private class GetAllFriendListLastCheckinTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(FriendTopNew.this);
			pd.setMessage("Loading Friends Nearby ...");
			firiendNearByList.clear();
			pd.show();
		}

		JSONObject obj, root_obj, item_obj, friends_obj, lastcheckin_obj;

		JSONArray item_array, lastcheckin_array;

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
				String res = pdata.postData(params[0]);
				if(res==null)return false;
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				String servertime = obj.getString("server_current_time");

				friends_obj = root_obj.getJSONObject("friends");
				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						// Every friend item must have a lastCheckin object; one without it throws
						// and fails the whole fetch.
						lastcheckin_obj = item_array.getJSONObject(i).getJSONObject("lastCheckin");
						map.put("Name", item_array.getJSONObject(i).getString("name"));
						map.put("id", item_array.getJSONObject(i).getString("id"));
						map.put("ProfilePicture", item_array.getJSONObject(i).getString("picture"));
						map.put("placename", lastcheckin_obj.getString("PlaceName"));
						map.put("time",      Utils.timecalculation(servertime,lastcheckin_obj.getString("DateTime")));
						map.put("Category",  lastcheckin_obj.getString("Category"));
						map.put("PlaceId",   lastcheckin_obj.getString("PlaceId"));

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
			
			if (pd != null)
				pd.dismiss();
			// A failed fetch only closes the dialog, with no message. An empty list shows "You
			// have no friends"; otherwise the list is passed to DisplayNearByFriendsList as the
			// "mylist" extra.
			if(res){
				if(firiendNearByList.size()==0){Toast.makeText(getApplicationContext(), "You have no friends", Toast.LENGTH_SHORT).show();}
				else{
				Intent i = new Intent(FriendTopNew.this,DisplayNearByFriendsList.class);
				i.putExtra("mylist", firiendNearByList);
				startActivity(i);}}

		}
	}
	protected void updateUi() {
		if (!credentials_found) {
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void startGetCredentials() {
		final Runnable r = new Runnable() {
			public void run() {
				try {
					Properties properties = new Properties();
					InputStream is = getResources().getAssets().open("AwsCredentials.properties");
					properties.load(is);

					String accessKeyId = properties.getProperty("accessKey");
					String secretKey = properties.getProperty("secretKey");

					if (accessKeyId == null || accessKeyId.equals("") || accessKeyId.equals("CHANGEME") ||
							secretKey == null || secretKey.equals("") || secretKey.equals("CHANGEME")) {
						credentials_found=false;
					} else {
						credentials = new BasicAWSCredentials(properties.getProperty("accessKey"), properties.getProperty("secretKey"));
						DataHolder dh = new DataHolder();
						dh.setBasicCredientails(credentials);
						credentials_found=true;
					}

				} catch (Exception exception) {
					exception.printStackTrace();
					credentials_found=false;
				}
				mHandler.post(postResults);
			}
		};

		Thread t = new Thread() {
			public void run() {
				r.run();
			}
		};
		t.start();
	}
	private final Runnable postResults = new Runnable() {
		public void run() {
			updateUi();
		}
	};
	private class LoadvedioTask extends AsyncTask<String, Void, File> {


		  private final int TIMEOUT_CONNECTION = 5000;
		    private final int TIMEOUT_SOCKET = 30000;
		
		@Override
		protected void onPreExecute() {
			if (pd != null)pd.dismiss();
			pd = null;
			pd = new ProgressDialog(FriendTopNew.this);
			pd.setMessage("Downloading ...");
			pd.show();
		}

		@Override
		protected File doInBackground(String... params) {
			String PATH;
			URL url;
			try {
				url = new URL(params[0]);
				URLConnection ucon = url.openConnection();
				   // Read timeout 5 s and connect timeout 30 s.
				   ucon.setReadTimeout(TIMEOUT_CONNECTION);
				   ucon.setConnectTimeout(TIMEOUT_SOCKET);
				   InputStream is = ucon.getInputStream();
				 
				BufferedInputStream inStream = new BufferedInputStream(is, 5120);
				PATH = Environment.getExternalStorageDirectory() + "/lanvovo-videos/";
				File outputdir = new File(PATH);

				if (!outputdir.exists())outputdir.mkdirs();

				String myurl = params[0].substring(params[0].lastIndexOf("/") + 1);

				File outputFile = new File(outputdir, myurl);

				if (!outputFile.exists()) {

					// Bytes go to a ".part" file that is renamed only after the whole stream is
					// read. An interrupted download therefore never leaves a file under the final
					// name that the exists() check above would mistake for a complete one.
					File partFile = new File(outputdir, myurl + ".part");
					FileOutputStream outStream = new FileOutputStream(partFile);
					byte[] buff = new byte[5 * 1024];
					int len;
					while ((len = inStream.read(buff)) != -1) {
						outStream.write(buff, 0, len);
					}

					outStream.flush();
					outStream.close();
					inStream.close();
					partFile.renameTo(outputFile);

				}

				return outputFile;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any failure returns null, and onPostExecute then shows an error toast and closes
			// this activity.
			return null;
		}

		@Override
		protected void onPostExecute(File res) {
			if (pd != null)pd.dismiss();
			if (res != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(res), "video/*");
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

	void getVideo(String url) {

		 downloadvideotask=new LoadvedioTask().execute(url);
	}

	/**
	 * True only when external storage is mounted and writable.
	 */
	public static boolean isSdPresent() {

		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

	}
	
	@Override
	   public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(this, NewLogin.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("finishThis", true);
		startActivity(i);
		finish();
	}
	public class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));

		}
	}
	/**
	 * loading blocks onScroll from starting another page while it is true; visibleThreshold is how
	 * many rows before the end a load starts.
	 */
	private int visibleThreshold = 1;
	private boolean loading = true;
	
	 
	
	/**
	 * Fetches the next page into a task-local list and appends it to firiendList only on the main
	 * thread in onPostExecute, so the adapter's list never changes from the worker thread.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			Log.v("Fr", "LoadMore Called ----------------->");
		}

		

		JSONObject obj, root_obj, checkins_obj;
		ArrayList<HashMap<String, String>> morelist = new ArrayList<HashMap<String, String>>();

		JSONArray item_array;

		@Override
		protected Boolean doInBackground(String... params) {
			
			int start=firiendList.size();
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

				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				if(res==null)return false;

				obj = new JSONObject(res);
				serverdate = obj.getString("server_current_time")
						.toString();
				root_obj = obj.getJSONObject("response");
				if (!root_obj.has("checkins")) {
					noCheckins = true;
					return false;
				}
				else{
					noCheckins = false;
					checkins_obj = root_obj.getJSONObject("checkins");
					item_array = checkins_obj.getJSONArray("item");
					if (item_array != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {
							type_flag = item_array.getJSONObject(i).getString("TypeFlag");

							if (type_flag.equalsIgnoreCase("checkin")|| type_flag.equalsIgnoreCase("user_checkin_place")) {
								comment_count = item_array.getJSONObject(i).getString("CommentCount");
							} else {
								comment_count = item_array.getJSONObject(i).getString("ActivityCommentsCount");
							}
							time = Utils.timecalculation(serverdate, item_array.getJSONObject(i).getString("CreateDate"));

							map.put("serverdate", serverdate);
							map.put("name", item_array.getJSONObject(i).getString("UserName"));
							map.put("clingleid", item_array.getJSONObject(i).getString("LanvovoId"));
							map.put("checkid", item_array.getJSONObject(i).getString("CheckInId"));
							map.put("venuname", item_array.getJSONObject(i).getString("PlaceName"));
							map.put("img",item_array.getJSONObject(i).getString("ProfilePicture"));
							map.put("vipStatus", item_array.getJSONObject(i).getString("VipStatus"));
							map.put("BadgeId", item_array.getJSONObject(i).getString("BadgeId"));
							map.put("UserCheckIn", item_array.getJSONObject(i).getString("UserCheckIn"));
							map.put("Source", item_array.getJSONObject(i).getString("Source"));

							map.put("venuaddress", item_array.getJSONObject(i).getString("Address"));
							map.put("comment_text", item_array.getJSONObject(i).getString("CommentText"));
							map.put("CheckinPhoto", item_array.getJSONObject(i).getString("CheckinPhoto"));
							if (is3GPSupport && item_array.getJSONObject(i).getString("Video3gp") != null && item_array.getJSONObject(i).getString("Video3gp").length() > 2) {
							map.put("CheckinVideo", item_array.getJSONObject(i).getString("Video3gp"));
							map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
							}
							else{
								map.put("CheckinVideo", item_array.getJSONObject(i).getString("Mp4Video"));
								map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
							}
							if (item_array.getJSONObject(i).getString("AudioType").equalsIgnoreCase("SoundCloud")) {
								map.put("Audio", item_array.getJSONObject(i).getString("AudioFileName"));
							} else if (item_array.getJSONObject(i).getString("AudioType").equalsIgnoreCase("Recorded")) {
								map.put("Audio", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
								Utils.printMethod("--Mp3AudioFileName--", "system.out", item_array.getJSONObject(i).getString("Mp3AudioFileName"));
							}
							map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
							map.put("time_val", time);
							map.put("Category", item_array.getJSONObject(i).getString("Category"));
							map.put("place_id", item_array.getJSONObject(i).getString("PlaceId"));
							map.put("CheckInId", item_array.getJSONObject(i).getString("CheckInId"));
							map.put("photo_count", item_array.getJSONObject(i).getString("PhotoCount"));
							map.put("comment_count", comment_count);
							map.put("type_flag", type_flag);

							morelist.add(map);
							map = new HashMap<String, String>();
						}
					}
					// start + morelist.size() equals start only when this page returned no items,
					// so an empty page marks the end of the feed.
					int end=start+morelist.size();
					if(start==end)noMoreList=true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			
			if(res){
				if(Utils.LOGTHIS)
				for (int i = 0; i < firiendList.size(); i++) {
				}
				// On the last page the footer is removed and loading stays true, so no more pages
				// are requested; otherwise the rows are appended and loading is cleared so the
				// next scroll can request another page.
				if (noMoreList){   
					getListView().removeFooterView(footerView);
					loading = true;}
				else {
				firiendList.addAll(morelist);
				adap.notifyDataSetChanged();
				 loading=false;
				}
			} 
	else if(noCheckins){
		loading = true;
		 getListView().removeFooterView(footerView);
	}
			else{
				// A failed page load shows an error, detaches the scroll listener so no further
				// loads start, and closes this activity.
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
				getListView().setOnScrollListener(null);
				finish();
				 
			}
		}
	}

	/**
	 * Number of load-more requests since the last resume or refresh. While it is 0,
	 * onScrollStateChanged controls loading; after the first request only LoadMoreList's result
	 * does.
	 */
	private int stopOverLoading=0;
	/**
	 * Loads the next page once the last row is within visibleThreshold rows of the screen. With 11
	 * items (10 rows plus footer), 6 visible and the first visible at 4: 11 - 6 = 5 <= 1 + 4 = 5,
	 * so a load starts.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if ((!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem))) {
           page++;
           stopOverLoading++;
           // page is already raised even when offline, and loading is set true either way, so no
           // load starts again until the flag is cleared.
           if(!Utils.isDataConnected(this)){showDialog(0);}
           else{
		   getMoreRecentActivity = new LoadMoreList().execute("http://checkins.example/service/api/v2.5/checkin/getFriendsTopNewsVIP_new.php",getDeviceId_2(), clingleid, (String.valueOf(page)), String.valueOf(LIST_LIMIT));}
           loading=true;
		}
		
	    
	}
	void stopParenrMediaPlayer(){
		mediaPlayer.release();
		   }
	
	 private MediaPlayer mediaPlayer;
	MediaPlayer childMediaplayer;
	   /**
	    * Until the first load-more, any scroll gesture (touch or fling) clears loading and lets
	    * onScroll fetch; going idle sets it back. This stops the first bind of the list from
	    * triggering a page load before the user has scrolled.
	    */
	   @Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		   if (stopOverLoading == 0) {
					if (scrollState == 0){
						loading = true;
						//SCROLL_STATE_FLING = 2
						//SCROLL_STATE_IDLE = 0
			            // SCROLL_STATE_TOUCH_SCROLL = 1;
						}else{
						loading = false;
				}
		  
		     }
		}
	  
	
}
