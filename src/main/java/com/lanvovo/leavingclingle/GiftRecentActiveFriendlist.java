/*
 * An Android list screen that lets the user pick one friend and hands that friend's name, picture
 * and id back to the calling activity as a result. On create, if there is a data connection, it
 * posts the device id and the stored id to a recent-users endpoint. When that request ends,
 * whatever its outcome, it chains a second request for all friends, and both lists are appended to
 * TotalfiriendList. The adapter is built only after the second request succeeds. A logout
 * broadcast closes the screen, and onDestroy cancels running tasks and unregisters the receiver.
 */
package com.lanvovo.leavingclingle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftRecentActiveFriendlist extends ListActivity{

	ArrayList<HashMap<String, String>> requestcount=new ArrayList<HashMap<String, String>>();
	MyAdapter adap;
	String urlfrndlist,urlpendingreq,clingleid;
	String tagid;
	EditText search;
	Button go;
	String serverdate;
	TextView tvheader;
	SharedPreferences setting;
	private ProgressDialog pd;
	ImageLoader image_loader;
	LayoutInflater mInflater;
	String responsecling,clingid;
	/**
	 * Holds recent entries first, then all friends, because the first task appends before it
	 * starts the second; a friend present in both responses appears twice, since nothing removes
	 * duplicates.
	 */
	ArrayList<HashMap<String, String>> TotalfiriendList=new ArrayList<HashMap<String,String>>();
	String searchvalue=null;
	String from=null;
	ArrayList<String> Recvier_LanvovoId=new ArrayList<String>();
	int total_reciver;
	ArrayList<HashMap<String, String>> selectfriend=new ArrayList<HashMap<String, String>>();
	String venu_id,new_clings_id;
	HashMap<String, String> selectfriend_details;
	double dday;
	int finalday;
	long hhour,mminute;
	View headerView;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaveclingfriend_list);
		// Paired with the unregisterReceiver call in onDestroy; when this broadcast arrives the
		// receiver just finishes the activity.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting=getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		View headerview = findViewById(R.id.headertxt);
		headerview.setVisibility(View.GONE);
		findViewById(R.id.done).setVisibility(View.GONE);
		// May be null if the preference was never written; it is sent as the LanvovoId form value
		// of both requests.
		clingleid=setting.getString("clingleid", null);
		tvheader=(TextView) findViewById(R.id.listheader);
		tvheader.setVisibility(View.GONE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Without a connection no request is made; showDialog(0) shows the alert built in
		// onCreateDialog, whose OK button finishes the activity.
		if(Utils.isDataConnected(this))
		{
			methodsForTask();
		}
		else
		{
			showDialog(0);
		}
	}



	public void methodsForTask() 
	{
		// Starts the chain; the second request is launched from this task's onPostExecute, so the
		// two requests never run at the same time, and RecentFriendTask is reassigned to the
		// second task so onDestroy can cancel whichever is current.
		RecentFriendTask =new GetAllFriendListTask().execute("http://api.example/api/v2.5/clings/getrecentclinguser.php",getDeviceId_2(),clingleid);
	}
	private String getDeviceId_2(){
		// The telephony device id is sent as the DeviceId form value; reading it needs the
		// phone-state permission.
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return	tm.getDeviceId();
	}

	/**
	 * firsttask and secondtask gate loadList and the dialog dismissal; no_item is shared by both
	 * tasks, written on the background thread and read in onPostExecute to choose between the "no
	 * friends" text and the error toast.
	 */
	boolean firsttask,secondtask,no_item;
	AsyncTask<String, Void, Boolean>AddFriendTask,RecentFriendTask,NewFriendTask;


	/**
	 * Fetches the recently interacted friends, then starts loading all friends.
	 */
	private class GetAllFriendListTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj,root_obj,friends_obj,item_obj;
		JSONArray item_array;
		ArrayList<HashMap<String, String>> firiendList=new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() 
		{
			// Any earlier dialog is dismissed before being replaced so it is not left on screen;
			// this one stays up until the second task's onPostExecute dismisses it.
			if(pd != null){
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(GiftRecentActiveFriendlist.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// use PostDataHelper to post the data to the server
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());
				String res=pdata.postData(params[0]);
				// A null response returns false, and onPostExecute then shows the error toast
				// unless no_item was set.
				if(res==null)
				{
					return false;
				}
				obj=new JSONObject(res);
				root_obj =obj.getJSONObject("response");
				friends_obj =root_obj.getJSONObject("friends");
				// A response without an "item" key counts as no friends: no_item is set and false
				// is returned, so the header text is used instead of the toast.
				if(!friends_obj.has("item")){
					no_item=true;
					return false;
				}
				no_item=false;
				item_array =friends_obj.getJSONArray("item");
				if(item_array!=null)
				{
					// A fresh map is created after each add, so every list entry is a separate
					// object; reusing one map would make all entries show the last friend.
					HashMap<String, String> map=new HashMap<String, String>();
					for(int i=0;i<item_array.length();i++)
					{
						map.put("name",item_array.getJSONObject(i).getString("name"));
						map.put("friendclingid",item_array.getJSONObject(i).getString("id"));
						map.put("picture",item_array.getJSONObject(i).getString("picture"));
						// the first entry carries the "Recently Interacted" header
						if(i==0){
							map.put("type", "0");
						}
						firiendList.add(map);
						map=new HashMap<String, String>();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean loginError)
		{
			// Despite its name, true here means the request completed and parsing was attempted.
			if(loginError)
			{
				if(firiendList!=null){
					Log.d("secondlistsize",""+firiendList.size());
					firsttask=true;//Data fetched from FriendList
					secondtask=false;
					// Appended before the second task starts, which keeps recent entries ahead of
					// all friends in the combined list.
					TotalfiriendList.addAll(firiendList);
					RecentFriendTask =new GetAllNEWFriendListTask().execute("http://api.example/api/v2.5/users/getAllFriendsForTagging.php",getDeviceId_2(),clingleid);
				}
				else
				{
					((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
				}
			}
			else
			{
				if(no_item){
					((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
				}
				else
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				// The second request is still chained on failure, so the all-friends list and the
				// dialog dismissal do not depend on the recent list.
				firsttask=true;
				secondtask=false;
				RecentFriendTask =new GetAllNEWFriendListTask().execute("http://api.example/api/v2.5/users/getAllFriendsForTagging.php",getDeviceId_2(),clingleid);
			}
		}
	}

	/**
	 * Fetches all friends and shows the combined list.
	 */
	private class GetAllNEWFriendListTask extends AsyncTask<String, Void, Boolean> 
	{
		JSONObject obj,root_obj,friends_obj,item_obj;
		JSONArray item_array;
		ArrayList<HashMap<String, String>> firiendList=new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// use PostDataHelper to post the data to the server
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				PostDataHelper pdata=new PostDataHelper(keys, values,getApplicationContext());
				String res=pdata.postData(params[0]);
				if(res==null)
				{
					return false;
				}
				obj=new JSONObject(res);
				root_obj =obj.getJSONObject("response");
				friends_obj =root_obj.getJSONObject("friends");
				if(!friends_obj.has("item")){
					no_item=true;
					return false;
				}
				no_item=false;
				item_array =friends_obj.getJSONArray("item");
				if(item_array!=null)
				{
					HashMap<String, String> map=new HashMap<String, String>();
					for(int i=0;i<item_array.length();i++)
					{
						map.put("name",item_array.getJSONObject(i).getString("name"));
						map.put("friendclingid",item_array.getJSONObject(i).getString("id"));
						map.put("picture",item_array.getJSONObject(i).getString("picture"));
						// the first entry carries the "All Friends" header
						if(i==0){
							map.put("type", "1");
						}
						firiendList.add(map);
						map=new HashMap<String, String>();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean loginError) 
		{
			if(loginError)
			{
				// The list is shown only when this request yields at least one item; otherwise the
				// header text is set instead, whatever the first request returned.
				if(firiendList!=null&&firiendList.size()>=1){
					Log.d("listsize",""+firiendList.size());
					secondtask=true;
					TotalfiriendList.addAll(firiendList);
					// firsttask is already true here because only the first task's onPostExecute
					// starts this task.
					if(firsttask&&secondtask){
						loadList(TotalfiriendList);}
				}
				else
				{
					((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
				}
			}
			else
			{
				if(no_item){
					((TextView) findViewById(R.id.listheader)).setText("You have no friends yet");
				}
				else
					Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}
			// Dismisses the progress dialog opened by the first task on every outcome of this
			// request.
			if(firsttask){
				if(pd!=null)
					pd.dismiss();
			}
		}
	}

	// Extended Baseadapter 
	private class MyAdapter extends BaseAdapter
	{	
		Context ctx;
		ArrayList<HashMap<String,String>> elements;
		
		/**
		 * Besides storing the list, the constructor sets the activity's mInflater and
		 * image_loader, so both stay null until loadList runs; onDestroy checks image_loader for
		 * null for that reason.
		 */
		public MyAdapter(Context context ,ArrayList<HashMap<String,String>> mylist)
		{

			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(GiftRecentActiveFriendlist.this);

		}
	
		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent)
		{
			ViewHolder holder;
			// Recycled rows reuse their holder, so each branch below sets header visibility and
			// row content again; otherwise a recycled row could keep another row's header.
			if(convertView!=null)
			{		
				holder=(ViewHolder)convertView.getTag();

			}
			else
			{
				convertView= mInflater.inflate(R.layout.row_for_recentnewfriend, null);
				holder = new ViewHolder();

				holder.list_name=(TextView)convertView.findViewById(R.id.list_name);
				holder.image=(ImageView)convertView.findViewById(R.id.small_image);
				holder.add=(ImageButton)convertView.findViewById(R.id.add);
				holder.head_strip=(ImageView)convertView.findViewById(R.id.head_strip);
				holder.head_txt=(TextView)convertView.findViewById(R.id.head_txt);
				convertView.setTag(holder);
			}
			// Only the first entry of each list has a "type" key; with three recent and five other
			// friends, position 0 shows "Recently Interacted", position 3 shows "All Friends" and
			// the rest show no header.
			if(elements.get(position).get("type")!=null){
				if(Integer.parseInt(elements.get(position).get("type"))==Integer.parseInt("0")){
					holder.head_strip.setVisibility(View.VISIBLE);
					holder.head_txt.setVisibility(View.VISIBLE);
					holder.head_txt.setText("Recently Interacted");
					holder.add.setVisibility(View.VISIBLE);
					holder.add.setTag(elements.get(position).get("friendclingid"));
					holder.list_name.setText(elements.get(position).get("name"));
					holder.image.setTag(elements.get(position).get("picture"));
					image_loader.DisplayImage(elements.get(position).get("picture"),GiftRecentActiveFriendlist.this,holder.image);
				}
				else if(Integer.parseInt(elements.get(position).get("type"))==Integer.parseInt("1")){
					holder.head_strip.setVisibility(View.VISIBLE);
					holder.head_txt.setVisibility(View.VISIBLE);
					holder.head_txt.setText("All Friends");
					holder.add.setVisibility(View.VISIBLE);
					holder.add.setTag(elements.get(position).get("friendclingid"));
					holder.list_name.setText(elements.get(position).get("name"));
					holder.image.setTag(elements.get(position).get("picture"));
					image_loader.DisplayImage(elements.get(position).get("picture"),GiftRecentActiveFriendlist.this,holder.image);
				}
			}else{
				holder.head_strip.setVisibility(View.GONE);
				holder.head_txt.setVisibility(View.GONE);
				holder.add.setVisibility(View.VISIBLE);
				holder.add.setTag(elements.get(position).get("friendclingid"));
				holder.list_name.setText(elements.get(position).get("name"));
				holder.image.setTag(elements.get(position).get("picture"));
				image_loader.DisplayImage(elements.get(position).get("picture"),GiftRecentActiveFriendlist.this,holder.image);
			}
			
			// Listeners are rebuilt on every getView so a recycled row acts on its current
			// position, not the one it was first inflated for.
			holder.add.setOnClickListener(new OnAddClickListener( position,elements,holder.add ) );
			convertView.setOnClickListener( new OnItemClickListener( position ,elements) );

			return convertView;
		}
		class ViewHolder {
			TextView list_name,head_txt;
			
			ImageView head_strip;
			ImageView image;
			ImageButton add;
		}
		private class OnAddClickListener implements View.OnClickListener
		{
			private int mPosition;
			private ArrayList<HashMap<String,String>> mylist;
			ImageButton Addbutton;
			ArrayList<HashMap<String,String>> list;
			OnAddClickListener( int position ,ArrayList<HashMap<String,String>> newlist ,ImageButton button  )
			{
				mPosition = position;
				mylist=newlist;
				Addbutton=button;
				list=	mylist;
			}

			@Override
			public void onClick( View arg0 )
			{
				Log.v("Add", "yes");
				// The intent that started this activity is reused as the result, gaining name,
				// profileimage and clingleid extras, and finish returns it to the caller at once.
				Intent i=getIntent();
					i.putExtra("name",mylist.get(mPosition).get("name"));
					i.putExtra("profileimage",mylist.get(mPosition).get("picture"));
					i.putExtra("clingleid",mylist.get(mPosition).get("friendclingid"));
					setResult(RESULT_OK,i);
					finish();
			}
		}
		private class OnItemClickListener implements View.OnClickListener
		{
			private int mPosition;
			private ArrayList<HashMap<String,String>> mylist;
			OnItemClickListener( int position ,ArrayList<HashMap<String,String>> newlist )
			{
				mPosition = position;
				mylist=newlist;
			}

			@Override
			public void onClick( View arg0 )
			{
				Log.v("Itme", "yes");
				Intent i=getIntent();
				i.putExtra("name",mylist.get(mPosition).get("name"));
				i.putExtra("profileimage",mylist.get(mPosition).get("picture"));
				i.putExtra("clingleid",mylist.get(mPosition).get("friendclingid"));
				// Unlike the add button, a row tap sets the result without finishing, so it is
				// delivered when the activity later finishes, unless a later tap replaces it.
				setResult(RESULT_OK,i);
			}


		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( null != image_loader)
			image_loader.clearCache();
		// cancel(true) interrupts the background work and keeps onPostExecute from running on the
		// destroyed activity.
		if(null!=NewFriendTask&&NewFriendTask.getStatus() == AsyncTask.Status.RUNNING){
			NewFriendTask.cancel(true);
		}
		if(null!=RecentFriendTask&&RecentFriendTask.getStatus() == AsyncTask.Status.RUNNING){
			RecentFriendTask.cancel(true);
		}
		// The receiver is assigned at its declaration, so this check always passes and the
		// registration from onCreate is always undone.
		if(mLoggedOutReceiver != null){
			unregisterReceiver(mLoggedOutReceiver);
		}
	}
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap=new MyAdapter(GiftRecentActiveFriendlist.this,elements);
		getListView().setAdapter(adap);
		// Sized to one slot per row of the combined list.
		addbuttonstate = new int[elements.size()];

	}

	int[] addbuttonstate;
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 builds a dialog; any other id returns null.
		Dialog dialog=null;
		switch(id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dialog=builder.create();
			break;
		}
		return dialog;
	}
	/**
	 * Finishing on logout keeps this screen from staying open after the session ends.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// close this screen on logout
			finish();
		}
	};
}
