/*
 * Shows the comment thread for a check-in or another activity item, and lets the owner of a
 * check-in attach a photo to it. onCreate reads ids from the launching intent and preferences,
 * adds a header view, starts background loads for the profile image and header photo, and fetches
 * the first page of comments into firiendList, which MyAdapter renders. Adding a comment goes to
 * AddComments (request code 1); when it returns, a refresh task appends the newest comment. Adding
 * a picture opens a chooser dialog that leads to the gallery (code 2) or the camera
 * (CAMERA_PIC_REQUEST); the image is downscaled, written as a JPEG to external storage and posted
 * by AddImageTask, which dismisses the activity-level progress dialog. A logout broadcast,
 * listened for between onResume and onPause, closes the screen.
 */
package com.lanvovo.leavingclingle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.lanvovo.DataHolder;
import com.lanvovo.MyConstant;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.AddComments;
import com.images.ImageLoader;
import com.images.ImageLoaderAsScr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveLanvovo_detail extends ListActivity {
	
	String id;
	String lanvovoId;
	String logged_in_lanvovoId;
	String placeId;
	String typeflag;
	/**
	 * Order matters: onCreateDialog treats index 0 as the gallery picker and index 1 as the
	 * camera.
	 */
	String[] pick_mode = {"From Library", "Take Photo"};
	/**
	 * Handles to running tasks are kept so onDestroy can cancel the initial comment fetches and
	 * the upload while they are still running.
	 */
	AsyncTask<String, Void,Boolean> getCheckincommentstask;
	AsyncTask<String, Void,Boolean> refreshCheckincommentstask;
	AsyncTask<String, Void,Boolean> getOtherscommentstask;
	AsyncTask<String, Void,Boolean> refreshOtherscommentstask;
	AsyncTask<String, Void,Boolean> loadimagetask;
	AsyncTask<String, Void,Boolean> loadPhototask;
	AsyncTask<File, Void,Boolean> uploadImage;
	File outputFile;
	File outputdir;
	String list_temp,url,value,serverdate;
	String name,comment_text,time,CreateDate,email,venu_name,venu_address,refType;
	String CheckinPhoto,img,checkinId,check_id;
	String comment_text_id,comment_photo,comment_photo_id;
	String top_name,top_CreateDate,top_venu,top_address,top_img,top_temp,top_private_flag,top_commenttext,top_comment_count,top_photo_count;
	 String city;
	 ProgressDialog dialog;
	 MyAdapter adap;
	 LayoutInflater mInflater;
	 ImageLoader image_loader;
	 ImageLoaderAsScr image_loader1;
	 View headerView;
	 View footerView;
	 Bitmap pho_image=null;
	 String photo_count,comment_count,i_comment_count;
	 String vipStatus,place_id;
	 /**
	  * Sent as the Limit query parameter; every request in this class asks for Page 1.
	  */
	 static final int LIST_LIMIT = 15;
	 ImageView profile_image;
	 DataHolder dh;
	 /**
	  * Kept distinct from 1 (AddComments result) and 2 (gallery pick) so onActivityResult can tell
	  * the three results apart.
	  */
	 int CAMERA_PIC_REQUEST = 3;  
	 /**
	  * Chooses which toast a failed fetch shows before the activity closes.
	  */
	 boolean noCheckins,noMoreList;
	 /**
	  * Rows shown by the list, one map per comment. Background tasks append to it and MyAdapter
	  * holds the same list object, so notifyDataSetChanged is enough to show rows added by a
	  * refresh.
	  */
	 ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	 
	 /**
	  * Static, so it outlives this activity instance; filled by startGetCredentials when the
	  * properties asset holds usable keys.
	  */
	 public static BasicAWSCredentials credentials = null;
	 private boolean credentials_found;
	 /**
	  * Content URI of the MediaStore row created before the camera starts; the camera writes the
	  * photo there and onActivityResult reads the file path back from it.
	  */
	 Uri mCapturedImageURI; 
	 /**
	  * Holds the latest downscaled upload image; the camera path recycles it before decoding a new
	  * one to free its pixel memory.
	  */
	 Bitmap new_added_image_bitmap=null;
	 int page = 1;
	 /**
	  * Created on the UI thread in the add-image click handler so the credentials thread can post
	  * its result back to that thread.
	  */
	 protected Handler mHandler;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.common_comments);
	        profile_image = (ImageView) findViewById(R.id.profile_image);
	        
	        dh = new DataHolder();
	        lanvovoId = getIntent().getStringExtra("lanvovoId");
	        SharedPreferences clinglepreferences = getSharedPreferences("twitprefss", MODE_PRIVATE);
	        // Falls back to "0" when no logged-in id has been stored.
	        logged_in_lanvovoId = clinglepreferences.getString("clingleid", "0");
	        typeflag = getIntent().getStringExtra("typeflag");
	        // The add-image button is visible only when the viewed profile is the logged-in user's
	        // own and the item is a check-in.
	        if(lanvovoId.equals(logged_in_lanvovoId)&& typeflag.equals("checkin")){
				((ImageButton)findViewById(R.id.add_image)).setVisibility(View.VISIBLE);
			}else{
				((ImageButton)findViewById(R.id.add_image)).setVisibility(View.GONE);
			}
			 findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// The Handler must exist before startGetCredentials runs, because its
						// thread posts postResults through mHandler when it finishes.
						mHandler = new Handler();
						// Credentials load in the background while dialog 1 (the picture source
						// chooser) is already showing; if none are found, updateUi closes the
						// activity.
						startGetCredentials(); 
						showDialog(1);
						
					}
				});
	        placeId=getIntent().getStringExtra("placeId");
	        checkinId=getIntent().getStringExtra("checkinId");
	        i_comment_count=getIntent().getStringExtra("comment_count");
	        
	        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 	 headerView = li.inflate(R.layout.comments_header, null, false);
			 getListView().addHeaderView(headerView);
			 // When the caller reports zero comments, the add-comment screen opens at once; its OK
			 // result (request code 1) triggers a refresh in onActivityResult.
			 if(i_comment_count!=null && i_comment_count.equals("0")){
				 	Intent i = new Intent(this, AddComments.class);
					i.putExtra("lanvovoId", logged_in_lanvovoId);
					i.putExtra("checkinId", checkinId);
					i.putExtra("placeId", placeId);
					i.putExtra("typeflag", typeflag);
					startActivityForResult(i,1);
			 }
			 findViewById(R.id.addcomments_bt)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
								Intent i = new Intent(LeaveLanvovo_detail.this, AddComments.class);
								i.putExtra("lanvovoId", logged_in_lanvovoId);
								i.putExtra("checkinId", checkinId);
								i.putExtra("placeId", placeId);
								i.putExtra("typeflag", typeflag);
								startActivityForResult(i,1);
								
							}
						});
	        // Check-ins and other item types use different endpoints; the non-check-in request
	        // also passes typeflag as RefType and checkinId as RefId.
	        if(typeflag!=null && typeflag.equals("checkin")){
	        	String url = "http://api.example/app/api/v2.5/checkin/getCheckinPhotoComments.php?Limit="+LIST_LIMIT+"&LanvovoId="+ logged_in_lanvovoId+"&PlaceId="+placeId+"&DeviceId="+getDeviceId_2()+"&RemoveArray=Yes&Page="+1+"&CheckInId="+checkinId+"&TypeFlag="+typeflag;
	        	loadimagetask=new LoadImage().execute(getIntent().getStringExtra("profile_image_url"));
	        	// The header photo URL comes from the DataHolder map under "CheckinPhoto", not
	        	// from the intent.
	        	loadPhototask=new LoadPhoto().execute((String)dh.getHashMapOfStrings().get("CheckinPhoto"));
	        	getCheckincommentstask=new GetCheckinCommentsTask().execute(url);
	        }else{
	        	String url = "http://api.example/app/api/v2.5/Comments/getActivityComments.php?Limit="+LIST_LIMIT+"&LanvovoId="+ logged_in_lanvovoId+"&PlaceId="+placeId+"&DeviceId="+getDeviceId_2()+"&RemoveArray=Yes&Page="+1+"&CheckInId="+checkinId+"&TypeFlag="+typeflag+"&RefType="+typeflag+"&RefId="+checkinId;
	        	loadimagetask=new LoadImage().execute(getIntent().getStringExtra("profile_image_url"));
	        	loadPhototask=new LoadPhoto().execute((String)dh.getHashMapOfStrings().get("CheckinPhoto"));
	        	getOtherscommentstask=new GetOtherCommentsTask().execute(url);
	        }
	    }
	    
		//LIST SHOWING METHOD*********
		public void loadList(ArrayList<HashMap<String, String>> elements) {

			// Builds a new adapter over the given list each time it is called; later refreshes
			// append to that same list and only notify the adapter.
			adap = new MyAdapter(this, elements);
			getListView().setAdapter(adap);
		}
		//LIST ADAPTER CLASS*******
		private class MyAdapter extends BaseAdapter {
			ArrayList<HashMap<String, String>> elements;
			Context ctx;

			public MyAdapter(Context context, ArrayList<HashMap<String, String>> mylist) {
				elements = mylist;
				ctx = context;
				// Sets the activity-level inflater and image loader that getView relies on, so
				// rows can be built only after an adapter has been constructed.
				mInflater = LayoutInflater.from(ctx);
				image_loader = new ImageLoader(LeaveLanvovo_detail.this);
				image_loader1 = new ImageLoaderAsScr(LeaveLanvovo_detail.this);
			}
			
			/**
			 * Every row, including rows with no text or photo, reports itself as enabled.
			 */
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
				// The row position doubles as the id, so ids are not stable when rows are
				// inserted.
				return position;
			}
			 /**
			  * Caches a row's child views in the row's tag so recycled rows skip repeated
			  * findViewById calls.
			  */
			 class ViewHolder{
					TextView list_name; 
					TextView fr_comments;
					TextView date;
					ImageView fr_profile_image;
					ImageView comments_image;
				}
			 public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A row layout is inflated only when the list has no recycled view to offer;
				// otherwise the cached holder is reused.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.row_for_noncheckincomments, null);
					holder = new ViewHolder();
					holder.list_name = (TextView)convertView.findViewById(R.id.fr_photo_name);
					holder.fr_profile_image=(ImageView)convertView.findViewById(R.id.fr_profile_image);
					holder.comments_image=(ImageView)convertView.findViewById(R.id.comments_images);
					holder.fr_comments=(TextView)convertView.findViewById(R.id.fr_comments);
					holder.date=(TextView)convertView.findViewById(R.id.fr_top_date);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
					holder.list_name.setText(elements.get(position).get("name"));
					holder.list_name.setText(elements.get(position).get("name"));
					holder.date.setText(elements.get(position).get("time_val"));
					holder.fr_profile_image.setTag(elements.get(position).get("img"));
					image_loader.DisplayImage(elements.get(position).get("img"), LeaveLanvovo_detail.this, holder.fr_profile_image);
					
					// Every parsed map contains this key, possibly with a null value, so the null
					// check decides visibility. Both branches set visibility because a recycled
					// row may still show the previous row's image.
					if(elements.get(position).containsKey("comment_photo") && elements.get(position).get("comment_photo")!=null){
						holder.comments_image.setVisibility(View.VISIBLE);
						holder.comments_image.setTag(elements.get(position).get("comment_photo"));
						image_loader.DisplayImage(elements.get(position).get("comment_photo"), LeaveLanvovo_detail.this, holder.comments_image);
					}else{
						holder.comments_image.setVisibility(View.GONE);
					}
					// As with the photo, rows whose comment has no CommentText hide the text view,
					// and recycled rows are reset either way.
					if(elements.get(position).containsKey("comment_text") && elements.get(position).get("comment_text")!=null){
						holder.fr_comments.setVisibility(View.VISIBLE);
						holder.fr_comments.setText(elements.get(position).get("comment_text"));
					}else{
						holder.fr_comments.setVisibility(View.GONE);
					}

				return convertView;
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(getCheckincommentstask != null){
				if(getCheckincommentstask.getStatus() == AsyncTask.Status.RUNNING){
					getCheckincommentstask.cancel(true);
				}
			}
			if(getOtherscommentstask!= null){
				if(getOtherscommentstask.getStatus() == AsyncTask.Status.RUNNING){
					getOtherscommentstask.cancel(true);
				}
			}
			if(uploadImage!= null){
				if(uploadImage.getStatus() == AsyncTask.Status.RUNNING){
					uploadImage.cancel(true);
				}
			}
		}
		/**
		 * Fetches the first page of comments for a check-in, appends one map per comment to
		 * firiendList, then fills the header and shows the list, or closes the activity on
		 * failure.
		 */
		private class GetCheckinCommentsTask extends AsyncTask<String, Void,Boolean> {
			private final ProgressDialog dialog = new ProgressDialog(LeaveLanvovo_detail.this);
			JSONObject obj,root_obj,checkins_obj,activitydetails_obj,item_obj;
			JSONArray item_array;
			@Override
			protected void onPreExecute() {
				dialog.setMessage("Loading...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				int prev = firiendList.size();
				try {
					HttpClient client = new HttpClient();
					// Connection timeout of 20000 ms, i.e. 20 seconds.
					client.getParams().setParameter("http.connection.timeout", new Integer(20000));
					GetMethod method = new GetMethod();
					// Passing false tells the library the string is not yet escaped, so it escapes
					// the query text itself.
					method.setURI(new URI(params[0], false));
					
					// Only an HTTP 200 reply is parsed; any other status makes the task report
					// failure.
					if(client.executeMethod(method)==HttpStatus.SC_OK){
						obj = new JSONObject(method.getResponseBodyAsString());
						method.releaseConnection();	

						// The server's own clock is the reference for relative times, so the
						// device clock does not affect the "time_val" text.
						serverdate = obj.getString("server_current_time").toString();
						root_obj = obj.getJSONObject("response");
						// A reply without "checkins" counts as failure, which later closes the
						// activity.
						if(root_obj.has("checkins")){
							noCheckins = false;
							checkins_obj=root_obj.getJSONObject("checkins");
							// Comments are expected under
							// response.checkins.checkin_comments.comments.
							item_array = checkins_obj.getJSONObject("checkin_comments").getJSONArray("comments");

							if (item_array != null) {
								// A fresh map is created after each add so list entries never
								// share one map object.
								HashMap<String,String> map=new HashMap<String,String>();
								for (int i=0;i<item_array.length();i++){
									name=item_array.getJSONObject(i).getString("Name");
							    	String temp_img=item_array.getJSONObject(i).getString("ProfilePicture");
									id=item_array.getJSONObject(i).getString("LanvovoId");
									// Optional fields are stored as null when absent; the adapter
									// hides the matching view for a null text or photo.
									if(item_array.getJSONObject(i).has("CommentText")){
										comment_text=item_array.getJSONObject(i).getString("CommentText");
									}else{
										comment_text=null;
									}
									if(item_array.getJSONObject(i).has("CommentId")){
										comment_text_id=item_array.getJSONObject(i).getString("CommentId");
									}else{
										comment_text_id=null;
									}
									if(item_array.getJSONObject(i).has("Photo")){
										comment_photo=item_array.getJSONObject(i).getString("Photo");
									}else{
										comment_photo=null;
									}
									if(item_array.getJSONObject(i).has("PhotoId")){
										comment_photo_id=item_array.getJSONObject(i).getString("PhotoId");
									}else{
										comment_photo_id=null;
									}
									CreateDate=item_array.getJSONObject(i).getString("CreateDate");
									// Utils.timecalculation turns the comment time and server time
									// into the "time_val" text shown in each row's date view.
									time= Utils.timecalculation(serverdate, CreateDate);
									map.put("time_val", time);
									map.put("name", name);
									map.put("clingleid", id);
									map.put("comment_text_id", comment_text_id);
									map.put("comment_photo", comment_photo);
									map.put("comment_photo_id", comment_photo_id);
									map.put("img", temp_img);
									map.put("comment_text", comment_text);
									map.put("CreateDate", CreateDate);
									firiendList.add(map);
									
									map= new HashMap<String, String>();
								}
							}

						}else{
							res=false;
						}
						int after = firiendList.size();
					} else {
						 res=false;
						method.releaseConnection();	
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(Boolean res) {
				// onPostExecute runs on the UI thread, so views can be touched here.
				if (dialog!= null) {
					dialog.dismiss();
				}
				if (res) {
					
					// Header texts come from the DataHolder map, not from this reply.
					HashMap<String, String> map = dh.getHashMapOfStrings();
					 ((TextView)findViewById(R.id.photo_name)).setText(map.get("name"));
					 ((TextView)findViewById(R.id.venu_name)).setText(map.get("venuname"));
					 // A non-empty "message" extra replaces the venue address in the header.
					 if(getIntent().getStringExtra("message")!=null && getIntent().getStringExtra("message").length()!=0){
						 ((TextView)findViewById(R.id.venu_add)).setText(getIntent().getStringExtra("message"));
					 }else{
						 ((TextView)findViewById(R.id.venu_add)).setText(map.get("venuaddress"));
					 }
						// The adapter is first created here, which the refresh tasks rely on when
						// they call adap.notifyDataSetChanged.
						loadList(firiendList);
				}else {
					// Either failure toast is followed by finish, so the user returns to the
					// previous screen.
					if(noCheckins){
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nocheckins, Toast.LENGTH_LONG);
						toast.show();
						finish();	
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
					 
					
				}
				
			}
		}
		
		/**
		 * Same request, parsing and display as GetCheckinCommentsTask, but against the
		 * activity-comments endpoint for non-check-in items.
		 */
		private class GetOtherCommentsTask extends AsyncTask<String, Void,Boolean> {
			private final ProgressDialog dialog = new ProgressDialog(LeaveLanvovo_detail.this);
			JSONObject obj,root_obj,checkins_obj,item_obj;
			JSONArray item_array;
			@Override
			protected void onPreExecute() {
				dialog.setMessage("Loading...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				int prev = firiendList.size();
				try {
					HttpClient client = new HttpClient();
					client.getParams().setParameter("http.connection.timeout", new Integer(20000));
					GetMethod method = new GetMethod();
					method.setURI(new URI(params[0], false));
					
					if(client.executeMethod(method)==HttpStatus.SC_OK){
						obj = new JSONObject(method.getResponseBodyAsString());
						method.releaseConnection();	

						serverdate = obj.getString("server_current_time").toString();
						root_obj = obj.getJSONObject("response");
						if(root_obj.has("checkins")){
							noCheckins = false;
							checkins_obj=root_obj.getJSONObject("checkins");
							item_array = checkins_obj.getJSONObject("checkin_comments").getJSONArray("comments");

							if (item_array != null) {
								HashMap<String,String> map=new HashMap<String,String>();
								for (int i=0;i<item_array.length();i++){
									name=item_array.getJSONObject(i).getString("Name");
									String temp_img=item_array.getJSONObject(i).getString("ProfilePicture");
									id=item_array.getJSONObject(i).getString("LanvovoId");
									if(item_array.getJSONObject(i).has("CommentText")){
										comment_text=item_array.getJSONObject(i).getString("CommentText");
									}else{
										comment_text=null;
									}
									if(item_array.getJSONObject(i).has("CommentId")){
										comment_text_id=item_array.getJSONObject(i).getString("CommentId");
									}else{
										comment_text_id=null;
									}
									if(item_array.getJSONObject(i).has("Photo")){
										comment_photo=item_array.getJSONObject(i).getString("Photo");
									}else{
										comment_photo=null;
									}
									if(item_array.getJSONObject(i).has("PhotoId")){
										comment_photo_id=item_array.getJSONObject(i).getString("PhotoId");
									}else{
										comment_photo_id=null;
									}
									CreateDate=item_array.getJSONObject(i).getString("CreateDate");
									time= Utils.timecalculation(serverdate, CreateDate);
									map.put("time_val", time);
									map.put("name", name);
									map.put("clingleid", id);
									map.put("img", temp_img);
									map.put("comment_text_id", comment_text_id);
									map.put("comment_photo", comment_photo);
									map.put("comment_photo_id", comment_photo_id);
									map.put("comment_text", comment_text);
									map.put("CreateDate", CreateDate);
									firiendList.add(map);

									map= new HashMap<String, String>();
								}
							}

						}else{
							res=false;
						}
						int after = firiendList.size();
					} else {
						 res=false;
						method.releaseConnection();	
					}

				} catch (Exception e) {
					// Any exception in fetching or parsing makes the task report failure, which
					// closes the activity.
					res = false;
				}

				return res;
			}

			@Override
			protected void onPostExecute(Boolean res) {
				if (dialog!= null) {
					dialog.dismiss();
				}
				if (res) {
					HashMap<String, String> map = dh.getHashMapOfStrings();
					 ((TextView)findViewById(R.id.photo_name)).setText(map.get("name"));
					 ((TextView)findViewById(R.id.venu_name)).setText(map.get("venuname"));
					 if(getIntent().getStringExtra("message")!=null && getIntent().getStringExtra("message").length()!=0){
						 ((TextView)findViewById(R.id.venu_add)).setText(getIntent().getStringExtra("message"));
					 }else{
						 ((TextView)findViewById(R.id.venu_add)).setText(map.get("venuaddress"));
					 }
						loadList(firiendList);
				}else {
					if(noCheckins){
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nocheckins, Toast.LENGTH_LONG);
						toast.show();
						finish();	
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
					
				}
				
			}
		}
		/**
		 * Handles three results: request code 1 from AddComments triggers a refresh, code 2 is a
		 * gallery pick and CAMERA_PIC_REQUEST is a camera capture; both image paths downscale,
		 * save and upload.
		 */
		protected void onActivityResult(final int requestCode, int resultCode,
				final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK && requestCode == 1){
				if(typeflag!=null && typeflag.equals("checkin")){
					
					// Page 1 is fetched again; the refresh task takes only the last comment in the
					// reply and appends it to the rows already shown.
					url = "http://api.example/app/api/v2.5/checkin/getCheckinPhotoComments.php?Limit="+LIST_LIMIT+"&LanvovoId="+ logged_in_lanvovoId+"&PlaceId="+placeId+"&DeviceId="+getDeviceId_2()+"&RemoveArray=Yes&Page="+1+"&CheckInId="+checkinId+"&TypeFlag="+typeflag;
		        	refreshCheckincommentstask=new ReFreshCheckinCommentsTask().execute(url);
				}else{
						url = "http://api.example/app/api/v2.5/Comments/getActivityComments.php?Limit="+LIST_LIMIT+"&LanvovoId="+ logged_in_lanvovoId+"&PlaceId="+placeId+"&DeviceId="+getDeviceId_2()+"&RemoveArray=Yes&Page="+1+"&CheckInId="+checkinId+"&TypeFlag="+typeflag+"&RefType="+typeflag+"&RefId="+checkinId;
			        	refreshOtherscommentstask=new ReFreshOtherCommentsTask().execute(url);
				}
			}else if(resultCode == RESULT_OK && requestCode==2){

				// Assigned to the activity-level dialog field because AddImageTask.onPostExecute
				// dismisses it; every branch here that does not start the upload dismisses it
				// directly.
				dialog = new ProgressDialog(LeaveLanvovo_detail.this);
				dialog.setMessage("Uploading...");
				dialog.setCancelable(false);
				dialog.show();
				// A missing URI skips the upload and only dismisses the dialog.
				Uri selectedImage = data.getData();
				if(selectedImage!=null){
				try{
					// Resolves the picked content URI to a file path through the MediaStore DATA
					// column.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					// Returns null when the file cannot be opened, which skips writing and
					// uploading.
					new_added_image_bitmap = reduceImageSize(filePath);
					
					if(new_added_image_bitmap!=null){
					    // Temporary upload files are kept in a folder on external storage; mkdirs
					    // creates it when missing.
					    String PATH = Environment.getExternalStorageDirectory() + "/lanvovo-temp/";
					    
						outputdir = new File(PATH);
						
						
						outputdir.mkdirs();
						
						
						// The name comes from genrateId, so two images saved within the same
						// second get the same name and the later overwrites the earlier.
						outputFile = new File(outputdir, genrateId()+".jpg");
						try {

							FileOutputStream outStream = new FileOutputStream(outputFile);
							// JPEG quality 50 on a scale of 0 to 100 keeps the upload small.
							new_added_image_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
							outStream.flush();
							outStream.close();


						} catch (FileNotFoundException e) {
							
							// Clearing outputFile on a write failure makes the check below skip
							// the upload and dismiss the dialog.
							outputFile = null;
							e.printStackTrace();
						} catch (IOException e) {
							
							outputFile = null;
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					outputFile=null;
				}
				if(outputFile != null){
					// The upload starts only while external storage is mounted; otherwise a toast
					// explains why.
					if(isSdPresent()){
						try{
							uploadImage=new AddImageTask().execute(outputFile);
						}catch(Exception e){
							e.printStackTrace();
							dialog.dismiss();
							Toast toast = Toast.makeText(getApplicationContext(), R.string.cannotuploadimage, Toast.LENGTH_SHORT);
							toast.show();
						}
					}else{
						dialog.dismiss();
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nosdcard, Toast.LENGTH_SHORT);
						toast.show();
					}
				}else{
					dialog.dismiss();
				}
				}else{
					dialog.dismiss();
				}
			}else if(requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK){

				dialog = new ProgressDialog(LeaveLanvovo_detail.this);
				dialog.setMessage("Uploading...");
				dialog.setCancelable(false);
				dialog.show();
				String[] projection = { MediaStore.Images.Media.DATA };
				// Queries the MediaStore row inserted before capture, whose DATA column holds the
				// path the camera wrote to.
				Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String capturedImageFilePath = cursor.getString(column_index_data);
				// The previous upload bitmap is recycled before a new one is decoded, freeing its
				// memory.
				if(new_added_image_bitmap !=null)
				{
					
					new_added_image_bitmap.recycle();
					new_added_image_bitmap = null;
				
				}
			
				new_added_image_bitmap = reduceImageSize(capturedImageFilePath);
			
					if(new_added_image_bitmap!=null){
					    String PATH = Environment.getExternalStorageDirectory() + "/lanvovo-temp/";
					    
						outputdir = new File(PATH);
						
						
						outputdir.mkdirs();
						
						
						outputFile = new File(outputdir, genrateId()+".jpg");
						try {

							FileOutputStream outStream = new FileOutputStream(outputFile);
							new_added_image_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
							outStream.flush();
							outStream.close();


						} catch (FileNotFoundException e) {
							
							outputFile = null;
							e.printStackTrace();
						} catch (IOException e) {
							
							outputFile = null;
							e.printStackTrace();
						}
					
					}
				
				if(outputFile != null){
					if(isSdPresent()){
						try{
							uploadImage=new AddImageTask().execute(outputFile);
						}catch(Exception e){
							e.printStackTrace();
							dialog.dismiss();
							Toast toast = Toast.makeText(getApplicationContext(), R.string.cannotuploadimage, Toast.LENGTH_SHORT);
							toast.show();
						}
					}else{
						dialog.dismiss();
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nosdcard, Toast.LENGTH_SHORT);
						toast.show();
					}
				}else{
					dialog.dismiss();
				}
			}
		}
		/**
		 * Posts one JPEG file as the request body; the query string carries the access token, file
		 * name, device id, place id and user id, and the result is shown as a toast.
		 */
		private class AddImageTask extends AsyncTask<File, Void,Boolean>{

			JSONObject obj,root_obj,status_obj;
			
			@Override
			protected Boolean doInBackground(File... params) {
				
				Boolean res = true;
				// A null file fails at once without a network call.
				if(params[0]==null)
				{
					res =false;
				}
				else
				{
				try
				{
					 // Token and user id are read from the application object, which must be a
					 // MyConstant.
					 String url = "https://api.example/app/api/v2.5/checkin/addPhoto.php"+"?LanvovoAccessToken="+((MyConstant)getApplication()).getLanvovoToken()+"&Photo="+params[0].getName()+"&DeviceId="+getDeviceId_2()+"&PlaceId="+placeId+"&LanvovoId="+((MyConstant)getApplicationContext()).getLanvovo_Id();
					    HttpClient client = new HttpClient();
						client.getParams().setParameter("http.connection.timeout", new Integer(20000));
						PostMethod method = new PostMethod();
						method.setURI(new URI(url, false));
						// FileRequestEntity sends the file's bytes as the POST body with an
						// image/jpeg content type.
						method.setRequestEntity(new FileRequestEntity(params[0], "image/jpeg"));
						if(client.executeMethod(method)==HttpStatus.SC_OK){
							obj = new JSONObject(method.getResponseBodyAsString());
							method.releaseConnection();	
							root_obj = obj.getJSONObject("response");
							// status_obj is set only for an HTTP 200 reply; onPostExecute reads it
							// only when res is still true.
							status_obj = root_obj.getJSONObject("status");
						}else{
							res = false;
							method.releaseConnection();	
						}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					res=false;
				}
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(Boolean res) {
				// Dismisses the activity-level dialog shown in onActivityResult before the upload
				// started.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if(res){
					try {
						// The server's "success" field must equal Y, in any case, for the upload
						// to count as a success.
						if(status_obj.getString("success").equalsIgnoreCase("Y")){
							Toast.makeText(getApplicationContext(), "Uploading Success", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(), "Uploading Failed", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Uploading Failed", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.cannotuploadimage, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
		/**
		 * Runs after a comment is added: fetches page 1 again and appends only the last comment in
		 * the reply to the existing rows.
		 */
		private class ReFreshCheckinCommentsTask extends AsyncTask<String, Void,Boolean> {
			private final ProgressDialog dialog = new ProgressDialog(LeaveLanvovo_detail.this);
			JSONObject obj,root_obj,checkins_obj,activitydetails_obj,item_obj;
			JSONArray item_array;
			@Override
			protected void onPreExecute() {
				dialog.setMessage("Refreshing...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				int prev = firiendList.size();
				try {
					HttpClient client = new HttpClient();
					client.getParams().setParameter("http.connection.timeout", new Integer(20000));
					GetMethod method = new GetMethod();
					method.setURI(new URI(params[0], false));
					
					if(client.executeMethod(method)==HttpStatus.SC_OK){
						obj = new JSONObject(method.getResponseBodyAsString());
						method.releaseConnection();	

						serverdate = obj.getString("server_current_time").toString();
						root_obj = obj.getJSONObject("response");
						if(root_obj.has("checkins")){
							noCheckins = false;
							checkins_obj=root_obj.getJSONObject("checkins");
							item_array = checkins_obj.getJSONObject("checkin_comments").getJSONArray("comments");

							// For a reply of 5 comments the loop below runs once, with i = 4, so
							// exactly one map is added to firiendList.
							if (item_array != null) {
								HashMap<String,String> map=new HashMap<String,String>();
								// Only the newest comment is appended
								for (int i=item_array.length()-1;i<item_array.length();i++){
									name=item_array.getJSONObject(i).getString("Name");
							    	String temp_img=item_array.getJSONObject(i).getString("ProfilePicture");
									id=item_array.getJSONObject(i).getString("LanvovoId");
									if(item_array.getJSONObject(i).has("CommentText")){
										comment_text=item_array.getJSONObject(i).getString("CommentText");
									}else{
										comment_text=null;
									}
									if(item_array.getJSONObject(i).has("CommentId")){
										comment_text_id=item_array.getJSONObject(i).getString("CommentId");
									}else{
										comment_text_id=null;
									}
									if(item_array.getJSONObject(i).has("Photo")){
										comment_photo=item_array.getJSONObject(i).getString("Photo");
									}else{
										comment_photo=null;
									}
									if(item_array.getJSONObject(i).has("PhotoId")){
										comment_photo_id=item_array.getJSONObject(i).getString("PhotoId");
									}else{
										comment_photo_id=null;
									}
									CreateDate=item_array.getJSONObject(i).getString("CreateDate");
									time= Utils.timecalculation(serverdate, CreateDate);
									map.put("time_val", time);
									map.put("name", name);
									map.put("clingleid", id);
									map.put("comment_text_id", comment_text_id);
									map.put("comment_photo", comment_photo);
									map.put("comment_photo_id", comment_photo_id);
									map.put("img", temp_img);
									map.put("comment_text", comment_text);
									map.put("CreateDate", CreateDate);
									firiendList.add(map);
									
									map= new HashMap<String, String>();
								}
							}

						}else{
							res=false;
						}
					} else {
						 res=false;
						method.releaseConnection();	
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(Boolean res) {				
				if (dialog!= null) {
					dialog.dismiss();
				}
				if (res) {
					// Scrolls toward the end of the list, where the new comment was appended.
					getListView().setSelection(firiendList.size()-1);
					// adap must already exist, which holds only if the first fetch succeeded; a
					// failed first fetch has already closed the activity.
					adap.notifyDataSetChanged();
				}else {
					// A failed refresh closes the whole screen, even though earlier comments were
					// displayed.
					if(noCheckins){
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nocheckins, Toast.LENGTH_LONG);
						toast.show();
						finish();	
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
				}
				
			}
		}
		
		/**
		 * Same as ReFreshCheckinCommentsTask but against the activity-comments endpoint; here any
		 * exception also marks the refresh as failed.
		 */
		private class ReFreshOtherCommentsTask extends AsyncTask<String, Void,Boolean> {
			private final ProgressDialog dialog = new ProgressDialog(LeaveLanvovo_detail.this);
			JSONObject obj,root_obj,checkins_obj,item_obj;
			JSONArray item_array;
			@Override
			protected void onPreExecute() {
				dialog.setMessage("Refreshing...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				int prev = firiendList.size();
				try {
					HttpClient client = new HttpClient();
					client.getParams().setParameter("http.connection.timeout", new Integer(20000));
					GetMethod method = new GetMethod();
					method.setURI(new URI(params[0], false));
					
					if(client.executeMethod(method)==HttpStatus.SC_OK){
						obj = new JSONObject(method.getResponseBodyAsString());
						method.releaseConnection();	

						serverdate = obj.getString("server_current_time").toString();
						root_obj = obj.getJSONObject("response");
						if(root_obj.has("checkins")){
							noCheckins = false;
							checkins_obj=root_obj.getJSONObject("checkins");
							item_array = checkins_obj.getJSONObject("checkin_comments").getJSONArray("comments");

							if (item_array != null) {
								HashMap<String,String> map=new HashMap<String,String>();
								// Only the newest comment is appended
								for (int i=item_array.length()-1;i<item_array.length();i++){
									name=item_array.getJSONObject(i).getString("Name");
							    	String temp_img=item_array.getJSONObject(i).getString("ProfilePicture");
									id=item_array.getJSONObject(i).getString("LanvovoId");
									if(item_array.getJSONObject(i).has("CommentText")){
										comment_text=item_array.getJSONObject(i).getString("CommentText");
									}else{
										comment_text=null;
									}
									if(item_array.getJSONObject(i).has("CommentId")){
										comment_text_id=item_array.getJSONObject(i).getString("CommentId");
									}else{
										comment_text_id=null;
									}
									if(item_array.getJSONObject(i).has("Photo")){
										comment_photo=item_array.getJSONObject(i).getString("Photo");
									}else{
										comment_photo=null;
									}
									if(item_array.getJSONObject(i).has("PhotoId")){
										comment_photo_id=item_array.getJSONObject(i).getString("PhotoId");
									}else{
										comment_photo_id=null;
									}
									CreateDate=item_array.getJSONObject(i).getString("CreateDate");
									time= Utils.timecalculation(serverdate, CreateDate);
									map.put("time_val", time);
									map.put("name", name);
									map.put("clingleid", id);
									map.put("img", temp_img);
									map.put("comment_text_id", comment_text_id);
									map.put("comment_photo", comment_photo);
									map.put("comment_photo_id", comment_photo_id);
									map.put("comment_text", comment_text);
									map.put("CreateDate", CreateDate);
									firiendList.add(map);
									
									map= new HashMap<String, String>();
								}
							}

						}else{
							res=false;
						}
						int after = firiendList.size();
					} else {
						 res=false;
						method.releaseConnection();	
					}

				} catch (Exception e) {
					res = false;
				}

				return res;
			}

			@Override
			protected void onPostExecute(Boolean res) {		
				if (dialog!= null) {
					dialog.dismiss();
				}
				if (res) {
					getListView().setSelection(firiendList.size()-1);
					adap.notifyDataSetChanged();
				}else {
					if(noCheckins){
						Toast toast = Toast.makeText(getApplicationContext(), R.string.nocheckins, Toast.LENGTH_LONG);
						toast.show();
						finish();	
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
				}
				
			}
		}
		/**
		 * Returns the telephony device id that is put into every request URL; if the platform
		 * returns null, string concatenation puts the text "null" into the URL.
		 */
		private String getDeviceId_2(){

			TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

			return tm.getDeviceId();
		}
		
		/**
		 * Downloads the profile picture through Utils.GetProfileImageBitMap into
		 * profile_image_bitmap, passing the current bitmap along, and shows the result whether or
		 * not the download succeeded.
		 */
		private class LoadImage extends AsyncTask<String, Void,Boolean> {
			public LoadImage() {
			}
			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				try {
					profile_image_bitmap=Utils.GetProfileImageBitMap(params[0], profile_image_bitmap);
				}catch (Exception e) {
					e.printStackTrace();
					res = false;
				}
				return res;
			}

			@Override
			protected void onPostExecute(Boolean result) {	
				if(profile_image!=null){
					// The view is cleared before the new bitmap is set.
					profile_image.setImageBitmap(null);
					profile_image.setImageBitmap(profile_image_bitmap);
				}
			}
		}
		/**
		 * An instance field declared between the task classes that use it; Java allows fields
		 * anywhere in the class body.
		 */
		Bitmap profile_image_bitmap=null;
		/**
		 * Loads the header photo; a null URL or any failure hides the header image view, and
		 * success shows it.
		 */
		private class LoadPhoto extends AsyncTask<String, Void,Boolean> {
			public LoadPhoto() {
			}
			@Override
			protected Boolean doInBackground(String... params) {
				boolean res = true;
				if(params[0]!=null){
					  // Spaces in the URL are encoded as %20 before the request.
					  String url = params[0].replace(" ", "%20");;
					try {
						// The previous header bitmap is detached from the view and recycled before
						// a new download replaces it.
						if(pho_image!=null){
							((ImageView)headerView.findViewById(R.id.fr_images)).setImageBitmap(null);
							pho_image.recycle();
							pho_image = null;
						}
						pho_image=image_download(url);
					}catch (Exception e) {
						e.printStackTrace();
						res = false;
					}
				}else{
					res = false;
				}
				return res;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// The image view becomes visible only for a successful load that produced a
					// bitmap.
					if(pho_image!=null){
						((ImageView)headerView.findViewById(R.id.fr_images)).setVisibility(View.VISIBLE);
						((ImageView)headerView.findViewById(R.id.fr_images)).setImageBitmap(pho_image);
					}
				}else{
					((ImageView)headerView.findViewById(R.id.fr_images)).setVisibility(View.GONE);
				}
			}
		}
		
		
		
		/**
		 * Downloads an image over HTTP and decodes it at half width and half height (inSampleSize
		 * 2), e.g. an 800x600 image decodes to 400x300; the result is also stored in pho_image.
		 */
		private Bitmap image_download(String url){
			final String trimed_url=url.replace(" ", "%20");;
			try{
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			    bmOptions.inSampleSize = 2;
			    
			HttpGet httpRequest = new HttpGet(trimed_url);
		
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);


			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity reads the whole response into memory before decoding begins.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

			InputStream instream = bufHttpEntity.getContent();
			if(pho_image!=null)
			{
				
				pho_image.recycle();
				
			}
						
			pho_image = BitmapFactory.decodeStream(instream, null,bmOptions);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		
			return pho_image;
		}
		/**
		 * Builds dialog 1, the chooser between the gallery and the camera; any other id returns
		 * null.
		 */
		protected Dialog onCreateDialog(int id) {
			Dialog result = null;
			
			switch (id) {
			
					case 1:
	            	result =
				      
	            	new AlertDialog.Builder(this)
				        .setIcon(android.R.drawable.ic_dialog_info)
				        .setTitle("Add Picture")
				        .setSingleChoiceItems(pick_mode, -1, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	// Index 0 opens the gallery picker through Task_displaysdcard with
				            	// request code 2; index 1 starts the camera.
				            	if (item == 0)
								{
				            		
									// removeDialog discards the cached dialog so the next
									// showDialog(1) rebuilds it with no item selected.
									removeDialog(1);
									new Task_displaysdcard().execute();
													
								}
				            	else     
								{
				            		removeDialog(1);
								    try {
								    	String fileName = "android-lanvovo"+genrateId()+".jpg";
								    
								        ContentValues values = new ContentValues();
								        values.put(MediaStore.Images.Media.TITLE, fileName);
								        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
								        try {
								        // Inserting an empty MediaStore row yields the URI that
								        // the camera writes into through EXTRA_OUTPUT;
								        // onActivityResult later reads the file path from it.
								        mCapturedImageURI = getContentResolver().insert(
								            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								        }
								        catch(Exception e)
								        {
								        }
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
										// The result arrives in onActivityResult under
										// CAMERA_PIC_REQUEST.
										startActivityForResult(intent, CAMERA_PIC_REQUEST);
								     } 
								    catch (Exception e) {
								    	
									}
								}
				            }
				          })
				        .create();
	        break;
		
		
				default:
					
					break;
			}
			return result;
		}
		
		/**
		 * Shows a loading dialog while it launches the system image picker; the pick returns to
		 * onActivityResult with request code 2.
		 */
		private class Task_displaysdcard extends AsyncTask<Void, Void, Void> {
			private final ProgressDialog dialog = new ProgressDialog(LeaveLanvovo_detail.this);
			private int mProgressStatus = 0;
		
			@Override
			protected void onPreExecute() {
				dialog.setMessage("Loading...");
				dialog.setCancelable(false);
				dialog.show();
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 2);
				return null;
			}
		
			@Override
			protected void onPostExecute(Void result) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
		
			}
		}
		/**
		 * Decodes an image file scaled down by a power of two, stopping once halving again would
		 * make either side smaller than 150 pixels. For 2000x1500 the loop halves to 1000x750,
		 * 500x375 and 250x187, then stops because 125 is below 150, giving sample size 8 and a
		 * bitmap of about 250x187.
		 */
		public Bitmap reduceImageSize(String mSelectedImagePath) {
			Bitmap m = null;
			 try {
	        	
	            File f = new File(mSelectedImagePath);
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;
	            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
	            // pixels are loaded, so even a large image costs little memory here.
	            BitmapFactory.decodeStream(new FileInputStream(f),null, o);
	            final int REQUIRED_SIZE = 150 ;
	            int width_tmp = o.outWidth, height_tmp = o.outHeight;
	            int scale = 1;
	            while(true)
	            {
	            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
	                break;
	            } else {
	            	 width_tmp /= 2;
	            	 height_tmp /= 2;
	            	 scale *= 2;
	            }
	            }

	            
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
	            m = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
	           
	            return m;
	            	           
	        } catch (FileNotFoundException e) { 
	        } 	
	        return m;
	    }
		/**
		 * Joins day of month, month (1 to 12), the last two year digits, 12-hour hour, minute and
		 * second with no padding or separators. Different times can therefore give the same id:
		 * day 1 of month 12 and day 11 of month 2 both begin with 112.
		 */
		private String genrateId() {

		    Calendar rightNow = Calendar.getInstance();
		    String userId = String.valueOf(rightNow.get(Calendar.DAY_OF_MONTH)) + (rightNow.get(Calendar.MONTH) + 1) +
		    (String.valueOf(rightNow.get(Calendar.YEAR))).substring(2) + rightNow.get(Calendar.HOUR) +
		    rightNow.get(Calendar.MINUTE) + rightNow.get(Calendar.SECOND);

		    return userId;
		}
		public static boolean isSdPresent() {
			
	        // True only when external storage is mounted and readable and writable.
	        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);  
		   }
		/**
		 * Loads access and secret keys from the AwsCredentials.properties asset on a background
		 * thread; an empty, missing or CHANGEME value counts as not found. Found keys are stored
		 * in the static credentials field and in a DataHolder, and the outcome is posted to the UI
		 * thread.
		 */
		private void startGetCredentials() {
			Thread t = new Thread() {
				public void run() {
					try  {						
						Properties properties = new Properties();
						InputStream is = getResources().getAssets().open("AwsCredentials.properties");
						properties.load(is);
						String accessKeyId = properties.getProperty("accessKey");
						String secretKey = properties.getProperty("secretKey");
						if (accessKeyId == null || accessKeyId.equals("") || accessKeyId.equals("CHANGEME"))  {							
					    	credentials_found = false;
					    } else if (secretKey == null || secretKey.equals("") || secretKey.equals("CHANGEME")) {							
					    	credentials_found = false;
						} else {
							credentials = new BasicAWSCredentials(properties.getProperty("accessKey"), properties.getProperty("secretKey"));
							DataHolder dh = new DataHolder();
							dh.setBasicCredientails(credentials);
							credentials_found = true;
						}						
					} catch (Exception exception)  {
						exception.printStackTrace();
						credentials_found = false;
					}

					// mHandler must have been created on the UI thread before this thread started,
					// which the add-image click handler does.
					mHandler.post(postResults);
				}
			};

			t.start();
		}

		
		private  final Runnable postResults = new Runnable() {
			public void run() {
				updateUi();
			}
		};

		  /**
		   * Runs on the UI thread through postResults; without usable credentials it shows an
		   * error toast and closes the activity.
		   */
		  protected void  updateUi()  {
			if (!credentials_found)  {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		/**
		 * Static, so it refers to the receiver registered by the most recent onResume of any
		 * instance.
		 */
		protected static LogOutReceiver mLoggedOutReceiver;

		  @Override
			protected void onResume()  {
				super.onResume();	
				//Register LogOutReceiver to catch Logged Out Action.
				mLoggedOutReceiver = new LogOutReceiver();
				IntentFilter logoutFilter = new IntentFilter();
				logoutFilter.addAction("com.lanvovo.ACTION_LOGGED_OUT");
				registerReceiver(mLoggedOutReceiver, logoutFilter);
		}

			@Override
			protected void onPause()  {
				super.onPause();	

				if (mLoggedOutReceiver != null) {
					unregisterReceiver(mLoggedOutReceiver);		
				}
			}

			/**
			 * Closes this activity when the logout broadcast arrives.
			 */
			public class LogOutReceiver extends BroadcastReceiver {
				public void onReceive(Context context, Intent intent) {
					//The user has just logged out.
					LeaveLanvovo_detail.this.finish();
				}
			}

}
