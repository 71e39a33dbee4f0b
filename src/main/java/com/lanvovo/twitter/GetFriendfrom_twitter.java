/*
 * Lists the user's Twitter friends and marks those who use Lanvovo. start checks the connection
 * and runs TwitterFriendsTask. The task pages through the friends list on Twitter, posts their
 * screen names to the server, and merges the server's matches into each friend's map. showPeople
 * then draws the list. The progress dialog pd, the prefs and the parsing and drawing methods are
 * inherited from Friendlist.
 */
package com.lanvovo.twitter;

import android.os.AsyncTask;
import android.app.ProgressDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.Friendlist;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/*
 * The user's Twitter friends (extras TwAuthToken, TwAuthSecret, TwUserName), showing which of them use
 * Lanvovo, each of those with a button to add them as a friend.
 */
public class GetFriendfrom_twitter extends Friendlist
{
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	AsyncTask<String, Void, Boolean> twitterTask;

	@Override
	protected void start()
	{
		setContentView(R.layout.twitter_land);
		((TextView) findViewById(R.id.listheader)).setText("Twitter friends");
		if (Utils.isDataConnected(this)) {
			twitterTask = new TwitterFriendsTask().execute(getIntent().getStringExtra("TwAuthToken"),
					getIntent().getStringExtra("TwAuthSecret"), getIntent().getStringExtra("TwUserName"));
		} else {
			// Without a connection nothing is loaded, and dialog 0 is shown instead.
			showDialog(0);
		}
	}

	private class TwitterFriendsTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Filled on the worker thread and read only in onPostExecute, after doInBackground has
		 * ended.
		 */
		ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute()
		{
			// Dismisses a dialog left from an earlier load before replacing it.
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(GetFriendfrom_twitter.this);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try {
				// the people the user follows on Twitter
				System.setProperty("twitter4j.oauth.consumerKey", Utils.CONSUMER_KEY);
				System.setProperty("twitter4j.oauth.consumerSecret", Utils.CONSUMER_SECRET);
				Twitter twitter = new TwitterFactory().getInstance(new AccessToken(params[0], params[1]));
				StringBuilder names = new StringBuilder();
				// A cursor of -1 asks Twitter for the first page. Each page's next cursor feeds
				// the next call until hasNext is false.
				long cursor = -1;
				PagableResponseList<User> page;
				do {
					page = twitter.getFriendsList(params[2], cursor);
					for (User user : page) {
						HashMap<String, String> map = new HashMap<String, String>();
						// A friend without a display name is listed by screen name.
						map.put("name", user.getName() != null ? user.getName() : user.getScreenName());
						map.put("twitter", user.getScreenName());
						map.put("picture", user.getProfileImageURL());
						friends.add(map);
						// Screen names are joined with commas; for example, names a and b give
						// "a,b".
						if (names.length() > 0)
							names.append(",");
						names.append(user.getScreenName());
					}
					cursor = page.getNextCursor();
				} while (page.hasNext());

				// which of them use Lanvovo
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				keys.add("LanvovoId");
				values.add(pref.getString("clingleid", "-1"));
				keys.add("TwUserName");
				values.add(params[2]);
				keys.add("TwFriends");
				values.add(names.toString());
				String res = new PostDataHelper(keys, values, getApplicationContext())
						.postData("http://api.example/app/api/v2.5/users/getTwitterFriends.php");
				// A null answer counts as a failure and shows the error toast.
				if (res == null)
					return false;
				// Server matches are joined to friends by screen name, ignoring case. Friends the
				// server did not return get no "id" or "FriendStatus". The server's picture is
				// used only where Twitter gave none.
				for (HashMap<String, String> person : parsePeople(res)) {
					for (HashMap<String, String> friend : friends) {
						if (friend.get("twitter").equalsIgnoreCase(person.get("twitter"))) {
							friend.put("id", person.get("id"));
							friend.put("FriendStatus", person.get("FriendStatus"));
							if (friend.get("picture") == null || friend.get("picture").length() == 0)
								friend.put("picture", person.get("picture"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			if (pd != null)
				pd.dismiss();
			if (res)
				showPeople(friends);
			else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (twitterTask != null && twitterTask.getStatus() == AsyncTask.Status.RUNNING)
			twitterTask.cancel(true);
	}
}
