/*
 * Lets the user pick a gift card amount from a vendor's list and a friend to send it to. onCreate
 * starts GetGiftdenominationTask, which posts the device id, solution id and recipient id, then
 * parses the reply into valuelist. onPostExecute fills the header and passes valuelist to
 * loadList, which builds the spinner; picking an item sets price. A friend chosen through
 * GiftRecentActiveFriendlist comes back in onActivityResult, which replaces clingleid and sets
 * name_selected. The proceed button checks both and swaps the views. submitTask posts an order and
 * returns its details to the caller through setResult.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public class Gift_denomination extends Activity {
	/**
	 * Shared between the tasks and click handlers: clingleid is the recipient and may be replaced
	 * by the friend picker, from_clingleid is the sender read from preferences, link is the
	 * sample-card URL and price is the chosen amount without "$".
	 */
	String clingleid, solution_id, payment_id, ammount, new_clings_id,Disclamier,Currency,link,price,from_clingleid;
	RelativeLayout gift_container;
	int amount_legnth;
	ImageView pro_img, gift_logo, proceedtopay;
	/**
	 * One map per denomination with keys "ammount", "symbol" and "Disclamier", filled by
	 * GetGiftdenominationTask and read by loadList.
	 */
	ArrayList<HashMap<String, String>> valuelist = new ArrayList<HashMap<String, String>>();
	ArrayList<Button> store;
	HashMap<String, String> map;
	private static final int ZooZ_Activity_ID = 1;
	private static final int FRIENDLIST = 2;
	Bitmap vender_thumpnail;
	LinearLayout zooz_wait_container;
	SharedPreferences setting;
	AsyncTask<String, Void, Boolean> runTask, submitTask;
	LayoutInflater mInflater;
	TextView tvheader;
	ImageLoader image_loader;
	Spinner gv;
	String[] amt_value;
	MyAdapter adap;
	LinearLayout ll;
	/**
	 * FROMGIFCARD becomes 1 when no recipient came in the intent or a friend was picked;
	 * submitTask uses it to choose its result extras. name_selected must be 1 before proceedtopay
	 * will continue.
	 */
	int FROMGIFCARD = 0, name_selected = 0, button_click = 0;
	private ProgressDialog pd;
	/**
	 * Closes this screen when the logged-out broadcast arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_denomination);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		setting = getSharedPreferences("twitprefss", MODE_PRIVATE);
		from_clingleid = setting.getString("clingleid", null);
		store = new ArrayList<Button>();
		gift_container = (RelativeLayout) findViewById(R.id.gift_denomination_container);
		zooz_wait_container = (LinearLayout) findViewById(R.id.zooz_wait_container);
		gv = (Spinner) findViewById(R.id.gridview);
		image_loader = new ImageLoader(this);
		pro_img = (ImageView) findViewById(R.id.small_image);
		gift_logo = (ImageView) findViewById(R.id.giftlogo);
		proceedtopay = (ImageView) findViewById(R.id.proceedtopay);
		// A "clingleid" extra means the recipient is already known. Otherwise the id comes from
		// "noclingleid" and the friend chooser is shown, so the user can pick a recipient.
		if (getIntent().getStringExtra("clingleid") != null) {
			Log.v("if", "yes");
			clingleid = getIntent().getStringExtra("clingleid");
			solution_id = getIntent().getStringExtra("solutionid");
		} else {
			Log.v("else", "yes");
			clingleid = getIntent().getStringExtra("noclingleid");
			solution_id = getIntent().getStringExtra("solutionid");
			findViewById(R.id.friendname).setVisibility(View.VISIBLE);
			FROMGIFCARD = 1;
			Log.v("FROMGIFCARD", FROMGIFCARD + "-" + clingleid);

		}

		// With no connection, dialog 0 is shown and its OK button finishes the activity, so none
		// of the listeners below are set.
		if (!Utils.isDataConnected(this)) {
			showDialog(0);
		} else {
			String url = "http://giftservice.example/api/v2.5/Giftango/GetVendorDenominations.php";
			// The fetch is skipped when no id was passed, so the spinner stays empty until the
			// friend picker supplies an id.
			if (clingleid != null)
				runTask = new GetGiftdenominationTask().execute(url, clingleid);
			findViewById(R.id.friendname).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Gift_denomination.this,GiftRecentActiveFriendlist.class);
					startActivityForResult(i, FRIENDLIST);

				}
			});
			findViewById(R.id.samplegiftcard).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The sample card opens only for a link longer than two characters, the same
					// test onPostExecute uses to show the button.
					if(link != null && link.length()>2){
						Intent i = new Intent(Gift_denomination.this, WebViewForAUrl.class);
						Bundle bd= new Bundle();
						bd.putString("url",link);
						i.putExtras(bd);
						startActivity(i);	
						
						
					}
					
				}
			});

			proceedtopay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					// A recipient counts as chosen only when name_selected is 1, which happens
					// only when a profile image came with the recipient.
					if (name_selected==0) {
						
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								Gift_denomination.this);
						alertbox.setTitle("Lanvovo");
						alertbox.setMessage("Please select a friend");
						alertbox.setNeutralButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
									
									}
								});
						alertbox.show();
					} else {
						 // The price must be longer than one character. For example "$5" becomes
						 // price "5", length 1, so the views are not swapped. "$10" becomes "10"
						 // and passes.
						 if (price != null && price.length()>1) {
							findViewById(R.id.denomination).setVisibility(
								View.GONE);
						gift_container.setVisibility(View.GONE);

							zooz_wait_container.setVisibility(View.VISIBLE);
						
						 }
					}
				}
			});
		}

	}

	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this
				.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Android needs the phone-state permission for this call; the value is sent as DeviceId by
		// both tasks.
		return tm.getDeviceId();
	}

	/**
	 * Expects a non-empty list, because element 0 is read for the disclaimer; onPostExecute calls
	 * this only when valuelist is not empty.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements){
		
		
		
		if(elements.get(0).get("Disclamier")!=null){
		final TextView summary = (TextView) findViewById(R.id.summary);
		summary.setText("" + Html.fromHtml("<B>Legal Disclaimer</B><BR><BR><H5>"+elements.get(0).get("Disclamier")+"</H5>"));
		}
		Log.v("list", "elements.size() " + elements.size());
		Log.v("Fr", "elements " + elements.toString());
		
		amt_value = new String[elements.size()];
		// Each label is symbol plus amount with quotes and "]" removed. For example, a map with
		// symbol "$" and ammount "\"25\"]" gives "$25".
		for (int i = 0; i < elements.size(); i++) {
			String temp = elements.get(i).get("symbol")+ elements.get(i).get("ammount").replaceAll("['\"]","");
			amt_value[i] =temp.replaceAll("]","");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, amt_value);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gv.setAdapter(adapter);
		gv.setSelection(0);
		gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> pa,View v, int pos,
					long row1) {
				// Only "$" is stripped, so other currency symbols stay in price.
				price = amt_value[pos].replace("$", "");
				((TextView) findViewById(R.id.amount)).setText(Html.fromHtml(amt_value[pos]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.v("not select", "msg");
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Cancels only tasks still RUNNING and unregisters the receiver added in onCreate. The vendor
	 * bitmap is recycled last, after the tasks that might set it are stopped.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		store.clear();
		store = null;
		if (image_loader != null) {
			image_loader.clearCache();
		}
		if (runTask != null) {

			if (runTask.getStatus() == AsyncTask.Status.RUNNING) {

				runTask.cancel(true);

			}
		}
		if (submitTask != null) {

			if (submitTask.getStatus() == AsyncTask.Status.RUNNING) {

				submitTask.cancel(true);

			}
		}
		if (valuelist != null) {
			valuelist.clear();
		}
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);

		if (vender_thumpnail != null)
			vender_thumpnail.recycle();
		System.gc();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Id 0 is the no-connection alert from onCreate.
		case 0:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});

			result = builder.create();
			break;

		default:
			break;
		}
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Every returning activity restores the denomination view and hides the wait panel that
		// proceedtopay showed.
		gift_container.setVisibility(View.VISIBLE);
		zooz_wait_container.setVisibility(View.GONE);
		Log.v("requestocoed", "" + requestCode);

		if (requestCode == ZooZ_Activity_ID) {
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				
				
			default:
				break;
			}
		} else {
			switch (requestCode) {
			case FRIENDLIST:
				// The picked friend replaces clingleid only when an id came back. name_selected is
				// set only when a profile image came back, so a friend without one still fails the
				// proceed check.
				if (resultCode == Activity.RESULT_OK && data != null) {
					Bundle b = data.getExtras();
					findViewById(R.id.friendname).setVisibility(View.GONE);
					((TextView) findViewById(R.id.sender)).setText(b.getString("name"));
					FROMGIFCARD = 1;
					new_clings_id=b.getString("clingleid");
					if(new_clings_id!=null)
					clingleid = new_clings_id;
					if (b.getString("profileimage") != null) {
						pro_img.setTag(b.getString("profileimage"));
						image_loader.DisplayImage(b.getString("profileimage"),Gift_denomination.this, pro_img);
						name_selected = 1;
					} 

				}
				break;
			}
		}
	}

	/**
	 * Runs with params[0] the service URL and params[1] the recipient id. It fills link,
	 * Disclamier, Currency and valuelist for onPostExecute.
	 */
	private class GetGiftdenominationTask extends
			AsyncTask<String, Void, Boolean> {
		JSONArray merchantList_array;
		JSONObject root_obj, item_obj, obj, mer_obj;
		JSONArray item_array;
		String category, category_id, merchantList;

		@Override
		protected void onPreExecute() {
			// The progress dialog is shared with submitTask, so any earlier one is dismissed
			// before a new one is shown.
			if (Gift_denomination.this.pd != null) {
				Gift_denomination.this.pd.dismiss();
			}
			Gift_denomination.this.pd = null;
			Gift_denomination.this.pd = new ProgressDialog(
					Gift_denomination.this);
			Gift_denomination.this.pd.setMessage("Loading ...");
			Gift_denomination.this.pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			keys.add("DeviceId");
			values.add(getDeviceId_2());

			keys.add("SolutionId");
			values.add(solution_id);

			keys.add("LanvovoId");
			values.add(params[1]);
			try {

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);

				// False only when the post gives no reply. Parse errors are caught below and still
				// return true, so onPostExecute runs with whatever valuelist holds.
				if (res == null) {

					return false;
				} else {

					obj = new JSONObject(res);
					root_obj = obj.getJSONObject("response");
					Log.v("response", root_obj.toString());
					// The sample link is read before the success check, so it can be set even when
					// success is not "Y".
					if(root_obj.has("DesktopSampleLink")){
						link= root_obj.getString("DesktopSampleLink").toString();
						}
					
					if (root_obj.getString("success").toString().equals("Y")) {
						if(root_obj.getString("DisclaimerFlag").equalsIgnoreCase("Y"))
						Disclamier= root_obj.getString("Disclaimer");
						
						Currency= root_obj.getString("Currency").toString();
						// The denominations are taken from the JSON text of the array, split on commas
						ammount = root_obj
								.getJSONArray("inventorydetails").toString();
						String[] temp = ammount.split(",");
						amount_legnth = temp.length;
						for (int i = 0; i < temp.length; i++) {

							map = new HashMap<String, String>();
						    if(i==0)
						    	map.put("ammount",temp[0].replace("[", ""));
						    else
							map.put("ammount", temp[i]);
						    map.put("symbol", Currency);
						    // Every map carries the same symbol and disclaimer, so loadList reads
						    // the disclaimer from element 0 only.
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

		protected void onPostExecute(Boolean res) {

			if (Gift_denomination.this.pd != null) {
				Gift_denomination.this.pd.dismiss();
			}

			// The recipient's name, image and starting price come from the launching intent, not
			// the reply. name_selected follows whether a profile image was passed.
			if (res == true) {
				((TextView) findViewById(R.id.sender)).setText(getIntent()
						.getStringExtra("name"));
				if (getIntent().getStringExtra("profileimage") != null) {
					pro_img.setTag(getIntent().getStringExtra("profileimage"));
					image_loader.DisplayImage(getIntent().getStringExtra(
							"profileimage"), Gift_denomination.this, pro_img);
					name_selected = 1;
				} else {
					pro_img.setImageResource(R.drawable.no_image);
					name_selected = 0;
				}
				findViewById(R.id.giftcard).setVisibility(View.VISIBLE);
				gift_logo.setTag(getIntent()
						.getStringExtra("giftbrandimage"));
				((TextView) findViewById(R.id.amount)).setText(Html
						.fromHtml(getIntent()
								.getStringExtra("StartingPrice")));
				if(link != null && link.length()>2){
					findViewById(R.id.samplegiftcard).setVisibility(View.VISIBLE);
				}
				
				image_loader.DisplayImage(getIntent().getStringExtra(
						"giftbrandimage"), Gift_denomination.this, gift_logo);
				// The first amount is taken as the default price, stripped of quotes and "]" but
				// with no symbol to remove. Selecting a spinner item overwrites it.
				if (!valuelist.isEmpty()) {
					String temp = valuelist.get(0).get("ammount")
							.replaceAll("['\"]", "");
					price = temp.replace("]", "");
					loadList(valuelist);
				}

			}

		}

	}

	private class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> elements;
		Context ctx;

		/**
		 * Builds the activity's shared mInflater and replaces its image_loader, so that loader is
		 * changed for the whole screen.
		 */
		public MyAdapter(Context context,ArrayList<HashMap<String, String>> mylist) {
			
			elements = mylist;
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
			image_loader = new ImageLoader(Gift_denomination.this);
		}
		
		@Override
		public boolean isEnabled(int position) {
			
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
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Rows are reused through a ViewHolder held in the view's tag, so each row is inflated
			// only once.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_for_ammount, null);
				holder = new ViewHolder();
				holder.ammount = (Button) convertView.findViewById(R.id.ammount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Quotes are removed here but a trailing "]" is not, unlike the labels in loadList.
			holder.ammount.setText(elements.get(position).get("symbol")+ elements.get(position).get("ammount").replaceAll("['\"]",""));
			holder.ammount.setOnClickListener(new OnItemClickListener(position,elements, holder.ammount));
			return convertView;
		}

		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			Button button;
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist, Button bt) {
				mPosition = position;
				mylist = newlist;
				button = bt;

			}

			@Override
			public void onClick(View arg0) {
			}
		}
		class ViewHolder {
			Button ammount;

		}

	}

	/**
	 * Expects params[0] the order URL, params[1] the recipient id, params[2] the price and
	 * params[3] the payment id. Quantity is always "1" and the sender comes from from_clingleid.
	 */
	private class submitTask extends AsyncTask<String, Void, Boolean> {
		JSONArray merchantList_array;
		JSONObject root_obj, item_obj, obj, mer_obj;
		JSONArray item_array;
		String img_url, GiftOrderID, SolutionId, Amount;

		@Override
		protected void onPreExecute() {
			if (Gift_denomination.this.pd != null) {
				Gift_denomination.this.pd.dismiss();
			}
			Gift_denomination.this.pd = null;
			Gift_denomination.this.pd = new ProgressDialog(
					Gift_denomination.this);
			Gift_denomination.this.pd.setMessage("Loading ...");
			Gift_denomination.this.pd.show();

		}

		protected Boolean doInBackground(String... params) {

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

			keys.add("PaymentId");
			values.add(params[3]);

			try {

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);

				if (res == null) {
					return false;
				} else {

					obj = new JSONObject(res);
					root_obj = obj.getJSONObject("response");

					System.out.println(root_obj.toString());

					// The order fields are read only when success is "Y". Otherwise they stay
					// null, yet onPostExecute still runs because true is returned.
					if (root_obj.getString("success").toString().equals("Y")) {

						GiftOrderID = root_obj.getString("GiftOrderID")
								.toString();
						SolutionId = root_obj.getString("SolutionId")
								.toString();
						Amount = root_obj.getString("Amount").toString();
						img_url = root_obj.getString(
								"VendorGraphicImageThumbnail").toString();

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		protected void onPostExecute(Boolean res) {

			if (Gift_denomination.this.pd != null) {
				Gift_denomination.this.pd.dismiss();
			}

			if (res == true) {
				// Both branches load the vendor thumbnail and add the order fields to the
				// launching intent before returning it as RESULT_OK and finishing. The FROMGIFCARD
				// branch also adds "from" and the picked friend's id.
				if (FROMGIFCARD != 1) {
					Log.v("fromgiftcard", "yes");
					if (vender_thumpnail != null)
						vender_thumpnail.recycle();
					vender_thumpnail = image_loader.getBitmap(img_url);
					pro_img.setImageBitmap(vender_thumpnail);
					Intent i = getIntent();
					i.putExtra("GiftOrderID",GiftOrderID);
					i.putExtra("SolutionId", SolutionId);
					i.putExtra("Amount", Amount);
					i.putExtra("BitmapImage", vender_thumpnail);
					// map.put returns the symbol already stored in the last parsed denomination
					// map, which is Currency, and that value is what "sumbol" receives.
					i.putExtra("sumbol", map.put("symbol", Currency).toString());
					setResult(Activity.RESULT_OK, i);
					Gift_denomination.this.finish();
				} else {
					Log.v("fromgiftcard", "no");
					if (vender_thumpnail != null)
						vender_thumpnail.recycle();
					vender_thumpnail = image_loader.getBitmap(img_url);
					pro_img.setImageBitmap(vender_thumpnail);
					Intent i = getIntent();
					i.putExtra("from", "gift");
					i.putExtra("giftclingleid", new_clings_id);
					i.putExtra("GiftOrderID", GiftOrderID);
					i.putExtra("SolutionId", SolutionId);
					i.putExtra("Amount", Amount);
					i.putExtra("BitmapImage", vender_thumpnail);
					i.putExtra("sumbol", map.put("symbol", Currency).toString());
					setResult(Activity.RESULT_OK, i);
					Gift_denomination.this.finish();
				}

			}

		}
	}
}
