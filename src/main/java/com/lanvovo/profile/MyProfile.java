/*
 * Shows one person's profile and opens everything linked to it. onCreate decides whether the
 * profile is the user's own and sets what only the owner sees. It wires each section to open that
 * person's list through OnSectionClickListener, which sends empty lists to StarterPage using the
 * counts in profile. onResume reloads the profile with GetProfileTask each time the screen
 * returns, and showProfile redraws it from the loaded map. FriendTask sends or confirms a friend
 * request and reloads on success. A notification broadcast, delivered through mnHandler, refreshes
 * the unread count, and the bottom bar replaces this screen with the other tabs.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.Categorylist;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.lanvovo.venu.NearbyVenuList;
import com.lanvovo.youandme.CommonClingsYouandMe;
import com.lanvovo.youandme.YouAndMeLand;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A person's profile: the own one without "new_clings_id" (the bottom bar's "Me"), anyone's with it.
 * It shows the person and their counts and opens each of their lists; on another user's profile it
 * adds them as a friend or confirms their request, and opens what the two have in common.
 */
public class MyProfile extends Activity {

	/**
	 * Message code that NotificationReceiver posts and mnHandler handles.
	 */
	public static final int SWITCH_TAB = 2545;
	/**
	 * Static and replaced on every onResume; the instance registered there is the one onPause
	 * unregisters.
	 */
	protected static NotificationReceiver receiver;
	private ProgressDialog pd;
	SharedPreferences settings;
	/**
	 * clingleid is the signed-in user and new_clings_id the person named by the Intent, which may
	 * be null. profileId is whichever of the two is shown.
	 */
	String clingleid, new_clings_id, profileId;
	boolean own;
	/**
	 * Last loaded profile fields, keyed by JSON name and all held as strings. It is empty before
	 * the first load, so until then every count lookup gives null and no section counts as empty.
	 */
	HashMap<String, String> profile = new HashMap<String, String>();
	ImageLoader image_loader;
	/**
	 * Kept so onDestroy can cancel them while they run.
	 */
	AsyncTask<String, Void, Boolean> getProfile, friendTask;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views.
	 */
	protected Handler mnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWITCH_TAB:
				showNotificationCount();
				break;
			}
		}
	};

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		clingleid = settings.getString("clingleid", "-1");
		new_clings_id = getIntent().getStringExtra("new_clings_id");
		// Feed rows about oneself open the profile with the own id: that is the own profile too.
		own = new_clings_id == null || new_clings_id.equals(clingleid);
		// For example, signed in as 12 and opened with new_clings_id 12 gives own and profileId
		// 12; opened with 40, it gives a visitor's view of profile 40.
		profileId = own ? clingleid : new_clings_id;
		image_loader = new ImageLoader(this);

		// Edit, clings and videos are for the owner only. The friend buttons, You and Me and the
		// request count start hidden, and showProfile decides them after the load.
		int ownOnly = own ? View.VISIBLE : View.GONE;
		findViewById(R.id.edit).setVisibility(ownOnly);
		findViewById(R.id.clings).setVisibility(ownOnly);
		findViewById(R.id.videos).setVisibility(ownOnly);
		findViewById(R.id.addfriend).setVisibility(View.GONE);
		findViewById(R.id.confirmfriend).setVisibility(View.GONE);
		findViewById(R.id.youandme_tab).setVisibility(View.GONE);
		findViewById(R.id.reqcountfrnd).setVisibility(View.GONE);

		// fromhelper is also passed on to the other tabs by the bottom bar.
		if (getIntent().getBooleanExtra("fromhelper", false)) {
			((TextView) findViewById(R.id.txthelper1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txthelper1)).setText(Html.fromHtml("Your <b>check-ins, badges, friends and wishlist</b> are all here!"));
			findViewById(R.id.txthelper1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.txthelper1).setVisibility(View.GONE);
				}
			});
		}

		// Each list opens for the person shown; a list the counts say is empty opens the "nothing yet" page.
		((View) findViewById(R.id.checkintxt).getParent()).setOnClickListener(
				new OnSectionClickListener(forUser(CheckIn.class), "CheckinCount", "C"));
		// Badges never go to the starter page: without a count key, empty() always returns false.
		findViewById(R.id.badges).setOnClickListener(new OnSectionClickListener(forUser(Badges.class), null, null));
		findViewById(R.id.vip).setOnClickListener(new OnSectionClickListener(forUser(Vip.class), "VipCount", "V"));
		// Friend requests are listed with the friends, so the list is empty only without either.
		findViewById(R.id.friends).setOnClickListener(new OnSectionClickListener(
				forUser(FriendlistLastseen.class).putExtra("myprofile", "myprofile"), "FriendCount", "F",
				"FriendRequestCount"));
		findViewById(R.id.leader).setOnClickListener(
				new OnSectionClickListener(new Intent(this, LeaderboardList.class), null, null));
		findViewById(R.id.discover).setOnClickListener(
				new OnSectionClickListener(forUser(Discoverer.class), "DiscoverCount", "D"));
		findViewById(R.id.photos).setOnClickListener(
				new OnSectionClickListener(forUser(PhotosGrid.class), "PhotoCount", "P"));
		findViewById(R.id.tips).setOnClickListener(
				new OnSectionClickListener(forUser(TipsList.class), "TipCount", "T"));
		findViewById(R.id.clings).setOnClickListener(new OnSectionClickListener(
				new Intent(this, CommonClingsYouandMe.class).putExtra("Profile", "Profile"), null, null));
		findViewById(R.id.videos).setOnClickListener(
				new OnSectionClickListener(new Intent(this, VideoLists.class), "VideoCount", "VI"));
		findViewById(R.id.edit).setOnClickListener(
				new OnSectionClickListener(new Intent(this, ProfileSetting.class), null, null));

		// WishList comes back by starting a new profile, so this one closes.
		findViewById(R.id.whislist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(forUser(WishList.class));
				finish();
			}
		});

		findViewById(R.id.youandme_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyProfile.this, YouAndMeLand.class);
				// youandme_tab becomes visible only in showProfile, so profile already holds the
				// picture and name when this runs.
				i.putExtra("new_clings_id", new_clings_id);
				i.putExtra("friend_image", profile.get("ProfilePicture"));
				i.putExtra("friend_name", profile.get("UserName"));
				startActivity(i);
			}
		});

		findViewById(R.id.addfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(MyProfile.this)) {
					showDialog(0);
				} else {
					// params[1] is the form key for the other person's id; sending and confirming
					// differ only in URL and key.
					friendTask = new FriendTask().execute(
							"http://api.example/app/api/v2.5/users/friend_request_send.php", "FriendId");
				}
			}
		});

		findViewById(R.id.confirmfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(MyProfile.this)) {
					showDialog(0);
				} else {
					friendTask = new FriendTask().execute(
							"http://social-app.example/api/v2.5/users/friend_request_approve.php", "FriendLanvovoId");
				}
			}
		});

		findViewById(R.id.noti_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNotifications();
			}
		});
		findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNotifications();
			}
		});

		// Bottom bar: "Me" is this screen.
		((Button) findViewById(R.id.bottomme)).setTextColor(Color.WHITE);
		Drawable myIcon = getResources().getDrawable(R.drawable.a_me);
		((Button) findViewById(R.id.bottomme)).setCompoundDrawablesWithIntrinsicBounds(null, myIcon, null, null);

		findViewById(R.id.bottomactivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(MyProfile.this)) {
					showDialog(0);
				} else {
					Intent i = new Intent(MyProfile.this, ActivityTab.class);
					// CLEAR_TOP closes the activities above an existing instance of the tab. This
					// screen finishes in any case, so tabs don't pile up.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
					finish();
				}
			}
		});

		// Check-in opens without a connection check, unlike the activity and explorer tabs.
		findViewById(R.id.bottomcheckin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyProfile.this, NearbyVenuList.class);
				i.putExtra("from", "checkin");
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivity(i);
				finish();
			}
		});

		findViewById(R.id.bottomclings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyProfile.this, Leave_Lanvovo.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivity(i);
				finish();
			}
		});

		findViewById(R.id.bottomexplorer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isDataConnected(MyProfile.this)) {
					showDialog(0);
				} else {
					Intent i = new Intent(MyProfile.this, Categorylist.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
					startActivity(i);
					finish();
				}
			}
		});

		// Already on the "Me" tab
		findViewById(R.id.bottomme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Without data, the alert's OK closes the screen; onResume also skips the load.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		}
	}

	/** An intent for one of the person's lists: the own lists take no id. */
	private Intent forUser(Class<?> screen) {
		Intent i = new Intent(this, screen);
		// own is false only when new_clings_id is set and differs from the user, so visitors'
		// lists always get a real id.
		if (!own)
			i.putExtra("new_clings_id", new_clings_id);
		return i;
	}

	private void loadProfile() {
		// Always loads the person shown, own or not; the task is kept so onDestroy can cancel it.
		getProfile = new GetProfileTask().execute(
				"http://api.example/app/api/v2.5/users/getUserProfile.php", profileId);
	}

	private void openNotifications() {
		// The unread count is cleared and the icon hidden before the connection check, so they are
		// reset even when notifications can't open.
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("noti_count", 0);
		edit.commit();
		findViewById(R.id.noti_icon).setVisibility(View.GONE);
		if (!Utils.isDataConnected(MyProfile.this)) {
			showDialog(0);
		} else {
			startActivity(new Intent(MyProfile.this, Notifications.class));
		}
	}

	private void showNotificationCount() {
		// The count lives in preferences; NotificationReceiver only triggers this re-read.
		int count = settings.getInt("noti_count", 0);
		if (count > 0) {
			((Button) findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.noti_icon)).setText(String.valueOf(count));
		} else {
			((Button) findViewById(R.id.noti_icon)).setVisibility(View.GONE);
		}
	}

	/** Shows the loaded profile: the person, the counts and what can be done with them. */
	private void showProfile() {
		((TextView) findViewById(R.id.user_name)).setText(profile.get("UserName"));
		((TextView) findViewById(R.id.user_address)).setText(profile.get("UserCity"));
		ImageView picture = (ImageView) findViewById(R.id.profile_image);
		picture.setTag(profile.get("ProfilePicture"));
		image_loader.DisplayImage(profile.get("ProfilePicture"), this, picture);

		((TextView) findViewById(R.id.checkintxt)).setText(profile.get("CheckinCount"));
		((TextView) findViewById(R.id.badgestxt)).setText(profile.get("BadgeCount"));
		((TextView) findViewById(R.id.viptxt)).setText(profile.get("VipCount"));
		((TextView) findViewById(R.id.friendscount)).setText(profile.get("FriendCount"));
		((TextView) findViewById(R.id.wishcount)).setText(profile.get("WishlistCount"));
		((TextView) findViewById(R.id.photoscount)).setText(profile.get("PhotoCount"));
		((TextView) findViewById(R.id.tipcount)).setText(profile.get("TipCount"));
		((TextView) findViewById(R.id.yourcount)).setText(profile.get("Points") + " points");

		String requests = profile.get("FriendRequestCount");
		// For example, own with FriendRequestCount "3" shows "3 friend requests". A count of "0",
		// or another person's profile, hides it.
		findViewById(R.id.reqcountfrnd).setVisibility(own && !"0".equals(requests) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.reqcountfrnd)).setText(requests + " friend requests");

		String status = profile.get("FriendStatus");
		// FriendStatus decides at most one button: "none" offers add, "request_received" offers
		// confirm, and any other value shows neither.
		findViewById(R.id.addfriend).setVisibility("none".equals(status) ? View.VISIBLE : View.GONE);
		findViewById(R.id.confirmfriend).setVisibility("request_received".equals(status) ? View.VISIBLE : View.GONE);
		findViewById(R.id.youandme_tab).setVisibility(own ? View.GONE : View.VISIBLE);
	}

	private String getDeviceId_2() {
		return ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	private class OnSectionClickListener implements View.OnClickListener {
		private Intent intent;
		/**
		 * countKey names the count that decides emptiness and emptyFor is the starter page's "for"
		 * value. alsoCounted lists further counts that must also be "0".
		 */
		private String countKey, emptyFor;
		private String[] alsoCounted;

		OnSectionClickListener(Intent intent, String countKey, String emptyFor, String... alsoCounted) {
			this.intent = intent;
			this.countKey = countKey;
			this.emptyFor = emptyFor;
			this.alsoCounted = alsoCounted;
		}

		private boolean empty() {
			// A list is empty only when every count is exactly "0"; a null key, a missing count or
			// any other text opens the list. For friends, FriendCount "0" with FriendRequestCount
			// "2" still opens the list.
			if (countKey == null || !"0".equals(profile.get(countKey)))
				return false;
			for (String key : alsoCounted)
				if (!"0".equals(profile.get(key)))
					return false;
			return true;
		}

		public void onClick(View v) {
			if (empty()) {
				Intent i = new Intent(MyProfile.this, StarterPage.class);
				i.putExtra("for", emptyFor);
				startActivity(i);
			} else {
				// The same Intent instance is started on every click.
				startActivity(intent);
			}
		}
	}

	// Loads the profile of params[1].
	private class GetProfileTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Filled on the worker thread and given to profile only on success, so a failed load keeps
		 * the old values on screen.
		 */
		HashMap<String, String> loaded = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(MyProfile.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				// The id posted as LanvovoId is the profile's person, not necessarily the
				// signed-in user.
				values.add(params[1]);

				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				JSONObject profile_obj = new JSONObject(res).getJSONObject("response").getJSONObject("profile");
				// Copies every field as a string, so counts arrive as text such as "0", the form
				// that empty() compares against.
				for (Iterator<?> names = profile_obj.keys(); names.hasNext();) {
					String name = (String) names.next();
					loaded.put(name, profile_obj.getString(name));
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
				// Swapped in on the UI thread, so listeners never see a half-filled map.
				profile = loaded;
				showProfile();
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Sends a friend request (params[1] = "FriendId") or confirms one ("FriendLanvovoId") for the person shown.
	private class FriendTask extends AsyncTask<String, Void, Boolean> {
		String message;

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(MyProfile.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				// The signed-in user goes as LanvovoId, and the person shown goes under the key in
				// params[1].
				values.add(clingleid);
				keys.add(params[1]);
				values.add(new_clings_id);

				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				JSONObject status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				// Kept even when success is not "Y", so the server's explanation can be shown.
				message = status_obj.optString("message");
				return status_obj.getString("success").equalsIgnoreCase("Y");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}
			if (res) {
				// FriendlistLastseen reloads its list when the friendship changed here.
				setResult(RESULT_OK);
				// Reloads so the buttons and counts match the changed friendship.
				loadProfile();
			} else if (message != null && message.length() > 0) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
		}
	}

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
					MyProfile.this.finish();
				}
			});
			result = builder.create();
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded on every return, so what was changed elsewhere (the profile, friends, lists) shows.
		if (Utils.isDataConnected(this))
			loadProfile();
		showNotificationCount();
		receiver = new NotificationReceiver();
		// mnHandler is the scheduler, so onReceive runs on the main thread.
		registerReceiver(receiver, new IntentFilter("com.lanvovo.notificationRecived"), null, mnHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume's registration, so the receiver listens only while the screen is in
		// front.
		unregisterReceiver(receiver);
	}

	public class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only running tasks are cancelled. A cancelled task skips onPostExecute, so no dialog or
		// view is touched after destruction.
		if (getProfile != null && getProfile.getStatus() == AsyncTask.Status.RUNNING)
			getProfile.cancel(true);
		if (friendTask != null && friendTask.getStatus() == AsyncTask.Status.RUNNING)
			friendTask.cancel(true);
		image_loader.clearCache();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
