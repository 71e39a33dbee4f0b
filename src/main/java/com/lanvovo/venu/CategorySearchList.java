/*
 * Lists venues found by a keyword search near a location, and lets the user open a venue, add a
 * place by hand or check in under a typed name. onCreate reads the starting keyword, the location
 * text and an optional bottom-bar flag from the intent, fills both search fields and starts a
 * GetAllSearchTask at once. The Go button starts another search with the edited text. The task
 * posts the fields, the stored coordinates, the device id and the user id, then parses the venue
 * items into string maps. On success it hands them to loadList, whose MyAdapter draws each row
 * with a computed distance and opens Venudetails on tap. Without a data connection only the
 * closing alert is shown.
 */
package com.lanvovo.venu;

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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.Getcurrentplace;
import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.lanvovo.profile.MyProfile;
import com.images.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * This class achieves Category search.
 */
public class CategorySearchList extends ListActivity{
			
			/**
			 * Current result rows. A successful search replaces the whole list, and onDestroy
			 * clears it.
			 */
			private ArrayList<HashMap<String, String>> VenuNamesList = new ArrayList<HashMap<String, String>>();
			EditText search_txt,search_txt_me;
		    int pagecount =1;
		    int limit =10;
			String Nearbysearch;
			String searchkeyword;
			String searchkeywordNearme="";
			private ProgressDialog pd;
			private Button go;
			/**
			 * lati and longi come from stored preferences and may stay null, which blanks the
			 * distance column. lanvovoId is "-1" when no id has been stored.
			 */
			String lati,longi,lat,lon,lanvovoId,bottonbar;
			MyAdapter adap;
			
