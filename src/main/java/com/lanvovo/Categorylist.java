/*
 * Shows a tappable list of venue categories fetched from the server, with a keyword search box, a
 * notification badge and a bottom tab bar. onCreate starts GetAllGategoryTask, which posts paging
 * parameters, parses the reply into maps keyed "value", "name" and "img", and puts a "Nearby"
 * entry at the front. onPostExecute passes that list to loadList, which binds it through
 * MyAdapter; each row's click listener picks the next screen from its position and category value.
 * The badge reads "noti_count" from the "twitprefss" preferences on resume and again whenever
 * NotificationReceiver posts SWITCH_TAB to mnHandler.
 */
package com.lanvovo;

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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.friend.ActivityTab;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.profile.Notifications;
import com.lanvovo.venu.CategorySearchList;
import com.lanvovo.venu.NearbyVenuList;
import com.lanvovo.venu.Venulist;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categorylist extends ListActivity {

	/**
	 * Progress dialog shared by each run of GetAllGategoryTask; onPreExecute dismisses any earlier
	 * one before showing a new one.
	 */
	private ProgressDialog pd ;

	SharedPreferences settings;

	/**
	 * Rows shown by the list, each a map with "value" (category id), "name" and "img" (image URL);
	 * doInBackground replaces it with a fresh list on every run.
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();

	String morestring;
	String url;
	protected static NotificationReceiver receiver;
	/**
	 * Message code that tells mnHandler to redraw the notification badge from stored preferences.
	 */
	public static final int SWITCH_TAB = 2545;

	private Button go;
	EditText search_txt;
	EditText search_nearme;

	/**
	 * Runs on the thread that created the activity, so the badge views can be changed here even
	 * though the broadcast arrives elsewhere.
	 */
	protected Handler mnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWITCH_TAB:
				// The broadcast carries no count; the badge shows whatever "noti_count" currently
				// holds, and a count of 0 hides it.
				int count = settings.getInt("noti_count", 0);
				if (count > 0) {
					((Button) findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.noti_icon)).setText(String.valueOf(count));
				} else {
					((Button) findViewById(R.id.noti_icon)).setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Categorylist.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Paired with the unregisterReceiver call in onDestroy, so any logged-out broadcast closes
		// this screen while it exists.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		morestring = getIntent().getStringExtra("morestring");
		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);

		// When opened with "fromhelper", a hint is shown over the screen until it is tapped.
		if (getIntent().getBooleanExtra("fromhelper",false)) {
			((TextView)findViewById(R.id.txt1)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt1)).setText(Html.fromHtml("Tap here  <b> to search for any location around you. <b/>"));
			findViewById(R.id.txt1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.txt1)).setVisibility(View.GONE);
				}
			}); 

		}
		// Offline, none of the listeners, footer or list are set up; only dialog 0 is shown, and
		// its OK button closes the activity.
		if (Utils.isDataConnected(this)) 
		{
			// The second task parameter becomes the "More" post value: "Y" when a "morestring"
			// extra was passed, otherwise "0". Page "1" and Limit "25" are sent in both cases.
			if(morestring!=null)
			{
				url = "http://api.example/app/api/v2.5/venue/get_categories_list.php";
				getAllCategory  = new GetAllGategoryTask().execute(
						new String[] { "http://api.example/app/api/v2.5/venue/get_categories_list.php","Y","1","25"});
			}
			else
			{
				getAllCategory  = new GetAllGategoryTask().execute(
						new String[] { "http://api.example/app/api/v2.5/venue/get_categories_list.php","0","1","25"});
			}

			// The badge button zeroes the stored count and hides itself before checking
			// connectivity, so it is cleared even when the offline dialog is shown instead.
			findViewById(R.id.noti_icon).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putInt("noti_count", 0);
					edit.commit();
					findViewById(R.id.noti_icon).setVisibility(View.GONE);
					if (!Utils.isDataConnected(Categorylist.this)) {
						showDialog(0);
					} else {
						Intent i = new Intent(Categorylist.this, Notifications.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}

				}
			});

			// Unlike the badge button, this one resets the count only when a connection exists and
			// Notifications is opened.
			findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Utils.isDataConnected(Categorylist.this)) {
						showDialog(0);
					} else {

						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("noti_count", 0);
						edit.commit();
						findViewById(R.id.noti_icon).setVisibility(View.GONE);
						Intent i = new Intent(Categorylist.this, Notifications.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}

				}
			});

			search_txt = (EditText) findViewById(R.id.search);
			search_nearme = (EditText) findViewById(R.id.search1);
			go = (Button) findViewById(R.id.go);
			findViewById(R.id.search).setVisibility(View.VISIBLE);
			findViewById(R.id.go).setVisibility(View.VISIBLE);

			go.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					InputMethodManager imm = (InputMethodManager) Categorylist.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(go.getWindowToken(), 0);
					// An empty keyword shows a toast; otherwise both the keyword and the optional
					// near-me text, which may be empty, go to CategorySearchList.
					if (search_txt.getText().length() == 0) {
						Toast.makeText(getApplicationContext(), R.string.searchtxt, Toast.LENGTH_SHORT).show();
					} else if (search_txt.getText() != null) {
						Intent i = new Intent(Categorylist.this, CategorySearchList.class);
						i.putExtra("searchkeyword", search_txt.getText().toString());
						i.putExtra("searchkeywordNearme",search_nearme.getText().toString());
						i.putExtra("bottonbar","visible");
						startActivity(i);
					}

				}
			});

			// Trending places near you, below the categories
			View trendfooter = getLayoutInflater().inflate(R.layout.listfooter_forcategory, null, false);
			// The footer is added here, before loadList sets the adapter, which older Android list
			// views require for footers.
			getListView().addFooterView(trendfooter);
			trendfooter.findViewById(R.id.trendspot).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Categorylist.this, Venulist.class);
					i.putExtra("trendspot", "trendspot");
					startActivity(i);
				}
			});

			// Bottom bar
			((Button) findViewById(R.id.bottomexplorer)).setTextColor(Color.WHITE);
			Drawable myIcon = getResources().getDrawable(R.drawable.a_explore);
			((Button) findViewById(R.id.bottomexplorer)).setCompoundDrawablesWithIntrinsicBounds(null, myIcon, null, null);

			// Each bottom-bar tab that leaves this screen finishes this activity after starting
			// the target.
			findViewById(R.id.bottomclings).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Categorylist.this, Leave_Lanvovo.class));
					finish();

				}
			});

			findViewById(R.id.bottomcheckin).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Categorylist.this, NearbyVenuList.class);
					i.putExtra("from", "checkin");
					i.putExtra("fromcheckinsearchonly",true);
					startActivity(i);
					finish();
				}
			});

			// Already on the explore tab
			findViewById(R.id.bottomexplorer).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			findViewById(R.id.bottomactivity).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Utils.isDataConnected(Categorylist.this)) {
						showDialog(0);
					} else {

						 Intent i = null;
   		    				 i=new Intent(Categorylist.this,ActivityTab.class);
   		    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		    			startActivity(i);
   		    			finish();
					}
				}
			});

			findViewById(R.id.bottomme).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						Intent i = new Intent(Categorylist.this, MyProfile.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
						
				}
			});

		}



		else {
			showDialog(0);
		}


	} 

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	AsyncTask<String, Void, Boolean> getAllCategory;


	/**
	 * Loads the category list off the main thread; params are URL, More flag, page and limit, in
	 * that order.
	 */
	private class GetAllGategoryTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Categorylist.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Assigned on the background thread and read in onPostExecute only after this method
			// returns.
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("More");
				values.add(params[1]);

				keys.add("Page");
				values.add(params[2]);

				keys.add("Limit");
				values.add(params[3]);

				PostDataHelper pdata = new PostDataHelper(keys,values,getApplicationContext()); 

				String res=pdata.postData(params[0]);
				// A null reply ends the run as a failure, so onPostExecute shows no list.
				if(res==null) return false;
				// A missing "content" object or a missing field in any item throws, and the catch
				// turns the whole load into a failure; a missing "item" array only leaves the list
				// empty.
				JSONObject json_main = new JSONObject(res);
				JSONArray item_array = json_main.getJSONObject("content").optJSONArray("item");
				if(item_array!=null)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					// A fresh map is made after each add so that every row is a separate object;
					// with 3 items this yields 3 distinct maps.
					for (int i = 0; i < item_array.length(); i++) {
						map.put("value", item_array.getJSONObject(i).getString("category").toString());
						map.put("name", item_array.getJSONObject(i).getString("name").toString());
						map.put("img", item_array.getJSONObject(i).getString("image_url").toString());
						tripNamesList.add(map);
						map = new HashMap<String, String>();
					}
					// "Nearby" entry always goes first in the list
					map.put("value", "");
					map.put("name", "Nearby");
					map.put("img", "http://api.example/app/api/graphics/category_images/nearby@2x.png");
					// Inserting at index 0 shifts the server items down, so with 3 items the list
					// holds 4 rows and the click handler can treat position 0 as Nearby.
					tripNamesList.add(0, map);


				}


			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			if(pd!=null)
			{
				pd.dismiss();

			}
			if(res)
			{
				// On failure the dialog is dismissed and the list keeps whatever adapter it had
				// before.
				loadList(tripNamesList);
			}
		}


	}



	/**
	 * Builds a new adapter around the given list each time; the adapter keeps the same list
	 * object, not a copy.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {

		adap = new MyAdapter(this,elements);
		getListView().setAdapter(adap);


	}


	/**
	 * Only id 0, the no-connection alert, is built; any other id returns null.
	 */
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
					Categorylist.this.finish();

				}
			});
			result = builder.create();
			break;
		}
		return result;
	}

	/**
	 * Re-reads the badge count on every resume, since it may have changed while the screen was
	 * hidden.
	 */
	protected void onResume() {
		super.onResume();
		int count = settings.getInt("noti_count", 0);
		if (count > 0) {
			((Button) findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.noti_icon)).setText(String.valueOf(count));
		} else {
			((Button) findViewById(R.id.noti_icon)).setVisibility(View.GONE);

		}
		receiver = new NotificationReceiver();
		// Passing mnHandler as the scheduler makes onReceive run on that handler's thread; onPause
		// unregisters this receiver, so each resume registers a new one.
		registerReceiver(receiver, new IntentFilter("com.lanvovo.notificationRecived"), null, mnHandler);
	}

	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);

	}
	public class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only queues SWITCH_TAB; the badge update itself happens in mnHandler.
			mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));
		}
	}
	ImageLoader image_loader;
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		
		// cancel(true) may interrupt the network call; a cancelled AsyncTask does not reach
		// onPostExecute, so loadList is not called after destroy.
		if(getAllCategory != null && getAllCategory.getStatus() == AsyncTask.Status.RUNNING){
			getAllCategory.cancel(true);
		}
		// The adapter shares this list object, so clearing it also empties the adapter's data.
		if (tripNamesList!=null) tripNamesList.clear();
		if (image_loader!=null) image_loader.clearCache();
		
		
		if(mLoggedOutReceiver != null){
			unregisterReceiver(mLoggedOutReceiver);
			
		}
		
	}


	LayoutInflater mInflater;

	class ViewHolder {
		TextView list_name;
		ImageView image;
	}

	MyAdapter adap;
	/**
	 * Recreated by every loadList call; its constructor replaces the activity's image_loader with
	 * a new one and clears that loader's cache.
	 */
	private class MyAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			image_loader = new ImageLoader(Categorylist.this);
			image_loader.clearCache();
			mInflater = LayoutInflater.from(ctx);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() { return elements.size();}
		public Object getItem(int position) { return elements.get(position);}
		public long getItemId(int position) { return position;}
		/**
		 * Reuses rows through ViewHolder: a recycled convertView keeps its holder in the tag, so
		 * lookups happen only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_category_list, null);
				holder = new ViewHolder();

				holder.list_name = (TextView) convertView.findViewById(R.id.list_name);
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.list_name.setText(elements.get(position).get("name"));
			holder.image.setVisibility(View.VISIBLE);
			// The image view's tag is set to this row's URL each time the row is bound, before the
			// loader is given the view.
			holder.image.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"), Categorylist.this,
					holder.image);
			// A new listener is attached on every bind, so a recycled row uses its current
			// position rather than the one it first showed.
			convertView.setOnClickListener(new OnItemClickListener(position,
			      elements));

			return convertView;
		}

		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position, ArrayList<HashMap<String, String>> mylist2) {
				mPosition = position;
				mylist= mylist2;
			}

			/**
			 * Position 0 opens NearbyVenuList, a "more_categories" value opens
			 * Categorylist_formore, and any other row opens Venulist with the row's category id
			 * and name.
			 */
			public void onClick(View arg0) {
				if (mPosition == 0) {
					Intent i = new Intent(Categorylist.this,
					      NearbyVenuList.class);
					i.putExtra("from", "checkin");
					startActivity(i);
				} else if(mylist.get(mPosition).get("value").equals("more_categories")) {
					Intent i = new Intent(Categorylist.this,
					      Categorylist_formore.class);
					i.putExtra("morestring", "More Categories");
					startActivity(i);
				} else {
					Intent i = new Intent(Categorylist.this, Venulist.class);
					i.putExtra("Category", mylist.get(mPosition).get("value"));
					i.putExtra("title", mylist.get(mPosition).get("name"));
					startActivity(i);

				}

			}

		}

	}

}
