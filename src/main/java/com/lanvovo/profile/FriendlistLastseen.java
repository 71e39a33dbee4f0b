/*
 * Shows a user's friends, and for the user's own list also pending friend requests, with each
 * friend's last check-in place and time where the server sends one. methodsForTask picks the data
 * source: GetFriendsTask parses a JSON string passed in the intent, and GetAllFriendListTask posts
 * to the server for either a viewed user's id or the stored own id. Both tasks build a list of
 * string maps, marking the first row of each group with "setFlag", and hand it to loadList, which
 * binds a new MyAdapter. ApprovingTask posts an approve or deny for a request and reloads the list
 * on success. All three tasks share one progress dialog, and a logout broadcast closes the screen.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.Friendslistland;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*It shows Friendlist of current User*/
public class FriendlistLastseen extends ListActivity {

	/**
	 * mInflater and image_loader are assigned in the MyAdapter constructor, so they stay null
	 * until the first loadList call; onDestroy null-checks image_loader for that reason.
	 */
	LayoutInflater mInflater;
	MyAdapter adap;
	ImageLoader image_loader;

	View headerView;
	String urlfrndlist, urlpendingreq;
	Button go;
	EditText search;
	TextView tvheader;
	/**
	 * run2Task holds the latest GetAllFriendListTask and runTask the latest GetFriendsTask, so
	 * onDestroy can cancel whichever is still running.
	 */
	AsyncTask<String, Void, Boolean> run2Task;
	AsyncTask<String, Void, Boolean> runTask;
	int finalday;
	ArrayList<HashMap<String, String>> requestcount = new ArrayList<HashMap<String, String>>();

	/**
	 * Shared by all three tasks: each onPreExecute dismisses the dialog already showing before
	 * creating its own, so only one spinner is on screen at a time.
	 */
	private ProgressDialog pd;
	/**
	 * searchvalue stays null until Go is pressed, and null means no filtering in either task. Once
	 * set, it filters every later reload, including the reload after an approval.
	 */
	String searchvalue = null, from = null;
	/**
	 * Holds "clingleid", the current user's id, which is read with "-1" as the fallback.
	 */
	SharedPreferences setting;
	/**
	 * Id of another user whose friends are shown. When it is null the list is the current user's
	 * own and includes the "Friend Requests" group.
	 */
	String new_clings_id;
	/**
	 * Set by the parsing tasks from "server_current_time" and passed to Utils.timecalculation
	 * together with each check-in's DateTime.
	 */
	String serverdate;
	double dday;
	long hhour;
	long mminute;
	int firsttime = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logout receiver registered next is unregistered in onDestroy, so the registration
		// and the unregistration have to stay paired.
		setContentView(R.layout.friend_list);

		// register the broadcast receiver name
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		/* Initalise the variables */
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		search = (EditText) findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		go = (Button) findViewById(R.id.go);
		go.setVisibility(View.VISIBLE);
		firsttime = 1;

		findViewById(R.id.searchbg).setVisibility(View.VISIBLE);
		findViewById(R.id.headertxt).setVisibility(View.GONE);
		// The add-friends button is shown here, but GetFriendsTask hides it once its load
		// finishes.
		findViewById(R.id.addfriends).setVisibility(View.VISIBLE);

		tvheader = (TextView) findViewById(R.id.listheader);
		tvheader.setVisibility(View.GONE);
		/* Hide keyboard */
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		new_clings_id = getIntent().getStringExtra("new_clings_id");
		from = getIntent().getStringExtra("myprofile");

