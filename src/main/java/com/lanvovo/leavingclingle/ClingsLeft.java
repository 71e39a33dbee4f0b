/*
 * Shows a paged list of clings fetched from a server API for the user id stored in shared
 * preferences, with a load-more footer under the list. onCreate builds the request from the stored
 * id, location, device id and page 1. GetClingsLeftTask then downloads and parses the JSON on a
 * background thread into firiendList and sets MyAdapter on the list. Each press of the footer
 * button increments page and runs LoadMoreTask, which parses into its own list and appends it to
 * firiendList before refreshing the adapter. Both tasks share the activity's progress dialog and
 * its count, end, serverdate and time fields, and a receiver registered while the activity is
 * resumed closes it on logout.
 */
package com.lanvovo.leavingclingle;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClingsLeft extends ListActivity {
	// LIST
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	/**
	 * Set by loadList; it holds the firiendList object itself rather than a copy, so rows that
	 * LoadMoreTask appends appear after notifyDataSetChanged.
	 */
	MyAdapter adap;

	// String
	String clingleid;
	String url;
	/**
	 * count and end are read from the response's secrets object and are overwritten by each task;
	 * serverdate is the server's current time, the reference point for every row's age.
	 */
	String count, serverdate, end;

	String Latitude, Longitude;
	ImageLoader image_loader, image_loader1, image_loader2, image_loader3,
			image_loader4;

	String CreatedDate;
	/**
	 * Working values of timecalculation, kept on the activity so both tasks read and write the
	 * same fields.
	 */
	double dday;
	int finalday;
	long hhour, mminute;
	LayoutInflater mInflater;
	private ProgressDialog pd;
	/**
	 * Sent as Limit with every request, while page starts at 1 and only grows by one per load-more
	 * click.
	 */
	final int LIST_LIMIT = 10;
	int page = 1;

	// PROTECTED
	protected static LogOutReceiver mLoggedOutReceiver;

	// Load more footer
	View footerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);

		// GET LATITUDE AND LONGITUDE FROM PREFS
		SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		// Coordinates that were never stored are sent to the server as the string -1.
		Latitude = settings.getString("lat", "-1");
		Longitude = settings.getString("long", "-1");

		// CHECK FOR INTERNET CONNECTIVITY IF NOT DISPLAY A DIALOG FOR
		// CONFIRMATION DIALOG
		if (!Utils.isDataConnected(this)) {
			// On this path no list request is made and footerView is never inflated.
			showDialog(0);
		} else {
			clingleid = settings.getString("clingleid", "0");
			// The stored id defaults to the string 0, which is treated as no saved credentials.
			if (clingleid.equals("0")) {
				Toast.makeText(
						getApplicationContext(),
						R.string.noCredentials,
						Toast.LENGTH_SHORT).show();

				finish();
			}

			// Inflated only on the connected path, so the listener setup below is skipped when
			// there was no data connection.
			footerView = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.loadmore, null, false);

			// CONSTRUCT THE URL
			String url = "https://app.example/lanvovo/api/v2.5/clings/getAllClingsLeftByMeForMe.php?LanvovoId="
					+ clingleid + "&Sort=date"
					+ "&DeviceId=" + getDeviceId_2() + "&Latitude=" + Latitude
					+ "&Longitude=" + Longitude + "&DeviceType=Android" + "&Page=" + page
					+ "&Limit=" + LIST_LIMIT;
			// The local url shadows the url field, which stays unset. Query values are appended as
			// plain text, and the task passes this string to URI with escaped set to false, so
			// commons-httpclient treats it as not yet escaped.
			new GetClingsLeftTask().execute(url);
		}
		// The footer only exists once the first request was made
		if (footerView != null) {
			Button loadMore = (Button) footerView.findViewById(R.id.loadmore);
			loadMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Incremented before the request is sent, so the first click asks for page 2.
					page++;
					String url = "https://app.example/lanvovo/api/v2.5/clings/getAllClingsLeftByMeForMe.php?LanvovoId="
							+ clingleid + "&Sort=date"
							+ "&DeviceId=" + getDeviceId_2() + "&Latitude="
							+ Latitude + "&Longitude=" + Longitude
							+ "&DeviceType=Android" + "&Page=" + page + "&Limit="
							+ LIST_LIMIT;
					new LoadMoreTask().execute(url);

				}
			});
		}
	}

	/**
	 * Builds a new adapter on each call; the list is passed by reference, so later changes to
	 * elements show up in that adapter.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}

	private String getDeviceId_2() {
		TelephonyManager tm;
		tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// The telephony device id is sent in every request URL as DeviceId.
		return tm.getDeviceId();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new receiver is registered on every resume and unregistered in onPause, so logout
		// broadcasts are only handled while the activity is in the foreground.
		mLoggedOutReceiver = new LogOutReceiver();
		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("com.lanvovo.ACTION_LOGGED_OUT");
		registerReceiver(mLoggedOutReceiver, logoutFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

	/**
	 * Binds each HashMap row to row_for_cling_left using the keys the tasks fill in: PlaceName,
	 * UserName, ProfilePicture, time, CommentsCount and ReceiverName.
	 */
	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = context;
			// Sets the activity's mInflater field, which getView relies on, so getView only works
			// once this constructor has run.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(ClingsLeft.this);
			image_loader1 = new ImageLoader(ClingsLeft.this);
			image_loader2 = new ImageLoader(ClingsLeft.this);
			image_loader3 = new ImageLoader(ClingsLeft.this);
			image_loader4 = new ImageLoader(ClingsLeft.this);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return (Object) elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.row_for_cling_left, null);

				holder = new ViewHolder();

				holder.atname = (TextView) convertView
						.findViewById(R.id.atname);
				holder.byname = (TextView) convertView
						.findViewById(R.id.byname);
				holder.rec_name=(TextView)convertView.findViewById(R.id.recivername);
				
				holder.time = (TextView) convertView.findViewById(R.id.time);

				holder.count = (TextView) convertView
						.findViewById(R.id.commendscount_txt);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				holder.commends = (ImageView) convertView
						.findViewById(R.id.clingcommendscount);

			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A name longer than 20 characters keeps its full text and gets " ..." after it; a 25
			// character name shows as "@ " plus all 25 characters plus " ...".
			if (elements.get(position).get("PlaceName").length() > 20) {
				holder.atname.setText("@ "
						+ elements.get(position).get("PlaceName") + " ...");
			} else {
				holder.atname.setText("@ "
						+ elements.get(position).get("PlaceName"));
			}
			holder.byname.setText(elements.get(position).get("UserName"));
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			holder.time.setText(elements.get(position).get("time"));

			image_loader.DisplayImage(
					elements.get(position).get("ProfilePicture"),
					ClingsLeft.this, holder.image);

			// CommentsCount is parsed as an int only to choose the icon; the text shown is the raw
			// string in both branches, such as "3" with the added icon and "0" with the not-added
			// icon.
			if (Integer.parseInt(elements.get(position)
					.get("CommentsCount")) > 0) {
				holder.commends.setBackgroundResource(R.drawable.cling_comments_added);
				holder.count.setText(elements.get(position)
						.get("CommentsCount"));
			} else {
				holder.commends.setBackgroundResource(R.drawable.cling_comments_not_added);
				holder.count.setText(elements.get(position)
						.get("CommentsCount"));
			}
			// Null or empty names leave the TextView unchanged. The tasks join receiver names with
			// a comma after each one, so two receivers show as "name1,name2,".
			if(elements.get(position).get("ReceiverName") != null && elements.get(position).get("ReceiverName").length() != 0){
				holder.rec_name.setText(elements.get(position).get("ReceiverName"));
			}

			// A new listener is attached on every bind, capturing this row's position so a click
			// opens the matching entry.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));
			return convertView;
		}

		class ViewHolder {
			TextView atname;
			TextView byname;
			TextView rec_name;
			TextView time;
			ImageView image;
			ImageView commends;
			TextView count;
		

		}

	}

	/**
	 * Opens Unlocked_details for one row, passing its ClingId and its LanvovoId, which holds the
	 * last sender parsed for that row.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;
		private ArrayList<HashMap<String, String>> unlockcling = new ArrayList<HashMap<String, String>>();

		OnItemClickListener(int position,
				ArrayList<HashMap<String, String>> elements) {
			mPosition = position;
			unlockcling = elements;
		}

		@Override
		public void onClick(View view) {

			Intent i = new Intent(ClingsLeft.this, Unlocked_details.class);
			i.putExtra("LanvovoId", unlockcling.get(mPosition).get("LanvovoId"));
			i.putExtra("ClingId", unlockcling.get(mPosition).get("ClingId"));
			
			startActivity(i);

		}

	}

	/**
	 * Loads the first page. It parses the response straight into firiendList on the background
	 * thread, and onPostExecute then decides whether to show the list and the load-more footer.
	 */
	private class GetClingsLeftTask extends
			AsyncTask<String, Void, Boolean> {
		String user_name, temp_image = "";
		JSONObject root_obj;
		JSONArray sender_array, receiver_array;
		String rece_user_name;
		JSONObject obj;


		JSONObject friends_obj, item_obj;
		JSONArray item_array;
		String[] temp,temp_user_name;
		String lanvovo_id, cling_id, prof_img;
		String rece_prof_img = "";
		String temp_user="";
		@Override
		protected void onPreExecute() {
			// Dismisses any dialog left by an earlier task before the shared pd reference is
			// replaced, so only one progress dialog is on screen.
			if (pd != null) {
				pd.dismiss();
			}
			// SHOW PROGRESSDIALOG WHILE FETCHING CLINGS
			pd = null;
			pd = new ProgressDialog(ClingsLeft.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				HttpClient hc = new HttpClient();
				// Sets the connection timeout to 20000 milliseconds through the commons-httpclient
				// parameter name.
				hc.getParams().setParameter("http.connection.timeout",
						new Integer(20000));
				GetMethod get = new GetMethod();
				// The false argument tells commons-httpclient the URL text is not escaped yet.
				get.setURI(new URI(params[0], false));

				int status = hc.executeMethod(get);
				// A non-200 status only releases the connection, leaving count and end as they
				// were; on the first load they are still null, so onPostExecute shows nothing.
				if (status != 200) {
					get.releaseConnection();
				} else {
					String response = get.getResponseBodyAsString();
					obj = new JSONObject(response);

					// The body has already been read into response, so the connection can be
					// released before parsing.
					get.releaseConnection();
					serverdate = obj.getString("server_current_time")
							.toString();
					// The response must have server_current_time at the top and response.secrets
					// holding count, end and item. A missing key throws JSONException, which the
					// catch below absorbs, and rows parsed before that point stay in firiendList.
					root_obj = obj.getJSONObject("response");

					friends_obj = root_obj.getJSONObject("secrets");
					count = friends_obj.getString("count");
					end = friends_obj.getString("end");

					item_array = friends_obj.getJSONArray("item");

					if (item_array != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {

							cling_id = item_array.getJSONObject(i).getString(
									"ClingId");
							String PlaceName = item_array.getJSONObject(i).getString(
									"PlaceName");
							String CreateDate = item_array.getJSONObject(i).getString(
									"CreateDate");
							String TimeZone = item_array.getJSONObject(i).getString(
									"TimeZone");
							String CommentsCount = item_array.getJSONObject(i).getString(
									"CommentsCount");
							

							sender_array = item_array.getJSONObject(i)
									.getJSONArray("SenderDetails");

							// The sender fields are overwritten on each pass, so a row gets the
							// values of the last SenderDetails entry.
							for (int j = 0; j < sender_array.length(); j++) {

								lanvovo_id = sender_array.getJSONObject(j)
										.getString("LanvovoId");
								prof_img = sender_array.getJSONObject(j)
										.getString("ProfilePicture");
								user_name = sender_array.getJSONObject(j)
										.getString("UserName");

							}
							receiver_array = item_array.getJSONObject(i)
									.getJSONArray("ReceiverDetails");

							// Receiver pictures and names are each joined into one string with a
							// comma after every entry: two receivers give "p1,p2," and an empty
							// array gives an empty string.
							temp=new String[receiver_array.length()];
							temp_user_name=new String[receiver_array.length()];
							temp_image = "";
							temp_user="";
							for (int j = 0; j < receiver_array.length(); j++) {

								temp[j] = receiver_array.getJSONObject(j)
										.getString("ProfilePicture");
								temp_image=temp_image+temp[j]+",";
							 
								temp_user_name[j] = receiver_array.getJSONObject(j).getString("UserName");
								temp_user=temp_user+temp_user_name[j]+",";
								
							}
							
							map.put("LanvovoId", lanvovo_id);
							map.put("ClingId", cling_id);
							map.put("UserName", user_name);
							map.put("PlaceName", PlaceName);
							map.put("ProfilePicture", prof_img);
							map.put("CreateDate", CreateDate);
							map.put("TimeZone",TimeZone);
							// Both times are parsed in the same default time zone, so the age is
							// the difference between two server-supplied times.
							String time = timecalculation(serverdate,
									CreateDate);
							map.put("time", time);
							map.put("CommentsCount",CommentsCount);
							map.put("ReceiverCount",receiver_array.length()+"");
							map.put("ReceiverName", temp_user);
							map.put("ReceiverPicture", temp_image);
							// The map is added to the list and then replaced, so each row gets its
							// own HashMap.
							firiendList.add(map);
							map = new HashMap<String, String>();

						}
					}

				}

			} catch (Exception ex) {
				// Any exception ends parsing at that point, but the task still returns true, and
				// onPostExecute works from whatever count, end and firiendList hold.
				ex.printStackTrace();
			}
			return true;
		}

		// Relative age of checkdate1 measured against the server time datefirst
		private String timecalculation(String datefirst, String checkdate1) {
			long counttime;
			Date datenew, datenew1;
			long minute, minute1;
			try {
				// Appending ".000" lets a time of the form yyyy-MM-dd kk:mm:ss match this pattern;
				// kk reads hours as 1 to 24.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss.SSS");

				datenew = sdf.parse(checkdate1 + ".000");

				datenew1 = sdf.parse(datefirst + ".000");
				minute = datenew.getTime();
				minute1 = datenew1.getTime();
				// Both instants are cut to whole minutes before subtracting, so counttime is the
				// gap in minutes.
				long min = minute / 60000L;
				long min1 = minute1 / 60000L;
				counttime = min1 - min;
				mminute = counttime;
				hhour = counttime / 60;
				// The day count is rounded up and then reduced by one. For 3000 minutes, hhour is
				// 50 and 3000 times the factor is about 2.08, so ceil gives 3, finalday is 2 and
				// the result is "2days ago". For 90 minutes finalday is 0 and hhour is 1, giving
				// "1hours ago".
				dday = Math.ceil(counttime * 0.000694444444444444);
				finalday = (int) dday - 1;

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A gap of 45 minutes gives "45minutes ago". A gap of 0 gives dday 0, finalday -1 and
			// hhour and mminute 0, so the result is "Just a minutes". The labels carry no space
			// after the number.
			if (finalday != 0 && finalday > 0) {
				return finalday + ("days ago");
			} else if (hhour != 0) {
				return hhour + ("hours ago");
			} else if (mminute != 0) {
				return mminute + ("minutes ago");

			} else {
				return "Just a minutes";
			}

		}

		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null) {
				pd.dismiss();
			}

			// CHECK FOR TOTAL COUNT AND MAKE ALERTS BASED ON THAT
			if (count != null && end != null) {
				// Nothing happens while count or end is null. Both zero means an empty result,
				// shown as a toast only. With count 25 and LIST_LIMIT 10 the footer is added
				// before loadList sets the adapter, the order older ListView versions require for
				// footers; a count of 10 or less gets no footer.
				if (Integer.parseInt(count) == 0
						&& Integer.parseInt(end) == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.nomorelist,
							Toast.LENGTH_SHORT).show();
				} else if (Integer.parseInt(count) > LIST_LIMIT) {
					getListView().addFooterView(footerView);
					loadList(firiendList);

				} else {
					loadList(firiendList);
				}
			}
		}

	}
	/**
	 * Fetches the next page with the same request and parsing as GetClingsLeftTask. Its rows go
	 * into newItems and are merged into firiendList only on the UI thread in onPostExecute.
	 */
	private class LoadMoreTask extends AsyncTask<String, Void, Boolean> {
		String user_name, temp_image = "";
		JSONObject root_obj;
		JSONArray sender_array, receiver_array;
		String rece_user_name;
		JSONObject obj;
		JSONObject friends_obj, item_obj;
		JSONArray item_array;
		String cling_id, lanvovo_id, prof_img;
		ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
		String rece_prof_img = "";
		String[] temp,temp_user_name;
		String temp_user="";
		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			// SHOW PROGRESSDIALOG WHILE FETCHING CLINGS
			pd = null;
			pd = new ProgressDialog(ClingsLeft.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				HttpClient hc = new HttpClient();
				hc.getParams().setParameter("http.connection.timeout",
						new Integer(20000));
				GetMethod get = new GetMethod();
				get.setURI(new URI(params[0], false));

				int status = hc.executeMethod(get);
				if (status != 200) {
					get.releaseConnection();
				} else {
					String response = get.getResponseBodyAsString();
					obj = new JSONObject(response);

					get.releaseConnection();
					serverdate = obj.getString("server_current_time")
							.toString();
					root_obj = obj.getJSONObject("response");

					friends_obj = root_obj.getJSONObject("secrets");
					count = friends_obj.getString("count");
					end = friends_obj.getString("end");

					item_array = friends_obj.getJSONArray("item");

					if (item_array != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {

							cling_id = item_array.getJSONObject(i).getString(
									"ClingId");
							String PlaceName = item_array.getJSONObject(i).getString(
									"PlaceName");
							String CreateDate = item_array.getJSONObject(i).getString(
									"CreateDate");
							String TimeZone = item_array.getJSONObject(i).getString(
									"TimeZone");
							String CommentsCount = item_array.getJSONObject(i).getString(
									"CommentsCount");

							sender_array = item_array.getJSONObject(i)
									.getJSONArray("SenderDetails");

							for (int j = 0; j < sender_array.length(); j++) {

								lanvovo_id = sender_array.getJSONObject(j)
										.getString("LanvovoId");
								prof_img = sender_array.getJSONObject(j)
										.getString("ProfilePicture");
								user_name = sender_array.getJSONObject(j)
										.getString("UserName");

							}

							receiver_array = item_array.getJSONObject(i)
									.getJSONArray("ReceiverDetails");
							temp=new String [receiver_array.length()];
							temp_user_name=new String [receiver_array.length()];
							temp_image = "";
							temp_user="";
							for (int j = 0; j < receiver_array.length(); j++) {

								temp[j] = receiver_array.getJSONObject(j)
										.getString("ProfilePicture");
								temp_image=temp_image+temp[j]+",";
								temp_user_name[j] = receiver_array.getJSONObject(j)
										.getString("UserName");
								temp_user=temp_user+temp_user_name[j]+",";
								
							}
							map.put("LanvovoId", lanvovo_id);
							map.put("ClingId", cling_id);
							map.put("UserName", user_name);
							map.put("PlaceName", PlaceName);
							map.put("ProfilePicture", prof_img);
							map.put("CreateDate", CreateDate);
							map.put("TimeZone",TimeZone);
							String time = timecalculation(serverdate,
									CreateDate);
							map.put("time", time);
							map.put("CommentsCount",CommentsCount);
							map.put("ReceiverCount",receiver_array.length()+"");
							map.put("ReceiverName", temp_user);
							map.put("ReceiverPicture", temp_image);
							
							newItems.add(map);
							
							map = new HashMap<String, String>();
						}
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}

		// Relative age of checkdate1 measured against the server time datefirst
		private String timecalculation(String datefirst, String checkdate1) {
			// Same computation as GetClingsLeftTask.timecalculation, writing the same activity
			// fields, so the two need to be changed together.
			long counttime;
			Date datenew, datenew1;
			long minute, minute1;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss.SSS");

				datenew = sdf.parse(checkdate1 + ".000");

				datenew1 = sdf.parse(datefirst + ".000");
				minute = datenew.getTime();
				minute1 = datenew1.getTime();
				long min = minute / 60000L;
				long min1 = minute1 / 60000L;
				counttime = min1 - min;
				mminute = counttime;
				hhour = counttime / 60;
				dday = Math.ceil(counttime * 0.000694444444444444);
				finalday = (int) dday - 1;

			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (finalday != 0 && finalday > 0) {
				return finalday + ("days ago");
			} else if (hhour != 0) {
				return hhour + ("hours ago");
			} else if (mminute != 0) {
				return mminute + ("minutes ago");

			} else {
				return "Just a minutes";
			}

		}

		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null) {
				pd.dismiss();
			}
			// Appends to the list the adapter already holds, because loadList passed firiendList
			// itself.
			firiendList.addAll(newItems);
			// When count and end parse to the same number, the footer is removed and a toast says
			// there is nothing more to load; otherwise the adapter redraws with the new rows.
			// Parsing requires that count and end were set by this or an earlier response.
			if (Integer.parseInt(count) == Integer.parseInt(end)) {
				getListView().removeFooterView(footerView);
				Toast.makeText(getApplicationContext(),
						R.string.nomorelist, Toast.LENGTH_SHORT)
						.show();
			} else {
				adap.notifyDataSetChanged();

			}

		}

	}
	/**
	 * Finishes the activity when the logged-out action is broadcast, which is only heard between
	 * onResume and onPause.
	 */
	public class LogOutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ClingsLeft.this.finish();
		}
	}

	
}
