/*
 * Searches SoundCloud tracks for the text in the search box and lets the user open one in
 * SoundCloudViewTrack. The Go button builds a tracks.json query from the search text with a limit
 * of 100 and runs GeturlfromCloudTask. That task fetches the query with commons-httpclient, turns
 * each track into a map of id, title, artwork image and stream_url, and gives the list to
 * loadList. A tapped row starts SoundCloudViewTrack with request code 1. When that returns
 * RESULT_OK with data, onActivityResult passes its Audio_filepath and title back to this
 * activity's caller and finishes.
 */
package com.lanvovo.leavingclingle;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class Geturlfromsoundcloud extends ListActivity {
	/**
	 * Latest search task, kept so onDestroy can cancel it while it is running.
	 */
	AsyncTask<String, Void, Boolean> soundcloud;
	private ProgressDialog pd;
	LayoutInflater mInflater;
	MyAdapter adap;
	ImageLoader image_loader;
	boolean no_item;
	String name, id, clingleid;
	SharedPreferences settings;
	Button go;
	View headerView;
	EditText search, search_txt_me;
	String searchvalue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		search = (EditText) findViewById(R.id.search);
		searchvalue = search.getText().toString();
		Log.v("va;iue", searchvalue);
		search.setVisibility(View.VISIBLE);
		go = (Button) findViewById(R.id.go);
		go.setVisibility(View.VISIBLE);
		findViewById(R.id.headertxt).setVisibility(View.GONE);
		findViewById(R.id.when).setVisibility(View.VISIBLE);
		findViewById(R.id.searchbg).setVisibility(View.VISIBLE);
		findViewById(R.id.listheader).setVisibility(View.GONE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		clingleid = settings.getString("clingleid", null);
		go = (Button) findViewById(R.id.go);
		go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty box only shows a toast, and no request is made.
				if (search.getText().length() == 0) {

					Toast.makeText(getApplicationContext(),
							R.string.searchtxt, Toast.LENGTH_SHORT).show();

				} else if (!(search.getText() == null)) {

					// The search text is appended to the query as typed; escaping is left to the
					// URI built in doInBackground.
					soundcloud = new GeturlfromCloudTask()
							.execute(new String[] {
									"http://api.soundcloud.com/tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&q="
											+ search.getText().toString() + "&limit=100"

									});
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (soundcloud != null
				&& soundcloud.getStatus() == AsyncTask.Status.RUNNING) {
			soundcloud.cancel(true);
		}
		if (image_loader != null) {
			image_loader.clearCache();
		}

	}

	/**
	 * Every search replaces the adapter, and the adapter's constructor replaces image_loader, so
	 * onDestroy clears the cache of the newest loader.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		Log.v("list", elements.toString());
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, the one the row click uses, is handled; other codes fall through.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					String audiofile_path = b.getString("Audio_filepath");
					String title = b.getString("title");
					// This intent only carries the extras back through setResult. Naming
					// Leave_Clinglewithouttap here does not start that activity.
					Intent i = new Intent(Geturlfromsoundcloud.this,
							Leave_Clinglewithouttap.class);
					Utils.printMethod("--audiofilename in get url list--",
							"System.out", audiofile_path);
					i.putExtra("Audio_filepath", audiofile_path);
					i.putExtra("title", title);
					setResult(RESULT_OK, i);
					finish();
				}

			}
			break;
		}

	}

	private class MyAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;

			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(Geturlfromsoundcloud.this);
		}

		public boolean isEnabled(int pos) {
			return true;

		}

		class ViewHolder {
			TextView firstname;
			TextView secondname;
			TextView thirdname;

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

			// A row is inflated only when no recycled view is supplied, and its ViewHolder is kept
			// as the tag for reuse.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.row_for_soundcloud,
						null);
				holder = new ViewHolder();
				holder.firstname = (TextView) convertView
						.findViewById(R.id.first_row);
				holder.secondname = (TextView) convertView
						.findViewById(R.id.second_row);
				holder.thirdname = (TextView) convertView
						.findViewById(R.id.third_row);

				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			// Only the title and image are filled in. id and stream_url stay in the map for the
			// click handler.
			holder.image.setTag(elements.get(position).get("image"));
			image_loader.DisplayImage(elements.get(position).get("image"),
					Geturlfromsoundcloud.this, holder.image);
			holder.firstname.setText((elements.get(position).get("title")));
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

				// Passes the track's id, title, image and stream_url on. The result comes back to
				// onActivityResult under request code 1.
				Intent i = new Intent(Geturlfromsoundcloud.this,
						SoundCloudViewTrack.class);
				i.putExtra("id", mylist.get(mPosition).get("id"));
				i.putExtra("title", mylist.get(mPosition).get("title"));
				i.putExtra("image", mylist.get(mPosition).get("image"));
				i.putExtra("stream_url",
						mylist.get(mPosition).get("stream_url"));
				startActivityForResult(i, 1);

			}
		}

	}

	private class GeturlfromCloudTask extends
			AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, checkins_obj, item_obj;

		JSONObject latstcheckins_obj;
		JSONArray root_array;

		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			// Dismisses the dialog of an earlier search so repeated Go taps do not stack dialogs.
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Geturlfromsoundcloud.this);
			pd.setMessage("Loading ...");
			pd.show();

		}

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(String... params) {

			try {
				Log.v("url", params[0]);

			HttpClient httpclient2 = new HttpClient();
			// The connection timeout is 20000 ms.
			httpclient2.getParams().setParameter("http.connection.timeout",
					new Integer(20000));
			GetMethod method = new GetMethod();

			// false marks the string as not already escaped, so the URI escapes it itself.
			method.setURI(new URI(params[0], false));

				int i = httpclient2.executeMethod(method);
				// On any status other than 200 the connection is released and the list stays
				// empty, so onPostExecute shows "No results found".
				if (i != HttpStatus.SC_OK) {
					method.releaseConnection();

				} else {
					Log.v("Obj", method.getResponseBodyAsString());
					// The reply must be a bare JSON array of tracks; any other shape throws and is
					// only logged.
					root_array = new JSONArray(method.getResponseBodyAsString());
					Log.v("Obj", root_array.toString());

					method.releaseConnection();
					if (root_array.length() > 0) {
						// map is replaced right after each add so every row owns its own map.
						HashMap<String, String> map = new HashMap<String, String>();
						for (int j = 0; j < root_array.length(); j++) {
							// getString throws when a track lacks one of these keys, which ends
							// the loop; tracks added before it are still shown.
							Log.v("image", root_array.getJSONObject(j)
									.getString("artwork_url"));
							map.put("id", root_array.getJSONObject(j)
									.getString("id"));
							map.put("title", root_array.getJSONObject(j)
									.getString("title"));
							map.put("image", root_array.getJSONObject(j)
									.getString("artwork_url"));
							map.put("stream_url", root_array.getJSONObject(j)
									.getString("stream_url"));

							firiendList.add(map);
							map = new HashMap<String, String>();

						}
					}

				}

			} catch (Exception e) {
				Log.v("exception in json", e.toString());
			} 
			// true is returned on every path, so onPostExecute decides by the list alone and
			// ignores loginError.
			return true;

		}

		@Override
		protected void onPostExecute(Boolean loginError) {
			if (pd != null)
				pd.dismiss();

			// Both branches call loadList, so a search with no hits clears the previous results as
			// well as showing the toast.
			if (!firiendList.isEmpty()) {
				loadList(firiendList);

			} else {
				loadList(firiendList);
				Toast.makeText(getApplicationContext(), "No results found", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

}
