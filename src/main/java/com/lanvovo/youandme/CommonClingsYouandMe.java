/*
 * Shows a paged list of clings for the user whose id is stored as clingleid in preferences. It
 * runs in one of two modes, chosen by the Profile intent extra: clings the user sent, or clings
 * shared with the user whose id arrives as new_clings_id. onCreate starts MyClingTask for page 1,
 * which clears data_List, refills it and binds it through loadList. The footer button then runs
 * LoadMoreTask for each next page, which appends to the same list. Both tasks post form fields
 * through PostDataHelper, flatten each JSON item into a string map, and share pd, page_count and
 * page_end with the activity. MyAdapter draws each map as a row with up to five receiver pictures,
 * and tapping a row opens Unlocked_details.
 */
package com.lanvovo.youandme;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.leavingclingle.Unlocked_details;
import com.lanvovo.profile.StarterPage;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonClingsYouandMe extends ListActivity {
	/**
	 * Single progress dialog shared by both tasks; each task dismisses any earlier one before
	 * showing its own, and onDestroy dismisses it if still visible.
	 */
	private ProgressDialog pd;
	SharedPreferences setting;
	/**
	 * Current user's id read from preferences, or null if never saved; sent as LanvovoId and
	 * compared with each row's LanvovoId to decide when to show You.
	 */
	String clingleid;
	/**
	 * Created anew by every MyAdapter construction, so each loadList call replaces them;
	 * image_loader draws each row's own picture and image_loader_one the receiver pictures.
	 */
	ImageLoader image_loader,image_loader_one,image_loader_two,image_loader_three,image_loader_four,image_loader_five;
	/**
	 * List items hold LanvovoId, ClingId, TagId, PlaceName, ProfilePicture, UserName, CreateDate, TimeZone, time,
	 * CommentsCount and the receiver count, names and pictures
	 */
	ArrayList<HashMap<String, String>> data_List = new ArrayList<HashMap<String, String>>();
	MyAdapter adap;
	/**
	 * Page size sent as Limit with every request, and the count the first page must exceed before
	 * the load-more footer is attached.
	 */
	final int LIST_LIMIT=10;
	/**
	 * Inflated only when a connection exists; holds the load-more button.
	 */
	View footerView;
	
	/**
	 * Set to 1 when MyClingTask attaches footerView, so a later run does not add it a second time.
	 */
	int foot_view=0;
	/**
	 * Page number of the latest request; starts at 1, and the load-more click increments it before
	 * posting, so the first click asks for page 2.
	 */
	int page=1;
	/**
	 * The count and end values from the latest response, kept as text and parsed to int only where
	 * compared; LoadMoreTask treats equal values as the last page.
	 */
	String page_count;
	String page_end;
	LayoutInflater mInflater;
	TextView tvheader;
	ImageButton  edit;
	String serverdate;
	/**
	 * Set by the tasks in the sent mode from the last SenderDetails entry of an item, then copied
	 * into that item's ProfilePicture.
	 */
	String senderProfilePicture;
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	AsyncTask<String, Void, Boolean> loadmore,mycling;
	/**
	 * Other user's id from the launching intent; sent as FriendLanvovoId only in the shared-clings
	 * mode.
	 */
	String new_clings_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		// Any broadcast of this action closes the screen; onDestroy unregisters it, and the two
		// calls must stay paired.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting=getSharedPreferences("twitprefss",Context.MODE_PRIVATE);
		
		tvheader=(TextView)findViewById(R.id.listheader);
		clingleid=setting.getString("clingleid",null);
		
	//	*******header section**********************
		
		edit=(ImageButton)findViewById(R.id.edit);
		// The header's edit button has no role on this screen and is hidden.
		edit.setVisibility(View.GONE);
		
	//	************************************************************
		
		if(getIntent().getStringExtra("Profile")!=null)
			tvheader.setText("Cling sent");
		else
			tvheader.setText("Clings between You");
		
		new_clings_id=getIntent().getStringExtra("new_clings_id");
		
		// Without a connection neither task starts and dialog 0 is shown instead, whose OK button
		// finishes the activity.
		if(Utils.isDataConnected(CommonClingsYouandMe.this)){
			footerView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore,null,false);
			
			
			
			// The sent mode passes five params, and the shared mode adds new_clings_id as
			// params[5]. The tasks read params[5] only when Profile is absent, so the extra and
			// the param count must agree.
			if(getIntent().getStringExtra("Profile")!=null)
				mycling =new MyClingTask().execute(new String[]{"http://api.example/app/api/v2.5/clings/getAllClingsLeftByMeSent.php",getDeviceId_2(),clingleid,String.valueOf("1"),String.valueOf(LIST_LIMIT)});
			else
				mycling =new MyClingTask().execute(new String[]{"http://api.example/app/api/v2.5/users/getCommonClingsLeftByYouAndMe.php",getDeviceId_2(),clingleid,String.valueOf("1"),String.valueOf(LIST_LIMIT),new_clings_id});
			
			
			
			Button loadMore = (Button)footerView.findViewById(R.id.loadmore);
			loadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Incremented before the request, so the posted Page is the next one; page 1
					// was already loaded by MyClingTask.
					page+=1;
					if(getIntent().getStringExtra("Profile")!=null)
						loadmore =new LoadMoreTask().execute(new String[]{"http://api.example/app/api/v2.5/clings/getAllClingsLeftByMeSent.php",getDeviceId_2(),clingleid,String.valueOf(page),String.valueOf(LIST_LIMIT)});
					else
						loadmore =new LoadMoreTask().execute(new String[]{"http://api.example/app/api/v2.5/users/getCommonClingsLeftByYouAndMe.php",getDeviceId_2(),clingleid,String.valueOf(page),String.valueOf(LIST_LIMIT),new_clings_id});
					
					
				}
			});
		}
		
	//	---------------No Internet Connection--------------------
		
		else
			showDialog(0);
	}
	
	
	
	
	/**
	 * Builds a new adapter over the given list and sets it on the list view. Because MyAdapter's
	 * constructor creates fresh ImageLoader instances, each call also replaces the loader fields.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);
	}
	
	/** Getting device Id */
	private String getDeviceId_2() {
		// The telephony device identifier becomes the DeviceId form field; reading it requires the
		// phone-state permission.
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a late
		// response won't touch this activity's views, and dismissing the dialog avoids leaking its
		// window.
		super.onDestroy();
		if (loadmore != null)
			loadmore.cancel(true);
		if (mycling != null)
			mycling.cancel(true);
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		// Unregistering balances the registerReceiver call in onCreate; leaving it registered
		// would leak the receiver.
		if(mLoggedOutReceiver != null) { // NULL CHECK
		       unregisterReceiver(mLoggedOutReceiver);
		     }
		
		// Releases the cached images of the loaders created by the most recent adapter.
		if (image_loader != null) { // NULL CHECK
	 	       image_loader.clearCache();
	 	     }
		
		if (image_loader != null) { // NULL CHECK
		       image_loader.clearCache();
		     }
		if (image_loader_one != null) { // NULL CHECK
		       image_loader_one.clearCache();
		     }
		if (image_loader_two != null) { // NULL CHECK
		       image_loader_two.clearCache();
		     }
		if (image_loader_three != null) { // NULL CHECK
		       image_loader_three.clearCache();
		     }
		if (image_loader_four != null) { // NULL CHECK
		       image_loader_four.clearCache();
		     }
		if (image_loader_five != null) { // NULL CHECK
		       image_loader_five.clearCache();
		     }
	}
	/**
	 * Handles the logged-out broadcast registered in onCreate.
	 */
	private BroadcastReceiver mLoggedOutReceiver  = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	         //------------Destroying the class-----------------//
	         finish();
	     } };
	    
	
	/**
	 * Click handler bound to each row in getView. It captures that row's position and the
	 * adapter's list, and opens Unlocked_details with the item's LanvovoId, ClingId and TagId.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private
			ArrayList<HashMap<String, String>> unlockcling=new ArrayList<HashMap<String, String>>();
		
		private int mPosition;
		OnItemClickListener(int position,ArrayList<HashMap<String, String>> elements) {
			mPosition = position;
			unlockcling=elements;
		}

		@Override
		public void onClick(View arg0) {
			
		
				Intent i = new Intent(CommonClingsYouandMe.this, Unlocked_details.class);
				i.putExtra("LanvovoId", unlockcling.get(mPosition).get("LanvovoId"));
				i.putExtra("ClingId", unlockcling.get(mPosition).get("ClingId"));
				i.putExtra("TagId", unlockcling.get(mPosition).get("TagId"));
				startActivity(i);
		
		}
	}
	
	/**
	 * Fetches one further page into its own newItems list and appends it to data_List only on
	 * success, so a failed page leaves the shown rows unchanged. The params are the URL, device
	 * id, user id, page, limit and, in the shared mode, the friend id.
	 */
	private class LoadMoreTask extends AsyncTask<String, Void, Boolean> {
		ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
		JSONObject friends_obj, obj, root_obj,item_obj;
		JSONArray item_array,sender_array,receiver_array,sender_detail_array; 
		String cling_id,cling_file,user_name,lanvovo_id,rece_user_name,prof_img,TagId;
		
		String temp[],temp_image,temp_user_name[],temp_user;
		String rece_prof_img = "";
		@Override
		protected void onPreExecute() {
			// Only one progress dialog is kept; the previous one is dismissed before this one
			// replaces it.
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(CommonClingsYouandMe.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				/** Post the request parameters */

				ArrayList<String> key = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				key.add("DeviceId");
				values.add(params[1]);
				key.add("LanvovoId");
				values.add(params[2]);
				key.add("Page");
				values.add(params[3]);
				key.add("Limit");
				values.add(params[4]);
				// FriendLanvovoId is sent only in the shared mode, matching the sixth parameter
				// that onCreate supplies.
				if(getIntent().getStringExtra("Profile")==null){
					key.add("FriendLanvovoId");
					values.add(params[5]);
				}
				key.add("Sort");
				values.add("date");
				
				PostDataHelper pdata = new PostDataHelper(key, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				// A null response counts as failure, which leads to the error toast in
				// onPostExecute.
				if (res == null) {
					return false;
				} else {

					// ---Server response------//
					obj = new JSONObject(res);
					// Expects server_current_time plus response.secrets holding count, end and an
					// item array; any missing key throws and is caught below as a failure.
					serverdate=obj.getString("server_current_time").toString();
					 
					 root_obj=obj.getJSONObject("response");
					 friends_obj=root_obj.getJSONObject("secrets");
					 
					 /**Getting the count and end from the root object*/
					 
					 page_count=friends_obj.getString("count");
					 page_end=friends_obj.getString("end");
					 item_array=friends_obj.getJSONArray("item");
					 
					 
					
					 if (item_array != null) {
						 // One map is filled per item and swapped for a fresh one after it is
						 // added, so no two list entries share a map.
						 HashMap<String, String> localhashMap = new HashMap<String, String>();
						for (int i = 0; i < item_array.length(); i++) {
							 
							 cling_id=item_array.getJSONObject(i).getString("ClingId");
							 // TagId is read only when the key is present and not JSON null;
							 // otherwise the TagId field is not updated for this item.
							 if(!item_array.getJSONObject(i).isNull("TagId")){
								 TagId=item_array.getJSONObject(i).getString("TagId");
							 }
							lanvovo_id=item_array.getJSONObject(i).getString("LanvovoId");
							 String PlaceName=item_array.getJSONObject(i).getString("PlaceName");
							 prof_img=item_array.getJSONObject(i).getString("ProfilePicture");
							 String CreateDate=item_array.getJSONObject(i).getString("CreateDate");
							 String TimeZone=item_array.getJSONObject(i).getString("TimeZone");
							 user_name=item_array.getJSONObject(i).getString("UserName");
							 String CommentsCount=item_array.getJSONObject(i).getString("CommentsCount");
							 
							 
							 /**Getting cling files json array */
							 
							 sender_array=item_array.getJSONObject(i).getJSONArray("ClingFiles");
							 
							
							// Each ClingFiles entry overwrites cling_id, so the stored ClingId
							// comes from the last file entry when there is one, and from the item
							// itself otherwise.
							for (int j = 0; j< sender_array.length(); j++) {
								cling_id=sender_array.getJSONObject(j).getString("ClingId");
								cling_file=sender_array.getJSONObject(j).getString("ClingFile");
								String Type=sender_array.getJSONObject(j).getString("Type");
							}
			//----------   Get sender detail in case of Clings by you
							if(getIntent().getStringExtra("Profile")!=null){
						sender_detail_array=item_array.getJSONObject(i).getJSONArray("SenderDetails");
						
						for (int j = 0; j< sender_detail_array.length(); j++) {
							
							senderProfilePicture=sender_detail_array.getJSONObject(j).getString("ProfilePicture");
							
						}
							}
						 
							
							receiver_array=item_array.getJSONObject(i).getJSONArray("ReceiverDetails");
							temp=new String[receiver_array.length()];
							temp_user_name=new String[receiver_array.length()];
						
							temp_image="";
							temp_user="";
							// Receiver pictures and names are each joined with a comma after every
							// entry. For example, two receivers with pictures a and b give "a,b,".
							// MyAdapter splits this back, and String.split drops the trailing
							// empty piece, yielding two URLs.
							for (int j = 0; j< receiver_array.length(); j++) {
								temp[j]=receiver_array.getJSONObject(j).getString("ProfilePicture");
								temp_image=temp_image+temp[j]+",";
								
								temp_user_name[j]=receiver_array.getJSONObject(j).getString("UserName");
								temp_user=temp_user+temp_user_name[j]+",";

							}
							
							localhashMap.put("LanvovoId", lanvovo_id);
							localhashMap.put("ClingId", cling_id);
							localhashMap.put("TagId", TagId);
							localhashMap.put("PlaceName", PlaceName);
							// The sent mode labels the row with the literal You and the sender's
							// picture; the shared mode uses the item's own user name and picture.
							if(getIntent().getStringExtra("Profile")!=null){
								localhashMap.put("ProfilePicture",senderProfilePicture);
								localhashMap.put("UserName","You");
							}
							else{
								localhashMap.put("ProfilePicture", prof_img);
								localhashMap.put("UserName",user_name);
							}
							
							localhashMap.put("CreateDate", CreateDate);
							localhashMap.put("TimeZone", TimeZone);
							
					//------------ Call a method to get the date and time---------->
							String time=timecalculation(CreateDate);
							localhashMap.put("time", time);
																
							localhashMap.put("CommentsCount",CommentsCount);
							// Stored as text because the maps hold only strings.
							localhashMap.put("ReceiverCount", ""+receiver_array.length());
							localhashMap.put("ReceiverName",temp_user);
							localhashMap.put("ReceiverPicture",temp_image);
							newItems.add(localhashMap);
							localhashMap = new HashMap<String, String>();
							
							
						}// end of for loop
					} // end of object nul check

				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
		
			return true;
			
		}//-------end of do in background----------

		/** This function is used to change the date format */
		private String timecalculation(String date) {
			try{
				String[] values = date.split(" ");
				String mydate = values[0];
				String[] values2 = mydate.split("-");

				String target = values[0];
				java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
				java.util.Date dateString = fmt.parse(target);
				java.text.SimpleDateFormat fmt2 = new java.text.SimpleDateFormat("dd MMMM,yyyy");
				String day = fmt2.format(dateString);
				return day;
			}catch(Exception e){
				e.printStackTrace();
			}
			return "";
		}//--------end of the time calculation------------
		@Override
		protected void onPostExecute(Boolean success) {
			if (pd != null)
				pd.dismiss();
			if(success){
				// Appends the new page to the list the current adapter already holds, then
				// refreshes the adapter so the rows appear.
				data_List.addAll(newItems);
				adap.notifyDataSetChanged();
				// Equal count and end are treated as the last page: the footer is removed and a
				// toast says there is no more. Otherwise the adapter is rebuilt over the same
				// list.
				if(Integer.parseInt(page_count)==Integer.parseInt(page_end)){
					getListView().removeFooterView(footerView);
					Toast.makeText(getApplicationContext(), R.string.nomorelist, Toast.LENGTH_SHORT).show();
				}
				else
					loadList(data_List);
				
					
			}else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
		}

	}//---------end of load more task---------------------------
	
	/**
	 * Binds each map in elements to a row_for_cling_leftwithimage row. It holds the list by
	 * reference, so additions to data_List appear after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * Stores a row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			TextView byname,rec_name;
			TextView time;
			TextView count,atname;
			ImageView  commends,image,image1,image2,image3,image4,image5;
		}

		public MyAdapter(Context ctx, ArrayList<HashMap<String, String>> myList) {
			this.elements = myList;
			this.ctx = ctx;
			// Sets the activity-wide inflater that getView uses.
			mInflater = LayoutInflater.from(ctx);
			
			image_loader=new ImageLoader(CommonClingsYouandMe.this);
			image_loader_one=new ImageLoader(CommonClingsYouandMe.this);
			image_loader_two=new ImageLoader(CommonClingsYouandMe.this);
			image_loader_three=new ImageLoader(CommonClingsYouandMe.this);
			image_loader_four=new ImageLoader(CommonClingsYouandMe.this);
			image_loader_five=new ImageLoader(CommonClingsYouandMe.this);
			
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
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view already carries its ViewHolder; only new views are inflated and
			// tagged.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_cling_leftwithimage, null);
				holder = new ViewHolder();
				
				
				holder.atname = (TextView) convertView.findViewById(R.id.atname);
				holder.byname = (TextView) convertView.findViewById(R.id.byname);
				holder.rec_name= (TextView) convertView.findViewById(R.id.recivername);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.count = (TextView) convertView.findViewById(R.id.commendscount_txt);
				holder.image = (ImageView) convertView.findViewById(R.id.small_image);
				
				holder.image1 = (ImageView) convertView.findViewById(R.id.firstimage);
				holder.image2 = (ImageView) convertView.findViewById(R.id.secondimage);
				holder.image3 = (ImageView) convertView.findViewById(R.id.thirdimage);
				holder.image4= (ImageView) convertView.findViewById(R.id.fourimage);
				holder.image5 = (ImageView) convertView.findViewById(R.id.fiveimage);
				
				holder.commends = (ImageView) convertView.findViewById(R.id.clingcommendscount);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.atname.setText("@ "+(String) elements.get(position).get("PlaceName"));
			
			// Rows whose LanvovoId matches the current user show You regardless of the stored
			// UserName.
			if(elements.get(position).get("LanvovoId").equals(clingleid))
				holder.byname.setText("You");
			else
				holder.byname.setText( elements.get(position).get("UserName"));
			// The picture URL is stored as the view's tag before the image loader is asked to draw
			// it.
			holder.image.setTag(elements.get(position).get("ProfilePicture"));
			holder.time.setText( elements.get(position).get("time"));
			image_loader.DisplayImage(elements.get(position).get("ProfilePicture"), CommonClingsYouandMe.this, holder.image);
			
			if(Integer.parseInt(elements.get(position).get("CommentsCount"))>0){
				holder.count.setText(elements.get(position).get("CommentsCount"));
			}
			else{
				holder.count.setText(elements.get(position).get("CommentsCount"));
			}

		

			// Split back into one URL per receiver. For counts of 1 to 5, the matching number of
			// slots is shown and the rest hidden, so a recycled row keeps no slots from its
			// earlier item.
			String images[]=elements.get(position).get("ReceiverPicture").split(",");
					
					// Every branch draws receiver slots with image_loader_one and sets each view's
					// tag to its URL before loading.
					if( images.length==1){
						
						holder.image1.setTag(images[0]);
						holder.image1.setVisibility(View.VISIBLE);
						holder.image2.setVisibility(View.GONE);
						holder.image3.setVisibility(View.GONE);
						holder.image4.setVisibility(View.GONE);
						holder.image5.setVisibility(View.GONE);
						image_loader_one.DisplayImage(images[0], CommonClingsYouandMe.this, holder.image1);
					}
					else if( images.length==2){
						holder.image1.setTag(images[0]);
						holder.image1.setVisibility(View.VISIBLE);
						image_loader_one.DisplayImage(images[0], CommonClingsYouandMe.this, holder.image1);
						holder.image2.setVisibility(View.VISIBLE);
						holder.image3.setVisibility(View.GONE);
						holder.image4.setVisibility(View.GONE);
						holder.image5.setVisibility(View.GONE);
						holder.image2.setTag(images[1]);
						image_loader_one.DisplayImage(images[1], CommonClingsYouandMe.this, holder.image2);
					}
					else if( images.length==3){
						
						holder.image1.setTag(images[0]);
						holder.image1.setVisibility(View.VISIBLE);
						image_loader_one.DisplayImage(images[0], CommonClingsYouandMe.this, holder.image1);
						
						holder.image2.setTag(images[1]);
						holder.image2.setVisibility(View.VISIBLE);
						image_loader_one.DisplayImage(images[1], CommonClingsYouandMe.this, holder.image2);
						
						holder.image3.setTag(images[2]);
						holder.image3.setVisibility(View.VISIBLE);
						
						holder.image4.setVisibility(View.GONE);
						holder.image5.setVisibility(View.GONE);
						image_loader_one.DisplayImage(images[2], CommonClingsYouandMe.this, holder.image3);
					}
					else if( images.length==4){
						holder.image1.setVisibility(View.VISIBLE);
						holder.image2.setVisibility(View.VISIBLE);
						holder.image3.setVisibility(View.VISIBLE);
						holder.image4.setVisibility(View.VISIBLE);
						holder.image5.setVisibility(View.GONE);
						
						
						holder.image1.setTag(images[0]);
						image_loader_one.DisplayImage(images[0], CommonClingsYouandMe.this, holder.image1);
						holder.image2.setTag(images[1]);
						image_loader_one.DisplayImage(images[1], CommonClingsYouandMe.this, holder.image2);
						holder.image3.setTag(images[2]);
						image_loader_one.DisplayImage(images[2], CommonClingsYouandMe.this, holder.image3);
						holder.image4.setTag(images[3]);
						image_loader_one.DisplayImage(images[3], CommonClingsYouandMe.this, holder.image4);
					}
					else if( images.length==5){
						holder.image1.setVisibility(View.VISIBLE);
						holder.image2.setVisibility(View.VISIBLE);
						holder.image3.setVisibility(View.VISIBLE);
						holder.image4.setVisibility(View.VISIBLE);
						holder.image5.setVisibility(View.VISIBLE);
						
						holder.image1.setTag(images[0]);
						image_loader_one.DisplayImage(images[0], CommonClingsYouandMe.this, holder.image1);
						holder.image2.setTag(images[1]);
						image_loader_one.DisplayImage(images[1], CommonClingsYouandMe.this, holder.image2);
						holder.image3.setTag(images[2]);
						image_loader_one.DisplayImage(images[2], CommonClingsYouandMe.this, holder.image3);
						holder.image4.setTag(images[3]);
						image_loader_one.DisplayImage(images[3], CommonClingsYouandMe.this, holder.image4);
						holder.image5.setTag(images[4]);
						image_loader_one.DisplayImage(images[4], CommonClingsYouandMe.this, holder.image5);
					}
			/***************  set listener in the list view *************/
					
					convertView.setOnClickListener(new OnItemClickListener(position, elements));

			return convertView;
		}


	}// --------end of the class adapter---------------

	
	/**
	 * Loads the first page: it clears data_List, then fills it directly while parsing, using the
	 * same request fields and item mapping as LoadMoreTask. Unlike LoadMoreTask, it parses items
	 * only when count is above zero, and on an empty result it hands over to StarterPage.
	 */
	private class MyClingTask extends AsyncTask<String, Void, Boolean> {

		JSONObject friends_obj, obj, root_obj,item_obj;
		JSONArray item_array,sender_array,receiver_array,sender_detail_array;
		String cling_id,cling_file,user_name,lanvovo_id,rece_user_name,prof_img,TagId;
		String temp[],temp_image,temp_user_name[],temp_user;
		String rece_prof_img = "";
		
		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();
			pd = null;
			pd = new ProgressDialog(CommonClingsYouandMe.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Clearing here discards rows from any earlier load before the first page is
				// parsed.
				if(data_List!=null)
					data_List.clear();
				
				
			
				/** Post the request parameters */

				ArrayList<String> key = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				key.add("DeviceId");
				values.add(params[1]);
				key.add("LanvovoId");
				values.add(params[2]);
				key.add("Page");
				values.add(params[3]);
				key.add("Limit");
				values.add(params[4]);
		//-----------------------	
				if(getIntent().getStringExtra("Profile")==null){
					key.add("FriendLanvovoId");
					values.add(params[5]);
				}
				
				key.add("Sort");
				values.add("date");
				
				PostDataHelper pdata = new PostDataHelper(key, values,getApplicationContext());
				String res = pdata.postData(params[0]);
				// Logs the raw response through Utils before it is parsed.
				Utils.printMethod("res cling sent","system.out", res);
				
				if (res == null) {
					return false;
				} else {

					obj = new JSONObject(res);
					serverdate=obj.getString("server_current_time").toString();
					 
					 root_obj=obj.getJSONObject("response");
					 friends_obj=root_obj.getJSONObject("secrets");
					 
					 /**Getting the count and end from the root object*/
					 
					 page_count=friends_obj.getString("count");
					 page_end=friends_obj.getString("end");
					 // With a count of zero the item array is never read, which leaves data_List
					 // empty and leads to the StarterPage handover.
					 if(Integer.parseInt(page_count)>0){
					 item_array=friends_obj.getJSONArray("item");
					
					 if (item_array != null) {
						 HashMap<String, String> localhashMap = new HashMap<String, String>();
						for (int i = 0; i <item_array.length(); i++) {
							 
							 cling_id=item_array.getJSONObject(i).getString("ClingId");
							 lanvovo_id=item_array.getJSONObject(i).getString("LanvovoId");
							 if(!item_array.getJSONObject(i).isNull("TagId")){
								 TagId=item_array.getJSONObject(i).getString("TagId");
							 }
							 String PlaceName=item_array.getJSONObject(i).getString("PlaceName");
							  prof_img=item_array.getJSONObject(i).getString("ProfilePicture");
							 String CreateDate=item_array.getJSONObject(i).getString("CreateDate");
							 String TimeZone=item_array.getJSONObject(i).getString("TimeZone");
							  user_name=item_array.getJSONObject(i).getString("UserName");
							 String CommentsCount=item_array.getJSONObject(i).getString("CommentsCount");
							 
							 sender_array=item_array.getJSONObject(i).getJSONArray("ClingFiles");
								for (int j = 0; j< sender_array.length(); j++) {
									cling_id=sender_array.getJSONObject(j).getString("ClingId");
									cling_file=sender_array.getJSONObject(j).getString("ClingFile");
									String Type=sender_array.getJSONObject(j).getString("Type");
								}
							 
						//----------   Get sender detail in case of Clings by you
							if(getIntent().getStringExtra("Profile")!=null){
								
									sender_detail_array=item_array.getJSONObject(i).getJSONArray("SenderDetails");
									
									for (int j = 0; j< sender_detail_array.length(); j++) {
										
										senderProfilePicture=sender_detail_array.getJSONObject(j).getString("ProfilePicture");
										
									}
							}
								 
								
							receiver_array=item_array.getJSONObject(i).getJSONArray("ReceiverDetails");
							temp=new String[receiver_array.length()];
							temp_user_name=new String[receiver_array.length()];
							temp_image="";
							temp_user="";
							for (int j = 0; j< receiver_array.length(); j++) {
								temp[j]=receiver_array.getJSONObject(j).getString("ProfilePicture");
								temp_image=temp_image+temp[j]+",";
								
								temp_user_name[j]=receiver_array.getJSONObject(j).getString("UserName");
								temp_user=temp_user+temp_user_name[j]+",";
							}
							localhashMap.put("LanvovoId", lanvovo_id);
							localhashMap.put("ClingId", cling_id);
							localhashMap.put("TagId", TagId);
							localhashMap.put("PlaceName", PlaceName);
							if(getIntent().getStringExtra("Profile")!=null){
								localhashMap.put("ProfilePicture",senderProfilePicture);
								localhashMap.put("UserName","You");
							}
							else{
								localhashMap.put("ProfilePicture", prof_img);
								localhashMap.put("UserName",user_name);
							}
							
							localhashMap.put("CreateDate", CreateDate);
							localhashMap.put("TimeZone", TimeZone);
							
					//------------ Call a method to get the date and time---------->
							String time=timecalculation(CreateDate);
							localhashMap.put("time", time);
																
							localhashMap.put("CommentsCount",CommentsCount);
							localhashMap.put("ReceiverCount", ""+receiver_array.length());
							localhashMap.put("ReceiverName",temp_user);
							localhashMap.put("ReceiverPicture",temp_image);
							// Items go straight into data_List, unlike LoadMoreTask, which
							// collects them in newItems first.
							data_List.add(localhashMap);
							
							localhashMap = new HashMap<String, String>();
							
						}// end of for loop
					}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
		
			return true;
			
		}//-------end of do in background----------

		/** This function is used to change the date format */
		private String timecalculation(String date) {
			try{
			String[] values = date.split(" ");
			String mydate = values[0];
			String[] values2 = mydate.split("-");

			String target = values[0];
			java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
			java.util.Date dateString = fmt.parse(target);
			java.text.SimpleDateFormat fmt2 = new java.text.SimpleDateFormat("dd MMMM,yyyy");
			return fmt2.format(dateString);
			}catch(Exception e){
				e.printStackTrace();
			}
			return "";
		}//--------end of the time calculation------------
		@Override
		protected void onPostExecute(Boolean success) {
			if (pd != null)
				pd.dismiss();
			if(success){
				// An empty first page opens StarterPage with the extra for set to CLS in the sent
				// mode or CCL in the shared mode, then finishes this screen.
				if(data_List.isEmpty()){
				
					Intent i=new Intent(CommonClingsYouandMe.this ,StarterPage.class);
					if(getIntent().getStringExtra("Profile")!=null){
						i.putExtra("for", "CLS");
					}
					else
						i.putExtra("for", "CCL");
					
					startActivity(i);
					finish();
				}
					
				if (page_count != null && page_end != null) {
					// Binding happens only if count or end is non-zero. The footer is added only
					// when count exceeds LIST_LIMIT: for example, a count of 25 with a limit of 10
					// attaches it, while 10 or fewer binds the list without it.
					if (Integer.parseInt(page_count) != 0 || Integer.parseInt(page_end)!= 0) {
					
						if(Integer.parseInt(page_count) > LIST_LIMIT){
							// When foot_view is already 1, the flag is reset to 0 and the footer
							// is not added again.
							if (foot_view == 0) {
								getListView().addFooterView(footerView);
								foot_view = 1;
							} else 
								foot_view = 0;
							
							loadList(data_List);
						}
						else
							loadList(data_List);
					}
				}
					
			}else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
		}

	}//---------end of my cling task---------------------------

	
	/**
	 * Builds dialog 0, the no-connection alert requested from onCreate, whose OK button finishes
	 * the activity; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
			case 0:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settitle).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.setmessage).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// User clicked OK
									finish();
								}
							});
				
				dialog = builder.create();
				break;
			
		}
		return dialog;
	}
	
	
}
