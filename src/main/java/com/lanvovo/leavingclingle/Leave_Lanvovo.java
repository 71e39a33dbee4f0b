/*
 * Gathers a cling's place, recipient, text, audio and gift from child screens, then posts it.
 * Buttons start pickers with startActivityForResult under PLACE, FRIEND, AUDIO or GIFT.
 * onActivityResult routes each answer to setPlace, setFriend, setAudio or setGift, which store the
 * values in fields and display them. The post button checks place, text and connection;
 * PostClingTask then uploads a local recording if there is one and posts every field. Subclasses
 * override contentView, start and posted.
 */
package com.lanvovo.leavingclingle;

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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.Categorylist;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.audio.Audio_RecordingActivity;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.venu.NearbyVenuList;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The "Clings" tab: reaches the user's clings (ClingsLeft) and the clings nearby (ClingsYetToBeUnlocked),
 * and leaves a new cling: where (a place), for whom (a friend, or all friends), what (text), with an
 * optional audio (a recording or a SoundCloud track) and gift card. A recording is uploaded first and the
 * cling carries its URL. Optional extras Category, Id, Name: the place, already chosen.
 */
public class Leave_Lanvovo extends Activity {
	/**
	 * Request codes by which onActivityResult tells the pickers' answers apart.
	 */
	static final int PLACE = 1, FRIEND = 2, AUDIO = 3, GIFT = 4;
	SharedPreferences settings;
	/**
	 * friendId starts empty and setFriend never leaves it null. Empty means all friends and is
	 * posted as an empty ToLanvovoId.
	 */
	String placeId, placeCategory, friendId = "", friendName;
	/**
	 * A value starting with http is a SoundCloud link, and any other non-null value is a local
	 * recording. Null means no audio.
	 */
	String audioPath;
	/**
	 * Gift fields from GifterThumbnails or the caller's extras. They are null when no gift was
	 * chosen and are posted as they are.
	 */
	String solutionId, giftOrderId, amount, sumbol;
	EditText what;
	AsyncTask<String, Void, Boolean> postTask;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// contentView is called before any findViewById, so a subclass layout must contain every
		// id used in onCreate.
		setContentView(contentView());
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		what = (EditText) findViewById(R.id.what);

