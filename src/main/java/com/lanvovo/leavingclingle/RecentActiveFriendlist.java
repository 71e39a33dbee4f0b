/*
 * Lets the sender pick more friends for a cling and sends them to the server in one request.
 * onCreate reads the present receivers and wires the done button. loadList receives the friend
 * rows and installs InviteAdapter, whose add buttons toggle ids in the shared invited list. Done
 * joins invited into a comma-separated string and runs InviteTask, which posts it with the cling's
 * ids from the Intent. On a "Y" success the task returns RESULT_OK and finishes; onDestroy cancels
 * a task that is still running.
 */
package com.lanvovo.leavingclingle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Invites more friends to a cling (from Unlocked_details, sender only; extras clingId, TagId, PlaceId,
 * total_reciver and total_reciverclingId, the present receivers). The same friend list as
 * GiftRecentActiveFriendlist (recently interacted, then all friends), but several friends are ticked and
 * "done" adds them to the cling on the server; then RESULT_OK with the Intent.
 */
public class RecentActiveFriendlist extends GiftRecentActiveFriendlist {
	/**
	 * Ids ticked during this visit, in tick order. The adapter's buttons and the done handler
	 * share it. Each id appears at most once, because a second tap removes it instead of adding it
	 * again.
	 */
	ArrayList<String> invited = new ArrayList<String>();
	/**
	 * Ids that already receive the cling; their rows get no add button. Never null after onCreate.
	 */
	ArrayList<String> receivers;
	AsyncTask<String, Void, Boolean> inviteTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra becomes an empty list, so the contains check in getView never meets
		// null.
		receivers = getIntent().getStringArrayListExtra("total_reciverclingId");
		if (receivers == null)
			receivers = new ArrayList<String>();
		// Made visible here because this screen depends on it to send the invites.
		findViewById(R.id.done).setVisibility(View.VISIBLE);
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked there is nothing to send, so the screen closes without
				// setting a result.
				if (invited.size() == 0) {
					finish();
				} else if (!Utils.isDataConnected(RecentActiveFriendlist.this)) {
					showDialog(0);
				} else {
					// Joins the ids with commas and no trailing separator. For example, invited
					// [12, 40, 7] gives "12,40,7".
					StringBuilder ids = new StringBuilder();
					for (String id : invited)
						ids.append(ids.length() == 0 ? "" : ",").append(id);
					// params[0] is the URL and params[1] the joined ids. The task is kept so
					// onDestroy can cancel it.
					inviteTask = new InviteTask().execute("http://api.example/api/v2.5/clings/addClingReceivers.php", ids.toString());
				}
			}
		});
	}

	@Override
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		// Replaces the row adapter with one that has tick buttons. The invited list belongs to the
		// activity, so ticks survive a reload of the list.
		getListView().setAdapter(new InviteAdapter(elements));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no dialog or finish runs on a destroyed
		// activity; cancel(true) also interrupts the posting thread.
		if (inviteTask != null && inviteTask.getStatus() == AsyncTask.Status.RUNNING)
			inviteTask.cancel(true);
	}

	/**
	 * Called on the worker thread to fill the DeviceId field of the post.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	// The rows of GiftRecentActiveFriendlist; "add" ticks a friend, present receivers and the user have none.
	private class InviteAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;

		InviteAdapter(ArrayList<HashMap<String, String>> mylist) {
			elements = mylist;
			// Sets the inflater and image loader that getView uses; neither is declared in this
			// class.
			mInflater = LayoutInflater.from(RecentActiveFriendlist.this);
			image_loader = new ImageLoader(RecentActiveFriendlist.this);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every piece of view state below is set on every call, not only
			// when the row is first inflated.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.row_for_recentnewfriend, null);
			final HashMap<String, String> row = elements.get(position);
			final String id = row.get("friendclingid");
			TextView head_txt = (TextView) convertView.findViewById(R.id.head_txt);
			ImageView head_strip = (ImageView) convertView.findViewById(R.id.head_strip);
			String type = row.get("type");
			// Only rows that carry a type start a section. The header reads "Recently Interacted"
			// for type "0" and "All Friends" for any other type.
			head_txt.setVisibility(type == null ? View.GONE : View.VISIBLE);
			head_strip.setVisibility(type == null ? View.GONE : View.VISIBLE);
			head_txt.setText("0".equals(type) ? "Recently Interacted" : "All Friends");
			((TextView) convertView.findViewById(R.id.list_name)).setText(row.get("name"));
			ImageView image = (ImageView) convertView.findViewById(R.id.small_image);
			image.setTag(row.get("picture"));
			image_loader.DisplayImage(row.get("picture"), RecentActiveFriendlist.this, image);

			final ImageButton add = (ImageButton) convertView.findViewById(R.id.add);
			// Present receivers and the user's own id (clingleid) get no button, so they can never
			// be invited twice or invite themselves.
			add.setVisibility(receivers.contains(id) || id.equals(clingleid) ? View.GONE : View.VISIBLE);
			// The icon is set from the toggle state each time, since a recycled view may still
			// show another row's icon.
			add.setImageResource(invited.contains(id) ? R.drawable.tick : R.drawable.add);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles membership. remove(Object) matches by equality, so the id leaves the
					// list.
					if (invited.contains(id))
						invited.remove(id);
					else
						invited.add(id);
					// Redraws every row so this button's icon flips between add and tick.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	private class InviteTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Built when the task is created on the UI thread. It is not cancelable, so the user can't
		 * leave it while the post runs.
		 */
		private final ProgressDialog dialog = new ProgressDialog(RecentActiveFriendlist.this);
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
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				values.add(clingleid);
				keys.add("ClingId");
				// Cling, tag and place ids are read from the activity's Intent on the worker
				// thread; a missing extra gives a null value.
				values.add(getIntent().getStringExtra("clingId"));
				keys.add("TagId");
				values.add(getIntent().getStringExtra("TagId"));
				keys.add("PlaceId");
				values.add(getIntent().getStringExtra("PlaceId"));
				keys.add("ReceiverIds");
				// params[1] is the comma-joined id list built by the done handler.
				values.add(params[1]);
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				// A null reply counts as failure, and so does any exception below, such as a reply
				// without response.status.
				if (res == null)
					return false;
				// Only the status object is kept; whether it reports success is judged on the UI
				// thread.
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
			if (!success) {
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			} else if (status_obj.optString("success").equalsIgnoreCase("Y")) {
				// The incoming Intent is returned unchanged as the result data.
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				Toast.makeText(getApplicationContext(), status_obj.optString("message"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
