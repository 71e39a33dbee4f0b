/*
 * Shows the subcategories of one category as a tappable list with images and opens the venue list
 * for the chosen one. When a data connection exists and a categoryid extra was passed, onCreate
 * starts GetAllGategoryTask. That task posts the id, parses the reply into tripNamesList and
 * cattable, and hands the list to loadList. MyAdapter shows each map's name and img, and a tapped
 * row passes value, cattable and a combined title to Venulist. A logged-out broadcast or the
 * no-connection dialog finishes the activity, and onDestroy cancels the load and releases the
 * receiver and image cache.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovo.venu.Venulist;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinalCategorylist extends ListActivity {
	String title1;
	private ProgressDialog pd;
	/**
	 * Rows for the list, each a map with keys value, name and img; the background task replaces
	 * this reference with a new list on every run.
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String,String>>();
	LayoutInflater mInflater;
	MyAdapter adap;
	ImageLoader image_loader;
	String category;
	String categoryid,morestring;
	/**
	 * Kept so onDestroy can cancel a load that is still running when the activity goes away.
	 */
	AsyncTask<String, Void, Boolean> getCategory;
	EditText search_txt;
	/**
	 * Parent table name taken from the reply's category_table entry; sent on as MainCategory when
	 * most rows are tapped.
	 */
	String cattable;

	

	/**
	 * A com.lanvovo.ACTION_LOGGED_OUT broadcast closes this screen; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_common_list);
		registerReceiver(mLoggedOutReceiver,new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		morestring = getIntent().getStringExtra("morestring");
		categoryid = getIntent().getStringExtra("categoryid");
		
		category = getIntent().getStringExtra("category");
		title1 = getIntent().getStringExtra("title");
		if(title1 != null){
			TextView txt=(TextView)findViewById(R.id.txt);
			txt.setText(title1);
		}

		if (Utils.isDataConnected(this)) {
			// Without a categoryid nothing is loaded and the list stays empty; the search controls
			// are hidden only when a load starts.
			if (categoryid != null) {
				/*
				 * you are here to list category values
				 */

				findViewById(R.id.search).setVisibility(View.GONE);
				findViewById(R.id.go).setVisibility(View.GONE);
				findViewById(R.id.search1).setVisibility(View.GONE);
				
				getCategory = new GetAllGategoryTask()
						.execute(
								"http://api.example/app/api/v2.5/venue/getListofSubCategory.php",categoryid);
			}
		} else {
			// Dialog id 0 is built by onCreateDialog, and its OK button finishes the activity.
			showDialog(0);
		}
		
			
		}
	


	/*
	 * Shows the loaded subcategories in the list
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		// Each call makes a new adapter, and with it a new ImageLoader, replacing the previous
		// ones.
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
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
							finish();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a task in RUNNING state is cancelled; a finished task is left as it is.
		if (getCategory != null && getCategory.getStatus() == AsyncTask.Status.RUNNING) {
			getCategory.cancel(true);
		}
		if (tripNamesList != null) {
			tripNamesList.clear();
		}
		if (image_loader != null) {
			// image_loader is set only once an adapter has been built, so it is still null if no
			// load ever succeeded.
			image_loader.clearCache();
		}
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}

	}


	private class GetAllGategoryTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Dismisses a dialog left from an earlier run so that only one progress dialog is
			// showing.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(FinalCategorylist.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {
				/*
				 * Setting value in arraylist
				 */
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("CategoryId");
				// params[1] is the category id, posted under the key CategoryId to the URL in
				// params[0].
				values.add(params[1]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				// A null reply means the post failed; onPostExecute then only dismisses the
				// dialog.
				if (res == null) {
					return false;
				}

				JSONObject obj = new JSONObject(res);
				JSONObject root_obj = obj.getJSONObject("content");
				// get throws if category_table is absent, and the catch turns that into false; a
				// missing item array instead gives null from optJSONArray and a successful empty
				// list.
				cattable= root_obj.get("category_table").toString();
				JSONArray item_array = root_obj.optJSONArray("item");

				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						map.put("value", item_array.getJSONObject(i).getString(
								"SubCategoryTable"));
						map.put("name", item_array.getJSONObject(i).getString(
								"SubCategoryName"));
						map.put("img", item_array.getJSONObject(i).getString("ImageURL"));

						tripNamesList.add(map);
						// A fresh map per item is needed because the list keeps references;
						// reusing one map would make every row show the last item.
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
			// The dialog is dismissed on success and failure alike; only a true result reaches
			// loadList.
			if (pd != null) {
				pd.dismiss();
			}
			if (!res) {
				return;
			} else {
				loadList(tripNamesList);
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = context;
			// Sets the activity's image_loader, which getView uses and onDestroy clears.
			image_loader = new ImageLoader(FinalCategorylist.this);
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_category_list,
						null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView
						.findViewById(R.id.list_name);
				holder.image = (ImageView) convertView
						.findViewById(R.id.small_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.list_name.setText(elements.get(position).get(
					"name"));

			// Set on every bind, so a recycled row's image view is visible whatever state it had
			// before.
			holder.image.setVisibility(View.VISIBLE);

			holder.image.setTag(elements.get(position).get(
					"img"));
			image_loader.DisplayImage(elements.get(position).get(
					"img"), FinalCategorylist.this, holder.image);

			// A new listener per bind captures this position and list, so a recycled view opens
			// the row it currently shows.
			convertView.setOnClickListener(new OnItemClickListener(position,elements));

			return convertView;
		}
		

		class ViewHolder {
			ImageView image;
			TextView list_name;

		}
		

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

				// A row whose value equals this exact string goes to Venulist without
				// MainCategory; every other row also passes cattable.
				if (mylist.get(mPosition)
						.get("value")
						.equals("Coffee__Coffee Shops__Coffee Shop")) {

					Intent i = new Intent(FinalCategorylist.this,
							Venulist.class);
					i.putExtra("Category", mylist.get(mPosition)
							.get("value"));
					// Joins the screen title and the row name with a dash, for example Food and
					// Cafes give Food-Cafes.
					i.putExtra("title", title1+"-"+mylist.get(mPosition).get("name"));
					startActivity(i);

				} else {

					Intent i = new Intent(FinalCategorylist.this,
							Venulist.class);
					i.putExtra("MainCategory", cattable);
					i.putExtra("title", title1+"-"+mylist.get(mPosition).get("name"));
					i.putExtra("Category", mylist.get(mPosition)
							.get("value"));
					startActivity(i);
				}

			}
		}
}
}
