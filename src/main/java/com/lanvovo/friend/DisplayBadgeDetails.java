/*
 * Shows one badge's details and lets the signed-in user share it on Facebook or Twitter. onCreate
 * reads the stored user id and token from the "twitprefss" preferences, reuses or creates the
 * shared Facebook object, and starts GetDetails, which posts the badge and user ids to the server,
 * parses the first returned badge item, downloads its images in the background and fills the
 * views. Facebook sharing posts at once through GetPostinFBTask when a usable session exists;
 * otherwise it authorizes first and leaves saving and posting to SampleAuthListener. Twitter
 * sharing registers the stored account with the server through GetTWUpdateTask, whose success
 * starts GetPostinTwtTask, or launches TwitterSignIn when no account is stored. The tasks
 * communicate through the activity's fields and the preferences file, and onDestroy cancels a
 * running detail load, frees both bitmaps and removes the receiver and auth listener.
 */
package com.lanvovo.friend;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.DataHolder;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.facebook.AsyncFacebookRunner;
import com.lanvovo.facebook.DialogError;
import com.lanvovo.facebook.Facebook;
import com.lanvovo.facebook.FacebookError;
import com.lanvovo.facebook.SessionEvents;
import com.lanvovo.facebook.SessionStore;
import com.lanvovo.twitter.TwitterSignIn;
import com.lanvovo.venu.Venudetails;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class DisplayBadgeDetails extends Activity {

	/**
	 * Filled by GetDetails.doInBackground from the server reply. LanvovoId here is the badge
	 * owner's id from that reply, not lanvovoId, the logged-in user's stored id. The place fields
	 * stay null when the reply has no Place_details.
	 */
	String LanvovoId,BadgeName,BadgeImage,PlaceId,PlaceName,Address,Image,date,Category,Description;

	/**
	 * Decoded on the background thread, shown in GetDetails.onPostExecute, and recycled in
	 * onDestroy only after the ImageViews have been cleared.
	 */
	Bitmap badgebit,catbit;
	ArrayList<HashMap<String,String>> tip_list;
	/**
	 * Id of the user whose badge is shown, taken from the intent; when it differs from the
	 * logged-in id the sharing bar is hidden.
	 */
	String new_clings_id;
	String badgeId,lanvovoId,placeId;

	/**
	 * Session token from preferences, sent as "Ut" with the detail request; "-1" when nothing is
	 * stored.
	 */
	String utoken;

	/**
	 * Progress dialog shared by the two account-update tasks; each dismisses the previous one
	 * before showing its own, so at most one of them stays on screen.
	 */
	private ProgressDialog pd;

	/**
	 * Handles to started tasks; of these only getDetailsTask is checked again, in onDestroy.
	 */
	private AsyncTask<String, Void, Boolean> GetPostFbTask,GetPostinTwtTask,getDetailsTask;

	AsyncTask<String, Void, Boolean> UpdatefbTask; 

	AsyncTask<String, Void, Boolean> UpdatetwTask; 

	/**
	 * Set to 1 once the server accepts the Facebook or Twitter account update.
	 */
	int First_timefb=0;	
	int First_timetw=0;

	/**
	 * "Y" or "N" per network, set by the click handlers and by the sign-in results.
	 */
	String FaceBookFlag="N",TwitterFlag="N";

	/**
	 * Closes this screen when the logout broadcast arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
	};

	//face book reference
	AsyncFacebookRunner mAsyncRunner;
	Facebook mFacebook;

	SharedPreferences setting;
	SampleAuthListener authListener; // removed on destroy, so a later sign-in posts no old badge
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_badge_detail);

		// A logout elsewhere in the app ends this activity through this action.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));

		setting=getSharedPreferences("twitprefss", MODE_PRIVATE);

		// A missing key yields "-1", which is then sent to the server as an ordinary value.
		lanvovoId=setting.getString("clingleid", "-1");
		utoken=setting.getString("clingleaccesstoken", "-1");

		/*
		 * Get existing access_token if any
		 */
		DataHolder dh = new DataHolder();
		// One Facebook object is kept in DataHolder so that screens share a single session; the
		// first screen to get here creates it.
		if (dh.getFaceBookObject() == null) {
			mFacebook = new Facebook(Utils.FACEBOOK_APP_ID);
			dh.setFaceBookObject(mFacebook);
		} else {
			mFacebook = dh.getFaceBookObject();
		}

		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// The saved token is restored before any click, so the Facebook handler can test the
		// session straight away.
		SessionStore.restore(mFacebook, this);
		// The listener is kept in a field so that onDestroy removes exactly this instance.
		SessionEvents.addAuthListener(authListener = new SampleAuthListener());

		// Without a connection only dialog 0 is shown; no handlers are attached and nothing loads,
		// and its OK button finishes the activity.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		}
		else {

			//on faceBook button click
			findViewById(R.id.share_via_facebook).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// The session counts as usable only when it is valid and its expiry value is
					// non-zero; otherwise authorization starts, and posting waits for
					// SampleAuthListener.onAuthSucceed.
					long sess=mFacebook.getAccessExpires();

					if (!mFacebook.isSessionValid()||sess==0) {
						findViewById(R.id.share_via_facebook).setBackgroundResource(R.drawable.fb_normal);
						FaceBookFlag="N";
						mFacebook.authorize(DisplayBadgeDetails.this, Utils.FB_Permission, -1, new LoginDialogListener());
					}
					else {
						FaceBookFlag="Y";
						String s="http://api.example/service/api/v2.5/users/badge_fb_post.php?LanvovoId="+lanvovoId+"&BadgeId="+badgeId+"&SNId="+setting.getString("clinglefbid","-1")+"&SNAccessToken="+setting.getString("clingletoken","-1");
						// Posts right away using the Facebook id and token that onAuthSucceed
						// saved earlier.
						GetPostFbTask= new GetPostinFBTask().execute("http://api.example/service/api/v2.5/users/badge_fb_post.php",lanvovoId,badgeId,setting.getString("clinglefbid", "-1"),setting.getString("clingletoken", "-1"));
					}

				}
				
			});

			//on twitter button click
			findViewById(R.id.share_via_twitter).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The flag is written by connectTwitter; when it is set the stored account is
					// re-sent to the server, and that task's success triggers the tweet.
					boolean isConnected=setting.getBoolean("lanvovoTwitterFlag", false);
					if(isConnected)
					{
						TwitterFlag="Y";
						findViewById(R.id.share_via_twitter).setBackgroundResource(R.drawable.twitter_active);
						UpdatetwTask=new GetTWUpdateTask().execute("http://api.example/service/api/v2.5/users/updateTwitterAc.php",getDeviceId_2(),lanvovoId,setting.getString("clingletwittertoken", "-1"),setting.getString("clingletwittersecret", "-1"),setting.getString("clingletwitterusername", "-1"));
					}
					else
					{
						TwitterFlag="N";
						Intent i = new Intent(DisplayBadgeDetails.this,TwitterSignIn.class);
						// Request code 20 is the one handled in onActivityResult.
						startActivityForResult(i,20);
					}

				}
			});

			//on address click
			findViewById(R.id.address_container).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Uses the place fields filled by GetDetails; before that load finishes they
					// are still null.
					Intent i=new Intent(DisplayBadgeDetails.this,Venudetails.class);
					i.putExtra("LanvovoId",LanvovoId);
					i.putExtra("Category", Category);
					i.putExtra("Id", PlaceId);
					startActivity(i);					
				}
			});

			// Falls back to the "lanvovoId" extra. For example, viewing user 42 while logged in as
			// 7 hides sharing and sends 42 as LanvovoId and 7 as CId and LoggedInclingleId.
			new_clings_id=getIntent().getStringExtra("new_clings_id");
			if(new_clings_id==null) new_clings_id=getIntent().getStringExtra("lanvovoId");
			badgeId=getIntent().getStringExtra("badgeId");
			if(new_clings_id!=null&&!new_clings_id.equals(lanvovoId))
			{
				findViewById(R.id.bottomsharing).setVisibility(View.GONE);
				// The argument order must match the indices read in GetDetails.doInBackground:
				// url, BadgeId, LanvovoId, DeviceId, CId, Ut, LoggedInclingleId.
				getDetailsTask=new GetDetails().execute("http://api.example/service/api/v2.5/users/badge_detailpage.php",badgeId,new_clings_id,getDeviceId_2(),lanvovoId,utoken,lanvovoId);					
			}
			else
			{
				getDetailsTask=new GetDetails().execute("http://api.example/service/api/v2.5/users/badge_detailpage.php",badgeId,lanvovoId,getDeviceId_2(),lanvovoId,utoken,lanvovoId);
			}					
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the finished load
		// does not touch the views of a destroyed screen.
		if(getDetailsTask!=null&&getDetailsTask.getStatus()==AsyncTask.Status.RUNNING){
			getDetailsTask.cancel(true);
		}
		((ImageView) findViewById(R.id.badge)).setImageBitmap(null);
		((ImageView) findViewById(R.id.catgoryimage)).setImageBitmap(null);

		// The views were cleared just above, so neither can draw a bitmap after it is recycled.
		if(catbit!=null)
		{
			catbit.recycle();
		}

		if(badgebit!=null)
		{
			badgebit.recycle();
		}

		if (mLoggedOutReceiver!=null) {
			unregisterReceiver(mLoggedOutReceiver);	
		}
		SessionEvents.removeAuthListener(authListener);
		System.gc();

	}

	/*GetProfileImageBitMap function use to get bitmap from url*/
	public Bitmap GetProfileImageBitMap(String url,Bitmap profile_image) throws Exception
	{ 
		Bitmap bitmap = null;
		// A null url returns null without any request; the matching ImageView then shows nothing.
		if(url==null)
		{
			return bitmap=null;
		}
		else
		{	
			// Only spaces are encoded; other characters pass into the URL unchanged.
			url = url.replace(" ", "%20");
			try {

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();


                // Determine how much to scale down the image
                int scaleFactor = 1;
                // The factor is the power of two nearest to the longer side divided by 200: for a
                // 1000-pixel side, log(200/1000)/log(0.5) ≈ 2.32, which rounds to 2 and gives 4.
                if (bmOptions.outHeight >200 || bmOptions.outWidth >200)  {
                    scaleFactor = (int) Math.pow(2d ,
                            (int) Math.round(Math.log(200/ (double) Math.max(bmOptions.outHeight, bmOptions.outWidth)) / Math.log(0.5)));
                }
                
                bmOptions.inSampleSize = scaleFactor;
                // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;


				HttpGet httpRequest = null;
				httpRequest = new HttpGet(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpResponse response;
				response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// The whole body is read into memory first, so decodeStream reads from a fully
				// buffered stream rather than the live connection.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

                bitmap =  BitmapFactory.decodeStream(bufHttpEntity.getContent(),null,bmOptions);

			}
			catch (Exception e) {
				e.printStackTrace();
				// Rethrown so that GetDetails' catch returns false and no details are shown.
				throw e;
			}
		}
		return bitmap;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Id 0 is the only dialog built here; any other id returns null.
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DisplayBadgeDetails.this);
			builder.setTitle("No Connection");
			builder
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("Please be sure your device is connected to the Internet, then try again")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					finish();
				}
			});
			result = builder.create();
			break;

		default:
			break;
		}

		return result;

	}

	/*Get the device id*/
	private String getDeviceId_2() {
		// Supplies the value sent as DeviceId with the detail request and with both account
		// updates.
		TelephonyManager tm = (TelephonyManager)this.getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/*
	 ***************************************
	 * Check the user account for twitter is exist or not 
	 * and make a update pref file accordingly
	 ***************************************
	 */
	private boolean connectTwitter()
	{
		// Runs on the background task started in onActivityResult, because trading the stored
		// username and password for an access token is a network call; both default to "1" when
		// absent.
		String username    = setting.getString("gowalausername", "1");
		String pass = setting.getString("gowalapassword", "1");

		boolean userconnected = false;

		try {
			Twitter twitter = new TwitterFactory().getInstance();
			// On TwitterException the method returns false and leaves the preferences unchanged.
			AccessToken accessToken = twitter.getOAuthAccessToken(username, pass);

			userconnected = true;

			TwitterFlag="Y";

			/*Set the the twitter token and secret to pref file*/
			SharedPreferences.Editor edit=setting.edit();
			edit.putString("clingletwittertoken", accessToken.getToken());
			edit.putString("clingletwittersecret", accessToken.getTokenSecret());
			edit.putString("clingletwitterusername", accessToken.getScreenName());
			edit.putBoolean("lanvovoTwitterFlag", true);
			edit.commit();

		} catch (TwitterException e) {
			e.printStackTrace();
		}

		return userconnected;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		case 20:
			// -1 is Activity.RESULT_OK; a cancelled sign-in falls through and changes nothing.
			if(resultCode==-1)
			{
				/*key and secret initialization for twitter*/
				System.setProperty("twitter4j.oauth.consumerKey", Utils.CONSUMER_KEY);
				System.setProperty("twitter4j.oauth.consumerSecret", Utils.CONSUMER_SECRET);

				findViewById(R.id.share_via_twitter).setBackgroundResource(R.drawable.twitter_normal);
				// The sign-in goes to Twitter away from the main thread
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return connectTwitter();
					}

					@Override
					protected void onPostExecute(Boolean res) {
						// On success the button lights up and the account goes to the server,
						// which then leads to the tweet; on failure only a toast is shown.
						if(res)
						{
							findViewById(R.id.share_via_twitter).setBackgroundResource(R.drawable.twitter_active);
							UpdatetwTask=new GetTWUpdateTask().execute("http://api.example/service/api/v2.5/users/updateTwitterAc.php",getDeviceId_2(),lanvovoId,setting.getString("clingletwittertoken", "-1"),setting.getString("clingletwittersecret", "-1"),setting.getString("clingletwitterusername", "-1"));
						}
						else
							Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
			break;

		}
	}

	/* 	
	 * GetDetails class start
	 * use to get badge detail
	 */

	private class GetDetails extends AsyncTask<String, Void, Boolean> {

		/**
		 * Not cancelable, so the user cannot act on the screen before its fields are filled.
		 */
		private final ProgressDialog dialog = new ProgressDialog(DisplayBadgeDetails.this);
		JSONObject place_obj;

		@Override
		protected void onPreExecute() {

			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();		
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// Parallel lists: the value at each index in values belongs to the key at the same
				// index in keys.
				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();

				keys.add("BadgeId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("DeviceId");

				values.add(params[3]);

				keys.add("CId");
				values.add(params[4]);

				keys.add("Ut");
				values.add(params[5]);

				keys.add("LoggedInclingleId");
				values.add(params[6]);

				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());

				String res=pdata.postData(params[0]);

				// A null reply means the request failed; returning false leaves every view
				// untouched.
				if(res==null)
					return false;

				// Only the first entry of response.user_badges.item is used; an empty array
				// throws, which is caught and returns false.
				JSONArray tip_array= new JSONObject(res).getJSONObject("response").getJSONObject("user_badges").getJSONArray("item");
				LanvovoId=tip_array.getJSONObject(0).getString("LanvovoId").toString();
				BadgeName=tip_array.getJSONObject(0).getString("BadgeName").toString();
				date=tip_array.getJSONObject(0).getString("DateTime").toString();
				BadgeImage=tip_array.getJSONObject(0).getString("BadgeImage").toString();
				Description=tip_array.getJSONObject(0).getString("Description").toString();
				// optJSONObject yields null when Place_details is absent or not an object, which
				// sends onPostExecute to its no-place branch.
				JSONObject placedetail_check=tip_array.getJSONObject(0).optJSONObject("Place_details");

				if(placedetail_check!=null)
				{	
					place_obj=tip_array.getJSONObject(0).getJSONObject("Place_details");

					PlaceId=place_obj.getString("PlaceId");
					PlaceName=place_obj.getString("PlaceName");
					Address=place_obj.getString("Address");
					Image=place_obj.getString("Image");
					Category=place_obj.getString("Category");
					// The category image is fetched only for badges that have a place, so catbit
					// otherwise stays null.
					catbit=GetProfileImageBitMap(Image,catbit);
				}

				badgebit=GetProfileImageBitMap(BadgeImage,badgebit);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			
			// The loading dialog closes whether or not the load succeeded.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if(result)
			{
				findViewById(R.id.badge_name).setBackgroundResource(R.drawable.display_badge_detail_strip);
				((Button) findViewById(R.id.badge_name)).setText(BadgeName);
				((TextView) findViewById(R.id.badge_detail)).setText(Description);
				// place_obj is set only when Place_details was present in the reply.
				if(place_obj!=null)	
				{
					((TextView) findViewById(R.id.place_name)).setText(PlaceName);
					//address format
					((TextView) findViewById(R.id.address)).setText(Address);

					// kk is the hour 1-24; ".000" is appended so a reply with seconds but no
					// milliseconds matches the SSS part of the pattern.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
					
					Date datenew=null;

					try {
						datenew = sdf.parse(date+".000");
					} catch (ParseException e) {
						e.printStackTrace();
					}

					((TextView) findViewById(R.id.date)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(datenew)+" on "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(datenew));

				}
				else
				{
					// Badges without a place get a different header and lose the address, heading
					// and sharing bar, so only place badges can be shared.
					findViewById(R.id.badge_name).setBackgroundResource(R.drawable.no_badge_header);
					findViewById(R.id.address_container).setVisibility(View.GONE);
					findViewById(R.id.text_heading).setVisibility(View.GONE);
					findViewById(R.id.bottomsharing).setVisibility(View.GONE);
				}

				new Thread()
				{
					@Override
					public void run()
					{
					}
				}.start();

				((ImageView) findViewById(R.id.badge)).setImageBitmap(badgebit);
				((ImageView) findViewById(R.id.catgoryimage)).setImageBitmap(catbit);

			}

		}



	}
	/* 	
	 * GetDetails class end
	 * use to get badge detail
	 */

	/*
	 **************************
	 * send facebook account details
	 * to the server
	 **************************
	 */

	private class GetFBUpdateTask extends AsyncTask<String, Void, Boolean> {

		JSONObject root_obj;
		JSONObject obj,item_obj,friends_obj;
		JSONArray item_array;
		ArrayList<HashMap<String,String>> firiendList=new ArrayList<HashMap<String,String>>();

		@Override

		protected void onPreExecute() {
			// Replaces any dialog still open from an earlier update task before showing a new one.
			if(pd!=null){
				pd.dismiss();
			}
			pd=null;
			pd = new ProgressDialog(DisplayBadgeDetails.this);
			pd.show();

		}	

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				/*
				 * Post data For Facebook entry
				 */
				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("SNId");
				values.add(params[3]);

				keys.add("SNAccessToken");
				values.add(params[4]);


				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());

				String res=pdata.postData(params[0]);

				if(res==null)
					return false;

				// The status is compared with "y" ignoring case; any other value, or a missing
				// key, gives false.
				root_obj  = new JSONObject(res).getJSONObject("response");

				if((root_obj.getJSONObject("status").getString("success").toString().equalsIgnoreCase("y"))) 
				{

				}
				else
				{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if(pd!=null){
				pd.dismiss();
			}
			if(res)
			{
				// Only a confirmed update marks the Facebook account as registered.
				First_timefb=1;

			}

		}	

	} 

	//Face Book Implementation start here
	/*	Facebook functionality start here	 */

	/*
	 *****************************
	 * posting data on FB
	 *****************************
	 */
	private class GetPostinFBTask extends AsyncTask<String, Void, Boolean> {

		JSONObject statusobj;
		String success=null;

		@Override

		protected void onPreExecute() {
		}	

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				/*
				 * Post Data on FB
				 */
				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();

				keys.add("LanvovoId");
				values.add(params[1]);

				keys.add("BadgeId");
				values.add(params[2]);

				keys.add("SNId");
				values.add(params[3]);

				keys.add("SNAccessToken");
				values.add(params[4]);

				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());

				String res=pdata.postData(params[0]);

				if(res==null)
					return false;

				statusobj=new JSONObject(res).getJSONObject("response").getJSONObject("status");

				// Unlike the update tasks, this compares with "Y" exactly; a reply that parses but
				// is not "Y" still returns true, and onPostExecute then resets the icon.
				if(statusobj.getString("success").equals("Y"))
					success=statusobj.getString("success");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// On false (no reply or an unparsable one) the icon stays as it was.
			if(result)
			{
				if(success!=null&&success.equals("Y"))
				{
					findViewById(R.id.share_via_facebook).setBackgroundResource(R.drawable.fb_active);	
					Toast.makeText(getApplicationContext(), R.string.postsuccessfb, Toast.LENGTH_SHORT).show();
				}
				else
				{
					findViewById(R.id.share_via_facebook).setBackgroundResource(R.drawable.fb_normal);
				}
			}
		}

	}

	/*
	 *****************************
	 * posting data on twitter
	 *****************************
	 */
	private class GetPostinTwtTask extends AsyncTask<String, Void, Boolean> {

		JSONObject statusobj;
		String success=null;

		@Override

		protected void onPreExecute() {
		}	

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();

				// Sends only the user and badge ids; the Twitter credentials travel only through
				// GetTWUpdateTask, which runs before this task.
				keys.add("LanvovoId");
				values.add(params[1]);

				keys.add("BadgeId");
				values.add(params[2]);

				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());

				String res=pdata.postData(params[0]);

				if(res==null)
					return false;

				statusobj=new JSONObject(res).getJSONObject("response").getJSONObject("status");

				if(statusobj.getString("success").equals("Y"))
					success=statusobj.getString("success");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(result)
			{
				// "Y" lights the button and shows the success toast; any other status resets the
				// icon.
				if(success!=null&&success.equals("Y"))
				{
					findViewById(R.id.share_via_twitter).setBackgroundResource(R.drawable.twitter_active);	
					Toast.makeText(getApplicationContext(), R.string.postsuccesstwt, Toast.LENGTH_SHORT).show();
				}
				else
				{
					findViewById(R.id.share_via_twitter).setBackgroundResource(R.drawable.twitter_normal);
				}
			}
		}

	}

	/*
	 **************************
	 * send twitter account details to the server,
	 * then post the badge on twitter
	 **************************
	 */
	private class GetTWUpdateTask extends AsyncTask<String, Void, Boolean> {

		JSONObject root_obj;
		JSONObject obj,item_obj,friends_obj;
		JSONArray item_array;
		ArrayList<HashMap<String,String>> firiendList=new ArrayList<HashMap<String,String>>();

		@Override

		protected void onPreExecute() {
			if(pd!=null){
				pd.dismiss();
			}
			pd=null;
			pd = new ProgressDialog(DisplayBadgeDetails.this);
			pd.show();

		}	

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				ArrayList<String> keys=new ArrayList<String>();
				ArrayList<String> values=new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);

				keys.add("LanvovoId");
				values.add(params[2]);

				keys.add("TwAuthToken");
				values.add(params[3]);

				keys.add("TwAuthSecret");
				values.add(params[4]);

				keys.add("TwUserName");
				values.add(params[5]);

				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());

				String res=pdata.postData(params[0]);

				if(res==null)
					return false;

				root_obj  = new JSONObject(res).getJSONObject("response");

				// Any status other than "y" in any case stops the chain here, so no tweet is
				// posted.
				if(!root_obj.getJSONObject("status").getString("success").toString().equalsIgnoreCase("y")) 
				{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if(pd!=null){
				pd.dismiss();
			}
			if(res)
			{
				String s="http://api.example/service/api/v2.5/users/badge_twitter_post.php?BadgeId=1&LanvovoId="+setting.getString("clingleid", "-1");
				// Starts the tweet only after the server has accepted the account.
				GetPostinTwtTask=new GetPostinTwtTask().execute("http://api.example/service/api/v2.5/users/badge_twitter_post.php",lanvovoId,badgeId);
				TwitterFlag="Y";
				First_timetw=1;
			}

		}	

	} 

	/**
	 * Forwards the outcome of the Facebook login dialog to SessionEvents; success reaches
	 * SampleAuthListener.onAuthSucceed, and a cancel is reported as a login error.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();

		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}


	} 
	/*Saves the facebook session after login and posts the badge on facebook*/
	public class SampleAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			// Saving lets SessionStore.restore in a later onCreate find this session again.
			SessionStore.save(mFacebook, DisplayBadgeDetails.this);

			if (mFacebook.isSessionValid()) {

				//facebook icon to light up
				findViewById(R.id.share_via_facebook).setBackgroundResource(R.drawable.fb_active);

				try {

					// request("me") returns the user's profile as JSON; its "id" becomes the SNId
					// sent to the server.
					String id = new JSONObject(mFacebook.request("me")).getString("id");

					FaceBookFlag="Y";

					SharedPreferences.Editor edit=setting.edit();
					edit.putString("clinglefbid", id);

					edit.putString("clingletoken",mFacebook.getAccessToken());

					edit.commit();

					String s="http://api.example/service/api/v2.5/users/badge_fb_post.php?LanvovoId="+lanvovoId+"&BadgeId="+badgeId+"&SNId="+setting.getString("clinglefbid","-1")+"&SNAccessToken="+setting.getString("clingletoken","-1");

					// The badge post and the account update start together and run independently;
					// only the update shows the shared progress dialog.
					GetPostFbTask=new GetPostinFBTask().execute("http://api.example/service/api/v2.5/users/badge_fb_post.php",lanvovoId,badgeId,setting.getString("clinglefbid", "-1"),setting.getString("clingletoken", "-1"));

					UpdatefbTask=new GetFBUpdateTask().execute("http://api.example/service/api/v2.5/users/FbAccountCheck.php",getDeviceId_2(),lanvovoId,setting.getString("clinglefbid", "-1"),setting.getString("clingletoken", "-1"));

				}catch(Exception ex)
				{
					// Any failure here reverts the flag and the icon to the not-shared state.
					ex.printStackTrace();
					FaceBookFlag="N";
					findViewById(R.id.share_via_facebook).setBackgroundResource(R.drawable.fb_normal);
				}


			}
		}

		/**
		 * Failed logins change nothing; the icon stays as the click handler set it.
		 */
		public void onAuthFail(String error) {

		}

	}

	//Face Book Implementation ends here


}
