/*
 * Shows either a list of venue categories or, one level down, the subcategories of a chosen
 * category, both fetched from a web API. onCreate picks the mode from intent extras: a
 * "GetCategory" extra starts GetAllGategoryTask, while a "subcategorystring" extra shows a header
 * for the parent category and starts GetAll_SubCategoryTash. Both tasks refill the shared
 * tripNamesList with maps, and loadList wraps that list in MyAdapter. Tapping a category row opens
 * a new instance of this activity in subcategory mode. Tapping a subcategory row or the header
 * opens Getcurrentplace and forwards the three origin flags.
 */
package com.lanvovo.findplace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvovo.Getcurrentplace;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubCategorylist extends ListActivity{
	/**
	 * Replaced by whichever task runs, then read by loadList and cleared in onDestroy. Each entry
	 * maps "name" and "img"; category mode also adds "value" and "categoryid".
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();
	/**
	 * One progress dialog is shared by both tasks. Each onPreExecute dismisses any earlier dialog
	 * before showing a new one.
	 */
	private ProgressDialog pd;
	ImageLoader image_loader;
	/**
	 * Holds the last bitmap decoded by Image_download. It is recycled before the next decode and
	 * again in onDestroy.
	 */
	Bitmap discoverd_image;
	MyAdapter adap;
	LayoutInflater mInflater;
	/**
	 * Kept so that onDestroy can cancel whichever fetch is still running.
	 */
	AsyncTask<String, Void,Boolean> GetAllGategoryTask,GetAll_SubCategoryTash;
	String url,strplacename,subcategoryname,subcategoryimg,newstrplacename,subcategorystring,fromgetplace,morestring;
	/**
	 * Copied from the incoming intent and forwarded unchanged on every navigation out of this
	 * screen.
	 */
	boolean fromnearbyvenulist,fromleaveclingsearchonly,fromcheckinsearchonly;

	/**
	 * Closes this screen when the logged-out action is broadcast. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcategory_list);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		fromgetplace = getIntent().getStringExtra("GetCategory");
		fromnearbyvenulist=getIntent().getBooleanExtra("fromnearbyvenulist", false);
		fromleaveclingsearchonly=getIntent().getBooleanExtra("fromleaveclingsearchonly", false);
		fromcheckinsearchonly=getIntent().getBooleanExtra("fromcheckinsearchonly", false);
		strplacename = getIntent().getStringExtra("PlaceName");
		newstrplacename = getIntent().getStringExtra("NewPlaceName");
		subcategorystring=getIntent().getStringExtra("subcategorystring");
		subcategoryname = getIntent().getStringExtra("subcategoryname");
		subcategoryimg = getIntent().getStringExtra("subcategoryimg");

		// With no data connection, no task starts and dialog 0 is shown; its OK button finishes
		// the activity.
		if(Utils.isDataConnected(this)){
			// Category mode wins when both extras are present. When neither extra is present,
			// nothing is loaded.
			if(fromgetplace!=null){
				// The arguments are the URL, then page "1", limit "25", the device id and more
				// "1", read back as args[0] to args[4].
				GetAllGategoryTask=new GetAllGategoryTask().execute("http://api.venues.example/app/api/v2.5/venue/get_categories_list.php",("1"),("25"),(getDeviceId_2()),("1"));
			}else if(subcategorystring!=null){
				LinearLayout top_content=(LinearLayout)findViewById(R.id.main_categories);
				top_content.setVisibility(View.VISIBLE);
				TextView top_name=(TextView)findViewById(R.id.top_list_name);
				final ImageView top_smallimg=(ImageView)findViewById(R.id.top_small_image);
				// Downloads the parent category's image off the UI thread. On an IOException,
				// Image_download returns whatever bitmap the field already held, or null.
				new AsyncTask<String, Void, Bitmap>() {
					protected Bitmap doInBackground(String... args) {
						return Image_download(args[0]);
					}
					protected void onPostExecute(Bitmap b) {
						// A null result still reaches setImageBitmap, which leaves the header
						// empty. A bitmap that is already recycled is skipped.
						if(b==null||!b.isRecycled()){
							top_smallimg.setImageBitmap(b);
						}
					}
				}.execute(subcategoryimg);
				top_name.setText(subcategoryname);
				// Tapping the header selects the whole parent category. Its name is passed both as
				// the chosen value and as the parent, and this screen then finishes.
				top_name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i =new Intent(SubCategorylist.this,Getcurrentplace.class);
						i.putExtra("subcategoryvalues", subcategoryname);
						i.putExtra("Newsubcategory", subcategoryname);
						i.putExtra("PlaceName",newstrplacename);
						i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
						i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
						i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
						startActivity(i);
						finish();
					}
				});
				// The category id is sent as the CategoryId form field.
				GetAll_SubCategoryTash=new GetAll_SubCategoryTash().execute("http://api.venues.example/app/api/v2.5/venue/getListofSubCategory.php",(subcategorystring));
			}
		}else{
			showDialog(0);
		}
	}
	
	

	/**
	 * Runs on a background thread. It fetches the URL, buffers the whole response and decodes it
	 * at full scale (inSampleSize 1). The result is stored in the shared discoverd_image field.
	 */
	private Bitmap Image_download(String url) {
		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;
			HttpGet httpRequest = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			// Only one downloaded bitmap is kept at a time, so the previous one is recycled before
			// it is replaced.
			if(discoverd_image!=null){
				discoverd_image.recycle();
			}
			discoverd_image = BitmapFactory.decodeStream(instream,null,bmOptions);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return discoverd_image;
	}

	/**
	 * get the device id from the device;
	 * @return the device id as String
	 */
	private String getDeviceId_2() {
		// The returned id is sent as the DeviceId field of the category request.
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);	
		return tm.getDeviceId();
	}

	/**
	 * getting the matched maincategories list
	 */
	private class GetAllGategoryTask extends AsyncTask<String, Void,Boolean> {
		/**
		 * Runs on the UI thread before the fetch starts.
		 */
		protected void onPreExecute(){
			if(pd!=null){
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist.this);
			pd.setMessage("Loading ...");
			pd.show();	
		}

		protected Boolean doInBackground(String... args) {
			// A fresh list is used so that a rerun does not append to old results.
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				// Keys and values are paired by index, so both lists must be added to in the same
				// order.
				keys.add("Page");
				values.add(args[1]);
				keys.add("Limit");
				values.add(args[2]);
				keys.add("DeviceId");
				values.add(args[3]);
				keys.add("More");
				values.add(args[4]);
				PostDataHelper pdata = new PostDataHelper(keys,values,getApplicationContext());
				String res = pdata.postData(args[0]);
				// A null response counts as failure, so no list and no empty-state view is shown.
				if(res==null){
					return false;
				}
				// Expects {"content":{"item":[...]}}. A missing "content" throws and yields false.
				// A missing "item" yields true with an empty list, which shows the no-records
				// view.
				JSONArray  item_array = new JSONObject(res).getJSONObject("content").optJSONArray("item");
				if(item_array!=null){
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) { 
						// Every item needs category, name, image_url and category_id. If any one
						// is missing, getString throws and the whole fetch returns false.
						map.put("value",item_array.getJSONObject(i).getString("category").toString());
						map.put("name",item_array.getJSONObject(i).getString("name").toString());
						map.put("img",item_array.getJSONObject(i).getString("image_url").toString());
						map.put("categoryid",item_array.getJSONObject(i).getString("category_id").toString());
						tripNamesList.add(map);
						// A new map is made for each item because the list keeps a reference to
						// the map just filled.
						map = new HashMap<String, String>();
					}
				}
			}
			catch(Exception e){e.printStackTrace();return false;}
			return true;
		}

		protected void onPostExecute(Boolean res) {
			if(pd!=null){
				pd.dismiss();
			}
			// On failure the dialog only closes, and the list stays blank.
			if(res) {
				loadList(tripNamesList);
			}
		}
	}
	
	/**
	 * getting the matched subcategories list 
	 */
	private class GetAll_SubCategoryTash extends AsyncTask<String, Void,Boolean> {
		protected void onPreExecute(){
			if(pd!=null){
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist.this);
			pd.setMessage("Loading ...");
			pd.show();	
		}

		protected Boolean doInBackground(String... args) {
			// Mirrors the category task but posts only the category id.
			tripNamesList = new ArrayList<HashMap<String, String>>();
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("CategoryId");
				values.add(args[1]);
				PostDataHelper pdata = new PostDataHelper(keys,values,getApplicationContext());
				String res = pdata.postData(args[0]);
				if(res==null){
					return false;
				}
				JSONArray  item_array = new JSONObject(res).getJSONObject("content").optJSONArray("item");
				if(item_array!=null){
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) { 
						// Only name and img are stored. No id is kept, so rows in subcategory mode
						// lead straight to Getcurrentplace.
						map.put("name",item_array.getJSONObject(i).getString("SubCategoryName").toString());
						map.put("img",item_array.getJSONObject(i).getString("ImageURL").toString());
						tripNamesList.add(map);
						map = new HashMap<String, String>();
					}
				}
			}
			catch(Exception e){e.printStackTrace();return false;}
			return true;
		}

		protected void onPostExecute(Boolean res) {
			if(pd!=null){
				pd.dismiss();
			}
			if(res) {
				loadList(tripNamesList);
			}
		}
	}

	/**
	 * Loading the list
	 * @param elements the arraylist which contains necessary information
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements)
	{ 	 
		// The adapter is built even for an empty list. In that case the norecords layout is shown
		// and the adapter is never attached.
		adap=new MyAdapter(this,elements);
		if (elements.isEmpty()){
			RelativeLayout norecords =(RelativeLayout)findViewById(R.id.norecords);
			norecords.setVisibility(View.VISIBLE);
		}else{
			getListView().setAdapter(adap);
		}
	}

	/**
	 * adapter for the category list
	 */
	private class MyAdapter extends BaseAdapter {	
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		public MyAdapter(Context context,ArrayList<HashMap<String, String>> mylist) {
			elements=mylist;
			ctx = context;
			// Sets the activity-level mInflater and image_loader, so each new adapter replaces the
			// loader that onDestroy clears.
			mInflater=LayoutInflater.from(ctx);
			image_loader = new ImageLoader(SubCategorylist.this) ;
		}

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

		/**
		 * Reuses recycled rows through the ViewHolder stored in the row's tag, avoiding repeated
		 * findViewById calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_category_list, null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView.findViewById(R.id.list_name);
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.list_name.setText(elements.get(position).get("name"));
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"),SubCategorylist.this,holder.image);
			// A fresh listener is attached on every bind and captures this position, so a recycled
			// row opens its current item.
			convertView.setOnClickListener(new OnItemClickListener(position,elements));
			return convertView;
		}

		class ViewHolder{
			TextView list_name;
			ImageView image; 
		}

		private class OnItemClickListener  implements View.OnClickListener{
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;
			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist){
				mPosition = position; 
				mylist = newlist; 
			}
			public void onClick(View arg0) { 
				// Uses the same mode test as onCreate, so the click target matches the list being
				// shown.
				if(fromgetplace!=null){
					Intent i =new Intent(SubCategorylist.this,SubCategorylist.class);
					// The chosen categoryid becomes subcategorystring in the new instance, which
					// then loads that category's subcategories. This screen stays on the back
					// stack.
					i.putExtra("subcategorystring", elements.get(mPosition).get("categoryid"));
					i.putExtra("subcategoryname", elements.get(mPosition).get("name"));
					i.putExtra("subcategoryimg", elements.get(mPosition).get("img"));
					// The place name arrives here as PlaceName and is passed on as NewPlaceName.
					// Subcategory mode then forwards it as PlaceName.
					i.putExtra("NewPlaceName",strplacename);
					i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
					i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
					i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
					startActivity(i);
				}else if(subcategorystring!=null){
					// Passes the chosen subcategory name and keeps the parent name as
					// Newsubcategory, then finishes this screen.
					Intent i =new Intent(SubCategorylist.this,Getcurrentplace.class);
					i.putExtra("subcategoryvalues", elements.get(mPosition).get("name"));
					i.putExtra("PlaceName",newstrplacename);
					i.putExtra("Newsubcategory", subcategoryname);
					i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
					i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
					i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
					startActivity(i);
					finish();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}
					);
			result = builder.create();
			break;
		}
		return result;
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(discoverd_image !=null)
			discoverd_image.recycle();
		// Only tasks still running are cancelled. Passing true interrupts the worker thread.
		if(GetAll_SubCategoryTash!=null&&GetAll_SubCategoryTash.getStatus() == AsyncTask.Status.RUNNING){
			GetAll_SubCategoryTash.cancel(true);
		}
		if(GetAllGategoryTask!=null&&GetAllGategoryTask.getStatus() == AsyncTask.Status.RUNNING){
			GetAllGategoryTask.cancel(true);
		}
		// The list is never null here because it is assigned at declaration and each task assigns
		// a new one.
		if(tripNamesList!=null){
			tripNamesList.clear();
		}
		if(image_loader!=null){
			image_loader.clearCache();
		}
		// The receiver field is set at declaration, so this check always passes and the
		// registration from onCreate is removed.
		if(mLoggedOutReceiver!=null){
			unregisterReceiver(mLoggedOutReceiver);
		}
	}

}