		findViewById(R.id.addfriends).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(FriendlistLastseen.this,
								Friendslistland.class);
						startActivity(i);
					}
				});
		/* check for network connectivity */
		if (Utils.isDataConnected(FriendlistLastseen.this)) {
			// The first load and the Go listener are set up only with a data connection. Without
			// one, dialog 0 is shown, and its OK button finishes the activity.
			methodsForTask();
			go.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// An empty box gives "", which every name contains and which the quoted
					// pattern also finds, so searching with an empty box shows all rows again.
					searchvalue = search.getText().toString();
					// Reruns the same source choice as the first load. When a "response" extra was
					// passed, a search re-parses that same JSON and does not contact the server.
					methodsForTask();
				}
			});
		} else {
			showDialog(0);
		}

	}

	/* Call GetFriendsTask for a passed response, otherwise GetAllFriendListTask for the given or current user */
	public void methodsForTask() {
		// Precedence is the passed response, then new_clings_id, then the stored own id. Each
		// server branch passes the URL as params[0] and the id as params[1].
		if (getIntent().getStringExtra("response") != null) {
			/* get friend list response from server */
			runTask = new GetFriendsTask()
					.execute(getIntent().getStringExtra("response"));

		} else if (new_clings_id != null) {
			String url = "https://social-app.example/api/v2.5/users/getAllFriendsNew.php";
			run2Task = new GetAllFriendListTask().execute(url,
					new_clings_id);
		} else {
			String url = "https://social-app.example/api/v2.5/users/getAllFriendsNew.php";
			run2Task = new GetAllFriendListTask().execute(url,
					setting.getString("clingleid", "-1"));
		}
	}

	/* Method For DeviceId */
	private String getDeviceId_2() {

		String DeviceId;

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// This value is sent as "DeviceId" with every post in GetAllFriendListTask and
		// ApprovingTask.
		DeviceId = tm.getDeviceId();
		return DeviceId;
	}

	/* load list function */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		// A new adapter, and with it a new ImageLoader, is built on every load instead of the
		// existing one being updated.
		adap = new MyAdapter(FriendlistLastseen.this, elements);
		getListView().setAdapter(adap);

	}

	/* AsyncTask class to get friendlist */
	private class GetFriendsTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;
		JSONObject root_obj;
		JSONArray item_array;
		JSONArray friends_array;
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(FriendlistLastseen.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				/* get complete friendslist JSONObject */
				obj = new JSONObject(params[0]);
				// The server time is stored here, but this task builds no time values from it.
				serverdate = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				friends_array = root_obj.getJSONArray("friends");
				// Only the first element of "friends" is read, so this path yields a single group
				// of friends.
				item_array = friends_array.getJSONObject(0).getJSONArray(
						"item");
				if (item_array != null) {
					// One map is filled and reused until it is added to the list; a fresh map is
					// made only after an add.
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {

						// Any FriendType other than "Friend Requests" sends a row to the friends
						// branch of getView, so these rows get the "Friends" header and hidden add
						// and deny buttons.
						map.put("FriendType", "freindlist");
						map.put("id", item_array.getJSONObject(i)
								.getString("id"));
						map.put("name", item_array.getJSONObject(i).getString(
								"name"));
						map.put("picture", item_array.getJSONObject(i)
								.getString("picture"));
						map.put("email", item_array.getJSONObject(i).getString(
								"email"));
						map.put("UserCity", item_array.getJSONObject(i)
								.getString("UserCity"));
						// Only the first item gets setFlag, which getView turns into a section
						// header. For example, with three items only row 0 shows "Friends".
						if (i == 0)
							map.put("setFlag", "Friends");
						// The filter here is a case-sensitive substring test, so "ann" does not
						// match "Anna".
						if (searchvalue != null) {
							if (item_array.getJSONObject(i).getString("name")
									.contains(searchvalue)) {
								firiendList.add(map);
								map = new HashMap<String, String>();
							}
						} else {
							firiendList.add(map);
							map = new HashMap<String, String>();
						}
					}

				}

			} catch (Exception e) {
				// On any parse failure the task reports false, and onPostExecute then leaves the
				// current list as it is.
				e.printStackTrace();
				return false;

			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {

			if (pd != null) {
				pd.dismiss();
			}
			if (res) {
				// An empty result, including a search that matched nothing, opens StarterPage with
				// "for"="CF" and closes this screen.
				if (firiendList.isEmpty()) {

					Intent i = new Intent(FriendlistLastseen.this,
							StarterPage.class);
					i.putExtra("for", "CF");
					startActivity(i);
					finish();

				} else {

					loadList(firiendList);
				}
			}
			// Runs whether or not parsing succeeded.
			findViewById(R.id.addfriends).setVisibility(View.GONE);

		}

	}

	/* Reload the list when a started profile returns OK */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.
		switch (requestCode) {
		// Request code 0 comes from OnItemClickListener opening MyProfile; an OK result reloads
		// the list from the same source.
		case 0:
			if (resultCode == RESULT_OK)
				methodsForTask();
			break;

		default:
			break;
		}

	}

	/* AsyncTask class to get friendlist */
	private class GetAllFriendListTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, lastCheckin_obj;
		JSONArray item_array;
		JSONArray friends_array;
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> searchlist = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {

			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(FriendlistLastseen.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Parallel lists matched by index: keys.get(n) is posted with values.get(n) through
			// PostDataHelper.
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			values.add(params[1]);
			// When another user's list is shown, the current user's own id is also sent as
			// "currentuser_LanvovoId".
			if (new_clings_id != null) {
				keys.add("currentuser_LanvovoId");
				values.add(setting.getString("clingleid", "-1"));
			}
			PostDataHelper pdata;
			String result;
			try {
				/* Post Data to Server */
				pdata = new PostDataHelper(keys, values, getApplicationContext());
				result = pdata.postData(params[0]);

				// A null reply returns false, so onPostExecute leaves the list untouched.
				if (result == null)
					return false;
				/* get complete friendslist JSONObject */

				obj = new JSONObject(result);
				serverdate = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				friends_array = root_obj.getJSONArray("friends");
				/* check for each friend and add to friendlist */
				if (friends_array != null) {
					/* for each friend type get JSONArray */
					for (int k = 0; k < friends_array.length(); k++) {
						// Every group except "Friend Requests" is parsed as friends with optional
						// check-ins. The "Friend Requests" group is parsed only for the user's own
						// list, when new_clings_id is null.
						if (!friends_array.getJSONObject(k).getString(
								"FriendType").equals("Friend Requests")) {
							item_array = friends_array.getJSONObject(k)
									.getJSONArray("item");
							if (item_array != null) {
								String FriendType = friends_array
										.getJSONObject(k).getString(
												"FriendType");
								HashMap<String, String> map = new HashMap<String, String>();
								/* for each friend add to HashMap */
								for (int i = 0; i < item_array.length(); i++) {

									// Each row carries its group's FriendType. Row 0 of every
									// friends group gets setFlag "Friends", so each group shows a
									// header.
									map.put("FriendType", FriendType);
									map.put("name", item_array.getJSONObject(i)
											.getString("name"));
									map.put("picture",
											item_array.getJSONObject(i)
													.getString("picture"));
									map.put("UserCity",
											item_array.getJSONObject(i)
													.getString("UserCity"));
									map.put("id", item_array.getJSONObject(i)
											.getString("id"));
									if (i == 0)
										map.put("setFlag", "Friends");
									// optJSONObject gives null when "lastCheckin" is absent or not
									// an object. Such friends get no PlaceName, so getView shows
									// their UserCity instead.
									JSONObject lastcheckin = item_array
											.getJSONObject(i).optJSONObject(
													"lastCheckin");
									if (lastcheckin != null) {
										lastCheckin_obj = item_array
												.getJSONObject(i)
												.getJSONObject("lastCheckin");

										if (lastCheckin_obj != null) {
											map.put("PlaceName",
													lastCheckin_obj
															.getString("PlaceName"));
											map.put("PlaceId",
													lastCheckin_obj
															.getString("PlaceId"));
											map.put("LanvovoId",
													lastCheckin_obj
															.getString("LanvovoId"));
											map.put("Source",
													lastCheckin_obj
															.getString("Source"));
											map.put("Address",
													lastCheckin_obj
															.getString("Address"));
											map.put("Latitude",
													lastCheckin_obj
															.getString("Latitude"));
											map.put("Longitude",
													lastCheckin_obj
															.getString("Longitude"));
											map.put("City", lastCheckin_obj
													.getString("City"));
											map.put("Category",
													lastCheckin_obj
															.getString("Category"));
											map.put("Phone", lastCheckin_obj
													.getString("Phone"));
											// The time text comes from the server's clock and the
											// check-in DateTime, not from the device clock.
											String time = Utils
													.timecalculation(
															serverdate,
															lastCheckin_obj
																	.getString("DateTime"));
											map.put("time", time);
										}
									}
									/* Search a Friend by specific name */
									if (searchvalue != null) {
										// Pattern.quote makes the search literal, so "a.b" matches
										// only a real dot, and CASE_INSENSITIVE lets "ann" match
										// "Anna".
										if (Pattern
												.compile(
														Pattern.quote(searchvalue),
														Pattern.CASE_INSENSITIVE)
												.matcher(
														item_array
																.getJSONObject(i)
																.getString(
																		"name"))
												.find()) {
											firiendList.add(map);
											map = new HashMap<String, String>();
										} else {
											// The map is cleared and reused, so a non-matching
											// friend's fields, including setFlag and check-in
											// data, do not carry over into the next friend's row.
											map.clear();
										}
									} else {
										firiendList.add(map);
										map = new HashMap<String, String>();
									}
								}
							}
						} else if (new_clings_id == null) {
							item_array = friends_array.getJSONObject(k)
									.getJSONArray("item");
							if (item_array != null) {
								String FriendType = friends_array
										.getJSONObject(k).getString(
												"FriendType");
								HashMap<String, String> map = new HashMap<String, String>();
								for (int i = 0; i < item_array.length(); i++) {

									map.put("FriendType", FriendType);
									map.put("id", item_array.getJSONObject(i)
											.getString("id"));
									map.put("name", item_array.getJSONObject(i)
											.getString("name"));
									map.put("picture",
											item_array.getJSONObject(i)
													.getString("picture"));
									map.put("email", item_array.getJSONObject(i)
											.getString("email"));
									map.put("UserCity",
											item_array.getJSONObject(i)
													.getString("UserCity"));
									// Marks the first request row so getView shows the "Friend
									// Requests" header above it.
									if (i == 0)
										map.put("setFlag", "Friend Requests");
									if (searchvalue != null) {
										// Requests are filtered case-sensitively, unlike the
										// friend groups above.
										if (item_array.getJSONObject(i)
												.getString("name")
												.contains(searchvalue)) {
											firiendList.add(map);
											map = new HashMap<String, String>();
										}
									} else {
										firiendList.add(map);
										map = new HashMap<String, String>();
									}
								}
							}
						}
					}

				}

			} catch (Exception e) {
				// Exceptions are only logged and the method still returns true, so any rows
				// collected before the exception are shown.
				e.printStackTrace();

			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}
			if (res) {
				// The empty list is still loaded, so rows left from an earlier load are cleared
				// before the toast appears.
				if (firiendList.isEmpty()) {

					loadList(firiendList);
					Toast.makeText(getApplicationContext(),
							"There are no friends", Toast.LENGTH_SHORT).show();

				} else {

					loadList(firiendList);

				}
			}

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// ACTION_REFRESH is broadcast as the screen closes, so screens that listen for it can
		// reload.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanvovo.ACTION_REFRESH");
		sendBroadcast(broadcastIntent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (image_loader != null) {
			image_loader.clearCache();
		}
		// Only running tasks are cancelled, and cancel(true) may interrupt the network call in
		// progress.
		if (runTask != null
				&& runTask.getStatus() == AsyncTask.Status.RUNNING) {
			runTask.cancel(true);
		}
		if (run2Task != null
				&& run2Task.getStatus() == AsyncTask.Status.RUNNING) {
			run2Task.cancel(true);
		}
		// The receiver field is set at construction and was registered in onCreate, so this
		// unregisters the receiver that onCreate added.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}

	}

	/**
	 * Closes this screen whenever the logout action registered in onCreate is broadcast.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		// When Event is published, onReceive method is called
		@Override
		public void onReceive(Context c, Intent i) {
			finish();
		}
	};

	/**
	 * Id 0 is the only dialog this activity builds; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FriendlistLastseen.this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}

					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Binds each map to one row layout, showing either the request form with add and deny buttons
	 * or the friend form with last-seen details by toggling views.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {

			elements = mylist;
			ctx = context;
			// Sets activity fields, so the activity's inflater and image loader are replaced each
			// time a new adapter is made.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(FriendlistLastseen.this);
		}

		public boolean isEnabled(int position) {

			return true;

		}

		/**
		 * Caches a row's views in the row's tag, so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {

			TextView list_name, lasttxt, lasthead, time, head_txt;
			ImageView image;
			ImageButton add, deny;
			RelativeLayout lastcontainer;
			ImageView head_strip;

		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		/**
		 * The row position doubles as the id; no id from the data is used.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each listener captures the position and list it was bound with. They read the row's map
		 * only when the user clicks.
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

				Intent i = new Intent(FriendlistLastseen.this, MyProfile.class);

				// Opens the tapped friend's profile with request code 0, so an OK result triggers
				// a reload in onActivityResult.
				i.putExtra("new_clings_id", mylist.get(mPosition).get("id"));
				startActivityForResult(i, 0);
			}

		}

		private class OnLastClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnLastClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(FriendlistLastseen.this,
						Venudetails.class);
				// Opens the venue of the friend's last check-in using its Category and PlaceId.
				i.putExtra("Category", mylist.get(mPosition).get("Category"));
				i.putExtra("Id", mylist.get(mPosition).get("PlaceId"));
				startActivity(i);
			}

		}

		private class OnDenyClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnDenyClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {

				// Posts the current user's id and the requester's id; ApprovingTask reloads the
				// list when the server reports success.
				urlpendingreq = "https://social-app.example/api/v2.5/users/friend_request_deny.php";
				new ApprovingTask().execute(urlpendingreq,
						setting.getString("clingleid", "-1"), mylist.get(
								mPosition).get("id"));

			}

		}

		private class OnAddClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnAddClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {

				// Same parameters as deny; only the URL differs.
				urlpendingreq = "https://social-app.example/api/v2.5/users/friend_request_approve.php";
				new ApprovingTask().execute(urlpendingreq,
						setting.getString("clingleid", "-1"), mylist.get(
								mPosition).get("id"));

			}

		}

		/**
		 * Rows are recycled, so both branches below set every view's visibility; otherwise one
		 * row's state would show through in another.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.row_for_friend_lastseen, null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.list_name);
				holder.lasttxt = (TextView) convertView
						.findViewById(R.id.lastseenplace);
				holder.lasthead = (TextView) convertView
						.findViewById(R.id.lasttxt);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				holder.add = (ImageButton) convertView.findViewById(R.id.add);
				holder.deny = (ImageButton) convertView.findViewById(R.id.deny);
				holder.head_strip = (ImageView) convertView
						.findViewById(R.id.head_strip);
				holder.head_txt = (TextView) convertView
						.findViewById(R.id.head_txt);
				holder.lastcontainer = (RelativeLayout) convertView
						.findViewById(R.id.lastseencontainer);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// FriendType decides the row form. Only the exact string "Friend Requests" gets the
			// request form.
			if (elements.get(position).get("FriendType")
					.equals("Friend Requests")) {

				// setFlag exists only on the first row of a group, so only that row shows the
				// header strip and text.
				if (elements.get(position).get("setFlag") != null) {
					holder.head_strip.setVisibility(View.VISIBLE);
					holder.head_txt.setVisibility(View.VISIBLE);
					holder.head_txt.setText("Friend Requests");
				} else {
					holder.head_strip.setVisibility(View.GONE);
					holder.head_txt.setVisibility(View.GONE);
				}
				holder.add.setVisibility(View.VISIBLE);
				holder.deny.setVisibility(View.VISIBLE);
				holder.lasttxt.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
				holder.lasthead.setVisibility(View.GONE);

				holder.list_name.setText(elements.get(position).get("name"));
				holder.image.setTag(elements.get(position).get("picture"));

				image_loader.DisplayImage(elements.get(position)
						.get("picture"), FriendlistLastseen.this, holder.image);
			} else {

				if (elements.get(position).get("setFlag") != null) {
					holder.head_strip.setVisibility(View.VISIBLE);
					holder.head_txt.setVisibility(View.VISIBLE);
					holder.head_txt.setText("Friends");
				} else {
					holder.head_strip.setVisibility(View.GONE);
					holder.head_txt.setVisibility(View.GONE);
				}
				holder.add.setVisibility(View.GONE);
				holder.deny.setVisibility(View.GONE);
				// PlaceName is present exactly when a lastCheckin object was parsed, so the venue
				// name, time and venue link are shown together.
				if (elements.get(position).get("PlaceName") != null) {
					holder.lasttxt.setVisibility(View.VISIBLE);
					holder.time.setVisibility(View.VISIBLE);
					holder.lasthead.setVisibility(View.VISIBLE);
					holder.lastcontainer.setVisibility(View.VISIBLE);
					holder.lasthead.setText("Last seen at:");
					holder.lasttxt
							.setText(elements.get(position).get("PlaceName"));
					holder.time.setText(elements.get(position).get("time"));
					holder.lastcontainer
							.setOnClickListener(new OnLastClickListener(
									position, elements));
				} else {
					holder.lasthead.setText(elements.get(position).get(
							"UserCity"));
					// Removing the listener keeps a recycled row from opening the previous
					// friend's venue.
					holder.lastcontainer.setOnClickListener(null);
					holder.lastcontainer.setClickable(false);
					holder.lastcontainer.setVisibility(View.VISIBLE);
					holder.lasttxt.setVisibility(View.GONE);
					holder.time.setVisibility(View.GONE);
					holder.lasthead.setVisibility(View.VISIBLE);
				}
				holder.list_name.setText(elements.get(position).get("name"));
				holder.image.setTag(elements.get(position).get("picture"));

				image_loader.DisplayImage(elements.get(position)
						.get("picture"), FriendlistLastseen.this, holder.image);
			}
			// Add and deny listeners are bound on every row, including friend rows where the
			// buttons are hidden.
			holder.add.setOnClickListener(new OnAddClickListener(position,
					elements));
			holder.deny.setOnClickListener(new OnDenyClickListener(position,
					elements));
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));
			return convertView;
		}

	}

	/* AsyncTask class to approve friend request */
	private class ApprovingTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * status_obj stays null when the request or the parse fails, which is what onPostExecute
		 * checks.
		 */
		JSONObject root_obj, obj, status_obj;

		@Override
		protected void onPreExecute() {

			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(FriendlistLastseen.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("LanvovoId");
			// params carries the URL, the current user's id and the friend's id, in that order.
			values.add(params[1]);
			keys.add("FriendLanvovoId");
			values.add(params[2]);

			PostDataHelper pdata;
			String result;
			try {

				pdata = new PostDataHelper(keys, values, getApplicationContext());
				result = pdata.postData(params[0]);

				if (result == null)
					return false;
				obj = new JSONObject(result);
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns true even after an exception; onPostExecute decides from status_obj instead
			// of this flag.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean loginError) {

			if (pd != null) {
				pd.dismiss();
			}

			// no status when the request failed or the response could not be parsed
			if (status_obj == null) {
				return;
			}

			try {

				// A case-insensitive "Y" reloads the viewed or own list; "N" and any other value
				// change nothing.
				String success = status_obj.getString("success");

				if (success.equalsIgnoreCase("Y"))

				{
					if (new_clings_id != null) {
						// The reload is stored in run2Task so onDestroy can still cancel it.
						run2Task = new GetAllFriendListTask().execute(
								"https://social-app.example/api/v2.5/users/getAllFriendsNew.php",
								new_clings_id);
					} else {
						run2Task = new GetAllFriendListTask().execute(
								"https://social-app.example/api/v2.5/users/getAllFriendsNew.php",
								setting.getString("clingleid", "-1"));
					}

				}

				else if (success.equalsIgnoreCase("N")) {

				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

		}

	}

}
