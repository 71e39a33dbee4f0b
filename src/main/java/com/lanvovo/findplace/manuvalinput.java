package com.lanvovo.findplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovo.Getcurrentplace;
import com.lanvovo.R;
import com.lanvovo.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Lets the user enter a new place manually. The latitude and longitude of the
 * place are looked up from the entered address, city and state.
 * 
 */

public class manuvalinput extends Activity {

	EditText address, city,  state, postalcode, phone;

	Button back;

	String code;

	String codenew;

	String[] loc_array;

	String lati, longi;

	String lon, lat;

	String straddress = "";

	String strcity = "";

	
	String strstate = "";

	String strpostalcode = "";

	String strphone = "";

	boolean fromnearbyvenulist,fromleaveclingsearchonly,fromcheckinsearchonly;

	String Newlatitude, Newlagitude;

	ArrayList<HashMap<String, String>> storeLocation = new ArrayList<HashMap<String, String>>();
	
	/**
	 * 
	 * Finishes this screen when the logged-out broadcast is received.
	 */

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		/**
		 * This activity is use for enter new place. Fill in address, city and
		 * state and submit
		 */
		setContentView(R.layout.manuvalinputform);
		// Without a data connection no views are bound and no receiver is registered. Only dialog
		// 0 is shown, and its OK button closes the screen.
		if (Utils.isDataConnected(this))
		{
			/*
			 * This will register broadcast receiver to this activity
			 */
			registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
            address = (EditText) findViewById(R.id.address);
            city = (EditText) findViewById(R.id.cityname);
            state = (EditText) findViewById(R.id.state);
            postalcode = (EditText) findViewById(R.id.postalcode);
            phone = (EditText) findViewById(R.id.phoneno);
           

			// Button that submits the entered place and returns to the previous activity
			back = (Button) findViewById(R.id.backclick);
			Intent i = getIntent();
			fromnearbyvenulist = i.getBooleanExtra("fromnearbyvenulist", false);
			fromleaveclingsearchonly = i.getBooleanExtra("fromleaveclingsearchonly", false);
			fromcheckinsearchonly = i.getBooleanExtra("fromcheckinsearchonly", false);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					straddress = address.getText().toString();
					strcity = city.getText().toString();
					strstate = state.getText().toString();
					strpostalcode = postalcode.getText().toString();
					strphone = phone.getText().toString();
					// Fields are checked in order: address, then city, then state. Only the first
					// empty one shows its message, and nothing is returned until all three are
					// filled.
					if (straddress.equals("")) {
						Toast.makeText(
								getApplicationContext(),
								R.string.straddress,
								Toast.LENGTH_SHORT).show();
					}else if(strcity.equals("")){
						Toast.makeText(
								getApplicationContext(),
								R.string.strcity,
								Toast.LENGTH_SHORT).show();
					}else if(strstate.equals("")){
						Toast.makeText(
								getApplicationContext(),
								R.string.strstate,
								Toast.LENGTH_SHORT).show();
					}
					 else {

						// Joins the three required fields with commas, for example "12 Main St",
						// "Springfield" and "IL" give "12 Main St,Springfield,IL".
						code = straddress + "," + strcity + "," + strstate;
						// getLoc must finish before the intent is built, because the intent reads
						// the coordinates it sets. It looks them up away from the main thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								getLoc();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								Intent i = new Intent(manuvalinput.this,
										Getcurrentplace.class);
								i.putExtra("straddress", straddress);
								i.putExtra("strcity", strcity);
								i.putExtra("strstate", strstate);
								i.putExtra("strpostalcode", strpostalcode);
								i.putExtra("strphone", strphone);
								i.putExtra("newlatitude", Newlatitude);
								i.putExtra("newlagitude", Newlagitude);
								// The origin flags go back unchanged, so the caller can tell which flow
								// opened this screen.
								i.putExtra("fromnearbyvenulist", fromnearbyvenulist);
								i.putExtra("fromleaveclingsearchonly", fromleaveclingsearchonly);
								i.putExtra("fromcheckinsearchonly", fromcheckinsearchonly);
								setResult(Activity.RESULT_OK, i);
								finish();
							}
						}.execute();

					}

				}

				private void getLoc() {
				
					codenew = code;
					// Only spaces are escaped before the text goes into the query, so "12 Main St"
					// becomes "12%20Main%20St".
					codenew = codenew.replace(" ", "%20");
					try {
						SharedPreferences settings1 = getSharedPreferences(
								"twitprefss",
								MODE_PRIVATE);
						// lat and lon are never assigned in this class, so a missing preference
						// key yields null and skips the lookup.
						lati = settings1.getString("lat", lat);
						longi = settings1.getString("long", lon);

						// The lookup runs only when both stored coordinates exist. Otherwise
						// Newlatitude and Newlagitude keep their earlier values, which are null on
						// the first submit.
						if (lati != null && longi != null) {
							storeLocation = new ArrayList<HashMap<String, String>>();
							String[] items = { "Latitude", "Longitude",
									"City", "State" };

							GetAddressParser cp = new GetAddressParser(items,
									"Result", lati, longi);
							cp.createFeed("http://geocode.example/api/Geocode/geocodeByCity.php?searchCity=" + codenew);
							storeLocation = cp.getSecongMethod();
							// Every pass reads element 0, so the first result wins. An empty list
							// leaves the coordinates unchanged.
							for (int i = 0; i < storeLocation.size(); i++) {
								Newlatitude = storeLocation.get(0).get(
										"Latitude");
								Newlagitude = storeLocation.get(0).get(
										"Longitude");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
		}else{
		showDialog(0);
	    }
	
	}

	/**
	 * 
	 * Call when Activity destroyed
	 */

	@Override
	public void onDestroy() {
		super.onDestroy();
		/**
		 * Unregister the broadcast receiver When this screen destroyed
		 */
		if (mLoggedOutReceiver != null) {
			try {
				unregisterReceiver(mLoggedOutReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver is not registered when there was no data connection
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		// Only id 0 builds a dialog; any other id returns null.
		case 0:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			/** Setting the title */

			builder.setTitle(R.string.settitle);

			/** Setting the icon for the Dialog */

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			/** Setting the message */

			builder.setMessage(R.string.setmessage);

			/** Setting the positive button */

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					finish();

				}

			});

			dialog = builder.create();

			break;

		}
		return dialog;
	}

}
