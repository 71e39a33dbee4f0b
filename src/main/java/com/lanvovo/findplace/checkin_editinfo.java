/*
 * Shows a place's editable details from the extras and either passes them on to the category
 * picker or posts them to the server. onCreate keeps the values that are not edited in fields,
 * fills the text boxes, and, when online, wires the category and submit clicks. The category click
 * copies every current value into the picker's Intent and closes this form. Submit starts
 * SaveTask, which collects the values on the UI thread, posts them in the background and closes
 * the form only on success. onDestroy releases the shared pd and the logged-out receiver.
 */
package com.lanvovo.findplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Edits a place's info (from Venudetails, or back from the category pickers with the chosen
 * "category"). The category opens SubCategorylist_ForVenuDetailsEdit with every value typed so far;
 * the pickers start a new form with them, so this one closes. Saving posts the place and returns to
 * it.
 */
public class checkin_editinfo extends Activity
{
	/**
	 * Carried through without editing; each is null when its extra is absent.
	 */
	String placeid, source, lat, lon, Email, Area, category;
	
	EditText name, address, city, state, country, zipcode, phone;
	
	private ProgressDialog pd;
	
	AsyncTask<String, Void, Boolean> saveTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_editinfo);
		
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
		
		placeid = getIntent().getStringExtra("placeid");
		source = getIntent().getStringExtra("source");
		lat = getIntent().getStringExtra("lat");
		lon = getIntent().getStringExtra("lon");
		Email = getIntent().getStringExtra("Email");
		Area = getIntent().getStringExtra("Area");
		category = getIntent().getStringExtra("category");
		
		name = (EditText) findViewById(R.id.name);
		address = (EditText) findViewById(R.id.address);
		city = (EditText) findViewById(R.id.city);
		state = (EditText) findViewById(R.id.state);
		country = (EditText) findViewById(R.id.country);
		zipcode = (EditText) findViewById(R.id.zipcode);
		phone = (EditText) findViewById(R.id.phone);
		
		// A missing extra gives null, which the text views show as empty.
		name.setText(getIntent().getStringExtra("placename"));
		address.setText(getIntent().getStringExtra("placeaddress"));
		city.setText(getIntent().getStringExtra("newcity"));
		state.setText(getIntent().getStringExtra("newstate"));
		country.setText(getIntent().getStringExtra("newcountry"));
		zipcode.setText(getIntent().getStringExtra("newzipcode"));
		phone.setText(getIntent().getStringExtra("Phone"));
		((TextView) findViewById(R.id.category)).setText(category);
		
		// Checked after the form is filled, so offline the values still show, but category and
		// submit get no listeners and the alert's OK closes the form.
		if (!Utils.isDataConnected(this))
		{
			showDialog(0);
			return;
		}
		
		findViewById(R.id.category).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(checkin_editinfo.this, SubCategorylist_ForVenuDetailsEdit.class);
				// The name goes under both placename and PlaceName, and the current category is
				// not sent. A new field must be added here and to the prefill above, or its edits
				// are lost when the picker replaces this form.
				i.putExtra("placename", name.getText().toString());
				i.putExtra("PlaceName", name.getText().toString());
				i.putExtra("placeaddress", address.getText().toString());
				i.putExtra("newcity", city.getText().toString());
				i.putExtra("newstate", state.getText().toString());
				i.putExtra("newcountry", country.getText().toString());
				i.putExtra("newzipcode", zipcode.getText().toString());
				i.putExtra("placeid", placeid);
				i.putExtra("source", source);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				i.putExtra("Phone", phone.getText().toString());
				i.putExtra("Email", Email);
				i.putExtra("Area", Area);
				startActivity(i);
				finish();
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Each press starts another SaveTask; onPreExecute dismisses the previous pd, so
				// only one dialog shows.
				saveTask = new SaveTask().execute("http://api.example/app/api/v2.5/venue/editVenue.php");
			}
		});
	}
	
	private String getDeviceId_2()
	{
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	// Posts the edited place; response.status.success "Y" means saved, otherwise its message says why not.
	private class SaveTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Built fresh for each task, so repeated saves never share or duplicate entries.
		 */
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		String message;
		
		@Override
		protected void onPreExecute()
		{
			// Read in onPreExecute because views may only be touched on the UI thread; unedited
			// values such as Email, Area and category go in as they came, possibly null.
			String[][] fields = { { "VenueId", placeid }, { "Name", name.getText().toString() },
					{ "Address", address.getText().toString() }, { "City", city.getText().toString() },
					{ "State", state.getText().toString() }, { "Country", country.getText().toString() },
					{ "ZipCode", zipcode.getText().toString() }, { "Phone", phone.getText().toString() },
					{ "Email", Email }, { "Area", Area }, { "Category", category }, { "Latitude", lat },
					{ "Longitude", lon }, { "DeviceId", getDeviceId_2() } };
			for (String[] field : fields)
			{
				keys.add(field[0]);
				values.add(field[1]);
			}
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(checkin_editinfo.this);
			pd.setMessage("Loading...");
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				String res = new PostDataHelper(keys, values, getApplicationContext()).postData(params[0]);
				if (res == null)
					return false;
				JSONObject status_obj = new JSONObject(res).getJSONObject("response").getJSONObject("status");
				// The message is read before success is checked, so a refusal's text still reaches
				// the toast.
				message = status_obj.getString("message");
				// Compared exactly, so only an upper-case Y counts here.
				return status_obj.getString("success").equals("Y");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (pd != null)
				pd.dismiss();
			// The server's message shows on both outcomes; it stays null only when no answer was
			// parsed.
			if (message != null)
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			// The place (Venudetails) is under this form and loads itself again when it shows.
			if (success)
				finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case 0:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settitle);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.setmessage);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				});
				result = builder.create();
				break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (pd != null)
			pd.dismiss();
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
	}
	
	/**
	 * Field initializers run when the activity is constructed, before onCreate, so this is set
	 * when registerReceiver uses it even though it is declared last.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};
}
