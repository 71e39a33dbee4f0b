/*
 * Fetches a page of video check-ins from the server, lists them with a thumbnail, name and
 * adjusted time, and downloads a tapped video to external storage before handing it to a video
 * player. onCreate starts GetAllVideosTask, which fills firiendList and then calls loadList to
 * attach MyAdapter. Row clicks go through OnItemClickListener to getVideo, which runs
 * LoadvedioTask. Both tasks share the single pd progress dialog, and onDestroy cancels them and
 * unregisters the logout receiver that onCreate registered.
 */
package com.lanvovo.profile;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.images.ImageLoader;
import com.images.ImageLoaderAsScr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoLists extends ListActivity 
{
	/**
	 * Assigned by the MyAdapter constructor, so it is null until loadList has run.
	 */
	LayoutInflater mInflater;
	ImageLoader image_loader;
	ImageLoaderAsScr image_loader1;
	MyAdapter adap;
	SharedPreferences setting;
	/**
	 * Filled only by GetAllVideosTask and then passed to MyAdapter as its elements, so the adapter
	 * and getView see the same list object.
	 */
	ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
	/**
	 * Server clock string from the last response, copied into every row map so getView can offset
	 * each creation time.
	 */
	String servertime;
	/**
	 * Shared by both tasks; each onPreExecute dismisses any dialog still showing before creating
	 * its own, so only one is on screen.
	 */
	private ProgressDialog pd;
	AsyncTask<String, Void, Boolean> getVideosTask;
	AsyncTask<String, Void, File> downloadvideotask;
	/**
	 * Read from preferences in onCreate before the list task starts, because doInBackground uses
	 * it to pick which video field each row plays.
	 */
	boolean is3GPSupport=false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		// Any logout broadcast closes this screen; the matching unregister is in onDestroy.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss", MODE_PRIVATE);
		is3GPSupport = setting.getBoolean("is3GP", false);
		TextView listheader = (TextView) findViewById(R.id.listheader);
		listheader.setText("Videos");
		// Parameter order is URL, user id, page and limit, which doInBackground reads as params[0]
		// to params[3]; a missing stored id is sent as "-1", and this always asks for page 1 with
		// 15 items.
		getVideosTask = new GetAllVideosTask().execute("http://server.example/api/v2.5/checkin/getVideosListsCheckIns.php", setting.getString("clingleid", "-1"), "1","15");
	}

	/**
	 * Called from onPostExecute on the UI thread; it builds a new adapter each time instead of
	 * updating an existing one.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}

	void getVideo(String url) {
		downloadvideotask = new LoadvedioTask().execute(url);
	}

	/**
	 * Checked before every download, since the video is written under the external storage
	 * directory.
	 */
	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	private class GetAllVideosTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj, root_obj, friends_obj;
		JSONArray item_array;

		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(VideoLists.this);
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
			values.add(params[1]);
			keys.add("Page");
			values.add(params[2]);
			keys.add("Limit");
			values.add(params[3]);
			
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				if (res == null) {
					return false;
				}
				
				// The expected shape is an object with server_current_time and
				// response.checkins.item, read in that order below.
				obj = new JSONObject(res);
				
				servertime = obj.getString("server_current_time").toString();
				root_obj = obj.getJSONObject("response");
				friends_obj = root_obj.getJSONObject("checkins");
				item_array = friends_obj.getJSONArray("item");
				if (item_array != null) {
					
					HashMap<String, String> map = new HashMap<String, String>();
					// A fresh map is created after each add, so every list entry is its own map
					// rather than one shared and overwritten map.
					for (int i = 0; i < item_array.length(); i++) {
						
						map.put("PlaceId", item_array.getJSONObject(i).getString("PlaceId"));
						map.put("Name", item_array.getJSONObject(i).getString("Name"));
						map.put("CheckInId", item_array.getJSONObject(i).getString("CheckInId"));
						map.put("Address", item_array.getJSONObject(i).getString("Address"));
						// The 3GP file is used only when the preference is on and the field holds
						// more than two characters; otherwise Mp4Video is used, for example an
						// empty or two-character Video3gp value falls back to MP4.
						if(is3GPSupport && item_array.getJSONObject(i).getString("Video3gp")!=null && item_array.getJSONObject(i).getString("Video3gp").length()>2)
						map.put("Video", item_array.getJSONObject(i).getString("Video3gp"));
						else
							map.put("Video", item_array.getJSONObject(i).getString("Mp4Video"));
						map.put("PrivateFlag", item_array.getJSONObject(i).getString("PrivateFlag"));
						map.put("ThumbnailForCheckInVideo", item_array.getJSONObject(i).getString("ThumbnailForCheckInVideo"));
						map.put("CommentText", item_array.getJSONObject(i).getString("CommentText"));
						map.put("CreateDate", item_array.getJSONObject(i).getString("CreateDate"));
						map.put("servertime", servertime);
						map.put("TimeZone", item_array.getJSONObject(i).getString("TimeZone"));
						firiendList.add(map);
						map = new HashMap<String, String>();
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * On failure the screen shows an error toast and closes itself, as there is no list to
		 * show.
		 */
		protected void onPostExecute(Boolean res) {
			if (pd != null) {
				pd.dismiss();
			}
			if (res) {
				loadList(firiendList);
			} else {
				Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords,Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private class LoadvedioTask extends AsyncTask<String, Void, File> {
		private final int TIMEOUT_CONNECTION = 5000;// 5sec
		private final int TIMEOUT_SOCKET = 30000;// 30sec

		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(VideoLists.this);
			pd.setMessage("Downloading ...");
			pd.show();
		}

		@Override
		protected File doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				URLConnection ucon = url.openConnection();
				ucon.setReadTimeout(TIMEOUT_CONNECTION);
				ucon.setConnectTimeout(TIMEOUT_SOCKET);
				InputStream is = ucon.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
				String PATH = Environment.getExternalStorageDirectory()+ "/lanvovo-videos/";
				File outputdir = new File(PATH);
				if (!outputdir.exists()) {
					outputdir.mkdirs();
				}

				// The file name is the URL text after its last slash, so a URL ending in
				// /clips/a.mp4 is saved as a.mp4, and two URLs with the same final segment share
				// one file.
				String myurl = params[0].substring(params[0].lastIndexOf("/") + 1);
				File outputFile = new File(outputdir, myurl);

				// An existing file of that name is returned without downloading again, so a second
				// tap on the same video reuses the cached copy.
				if (!outputFile.exists()) {
					FileOutputStream outStream = new FileOutputStream(outputFile);
					byte[] buff = new byte[5 * 1024];

					int len;
					try {
						while ((len = inStream.read(buff)) != -1) {
							outStream.write(buff, 0, len);
						}

						outStream.flush();
						outStream.close();
					} catch (IOException e) {
						outStream.close();
						outputFile.delete();
						throw e;
					}
					inStream.close();
				}
				return outputFile;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(File res) {
			if (pd != null) {
				pd.dismiss();
			}
			if (res != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(res), "video/*");
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),R.string.errorfetchingrecords,Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * Creating the adapter also sets the activity's inflater and both image loaders, which
		 * getView relies on.
		 */
		public MyAdapter(Context context,ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(VideoLists.this);
			image_loader1 = new ImageLoaderAsScr(VideoLists.this);
		}

		public boolean isEnabled(int Position) {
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

		class ViewHolder {
			TextView list_name, videotime;
			Button play;
			ImageView thumbnail;

		}

		/**
		 * Uses the view-holder pattern: a recycled row keeps its looked-up views in its tag, so
		 * only new rows are inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_videos_lists,null);
				holder = new ViewHolder();
				holder.list_name = (TextView) convertView.findViewById(R.id.videoname);
				holder.videotime = (TextView) convertView.findViewById(R.id.videotime);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.fr_images);
				holder.play = (Button) convertView.findViewById(R.id.videoplay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A thumbnail is shown only when its value has more than two characters; otherwise the
			// image view is hidden so a recycled row does not keep an old picture.
			if (elements.get(position).get("ThumbnailForCheckInVideo") != null && elements.get(position).get("ThumbnailForCheckInVideo").length() > 2) 
			{
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.thumbnail.setTag(firiendList.get(position).get("ThumbnailForCheckInVideo"));
				image_loader1.DisplayImage(firiendList.get(position).get("ThumbnailForCheckInVideo"),VideoLists.this, holder.thumbnail);
				holder.thumbnail.setOnClickListener(new OnItemClickListener(position,elements));
			}
			else
			{
				holder.thumbnail.setVisibility(View.GONE);
			}

			holder.list_name.setText(elements.get(position).get("Name"));
			// The kk pattern takes hours 1 to 24, and ".000" is appended below because the server
			// strings carry no milliseconds while the pattern requires them.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
			Date finalDate = null;
			
			try {
				// Shift the creation time by the offset between the device clock and the server clock
				Date server = sdf.parse((String) elements.get(position).get("servertime")+".000");
				Date create = sdf.parse((String) elements.get(position).get("CreateDate")+".000");
				Date current = new Date();
				long serverlong = server.getTime();
				long createlong = create.getTime();
				long currentlong = current.getTime();
				// Adds the gap between device and server clocks to the creation time: with server
				// time 12:00, creation 11:30 and device time 12:05, the row shows 11:35. Both
				// values must parse or the time text is left empty.
				long totaldatelong = currentlong - serverlong + createlong;
				finalDate = new Date(totaldatelong);
				Date datemy = sdf.parse( (String) elements.get(position).get("CreateDate")+".000" );
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if (finalDate != null) {
				holder.videotime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(finalDate)+" on "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(finalDate));
			} else {
				holder.videotime.setText("");
			}
			// The play button and the whole row get the same listener, so either one starts the
			// download for this position.
			holder.play.setOnClickListener(new OnItemClickListener(position,elements));
			convertView.setOnClickListener(new OnItemClickListener(position,elements));
			return convertView;
		}
		
		/**
		 * Captures the row position and list when the row is bound, so a click plays the video for
		 * the item shown at bind time.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			private ArrayList<HashMap<String, String>> mylist;
			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist) {
				mPosition = position;
				mylist = newlist;
			}

			@Override
			public void onClick(View arg0) {
				if (isSdPresent()) {
					getVideo(mylist.get(mPosition).get("Video"));
				} else {
					Toast.makeText(getApplicationContext(),"Please Insert SD card", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (getVideosTask != null)
			getVideosTask.cancel(true);
		if (downloadvideotask != null)
			downloadvideotask.cancel(true);
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}
}
