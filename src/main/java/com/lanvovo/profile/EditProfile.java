/*
 * Shows the signed-in user's names and picture from the twitprefss preferences at once, then
 * replaces them with a fresh getMyProfile.php answer from a ProfileTask. Tapping the picture opens
 * the image picker; the returned Uri is read and posted raw by UploadPhotoTask, and the URL it
 * gets back becomes the photo field through showPhoto. Save posts the form with that photo URL in
 * a second ProfileTask, writes the returned names and picture back to the preferences and
 * finishes. All tasks share one progress dialog field, and the logged-out broadcast finishes the
 * screen.
 */
package com.lanvovo.profile;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.images.ImageLoader;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the own first and last name, gender, bio and picture. A picked picture is uploaded at once
 * (users/uploadProfilePhoto.php); Save sends the form with the picture's URL (users/editProfile.php).
 */
public class EditProfile extends Activity
{
	/**
	 * Base of every endpoint here; the script name is appended, e.g. API + "editProfile.php".
	 */
	private static final String API = "https://api.example/app/api/v2.5/users/";

	private ProgressDialog pd;
	SharedPreferences settings;
	EditText firstname, lastname, bio;
	RadioButton boy, girl;
	ImageView profilephoto;
	ImageLoader imageLoader;
	/**
	 * The URL sent as ProfilePicture on save; only showPhoto sets it, and only to a value starting
	 * with "http", so it stays "" until a stored, loaded or uploaded picture URL is shown.
	 */
	String photo = "";

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_my_profile);
		// Registered before the offline return, so the unconditional unregister in onDestroy
		// always has a match.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		imageLoader = new ImageLoader(this);
		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		bio = (EditText) findViewById(R.id.bio);
		boy = (RadioButton) findViewById(R.id.boy);
		girl = (RadioButton) findViewById(R.id.girl);
		profilephoto = (ImageView) findViewById(R.id.profilephoto);

		// Stored values show before the load answer arrives; bio and gender stay empty until then.
		firstname.setText(settings.getString("clinglefirstname", ""));
		lastname.setText(settings.getString("clinglelastname", ""));
		showPhoto(settings.getString("clingleuserphoto", ""));

		profilephoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// Request code 2 is the one onActivityResult answers to.
				startActivityForResult(photoPickerIntent, 2);
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the names are required; bio, gender and picture may be empty.
				if (firstname.getText().toString().trim().equals(""))
					Toast.makeText(EditProfile.this, R.string.emptyfirst, Toast.LENGTH_SHORT).show();
				else if (lastname.getText().toString().trim().equals(""))
					Toast.makeText(EditProfile.this, R.string.emptylast, Toast.LENGTH_SHORT).show();
				else
					new ProfileTask(true).execute(API + "editProfile.php");
			}
		});

		// Started last, after every view and the settings field are set, because its onPreExecute
		// reads both.
		new ProfileTask(false).execute(API + "getMyProfile.php");
	}

	void showPhoto(String url)
	{
		// A null, empty or non-http value leaves both the shown picture and photo as they were.
		if (url != null && url.startsWith("http"))
		{
			photo = url;
			profilephoto.setTag(url);
			imageLoader.DisplayImage(url, this, profilephoto);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no Uri, uploads nothing.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			new UploadPhotoTask().execute(data.getData());
		}
	}

	/**
	 * Reads the telephony device id that every request here sends as DeviceId.
	 */
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/** Loads (getMyProfile.php) or saves (editProfile.php) the profile and shows the answer. */
	private class ProfileTask extends AsyncTask<String, Void, Boolean>
	{
		JSONObject root_obj;
		JSONObject status_obj;
		boolean save;
		/**
		 * The key and value lists stay index-paired: every add puts a key and its value at the
		 * same position.
		 */
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		ProfileTask(boolean save)
		{
			this.save = save;
		}

		@Override
		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = new ProgressDialog(EditProfile.this);
			pd.setMessage("Loading ...");
			pd.show();
			// Built in onPreExecute because it reads views and preferences on the main thread; a
			// load sends only LanvovoId, which is "-1" when no account is stored.
			keys.add("LanvovoId");
			values.add(settings.getString("clingleid", "-1"));
			// A load stops here; a save adds the form fields, with Gender "male", "female" or ""
			// as in NewAccount.
			if (!save)
				return;
			keys.add("FirstName");
			values.add(firstname.getText().toString().trim());
			keys.add("LastName");
			values.add(lastname.getText().toString().trim());
			keys.add("Gender");
			values.add(boy.isChecked() ? "male" : girl.isChecked() ? "female" : "");
			keys.add("Bio");
			values.add(bio.getText().toString().trim());
			keys.add("ProfilePicture");
			values.add(photo);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// DeviceId goes to index 0 in both lists, so a save posts DeviceId, LanvovoId,
				// FirstName, LastName, Gender, Bio, ProfilePicture in that order, and a load posts
				// DeviceId, LanvovoId.
				keys.add(0, "DeviceId");
				values.add(0, getDeviceId_2());
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
				{
					return false;
				}
				root_obj = new JSONObject(res).getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			try
			{
				// On success a save copies the returned names and picture to the preferences and
				// closes the screen, while a load fills the form from the answer.
				if (status_obj != null && status_obj.getString("success").equalsIgnoreCase("Y"))
				{
					JSONObject user = root_obj.getJSONObject("user");
					if (save)
					{
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("clinglefirstname", user.getString("FirstName"));
						edit.putString("clinglelastname", user.getString("LastName"));
						edit.putString("clingleuserphoto", user.getString("ProfilePicture"));
						edit.commit();
						Toast.makeText(getApplicationContext(), status_obj.getString("message"), Toast.LENGTH_SHORT).show();
						finish();
					}
					else
					{
						firstname.setText(user.getString("FirstName"));
						lastname.setText(user.getString("LastName"));
						bio.setText(user.getString("Bio"));
						// Both buttons are set from one value, so any gender other than male or
						// female, in any case, unchecks both.
						boy.setChecked(user.getString("Gender").equalsIgnoreCase("male"));
						girl.setChecked(user.getString("Gender").equalsIgnoreCase("female"));
						showPhoto(user.getString("ProfilePicture"));
					}
				}
				else if (status_obj != null)
				{
					// A refusal shows the server's message for either task.
					Toast.makeText(getApplicationContext(), status_obj.getString("message"), Toast.LENGTH_SHORT).show();
				}
				else if (save)
				{
					// Without a parsed status only a save reports it; a failed load leaves the
					// stored values on screen.
					Toast.makeText(getApplicationContext(), "Profile not saved, Try Later", Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the picked picture's bytes as the request body; the file extension, CId and Ut go in
	 * the query. The answer's response.photo is the picture's URL.
	 */
	private class UploadPhotoTask extends AsyncTask<Uri, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = new ProgressDialog(EditProfile.this);
			pd.setMessage("Uploading...");
			// Not cancelable, so the dialog cannot be dismissed with back while the bytes are
			// posted.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Uri... params)
		{
			try
			{
				String type = getContentResolver().getType(params[0]);
				// The subtype of an image MIME type becomes Ext, e.g. "image/png" gives "png"; a
				// missing or non-image type gives "jpg".
				String ext = type != null && type.startsWith("image/") ? type.substring(6) : "jpg";
				InputStream in = getContentResolver().openInputStream(params[0]);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Reads the whole picture into memory, 8192 bytes at a time, before anything is
				// posted.
				while ((n = in.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
				in.close();

				// Each query value is URL-encoded; a missing stored id or token is sent as "-1".
				String url = API + "uploadProfilePhoto.php?Ext=" + URLEncoder.encode(ext, "UTF-8")
						+ "&CId=" + URLEncoder.encode(settings.getString("clingleid", "-1"), "UTF-8")
						+ "&Ut=" + URLEncoder.encode(settings.getString("clingleaccesstoken", "-1"), "UTF-8")
						+ "&Format=json";
				HttpPost post = new HttpPost(url);
				post.setHeader("Developer-Key", "YOUR_DEVELOPER_KEY");
				ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
				// The body type is the resolver's MIME type, or image/jpeg when it gave none.
				entity.setContentType(type != null ? type : "image/jpeg");
				post.setEntity(entity);
				HttpResponse response = new DefaultHttpClient().execute(post);
				// Any status of 300 or above, or an answer without a body, counts as a failed
				// upload.
				if (response.getStatusLine().getStatusCode() >= 300 || response.getEntity() == null)
				{
					return null;
				}
				JSONObject root_obj = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("response");
				if (!root_obj.getJSONObject("status").getString("success").equalsIgnoreCase("Y"))
				{
					return null;
				}
				// Only the URL is returned; the profile itself changes only when Save posts it.
				return root_obj.getString("photo");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			// null covers every failure above and is shown as one cannotuploadimage toast.
			if (url == null)
			{
				Toast.makeText(getApplicationContext(), R.string.cannotuploadimage, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Shows the uploaded picture and makes it the photo that Save will send.
				showPhoto(url);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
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
		}
		return dialog;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
