/*
 * Shows one user's check-in history as a paged list with a date header over the first check-in of
 * each day. onCreate starts GetCheckinsTask for page 1, which posts the request, parses the JSON
 * reply into one map per check-in and appends each map to firiendList; its onPostExecute then
 * binds that same list to a new MyAdapter. The footer button increments page and runs
 * LoadMoreList, which gathers a page into its own list and merges it into firiendList on the UI
 * thread. Both tasks write the shared fields serverdate, page_count and page_end, which their
 * onPostExecute methods read to decide whether to remove the footer. A logout broadcast finishes
 * the activity, and with no data connection dialog 0 finishes it when OK is pressed.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.DataHolder;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.Common_comments_friends;
import com.images.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ListActivity so that getListView supplies the one list that both the adapter and the
 * load-more footer attach to.
 */
public class CheckIn extends ListActivity {

	/**
	 * Assigned in the MyAdapter constructor and used by getView to inflate rows.
	 */
	LayoutInflater mInflater;
	/**
	 * Preferences read only for the fallback id stored under "clingleid", which is used when the
	 * intent carries no id.
	 */
	SharedPreferences setting;
	TextView tvheader,textWhen;
	private ProgressDialog pd;
	/**
	 * Replaced with a new loader each time a MyAdapter is constructed.
	 */
	ImageLoader image_loader;
	/**
	 * Intent extra naming whose check-ins to show; when it is null, the id comes from preferences
	 * instead.
	 */
	String new_clings_id;
	MyAdapter adap;
	View footerView;
	/**
	 * Backing list for the adapter; loadList passes this same object, so later appends only need
	 * notifyDataSetChanged. GetCheckinsTask adds to it from its background thread, LoadMoreList
	 * only from onPostExecute.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	/*
	 * For currenttime calculation to find equal server time
	 */
	String serverdate,page_count,page_end;
	/**
	 * Scratch results of timecalculation kept as fields: each call overwrites mminute, hhour, dday
	 * and finalday, and if parsing fails the values from the previous call stay and feed the
	 * returned string.
	 */
	double dday;
	long mminute,hhour;
	int finalday, foot_view=0;
	/**
	 * Set to true by LoadMoreList when a page brings back zero items.
	 */
	boolean noMoreList;
	
	/**
	 * One-based page number sent as "Page"; it is incremented before each load-more request, so
	 * the first click asks for page 2.
	 */
	int page = 1;
	
	/**
	 * Holds the most recently started load-more task.
	 */
	AsyncTask<String, Void, Boolean> loadmoreCheckInTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		
		// Registered before anything else so a logout broadcast can close this screen; onDestroy
		// unregisters it.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		
		tvheader = (TextView) findViewById(R.id.listheader);
		tvheader.setText("Check-In History");
		
