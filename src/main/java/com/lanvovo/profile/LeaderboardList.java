/*
 * Shows a leaderboard screen. When a data connection exists, onCreate starts a background task
 * that posts the device id and the stored id to a server. The task parses the JSON reply into maps
 * keyed by LanvovoId, UserName, ProfilePicture, Points and Rank. It then fills a three-place
 * podium and a scrolling list. The task replaces the shared firiendList that the podium click
 * handlers read, so those handlers do nothing until data arrives and act only for places that
 * exist. Without a connection an alert closes the screen, a logged-out broadcast also finishes it,
 * and onDestroy cancels the task and releases the receiver.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.webview.WebViewForAUrl;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardList extends ListActivity {

	ImageLoader image_loader;
	LayoutInflater mInflater;
	private ProgressDialog pd;
	/**
	 * Entries in the order the server returned them; the podium reads indices 0, 1 and 2 and the
	 * list shows every entry.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	MyAdapter adap;
	/**
	 * Kept so onDestroy can cancel the load while it is still running.
	 */
	AsyncTask<String, Void, Boolean> runTask;
	/**
	 * The stored id is read from here under the key "clingleid".
	 */
	SharedPreferences setting;
	
	ImageView arrow;
	ImageView firstImage,secondImage,thirdImage;
	TextView firstName,secondName,thirdName;
	TextView firstPoint,secondPoint,thirdPoint;
	
	TextView textworldwide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.leaderboard_list);

		// Registered before anything else and unregistered in onDestroy; any broadcast with this
		// action closes the screen.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss",
				Context.MODE_PRIVATE);

		// LAYOUT COMPONENT

		image_loader = new ImageLoader(this);
		firstImage=(ImageView)findViewById(R.id.firstimage);
		secondImage=(ImageView)findViewById(R.id.secondimage);
		thirdImage=(ImageView)findViewById(R.id.thirdimage);
		arrow=(ImageView)findViewById(R.id.arrow);
		
		
		secondPoint=(TextView)findViewById(R.id.secondpoint);
		thirdPoint=(TextView)findViewById(R.id.thirdpoint);
		firstPoint=(TextView)findViewById(R.id.firstpoint);
		
		secondName=(TextView)findViewById(R.id.secondname);
		thirdName=(TextView)findViewById(R.id.thirdname);
		firstName=(TextView)findViewById(R.id.firstname);
		
		textworldwide=(TextView)findViewById(R.id.competetxt);
		
		// Click handlers and the load are set up only when connected; otherwise dialog id 0 from
		// onCreateDialog is shown, and its OK button finishes the activity.
		if (Utils.isDataConnected(LeaderboardList.this) == true) {
			findViewById(R.id.firstholder).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (firiendList.size() <= 0) return; // fewer people than places on the podium
					Intent i=new Intent(LeaderboardList.this,MyProfile.class);
					i.putExtra("new_clings_id", firiendList.get(0).get("LanvovoId"));
					startActivity(i);
				}
			});
			
			findViewById(R.id.secondholder).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (firiendList.size() <= 1) return; // fewer people than places on the podium
					Intent i=new Intent(LeaderboardList.this,MyProfile.class);
					i.putExtra("new_clings_id", firiendList.get(1).get("LanvovoId"));
					startActivity(i);
				}
			});
			
			findViewById(R.id.thirdholder).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (firiendList.size() <= 2) return; // fewer people than places on the podium
					Intent i=new Intent(LeaderboardList.this,MyProfile.class);
					i.putExtra("new_clings_id", firiendList.get(2).get("LanvovoId"));
					startActivity(i);
				}
			});
			
			// Opens the world leaderboard page in the in-app web view, passing the address in the
			// "url" extra.
			textworldwide.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i=new Intent(LeaderboardList.this,WebViewForAUrl.class);
					Bundle bd=new Bundle();
					bd.putString("url", "http://app.example/Android/leaderboard/worldleaderboard.php");
					i.putExtras(bd);
					startActivity(i);
				}
			});
			
			
			// Both headers stay hidden on this screen.
			findViewById(R.id.friendsheader).setVisibility(View.GONE);
			findViewById(R.id.worldwideheader).setVisibility(View.GONE);
			// Arguments are positional: URL, device id, CId, LanvovoId. The stored lanvovo id
			// fills both of the last two, and "-1" is sent when none is saved.
			runTask = new GetLeaderboardTask().execute(
					"http://api.app.example/api/v2.5/dashboard/getLeaderBoardList.php", getDeviceId_2(),
					setting.getString("clingleid", "-1"),
					setting.getString("clingleid", "-1"));
		} else {
			showDialog(0);
		}
	}

	/**
	 * The TelephonyManager device id becomes the DeviceId field of the post.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * A fresh adapter is built on each load, so the list shows exactly the given elements.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Only a running task is cancelled. Once an AsyncTask is cancelled, onPostExecute is not
		// called, so the views are not filled after the screen is destroyed.
		if (runTask != null) {
			if (runTask.getStatus() == AsyncTask.Status.RUNNING)
				runTask.cancel(true);
		}

		if (image_loader != null)
			image_loader.clearCache();

		if (firiendList != null)
			firiendList.clear();

		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}

	//error dialog
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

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

							// The screen cannot load without a connection, so accepting the alert
							// closes it.
							finish();

						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	// get leaderboard task
	private class GetLeaderboardTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Created fresh for each task; rows are appended here and then handed to firiendList in
		 * one assignment.
		 */
		ArrayList<HashMap<String, String>> winnerList = new ArrayList<HashMap<String, String>>();

		JSONObject obj, root_obj, friends_obj, item_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {
			// Any earlier progress dialog is dismissed first, so only one is ever showing.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(LeaderboardList.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("CId");
				values.add(params[2]);
				keys.add("LanvovoId");
				values.add(params[3]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);
				if (res != null) {
					root_obj = new JSONObject(res);
					root_obj = root_obj.getJSONObject("response");
					friends_obj = root_obj.getJSONObject("leaderboard");

					item_array = friends_obj.getJSONArray("item");

					if (item_array != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {
							map.put("LanvovoId", item_array.getJSONObject(i)
									.getString("LanvovoId"));
							map.put("UserName", item_array.getJSONObject(i)
									.getString("UserName"));
							map.put("ProfilePicture", item_array
									.getJSONObject(i).getString(
											"ProfilePicture"));
							map.put("Points", item_array.getJSONObject(i)
									.getString("Points"));
							map.put("Rank", item_array.getJSONObject(i)
									.getString("Rank"));
							winnerList.add(map);
							// A new map is started after each add so every row keeps its own
							// values; reusing one map would make every row show the last item.
							map = new HashMap<String, String>();
						}
					}
					// The whole list is swapped in at once; an empty item array gives an empty
					// list with a true result.
					firiendList = winnerList;
				} else {
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {

			if (pd != null) {
				pd.dismiss();
			}
			// Podium and list are filled only on success with at least one entry. For example,
			// with two entries the first and second places are filled and the third keeps its
			// layout values.
			if (result == true && firiendList.size() > 0) {
				
				firstImage.setTag(firiendList.get(0).get("ProfilePicture"));
				image_loader.DisplayImage(
						firiendList.get(0).get("ProfilePicture"),
						LeaderboardList.this, firstImage);
				
				if (firiendList.size() > 1) {
				secondImage.setTag(firiendList.get(1).get("ProfilePicture"));
				image_loader.DisplayImage(
						firiendList.get(1).get("ProfilePicture"),
						LeaderboardList.this, secondImage);
				}
				
				if (firiendList.size() > 2) {
				thirdImage.setTag(firiendList.get(2).get("ProfilePicture"));
				image_loader.DisplayImage(
						firiendList.get(2).get("ProfilePicture"),
						LeaderboardList.this, thirdImage);
				}
				
				
				firstPoint.setText(firiendList.get(0).get("Points"));
				if (firiendList.size() > 1)
				secondPoint.setText(firiendList.get(1).get("Points"));
				if (firiendList.size() > 2)
				thirdPoint.setText(firiendList.get(2).get("Points"));
				
				firstName.setText(firiendList.get(0).get("UserName"));
				if (firiendList.size() > 1)
				secondName.setText(firiendList.get(1).get("UserName"));
				if (firiendList.size() > 2)
				thirdName.setText(firiendList.get(2).get("UserName"));
				
				
				
				// After a successful load, winnerList is the same list that firiendList now holds.
				loadList(winnerList);

			}
		}

	}

	// adapter for leaderboard rows

	private class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> elements;
		final Context ctx;

		/**
		 * Sets the activity's shared inflater and image loader, which getView then uses for every
		 * row.
		 */
		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(LeaderboardList.this);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {
			return (elements.size());
		}

		public Object getItem(int position) {
			return (elements.get(position));
		}

		public long getItemId(int position) {
			return (position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and their child views looked up once; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_leaderboard_list,
						null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.list_name);
				holder.points = (TextView) convertView
						.findViewById(R.id.points);
				holder.ranktxt = (TextView) convertView
						.findViewById(R.id.ranktxt);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				holder.ranktxt.setVisibility(View.VISIBLE);
				holder.points.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.list_name.setText(elements.get(position).get("UserName"));
			holder.ranktxt.setText(elements.get(position).get("Rank"));
			// A Points value of "120" is shown as "120  Pts".
			holder.points.setText(elements.get(position).get("Points")+"  Pts");
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			image_loader.DisplayImage(
					elements.get(position).get("ProfilePicture"),
					LeaderboardList.this, holder.image);
			// A new listener is built on every bind with the current position, so a recycled row
			// opens the profile of the entry it now shows.
			convertView.setOnClickListener(new OnItemClickListener(position,elements));
			return convertView;
		}

		private class OnItemClickListener implements
				android.view.View.OnClickListener {
			private ArrayList<HashMap<String, String>> mylist;
			private int mPosition;
			ImageButton deleteTrip;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist=newlist;
			}

			/**
			 * Opens MyProfile with the row's LanvovoId in "new_clings_id", the same extra the
			 * podium places use.
			 */
			public void onClick(View arg0) {
				Intent i = new Intent(LeaderboardList.this, MyProfile.class);
				i.putExtra("new_clings_id", mylist.get(mPosition).get("LanvovoId"));
				startActivity(i);
			}
		}

		class ViewHolder {
			TextView list_name;
			TextView points;
			TextView ranktxt;
			ImageView add;
			ImageView image;
		}
	}

	/**
	 * Finishes the screen on any logged-out broadcast, whatever the intent carries.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