			AsyncTask<String, Void, Boolean> GetAllSearchTask;
			LayoutInflater mInflater;
			ImageLoader image_loader;
			SharedPreferences settings;
			double distanceinkm;

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.nearvenulist);
				// Close this activity when the user logs out.
				registerReceiver(mLoggedOutReceiver,new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
				
				// Either keyword extra may be null. setText(null) then leaves the matching field
				// empty rather than failing.
				searchkeyword = getIntent().getStringExtra("searchkeyword");
				searchkeywordNearme = getIntent().getStringExtra("searchkeywordNearme");
				bottonbar = getIntent().getStringExtra("bottonbar");
				
				settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
				lanvovoId = settings.getString("clingleid", "-1");
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View SearchfooterView = inflater.inflate(R.layout.listfooter_forsearch, null, false);
				// The footer is added before any adapter is set, which older ListView versions
				// require, and loadList only sets the adapter later.
				getListView().addFooterView(SearchfooterView);
				
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);;
			    
			    // When offline, none of the views or listeners below are set up and dialog 0 is
			    // shown instead.
			    if (Utils.isDataConnected(this)) {
					
			    SharedPreferences settings = getSharedPreferences("twitprefss", MODE_PRIVATE);						
				lati = settings.getString("lat", null);
				longi = settings.getString("long", null);
				
				String title = getIntent().getStringExtra("title");
				if(title!=null){
				((TextView)findViewById(R.id.listheader)).setText(title);}

				// Any non-null value of the extra shows the bar; its content is never read.
				if(bottonbar!=null){
					RelativeLayout bottombar = (RelativeLayout) findViewById(R.id.bottombuttons);
					bottombar.setVisibility(android.view.View.VISIBLE);
				}

				
				search_txt = ((EditText)findViewById(R.id.search));
				search_txt_me = ((EditText)findViewById(R.id.search1));
				search_txt.setText(searchkeyword);
				search_txt_me.setText(searchkeywordNearme);
				// Parameter order matters because doInBackground reads the values by index: URL,
				// location text, latitude, longitude, keyword, device id, user id.
				GetAllSearchTask = new GetAllSearchTask().execute(new String[] {"https://api.venues.example/api/v2.5/venue/venue_search.php", search_txt_me.getText().toString(), lati, longi , search_txt.getText().toString(), getDeviceId_2(),lanvovoId});
				go = (Button) findViewById(R.id.go);
				go.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(go.getWindowToken(), 0);
					    // An empty keyword only shows a toast, and no request is sent.
					    if(search_txt.getText().length() == 0 ){
							 Toast.makeText(getApplicationContext(), R.string.entersearch, Toast.LENGTH_SHORT).show();
						}
					    else if(search_txt.getText()!=null){	
					    	// Executing search task
				    		GetAllSearchTask = new GetAllSearchTask().execute(new String[] {"https://api.venues.example/api/v2.5/venue/venue_search.php", search_txt_me.getText().toString(), lati, longi, search_txt.getText().toString(), getDeviceId_2(),lanvovoId});
				    	}
					}
				});
				
				//Getcurrentplace
				findViewById(R.id.addplace).setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View arg0) {
						 /* Call activity to adding current location manually*/
							 if(search_txt.getText().length() == 0 ){
								 Toast.makeText(getApplicationContext(), R.string.searchtxt, Toast.LENGTH_SHORT).show();
							}
							else{
							// Hands the typed name to the manual place screen. If the field is
							// empty, only a toast is shown.
							Intent i = new Intent(CategorySearchList.this,Getcurrentplace.class);
							 i.putExtra("PlaceName", search_txt.getText().toString());
							 startActivity(i);
							}
					 }
				});
				
				findViewById(R.id.checkinhere).setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View arg0) {
						 						 
						 // Asks for confirmation first; the check-in itself starts from the YES
						 // button of dialog 1.
						 showDialog(1);
						}
					});
				
				
				findViewById(R.id.findplace).setVisibility(View.GONE);
				
				
				//bottom bar listner
				Drawable myIcon = getResources().getDrawable( R.drawable.a_explore );
	            Button b_explore = (Button) findViewById(R.id.bottomexplorer);
	            // Only the explorer button gets this icon. Its click listener below does nothing,
	            // so tapping it stays on this screen.
	            b_explore.setCompoundDrawablesWithIntrinsicBounds( null, myIcon, null, null );
	            
				findViewById(R.id.bottomclings).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(CategorySearchList.this,Leave_Lanvovo.class));
						finish();
					}
				});
				
				findViewById(R.id.bottomcheckin).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the nearby list in its check-in search mode and closes this
						// screen.
						Intent i = new Intent(CategorySearchList.this,NearbyVenuList.class);
						i.putExtra("from", "checkin");
						i.putExtra("fromcheckinsearchonly", true);
						startActivity(i);
						finish();
					}
				});
				
				findViewById(R.id.bottomexplorer).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				
				findViewById(R.id.bottomactivity).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// When offline this shows dialog 0, whose OK button closes this activity,
						// instead of opening the activity tab.
						if(!Utils.isDataConnected(CategorySearchList.this)){
							showDialog(0);
						}else{
							Intent i = new Intent(CategorySearchList.this,ActivityTab.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();}
					}
				});
				
				findViewById(R.id.bottomme).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(CategorySearchList.this,MyProfile.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				});
			  }else{showDialog(0);}
		}
		
		/**
		 * The telephony device id is sent as the DeviceId field of every search. Reading it needs
		 * the phone-state permission.
		 */
		private String getDeviceId_2(){
			TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
	
		
		/**
		 * Each load builds a new adapter over the given list, replacing the previous one and its
		 * rows.
		 */
		public void loadList(ArrayList<HashMap<String,String>> elements){
			 adap = new MyAdapter(this, elements);
			 getListView().setAdapter(adap);
		}
		
		// Async task for venue search.  
		private class GetAllSearchTask extends AsyncTask<String, Void, Boolean> {
			/**
			 * Results belong to this task instance and reach the activity only through
			 * onPostExecute on success.
			 */
			private ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
			
			@Override
			protected void onPreExecute() {
				// to ensure it is not already displayed.
				if(pd!=null){pd.dismiss();}
				pd=null;
				pd = new ProgressDialog(CategorySearchList.this);
				pd.setMessage("Loading ...");
				pd.show();
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				// Cleared first so that a reused instance never carries old rows.
				results.clear();
				JSONArray item_array;
				try {
					// Parallel lists: key i is posted with value i, so each add pair must stay
					// together.
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					keys.add("Location");
					values.add(params[1]);
					keys.add("Latitude");
					values.add(params[2]);
					keys.add("Longitude");  
					values.add(params[3]);
					keys.add("Keyword"); 
					values.add(params[4]);
					keys.add("DeviceId");
					values.add(params[5]);
					keys.add("CId");
					values.add(params[6]);
					
					PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
					String res = pdata.postData(params[0]);
					// A null response reports failure, and the rows already on screen stay
					// unchanged.
					if(res==null) return false;  
					
					// A missing response or venues object throws and fails the search. A missing
					// item array just gives an empty, successful result.
					item_array = new JSONObject(res)
									.getJSONObject("response")
									.getJSONObject("venues")
									.optJSONArray("item");
					if(item_array!=null){
					// A fresh map is made after each add, so every row keeps its own fields
					// instead of all rows sharing one map.
					HashMap<String, String> map = new HashMap<String, String>();
					
					for (int i=0; i<item_array.length(); i++) {
						// getString throws when any field is absent. One incomplete item therefore
						// fails the whole search, and no rows are shown.
						map.put("address" , item_array.getJSONObject(i).getString("Address").toString());
						map.put("name" , item_array.getJSONObject(i).getString("Name").toString());
						map.put("Id" , item_array.getJSONObject(i).getString("Id").toString());
						map.put("Image" , item_array.getJSONObject(i).getString("Image").toString());
						map.put("source" , item_array.getJSONObject(i).getString("Source").toString());
						map.put("category" , item_array.getJSONObject(i).getString("Category").toString());
						// The same Id is stored a second time under placeid, which is the key the
						// click listener passes on.
						map.put("placeid" , item_array.getJSONObject(i).getString("Id").toString());
						map.put("gotlatitude" , item_array.getJSONObject(i).getString("Latitude").toString());
						map.put("gotlagitude" , item_array.getJSONObject(i).getString("Longitude").toString());
						map.put("Distance" , item_array.getJSONObject(i).getString("Distance").toString());
						results.add(map);
						map = new HashMap<String, String>();
					}}
					
				} catch(Exception e){
					e.printStackTrace();	  
					return false;
				}
					return true;
				}
			
			@Override
			protected void onPostExecute(Boolean res) {
				
				if(pd!=null) pd.dismiss();
				// Runs on the UI thread. On failure, the old list and adapter stay and no message
				// is shown.
				if(res){ VenuNamesList = results; loadList(VenuNamesList);}
			}
		}
			
		/**
		 * This class provides views for the venue search result list
		 */
		private class MyAdapter extends BaseAdapter {
			ArrayList<HashMap<String,String>> elements;
			Context ctx;
			
			
			public MyAdapter(Context context, ArrayList<HashMap<String,String>> mylist) 
			{
				this.elements = mylist;
				this.ctx = context;
				mInflater = LayoutInflater.from(ctx);
				// Replaces the activity's shared inflater and image loader on every search.
				// onDestroy clears only the loader held at that time.
				image_loader = new ImageLoader(CategorySearchList.this);
				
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
				
				// The position doubles as the row id, since the rows have no numeric key.
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				ViewHolder holder;
				// Rows are recycled: a new view and holder are made only when none is passed in,
				// and otherwise the holder is read back from the tag.
				if (convertView == null) {
						convertView = mInflater.inflate(R.layout.row_for_venu_list, null);
						holder = new ViewHolder();
						holder.list_name = (TextView) convertView.findViewById(R.id.first_row);
						holder.list_address = (TextView) convertView.findViewById(R.id.second_row);
						holder.image=(ImageView)convertView.findViewById(R.id.small_image);
						holder.distance=(TextView) convertView.findViewById(R.id.third_row);
						convertView.setTag(holder);
					}
					
					else 
					{
						holder = (ViewHolder) convertView.getTag();
					}
				//Calculating distance
					if((elements.get(position).containsKey("gotlatitude")) && elements.get(position).get("gotlatitude")!=null && elements.get(position).get("gotlatitude").length()!=0
			        		&& (elements.get(position).containsKey("gotlagitude")) && elements.get(position).get("gotlagitude")!=null && elements.get(position).get("gotlagitude").length()!=0
			        		&& lati!=null && longi!=null)
			        {
					// Runs only when both venue coordinates are non-empty and the stored user
					// position exists. Otherwise the distance text is set to a blank space.
					float dis = distFrom(Float.valueOf(lati), Float.valueOf(longi), Float.valueOf(elements.get(position).get("gotlatitude")), Float.valueOf(elements.get(position).get("gotlagitude")));
					DecimalFormat df = new DecimalFormat("##.##");
					// "##.##" rounds to two decimals, so 111.1706 shows as "111.17 Km". Any
					// distance below about 0.005 km formats as "0" and is shown as "Nearby".
					String dist1 = df.format(dis);					
					if(dist1.equals("0")){
						holder.distance.setText("Nearby");
					}else{holder.distance.setText(dist1+" Km");}
			        }else{holder.distance.setText(" ");}
				// Setting venue name and address to list row
				holder.list_name.setText(Html.fromHtml(elements.get(position).get("name")));
				holder.list_address.setText(Html.fromHtml(elements.get(position).get("address")));
				// The view is tagged with its image URL before the loader is asked to fill it.
				holder.image.setTag(elements.get(position).get("Image"));
			
				image_loader.DisplayImage(elements.get(position).get("Image"), CategorySearchList.this, holder.image);
				// A new listener is attached on every bind, so a recycled row always opens the
				// venue at its current position.
				convertView.setOnClickListener(new OnItemClickListener( position,elements ));
				return convertView;
			}
			
			    //Method to find the distance in km between two points.
				  public float distFrom(float lat1, float lng1, float lat2, float lng2) {
					  

					    // Haversine formula with the earth's radius in miles; the result is then
					    // turned into metres and then kilometres. Example: from 0,0 to 0,1 gives c
					    // ≈ 0.017453, so about 69.09 miles, about 111,170 metres, about 111.17 km.
					    double earthRadius = 3958.75;
					    double dLat = Math.toRadians(lat2-lat1);
					    double dLng = Math.toRadians(lng2-lng1);
					    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
					               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
					               Math.sin(dLng/2) * Math.sin(dLng/2);
					    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
					    double dist = earthRadius * c;

					    //Kilometers -convertion 
					    double meterConversion = 1609;
					    double geopointDistance = dist * meterConversion;
					    double distance = (geopointDistance * 0.001);
				        return (float)distance;
				        

					    }

				private class OnItemClickListener implements OnClickListener {
				   	  private int mPosition;
				   	  private ArrayList<HashMap<String,String>> mylist;
				   	  /**
				   	   * Captures the position and the list as they were when the row was bound.
				   	   */
				   	  OnItemClickListener(int position,ArrayList<HashMap<String,String>> newlist){
				   		  mPosition = position;
				   		  mylist= newlist;
				   	  }
				   	   
				   	  	@Override
				   	  public void onClick(View arg0) {
				   		Intent i = new Intent(CategorySearchList.this,Venudetails.class);
				   		i.putExtra("Category", mylist.get(mPosition).get("category"));
				   		// Venudetails receives the category and the place id taken from the tapped
				   		// row's map.
				   		i.putExtra("Id", mylist.get(mPosition).get("placeid"));
				   		startActivity(i);  
				   		
					  }
				   }
				
			/**
			 * Caches the row's child views so that findViewById runs once per inflated row.
			 */
			class ViewHolder
			{
				TextView list_name, list_address,distance;
				ImageView image;
				
			}	
		}
		
		
		  @Override
			protected Dialog onCreateDialog(final int id) {
				Dialog result = null;
				switch (id) {
				case 0:
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.settitle);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(R.string.setmessage);
					builder.setPositiveButton("OK",
							   new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int whichButton) {
									   // The no-connection alert closes the activity, because
									   // nothing on this screen was set up without a connection.
									   CategorySearchList.this.finish();
								   }
					    });
					result = builder.create();
					break;
				case 1:
					AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
					builder2.setTitle("Lanvovo");
					builder2.setIcon(android.R.drawable.ic_dialog_alert);
					builder2.setMessage("Are you sure about the place name?");
					builder2.setPositiveButton("YES",
							   new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int whichButton) {
									   
									   	// Checks in at a user-named place: every venue field but
									   	// the name is blank, category is the text "null", and the
									   	// user-added flag is set.
									   	Intent i = new Intent(CategorySearchList.this,Common_venu_checkin.class);
								   		i.putExtra("source", "");
								   		i.putExtra("placeid", "");
								   		i.putExtra("placename", search_txt.getText().toString());
								   		i.putExtra("category", "null");
								   		i.putExtra("placeimage", "");
								   		i.putExtra("placeaddress", "");
								   		i.putExtra("lat", "");
								   		i.putExtra("lon", "");
								   		i.putExtra("fromsearch", "yes");
								   		i.putExtra("isUseraddedPlace", true);
								   		startActivity(i);
								   	}
					    });
					builder2.setNegativeButton("NO",
							   new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int whichButton) {
									   }
					    });
					result = builder2.create();
					break;
				
				}
				return result;
			}
			
		  @Override
			public void onDestroy(){
			  	super.onDestroy();
				// Only a running task is cancelled; a finished task or one that never started is
				// left alone.
				if(GetAllSearchTask!=null && GetAllSearchTask.getStatus() == AsyncTask.Status.RUNNING){
					GetAllSearchTask.cancel(true);
				}
				if(VenuNamesList!=null) VenuNamesList.clear();
				if(image_loader!=null)image_loader.clearCache();
				// The receiver field is set when the activity is constructed, so this always
				// unregisters the registration made in onCreate.
				if (mLoggedOutReceiver != null) unregisterReceiver(mLoggedOutReceiver);
			}
		  
		// When any isLoggedOut activity send intent to all other activities that user is logged out so auto close the current windows
		  private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Closes this screen whenever the logout broadcast arrives, including while a
					// search is still loading.
					finish();
				}
			};	
			}
