/*
 * Shows a list of venue categories fetched from a remote API, with a keyword search bar, and opens
 * a different venue screen depending on which row is tapped. onCreate checks connectivity and
 * wires the search button. It starts the background task only when the launching intent carries a
 * "morestring" extra. That task fills tripNamesList, and onPostExecute hands the list to loadList,
 * which builds a fresh MyAdapter. A logout broadcast registered in onCreate finishes the screen,
 * and onDestroy cancels the task, clears the list and image cache, and unregisters that receiver.
 */
package com.lanvovo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.venu.CategorySearchList;
import com.lanvovo.venu.NearbyVenuList;
import com.lanvovo.venu.Venulist;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categorylist_formore extends ListActivity {
	
    
    EditText search_txt,search_nearme;
    MyAdapter adap;
    LayoutInflater mInflater;
    private Button go;
  
    private ProgressDialog pd;
    AsyncTask<String, Void, Boolean> getMoreCategory;
    ImageLoader image_loader;
    String cattable,category,morestring,url,categoryid;
    /**
     * Rebuilt by doInBackground on each load; after a successful load row 0 is the Nearby entry
     * and every other row holds the keys value, name, img and id.
     */
    private ArrayList<HashMap<String, String>> tripNamesList = new ArrayList<HashMap<String, String>>();
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_common_list);
        // Paired with the unregisterReceiver call in onDestroy, which relies on this registration
        // having happened.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
       
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        morestring=getIntent().getStringExtra("morestring");
        categoryid=getIntent().getStringExtra("categoryid");
        category=getIntent().getStringExtra("category");
        // Without a data connection none of the search views are wired, and dialog 0 asks the user
        // to leave.
        if(Utils.isDataConnected(this)){  
               if( morestring !=null ){
            	  findViewById(R.id.search).setVisibility(View.VISIBLE);
			      findViewById(R.id.search1).setVisibility(View.VISIBLE);
			      findViewById(R.id.go).setVisibility(View.VISIBLE);
               // Arguments are the URL, then the More, Page and Limit values posted by
               // doInBackground; this asks for page 1 with up to 25 categories.
               getMoreCategory = new GetAllGategoryForMoreTask().execute("http://api.example/app/api/v2.5/venue/get_categories_list.php", "Y","1","25");  
               }
             search_txt=(EditText)findViewById(R.id.search);
		     search_nearme=(EditText)findViewById(R.id.search1);
		    
		     go=(Button)findViewById(R.id.go);
		     go.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					
	        	    // Hide the keypad when search is done
	        	     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		 imm.hideSoftInputFromWindow(go.getWindowToken(), 0);
							// An empty keyword only shows a toast; the near-me field may be empty
							// and is still passed along as an empty string.
							if(search_txt.getText().length()==0){
								Toast.makeText(getApplicationContext(), R.string.searchtxt, Toast.LENGTH_SHORT).show();
							}
						else
						    if( search_txt.getText()!=null){
						     Intent i = new Intent(Categorylist_formore.this,CategorySearchList.class);
						     i.putExtra("searchkeyword", search_txt.getText().toString());
						     i.putExtra("searchkeywordNearme", search_nearme.getText().toString());
						     i.putExtra("bottonbar","visible");
						     startActivity(i);
						    }
					
	        	}
	        });
      
        }
        else
        {
        	// Built by case 0 of onCreateDialog, whose OK button finishes the activity.
        	showDialog(0);		
        }
        
    }

    /**
     * Each call replaces the adapter, and with it the ImageLoader, rather than updating the
     * previous one.
     */
    public void loadList(ArrayList<HashMap<String, String>> tripNamesList2) {
      
       adap = new MyAdapter(this,tripNamesList2);
       getListView().setAdapter(adap);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        
        // Only id 0 is handled; any other id returns null.
        switch(id) {
            
            case 0:
               
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

		        builder.setTitle(R.string.settitle);
		        builder.setIcon(android.R.drawable.ic_dialog_alert);
		        builder.setMessage(R.string.setmessage)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                        finish();
		                   }
		               });
		        result = builder.create();
		        break;
          }
        
      return result;
      
     }
    
    @Override 
    public void onDestroy() { 
     
        super.onDestroy(); 
     
       // Only a task that is still running is cancelled; a finished one has already delivered its
       // list.
       if (getMoreCategory != null && getMoreCategory.getStatus() == AsyncTask.Status.RUNNING) getMoreCategory.cancel(true); 	
       if(tripNamesList != null){  	tripNamesList.clear();   }
       if(image_loader != null){ 	image_loader.clearCache(); }
       if (mLoggedOutReceiver != null) unregisterReceiver(mLoggedOutReceiver);
       
       
        } 
    
   //Start Get Details Show AsychTask	 
   private class GetAllGategoryForMoreTask extends AsyncTask<String,Void,Boolean>
   {
		@Override
		protected void onPreExecute() {
		    // Dismisses any dialog left by an earlier run, so only one progress dialog is on
		    // screen.
		    if ( pd!=null ) pd.dismiss();
		    pd = null;
			pd = new ProgressDialog(Categorylist_formore.this);
	        pd.setMessage( "Loading ..." );
	        pd.show();
	        
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Assigned on the background thread; onPostExecute reads it only after this method
			// returns, so the UI never receives a half-filled list.
			tripNamesList = new ArrayList<HashMap<String,String>>();
			
	            try {
	                   
	                   // Names and Values are paired by index, so the request sends
	                   // More=params[1], Page=params[2] and Limit=params[3].
	                   ArrayList<String> Values = new ArrayList<String>();ArrayList<String> Names = new  ArrayList<String>();
	                   Names.add("More");
	                   
	                   Values.add(params[1]);
	                   Names.add("Page");
	                   
	                   Values.add(params[2]);
	                   Names.add("Limit");
	                   
	                   Values.add(params[3]);
	                   
	                   PostDataHelper pdata = new PostDataHelper(Names,Values,getApplicationContext());
	                   String res = pdata.postData(params[0]);
	                   // A null response counts as failure, and onPostExecute then leaves the list
	                   // on screen untouched.
	                   if ( res == null ) return false;
	                   // A body without a content object throws, and the catch below treats that
	                   // as a failure.
	                   JSONObject jobj = new JSONObject(res).getJSONObject("content");
	                   
	                   JSONArray item_array = jobj.optJSONArray("item");
	                   // With no item array the list stays empty but the load still reports
	                   // success, so an empty list is shown without the Nearby row.
	                   if( item_array != null ){
	                           HashMap<String,String> map = new HashMap<String,String>();
	                           // getString throws when any of the four keys is missing, so one
	                           // incomplete item aborts the whole load.
	                           for( int i = 0 ; i < item_array.length() ; i++ ){			    	   
	                                    map.put("value", item_array.getJSONObject(i).getString("category").toString());
	                                    map.put("name",item_array.getJSONObject(i).getString("name").toString());
	                                    map.put("img", item_array.getJSONObject(i).getString("image_url").toString());
	                                    map.put("id", item_array.getJSONObject(i).getString("category_id").toString());
	                                    tripNamesList.add(map);
	                                    // A new map for each item keeps rows from sharing one
	                                    // object; the map left over after the loop becomes the
	                                    // Nearby row.
	                                    map = new HashMap<String,String>();
	                           }
	                           map.put("value", "");
	                           map.put("name","Nearby");
	                           map.put("img","http://api.example/app/api/graphics/category_images/nearby@2x.png");
	                           // Inserting at index 0 shifts every item by one: three items give
	                           // four rows, with Nearby at 0 and the items at 1 to 3.
	                           tripNamesList.add(0,map);
	                   }
	            } catch (Exception e) {
	                    e.printStackTrace();
	                    return false;
	            }
	    		return true;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			if(pd != null) pd.dismiss();
		        // On failure only the dialog is dismissed; no error is shown, and any earlier
		        // adapter stays in place.
		        if(res){
		        	loadList(tripNamesList);
				  }
				}
		
	}
	//End Get Details Show AsychTask	
	
	//Start MyAdapter   
 	private class MyAdapter extends BaseAdapter{
 		  ArrayList<HashMap<String,String>> elements; Context ctx;
 		  public MyAdapter(Context context,ArrayList<HashMap<String,String>> mylist){
 			// Also sets the activity's mInflater field, which getView uses to inflate rows.
 			elements = mylist; ctx = context; mInflater = LayoutInflater.from(ctx);
 		    image_loader=new ImageLoader(Categorylist_formore.this);
 		    image_loader.clearCache();
 		}
 		  public boolean isEnabled(int position) {
 		        return true; 
 		  }
 		  public int getCount() {
 		   return elements.size();
 		  }

 		  public Object getItem(int position) {
 		   return elements.get(position);
 		  }

 		  public long getItemId(int position) {
 		   return position;
 		  }

 		  public View getView(final int position, View convertView, ViewGroup parent) {
 		   ViewHolder holder;
 		  
 		   // Rows are inflated once and then recycled; the ViewHolder tag avoids repeated
 		   // findViewById calls on reused rows.
 		   if (convertView == null) {
 		    convertView = mInflater.inflate(R.layout.row_for_category_list, null);

 		    holder = new ViewHolder();
 		    
 		    holder.list_name = (TextView) convertView.findViewById(R.id.list_name);
 		    holder.image=(ImageView) convertView.findViewById(R.id.small_image);
 		   
 		   
 		    convertView.setTag(holder);
 		   } else {
 		    holder = (ViewHolder) convertView.getTag();
 		   }

 		  
 		    holder.list_name.setText(elements.get(position).get("name")); 
 		    holder.image.setVisibility(View.VISIBLE); holder.image.setTag(elements.get(position).get("img"));
 		    image_loader.DisplayImage(elements.get(position).get("img"), Categorylist_formore.this,holder.image);
 		   
 		   
 		    // A new listener is attached on every bind, so a recycled row routes clicks for its
 		    // current position rather than the one it was first built for.
 		    convertView.setOnClickListener(new OnItemClickListener( position,elements));
 		   
 		   return convertView;
 		  }

 		  class ViewHolder {
 		   TextView list_name;
 		   ImageView image;
 		  }

 		  private class OnItemClickListener implements View.OnClickListener {
 		   private int mPosition; private ArrayList<HashMap<String,String>>mylist ;
 		   OnItemClickListener(int position,ArrayList<HashMap<String, String>> newlist) {
 		    mPosition = position; mylist =newlist;
 		   }

 		   public void onClick(View arg0) {
 			  
 				  // Position 0 always opens the nearby screen, matching the Nearby row that
 				  // doInBackground inserts first.
 				  if(mPosition ==0){
 					  	Intent i = new Intent(Categorylist_formore.this, NearbyVenuList.class);
					    i.putExtra("from","checkin");
		                 startActivity(i);
 				  }
 				  else
 				    if(mylist.get(mPosition).get("value").equals("Coffee__Coffee Shops__Coffee Shop")){
 				    	Intent i = new Intent(Categorylist_formore.this, Venulist.class);
		                i.putExtra("Category", mylist.get(mPosition).get("value"));
		                i.putExtra("title", mylist.get(mPosition).get("name"));
		                startActivity(i);
 				      }
 				  else {
 				       // Rows with an id open FinalCategorylist with id, value and name; rows
 				       // without one open Venulist with the cattable field as MainCategory.
 				       if(mylist.get(mPosition).get("id")!=null){
 					    	Intent i = new Intent(Categorylist_formore.this, FinalCategorylist.class);
 					    	i.putExtra("categoryid", mylist.get(mPosition).get("id"));
			                i.putExtra("category", mylist.get(mPosition).get("value"));
			                i.putExtra("title", mylist.get(mPosition).get("name"));
			                startActivity(i);
 					    }
 					    else{ Intent i = new Intent(Categorylist_formore.this, Venulist.class);
	 				          i.putExtra("MainCategory",cattable);
 					          i.putExtra("Category", mylist.get(mPosition).get("value"));
			                  i.putExtra("title", mylist.get(mPosition).get("name"));
			                  startActivity(i);
 					     }
 					
 					 
 				  }
 		   }
 		  }
   }
 	//End MyAdapter 	

	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

        // Runs for the logout action registered in onCreate and closes this screen.
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            finish();
        }
      
    };

}
