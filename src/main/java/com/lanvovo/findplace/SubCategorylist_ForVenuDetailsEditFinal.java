/*
 * Shows a server-fetched list of categories or sub-categories and, when one is tapped, sends the
 * chosen name with the venue details to checkin_editinfo. onCreate copies the venue fields from
 * the launching Intent and starts one of two AsyncTasks, depending on which extras are present.
 * Both tasks fill the shared tripNamesList off the UI thread and then call loadList, which either
 * binds MyAdapter or shows the no-records layout. The two tasks share one ProgressDialog field,
 * pd. A logout broadcast or the no-connection dialog finishes the activity, and onDestroy cancels
 * running tasks and releases the bitmap, image cache and receiver.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class SubCategorylist_ForVenuDetailsEditFinal extends ListActivity {

	private ProgressDialog pd;
	LayoutInflater mInflater;
	/**
	 * Each task replaces this with a fresh list, which loadList hands to MyAdapter as the same
	 * object, so clearing it in onDestroy also empties the adapter's rows.
	 */
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();
	MyAdapter adap;
	/**
	 * Venue details read from the launching Intent and passed on unchanged to checkin_editinfo.
	 */
	String venu_name,venu_address,url,newcity,newstate,newcountry,newzipcode,placeid,source,lat,lon,Phone,Email,Area;
	/**
	 * Holds the latest header image from Image_download; it is recycled before being replaced and
	 * again in onDestroy.
	 */
	Bitmap discoverd_image;
	ImageLoader image_loader;
	/**
	 * Kept so that onDestroy can cancel whichever task is still running.
	 */
	AsyncTask<String, Void, Boolean> GetAll_SubCategoryTash,GetAllGategoryTask;
	String fromgetplace,morestring,subcategorystring,subcategoryname,subcategoryimg;
	String strplacename,newstrplacename;
	
	// when the ListView is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcategory_list);
		
		// Paired with unregisterReceiver in onDestroy; any broadcast with this action finishes the
		// activity.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		venu_name = getIntent().getStringExtra("placename");
		venu_address = getIntent().getStringExtra("placeaddress");
		newcity = getIntent().getStringExtra("newcity");
		newstate = getIntent().getStringExtra("newstate");
		newcountry = getIntent().getStringExtra("newcountry");
		newzipcode = getIntent().getStringExtra("newzipcode");
		placeid = getIntent().getStringExtra("placeid");
		source = getIntent().getStringExtra("source");
		lat = getIntent().getStringExtra("lat");
		lon = getIntent().getStringExtra("lon");
		Phone = getIntent().getStringExtra("Phone");
		Email=getIntent().getStringExtra("Email");
		Area=getIntent().getStringExtra("Area");
		// Only whether this extra is non-null matters; it selects the full category list, and its
		// value is not otherwise read.
		fromgetplace = getIntent().getStringExtra("GetCategory");
	
		strplacename = getIntent().getStringExtra("PlaceName");
		newstrplacename = getIntent().getStringExtra("NewPlaceName");
	
		subcategorystring = getIntent().getStringExtra("subcategorystring");
		subcategoryname   = getIntent().getStringExtra("subcategoryname");
		subcategoryimg   = getIntent().getStringExtra("subcategoryimg");
		
		
		
		
		
		
		// Without a connection neither task starts, and dialog 0 offers only an OK button that
		// finishes the activity.
		if (Utils.isDataConnected(this)) {
			
			// GetCategory wins over subcategorystring; if neither extra is set, nothing loads and
			// the list stays empty.
			if(fromgetplace != null)
			{
				// Arguments are positional: the URL, then Page, Limit, DeviceId and More, read in
				// that order by GetAllGategoryTask.doInBackground.
				GetAllGategoryTask = new GetAllGategoryTask().execute(
						"http://api.venues.example/app/api/v2.5/venue/get_categories_list.php",
						"1",
						"25",
						getDeviceId_2(),
						"1");
			}
			else if(subcategorystring != null)
			{
				// The header naming the parent category is shown only in sub-category mode.
				LinearLayout top_content = (LinearLayout) findViewById(R.id.main_categories);
				top_content.setVisibility(View.VISIBLE);
				TextView top_name = (TextView) findViewById(R.id.top_list_name);
				final ImageView top_smallimg = (ImageView) findViewById(R.id.top_small_image);
				
				// Fetches the header icon off the UI thread and sets it in onPostExecute. If the
				// download fails, Image_download returns whatever discoverd_image already held,
				// which is null on the first call.
				new AsyncTask<String, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(String... urls) {
						return Image_download(urls[0]); //Bitmap assign
					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						top_smallimg.setImageBitmap(bmp);
					}
				}.execute(subcategoryimg);
				top_name.setText(subcategoryname);
				System.out.println("SUBCAT VAL"+subcategoryname);
				
				// Tapping the header picks the parent category itself and sends the same extras
				// that a row tap sends.
				top_name.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							
								Intent i = new Intent(SubCategorylist_ForVenuDetailsEditFinal.this,
										checkin_editinfo.class);
								i.putExtra("category", subcategoryname);
								i.putExtra("placename",venu_name);
								i.putExtra("placeaddress",venu_address);
								i.putExtra("newcity",newcity);
								i.putExtra("newstate",newstate);
								i.putExtra("newcountry",newcountry);
								i.putExtra("newzipcode",newzipcode);
								i.putExtra("placeid",placeid);
								i.putExtra("source",source);
								i.putExtra("lat",lat);
								i.putExtra("lon",lon);
								i.putExtra("Phone",Phone);
								i.putExtra("Email",Email);
								i.putExtra("Area",Area);
								startActivity(i);
								// Finishing removes this list from the back stack, so pressing
								// back in checkin_editinfo does not return here.
								finish();
					
						
					}
				});
				
				
				
				// Arguments: the URL, then the category id that is posted as CategoryId.
				GetAll_SubCategoryTash = new GetAll_SubCategoryTash()
				.execute(
						"http://api.venues.example/app/api/v2.5/venue/getListofSubCategory.php",
						subcategorystring);
			}
			
			
		} else {
					showDialog(0);
		}
		
		
		
		

	}
	
	

	/**
	 * Blocking HTTP GET whose entity is buffered and decoded at full size (inSampleSize 1), so it
	 * must run off the UI thread. The previously held bitmap is recycled just before the new one
	 * is decoded into the same field.
	 */
	private Bitmap Image_download(String url2) {
		try {

			BitmapFactory.Options bmOptions;
			bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;

			HttpGet httpRequest = new HttpGet(url2);

			// Get an HttpResponse which is response from HttpClient
			// Execute HttpClient

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(httpRequest);
			HttpEntity entity = res.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

			// Inputstream
			InputStream instream = bufHttpEntity.getContent();

			if (discoverd_image != null) {
				discoverd_image.recycle();
			}

			// Decode InputStream to Bitmap
			discoverd_image = BitmapFactory.decodeStream(instream, null,
					bmOptions);

		} catch (IOException e) {
			// An IOException is only logged; the method then returns the field as it stands.
			e.printStackTrace();
		}
		return discoverd_image;

	}

	/**
	 * Supplies the DeviceId value posted by GetAllGategoryTask; getDeviceId returns null when no
	 * id is available.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm;
		String device_ID = null;
		tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		device_ID = tm.getDeviceId();
		return device_ID;
	}
	
	/**
	 * adap is always built, but an empty list is never bound; the norecords layout is revealed
	 * instead.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		
		adap = new MyAdapter(this, elements);
		Log.d("list", elements.toString());
		if(elements.isEmpty())
		{
			
			RelativeLayout norecords = (RelativeLayout) findViewById(R.id.norecords);
			norecords.setVisibility(View.VISIBLE);
			
		}
		else
		{
			getListView().setAdapter(adap);		
		}
		
		
	}
	
	/**
	 * Renders each map's name and img entries into row_for_category_list rows, reusing inflated
	 * rows through the ViewHolder stored as the view tag.
	 */
	private class MyAdapter extends BaseAdapter {
		public MyAdapter(Context ctxt, ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			ctx = ctxt;
			mInflater = LayoutInflater.from(ctx);
			// Building an adapter also replaces the activity's inflater and image_loader fields,
			// which getView and onDestroy use.
			image_loader = new ImageLoader(SubCategorylist_ForVenuDetailsEditFinal.this);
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

		public View getView(final int position, View convertView, ViewGroup parent) {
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
			holder.image.setTag(elements.get(position).get("img"));
			image_loader.DisplayImage(elements.get(position).get("img"),
					SubCategorylist_ForVenuDetailsEditFinal.this, holder.image);
			

			/**
			 * When the row is clicked do some processing here ...
			 */
			convertView.setOnClickListener(new OnItemClickListener(position,elements));

			return convertView;
		}

		
		class ViewHolder {	
		ImageView image;
		TextView list_name;	
		}

		
		private ArrayList<HashMap<String, String>> elements;
		Context ctx;

		// click listener for a list row
		private class OnItemClickListener implements View.OnClickListener {
			/**
			 * Fixed when the row is bound; getView attaches a new listener each time a recycled
			 * view is rebound, so the position stays current.
			 */
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;

			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			public void onClick(View arg0) {
				
				// Rows act only in sub-category mode; in the full category list a tap does
				// nothing.
				if(subcategorystring != null)
				{
					Intent i = new Intent(SubCategorylist_ForVenuDetailsEditFinal.this,
							checkin_editinfo.class);
					// Reads the adapter's elements rather than mylist; getView passes that same
					// list, so both refer to one object.
					i.putExtra("category", elements.get(mPosition).get("name"));
					i.putExtra("placename",venu_name);
					i.putExtra("placeaddress",venu_address);
					i.putExtra("newcity",newcity);
					i.putExtra("newstate",newstate);
					i.putExtra("newcountry",newcountry);
					i.putExtra("newzipcode",newzipcode);
					i.putExtra("placeid",placeid);
					i.putExtra("source",source);
					i.putExtra("lat",lat);
					i.putExtra("lon",lon);
					i.putExtra("Phone",Phone);
					i.putExtra("Email",Email);
					i.putExtra("Area",Area);
					startActivity(i);
					finish();
				}
			}
		}

	}

	/**
	 * Only id 0, the no-connection alert, is built; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 0: {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(R.string.settitle);
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAlert.setMessage(R.string.setmessage);
			dlgAlert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();
						}
					});
			result = dlgAlert.create();

			break;
		}

		default:
			result = null;

		}
		return result;
	}
	
	
	@Override
	public void onStart() {
		
	    super.onStart();
	}
	
	
	@Override
	public void onDestroy() {
		// Running tasks are cancelled with interruption; a cancelled AsyncTask skips
		// onPostExecute, so loadList is not called on a destroyed activity.
		super.onDestroy();
		if (discoverd_image != null) {
			discoverd_image.recycle();
		}
		if (GetAll_SubCategoryTash != null && GetAll_SubCategoryTash.getStatus() == AsyncTask.Status.RUNNING)
        {
			GetAll_SubCategoryTash.cancel(true);
        }
		
		if (GetAllGategoryTask != null && GetAllGategoryTask.getStatus() == AsyncTask.Status.RUNNING)
        {
			GetAllGategoryTask.cancel(true);
        }
		
		if(tripNamesList != null)
		{
			tripNamesList.clear();
		}
		if (image_loader != null) {
			image_loader.clearCache();
		}
		   // The field is assigned at construction, so this check always passes and the
		   // registration from onCreate is undone.
		   if(mLoggedOutReceiver != null)
           {
           unregisterReceiver(mLoggedOutReceiver);
           }
	}

	/**
	 * Any broadcast with the logout action finishes this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("tag", "onReceive: "+intent);
			finish();
		}

	};
	
	
	
	/***** Get sub-category list for a category ID *******/
	private class GetAll_SubCategoryTash  extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Dismisses a dialog left by the other task before creating a new one, since both
			// tasks share pd.
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist_ForVenuDetailsEditFinal.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Reassigned on the worker thread; onPostExecute reads it on the UI thread only after
			// doInBackground has returned.
			tripNamesList = new ArrayList<HashMap<String, String>>();
	    	try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("CategoryId");
				values.add(urls[1]);
				
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(urls[0]);
				Log.d("Fr"," res to Sub category Id"+res);

				// A null response counts as failure: onPostExecute dismisses the dialog and loads
				// nothing.
				if (res == null) {
					return false;
				}
				JSONObject jobj = new JSONObject(res);
				// A missing content object throws and fails the task. A missing item array gives
				// an empty list, which loadList reports as no records.
				JSONArray item_array = jobj.getJSONObject("content").optJSONArray("item");
			
					
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						
						map.put("name", item_array.getJSONObject(i).getString("SubCategoryName").toString());
						map.put("img", item_array.getJSONObject(i).getString("ImageURL").toString());
						tripNamesList.add(map);
						// A fresh map per item keeps each row's entries separate; reusing one map
						// would make every row show the last item.
						map = new HashMap<String, String>();
					}
				}
				
				
				
			} catch (Exception e) {
				// Any network or parse error fails the whole task, and entries already added are
				// not shown.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			
			if (pd != null) {
				pd.dismiss();
			}
			// doInBackground returns only true or false, so unboxing res cannot see null.
			if (res) {
				loadList(tripNamesList);
			}
		}
	}
	
	
	
	
	/** Get all category List from server **/
	private class GetAllGategoryTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(SubCategorylist_ForVenuDetailsEditFinal.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Same shared-list reassignment as the sub-category task; whichever task finishes last
			// decides what loadList shows.
			tripNamesList = new ArrayList<HashMap<String, String>>();
	    	try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("Page");
				values.add(urls[1]);
				keys.add("Limit");
				values.add(urls[2]);
				keys.add("DeviceId");
				values.add(urls[3]);
				keys.add("More");
				values.add(urls[4]);
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(urls[0]);
				Log.d("Fr"," res to Subcategory Id"+res);

				// A null response fails the task, leaving an empty screen with only the dialog
				// dismissed.
				if (res == null) {
					return false;
				}
				
				JSONObject jobj = new JSONObject(res);
			JSONArray item_array = jobj.getJSONObject("content").optJSONArray("item");
			
			
				
				// Each item must carry category, name, image_url and category_id; any missing key
				// throws and fails the task.
				if (item_array != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < item_array.length(); i++) {
						
						map.put("value", item_array.getJSONObject(i).getString("category").toString());
						map.put("name", item_array.getJSONObject(i).getString("name").toString());
						map.put("img", item_array.getJSONObject(i).getString("image_url").toString());
						map.put("categoryid", item_array.getJSONObject(i).getString("category_id").toString());
						
						tripNamesList.add(map);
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
			
			if (pd != null) {
				pd.dismiss();
			}
			// On failure the list is left unbound and no norecords view is shown, because only
			// loadList reveals it.
			if (res) {
				
				loadList(tripNamesList);
				
				
			} 
		}
	}
	
	
	
}