		findViewById(R.id.wherebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Leave_Lanvovo.this, NearbyLeaveClingVenuList.class);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivityForResult(i, PLACE);
			}
		});
		findViewById(R.id.locate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Leave_Lanvovo.this, NearbyVenuList.class);
				i.putExtra("fromleaveclingsearchonly", true);
				i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
				startActivityForResult(i, PLACE);
			}
		});
		findViewById(R.id.whobutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Leave_Lanvovo.this, GetFriendlistforCling.class), FRIEND);
			}
		});
		findViewById(R.id.addaudio_or_video).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
		findViewById(R.id.leavegift).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Leave_Lanvovo.this, GifterThumbnails.class);
				// A chosen friend is passed on to the gift screen. With all friends, nothing is
				// passed.
				if (friendId.length() > 0) {
					i.putExtra("clingleid", friendId);
					i.putExtra("name", friendName);
				}
				startActivityForResult(i, GIFT);
			}
		});
		findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = what.getText().toString().trim();
				// Checks run in order (place, text, connection), and only the first problem is
				// reported.
				if (placeId == null || placeId.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.onlyplace, Toast.LENGTH_SHORT).show();
				} else if (text.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.cling_content, Toast.LENGTH_SHORT).show();
				} else if (!Utils.isDataConnected(Leave_Lanvovo.this)) {
					showDialog(0);
				} else {
					// The trimmed text goes as params[1]; the task reads the other fields from
					// this activity.
					postTask = new PostClingTask().execute("http://api.example/app/api/v2.5/clings/leaveCling.php", text);
				}
			}
		});
		// start runs last, after every shared button is wired, so a subclass can fill the form
		// from its extras.
		start();
	}

	int contentView() {
		return R.layout.leavecling;
	}

	/** The place a caller chose (Commmon_clinglepoint, after adding a place), the hub and the bottom bar. */
	void start() {
		// Only the Id extra decides whether a place is set; Category and Name may be null.
		if (getIntent().getStringExtra("Id") != null)
			setPlace(getIntent().getStringExtra("Category"), getIntent().getStringExtra("Id"), getIntent().getStringExtra("Name"));

		findViewById(R.id.myclings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Leave_Lanvovo.this, ClingsLeft.class));
			}
		});
		findViewById(R.id.nearbycling).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Leave_Lanvovo.this, ClingsYetToBeUnlocked.class));
			}
		});

		// Bottom bar
		((Button) findViewById(R.id.bottomclings)).setTextColor(Color.WHITE);
		((Button) findViewById(R.id.bottomclings)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.a_clings), null, null);
		findViewById(R.id.bottomactivity).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tab(new Intent(Leave_Lanvovo.this, ActivityTab.class));
			}
		});
		findViewById(R.id.bottomcheckin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Leave_Lanvovo.this, NearbyVenuList.class);
				i.putExtra("from", "checkin");
				i.putExtra("fromcheckinsearchonly", true);
				tab(i);
			}
		});
		findViewById(R.id.bottomme).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tab(new Intent(Leave_Lanvovo.this, MyProfile.class));
			}
		});
		findViewById(R.id.bottomexplorer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tab(new Intent(Leave_Lanvovo.this, Categorylist.class));
			}
		});
	}

	/**
	 * Adds CLEAR_TOP, passes fromhelper on and finishes this screen, so tabs replace each other
	 * instead of piling up.
	 */
	void tab(Intent i) {
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("fromhelper", getIntent().getBooleanExtra("fromhelper", false));
		startActivity(i);
		finish();
	}

	void setPlace(String category, String id, String name) {
		placeCategory = category;
		placeId = id;
		((TextView) findViewById(R.id.where)).setText(name);
	}

	void setFriend(String id, String name) {
		// A null id becomes empty, which shows All friends whatever name is passed.
		friendId = id == null ? "" : id;
		friendName = name;
		((TextView) findViewById(R.id.who)).setText(friendId.length() == 0 ? "All friends" : name);
	}

	void setGift(Bundle b) {
		solutionId = b.getString("SolutionId");
		giftOrderId = b.getString("GiftOrderID");
		amount = b.getString("Amount");
		sumbol = b.getString("sumbol");
		((ImageView) findViewById(R.id.giftimg)).setImageBitmap((Bitmap) b.getParcelable("BitmapImage"));
		((TextView) findViewById(R.id.amount)).setText((sumbol == null ? "" : sumbol) + (amount == null ? "" : amount));
	}

	/**
	 * A null path clears the audio and its label. Otherwise the label is the title, or Recorded
	 * audio when no title came back.
	 */
	void setAudio(String path, String title) {
		audioPath = path;
		((TextView) findViewById(R.id.audio_name)).setText(path == null ? "" : title != null ? title : "Recorded audio");
	}

	/** After the cling is posted the form is empty again. */
	void posted() {
		// Place and friend stay chosen, so another cling can be left at the same place right away.
		what.setText("");
		setAudio(null, null);
		giftOrderId = null;
		solutionId = null;
		amount = null;
		sumbol = null;
		((ImageView) findViewById(R.id.giftimg)).setImageBitmap(null);
		((TextView) findViewById(R.id.amount)).setText("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or an empty answer leaves the form unchanged.
		if (resultCode != RESULT_OK || data == null)
			return;
		switch (requestCode) {
		case PLACE:
			setPlace(data.getStringExtra("Category"), data.getStringExtra("Id"), data.getStringExtra("Name"));
			break;
		case FRIEND:
			// A friend picker that returns no friendclingid sets all friends.
			setFriend(data.getStringExtra("friendclingid"), data.getStringExtra("name"));
			break;
		case AUDIO:
			setAudio(data.getStringExtra("Audio_filepath"), data.getStringExtra("title"));
			break;
		case GIFT:
			setGift(data.getExtras());
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle(R.string.settitle)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.setmessage)
					.setPositiveButton("OK", null).create();
		case 1:
			return new AlertDialog.Builder(this).setTitle("Add Audio")
					.setItems(new String[] { "Record", "SoundCloud" }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Record opens the recorder and SoundCloud the track picker; both
							// answer under AUDIO.
							startActivityForResult(new Intent(Leave_Lanvovo.this,
									item == 0 ? Audio_RecordingActivity.class : Geturlfromsoundcloud.class), AUDIO);
						}
					}).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		// Only a running post is cancelled, which skips onPostExecute, so no toast or form reset
		// follows after the screen is gone.
		if (postTask != null && postTask.getStatus() == AsyncTask.Status.RUNNING)
			postTask.cancel(true);
	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/** Sends a recorded file's bytes; the answer gives the URL the file is served at, or null. */
	String upload(String path) throws Exception {
		// The user id and access token are URL-encoded into the query, and the body is the raw
		// file sent as audio/3gpp.
		HttpPost post = new HttpPost("http://api.example/app/api/v2.5/clings/uploadClingFile.php?Ext=3gp&CId="
				+ URLEncoder.encode(settings.getString("clingleid", "-1"), "UTF-8") + "&Ut="
				+ URLEncoder.encode(settings.getString("clingleaccesstoken", "-1"), "UTF-8"));
		post.setEntity(new FileEntity(new File(path), "audio/3gpp"));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// A status other than 200, or a success other than Y, gives null, which the post task
		// treats as a failed upload. A malformed answer throws.
		if (response.getStatusLine().getStatusCode() != 200)
			return null;
		JSONObject root = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("response");
		return root.getJSONObject("status").getString("success").equalsIgnoreCase("Y") ? root.getString("ClingFile") : null;
	}

	private class PostClingTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Not cancelable, so the user waits until the upload and post finish.
		 */
		private final ProgressDialog dialog = new ProgressDialog(Leave_Lanvovo.this);
		/**
		 * Set only when a recording could not be uploaded. onPostExecute checks it first, so that
		 * case gets its own message.
		 */
		boolean uploadFailed;
		/**
		 * The answer's status object. It is set only after an answer was parsed, the one case in
		 * which onPostExecute reads it.
		 */
		JSONObject status_obj;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String type = "", file = "";
				// A link is posted unchanged with Type SoundCloud. A local path is uploaded first
				// and posted as Audio with the returned URL. With no audio, Type and ClingFile are
				// both empty.
				if (audioPath != null && audioPath.startsWith("http")) {
					type = "SoundCloud";
					file = audioPath;
				} else if (audioPath != null) {
					type = "Audio";
					// Upload errors are caught here so they set uploadFailed instead of reaching
					// the outer catch, which would report a generic post failure.
					try {
						file = upload(audioPath);
					} catch (Exception e) {
						e.printStackTrace();
						file = null;
					}
					if (file == null) {
						uploadFailed = true;
						return false;
					}
				}
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				values.add(settings.getString("clingleid", "-1"));
				keys.add("PlaceId");
				values.add(placeId);
				keys.add("Category");
				values.add(placeCategory);
				keys.add("ToLanvovoId");
				values.add(friendId);
				keys.add("SecretText");
				values.add(params[1]);
				keys.add("Type");
				values.add(type);
				keys.add("ClingFile");
				values.add(file);
				keys.add("GiftOrderID");
				values.add(giftOrderId);
				keys.add("SolutionId");
				values.add(solutionId);
				keys.add("Amount");
				values.add(amount);
				keys.add("Currency");
				values.add(sumbol);
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				// True here only means an answer was parsed. Whether the server accepted the cling
				// is decided in onPostExecute from status_obj.
				status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing())
				dialog.dismiss();
			if (uploadFailed) {
				Toast.makeText(getApplicationContext(), R.string.cannotuploadaudio, Toast.LENGTH_SHORT).show();
			} else if (!success) {
				Toast.makeText(getApplicationContext(), R.string.postfailed, Toast.LENGTH_SHORT).show();
			} else if (status_obj.optString("success").equalsIgnoreCase("Y")) {
				Toast.makeText(getApplicationContext(), R.string.postsuccess, Toast.LENGTH_SHORT).show();
				posted();
			} else {
				Toast.makeText(getApplicationContext(), status_obj.optString("message"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
