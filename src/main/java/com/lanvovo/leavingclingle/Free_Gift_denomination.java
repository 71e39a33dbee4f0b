/*
 * Shows a gift card's denominations and status for a recipient, then submits a one-unit order and
 * returns the order details to the caller as the activity result. onCreate posts to the
 * denomination endpoint, and when that finishes GetGiftdenominationTask starts GetGiftStausTask.
 * That task's result decides whether the proceed-to-pay image is shown, and tapping it runs
 * submitTask, which calls setResult and finish. All three tasks share the single progress dialog
 * pd and write their parsed values into the activity's fields, which later steps read on the UI
 * thread. A friend must be picked through GiftRecentActiveFriendlist before the order can be
 * submitted.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.webview.WebViewForAUrl;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Free_Gift_denomination  extends Activity 
         {
 
	 /**
	  * Kept so onDestroy can cancel the denomination request if it is still running; statusTask
	  * and submitTask serve the same purpose for the other two requests.
	  */
	 AsyncTask<String, Void, Boolean> runTask; // will store reference to thread 
	 AsyncTask<String, Void, Boolean> statusTask; // will store reference to thread 
	 /**
	  * Written by the background tasks and read in their onPostExecute or in later click handlers;
	  * clingleid is the recipient and is replaced when a friend is picked, while from_clingleid is
	  * the sender read from preferences.
	  */
	 String solution_id,clingleid,link,price,MESSAGE,CLINGLEFT,Disclamier,Currency,ammount,SUCCESS,SUCCESS_SHOW,new_clings_id,payment_id,from_clingleid;
	 ArrayList<HashMap<String, String>> valuelist = new ArrayList<HashMap<String, String>>();
	 HashMap<String, String> map;
	 /**
	  * Number of comma-separated pieces found in the inventory array text.
	  */
	 int amount_legnth;
	 /**
	  * Set to 1 when the screen opens without a "clingleid" extra or after a friend is picked;
	  * submitTask uses it to choose which extras go into the result.
	  */
	 int FROMGIFCARD=0;
	 AsyncTask<String, Void,Boolean> submitTask;
	 /**
	  * Becomes 1 only in onActivityResult after a friend is returned; the pay click refuses to
	  * submit while it is 0.
	  */
	 int choose_friend=0;
	 int button_click=0;
	 TableLayout gv;
     ImageLoader image_loader;
     LayoutInflater mInflater;
     LinearLayout ll;
     Bitmap vender_thumpnail;
     private ProgressDialog pd;
	 ImageView pro_img,gift_logo,proceedtopay;
	 TextView tvheader;
	 SharedPreferences setting;
	
	  private static final int ZooZ_Activity_ID = 1;
	  /**
	   * Request code for the friend picker, matched in onActivityResult.
	   */
	  private static final int FRIENDLIST = 2;
	   /**
	    * Reads the recipient from the intent, then starts the denomination request only if a data
	    * connection exists and a recipient id is present; the click listeners are attached only in
	    * the connected branch.
	    */
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	        setContentView(R.layout.freegift);
	        // Paired with unregisterReceiver in onDestroy; a logged-out broadcast closes this
	        // screen.
	        registerReceiver(mLoggedOutReceiver, new IntentFilter( "com.lanvovo.ACTION_LOGGED_OUT"));
	        setting=getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
	        // Sender id, sent as LanvovoId in the status and order requests; null if the
	        // preference was never saved.
	        from_clingleid=setting.getString("clingleid",null);
	        gv = (TableLayout) findViewById(R.id.gridview);
			image_loader=new ImageLoader(Free_Gift_denomination.this);
			pro_img=(ImageView)findViewById(R.id.small_image);
			gift_logo=(ImageView)findViewById(R.id.giftlogo);
			proceedtopay=(ImageView)findViewById(R.id.proceedtopay);
			
		
			if(getIntent().getStringExtra("clingleid")!=null){
			clingleid=getIntent().getStringExtra("clingleid");	
			solution_id=getIntent().getStringExtra("solutionid");
			}
			else{
				// Without a "clingleid" extra the recipient comes from "noclingleid" and the
				// friend picker prompt is made visible, so the user chooses who gets the gift.
				clingleid=getIntent().getStringExtra("noclingleid");	
				solution_id=getIntent().getStringExtra("solutionid");
				findViewById(R.id.friendname).setVisibility(View.VISIBLE);
				FROMGIFCARD=1;
				Log.v("FROMGIFCARD", FROMGIFCARD+"");
				
			}
			    
				 // With no connection, dialog 0 is shown, its OK button finishes the activity, and
				 // no request is sent.
				 if (!Utils.isDataConnected(this)) { 
					 showDialog(0);
				 }
				else
				{
			            	 
				// A null recipient id leaves the screen without denominations or status, but the
				// listeners below are still attached.
				if (clingleid != null) {
					String url ="https://api.example/app/api/v2.5/Giftango/GetVendorDenominations.php";
					runTask = new GetGiftdenominationTask().execute(url,clingleid);
				}
			    
			    findViewById(R.id.friendname).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 	// The picked friend comes back through onActivityResult with request code
					 	// FRIENDLIST.
					 	Intent i = new Intent(Free_Gift_denomination.this, GiftRecentActiveFriendlist.class);
		                startActivityForResult(i, FRIENDLIST);
			       }
				 });
			    
			    findViewById(R.id.samplegiftcard).setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 // link comes from DesktopSampleLink in the denomination response; the
						 // length check skips empty or very short values.
						 if(link!=null&&link.length()>2){
						 	Intent i = new Intent(Free_Gift_denomination.this, WebViewForAUrl.class);
						 	Bundle bd=new Bundle();
						 	bd.putString("url", link);
						 	i.putExtras(bd);
						 	startActivity(i);
						 	
						 }
				     }
					 });
			    
			    proceedtopay.setOnClickListener(new View.OnClickListener() {
			    	
					 @Override
					 public void onClick(View v) {
						 // price is set only after the denomination request succeeds, and
						 // choose_friend only after a friend is picked, so both steps must happen
						 // first; otherwise an alert asks the user to select a friend.
						 if(price!=null&&choose_friend!=0){
						 
						// Parameters are URL, recipient id and price, read by submitTask as
						// params[0], params[1] and params[2].
						submitTask=new submitTask().execute("https://api.example/app/api/v2.5/Giftango/SubmitOrderiStash.php",clingleid,price);
						}
					else{
						 AlertDialog.Builder alertbox = new AlertDialog.Builder(Free_Gift_denomination.this);		   
							  alertbox.setTitle("Giftbox");
							  alertbox.setMessage("please select Friend");
							  alertbox.setNeutralButton("Ok",
								new DialogInterface.OnClickListener() {
								      public void onClick(DialogInterface arg0,int arg1) {
							} });
							 alertbox.show();
					}
					 }
					 });
			         }
	   }
	   /**
	    * Device identifier sent as DeviceId in every request; TelephonyManager.getDeviceId needs
	    * the phone-state permission.
	    */
	   private String getDeviceId_2(){
			TelephonyManager tm;
	    	tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
	   @Override
		public void onStart() {
			super.onStart();
		}

		/**
		 * Cancels any task still running so its onPostExecute does not touch the views of a
		 * destroyed activity, and releases the receiver, the cached images and the vendor bitmap.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			if(image_loader!=null){
				image_loader.clearCache();
			}
			if ((runTask != null) && (runTask.getStatus() == AsyncTask.Status.RUNNING)) {
				runTask.cancel(true);
			}
			if ((statusTask != null) && (statusTask.getStatus() == AsyncTask.Status.RUNNING)) {
				statusTask.cancel(true);
			}
			if ((submitTask != null) && (submitTask.getStatus() == AsyncTask.Status.RUNNING)) {
				submitTask.cancel(true);
			}
			if(valuelist!=null){
				valuelist.clear();
			}
			if (mLoggedOutReceiver != null) {
			unregisterReceiver(mLoggedOutReceiver);
			}
			if(vender_thumpnail!=null){
				vender_thumpnail.recycle();
			}
			System.gc();
		}
		/**
		 * Only id 0 is handled; any other id returns null.
		 */
		@Override
		protected Dialog onCreateDialog(int id){
			Dialog result=null;
			switch(id)
			{
		
				case 0:
				{
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.settitle);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(R.string.setmessage);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							
							Free_Gift_denomination.this.finish();

						}

					});
					result = builder.create();
					break;
				}
			}
			return result;
		}
		
		/**
		 * Posts DeviceId, SolutionId and the recipient as LanvovoId, then fills link, Disclamier,
		 * Currency and valuelist from the "response" object.
		 */
		private class GetGiftdenominationTask extends AsyncTask<String, Void, Boolean> {
			JSONObject obj;
	        JSONObject root_obj,mer_obj,item_obj;
	      	JSONArray merchantList_array,item_array;
	      	String category,merchantList,category_id;
			
			@Override
			protected void onPreExecute() {
				// A dialog left by an earlier task is dismissed before a new one replaces it,
				// since all tasks share pd.
				if (pd != null) {
					pd.dismiss();
				}
				pd = null;
				pd = new ProgressDialog(Free_Gift_denomination.this);
				pd.setMessage("Loading ...");
				pd.show();
			}
			@Override
			protected Boolean doInBackground(String... params) {
		    	String res=null;
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
			
				// keys and values are parallel lists: the entries at the same index form one
				// posted field.
				keys.add("DeviceId");
				values.add(getDeviceId_2());
				
				keys.add("SolutionId");
				values.add(solution_id);
				
				keys.add("LanvovoId");
				values.add(params[1]);
				try {
			    	PostDataHelper  pdata = new PostDataHelper(keys, values,
			    			Free_Gift_denomination.this.getApplicationContext());
			    	
			    	    res = pdata.postData(params[0]);
			    	// Only a null reply yields false; any parsing exception is printed and the
			    	// method still returns true, leaving set whatever fields were parsed so far.
			    	if (res == null) {
						return false;
					} else {
					obj = new JSONObject(res);
					root_obj=obj.getJSONObject("response");
					Log.v("response", root_obj.toString());
					// Read before the success check, so the sample link is kept even when success
					// is not "Y".
					if(root_obj.getString("DesktopSampleLink")!=null){
	                    link=root_obj.getString("DesktopSampleLink").toString();
	                   
	                    
	                }
					if(root_obj.getString("success").toString().equals("Y") ){
						// Disclamier stays null unless DisclaimerFlag is "Y", and that value is
						// stored in each map.
						if(root_obj.getString("DisclaimerFlag").equalsIgnoreCase("Y")){
							Disclamier=root_obj.getString("Disclaimer");
						
						}
						Currency=   root_obj.getString("Currency").toString();
						ammount=root_obj.getJSONArray("inventorydetails").toString();
						 
						// denominations are read from the array's JSON text
						String[] temp=ammount.split(",");
						 // For inventorydetails [10,25,50], the text "[10,25,50]" splits into
						 // "[10", "25" and "50]"; only index 0 has its "[" removed, so the first
						 // map holds "10" and the others keep their pieces exactly as split.
						 amount_legnth=temp.length;
					for(int i=0;i<temp.length;i++){	
						// A new map is built per piece; the field map ends up pointing at the last
						// one, which submitTask later reads for the currency.
						map = new HashMap<String, String>(); 
						if(i==0){
							map.put("ammount", temp[0].replace("[", ""));
						}
						else{
							map.put("ammount", temp[i]);
						}
						map.put("symbol", Currency);
						map.put("Disclamier", Disclamier);
						valuelist.add(map);
					}
					}
									
					
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			@Override
			protected void onPostExecute(Boolean res) {
				if (pd != null) {
					pd.dismiss();
				}
				// Fills the sender name, photo and starting price from the launching intent, then
				// starts the status request; nothing is shown on a null reply.
				if (res) {
					((TextView)findViewById(R.id.sender)).setText(getIntent().getStringExtra("name"));    
					if(getIntent().getStringExtra("profileimage")!=null){
						pro_img.setTag(getIntent().getStringExtra("profileimage"));
						image_loader.DisplayImage(getIntent().getStringExtra("profileimage"), Free_Gift_denomination.this, pro_img);
					}
				
					findViewById(R.id.giftcard).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.amount)).setText(Html.fromHtml(getIntent().getStringExtra("StartingPrice")));
					// price is the starting price with "$" removed, e.g. "$25" becomes "25", and
					// is what the pay click submits; it comes from the intent, not from the parsed
					// denominations.
					price=getIntent().getStringExtra("StartingPrice").replace("$", "");
					if(link!=null&&link.length()>2){
						findViewById(R.id.samplegiftcard).setVisibility(View.VISIBLE);
					}
					// Started here so the status request runs only after the denomination request
					// has finished.
					statusTask=new GetGiftStausTask().execute(new String[] {
			    			"https://api.example/app/api/v2.5/Giftango/getiStashStatus.php",
			    			clingleid });
					
								
			}
			}
			}
/**
 * Asks for the order status between sender and recipient and stores Success, ShowFlag, Message and
 * ClingLeft from response.OrderStatus.
 */
private class GetGiftStausTask extends AsyncTask<String, Void, Boolean> {
	JSONObject obj;
	JSONObject root_obj,orderstatus_obj;
	JSONArray merchantList_array,item_array;
	String category,merchantList,category_id;
	
	@Override
	protected void onPreExecute() {
		if (pd != null) {
			pd.dismiss();
		}
		pd = null;
		pd = new ProgressDialog(Free_Gift_denomination.this);
		pd.setMessage("Loading ...");
		pd.show();
	}
	@Override
	protected Boolean doInBackground(String... params) {
    	String res=null;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
	
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			
			keys.add("SolutionId");
			values.add(solution_id);
			
			keys.add("LanvovoId");
			values.add(from_clingleid);
			
			keys.add("ToLanvovoId");
			values.add(params[1]);
		
		try {
	    	PostDataHelper  pdata = new PostDataHelper(keys, values,
	    			Free_Gift_denomination.this.getApplicationContext());
	    	
	    	    res = pdata.postData(params[0]);
	    	if (res == null) {
				return false;
			} else {
			obj = new JSONObject(res);
			root_obj=obj.getJSONObject("response");
			Log.v("response", root_obj.getString("OrderStatus"));
			orderstatus_obj=root_obj.getJSONObject("OrderStatus");
			// SUCCESS receives the Success string whether or not it equals "Y"; SUCCESS_SHOW takes
			// ShowFlag the same way.
			if(orderstatus_obj.getString("Success").toString().equals("Y")){
				SUCCESS=orderstatus_obj.getString("Success").toString();
				}
			else{
				SUCCESS=orderstatus_obj.getString("Success").toString();
			}
			if(orderstatus_obj.getString("ShowFlag").toString().equals("Y")){
				SUCCESS_SHOW=orderstatus_obj.getString("ShowFlag").toString();
				}
			else{
				SUCCESS_SHOW=orderstatus_obj.getString("ShowFlag").toString();
			}
			// Message and ClingLeft are optional; when absent, the previous field value, initially
			// null, is kept.
			if(orderstatus_obj.has("Message")&&orderstatus_obj.getString("Message")!=null){
				MESSAGE=orderstatus_obj.getString("Message").toString();
			}
			if(orderstatus_obj.has("ClingLeft")&&orderstatus_obj.getString("ClingLeft")!=null) {
				CLINGLEFT=orderstatus_obj.getString("ClingLeft").toString();
				
			}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	@Override
	protected void onPostExecute(Boolean res) {
		if (pd != null) {
			pd.dismiss();
		}
		if (res) {
			// The pay image is shown only when Success is "Y", so submitting an order needs a "Y"
			// status.
			if(SUCCESS.equalsIgnoreCase("Y")){
				findViewById(R.id.proceedtopay).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.proceedtopay).setVisibility(View.GONE);
			}
			// ClingLeft is shown only when ShowFlag is "Y"; the message is always written with a
			// leading asterisk.
			if(SUCCESS_SHOW.equalsIgnoreCase("Y")){
				((TextView)findViewById(R.id.clinglefttxt)).setText("Clings Left: "+CLINGLEFT);
			}
			((TextView)findViewById(R.id.summary)).setText("*"+MESSAGE);
			
			
							
	}
	}
	}
/**
 * Ends the activity on the logged-out broadcast registered in onCreate.
 */
private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
		finish();
	}
};
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.v("requestocoed", requestCode+"");
	switch(requestCode){
case FRIENDLIST:
		// A cancelled picker, or one returning no data, is ignored, leaving choose_friend at 0.
		if (resultCode == RESULT_OK&&data!=null) {
			
			Bundle b = data.getExtras();
			findViewById(R.id.friendname).setVisibility(View.GONE);
			((TextView)findViewById(R.id.sender)).setText(b.getString("name"));
			// Marks a friend as chosen, which enables submission, and switches the result to the
			// branch that adds "from" and "giftclingleid".
			choose_friend=1;
			FROMGIFCARD=1;
			// The returned id becomes the order recipient; a null id keeps the earlier one.
			new_clings_id=b.getString("clingleid");
			if(new_clings_id!=null)
			clingleid=new_clings_id;
			if(b.getString("profileimage")!=null){
				pro_img.setTag(b.getString("profileimage"));
				image_loader.DisplayImage(b.getString("profileimage"), Free_Gift_denomination.this, pro_img);
			}
		}
		break;
	    default:
			break;
	    }
    }
