/*
 * Shows the user's friends in a list so one can be picked and returned to the calling activity.
 * onCreate starts GetAllFriendListTask right away with the device id and the stored clingleid. The
 * Go button copies the search box into searchvalue and reruns the same task. The task posts both
 * values, parses response.friends.item in the background, and in onPostExecute gives the kept rows
 * to loadList, which builds a MyAdapter. Tapping a row returns its friendclingid and name with
 * RESULT_OK, while the header row and the back key return RESULT_OK with both extras empty.
 */
package com.lanvovo.leavingclingle;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFriendlistforCling extends ListActivity {
	/**
	 * Latest fetch task; it is replaced on every Go tap so onDestroy can cancel whichever one is
	 * still running.
	 */
	AsyncTask<String, Void, Boolean> myfriendlist;
	private ProgressDialog pd;
	LayoutInflater mInflater;
	MyAdapter adap;
	ImageLoader image_loader;
	/**
	 * Written by the background task and read in onPostExecute. It keeps its value between runs,
	 * so a run whose reply is null shows the no-friends header or the error toast depending on the
	 * previous run.
	 */
	boolean no_item;
	String name, id, clingleid;
	SharedPreferences settings;
	Button go;
	View headerView;
	EditText search;
	/**
	 * Stays null until Go is first tapped. While it is null every friend is listed; afterwards
	 * only names containing it are kept.
	 */
	String searchvalue = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		search = (EditText) findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		go = (Button) findViewById(R.id.go);
		go.setVisibility(View.VISIBLE);
		findViewById(R.id.searchbg).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.listheader)).setText("Friends");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// getString falls back to null when no clingleid is stored, and that null then goes into
		// the request values as LanvovoId.
		clingleid = settings.getString("clingleid", null);
		headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.headerview_for_allperson, null, false);
		// The header becomes the list's first row, above every friend; a tap on it returns empty
		// extras.
		getListView().addHeaderView(headerView);

		if (headerView == null)
			headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.headerview_for_allperson, null, false);

		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reuses the launching intent as the result, so the caller's own extras go back
				// along with friendclingid and name set to empty strings.
				Intent i = GetFriendlistforCling.this.getIntent();
				i.putExtra("friendclingid", "");
				i.putExtra("name", "");
				GetFriendlistforCling.this.setResult(RESULT_OK, i);

				GetFriendlistforCling.this.finish();
			}
		});
		// The parameter order is fixed as URL, device id, clingleid, which doInBackground reads as
		// params[0], params[1] and params[2].
		myfriendlist = new GetAllFriendListTask()
				.execute(new String[] {
						"http://app-backend.example/api/v2.5/clings/getClingsFriendsList.php",
						getDeviceId_2(), clingleid });

		go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken() , 0);
				// Searching happens on the device: the task fetches the whole list again and
				// filters it by this value.
				searchvalue = search.getText().toString();
				myfriendlist = new GetAllFriendListTask()
						.execute(new String[] {
								"http://app-backend.example/api/v2.5/clings/getClingsFriendsList.php",
								getDeviceId_2(), clingleid });

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task that is still running is cancelled.
		if (myfriendlist != null
				&& myfriendlist.getStatus() == AsyncTask.Status.RUNNING) {
			myfriendlist.cancel(true);
		}
		if (image_loader != null) {
			image_loader.clearCache();
		}

	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		return deviceid;
	}

	/**
	 * Each call swaps in a new adapter, and through its constructor a new ImageLoader, so even an
	 * empty list clears the rows left by an earlier search.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed(), which finishes the activity.
		Intent i = GetFriendlistforCling.this.getIntent();
		i.putExtra("friendclingid", "");
		i.putExtra("name", "");
		GetFriendlistforCling.this.setResult(RESULT_OK, i);
		super.onBackPressed();

	}

	private class MyAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;

			ctx = context;
			// Also sets the activity's mInflater and image_loader fields, which getView and
			// onDestroy use.
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(GetFriendlistforCling.this);
		}

		public boolean isEnabled(int pos) {
			return true;

		}

		class ViewHolder {
			TextView friend_name;
			ImageView image;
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

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled: a row is inflated only when none is supplied, and its ViewHolder
			// is stored as the tag so later binds skip findViewById.
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.row_for_friend_list_cling, null);
				holder = new ViewHolder();
				holder.friend_name = (TextView) convertView
						.findViewById(R.id.friend_name);

				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.image.setTag(elements.get(position).get("picture"));
			image_loader.DisplayImage(elements.get(position).get("picture"),
					GetFriendlistforCling.this, holder.image);

			holder.friend_name.setText((elements.get(position).get("name")));

			// A new listener is made on every bind and captures this position, so a recycled row
			// always reports the friend it currently shows.
			convertView.setOnClickListener(new OnItemClickListener(position,
					elements));

			return convertView;
		}

		private class OnItemClickListener implements OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position,
					ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;

			}

			@Override
			public void onClick(View arg0) {

				// friendclingid and name come from the map filled in doInBackground.
				Intent i = GetFriendlistforCling.this.getIntent();
				i.putExtra("friendclingid", mylist.get(mPosition).get(
						"friendclingid"));
				i.putExtra("name", mylist.get(mPosition).get("name"));

				GetFriendlistforCling.this.setResult(RESULT_OK, i);

				GetFriendlistforCling.this.finish();

			}
		}

	}

	private class GetAllFriendListTask extends
			AsyncTask<String, Void, Boolean> {

		JSONObject obj;
		JSONObject root_obj, friends_obj;

		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject item_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {
			// Dismisses the dialog of an earlier run so repeated Go taps do not stack dialogs.
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(GetFriendlistforCling.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				// keys and values are paired by index: DeviceId gets params[1] and LanvovoId gets
				// params[2].
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				// A null reply returns false without touching no_item.
				if (res == null)
					return false;
				obj = new JSONObject(res);

				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("friends");
				// A friends object without item counts as having no friends; no_item lets
				// onPostExecute show the header text instead of an error toast.
				if (!friends_obj.has("item")) {
					no_item = true;
					return false;
				} else {
					no_item = false;

				}

				item_array = friends_obj.getJSONArray("item");

				if (item_array != null) {

					// A map is replaced only after it is added. With friends A, B and C and the
					// search "C", A's and B's values are written into one map and then overwritten
					// by C's values before it is added. Without the replacement every row would
					// share one map.
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {

						name = item_array.getJSONObject(i).getString("name");
						id = item_array.getJSONObject(i).getString("id");
						map.put("name", name);
						map.put("friendclingid", id);

						map.put("picture", item_array.getJSONObject(i)
								.getString("picture"));
						// When a search term is set, only names containing it are kept
						if(searchvalue!=null)
						{
							if(item_array.getJSONObject(i).getString("name").contains(searchvalue)){
								firiendList.add(map);
								map = new HashMap<String, String>();
							}
							
						}
						else
						{
							firiendList.add(map);
							map = new HashMap<String, String>();
						}
						 
					}

				}
			} catch (Exception e) {
				// Any JSON error, such as a friend missing name, id or picture, stops the loop.
				// Rows already collected stay, and true is still returned.
				e.printStackTrace();

			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean loginError) {

			// loginError is true whenever doInBackground got past the null-reply and no-item
			// checks.
			if (loginError) {

				if (firiendList != null && firiendList.size() >= 1) {
					((TextView) findViewById(R.id.listheader)).setText("Friends");
					loadList(firiendList);

				} else {
					((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
					// Both branches give loadList an empty list, which clears the old rows; the
					// toast appears only once a search has been run.
					firiendList.clear();
					if(searchvalue!=null){
						loadList(firiendList);
						
						  Toast.makeText(getApplicationContext(),R.string.nouserfound, Toast.LENGTH_SHORT).show();
					}
					else{
						loadList(firiendList);
					}
					

				}

			} else if (no_item) {
				((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
			

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on every path, including the error toast.
			if (pd != null)
				pd.dismiss();
		}

	}

}
