/*
 * Shows the home screen with sign-in, new-account and Facebook buttons, and turns a Facebook login
 * into a prefilled account page. The Facebook button logs out and calls authorize. The result
 * returns through onActivityResult into authorizeCallback and then LoginDialogListener, which on
 * success calls get_profiledetails. That sends an asynchronous "me" request; SampleRequestListener
 * copies the profile into this activity's fields and the application object (cast to MyConstant),
 * and go_accountpage forwards them to NewAccount. Without a data connection only the network
 * alert, dialog 0, appears.
 */
package com.lanvovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.lanvovo.facebook.AsyncFacebookRunner;
import com.lanvovo.facebook.BaseRequestListener;
import com.lanvovo.facebook.DialogError;
import com.lanvovo.facebook.Facebook;
import com.lanvovo.facebook.FacebookError;
import com.lanvovo.facebook.SessionEvents;
import com.lanvovo.facebook.SessionStore;
import com.lanvovo.facebook.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLogin extends Activity
{
	private Handler mHandler;
	Facebook mFacebook;
	AsyncFacebookRunner mAsyncRunner;
	String url;

	EditText userid;
	EditText password;

	// private class variable.
	private ProgressDialog pd;

	String txtuser_id = "";
	String txt_password = "";

	/**
	 * Filled by SampleRequestListener just before go_accountpage reads them.
	 */
	String name,firstname,lastname,email,gender,dob,fb_id,like,token,clingleid,lanvovo_id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		
		// Offline, none of the views, listeners or Facebook objects below are set up; only dialog
		// 0 is shown, and its OK button finishes the activity.
		if (Utils.isDataConnected(this))
		{
			userid = (EditText) this.findViewById(R.id.userid);
			password = (EditText) this.findViewById(R.id.password);
			
			// A freshly constructed DataHolder can already hold a Facebook object, so the stored
			// instance outlives this activity and is reused rather than recreated.
			DataHolder dh = new DataHolder();
			if (dh.getFaceBookObject() == null)
			{
				mFacebook = new Facebook(Utils.FACEBOOK_APP_ID);
				dh.setFaceBookObject(mFacebook);
			}
			else
			{
				mFacebook = dh.getFaceBookObject();
			}

			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			
			findViewById(R.id.signin).setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(NewLogin.this, SignIn.class));
				}
			});
			
			findViewById(R.id.account).setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(NewLogin.this, NewAccount.class));
				}
			});
			
			findViewById(R.id.fbname).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Both branches log out first and then authorize, so each tap starts a new
					// login whatever the session state; logout exceptions are only printed.
					mHandler = new Handler();
					if (mFacebook.isSessionValid())
					{
						try
						{
							mFacebook.logout(getApplicationContext());
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						mFacebook.authorize(NewLogin.this, Utils.FB_Permission, -1, new LoginDialogListener());
					}
					else
					{
						try
						{
							mFacebook.logout(getApplicationContext());
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						mFacebook.authorize(NewLogin.this, Utils.FB_Permission, -1, new LoginDialogListener());
					}

				}
			});
			
			
		}
		else
		{
			showDialog(0);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// An intent started with the boolean extra finishThis set to true makes the activity close
		// on every resume.
		boolean b = getIntent().getBooleanExtra("finishThis", false);
		if (b)
		{
			finish();
		}
	}

	/**
	 * Alert for network problem
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Sends the profile fields, plus the token and Facebook id stored in the application object,
	 * to NewAccount, then finishes so Back does not return here.
	 */
	public void go_accountpage()
	{
		Intent i = new Intent(NewLogin.this, NewAccount.class);
		i.putExtra("firstname", firstname);
		i.putExtra("lastname", lastname);
		i.putExtra("email", email);
		i.putExtra("dob", dob);
		i.putExtra("gender", gender);

		i.putExtra("token", ((MyConstant) getApplicationContext()).getToken());
		i.putExtra("fb_id", ((MyConstant) getApplicationContext()).getFaceBookId());
		startActivity(i);
		finish();
	}

	public void get_profiledetails()
	{
		// Without a valid session no request is made and the login flow simply stops here.
		if (mFacebook.isSessionValid())
		{
			mAsyncRunner.request("me", new SampleRequestListener());
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Hands every activity result to the Facebook object, which is where a login started by
		// authorize completes.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Receives the outcome of authorize: success fires the session events and fetches the profile,
	 * while errors and cancel only report a login error and leave the user on this screen.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener
	{
		public void onComplete(Bundle values)
		{

			SessionEvents.onLogoutBegin();
			SessionEvents.onLoginSuccess();
			get_profiledetails();
		}

		public void onFacebookError(FacebookError error)
		{
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error)
		{
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel()
		{
			SessionEvents.onLoginError("Action Canceled");
		}
	}
	// my profile listener
	public class SampleRequestListener extends BaseRequestListener
	{
		public void onComplete(final String response, final Object state)
		{
			// runOnUiThread moves parsing and navigation onto the UI thread, whichever thread
			// delivers the response.
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						JSONObject jsonn = Util.parseJson(response);
						// getString throws JSONException for any missing key, such as a profile
						// without birthday; both caught exceptions are ignored, so the user then
						// stays here with no message.
						final String name = jsonn.getString("name");

						fb_id = jsonn.getString("id");
						firstname = jsonn.getString("first_name");
						lastname = jsonn.getString("last_name");
						email = jsonn.getString("email");
						dob = jsonn.getString("birthday");
						gender = jsonn.getString("gender");

						((MyConstant) getApplicationContext()).setFaceBookId(fb_id);

						((MyConstant) getApplicationContext()).setToken(mFacebook.getAccessToken());
						((MyConstant) getApplicationContext()).setFaceBookProfileName(name);
						go_accountpage();
					}
					catch (JSONException e)
					{
					}
					catch (FacebookError e)
					{
					}
					
				}
			});
		}
	}

	public class SampleAuthListener implements SessionEvents.AuthListener
	{
		public void onAuthSucceed()
		{
		}

		public void onAuthFail(String error)
		{
		}
	}

	public class SampleLogoutListener implements SessionEvents.LogoutListener
	{
		public void onLogoutBegin()
		{

		}

		public void onLogoutFinish()
		{
			// Clears the stored session and marks Facebook as logged out in the application
			// object.
			SessionStore.clear(NewLogin.this);
			((MyConstant) getApplicationContext()).setIsFaceBookLogged(false);
		}
	}

}
