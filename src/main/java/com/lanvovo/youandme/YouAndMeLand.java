/*
 * Landing screen pairing the signed-in user with one friend: it shows both photos and names, then
 * opens check-in, common clings, wishlist, badge or common-friends screens, each keyed by the
 * new_clings_id extra. The user's own photo, name and id come from the "twitprefss" preferences.
 * Each feature has an icon and a text label wired to the same action. Common friends are fetched
 * by GetFriendsTask, which posts device and user ids off the main thread under a progress dialog
 * and then opens FriendlistLastseen with the raw response. A logout broadcast, or OK on the
 * offline dialog, closes the screen.
 */
package com.lanvovo.youandme;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.Badges;
import com.lanvovo.profile.FriendlistLastseen;
import com.images.ImageLoader;

import java.util.ArrayList;

public class YouAndMeLand extends Activity {
	SharedPreferences setting;
	ImageButton check_In, badges, friends, wishlists;
	ImageView user_image, friend_image;
	String user_Image, user_Name, new_clings_id, serverdate;
	ImageLoader image_loader;
	TextView youarrow, mearrow;
	private ProgressDialog pd;
	private AsyncTask<String, Void, Boolean> friendsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.you_me_land);
		// Registered here and unregistered in onDestroy, so the screen closes on logout for its
		// whole lifetime, even while in the background.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		user_image = (ImageView) findViewById(R.id.user_image);
		friend_image = (ImageView) findViewById(R.id.friend_image);
		image_loader = new ImageLoader(this);
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		// Missing preferences fall back to the string "-1" rather than null.
		user_Image = setting.getString("clingleuserphoto", "-1");
		user_Name = setting.getString("clinglefirstname", "-1");
		user_image.setTag(user_Image);
		new_clings_id = getIntent().getStringExtra("new_clings_id");

		// The loader's cache is cleared before either photo is requested.
		image_loader.clearCache();
		image_loader.DisplayImage(user_Image, this, user_image);
		friend_image.setTag(getIntent().getStringExtra("friend_image"));
		image_loader.DisplayImage(getIntent().getStringExtra("friend_image"),
				this, friend_image);
		check_In = (ImageButton) findViewById(R.id.checkin);
		friends = (ImageButton) findViewById(R.id.friends);
		wishlists = (ImageButton) findViewById(R.id.wishlists);
		badges = (ImageButton) findViewById(R.id.badges);
		youarrow = (TextView) findViewById(R.id.youarrow);
		mearrow = (TextView) findViewById(R.id.mearrow);
		youarrow.setText("You");
		mearrow.setText(getIntent().getStringExtra("friend_name"));

		// When offline no click listeners are attached, so the buttons stay inert behind the
		// dialog.
		if (Utils.isDataConnected(this)) {
			check_In.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(YouAndMeLand.this,
							YouandMeCheckin.class);
					i.putExtra("new_clings_id", new_clings_id);
					startActivity(i);
				}
			});

			findViewById(R.id.clings).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(YouAndMeLand.this,
							CommonClingsYouandMe.class);
					i.putExtra("new_clings_id", new_clings_id);
					startActivity(i);
				}
			});
			findViewById(R.id.clingstxt).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(YouAndMeLand.this,
									CommonClingsYouandMe.class);
							i.putExtra("new_clings_id", new_clings_id);
							startActivity(i);
						}
					});
			findViewById(R.id.checkintxt).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(YouAndMeLand.this,
									YouandMeCheckin.class);
							i.putExtra("new_clings_id", new_clings_id);
							startActivity(i);
						}
					});
			friends.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap starts a fresh task and overwrites friendsTask, so only the latest
					// one is cancelled in onDestroy.
					friendsTask = new GetFriendsTask()
							.execute(new String[] { "http://api.example/social/api/v2.5/users/getCommonFriendsYouAndMe.php" });

				}
			});
			findViewById(R.id.friendstxt).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							friendsTask = new GetFriendsTask()
									.execute(new String[] { "http://api.example/social/api/v2.5/users/getCommonFriendsYouAndMe.php" });

						}
					});
			wishlists.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(YouAndMeLand.this,
							YouandMeWishlist.class);
					i.putExtra("new_clings_id", new_clings_id);
					startActivity(i);
				}
			});
			findViewById(R.id.wishliststxt).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(YouAndMeLand.this,
									YouandMeWishlist.class);
							i.putExtra("new_clings_id", new_clings_id);
							startActivity(i);
						}
					});
			badges.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(YouAndMeLand.this, Badges.class);
					i.putExtra("you_and_me", "you_and_me");
					i.putExtra("new_clings_id", new_clings_id);
					startActivity(i);
				}
			});
			findViewById(R.id.badgestxt).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(YouAndMeLand.this,
									Badges.class);
							i.putExtra("you_and_me", "you_and_me");
							i.putExtra("new_clings_id", new_clings_id);
							startActivity(i);
						}
					});
		}

		else
			showDialog(0);
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			YouAndMeLand.this.finish();
		}
	};

	/**
	 * Supplies the telephony device id that GetFriendsTask posts as DeviceId.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled and the progress dialog dismissed before super.onDestroy, so no
		// dialog outlives the activity window.
		if (friendsTask != null)
			friendsTask.cancel(true);
		if (pd != null)
			pd.dismiss();
		pd = null;
		super.onDestroy();
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
		// The image cache is cleared on the way out as well as on entry.
		if (image_loader != null)
			image_loader.clearCache();
	}

	/* Alert message dailog for network connectivity */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Zero is the only id handled; any other id yields null.
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/*
							 * User clicked OK, so close the screen
							 */
							YouAndMeLand.this.finish();
						}
					});

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Runs one common-friends request: the progress dialog is shown on the main thread, the post
	 * runs in the background, and the result opens the friend list.
	 */
	private class GetFriendsTask extends AsyncTask<String, Void, Boolean> {
		String res;

		@Override
		protected void onPreExecute() {
			// Any dialog left by an earlier task is dismissed first so only one is on screen.
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(YouAndMeLand.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// keys and values are parallel lists, so the item at each index in one pairs with the
			// same index in the other; both user_LanvovoId and LanvovoId carry the same stored
			// clingleid.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("user_LanvovoId");
			values.add(setting.getString("clingleid", "-1"));
			keys.add("LanvovoId");
			values.add(setting.getString("clingleid", "-1"));
			keys.add("FriendLanvovoId");
			values.add(new_clings_id);

			// A failed post is only logged; res stays null and true is still returned.
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				res = pdata.postData(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean loginError) {

			if (pd != null)
				pd.dismiss();

			// Opens the friend list whether or not a response arrived, passing res as given,
			// possibly null.
			Intent i = new Intent(YouAndMeLand.this, FriendlistLastseen.class);
			i.putExtra("response", res);
			startActivity(i);
		}
	}
}
