/*
 * Lets a user add a new place: it centres a map with a single movable pin on the device's last
 * known position, collects a name and category, and posts the place to an add-place endpoint
 * through PostDataHelper. Address or coordinates can come back from a manual-address screen
 * (request code 0) or a pin-picking screen (request code 1); each result recentres the map and
 * sends a full request through GetAllPinMapTask. The Add button sends a shorter request through
 * GetAllPinMapTaskWithoutSelecting with the pin's position. Once either task stores a returned
 * place id, the Add button opens the check-in or details screen instead of posting again.
 */
package com.lanvovo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.findplace.SubCategorylist;
import com.lanvovo.findplace.manuvalinput;
import com.lanvovo.findplace.pinonthemap;
import com.lanvovo.venu.Common_venu_checkin;
import com.lanvovo.venu.Venudetails;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Getcurrentplace extends MapActivity{
	
	TextView categoryname,mapaddress;
	Button addevents;
	EditText placename;
	
	SharedPreferences settings;
	boolean isSelected=false;
	/**
	 * byMap gates centring in the three setMy*Screen methods. The three from* flags arrive with
	 * the launching intent, are forwarded to every child screen, and are overwritten by results
	 * for request codes 0 and 1. fromnearbyvenulist chooses between the check-in and details
	 * screens.
	 */
	boolean byMap=true,fromnearbyvenulist,fromleaveclingsearchonly,fromcheckinsearchonly;
	/**
	 * Set only after registration succeeds, so onDestroy knows unregisterReceiver has something to
	 * remove.
	 */
	boolean receiverRegistered;
	
	/**
	 * Shared by both tasks; each onPreExecute dismisses any leftover dialog before showing a new
	 * one, so only one spinner is visible.
	 */
	private ProgressDialog pd;
	private MapController myMapController;
	private MapView myMapView;
	
	/**
	 * All coordinates are degree strings. lati/longi hold the device fix or saved preferences.
	 * resultLatitude/resultLongitude hold the pin position written by CenterLocation.
	 * newlatitude/newlagitude come from manual input, pinLatitude/pinLongitude from the pin
	 * screen, and lat/lon from the server reply.
	 */
	String strplacename,category,subcategoryvalues,pinLatitude,pinLongitude,lati,resultLatitude,
	resultLongitude,longi,lat,lon,lanvovoId,Newsubcategory,Mainscategory,Id,newlatitude,newlagitude,serverdate;
	
	
	/**
	 * These start as empty strings, so a pin-screen result that arrives before any manual address
	 * still sends non-null address parts. A manual-address result with a missing key sets the
	 * matching field to null.
	 */
	String straddress ="",strcity ="",strstate ="",strpostalcode ="",strphone="" ,Place_Name="";
	int selected_button;
	
	/**
	 * Filled from place_details by either task. A non-null jplaceid switches the Add button from
	 * posting to navigating.
	 */
	String url,jplaceid,source,venu_name,venue_image,venu_address;
	
	/**
	 * Running tasks are kept in these handles so onDestroy can cancel them.
	 */
	AsyncTask<String, Void, Boolean> GetAllPinMapTask,GetAllPinMapTaskWithoutSelecting,getvenulist;
	private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getcurrentplace);
		// Without a data connection none of the setup below runs; showDialog(0) shows the dialog
		// built in onCreateDialog, whose OK button closes the activity.
		if(Utils.isDataConnected(Getcurrentplace.this)){
		
		
		// A logout broadcast reaches mLoggedOutReceiver, which finishes this screen.
		registerReceiver(mLoggedOutReceiver,new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		receiverRegistered=true;
		
		settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
		// "-1" is the value sent as LanvovoId when no id has been stored.
		lanvovoId=settings.getString("clingleid","-1");
		
		
		// Keeps the keyboard closed when the screen opens, even though it has a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Get the sub category values using intent.getextra.....
		subcategoryvalues = getIntent().getStringExtra("subcategoryvalues");
		// The main category comes from the "Newsubcategory" extra. The mapaddress and Add handlers
		// both refuse to continue while it is null.
		Mainscategory=getIntent().getStringExtra("Newsubcategory");
		// This compares references with ==, so the sub category is blanked only when both extras
		// are the same String object or both are null. When both are null, the category label
		// later shows the empty string.
		if(Mainscategory == subcategoryvalues){
			subcategoryvalues="";
		}
		
		// This must run before setMyPlaceScreen, because it fills the lati/longi strings that the
		// map parses to centre itself.
		getCurrentLocation();
		setMyPlaceScreen();
		
		placename=(EditText)findViewById(R.id.placename);
		strplacename=getIntent().getStringExtra("PlaceName");
		fromnearbyvenulist=getIntent().getBooleanExtra("fromnearbyvenulist", false);
		fromleaveclingsearchonly=getIntent().getBooleanExtra("fromleaveclingsearchonly", false);
		fromcheckinsearchonly=getIntent().getBooleanExtra("fromcheckinsearchonly", false);
		
		if (strplacename != null) {
		placename.setText(strplacename.toString());
		}
		
		// equalsIgnoreCase makes "Home" or "HOME" trigger the notice too; the null check comes
		// first so a missing category skips it.
		if (Mainscategory != null && Mainscategory.equalsIgnoreCase("home")) {

			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Lanvovo!");
			alertbox.setMessage(
							"You have categorized the location as Home, so to ensure your privacy Lanvovo will display the address of this location only to your friends. Others will not be able to find the address of this location or check-in here!");
			// The listener is empty, so the button only dismisses the notice.
			alertbox.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface arg0, int arg1) {
						}
					});
			alertbox.show();
		}
		
		categoryname=(TextView)findViewById(R.id.categoryname);
		mapaddress=(TextView)findViewById(R.id.mapaddress);
		addevents=(Button)findViewById(R.id.addevents);
		
		categoryname.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) {
				String strplacenameNew;
				
				strplacenameNew = placename.getText().toString();
				if(strplacenameNew != null ) {
					// SubCategorylist is started with request code 0, so its result is handled by
					// the same onActivityResult branch as the manual-address screen. It receives
					// the typed name and the three origin flags.
					Intent i = new Intent(Getcurrentplace.this,SubCategorylist.class);
					i.putExtra("GetCategory", "getnewplace");
					i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
					i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
					i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
					i.putExtra("PlaceName", strplacenameNew);
					startActivityForResult(i, 0);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.onlyplace,
							Toast.LENGTH_SHORT).show();
				}
				
				
				
			}
		});
		// The label prefers the sub category and falls back to the main category.
		if (subcategoryvalues != null) {
			categoryname.setText(subcategoryvalues);
		}else{
			categoryname.setText(Mainscategory);
		}
		
		mapaddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local shadows the straddress field. The map dialog opens only when a main
				// category is set; otherwise the user gets the placename toast.
				String  straddress = placename.getText().toString().trim();
				if(straddress != null  && Mainscategory != null){
				addressfrommap();	
				}
				else{
					Toast.makeText(getApplicationContext(), R.string.placename,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		addevents.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: an empty name, then a missing category, then whether a
				// place id already exists. Only the last case posts anything.
				Place_Name = placename.getText().toString().trim();
				if(Place_Name.equals("")){
					Toast.makeText(getApplicationContext(), R.string.onlyplace,
							Toast.LENGTH_SHORT).show();
				}
				else if(Mainscategory == null){
					Toast.makeText(getApplicationContext(), R.string.onlycategory,
							Toast.LENGTH_SHORT).show();
				}
				else if (jplaceid != null) {
					// The nearby-venue flow passes the full returned place to the check-in screen;
					// any other flow opens details by main category and id.
					if(fromnearbyvenulist){
						Intent i = new Intent(Getcurrentplace.this, Common_venu_checkin.class);
						i.putExtra("source", source);
						i.putExtra("placeid", jplaceid);
						i.putExtra("placename", venu_name);
						i.putExtra("category", category);
						i.putExtra("placeimage", venue_image);
						i.putExtra("placeaddress", venu_address);
						i.putExtra("lat", lat);
						i.putExtra("lon", lon);
						i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
						i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
						startActivity(i);
						finish();
					}else
					{
						Intent i = new Intent(Getcurrentplace.this, Venudetails.class);
						i.putExtra("Category", Mainscategory);
						i.putExtra("Id", jplaceid);
						startActivity(i);
						finish();
					}
				}else {
					// The 8-element array maps to params[0..7] of
					// GetAllPinMapTaskWithoutSelecting. The coordinates are the pin's position
					// from the last CenterLocation call and stay null if the map was never
					// centred.
					GetAllPinMapTaskWithoutSelecting= new GetAllPinMapTaskWithoutSelecting().execute(new String[] {
							"http://places-api.example/api/v2.5/places/addPlace.php",
							lanvovoId, Place_Name,subcategoryvalues,Mainscategory,
							resultLatitude, resultLongitude, getDeviceId_2() });
				}
				}
		});
		}
		else{
			showDialog(0);
		}
	}
	//alert dialog for adding place by map or manually...
		private void addressfrommap() {

			AlertDialog.Builder ab = new AlertDialog.Builder(Getcurrentplace.this);
			ab.setTitle("Add Location From");
			// Reset to 0 to match the initially checked item, so pressing Ok without touching the
			// list picks index 0.
			selected_button = 0;
			ab.setSingleChoiceItems(Utils.location_tile, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							selected_button = whichButton;
							isSelected = false;
						}
					})

					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Index 0 opens manual entry with request code 0; any other
									// index opens the pin screen with code 1. The request code
									// decides which onActivityResult branch reads the reply.
									if (selected_button == 0) {
										Intent i = new Intent(Getcurrentplace.this,
												manuvalinput.class);
										i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
										i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
										i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
										startActivityForResult(i, 0);
									}
									else {
										Intent i = new Intent(Getcurrentplace.this,
												pinonthemap.class);
										i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
										i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
										i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
										startActivityForResult(i, 1);
									}
								}
							}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
			ab.show();

		}

	

	//Get current location from the network provider, falling back to GPS
	private void getCurrentLocation() {
		
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The network provider's last fix is tried first, then GPS. Both are cached fixes only; no
		// new location is requested.
		Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if (loc == null) {
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// If neither provider has a fix, lati and longi keep their previous values (null on a
		// fresh activity). setMyPlaceScreen's parse then throws and is caught, leaving the map
		// uncentred and resultLatitude unset.
		if(loc != null ){
											
			SharedPreferences settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
			// The stored values are replaced by the fix's coordinates just below.
			lati=settings.getString("lat",lat);
			longi=settings.getString("long",lon);
			//Latitude and Longitude of the last known location
			lati = String.valueOf(loc.getLatitude());
			longi = String.valueOf(loc.getLongitude());
	}
	}
	/**
	 * 
	 * Method: setMyPlaceScreen()
	 * Purpose: centers the map on the current location and places the marker there
	 * 
	 **/
	
    private void setMyPlaceScreen() {


        myMapView = (MapView)findViewById(R.id.mapview);
        myMapController = myMapView.getController();
        myMapView.setBuiltInZoomControls(true);
        // Each of the three setMy*Screen methods rebinds the map and controller and uses zoom
        // level 17 before centring.
        myMapView.getController().setZoom(17);
        
        if (byMap) {
            // Degrees times 1,000,000, truncated to int, give microdegrees; for example
            // "48.8583701" becomes 48858370. Double.valueOf throws on a null or non-numeric
            // string, and the catch then leaves the map where it was.
            try
            {
            	// Created a new GeoPoint of latitude and longitude.
                GeoPoint initGeoPoint = new GeoPoint(
                                    (int)(Double.valueOf(lati)*1000000),
                                    (int)(Double.valueOf(longi)*1000000));
                CenterLocation(initGeoPoint);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
	
    /**
     * This works like setMyPlaceScreen but centres on the coordinates returned by the
     * manual-address screen.
     */
    private void setMyNewPlaceScreen() {


        myMapView = (MapView)findViewById(R.id.mapview);
        myMapController = myMapView.getController();
        myMapView.setBuiltInZoomControls(true);
        myMapView.getController().setZoom(17);
        
        if (byMap) {
            try
            {
            	// Created a new GeoPoint of latitude and longitude.
                GeoPoint initGeoPoint = new GeoPoint(
                                    (int)(Double.valueOf(newlatitude)*1000000),
                                    (int)(Double.valueOf(newlagitude)*1000000));
                CenterLocation(initGeoPoint);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * This works like setMyPlaceScreen but centres on the coordinates returned by the pin-picking
     * screen.
     */
    private void setMyPinONTheMapPlaceScreen() {


        myMapView = (MapView)findViewById(R.id.mapview);
        myMapController = myMapView.getController();
        myMapView.setBuiltInZoomControls(true);
        myMapView.getController().setZoom(17);
        
        if (byMap) {
            try
            {
            	// Created a new GeoPoint of latitude and longitude.
                GeoPoint initGeoPoint = new GeoPoint(
                                    (int)(Double.valueOf(pinLatitude)*1000000),
                                    (int)(Double.valueOf(pinLongitude)*1000000));
                CenterLocation(initGeoPoint);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
	
	
   /**
    * MapActivity requires this override; returning false reports that no route is shown.
    */
   protected boolean isRouteDisplayed() {	    	
   	return false;
	} 
   
   /**
    * Every recentring goes through here, so resultLatitude/resultLongitude always match the pin
    * last drawn. For example, 48858370 / 1E6 gives "48.85837", the value the Add button sends.
    */
   private void CenterLocation(GeoPoint centerGeoPoint) {
	   
       myMapController.animateTo(centerGeoPoint);
       myMapController.setCenter(centerGeoPoint);
       resultLatitude=String.valueOf((centerGeoPoint.getLatitudeE6()/1E6));
        resultLongitude=String.valueOf((centerGeoPoint.getLongitudeE6()/1E6));
       placeMarker(centerGeoPoint.getLatitudeE6(),centerGeoPoint.getLongitudeE6());
   }
    private void placeMarker(int latitude, int longitude) {
        // Bounds are set to the drawable's intrinsic size so the overlay can draw it. Clearing the
        // overlays first keeps at most one pin on the map.
        Drawable marker=getResources().getDrawable(R.drawable.pin);

        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

        if (!myMapView.getOverlays().isEmpty()) {
            myMapView.getOverlays().clear();
        }
        
        myMapView.getOverlays().add(new InterestingLocations(marker,latitude,longitude));
    }
    
    /**
     * An overlay holding exactly one item at the given microdegree point. Its touch handler lets a
     * tap move the pin.
     */
    class InterestingLocations extends ItemizedOverlay<OverlayItem> {

        private List<OverlayItem> locations = new ArrayList<OverlayItem>();
        private Drawable marker;
        private OverlayItem myOverlayItem;
        boolean MoveMap;
        
        public InterestingLocations(Drawable defaultMarker,int LatitudeE6,int LongitudeE6) {
            super(defaultMarker);
            marker = defaultMarker;
            
            GeoPoint myPlace = new GeoPoint(LatitudeE6,LongitudeE6);
            myOverlayItem = new OverlayItem(myPlace, "My Place", "My Place");
            locations.add(myOverlayItem);
                        
            // ItemizedOverlay needs populate() after its items are added; populate reads them back
            // through size() and createItem().
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return locations.get(i);
        }

        @Override
        public int size() {
            return locations.size();
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow){
              super.draw(canvas, mapView, shadow);                   
              // boundCenterBottom anchors the pin so its bottom centre, rather than its corner,
              // sits on the point.
              boundCenterBottom(marker);
          }

        /**
         * When the finger is lifted without a drag, the touched pixel becomes a GeoPoint and the pin moves there.
         * ACTION_DOWN resets MoveMap for each new touch.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) 
        {
          int Action = event.getAction();
       
          switch(Action)
          {
          //---when user lifts his finger---
          case MotionEvent.ACTION_UP:
          {
              // MoveMap is false only if no ACTION_MOVE arrived since the last ACTION_DOWN. A tap
              // moves the pin, while a drag just pans the map.
              if (!MoveMap) {
                  Projection proj = myMapView.getProjection();
                  // The projection converts the lifted finger's screen pixel into a map
                  // coordinate.
                  GeoPoint loc = proj.fromPixels((int)event.getX(), (int)event.getY());
                  
                  // Let's draw a new marker
                    myMapView.getOverlays().remove(0);
                  CenterLocation(loc);
              }
              break;
          }
          case MotionEvent.ACTION_MOVE:
              MoveMap = true;
              break;
          case MotionEvent.ACTION_DOWN:
              MoveMap = false;
          	break;
          }
          // The event is still passed to the base class, so taps and pans keep their normal map
          // handling.
          return super.onTouchEvent(event,mapView);
        }
     }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 serves both SubCategorylist and the manual-address screen; request code 1
		// serves the pin-picking screen.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) { // That means everything goes fine.
				if (data != null) {
				Bundle b = data.getExtras();
				straddress = b.getString("straddress");
				strcity = b.getString("strcity");
				strstate = b.getString("strstate");
				strpostalcode = b.getString("strpostalcode");
				strphone = b.getString("strphone");
				newlatitude = b.getString("newlatitude");
				newlagitude = b.getString("newlagitude");
				// Bundle.getBoolean returns false for a missing key, so the flags reset to false
				// if the returning screen omits them.
				fromnearbyvenulist=b.getBoolean("fromnearbyvenulist");
				fromleaveclingsearchonly=b.getBoolean("fromleaveclingsearchonly");
				fromcheckinsearchonly=b.getBoolean("fromcheckinsearchonly");
				// The map recentres on the manual coordinates before the address check. A null or
				// bad value is caught inside and leaves the map unchanged.
				setMyNewPlaceScreen();
				
				// A request is sent only when address, city and state are all present; otherwise
				// the correctadd toast is shown.
				if(straddress != null && strcity!= null && strstate != null ){
					
					if(straddress != null && strcity!= null && strstate != null ){
						mapaddress.setText(straddress+","+strcity+","+strstate);
					}
					strplacename=placename.getText().toString();
				// Manual coordinates are used when both are present. Otherwise the saved
				// "lat"/"long" preferences are used, with the server-returned lat/lon (possibly
				// null) as defaults.
				if (newlatitude != null && newlagitude != null) {
					// The 13-element array order must match the params indexes read in
					// GetAllPinMapTask.doInBackground.
					GetAllPinMapTask= new GetAllPinMapTask().execute(new String[] {"http://places-api.example/api/v2.5/places/addPlace.php",
					lanvovoId,strplacename,straddress,strcity,strstate,strpostalcode,strphone,subcategoryvalues,Mainscategory,newlatitude,
					newlagitude,getDeviceId_2()});
				}else{
					SharedPreferences settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
					lati=settings.getString("lat",lat);
					longi=settings.getString("long",lon);
					 GetAllPinMapTask= new GetAllPinMapTask().execute(new String[] {"http://places-api.example/api/v2.5/places/addPlace.php",
							 lanvovoId,strplacename,straddress,strcity,strstate,strpostalcode,strphone,subcategoryvalues,Mainscategory,lati,
							 longi,getDeviceId_2()});
				}
				
			}else{
				Toast.makeText(getApplicationContext(), R.string.correctadd,
						Toast.LENGTH_SHORT).show();
				}
		}
		}
		break;
		
case 1:
if (resultCode == RESULT_OK) { // That means everything goes fine.
if (data != null) {
Bundle b = data.getExtras();
pinLatitude = b.getString("pinLatitude");
pinLongitude = b.getString("pinLongitude");
fromnearbyvenulist=b.getBoolean("fromnearbyvenulist");
fromleaveclingsearchonly=b.getBoolean("fromleaveclingsearchonly");
fromcheckinsearchonly=b.getBoolean("fromcheckinsearchonly");
// With both pin coordinates present, the map recentres and the request carries them, along with
// whatever address parts the fields hold from earlier results (initially empty strings).
if(pinLatitude != null && pinLongitude != null){
setMyPinONTheMapPlaceScreen();
strplacename=placename.getText().toString();
GetAllPinMapTask= new GetAllPinMapTask().execute(new String[] {"http://places-api.example/api/v2.5/places/addPlace.php",
		lanvovoId, strplacename,straddress,strcity,strstate,strpostalcode,strphone,subcategoryvalues, Mainscategory,
		pinLatitude, pinLongitude, getDeviceId_2() });
}
else{
// With a missing pin coordinate, this falls back to the saved preference coordinates, as the
// manual-address branch does.
SharedPreferences settings = getSharedPreferences("twitprefss", MODE_PRIVATE);
lati=settings.getString("lat",lat);
longi=settings.getString("long",lon);
strplacename=placename.getText().toString();
 GetAllPinMapTask= new GetAllPinMapTask().execute(new String[] {"http://places-api.example/api/v2.5/places/addPlace.php",
		 lanvovoId,strplacename,straddress,strcity,strstate,strpostalcode,strphone,subcategoryvalues,Mainscategory,
		 lati,longi,getDeviceId_2()});
}
}
}
break;

}
}
	/**
	 * Posts a full add-place request: URL, id, name, address parts, categories, coordinates and
	 * device id. It stores the returned place in the activity fields.
	 */
	class GetAllPinMapTask extends AsyncTask<String, Void, Boolean> {
		
		JSONObject obj,root_obj,status_obj,placedetails_obj;
	
		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Getcurrentplace.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				// keys and values are parallel lists. params[0] is the URL and params[1..12] fill
				// the keys in this fixed order.
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				
				keys.add("LanvovoId"); values.add(params[1]);
				keys.add("Name"); values.add(params[2]);
				keys.add("Address"); values.add(params[3]);
				keys.add("City"); values.add(params[4]);
				keys.add("State"); values.add(params[5]);
				keys.add("ZipCode"); values.add(params[6]);
				keys.add("Phone"); values.add(params[7]);
				keys.add("Category"); values.add(params[8]);
				keys.add("MainCategory"); values.add(params[9]);
				keys.add("Latitude"); values.add(params[10]);
				keys.add("Longitude"); values.add(params[11]);
				keys.add("DeviceId"); values.add(params[12]);
				
				PostDataHelper pdata = new PostDataHelper(keys,values,Getcurrentplace.this.getApplicationContext());
				String res = pdata.postData(params[0]);
				
				// A null response makes the task return false, which leads to the busy toast.
				if(res==null)
					return false;
				
				// The reply must nest response → status → place_details. Any missing key throws
				// JSONException, which the catch below turns into false.
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");
				placedetails_obj = status_obj.getJSONObject("place_details");
				
				// These activity fields are written on the background thread and read on the UI
				// thread after onPostExecute. source receives the same Id as jplaceid.
				jplaceid = placedetails_obj.getString("Id").toString();
				source = placedetails_obj.getString("Id").toString();
				venu_name = placedetails_obj.getString("Name").toString();
				category = placedetails_obj.getString("Category").toString();
				venue_image = placedetails_obj.getString("ImageUrl").toString();
				venu_address = placedetails_obj.getString("Address").toString();
				lat = placedetails_obj.getString("Latitude").toString();
				lon = placedetails_obj.getString("Longitude").toString();
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean res) {
			
			if (pd != null)
				pd.dismiss();
			// A false result short-circuits before status_obj is touched and shows the busy toast,
			// as does a reply without "success". "Y" shows nothing but leaves jplaceid set, so the
			// next Add press navigates. "N" shows the server's reason.
			if (res && status_obj.has("success")) {
				try {
					if (status_obj.getString("success").equalsIgnoreCase("Y")) {
						
					}else if(status_obj.getString("success").equalsIgnoreCase("N")){
						Toast.makeText(Getcurrentplace.this.getApplicationContext(),status_obj.getString("reason").toString(),
								Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(Getcurrentplace.this.getApplicationContext(), "Server is too busy, Try Later", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Posts a shorter add-place request with only id, name, categories, pin coordinates and device
	 * id. On success it navigates straight on.
	 */
	class GetAllPinMapTaskWithoutSelecting extends AsyncTask<String, Void, Boolean> {
		
		JSONObject obj,root_obj,status_obj,placedetails_obj;
	
		@Override
		protected void onPreExecute() {
			if (pd != null) {
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Getcurrentplace.this);
			pd.setMessage("Loading ...");
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				
				// params[1..7] fill these keys in order; params[0] is the URL.
				keys.add("LanvovoId"); values.add(params[1]);
				keys.add("Name"); values.add(params[2]);
				keys.add("Category"); values.add(params[3]);
				keys.add("MainCategory"); values.add(params[4]);
				keys.add("Latitude"); values.add(params[5]);
				keys.add("Longitude"); values.add(params[6]);
				keys.add("DeviceId"); values.add(params[7]);
				
				PostDataHelper pdata = new PostDataHelper(keys,values,Getcurrentplace.this.getApplicationContext());
				String res = pdata.postData(params[0]);
				
				if(res==null)
					return false;
				
				obj = new JSONObject(res);
				root_obj = obj.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");
				placedetails_obj = status_obj.getJSONObject("place_details");
				
				jplaceid = placedetails_obj.getString("Id").toString();
				source = placedetails_obj.getString("Id").toString();
				venu_name = placedetails_obj.getString("Name").toString();
				category = placedetails_obj.getString("Category").toString();
				venue_image = placedetails_obj.getString("ImageUrl").toString();
				venu_address = placedetails_obj.getString("Address").toString();
				lat = placedetails_obj.getString("Latitude").toString();
				lon = placedetails_obj.getString("Longitude").toString();
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean loginError) {			
			if (pd != null)
				pd.dismiss();
			// The Boolean result is not consulted; the outcome depends on status_obj. If the
			// request failed before the status was parsed, status_obj is null and no message is
			// shown.
			if (status_obj != null && status_obj.has("success")) {
				try {
					if (status_obj.getString("success").equalsIgnoreCase("Y")) {
												
						// On success this navigates exactly as the Add button does when a place id
						// already exists, finishing this screen.
						if(fromnearbyvenulist){
							Intent i = new Intent(Getcurrentplace.this, Common_venu_checkin.class);
							i.putExtra("source", source);
							i.putExtra("placeid", jplaceid);
							i.putExtra("placename", venu_name);
							i.putExtra("category", category);
							i.putExtra("placeimage", venue_image);
							i.putExtra("placeaddress", venu_address);
							i.putExtra("lat", lat);
							i.putExtra("lon", lon);
							i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
							i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
							startActivity(i);
							finish();
						}else
						{
							Intent i = new Intent(Getcurrentplace.this, Venudetails.class);
							i.putExtra("Category", Mainscategory);
							i.putExtra("Id", jplaceid);
							startActivity(i);
							finish();
						}
					}
					else if(status_obj.getString("success").equalsIgnoreCase("N")){
						Toast.makeText(Getcurrentplace.this.getApplicationContext(),status_obj.getString("reason").toString(),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the telephony device id, which is sent as DeviceId with every add request.
	 */
	private String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return deviceId;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only running tasks are cancelled. cancel(true) may interrupt an in-flight post, and a
		// cancelled task skips onPostExecute.
		if (GetAllPinMapTaskWithoutSelecting != null && GetAllPinMapTaskWithoutSelecting.getStatus() == AsyncTask.Status.RUNNING) {
			GetAllPinMapTaskWithoutSelecting.cancel(true);
		}
		if (GetAllPinMapTask != null && GetAllPinMapTask.getStatus() == AsyncTask.Status.RUNNING) {
			GetAllPinMapTask.cancel(true);
		}
		// the receiver is only registered when a data connection was available
		if (mLoggedOutReceiver != null && receiverRegistered) {
			unregisterReceiver(mLoggedOutReceiver);
		}
	}
	
	/**
	 * Registered in onCreate for the logged-out action; on receipt it simply finishes the screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * Only id 0 builds a dialog, shown when no data connection is found; any other id returns
	 * null. Its OK button finishes the activity.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
        case 0:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settitle);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.setmessage);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Getcurrentplace.this.finish();
                    }
            });
            result = builder.create();
            break;
        }
        return result;
    }
	
}
