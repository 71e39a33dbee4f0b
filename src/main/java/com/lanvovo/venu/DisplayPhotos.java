/*
 * Shows one photo at a time from a list of image URLs passed in the launching intent, and tracks
 * the index of the shown photo in current_position. The prev and next buttons step that index,
 * update the "n of total" label and the adjusted "added on" date, and rebuild the one-item gallery
 * adapter for the new URL. A report dialog starts a background POST that flags the current photo
 * on the server. The screen closes when a logged-out broadcast arrives while it is in the
 * foreground, when memory runs low, or when the no-connection dialog is confirmed.
 */
package com.lanvovo.venu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoaderForBiggerSize;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DisplayPhotos extends Activity {

	int height;
	private Bitmap mBitmap;

	Bitmap bmImg;
	Gallery ga;
	ImageButton next, prev;

	ImageButton report_img;
	TextView imgposition;
	/**
	 * The 1-based number shown in the label, kept equal to current_position + 1 by onCreate and by
	 * both button handlers.
	 */
	int title;
	/**
	 * Index into both image_urls and create_date; both lists are read at the same index, so they
	 * must be the same length.
	 */
	int current_position;
	int total_images;

	String myclingleID;

	String CREATE_DATE;

	ProgressDialog pd;

	ImageView mZoomView;

	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	ArrayList<String> image_urls = new ArrayList<String>();

	ArrayList<String> create_date = new ArrayList<String>();

	int image_counter = 1;

	AsyncTask<Void, Void, Void> ImageTask;

	ImageLoaderForBiggerSize image_loader;

	/**
	 * Replaced with a new receiver on each onResume and unregistered in onPause, so it is
	 * registered only while the screen is in the foreground.
	 */
	protected static LogOutReceiver mLoggedOutReceiver;

	/**
	 * Holds the FlagThis report task started from dialog 0; onDestroy cancels it if it is still
	 * running.
	 */
	private AsyncTask<String, Void, Boolean> mLoginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_view);

		SharedPreferences twitprefs2 = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		// "-1" is sent as LanvovoId when no id is stored.
		myclingleID = twitprefs2.getString("clingleid", "-1");

		// The "image_urls" extra must be present, since size() is called on it below.
		image_urls = getIntent().getStringArrayListExtra("image_urls");

		create_date = getIntent().getStringArrayListExtra("date");

		current_position = getIntent().getIntExtra("image_position", 0);

		// The date is computed only when the intent carries "servertime"; otherwise CREATE_DATE
		// stays null and the date label is left as the layout sets it.
		if (getIntent().getStringExtra("servertime") != null) {

			Log.v("server",
					getIntent().getStringExtra("servertime").toString());

			CREATE_DATE = post_date(getIntent().getStringExtra("servertime")
					.toString(), create_date.get(current_position));

		}

		if (CREATE_DATE != null) {
			((TextView) findViewById(R.id.date)).setText("added on "
					+ CREATE_DATE);

		}

		title = current_position + 1;

		total_images = image_urls.size();

		height = this.getWindowManager().getDefaultDisplay().getHeight() - 100;

		imgposition = (TextView) findViewById(R.id.photo_position);

		report_img = (ImageButton) findViewById(R.id.report_img);

		prev = (ImageButton) findViewById(R.id.prev);
		next = (ImageButton) findViewById(R.id.next);

		// Worked example with one image: title 1 equals total 1, so both buttons become GONE, then
		// index 0 turns prev INVISIBLE and next stays GONE. With five images at index 4, both
		// become GONE, then the last-index check makes next INVISIBLE and prev VISIBLE.
		if (total_images == title) {

			prev.setVisibility(View.GONE);
			next.setVisibility(View.GONE);

		} else {

			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);

		}

		if (current_position == 0) {
			prev.setVisibility(View.INVISIBLE);

		}

		if (current_position == total_images - 1) {

			if (current_position != 0) {
				next.setVisibility(View.INVISIBLE);
				prev.setVisibility(View.VISIBLE);
			}

		}

		imgposition.setText(title + " of " + total_images);

		if (CREATE_DATE != null) {
			((TextView) findViewById(R.id.date)).setText("added on "
					+ CREATE_DATE);

		}

		ga = (Gallery) findViewById(R.id.gall);

		// The adapter holds a single URL, so each step replaces the whole adapter instead of
		// scrolling the gallery.
		ga.setAdapter(new ImageAdapter(this, image_urls.get(current_position)));

		// Without a data connection no button listener is attached, and dialog 1 is shown instead;
		// its OK button finishes the activity.
		if (Utils.isDataConnected(DisplayPhotos.this)) {

			prev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Both counters move before create_date is read, so the date belongs to the
					// newly shown photo.
					current_position--;

					title--;

					imgposition.setText(title + " of " + total_images);

					String servertime = getIntent().getStringExtra("servertime");
					if (servertime != null) {
						CREATE_DATE = post_date(servertime,
								create_date.get(current_position));
					}

					if (CREATE_DATE != null) {
						((TextView) findViewById(R.id.date)).setText("added on "
								+ CREATE_DATE);

					}

					if (current_position <= total_images) {
						next.setVisibility(View.VISIBLE);

						ga.setAdapter(new ImageAdapter(DisplayPhotos.this,
								image_urls.get(current_position)));

						// Hiding prev when title reaches 1 keeps the next press from moving below
						// index 0.
						if (title == 1) {
							prev.setVisibility(View.INVISIBLE);

						}

					} else {
						prev.setVisibility(View.INVISIBLE);

					}

				}
			});

			next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The next button hides when title equals total_images, which keeps the index
					// inside the list.
					current_position++;

					title++;

					imgposition.setText(title + " of " + total_images);

					String servertime = getIntent().getStringExtra("servertime");
					if (servertime != null) {
						CREATE_DATE = post_date(servertime,
								create_date.get(current_position));
					}

					if (CREATE_DATE != null) {
						((TextView) findViewById(R.id.date)).setText("added on "
								+ CREATE_DATE);

					}

					if (current_position <= total_images && current_position > 0) {
						prev.setVisibility(View.VISIBLE);

						ga.setAdapter(new ImageAdapter(DisplayPhotos.this,
								image_urls.get(current_position)));

						if (title == total_images) {
							next.setVisibility(View.INVISIBLE);

						}

					} else {
						next.setVisibility(View.INVISIBLE);

					}

				}
			});

			report_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Id 0 maps to the report confirmation built in onCreateDialog.
					showDialog(0);

				}

			});

		} else
			showDialog(1);

	}

	/**
	 * Both times are parsed with ".000" appended to fit the millisecond pattern, so the inputs
	 * must be "yyyy-MM-dd kk:mm:ss". The device-to-server clock offset is added to the creation
	 * time. Example: server 12:00:00, created 11:30:00, device clock 12:05:00 gives 12:05 - 12:00
	 * + 11:30 = 11:35.
	 */
	public String post_date(String servertime, String createdate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");

		String date_format = "";

		try {

			// for SERVER_TIME
			Date server = sdf.parse(servertime + ".000");

			// for CREATE_TIME
			Date create = sdf.parse(createdate + ".000");

			// for present TIME
			Date current = new Date();

			long serverlong = server.getTime();

			long createlong = create.getTime();

			long currentlong = current.getTime();

			// shift the creation time by the offset between device and server clocks
			long totaldatelong = currentlong - serverlong + createlong;

			Date finalDate = new Date(totaldatelong);

			// The result is the short time, two spaces, then the medium date, both in the device
			// locale.
			date_format = DateFormat.getTimeInstance(DateFormat.SHORT).format(
					finalDate)
					+ "  "
					+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(
							finalDate);

			Log.v("date********", date_format);

		} catch (ParseException e) {
			e.printStackTrace();

		}

		// A parse failure returns "", not null, so the label then reads "added on " with no date.
		return date_format;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (pd != null) {
			pd.dismiss();
			pd = null;
		}

		if (mLoginTask != null
				&& mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoginTask.cancel(true);
		}

		// Only the loader made by the most recent ImageAdapter is referenced here, since each
		// adapter replaces it.
		if (image_loader != null)
			image_loader.clearCache();

		if (ImageTask != null
				&& ImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			ImageTask.cancel(true);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Id 0 builds the report confirmation and id 1 the no-connection notice; any other id
		// yields null.
		switch (id) {

		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Report Photo");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Report this photo as inappropriate");

			// The positive button carries the "No" label and only closes the dialog; the "Yes"
			// label sits on the negative button, which starts the report.
			builder.setPositiveButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});

			builder.setNegativeButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							mLoginTask = new FlagThis().execute();

						}
					});

			dialog = builder.create();

			break;

		case 1:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("No Connection");
			builder1.setIcon(android.R.drawable.ic_dialog_alert);
			builder1.setMessage("Please be sure your device is connected to the Internet, then try again");

			builder1.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();

						}
					});
			dialog = builder1.create();

			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Posts LanvovoId, ImageName and DeviceId for the current photo. It reports success only when
	 * the reply parses as JSON holding a "response" object.
	 */
	private class FlagThis extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			// Any earlier progress dialog is dismissed first so that only one is showing.
			if (pd != null) {
				pd.dismiss();

			}

			pd = null;

			pd = new ProgressDialog(DisplayPhotos.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				// The name is the text after the last '/', e.g. ".../photos/abc.jpg" gives
				// "abc.jpg"; with no slash, lastIndexOf returns -1, so the whole URL is sent. The
				// index is read when the background work runs.
				String name = image_urls.get(current_position)
						.substring(
								image_urls.get(current_position).lastIndexOf(
										"/") + 1);

				keys.add("LanvovoId");
				values.add(myclingleID);

				keys.add("ImageName");
				values.add(name);

				keys.add("DeviceId");
				values.add(getDeviceId_2());

				PostDataHelper s = new PostDataHelper(keys, values,
						getApplicationContext());

				String response = s
						.postData("http://photos.example/api/v2.5/photoflag/addPhotoFlag.php");

				// A null reply, unparsable JSON and a missing "response" key all end as false; the
				// object's contents are not examined.
				if (response == null)
					return false;
				JSONObject json = new JSONObject(response);

				JSONObject obj = json.getJSONObject("response");

			} catch (Exception e) {
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {

			// On failure no message is shown; in both cases the progress dialog is dismissed.
			if (res) {

				Toast.makeText(DisplayPhotos.this,
						"You have reported successfully", Toast.LENGTH_LONG)
						.show();

			}

			if (pd != null) {
				pd.dismiss();

			}
		}

	}

	/**
	 * A one-item adapter for a single URL, whose constructor also replaces the activity's
	 * image_loader.
	 */
	public class ImageAdapter extends BaseAdapter {
		int imageBackground;
		private Context ctx;

		String myurls;

		public ImageAdapter(Context c, String url) {
			ctx = c;
			myurls = url;

			image_loader = new ImageLoaderForBiggerSize(DisplayPhotos.this);

			// Reads the first attribute of the Gallery1 styleable, with 1 as the fallback resource
			// id, and recycles the TypedArray as the API requires.
			TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
			imageBackground = ta.getResourceId(0, 1);
			ta.recycle();
		}

		public int getCount() {
			return 1;
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {

			// A new ImageView is built on every call; the recycled view passed in is ignored.
			ImageView iv = new ImageView(ctx);

			iv.setImageBitmap(null);

			// The view is tagged with its URL before it is handed to the loader.
			iv.setTag(myurls);

			image_loader.DisplayImage(myurls, DisplayPhotos.this, iv);

			iv.setScaleType(ImageView.ScaleType.FIT_START);
			iv.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			iv.setAdjustViewBounds(true);

			return iv;

		}

	}

	/**
	 * Finishes the activity on any broadcast it receives; onResume registers it only for the
	 * logged-out action.
	 */
	public class LogOutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * Downloads the current URL with HttpClient, buffers the entity and decodes it at full size
	 * (inSampleSize 1) into mBitmap. It then puts the bitmap in mZoomView under a non-cancelable
	 * progress dialog.
	 */
	private class Task_img extends AsyncTask<Void, Void, Void> {
		private int mProgressStatus = 0;
		private final ProgressDialog dialog = new ProgressDialog(
				DisplayPhotos.this);

		@Override
		protected void onPreExecute() {

			dialog.setMessage("Loading...");

			dialog.setCancelable(false);

			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				URL imageUrl = new URL(image_urls.get(current_position));

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();

				bmOptions.inSampleSize = 1;

				HttpGet httpRequest = new HttpGet(
						image_urls.get(current_position));
				HttpClient httpclient = new DefaultHttpClient();
				// Execute HTTP Get Request
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream instream = bufHttpEntity.getContent();

				// The previous bitmap's pixels are released before the field is overwritten.
				if (mBitmap != null)
					mBitmap.recycle();

				mBitmap = BitmapFactory.decodeStream(instream, null, bmOptions);

			} catch (Exception e) {

			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			if (mZoomView != null)
				mZoomView.setImageBitmap(null);

			mZoomView.setImageBitmap(mBitmap);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}

	/**
	 * Returns the telephony device id, which is sent with each report; on Android, reading it
	 * needs the phone-state permission.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The registration here is paired with the unregister in onPause.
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

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		System.out.println("------------------");
		Log.v("low", "yes-----------------");

		// Under memory pressure the viewer closes rather than keep large images loaded.
		finish();
	}

}