/**
 * Posts an order for quantity 1 at the given price from sender to recipient, and reads
 * GiftOrderID, SolutionId, Amount and the vendor thumbnail URL when success is "Y".
 */
private class submitTask extends AsyncTask<String, Void, Boolean> {
	JSONObject obj;
	JSONObject root_obj,mer_obj,item_obj;
	JSONArray merchantList_array,item_array;
	String img_url,SolutionId,Amount,GiftOrderID;
	
	@Override
	protected void onPreExecute() {
		if (pd != null) {
			pd.dismiss();
		}
		pd = null;
		pd = new ProgressDialog(Free_Gift_denomination.this);
		pd.setMessage("Loading ...");
		pd.show();
	}
	@Override
	protected Boolean doInBackground(String... params) {
    	String res=null;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
	
			keys.add("DeviceId");
			values.add(getDeviceId_2());
			
			keys.add("SolutionId");
			values.add(solution_id);
			
			keys.add("Quantity");
			values.add("1");
			
			keys.add("LanvovoId");
			values.add(from_clingleid);
			
			keys.add("ToLanvovoId");
			values.add(params[1]);
			
			keys.add("Price");
			values.add(params[2]);
		
		try {
	    	PostDataHelper  pdata = new PostDataHelper(keys, values,
	    			Free_Gift_denomination.this.getApplicationContext());
	    	
	    	    res = pdata.postData(params[0]);
	    	if (res == null) {
				return false;
			} else {
			obj = new JSONObject(res);
			root_obj=obj.getJSONObject("response");
			System.out.println(root_obj.toString());
			// If success is not "Y" these fields stay null but the method still returns true, so
			// onPostExecute puts null extras in the result.
			if(root_obj.getString("success").toString().equals("Y")){
				 GiftOrderID=root_obj.getString("GiftOrderID").toString();
				 SolutionId=root_obj.getString("SolutionId").toString();
				 Amount=root_obj.getString("Amount").toString();
				 img_url=root_obj.getString("VendorGraphicImageThumbnail").toString();
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	@Override
	protected void onPostExecute(Boolean res) {
		if (pd != null) {
			pd.dismiss();
		}
		if (res) {
			// Both branches put the order id, solution id, amount, thumbnail bitmap and currency
			// into the launching intent and return it with RESULT_OK; the FROMGIFCARD branch also
			// adds "from" set to "gift" and the picked friend's id.
			if(FROMGIFCARD!=1){
				Log.v("fromgiftcard", "yes");
		    	// The previous thumbnail is recycled before a new one is fetched for img_url; the
		    	// new bitmap is shown in pro_img and also put into the result.
		    	if(vender_thumpnail!=null){
		    		vender_thumpnail.recycle();
		    	}
		    	vender_thumpnail=image_loader.getBitmap(img_url);
		    	pro_img.setImageBitmap(vender_thumpnail);
				Intent i = getIntent();
				i.putExtra("GiftOrderID", GiftOrderID);
				i.putExtra("SolutionId", SolutionId);
				i.putExtra("Amount", Amount);
				i.putExtra("BitmapImage", vender_thumpnail);
				// map.put returns the value it replaces; for the last denomination map that is
				// Currency, so the "sumbol" extra carries the currency and the map keeps the same
				// value.
				i.putExtra("sumbol", map.put("symbol", Currency).toString());
			
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			else{
				Log.v("fromgiftcard", "no");
				if(vender_thumpnail!=null){
					vender_thumpnail.recycle();
		    	}
				vender_thumpnail=image_loader.getBitmap(img_url);
				pro_img.setImageBitmap(vender_thumpnail);
		    	Intent i = getIntent();
				i.putExtra("from", "gift");
				// new_clings_id is the id returned by the friend picker.
				i.putExtra("giftclingleid", new_clings_id);
				i.putExtra("GiftOrderID", GiftOrderID);
				i.putExtra("SolutionId", SolutionId);
				i.putExtra("Amount", Amount);
				i.putExtra("BitmapImage", vender_thumpnail);
				i.putExtra("sumbol", map.put("symbol", Currency).toString());
				setResult(Activity.RESULT_OK, i);
				finish();
			}
							
	}
	}
	}
}