		textWhen = (TextView) findViewById(R.id.when);
		textWhen.setVisibility(View.GONE);
		new_clings_id = getIntent().getStringExtra("new_clings_id");
		// The request and the footer are set up only when connected; otherwise dialog 0 is shown
		// and the list stays empty.
		boolean data_connected = Utils.isDataConnected(CheckIn.this);
		if (data_connected) {
			if (new_clings_id != null) {
				String url = "https://api.checkins.example/api/v2.5/checkin/getAllCheckinsUser.php";
										// Parameter order is url, id, page, limit; doInBackground
										// reads params[0] to params[3] in exactly this order, and
										// the limit is fixed at 15.
										new GetCheckinsTask().execute(
												url, new_clings_id, new Integer(page)
														.toString(), "15");
			} else {
				String url = "https://api.checkins.example/api/v2.5/checkin/getAllCheckinsUser.php";
				// A missing preference yields "-1", which is posted as the id unchanged.
				new GetCheckinsTask().execute(
						url,
						setting.getString("clingleid", "-1"),new Integer(page).toString(),"15");
			}
		footerView = ((LayoutInflater) this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.loadmore, null, false);
						// The button in the footer drives paging; each click starts a new
						// LoadMoreList for the next page.
						Button loadMore = (Button) footerView
								.findViewById(R.id.loadmore);
						loadMore.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								page++;
								if (new_clings_id != null) {
									String url = "https://api.checkins.example/api/v2.5/checkin/getAllCheckinsUser.php";
									loadmoreCheckInTask= new LoadMoreList().execute(url,
											new_clings_id,
											new Integer(page).toString(),"15");
								} else {
									String url = "https://api.checkins.example/api/v2.5/checkin/getAllCheckinsUser.php";
									loadmoreCheckInTask = new LoadMoreList().execute(url,setting.getString("clingleid", "-1"),
											new Integer(page).toString(),"15");
								}

							}
						});
			// The footer is added before any adapter is set, because onPostExecute cannot run on
			// the main thread until onCreate has returned.
			getListView().addFooterView(footerView);
		}else {
			showDialog(0);
		}
	}

	/**
	 * Builds a fresh adapter over the given list each call; with firiendList the adapter shares
	 * that list, so LoadMoreList only appends and notifies.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(CheckIn.this, elements);
		getListView().setAdapter(adap);

	}

	/**
	 * Caches a row's subviews and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		TextView list_name, address, hours, head_txt;
		ImageView image, head_strip;

	}

	/**
	 * Adapts the list of check-in maps to rows; each map is read by string keys that the two tasks
	 * fill in.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			super();
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(CheckIn.this);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no row is being recycled, so one is inflated and its holder
			// attached; otherwise the holder is taken from the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.row_for_checkins,
						null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.name);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.hours = (TextView) convertView.findViewById(R.id.hours);
				holder.head_strip = (ImageView) convertView
						.findViewById(R.id.head_strip);
				holder.head_txt = (TextView) convertView
						.findViewById(R.id.head_txt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// The server sends times without milliseconds, so ".000" is appended before parsing;
			// "kk" reads hours in the 1 to 24 range.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd kk:mm:ss.SSS");
			Date finalDate = null;
			try {

				Date server = sdf.parse(elements.get(position).get(
						"serverdate")
						+ ".000");
				Date create = sdf.parse(elements.get(position).get(
						"CreateDate")
						+ ".000");
				Date current = new Date();
				
				// shift the check-in time by the offset between device and server clocks
				long serverlong = server.getTime();
				long createlong = create.getTime();
				long currentlong = current.getTime();
				// Worked example: if the device clock reads 7200000 ms later than the reply's
				// server time, the check-in is shown 2 hours later than its CreateDate, so it
				// appears in device time. The gap also grows with the time elapsed since the reply
				// arrived.
				long totaldatelong = (currentlong - serverlong) + createlong;
				finalDate = new Date(totaldatelong);
				sdf.parse(elements.get(position).get(
						"CreateDate")
						+ ".000");
			} catch (ParseException e) {

				e.printStackTrace();
			}
			// "setflag" is present only on the first check-in of a day, as marked by the tasks, so
			// only those rows show the header strip.
			if (elements.get(position).get("setflag") != null) {
				holder.head_strip.setVisibility(View.VISIBLE);
				holder.head_txt.setVisibility(View.VISIBLE);
				holder.head_txt.setText(dateDifference(sdf.format(finalDate)));
				// The header label comes straight from CreateDate through dateDifference, so it
				// shows the server-side calendar day.
				holder.head_txt.setText(dateDifference(elements.get(position).get("CreateDate")
						+ ".000"));

			} else {
				holder.head_strip.setVisibility(View.GONE);
				holder.head_txt.setVisibility(View.GONE);
			}

			holder.list_name.setText(elements.get(position).get("PlaceName"));
			holder.address.setText(elements.get(position).get("Address"));
			// The row time is the clock-shifted finalDate in the device locale's short time
			// format.
			holder.hours.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(finalDate));
			
			// The tag carries the URL of the image requested for this row.
			holder.image.setTag(elements.get(position).get("CategoryImage"));

			image_loader.DisplayImage(elements.get(position).get(
					"CategoryImage"), CheckIn.this, holder.image);

			// A new listener is bound on every call with the current position, so a recycled view
			// always opens the item it now shows.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));

			return convertView;
		}

		/**
		 * Opens the comment screen for one check-in; onClick reads the adapter's elements at
		 * mPosition rather than mylist.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			private int mPosition;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {

				// The extras copy fields of the tapped row's map for the comment screen.
				Intent i = new Intent(CheckIn.this,Common_comments_friends.class);

				i.putExtra("checkinId", elements.get(mPosition).get(
						"CheckInId"));
				i.putExtra("placeId", elements.get(mPosition)
						.get("PlaceId"));
				i.putExtra("lanvovoId", elements.get(mPosition).get(
						"LanvovoId"));
				i.putExtra("typeflag",elements.get(mPosition).get("type_flag"));

				// The row's full map is handed to DataHolder before the activity starts.
				DataHolder dh = new DataHolder();
				dh.setHashMapOfStrings(elements.get(mPosition));
				i.putExtra("comment_count", elements.get(mPosition)
						.get("CommentCount"));
				i.putExtra("profile_name", elements.get(mPosition)
						.get("UserName"));
				i.putExtra("placename", elements.get(mPosition).get(
						"PlaceName"));
				i.putExtra("profile_image_url", elements.get(mPosition).get(
						"ProfilePicture"));
				i.putExtra("message", elements.get(mPosition).get("Address"));
				// "time" is the relative age string that timecalculation produced when the page
				// was parsed.
				i.putExtra("top_createddate", elements.get(mPosition)
						.get("time"));
				i.putExtra("checkinme", "checkinme");

				startActivity(i);
			}

		}
	}

	/**
	 * Returns how long before datefirst (server time) checkdate1 (check-in time) happened. Both
	 * are cut to whole minutes since the epoch and subtracted; hours are minutes/60 and days are
	 * ceil(minutes/1440)-1. Examples: 150 minutes gives "2hours ago"; 3000 minutes gives
	 * ceil(2.08)-1 = 2, so "2days ago"; exactly 1440 gives ceil(1)-1 = 0 days and falls through to
	 * "24hours ago"; -5 minutes gives "-5minutes ago".
	 */
	public String timecalculation(String datefirst,String checkdate1) {

		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");

			Date datenew = sdf.parse(checkdate1 + ".000");
			Date datenew1 = sdf.parse(datefirst
					+ ".000");
			long timeInMillisSinceEpoch = datenew.getTime();
			long timeInMillisSinceEpoch1 = datenew1.getTime();
			long timeInMinutesSinceEpoch = timeInMillisSinceEpoch / (60 * 1000);
			long timeInMinutesSinceEpoch1 = timeInMillisSinceEpoch1
					/ (60 * 1000);
			long calcu = timeInMinutesSinceEpoch1 - timeInMinutesSinceEpoch;
			Date correct = new Date(calcu);
			DateFormat.getTimeInstance(
					DateFormat.SHORT).format(correct);

			mminute = calcu;
			hhour = mminute / 60;
			dday = (double) (mminute) / (60 * 24);
			dday = Math.ceil(dday);
			finalday = (int) dday - 1;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Days win only when positive; then whole hours, then minutes; a zero-minute difference
		// returns "Just a minutes".
		if (finalday != 0 && finalday > 0) {

			return finalday + "days ago";
		} else if (hhour != 0) {
			return hhour + "hours ago";
		} else if (mminute != 0) {
			return mminute + "minutes ago";
		} else
			return "Just a minutes";

	}

	/**
	 * Turns a full "yyyy-MM-dd kk:mm:ss.SSS" timestamp into a day label ("E MMM dd yyyy", default
	 * locale). The label is used both as header text and as the key that decides whether two
	 * check-ins fall on the same day.
	 */
	public String dateDifference(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
		Date datenew = null;
		try {
			datenew = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd yyyy");
		String result = sdf1.format(datenew);
		return result;
	}
	
	/**
	 * Loads page 1 straight into firiendList and creates the adapter when done.
	 */
	private class GetCheckinsTask extends
	AsyncTask<String, Void, Boolean> {

		JSONObject root_obj, friends_obj;

		JSONArray item_array;

		JSONObject item_obj,obj;

		@Override
		protected void onPreExecute() {

			// Any dialog still showing is dismissed before a new one is created, so only one
			// progress dialog is visible.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(CheckIn.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Keys and values are parallel lists posted as form fields; index i of one pairs with
			// index i of the other.
			ArrayList<String> keys, values;
			keys = new ArrayList<String>();
			values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(params[1]);
			keys.add("Page");
			values.add(params[2]);
			keys.add("Limit");
			values.add(params[3]);

			try {

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				// A null reply counts as failure; onPostExecute still binds whatever the list
				// holds.
				if (res == null) {
					return false;
				}

				obj = new JSONObject(res);
				if (Utils.LOGTHIS) {
					System.out.println("response----->" + res);
				}
				// Stored in the shared field and copied into every map, because getView needs it
				// per row to compute the clock offset.
				serverdate = (obj.getString("server_current_time")).toString();
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("checkins");
				// Paging values are kept as strings and parsed only in onPostExecute.
				page_count = friends_obj.getString("count");
				page_end = friends_obj.getString("end");
				item_array = friends_obj.getJSONArray("item");

				String LanvovoId, CheckInId, PlaceId;
				String PlaceName, Address, City, Category;
				String Latitude, Longitude, Source, Phone;
				String Distance, UserName, ProfilePicture, CheckInOthers;
				String TimeZone, CommentCount, VipStatus;
				String NumPeopleHere, UserCity, CommentText, CategoryImage;
				String CreateDate, PhotoCount;
				if (item_array != null) {
					// A fresh map is created after each add, so no two rows share a map.
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {

						// Each getString throws JSONException when a key is missing; the catch
						// below returns false, but rows already added to firiendList stay.
						LanvovoId = item_array.getJSONObject(i).getString(
								"LanvovoId");

						CheckInId = item_array.getJSONObject(i).getString(
								"CheckInId");

						PlaceId = item_array.getJSONObject(i).getString(
								"PlaceId");

						PlaceName = item_array.getJSONObject(i).getString(
								"PlaceName");

						Address = item_array.getJSONObject(i).getString(
								"Address");

						City = item_array.getJSONObject(i)
								.getString("City");

						Category = item_array.getJSONObject(i).getString(
								"Category");

						Latitude = item_array.getJSONObject(i).getString(
								"Latitude");

						Longitude = item_array.getJSONObject(i).getString(
								"Longitude");

						Phone = item_array.getJSONObject(i).getString(
								"Phone");

						Source = item_array.getJSONObject(i).getString(
								"Source");

						Distance = item_array.getJSONObject(i).getString(
								"Distance");

						NumPeopleHere = item_array.getJSONObject(i)
								.getString("NumPeopleHere");

						UserName = item_array.getJSONObject(i).getString(
								"UserName");

						ProfilePicture = item_array.getJSONObject(i)
								.getString("ProfilePicture");

						UserCity = item_array.getJSONObject(i).getString(
								"UserCity");

						CheckInOthers = item_array.getJSONObject(i)
								.getString("CheckInOthers");

						CreateDate = item_array.getJSONObject(i).getString(
								"CreateDate");
						TimeZone = item_array.getJSONObject(i).getString(
								"TimeZone");
						CommentCount = item_array.getJSONObject(i)
								.getString("CommentCount");
						PhotoCount = item_array.getJSONObject(i).getString(
								"PhotoCount");
						CommentText = item_array.getJSONObject(i).getString(
								"CommentText");
						VipStatus = item_array.getJSONObject(i).getString(
								"VipStatus");
						CategoryImage = item_array.getJSONObject(i).getString(
								"CategoryImage");

						

						map.put("LanvovoId",LanvovoId);
						map.put("CheckInId",CheckInId);
						map.put("PlaceId", PlaceId);
						map.put("PlaceName", PlaceName);
						map.put("Address", Address);
						map.put("City", City);
						map.put("Category", Category);
						map.put("Latitude", Latitude);
						map.put("Longitude", Longitude);
						map.put("Category", Category);
						map.put("Phone", Phone);
						map.put("Source", Source);
						map.put("Distance", Distance);
						map.put("UserName",UserName);
						map.put("ProfilePicture", ProfilePicture);
						map.put("CheckInOthers", CheckInOthers);
						map.put("TimeZone", TimeZone);

						map.put("CommentCount", CommentCount);
						map.put("PhotoCount", PhotoCount);
						map.put("VipStatus", VipStatus);
						map.put("NumPeopleHere", NumPeopleHere);
						// Constant marker that the click listener forwards as the "typeflag"
						// extra.
						map.put("type_flag","checkin");
						map.put("UserCity", UserCity);
						map.put("CommentText", CommentText);
						map.put("CategoryImage", CategoryImage);
						map.put("CreateDate", CreateDate);
						map.put("serverdate", serverdate);
						if (Utils.LOGTHIS) {
							System.out.println("serverdate" + serverdate);
						}

						String time = timecalculation(serverdate, CreateDate);
						map.put("time", time);

						// The first item always gets a header; every later item gets one only when
						// its day label differs from the previous item's in the same array, so
						// five check-ins on one day produce one header.
						if (i == 0) {
							map.put("setflag", "datediffer");
						} else {
							// first two dates are same or not
							if (!dateDifference(
									CreateDate + ".000").equals(
									dateDifference(item_array
											.getJSONObject(i - 1).getString(
													"CreateDate")
											+ ".000"))) {
								map.put("setflag", "datediffer");
							}
						}

						// Appended to the shared list directly from the background thread; on the
						// first load no adapter exists yet.
						firiendList.add(map);
						// clear object
						map = null;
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
		protected void onPostExecute(Boolean loginError) {

			// Dismiss progress dialog
			if (pd != null) {
				pd.dismiss();
			}

			// Load list on mainThread first
			loadList(firiendList);
			// remove the footer when the last page is reached
			if (loginError) {

				// Footer removed when count is equal to or less than end; with count 15 and end 15
				// it goes, with count 15 and end 10 it stays.
				if (Integer.parseInt(page_count) == Integer.parseInt(page_end)
								|| Integer.parseInt(page_count) < Integer
										.parseInt(page_end)) {
					getListView().removeFooterView(footerView);
				}

			}

		}

	}
	
	/**
	 * Fetches the next page into newItems and merges it into firiendList on the UI thread, so the
	 * adapter's list changes there.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {

		JSONObject root_obj, friends_obj;

		JSONArray item_array;

		JSONObject notifi_obj, item_obj,obj;

		ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {

			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(CheckIn.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Size before this page; if end equals start below, the page was empty and noMoreList
			// is set.
			int start = firiendList.size();
			ArrayList<String> keys, values;
			keys = new ArrayList<String>();
			values = new ArrayList<String>();
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			keys.add("LanvovoId");
			values.add(params[1]);
			keys.add("Page");
			values.add(params[2]);
			keys.add("Limit");
			values.add(params[3]);

			try {

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				if (res == null) {
					return false;
				}

				obj = new JSONObject(res);

				serverdate = (obj.getString("server_current_time")).toString();
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("checkins");
				page_count = friends_obj.getString("count");
				page_end = friends_obj.getString("end");
				item_array = friends_obj.getJSONArray("item");

				String LanvovoId, CheckInId, PlaceId;
				String PlaceName, Address, City, Category;
				String Latitude, Longitude, Source, Phone;
				String Distance, UserName, ProfilePicture, CheckInOthers;
				String TimeZone, CommentCount, VipStatus;
				String NumPeopleHere, UserCity, CommentText, CategoryImage;
				String CreateDate, PhotoCount;
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {

						LanvovoId = item_array.getJSONObject(i).getString(
								"LanvovoId");

						CheckInId = item_array.getJSONObject(i).getString(
								"CheckInId");

						PlaceId = item_array.getJSONObject(i).getString(
								"PlaceId");

						PlaceName = item_array.getJSONObject(i).getString(
								"PlaceName");

						Address = item_array.getJSONObject(i).getString(
								"Address");

						City = item_array.getJSONObject(i).getString("City");

						Category = item_array.getJSONObject(i).getString(
								"Category");

						Latitude = item_array.getJSONObject(i).getString(
								"Latitude");

						Longitude = item_array.getJSONObject(i).getString(
								"Longitude");

						Phone = item_array.getJSONObject(i).getString("Phone");

						Source = item_array.getJSONObject(i).getString("Source");

						Distance = item_array.getJSONObject(i).getString(
								"Distance");

						NumPeopleHere = item_array.getJSONObject(i).getString(
								"NumPeopleHere");

						UserName = item_array.getJSONObject(i).getString(
								"UserName");

						ProfilePicture = item_array.getJSONObject(i).getString(
								"ProfilePicture");

						UserCity = item_array.getJSONObject(i).getString(
								"UserCity");

						CheckInOthers = item_array.getJSONObject(i).getString(
								"CheckInOthers");

						CreateDate = item_array.getJSONObject(i).getString(
								"CreateDate");
						TimeZone = item_array.getJSONObject(i).getString(
								"TimeZone");
						CommentCount = item_array.getJSONObject(i).getString(
								"CommentCount");
						PhotoCount = item_array.getJSONObject(i).getString(
								"PhotoCount");
						CommentText = item_array.getJSONObject(i).getString(
								"CommentText");
						VipStatus = item_array.getJSONObject(i).getString(
								"VipStatus");
						CategoryImage = item_array.getJSONObject(i).getString(
								"CategoryImage");

						

						map.put("LanvovoId", LanvovoId);
						map.put("CheckInId", CheckInId);
						map.put("PlaceId", PlaceId);
						map.put("PlaceName", PlaceName);
						map.put("Address", Address);
						map.put("City", City);
						map.put("Category", Category);
						map.put("Latitude", Latitude);
						map.put("Longitude", Longitude);
						map.put("Category", Category);
						map.put("Phone", Phone);
						map.put("Source", Source);
						map.put("Distance", Distance);
						map.put("UserName", UserName);
						map.put("ProfilePicture", ProfilePicture);
						map.put("CheckInOthers", CheckInOthers);
						map.put("TimeZone", TimeZone);

						map.put("CommentCount", CommentCount);
						map.put("PhotoCount", PhotoCount);
						map.put("VipStatus", VipStatus);
						map.put("NumPeopleHere", NumPeopleHere);
						map.put("type_flag", "checkin");
						map.put("UserCity", UserCity);
						map.put("CommentText", CommentText);
						map.put("CategoryImage", CategoryImage);
						map.put("CreateDate", CreateDate);
						map.put("serverdate", serverdate);

						String time = timecalculation(serverdate, CreateDate);

						map.put("time", time);
						// Only the very first row of an empty list gets an automatic header; the
						// first item of a later page is compared with the last row already shown,
						// so a day that crosses a page boundary does not get a second header.
						if (i == 0 && firiendList.isEmpty()) {
							map.put("setflag", "datediffer");
						} else {
							if (i == 0) {
								// compare with the last item already in the list
								if (!dateDifference(
										CreateDate + ".000").equals(
										dateDifference(firiendList.get(firiendList.size() - 1).get(
														"CreateDate")
												+ ".000"))) {
									map.put("setflag", "datediffer");
								}
								
							} else {
								if (!dateDifference(
										CreateDate + ".000").equals(
										dateDifference(item_array
												.getJSONObject(i - 1).getString(
														"CreateDate")
												+ ".000"))) {
									map.put("setflag", "datediffer");
								}
							}
						}
						// Collected in newItems rather than firiendList, so the adapter's list is
						// untouched until onPostExecute.
						newItems.add(map);
						// clear object
						map = null;
						map = new HashMap<String, String>();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			int end = start + newItems.size();
			if(start==end){
				noMoreList=true;
			} 
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {

			// Dismiss progress dialog
			if (pd != null) {
				pd.dismiss();
			}

			if (res) {
				// Merged on the UI thread, then the adapter is told to redraw.
				firiendList.addAll(newItems);
				adap.notifyDataSetChanged();
				// The same end-of-list test as the first load (count equal to or less than end)
				// removes the footer and shows the no-more toast.
				if (Integer.parseInt(page_count) == Integer.parseInt(page_end)) {
					getListView().removeFooterView(footerView);
					Toast.makeText(getApplicationContext(),
							R.string.nomorelist, Toast.LENGTH_SHORT).show();
				} else if (Integer.parseInt(page_count) < Integer
						.parseInt(page_end)) {
					getListView().removeFooterView(footerView);
					Toast.makeText(getApplicationContext(),
							R.string.nomorelist, Toast.LENGTH_SHORT).show();
				} else {

					adap.notifyDataSetChanged();
				}
			} else {
				// On failure nothing is merged, and the toast reports the error.
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}	

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Unregisters the logout receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
		 System.gc();
	}

	/**
	 * Closes this screen when the logged-out broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			CheckIn.this.finish();
		}
	};

	/**
	 * Reads the device id from TelephonyManager, which needs the phone-state permission; it is
	 * posted as "DeviceId" with every request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Only id 0, the no-connection alert shown from onCreate, is built; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result;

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
							// Pressing OK closes the screen, since nothing can load without a
							// connection.
							CheckIn.this.finish();
						}
					});
			result = builder.create();
			break;

		default:
			result = null;
		}

		return result;
	}

}
