/*
 * Hosts the four-tab friends screen, restoring the last chosen tab from shared preferences and
 * saving each new choice back so the next launch reopens it. Header buttons open other screens,
 * reset and hide the unread-notification badge, or start a background task that posts the device
 * id and stored user id to a server and shows the friends' last check-ins. The preferences read in
 * onCreate are used by every handler here, so settings must be set before any listener or onResume
 * runs. A notification receiver lives only between onResume and onPause and redraws the badge
 * through mnHandler, while a logout broadcast closes the screen at any time until onDestroy.
 */
package com.lanvovo.friend;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.profile.Notifications;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTab extends TabActivity
{
    TabHost tabHost;
    TabHost.TabSpec firstTabSpec;
    TabHost.TabSpec secondTabSpec;
    TabHost.TabSpec thirdTabSpec;
    TabHost.TabSpec fourthTabSpec;
    ImageView im1;
    ImageView im2;
    ImageView im3;
    ImageView im4;
    SharedPreferences settings;
    SharedPreferences.Editor edit;
    /**
     * Message code posted by NotificationReceiver and matched in mnHandler; both sides must use
     * this same value.
     */
    public static final int SWITCH_TAB = 2545;
    /**
     * Replaced with a fresh instance on every onResume, and each registration is undone by the
     * next onPause using that instance.
     */
    protected static NotificationReceiver receiver;
    /**
     * Tag of the tab last chosen; the default "-1" matches no tag, so the TabHost keeps the first
     * tab added as current.
     */
    String tab_Name;
    /**
     * User id from preferences, sent as the second POST field of the last check-in request.
     */
    String clingleid;
    private ProgressDialog pd;
    /**
     * Filled by the task's background thread and read in its onPostExecute; cleared in
     * onPreExecute so each request starts from an empty list.
     */
    ArrayList<HashMap<String, String>> firiendNearByList = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the most recently started task; another click starts a new task without waiting for
     * this one.
     */
    AsyncTask<String, Void, Boolean> getlastcheckinfriends;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_top_new_tab);
        // Registered before the isLogOut check, so a logout broadcast can close the screen at any
        // time until onDestroy unregisters it.
        this.registerReceiver(mLoggedOutReceiver, new IntentFilter(
                "com.lanvovo.ACTION_LOGGED_OUT"));

        settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
        // finish() only asks the system to close the activity; the rest of onCreate still runs, so
        // the setup below happens either way.
        if (settings.getBoolean("isLogOut", false))
        {
            finish();
        }
        tab_Name = settings.getString("tabname", "-1");
        clingleid = settings.getString("clingleid", "-1");
        
        /** Button for add friends  */
        findViewById(R.id.add_friends).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityTab.this,Friendslistland.class);
				startActivity(i);
			}
		});
        findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Notification button Press 
				
				if(Utils.isDataConnected(ActivityTab.this))
				{
					// The stored count is cleared only when there is a connection; offline, the
					// count and badge stay and dialog 0 is shown instead.
					edit = settings.edit();
					edit.putInt("noti_count",0);
					edit.commit();
					findViewById(R.id.noti_icon).setVisibility(View.GONE);
					Intent i = new Intent(ActivityTab.this,Notifications.class);
					startActivity(i);
				}
				else
				{
					showDialog(0);
				}
			}
		});
        
        /** Notification button press  */
        findViewById(R.id.noti_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				/** Change and Notification Icon */
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("noti_count", 0);
				edit.commit();
				findViewById(R.id.noti_icon).setVisibility(View.GONE);
				
				if(Utils.isDataConnected(ActivityTab.this))
				{
					Intent i = new Intent(ActivityTab.this,Notifications.class);
					startActivity(i);
				}
				else
				{
					showDialog(0);
				}
			}
		});
        
        findViewById(R.id.lastcheckin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.isDataConnected(ActivityTab.this))
				{
					// Parameters are positional: the task reads the URL at index 0, the device id
					// at 1 and the user id at 2.
					getlastcheckinfriends = new GetAllFriendListLastCheckinTask().execute("http://checkin-service.example/app/api/v2.5/users/getAllFriendsLastCheckins.php",getDeviceId_2(),clingleid);
				}
				else
				{
					showDialog(0);
				}
			}
		});
        
        /** Set Header value or connect Header with tab button */
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.getTabWidget().setDividerDrawable(R.drawable.mytab_divider);
        firstTabSpec = tabHost.newTabSpec("tid1");
        secondTabSpec = tabHost.newTabSpec("tid2");
        thirdTabSpec = tabHost.newTabSpec("tid3");
        fourthTabSpec = tabHost.newTabSpec("tid4");
        
        im1 = new ImageView(this);
        im1.setBackgroundResource(R.drawable.mytab_bg);
        im2 = new ImageView(this);
        im2.setBackgroundResource(R.drawable.mytab_bg);
        im3 = new ImageView(this);
        im3.setBackgroundResource(R.drawable.mytab_bg);
        im4 = new ImageView(this);
        im4.setBackgroundResource(R.drawable.mytab_bg);

        // Each tab's intent copies the fromhelper flag from the launching intent and adds
        // FLAG_ACTIVITY_CLEAR_TOP only when that flag is set.
        Intent iFriend = new Intent(ActivityTab.this, FriendTopNew.class);
        if (getIntent().getBooleanExtra("fromhelper", false)) {
            iFriend.putExtra("fromhelper", true);
            iFriend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Intent iYou = new Intent(ActivityTab.this, ActivityYou.class);
        if (getIntent().getBooleanExtra("fromhelper", false)) {
            iYou.putExtra("fromhelper", true);
            iYou.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Intent iCheckin = new Intent(ActivityTab.this, ActivityCheckin.class);
        if (getIntent().getBooleanExtra("fromhelper", false)) {
            iCheckin.putExtra("fromhelper", true);
            iCheckin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Intent iNews = new Intent(ActivityTab.this, ActivityNews.class);
        if (getIntent().getBooleanExtra("fromhelper", false)) {
            iNews.putExtra("fromhelper", true);
            iNews.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        View tabview1 = createTabView(tabHost.getContext(), "Activities");
        View tabview2 = createTabView(tabHost.getContext(), "Me");
        View tabview3 = createTabView(tabHost.getContext(), "Check-ins");
        View tabview4 = createTabView(tabHost.getContext(), "News");


        firstTabSpec.setIndicator(tabview1).setContent(iFriend);
        secondTabSpec.setIndicator(tabview2).setContent(iYou);
        thirdTabSpec.setIndicator(tabview3).setContent(iCheckin);
        fourthTabSpec.setIndicator(tabview4).setContent(iNews);


        // Adding tabs in this order fixes their indexes; the first one added becomes current until
        // the saved tag selects another.
        tabHost.addTab(firstTabSpec);
        tabHost.addTab(secondTabSpec);
        tabHost.addTab(thirdTabSpec);
        tabHost.addTab(fourthTabSpec);

        // Example: a saved tabname of "tid3" selects the Check-ins tab; any other value leaves the
        // Activities tab showing.
        if (tab_Name.equals(firstTabSpec.getTag())) {
            tabHost.setCurrentTabByTag(firstTabSpec.getTag());
        } else if (tab_Name.equals(secondTabSpec.getTag())) {
            tabHost.setCurrentTabByTag(secondTabSpec.getTag());
        } else if (tab_Name.equals(thirdTabSpec.getTag())) {
            tabHost.setCurrentTabByTag(thirdTabSpec.getTag());
        } else if (tab_Name.equals(fourthTabSpec.getTag())) {
            tabHost.setCurrentTabByTag(fourthTabSpec.getTag());
        }

        // Stores the newly chosen tag under "tabname" with commit, which writes synchronously, so
        // onCreate can restore it on the next launch.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(firstTabSpec.getTag())) {
                    edit = settings.edit();
                    edit.putString("tabname", firstTabSpec.getTag());
                    edit.commit();
                    tabHost.setCurrentTabByTag(firstTabSpec.getTag());
                } else if (tabId.equals(secondTabSpec.getTag())) {
                    edit = settings.edit();
                    edit.putString("tabname", secondTabSpec.getTag());
                    edit.commit();
                    tabHost.setCurrentTabByTag(secondTabSpec.getTag());
                } else if (tabId.equals(thirdTabSpec.getTag())) {
                    edit = settings.edit();
                    edit.putString("tabname", thirdTabSpec.getTag());
                    edit.commit();
                    tabHost.setCurrentTabByTag(thirdTabSpec.getTag());
                } else if (tabId.equals(fourthTabSpec.getTag())) {
                    edit = settings.edit();
                    edit.putString("tabname", fourthTabSpec.getTag());
                    edit.commit();
                    tabHost.setCurrentTabByTag(fourthTabSpec.getTag());
                }
            }
        });
        
        
        
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
    }

   
    /* On Resume  */
    protected void onResume()
    {
        super.onResume();
        // Rechecked on each return to the foreground, so a logout flag saved while another screen
        // was showing also closes this one.
        if (settings.getBoolean("isLogOut", false)) {
            finish();
        }
        
        // Example: a stored count of 3 shows the badge with the text "3"; zero or a missing key
        // hides it.
        int count = settings.getInt("noti_count", 0);
		if(count > 0)
		{
			((Button)findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.noti_icon)).setText(String.valueOf(count));
		}
		else
		{
			((Button)findViewById(R.id.noti_icon)).setVisibility(View.GONE);
		}
		receiver = new NotificationReceiver();
		// Passing mnHandler as the scheduler makes onReceive run on that handler's thread, and the
		// receiver only posts SWITCH_TAB back to it.
		registerReceiver(receiver, new IntentFilter("com.lanvovo.notificationRecived"),null,mnHandler);
        
    }
    protected void onPause()
    {
    	super.onPause();
    	unregisterReceiver(receiver);
    }

    /** notification receiver */
    public class NotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			// The broadcast carries no count; the badge shows whatever noti_count holds in
			// settings when the message is handled.
			mnHandler.sendMessage(mnHandler.obtainMessage(SWITCH_TAB));
			
		}
	}
    protected Handler mnHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SWITCH_TAB:
				{
					// Same badge rule as onResume: a positive count is shown as text, zero hides
					// the button.
					int count = settings.getInt("noti_count",0);
					if(count > 0)
					{
						((Button)findViewById(R.id.noti_icon)).setVisibility(View.VISIBLE);
						((Button)findViewById(R.id.noti_icon)).setText(String.valueOf(count));
					}
					else
					{
						((Button)findViewById(R.id.noti_icon)).setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	};

    /* On Destroy */
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        if (mLoggedOutReceiver != null) {
            this.unregisterReceiver(mLoggedOutReceiver);
        }
    }


    /**
     * Closes this activity on the logout broadcast whether or not it is in the foreground, since
     * it stays registered from onCreate to onDestroy.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            /** logout from application  */
            // log out successfully get intent then finish activity
            finish();
        }
    };

    /**
     * Returns the telephony device id, which the task sends as the DeviceId POST field.
     */
    private String getDeviceId_2()
    {
        TelephonyManager tm = (TelephonyManager)getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
    
    /**
     * Inflates the tab layout without a parent so the TabHost can attach it as the indicator, then
     * sets its label.
     */
    private static View createTabView(final Context context, final String text) {

        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
                null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }


    private class GetAllFriendListLastCheckinTask extends AsyncTask<String, Void, Boolean>
    {
       
        JSONObject obj, root_obj, friends_obj, lastcheckin_obj, item_obj;
        JSONArray item_array, lastcheckin_array;
        @Override
        protected void onPreExecute()
        {
            // Dismisses a dialog left by an earlier task before replacing it, so pd only ever
            // refers to the newest dialog.
            if (pd != null)
            {
                pd.dismiss();
            }
            pd = null;
            pd = new ProgressDialog(ActivityTab.this);
            pd.setMessage("Loading Friends Nearby ...");
            pd.show();
            // Cleared on the UI thread before doInBackground starts adding entries.
            firiendNearByList.clear();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // keys and values are parallel lists: each index pairs a field name with its
                // value.
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();

                keys.add("DeviceId");
                values.add(params[1]);

                keys.add("LanvovoId");
                values.add(params[2]);
                
                PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
                String res = pdata.postData(params[0]);
                // A null reply counts as failure, and onPostExecute then only closes the dialog.
                if(res == null)
                {
                	return false;
                }
                // Expected reply: a top-level server_current_time string and
                // response.friends.item, an array of friends each with name, id, picture and a
                // lastCheckin object; any missing key throws and is caught below as failure.
                obj = new JSONObject(res);
                root_obj = obj.getJSONObject("response");
                String servertime = obj.getString("server_current_time");
                friends_obj = root_obj.getJSONObject("friends");
                item_array = friends_obj.getJSONArray("item");
               
                if (item_array != null)
                {
                	// A new map is made after each add, so every list entry is a separate object.
                	HashMap<String, String> map = new HashMap<String, String>();
                    for (int i = 0; i < item_array.length(); i++)
                    {
                    	lastcheckin_obj = item_array.getJSONObject(i).getJSONObject("lastCheckin");
                    	
                        	map.put("Name", item_array.getJSONObject(i).getString("name"));
                        	map.put("id", item_array.getJSONObject(i).getString("id"));
                            map.put("ProfilePicture", item_array.getJSONObject(i).getString("picture"));
                            map.put("placename", lastcheckin_obj.getString("PlaceName"));
                            // Both the server time and the check-in time go to
                            // Utils.timecalculation, and its result is stored as the time string.
                            map.put("time", Utils.timecalculation(servertime, lastcheckin_obj.getString("DateTime")));
                            map.put("Category", lastcheckin_obj.getString("Category"));
                            map.put("PlaceId", lastcheckin_obj.getString("PlaceId"));
                            // Example: an item array of two friends yields two maps, so the list
                            // size is 2 and onPostExecute opens the list screen.
                            firiendNearByList.add(map);
                            map = new HashMap<String, String>();
                        
                    }
                }
            } catch (Exception e)
            {
                // Entries added before the failure stay in the list, but a false result means
                // onPostExecute does not use them.
                e.printStackTrace();
                return false;
            }
           return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (pd != null) {
                pd.dismiss();
            }
            // A false result shows nothing beyond closing the dialog; true with an empty list
            // shows a toast instead of opening the list screen.
            if (res) {
            	if(firiendNearByList.size() != 0)
            	{
            		Intent i = new Intent(ActivityTab.this, DisplayNearByFriendsList.class);
                    // ArrayList and HashMap are Serializable, so the whole list travels as one
                    // extra under "mylist".
                    i.putExtra("mylist", firiendNearByList);
                    startActivity(i);
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), "You have no friends", Toast.LENGTH_SHORT).show();
            	}
                
            }
        }
    }  
}
