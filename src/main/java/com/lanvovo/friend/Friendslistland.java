/*
 * Shows the friend-finding screen and routes each button to a way of finding friends: Facebook,
 * Twitter, in-app search or the address book. For Facebook, CheckFBIdTask asks the server whether
 * this device and stored id already have a linked account. If one exists, the returned id and
 * token are saved and Friendlist opens. Otherwise Facebook login runs, and LoginDialogListener
 * leads through get_profiledetails and SampleRequestListener to callback. For Twitter, stored
 * credentials open GetFriendfrom_twitter directly; without them, TwitterSignIn returns with code
 * 20 and TwitterConnectTask fetches and stores a token first. Both flows share the "twitprefss"
 * preferences.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.lanvovo.MyConstant;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.facebook.AsyncFacebookRunner;
import com.lanvovo.facebook.BaseRequestListener;
import com.lanvovo.facebook.DialogError;
import com.lanvovo.facebook.Facebook;
import com.lanvovo.facebook.FacebookError;
import com.lanvovo.facebook.SessionEvents;
import com.lanvovo.facebook.Util;
import com.lanvovo.twitter.GetFriendfrom_twitter;
import com.lanvovo.twitter.TwitterSignIn;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Friendslistland extends Activity
{
	/**
	 * Holds the most recently started server check; each tap on either Facebook button replaces it
	 * with a new task.
	 */
	AsyncTask<String, Void, Boolean> checkfbTask;
	AsyncFacebookRunner mAsyncRunner;
	SharedPreferences pref;
	Facebook mFacebook;
	/**
	 * Written by CheckFBIdTask on its background thread or by SampleRequestListener on the UI
	 * thread, then read back when the values are saved to preferences.
	 */
	String fb_id;
	String fb_token;
	/**
	 * Shared by every CheckFBIdTask run, so a new run first dismisses the previous dialog instead
	 * of stacking another one.
	 */
	private ProgressDialog pd;
	boolean isFromHelper;
	
	/**
	 * Read only once here; the Twitter click handlers re-read the preference so they see a token
	 * stored after sign-in.
	 */
	private boolean isConnected;
	private Twitter twitter = null;
	private RequestToken requestToken = null;
	/**
	 * Closes this screen when the app broadcasts a logout; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invite_friends);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		// This one preferences file holds the Twitter token, secret and screen name and the
		// Facebook id and token; a missing flag counts as not connected.
		pref = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		isConnected = pref.getBoolean("lanvovoTwitterFlag", false);
		
		//check coming from pHelp screen
		isFromHelper = getIntent().getBooleanExtra("fromhelper", false);
		// Shows the helper message built under id 1 in onCreateDialog.
		if(isFromHelper) {
			showDialog(1);
		}
		mFacebook = new Facebook(Utils.FACEBOOK_APP_ID);
		// The runner wraps mFacebook, so its requests use the session that authorize creates.
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);	
		
		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// From the helper flow, returns to an existing ActivityTab (clear-top) with the
				// helper flag set before closing; otherwise it just closes.
				if(isFromHelper) {
					Intent i = new Intent(Friendslistland.this, ActivityTab.class);
					i.putExtra("fromhelper", true);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
				finish();
			}
		});
		
		findViewById(R.id.facebookfriends).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Parameters are read by position in doInBackground: URL, device id, then the
				// stored id, which is "-1" when none has been saved.
				checkfbTask = new CheckFBIdTask().execute("http://social.example/api/v2.5/users/FbAccountCheck_android.php", getDeviceId_2(),pref.getString("clingleid","-1"));
			}
		});
		
		findViewById(R.id.fbicon).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				checkfbTask = new CheckFBIdTask().execute("http://social.example/api/v2.5/users/FbAccountCheck_android.php", getDeviceId_2(),pref.getString("clingleid","-1"));
			}
		});

		findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Reads the flag at tap time, because connectTwitter may have set it after this
				// screen was created.
				boolean isConnected = pref.getBoolean("lanvovoTwitterFlag", false);
				if(isConnected) {
					//show twitter tab with friends list
					Intent i = new Intent(Friendslistland.this, GetFriendfrom_twitter.class);
					// Missing values are passed on as "-1".
					i.putExtra("TwAuthToken", pref.getString("clingletwittertoken","-1"));
					i.putExtra("TwAuthSecret", pref.getString("clingletwittersecret","-1"));
					i.putExtra("TwUserName", pref.getString("clingletwitterusername","-1"));
					startActivity(i);
				} else {
					//show twitter signin page
					Intent i = new Intent(Friendslistland.this, TwitterSignIn.class);
					// Request code 20 is the one onActivityResult answers by starting
					// TwitterConnectTask.
					startActivityForResult(i, 20);
				}
			}
		});
		
		findViewById(R.id.twitterfriends).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				boolean isConnected = pref.getBoolean("lanvovoTwitterFlag", false);
				if(isConnected) {
					//show twitter tab with friends list
					Intent i = new Intent(Friendslistland.this, GetFriendfrom_twitter.class);
					i.putExtra("TwAuthToken", pref.getString("clingletwittertoken","-1"));
					i.putExtra("TwAuthSecret", pref.getString("clingletwittersecret","-1"));
					i.putExtra("TwUserName", pref.getString("clingletwitterusername","-1"));
					startActivity(i);
				} else {
					//show twitter signin page
					Intent i = new Intent(Friendslistland.this, TwitterSignIn.class);
					startActivityForResult(i, 20);
				}
			}
		});
		
		findViewById(R.id.find_friendfriends).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent i = new Intent(Friendslistland.this,SearchFriend.class);
				// Token and ids come from the application object, not from this screen's
				// preferences.
				i.putExtra("token",((MyConstant)getApplicationContext()).getToken());
				i.putExtra("fb_id",((MyConstant)getApplicationContext()).getFaceBookId());
				i.putExtra("clingleid",((MyConstant)getApplicationContext()).getLanvovo_Id());
				startActivity(i);
			}
		});

		findViewById(R.id.find_friend).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent i = new Intent(Friendslistland.this,SearchFriend.class);
				i.putExtra("token",((MyConstant)getApplicationContext()).getToken());
				i.putExtra("fb_id",((MyConstant)getApplicationContext()).getFaceBookId());
				i.putExtra("clingleid",((MyConstant)getApplicationContext()).getLanvovo_Id());
				startActivity(i);
			}
		});
		
		// Same as the find-friend buttons, but opens the contacts-based screen.
		findViewById(R.id.address_bookfriends).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent i = new Intent(Friendslistland.this,ContactsFriends.class);
				i.putExtra("token",((MyConstant)getApplicationContext()).getToken());
				i.putExtra("fb_id",((MyConstant)getApplicationContext()).getFaceBookId());
				i.putExtra("clingleid",((MyConstant)getApplicationContext()).getLanvovo_Id());
				startActivity(i);
			}
		});
		
		findViewById(R.id.address_book).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent i = new Intent(Friendslistland.this,ContactsFriends.class);
				i.putExtra("token",((MyConstant)getApplicationContext()).getToken());
				i.putExtra("fb_id",((MyConstant)getApplicationContext()).getFaceBookId());
				i.putExtra("clingleid",((MyConstant)getApplicationContext()).getLanvovo_Id());
				startActivity(i);
			}
		});
	}
	
	/**
	 * Does nothing without a valid session; the "me" profile response is handled by
	 * SampleRequestListener, which saves the id and moves on.
	 */
	public void get_profiledetails() {
		if (mFacebook.isSessionValid()) {
			mAsyncRunner.request("me", new SampleRequestListener());
		}
	}
	
	/**
	 * Final step of the Facebook login path, after the profile id and token are stored.
	 */
	public void callback() {
		startActivity(new Intent(Friendslistland.this, Friendlist.class));	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed sign-in returns another result code and is ignored, so nothing is
		// connected.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case 20:
				if (resultCode == RESULT_OK) {
					connectTwitter = new TwitterConnectTask().execute();
				}
				break;
			}
		}
	}
	
	AsyncTask<Void, Void, Boolean> connectTwitter;
	/**
	 * Runs on a background thread through TwitterConnectTask. The consumer key and secret are set
	 * as system properties before TwitterFactory builds an instance, so that instance picks them
	 * up. The username and password stored in preferences (default "1") are exchanged for an
	 * access token. On success the token, secret, screen name and connected flag are committed
	 * synchronously, so onPostExecute can read them back. A TwitterException returns false and
	 * stores nothing.
	 */
	private boolean connectTwitter() {
		System.setProperty("twitter4j.oauth.consumerKey", Utils.CONSUMER_KEY);
		System.setProperty("twitter4j.oauth.consumerSecret", Utils.CONSUMER_SECRET);
		String username=pref.getString("gowalausername", "1");
		String pass=pref.getString("gowalapassword", "1");
		try {
			Twitter twitter = new TwitterFactory().getInstance();
			AccessToken accessToken = twitter.getOAuthAccessToken(username,pass);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("clingletwittertoken", accessToken.getToken());
			edit.putString("clingletwittersecret", accessToken.getTokenSecret());
			edit.putString("clingletwitterusername", accessToken.getScreenName());
			edit.putBoolean("lanvovoTwitterFlag", true);
			edit.commit();
			return true;

		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Supplies the telephony device id that is sent as DeviceId in the account check.
	 */
	private String getDeviceId_2() {
	
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling a running connect stops its onPostExecute from opening the friend list after
		// this screen is gone.
		if(connectTwitter != null && connectTwitter.getStatus() == AsyncTask.Status.RUNNING) {
			connectTwitter.cancel(true);
		}
		
		// Pairs with the registration in onCreate; the field is set at construction, so it is not
		// null here.
		if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
		}
		
		System.gc();
	}
	
	/**
	 * Id 0 is a no-connection alert whose OK also closes the screen; id 1 is the helper message
	 * with an OK that does nothing; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("No Connection");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Please be sure your device is connected to the Internet, then try again");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}

			});

			dialog = builder.create();
			break;
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.helper_screen_msg);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}

			});

			dialog = builder.create();
			break;
			
		}
		return dialog;
	}
	
	/**
	 * Successful login goes on to load the profile; errors and cancel are reported to
	 * SessionEvents, and nothing is stored.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			get_profiledetails();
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
	
	public class SampleRequestListener extends BaseRequestListener {
		/**
		 * Called off the UI thread, so parsing, saving and navigation are posted to the UI thread.
		 * A parse or Facebook error stores nothing and opens no screen.
		 */
		public void onComplete(final String response, final Object state) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject json = Util.parseJson(response);
						json.getString("name");
						fb_id = json.getString("id");
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("clinglefbid", fb_id);
						edit.putString("clingletoken", mFacebook.getAccessToken());
						edit.commit();
						callback();
					}
					catch (JSONException e) {
					}
					catch (FacebookError e) {
					}
				}
			});
		}
	}

	/**
	 * Checks with the server whether this device already has a linked Facebook account. It then
	 * either reuses those credentials or falls back to interactive login.
	 */
	private class CheckFBIdTask extends AsyncTask<String, Void, Boolean>{
	
            JSONObject root_obj,friends_obj,obj;
			JSONArray item_array;
			JSONObject item_obj;
			ArrayList<HashMap<String,String>> firiendList = new ArrayList<HashMap<String,String>>();
			
                protected void onPreExecute(){
                	
					if (pd != null)
						pd.dismiss();
					pd = null;
					pd = new ProgressDialog(Friendslistland.this);
					pd.setMessage("Loading ...");
					pd.show();
                }
                
                /**
                 * Posts DeviceId and LanvovoId and expects a JSON object whose "response" member
                 * holds success, SNId and SNAccessToken. Example: success "Y" with SNId "123"
                 * returns true, while success "y" with SNId "" returns false. A null reply or any
                 * exception, such as a network failure or missing key, also returns false, which
                 * leads to Facebook login.
                 */
                protected Boolean doInBackground(String...param){
                	
                			try{
                			
                				ArrayList<String>keys=new ArrayList<String>();
                				ArrayList<String>values=new ArrayList<String>();
                				
                				keys.add("DeviceId");
                				values.add(param[1]);
                				
                				keys.add("LanvovoId");
                				values.add(param[2]);
                				
                				PostDataHelper pdata=new PostDataHelper(keys,values,getApplicationContext());
                				String res=pdata.postData(param[0]);
        						
                				if(res==null){
        							return false;
        						}else{
        							root_obj=new JSONObject(res);
        							root_obj=root_obj.getJSONObject("response");
        							
        							if(root_obj.getString("success").toString().equalsIgnoreCase("y") && root_obj.getString("SNId").length()!=0){
        								fb_id=root_obj.getString("SNId");
        								fb_token=root_obj.getString("SNAccessToken");
        								return true;
        							}else{
        								return false;
        							}
        						}
        						
                			}catch (Exception e) {
        						e.printStackTrace();
        						return false;
        					}
                }
    
                
    			protected void onPostExecute(Boolean res){
    				
    				if (pd != null)
						pd.dismiss();
    				
    				// True means the server's id and token are saved before Friendlist opens, so
    				// that screen can read them from preferences.
    				if (res) {
    					SharedPreferences.Editor edit=pref.edit();
    					edit.putString("clinglefbid", fb_id);
    					edit.putString("clingletoken", fb_token);
    					edit.commit();
    					
    					startActivity(new Intent(Friendslistland.this, Friendlist.class));
    		
    				}else{
    					
    						// No linked account, so Facebook login starts; on completion
    						// LoginDialogListener continues the chain.
    						mFacebook.authorize(Friendslistland.this, Utils.FB_Permission, -1,new LoginDialogListener());
    				}
    			}
            }
	
	/** Twitter connect task */
	 private class ConnectTask extends AsyncTask<Void, Void, Void> {
	  private ProgressDialog progressDialog;
	  
	  @Override
	        protected  void onPreExecute() {
	   super.onPreExecute();
	   progressDialog = new ProgressDialog(Friendslistland.this);

	   progressDialog.setMessage("doing...");
	            // Cancelling the dialog cancels the task without interrupting it, so
	            // connectTwitter may still finish and store a token.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog){
	     ConnectTask.this.cancel(false);
	        	   }
	            });
	            progressDialog.show();
	    }
	  
	        /**
	         * The result of connectTwitter is discarded, so this task shows no success or failure
	         * message.
	         */
	        protected Void doInBackground(Void... v) {
	         connectTwitter();
	   return null;
	        }
	        
	        protected void onProgressUpdate(Void... v) {
	        }
	        
	        protected void onPostExecute(Void v) {
	         progressDialog.dismiss();
	        }
	 }
	 
	 /**
	  * Same connect as connectTwitter, but uses the outcome: it opens the Twitter friend list or
	  * shows an error toast.
	  */
	 private class TwitterConnectTask extends AsyncTask<Void, Void, Boolean> {

			protected void onPreExecute() {
				dialog = null;
				dialog = new ProgressDialog(Friendslistland.this);
				dialog.setMessage("Connecting ...");
				dialog.show();
			}

			protected Boolean doInBackground(Void... params) {
				return connectTwitter();
			}

			protected void onPostExecute(Boolean res) {
				if (dialog != null)
					dialog.dismiss();
				// Reads back the values connectTwitter just committed, so the friend list gets the
				// fresh token.
				if (res) {
					// show twitter tab with friends list
					Intent i = new Intent(Friendslistland.this, GetFriendfrom_twitter.class);
					i.putExtra("TwAuthToken",
							pref.getString("clingletwittertoken", "-1"));
					i.putExtra("TwAuthSecret",
							pref.getString("clingletwittersecret", "-1"));
					i.putExtra("TwUserName",
							pref.getString("clingletwitterusername", "-1"));
					startActivity(i);
				}else{
					Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_SHORT).show();
				}
			}
		}
	 
	 /**
	  * Progress dialog used only by TwitterConnectTask, kept apart from pd, which CheckFBIdTask
	  * uses.
	  */
	 ProgressDialog dialog;
}
