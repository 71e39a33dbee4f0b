/*
 * Shows a points summary screen built from a JSON string that the launching intent carries under
 * "response". onCreate binds the views and listeners, then picks one of three AsyncTasks by which
 * marker extra is present: "tip", then "image", then "cling" or "checkin". Each task parses point
 * reasons, badges and leaderboard rows on a worker thread. Its onPostExecute then fills the
 * reasons table, the badge area, the top-three ranks and a points-gap message. The tasks share the
 * activity's progress dialog pd, append to the activity-level badge_list that the badge click
 * handlers read, and set leaderboardcount, which gates the leaderboard link; back navigation picks
 * its destination from intent flags and isFirstCheckin.
 */
package com.lanvovo.points;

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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.ActivityTab;
import com.lanvovo.friend.DisplayBadgeDetails;
import com.lanvovo.friend.Friendslistland;
import com.lanvovo.leavingclingle.Leave_Lanvovo;
import com.lanvovo.profile.LeaderboardList;
import com.lanvovo.venu.Venudetails;
import com.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commmon_clinglepoint extends Activity
{
	String response;
	String responseprev;
	String points;
	String summary;
	String UserPoint;
	String point_summary;
	String point_image;
	String action_summary;
	String action_points;
	TextView tvsecond_rank_point;
	TextView tvfirst_rank_point;
	TextView tvthird_rank_point;
	TextView yourcount;
	TextView yourrank;
	TextView first_row;
	TextView second_row;
	TextView view;
	TextView lastsevendays;
	TextView lastsevendayscount;
	/**
	 * Preferences file "twitprefss"; its "clingleid" entry (default "-1") is matched against
	 * leaderboard LanvovoId values to find the current user and is forwarded to
	 * DisplayBadgeDetails.
	 */
	SharedPreferences setting;
	ImageView firstimage;
	ImageView secondimage;
	ImageView yourimage;
	ImageView thirdimage;
	boolean isUseraddedPlace;
	ImageLoader image_loader;
	String cling_status;
	/**
	 * Shared by all three tasks: each onPreExecute dismisses any dialog still held here before
	 * showing a fresh "Loading ..." one, and each onPostExecute dismisses it whether or not
	 * parsing succeeded.
	 */
	private ProgressDialog pd;
	ArrayList<HashMap<String, String>> badge_details;
	ArrayList<HashMap<String, String>> leader;
	/**
	 * These flags come from intent extras in onCreate. Together with isUseraddedPlace and
	 * isFirstCheckin they decide in onBackPressed which screen opens next.
	 */
	boolean fromvenue;
	boolean fromleaveclinge;
	boolean fromcheckinsearchonly;
	boolean fromleaveclingsearchonly;
	String BadgeImage;
	String BadgeMsg;
	String BadgeReason;
	ArrayList<HashMap<String, String>> points_details;
	TextView pointstoreach;
	/**
	 * Set only by GetPointsTask, when the response carries FirstCheckin "Y" in any case; while
	 * true, back navigation goes to ActivityTab ahead of every other flag.
	 */
	boolean isFirstCheckin=false;
	Button firstcheckin;
	 /**
	  * Number of parsed leaderboard rows, written from whichever task's background thread ran. It
	  * stays 0 when Details is empty or parsing failed before it, and the leader container click
	  * needs more than 2.
	  */
	 int leaderboardcount=0;
	  /**
	   * Unlike the task-local lists, this one belongs to the activity: the tasks append badges to
	   * it and the two badge click handlers read the BadgeId of its first entry.
	   */
	  ArrayList<HashMap<String, String>> badge_list = new ArrayList<HashMap<String, String>>();
	String leader_info = "";
	String points_info = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_lanvovo);
		// Intent flags are read before the connection check, so onBackPressed has them even on the
		// offline path, where no views are bound and no receiver is registered.
		fromvenue=getIntent().getBooleanExtra("fromvenue", false);
		isUseraddedPlace=getIntent().getBooleanExtra("isUseraddedPlace", false);
		fromleaveclinge=getIntent().getBooleanExtra("fromleaveCling", false);
		fromleaveclingsearchonly=getIntent().getBooleanExtra("fromleaveclingsearchonly", false);
		fromcheckinsearchonly=getIntent().getBooleanExtra("fromcheckinsearchonly", false);
		System.out.println("fromleaveclingsearchonly NEW VAL"+fromleaveclingsearchonly);
		if (Utils.isDataConnected(Commmon_clinglepoint.this))
		{
			// Lets a logout broadcast close this screen through mLoggedOutReceiver; registration
			// happens only in this connected branch.
			registerReceiver(mLoggedOutReceiver, new IntentFilter("com.lanvovo.ACTION_LOGGED_OUT"));
			setting = getSharedPreferences("twitprefss", Activity.MODE_PRIVATE);
			secondimage = (ImageView) this.findViewById(R.id.secondimage);
			firstimage = (ImageView) this.findViewById(R.id.oneimage);
			thirdimage = (ImageView) this.findViewById(R.id.thirdrank);
			yourimage = (ImageView) this.findViewById(R.id.yourimage);
			tvsecond_rank_point = (TextView) this.findViewById(R.id.secondranktext);
			tvfirst_rank_point = (TextView) this.findViewById(R.id.firstranktext);
			tvthird_rank_point = (TextView) this.findViewById(R.id.thirdranktext);
			yourrank = (TextView) this.findViewById(R.id.yourrank);
			yourcount = (TextView) this.findViewById(R.id.yourcount);
			pointstoreach = (TextView) this.findViewById(R.id.pointstoreach);
			lastsevendays = (TextView) this.findViewById(R.id.lastseven);
			lastsevendayscount = (TextView) this.findViewById(R.id.lastsevencount);
			// The last-seven-days views and divider start hidden, and no task makes them visible
			// again; the tasks only change their text.
			lastsevendays.setVisibility(View.GONE);
			lastsevendayscount.setVisibility(View.GONE);
			this.findViewById(R.id.div1).setVisibility(View.GONE);

			firstcheckin=(Button)findViewById(R.id.firstcheckin);
			// Both badge views open DisplayBadgeDetails for the first entry in badge_list and pass
			// the stored user id; the tasks hide these views when the badge list comes back empty.
			this.findViewById(R.id.badgeimg).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i=new Intent(Commmon_clinglepoint.this,DisplayBadgeDetails.class);
					// The id and badge are looked up at click time, not at setup, so they reflect
					// whatever the task has appended to badge_list by then.
					i.putExtra("new_clings_id", setting.getString("clingleid", "-1"));
					i.putExtra("badgeId", badge_list.get(0).get("BadgeId"));					
					startActivity(i);
				}
			});
			this.findViewById(R.id.badgetxt).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i=new Intent(Commmon_clinglepoint.this,DisplayBadgeDetails.class);
					i.putExtra("new_clings_id", setting.getString("clingleid", "-1"));
					i.putExtra("badgeId", badge_list.get(0).get("BadgeId"));					
					startActivity(i);
				}
			});
			
			// Tapping the first check-in banner only hides it; isFirstCheckin stays set, so back
			// still routes to ActivityTab.
			firstcheckin.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					firstcheckin.setVisibility(View.GONE);
					
				}
			});
			
			this.findViewById(R.id.home).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(Commmon_clinglepoint.this,ActivityTab.class));
				}
			});
			
			this.findViewById(R.id.invitefriends).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(Commmon_clinglepoint.this,Friendslistland.class));
				}
			});
			// The full leaderboard opens only with three or more parsed rows, the same threshold
			// at which the tasks fill the top-three view.
			this.findViewById(R.id.leadercontainer).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(leaderboardcount>2){
						startActivity(new Intent(Commmon_clinglepoint.this,LeaderboardList.class));
						}
					
				}
			});
		

			
			
			
			
			
			
			
			if (Utils.LOGTHIS)
			{
			}
			// Branch order sets precedence: a "tip" marker wins over "image", which wins over
			// "cling" and "checkin", and the last two both run GetPointsTask. With no "response"
			// extra, or none of the markers, no task runs and the layout stays as inflated.
			if (getIntent().getStringExtra("response") != null)
			{
				if (getIntent().getStringExtra("tip") != null)
				{
					new GetTipsTask().execute(getIntent().getStringExtra("response"));
				}
				else if (getIntent().getStringExtra("image") != null)
				{
					new GetImagesTask().execute(getIntent().getStringExtra("response"));
				}
				else if (getIntent().getStringExtra("cling") != null)
				{
					new GetPointsTask().execute(getIntent().getStringExtra("response"));
				}
				else if (getIntent().getStringExtra("checkin") != null)
				{
					new GetPointsTask().execute(getIntent().getStringExtra("response"));
				}
			}
			// Assigned after the task starts but still before any onPostExecute uses it, because
			// onPostExecute runs on the main thread only after onCreate has returned.
			image_loader = new ImageLoader(this);
		}
		else
		{
			// Dialog id 0 is built in onCreateDialog; its OK button finishes the activity.
			showDialog(0);
		}
	}

	/**
	 * Parses a response shaped {"response":{"status":{...}}}. Its own summary, UserPoint, action
	 * values and TotalFriends shadow the activity fields of the same names, so its onPostExecute
	 * reads only what its own doInBackground set.
	 */
	private class GetImagesTask extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject obj;
		String response;
		JSONObject root_obj;
		private final ProgressDialog dialog = new ProgressDialog(Commmon_clinglepoint.this);
		JSONObject status_obj;
		JSONObject deals_obj;
		JSONObject leader_obj;
		JSONArray point_array;
		JSONArray badge_array;
		JSONArray detail_array;
		JSONArray deals_array;
		String points;
		String point_image;
		String point_summary;
		String summary;
		String cling_status;
		String BadgeMsg;
		String BadgeImage;
		String BadgeReason;
		String UserPoint;
		String action_summary;
		String action_points;
		String TotalFriends;
		HashMap<String, String> detail_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> detail_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> deal_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> deal_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> point_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> point_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> badge_map = new HashMap<String, String>();

		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = null;
			// pd is replaced rather than reused, so the dialog shown belongs to this task until
			// its onPostExecute, or a later task's onPreExecute, dismisses it.
			pd = new ProgressDialog(Commmon_clinglepoint.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		protected Boolean doInBackground(final String... args)
		{
			try
			{
				// The string handed to execute() is not read; the task fetches the same extra
				// again from the activity's intent.
				if (getIntent().getStringExtra("response") == null)
				{
					return false;
				}
				else
				{
					// getJSONObject, getJSONArray and getString throw JSONException when a key is
					// absent. Any missing required key, for instance LeaderBoard or TotalFriends,
					// therefore makes the task return false and leaves the screen unfilled.
					root_obj = new JSONObject(getIntent().getStringExtra("response")).getJSONObject("response");
					status_obj = root_obj.getJSONObject("status");
					UserPoint = status_obj.getString("UserPoint");
					summary = status_obj.getString("SummaryMessage");
					action_summary = status_obj.getString("TotalActionPointsMessage");
					action_points = status_obj.getString("TotalActionPoints");
					TotalFriends = status_obj.getString("TotalFriends");
					// PointsReasons must be present, though it may be empty; an empty array leaves
					// point_list empty and the table blank.
					point_array = status_obj.getJSONArray("PointsReasons");
					if (point_array.length() != 0)
					{
						for (int i = 0; i < point_array.length(); i++)
						{
							// Each pass fills the current map, adds it, then swaps in a fresh map,
							// so every list entry is a distinct object. Reusing one map would make
							// all entries show the last row. For
							// {"Points":"10","Reason":"Check-in"} the entry holds point=10 and
							// point_summary=Check-in.
							point_map.put("point", point_array.getJSONObject(i).getString("Points"));
							point_map.put("point_image", point_array.getJSONObject(i).getString("Image"));
							point_map.put("point_summary", point_array.getJSONObject(i).getString("Reason"));
							point_list.add(point_map);
							point_map = new HashMap<String, String>();
						}
					}
					badge_array = status_obj.getJSONArray("BadgesReasons");
					if (badge_array.length() != 0)
					{
						for (int i = 0; i < badge_array.length(); i++)
						{
							// Badges go into the activity-level badge_list, so rows from this
							// response are appended after anything already there.
							badge_map.put("BadgeMsg", badge_array.getJSONObject(i).getString("BadgeMsg"));
							badge_map.put("BadgeImage", badge_array.getJSONObject(i).getString("BadgeImage"));
							badge_map.put("BadgeReasons", badge_array.getJSONObject(i).getString("Reason"));
							badge_map.put("BadgeId", badge_array.getJSONObject(i).getString("BadgeId"));
							
							
							badge_list.add(badge_map);
							badge_map = new HashMap<String, String>();
						}
					}
					// Rows keep server order. Later code treats indices 0 to 2 as ranks one to
					// three and, when present, index 3 as the user's own row.
					leader_obj = status_obj.getJSONObject("LeaderBoard");
					detail_array = leader_obj.getJSONArray("Details");
					if (detail_array.length() != 0)
					{
						for (int i = 0; i < detail_array.length(); i++)
						{
							detail_map.put("Name", detail_array.getJSONObject(i).getString("Name"));
							detail_map.put("LanvovoId", detail_array.getJSONObject(i).getString("LanvovoId"));
							detail_map.put("Points", detail_array.getJSONObject(i).getString("Points"));
							detail_map.put("Rank", detail_array.getJSONObject(i).getString("Rank"));
							detail_map.put("ProfilePicture", detail_array.getJSONObject(i).getString("ProfilePicture"));
							detail_list.add(detail_map);
							detail_map = new HashMap<String, String>();
						}
						// Written only when Details is non-empty; an empty array leaves
						// leaderboardcount at its prior value, initially 0.
						leaderboardcount=detail_list.size();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			// A parse exception is printed and false is returned, so onPostExecute only dismisses
			// the dialog and renders nothing.
			return true;
		}

		/**
		 * Runs on the main thread; when success is false it only dismisses the dialog.
		 */
		@Override
		protected void onPostExecute(final Boolean success)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			if (success)
			{
				// getString returns JSON null as the text "null", hence that check. length() > 1
				// sends single-character values such as "7" to the else branch while "12" passes;
				// both branches end with the two views GONE.
				if ((UserPoint != null) && (!UserPoint.equals("null")) && (UserPoint.length() > 1) && (Integer.parseInt(UserPoint) > 0))
				{
					lastsevendays.setText("Points scored in last 7 days");
					lastsevendayscount.setText(UserPoint);
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}
				else
				{
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}				
				((TextView) findViewById(R.id.first_row)).setText(summary);
				// The table is cleared first so it holds exactly this response's reasons. Each
				// reason becomes a row of the reason text (200 px wide, up to two lines) and "+"
				// with the points, e.g. "Check-in" beside "+10".
				TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
				table.removeAllViews();
				for (int i = 0; i < point_list.size(); i++)
				{
					TableRow row = new TableRow(Commmon_clinglepoint.this);
					TextView t = new TextView(Commmon_clinglepoint.this);
					TextView tx = new TextView(Commmon_clinglepoint.this);

					t.setText(point_list.get(i).get("point_summary"));
					t.setPadding(5, 5, 10, 5);
					t.setTextSize(14);
					t.setWidth(200);
					t.setMaxLines(2);					
					tx.setText("+"+point_list.get(i).get("point"));
					tx.setTextSize(14);
					t.setTextColor(Color.BLACK);
					tx.setTextColor(Color.BLACK);
					tx.setPadding(0, 0, 15, 0);
					row.removeAllViews();

					row.addView(t);
					row.addView(tx);
					table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				// contains("null") also catches JSON null read as text. If either value has it,
				// both views are hidden; otherwise they show the message and "+" with the total,
				// e.g. "+25".
				if (action_summary.toString().contains("null") || action_points.toString().contains("null"))
				{
					(((TextView) findViewById(R.id.pointstxt))).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.pointscount))).setVisibility(View.GONE);
				}
				else
				{
					(((TextView) findViewById(R.id.pointstxt))).setText(action_summary.toString());
					(((TextView) findViewById(R.id.pointscount))).setText("+"+action_points.toString());
				}
				// An empty badge list hides the achievement container and both strips; the else
				// branch below also hides the badge image and text.
				if (badge_list.size() == 0)
				{
					((RelativeLayout) findViewById(R.id.achievecontainer)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestrip)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestripbottom)).setVisibility(View.GONE);
				}
				if(badge_list.size()!=0){
				// Every pass reads index 0, so only the first badge is displayed whatever the list
				// size. The image view's tag is set to the image URL before the load call.
				for (int i = 0; i < badge_list.size(); i++)
				{					
					((ImageView) findViewById(R.id.badgeimg)).setTag(badge_list.get(0).get("BadgeImage"));
					image_loader.DisplayImage(badge_list.get(0).get("BadgeImage"), Commmon_clinglepoint.this, (ImageView) findViewById(R.id.badgeimg));
					((TextView) findViewById(R.id.badgetxt)).setText(badge_list.get(0).get("BadgeReasons"));
					((TextView) findViewById(R.id.badgemsg)).setText(badge_list.get(0).get("BadgeMsg"));
				}
				}else{
					((ImageView) findViewById(R.id.badgeimg)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.badgetxt)).setVisibility(View.GONE);
				}
				// Three or more rows fill the podium images from indices 0, 1 and 2.
				if(detail_list.size()>2)
				{
					firstimage.setTag(detail_list.get(0).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(0).get("ProfilePicture"), Commmon_clinglepoint.this, firstimage);
					secondimage.setTag(detail_list.get(1).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(1).get("ProfilePicture"), Commmon_clinglepoint.this, secondimage);
					thirdimage.setTag(detail_list.get(2).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(2).get("ProfilePicture"), Commmon_clinglepoint.this, thirdimage);
					// A fourth row is shown as the user's own entry, and the message gives the gap
					// to third place: third 120 and fourth 95 yield "You need 25 more points".
					if(detail_list.size()>3){
						yourimage.setTag(detail_list.get(3).get("ProfilePicture"));
						image_loader.DisplayImage(detail_list.get(3).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
						yourrank.setText(detail_list.get(3).get("Rank"));
						yourcount.setText(detail_list.get(3).get("Points"));
						int youpoint=Integer.parseInt(detail_list.get(3).get("Points"));
						int third=Integer.parseInt(detail_list.get(2).get("Points"));
								int second=Integer.parseInt(detail_list.get(1).get("Points"));
								int first=Integer.parseInt(detail_list.get(0).get("Points"));
								pointstoreach.setText("You need "+(third-youpoint)+" more points to be in super 3,push things hard and claim your spot!");

					}else{
						// With exactly three rows, the user is found by matching LanvovoId to the
						// stored clingleid. If none matches, the user's picture, rank and points
						// keep their layout values and no gap message is set.
						for(int i=0;i<detail_list.size();i++){
							if(setting.getString("clingleid", "-1").equals(detail_list.get(i).get("LanvovoId"))){

								yourimage.setTag(detail_list.get(i).get("ProfilePicture"));
								image_loader.DisplayImage(detail_list.get(i).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
								yourrank.setText(detail_list.get(i).get("Rank"));
								yourcount.setText(detail_list.get(i).get("Points"));
								// Position picks the message: index 0 congratulates the leader,
								// and index 1 shows first minus second, so 300 and 250 give 50.
								// Index 2 shows second minus third.
								if(i==0){
									pointstoreach.setText("Awesome! You're topping the leaderboard. Now make sure you stay on top forever!");
								}
								if(i==1){
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(first-second)+"  more points to be No.1. Are you game?");
								}
								if(i==2){
									int third=Integer.parseInt(detail_list.get(2).get("Points"));
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(second-third)+"  more points to be No.2. Are you game?");
								}
								// Setting i to the size ends the loop after the first match.
								i=detail_list.size();
							}
						}
					}
					// The podium point labels are filled in every case with three or more rows.
					tvsecond_rank_point.setText(detail_list.get(1).get("Points"));
					tvfirst_rank_point.setText(detail_list.get(0).get("Points"));
					tvthird_rank_point.setText(detail_list.get(2).get("Points"));
					


					}else{					
						// Fewer than three rows replace the leaderboard, ranks and user row with
						// the no-leaderboard panel.
						findViewById(R.id.leaderboardblue).setVisibility(View.GONE);
						findViewById(R.id.ranks).setVisibility(View.GONE);
						findViewById(R.id.homerank).setVisibility(View.GONE);
						findViewById(R.id.youblue).setVisibility(View.GONE);
						findViewById(R.id.pointstoreach).setVisibility(View.GONE);
						findViewById(R.id.noleadercontainer).setVisibility(View.VISIBLE);
						// TotalFriends must parse as an integer here. "5" picks the invite
						// message, while "2" or less picks the add-friends message.
						if(Integer.parseInt(TotalFriends)>2){
							((TextView) findViewById(R.id.noleadertxt)).setText("Not enough friends with points to populate the leaderboard! Consider inviting some");
						}else{
							((TextView) findViewById(R.id.noleadertxt)).setText("You need at least 2 friends to get featured on the Leaderboard! Add some and start playing!");
						}
						
					}

			}
		}
	}

	/**
	 * Parses the same status-wrapped shape as GetImagesTask, plus ClingStatus, FirstCheckin,
	 * VipStatus and Deals, each read only when has() finds it. It declares no UserPoint of its
	 * own, so the value it parses lands in the activity field.
	 */
	private class GetPointsTask extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject obj;
		String response;
		JSONObject root_obj;
		private final ProgressDialog dialog = new ProgressDialog(Commmon_clinglepoint.this);
		JSONObject status_obj;
		JSONObject deals_obj;
		JSONObject leader_obj;
		JSONArray point_array;
		JSONArray badge_array;
		JSONArray detail_array;
		JSONArray deals_array;
		String points;
		String point_image;
		String point_summary;
		String summary;
		String cling_status;
		String BadgeMsg;
		String BadgeImage;
		String BadgeReason;
		String action_summary;
		String action_points;
		String TotalFriends;
		String vipstatus=null;
		String FirstCheckin;
		
		HashMap<String, String> detail_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> detail_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> deal_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> deal_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> point_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> point_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> badge_map = new HashMap<String, String>();

		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Commmon_clinglepoint.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		protected Boolean doInBackground(final String... args)
		{
			try
			{
				if (getIntent().getStringExtra("response") == null)
				{
					return false;
				}
				else
				{
					// A missing required key, as in GetImagesTask, ends the parse with false.
					root_obj = new JSONObject(getIntent().getStringExtra("response")).getJSONObject("response");
					status_obj = root_obj.getJSONObject("status");
					summary = status_obj.getString("SummaryMessage");
					// The has() guards keep these keys optional: when absent, the fields stay null
					// (vipstatus starts null) instead of failing the parse.
					if (status_obj.has("ClingStatus"))
						cling_status = status_obj.getString("ClingStatus");
					UserPoint = status_obj.getString("UserPoint");
					action_summary = status_obj.getString("TotalActionPointsMessage");
					action_points = status_obj.getString("TotalActionPoints");
					if(status_obj.has("FirstCheckin"))
					
						FirstCheckin=status_obj.getString("FirstCheckin");
					if(status_obj.has("VipStatus"))
					vipstatus = status_obj.getString("VipStatus");
					TotalFriends = status_obj.getString("TotalFriends");
					point_array = status_obj.getJSONArray("PointsReasons");
					if (point_array.length() != 0)
					{
						for (int i = 0; i < point_array.length(); i++)
						{
							point_map.put("point", point_array.getJSONObject(i).getString("Points"));
							point_map.put("point_image", point_array.getJSONObject(i).getString("Image"));
							point_map.put("point_summary", point_array.getJSONObject(i).getString("Reason"));
							point_list.add(point_map);
							point_map = new HashMap<String, String>();
						}
					}
					badge_array = status_obj.getJSONArray("BadgesReasons");
					if (badge_array.length() != 0)
					{
						for (int i = 0; i < badge_array.length(); i++)
						{
							badge_map.put("BadgeMsg", badge_array.getJSONObject(i).getString("BadgeMsg"));
							badge_map.put("BadgeImage", badge_array.getJSONObject(i).getString("BadgeImage"));
							badge_map.put("BadgeReasons", badge_array.getJSONObject(i).getString("Reason"));
							badge_map.put("BadgeId", badge_array.getJSONObject(i).getString("BadgeId"));
							badge_list.add(badge_map);
							badge_map = new HashMap<String, String>();
						}
					}
					leader_obj = status_obj.getJSONObject("LeaderBoard");
					detail_array = leader_obj.getJSONArray("Details");
					if (detail_array.length() != 0)
					{
						for (int i = 0; i < detail_array.length(); i++)
						{
							detail_map.put("Name", detail_array.getJSONObject(i).getString("Name"));
							detail_map.put("LanvovoId", detail_array.getJSONObject(i).getString("LanvovoId"));
							detail_map.put("Points", detail_array.getJSONObject(i).getString("Points"));
							detail_map.put("Rank", detail_array.getJSONObject(i).getString("Rank"));
							detail_map.put("ProfilePicture", detail_array.getJSONObject(i).getString("ProfilePicture"));
							detail_list.add(detail_map);
							detail_map = new HashMap<String, String>();
						}
						leaderboardcount=detail_list.size();
					}
					// Deals is optional; a response without it still parses successfully.
					if(status_obj.has("Deals")){
					deals_obj = status_obj.getJSONObject("Deals");
					deals_array = deals_obj.getJSONArray("details");
					if (deals_array.length() != 0)
					{
						for (int i = 0; i < deals_array.length(); i++)
						{
							deal_map.put("Name", detail_array.getJSONObject(i).getString("Name"));
							deal_map.put("LanvovoId", detail_array.getJSONObject(i).getString("LanvovoId"));
							deal_map.put("Points", detail_array.getJSONObject(i).getString("Points"));
							deal_map.put("Rank", detail_array.getJSONObject(i).getString("Rank"));
							deal_map.put("ProfilePicture", detail_array.getJSONObject(i).getString("ProfilePicture"));
							deal_list.add(deal_map);
							deal_map = new HashMap<String, String>();
						}
					}
				}}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			// Returns false after a parse exception, as in the other tasks.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			if (success)
			{
				
				// Checking has("FirstCheckin") again ensures FirstCheckin was assigned before
				// equalsIgnoreCase. "Y" or "y" shows the banner and sets isFirstCheckin for
				// onBackPressed; any other value hides it, and with the key absent the banner
				// keeps its layout visibility.
				if(status_obj.has("FirstCheckin")){
					if(FirstCheckin.equalsIgnoreCase("Y")){
						isFirstCheckin=true;
						firstcheckin.setVisibility(View.VISIBLE);
					}else{
						isFirstCheckin=false;
						firstcheckin.setVisibility(View.GONE);
					}
				}
				System.out.println("UserPoint"+UserPoint);
				
				// Here UserPoint is the activity field this task wrote; the same length and "null"
				// rules as in GetImagesTask apply, and the views end GONE either way.
				if ((UserPoint != null) && (!UserPoint.equals("null")) && (UserPoint.length() > 1) && (Integer.parseInt(UserPoint) > 0))
				{
					lastsevendays.setText("Points scored in last 7 days");
					lastsevendayscount.setText(UserPoint);
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}
				else
				{
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}				
				((TextView) findViewById(R.id.first_row)).setText(summary.toString());
				TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
				table.removeAllViews();
				for (int i = 0; i < point_list.size(); i++)
				{
					TableRow row = new TableRow(Commmon_clinglepoint.this);
					TextView t = new TextView(Commmon_clinglepoint.this);
					TextView tx = new TextView(Commmon_clinglepoint.this);
					t.setText(point_list.get(i).get("point_summary"));
					t.setPadding(5, 5, 10, 5);
					t.setTextSize(14);
					t.setWidth(200);
					t.setMaxLines(2);
					
					tx.setText("+"+point_list.get(i).get("point"));
					tx.setTextSize(14);
					t.setTextColor(Color.BLACK);
					tx.setTextColor(Color.BLACK);
					tx.setPadding(0, 0, 15, 0);
					row.removeAllViews();
					
					

					row.addView(t);
					row.addView(tx);
					table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				// VIP views appear only when VipStatus has more than one character, e.g. "Gold";
				// "" or a single character hides them. With the key absent they keep their layout
				// visibility.
				if(status_obj.has("VipStatus")){
				if(vipstatus!=null && vipstatus.length()>1 ){
					((ImageView) findViewById(R.id.topvip)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.vipstrip)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.vipimg)).setVisibility(View.VISIBLE);
					(((TextView) findViewById(R.id.vip_row))).setVisibility(View.VISIBLE);
					(((TextView) findViewById(R.id.vip_row))).setText(vipstatus);
					
				}else{
					((ImageView) findViewById(R.id.topvip)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.vipstrip)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.vipimg)).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.vip_row))).setVisibility(View.GONE);
				}
				}
				// A third test hides the views when the total is zero or less. The
				// contains("null") tests run first, so parseInt never sees "null"; other
				// non-numeric text makes parseInt throw NumberFormatException here, outside any
				// try.
				if (action_summary.toString().contains("null") || action_points.toString().contains("null") || Integer.parseInt(action_points)<=0)
				{
					(((TextView) findViewById(R.id.pointstxt))).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.pointscount))).setVisibility(View.GONE);
				}
				else
				{
					(((TextView) findViewById(R.id.pointstxt))).setText(action_summary.toString());
					(((TextView) findViewById(R.id.pointscount))).setText("+"+action_points.toString());
				}
				if (badge_list.size() == 0)
				{
					((RelativeLayout) findViewById(R.id.achievecontainer)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestrip)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestripbottom)).setVisibility(View.GONE);
				}
				// As in GetImagesTask, only the first entry of badge_list is displayed.
				if(badge_list.size()!=0){
				for (int i = 0; i < badge_list.size(); i++)
				{					
					((ImageView) findViewById(R.id.badgeimg)).setTag(badge_list.get(0).get("BadgeImage"));
					image_loader.DisplayImage(badge_list.get(0).get("BadgeImage"), Commmon_clinglepoint.this, (ImageView) findViewById(R.id.badgeimg));
					(((TextView) findViewById(R.id.badgetxt))).setText(badge_list.get(0).get("BadgeReasons"));
					(((TextView) findViewById(R.id.badgemsg))).setText(badge_list.get(0).get("BadgeMsg"));
				}
				}else{
					((ImageView) findViewById(R.id.badgeimg)).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.badgetxt))).setVisibility(View.GONE);
				}
				// Leaderboard rendering matches GetImagesTask. Rows 0 to 2 fill the podium and row
				// 3 is the user; among exactly three rows the user is found by matching clingleid;
				// fewer than three show the no-leaderboard panel.
				if(detail_list.size()>2){

					firstimage.setTag(detail_list.get(0).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(0).get("ProfilePicture"), Commmon_clinglepoint.this, firstimage);
					secondimage.setTag(detail_list.get(1).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(1).get("ProfilePicture"), Commmon_clinglepoint.this, secondimage);
					thirdimage.setTag(detail_list.get(2).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(2).get("ProfilePicture"), Commmon_clinglepoint.this, thirdimage);
					if(detail_list.size()>3){
						yourimage.setTag(detail_list.get(3).get("ProfilePicture"));
						image_loader.DisplayImage(detail_list.get(3).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
						yourrank.setText(detail_list.get(3).get("Rank"));
						yourcount.setText(detail_list.get(3).get("Points"));
						int youpoint=Integer.parseInt(detail_list.get(3).get("Points"));
						int third=Integer.parseInt(detail_list.get(2).get("Points"));
								int second=Integer.parseInt(detail_list.get(1).get("Points"));
								int first=Integer.parseInt(detail_list.get(0).get("Points"));
								pointstoreach.setText("You need "+(third-youpoint)+" more points to be in super 3,push things hard and claim your spot!");

					}else{
						for(int i=0;i<detail_list.size();i++){
							if(setting.getString("clingleid", "-1").equals(detail_list.get(i).get("LanvovoId"))){

								yourimage.setTag(detail_list.get(i).get("ProfilePicture"));
								image_loader.DisplayImage(detail_list.get(i).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
								yourrank.setText(detail_list.get(i).get("Rank"));
								yourcount.setText(detail_list.get(i).get("Points"));
								if(i==0){
									pointstoreach.setText("Awesome! You're topping the leaderboard. Now make sure you stay on top forever!");
								}
								if(i==1){
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(first-second)+"  more points to be No.1. Are you game?");
								}
								if(i==2){
									int third=Integer.parseInt(detail_list.get(2).get("Points"));
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(second-third)+"  more points to be No.2. Are you game?");
								}
								i=detail_list.size();
							}
						}
					}
					tvsecond_rank_point.setText(detail_list.get(1).get("Points"));
					tvfirst_rank_point.setText(detail_list.get(0).get("Points"));
					tvthird_rank_point.setText(detail_list.get(2).get("Points"));
					


					}else{					
						findViewById(R.id.leaderboardblue).setVisibility(View.GONE);
						findViewById(R.id.ranks).setVisibility(View.GONE);
						findViewById(R.id.homerank).setVisibility(View.GONE);
						findViewById(R.id.youblue).setVisibility(View.GONE);
						findViewById(R.id.pointstoreach).setVisibility(View.GONE);
						findViewById(R.id.noleadercontainer).setVisibility(View.VISIBLE);
						// Same TotalFriends threshold and messages as in GetImagesTask.
						if(Integer.parseInt(TotalFriends)>2){
							((TextView) findViewById(R.id.noleadertxt)).setText("Not enough friends with points to populate the leaderboard! Consider inviting some");
						}else{
							((TextView) findViewById(R.id.noleadertxt)).setText("You need at least 2 friends to get featured on the Leaderboard! Add some and start playing!");
						}
						
					}

			}
		}
	}

	/**
	 * Reads its fields straight from the "response" object with no "status" level, and takes each
	 * badge reason from "Reasons" rather than "Reason". Its rendering also copies the user's
	 * leaderboard points into the last-seven-days text.
	 */
	private class GetTipsTask extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		JSONObject obj;
		String response;
		JSONObject root_obj;
		private final ProgressDialog dialog = new ProgressDialog(Commmon_clinglepoint.this);
		JSONObject status_obj;
		JSONObject deals_obj;
		JSONObject leader_obj;
		JSONArray point_array;
		JSONArray badge_array;
		JSONArray detail_array;
		JSONArray deals_array;
		String points;
		String point_image;
		String point_summary;
		String summary;
		String cling_status;
		String BadgeMsg;
		String BadgeImage;
		String BadgeReason;
		String UserPoint;
		String action_summary;
		String action_points;
		String TotalFriends;
		HashMap<String, String> detail_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> detail_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> deal_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> deal_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> point_map = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> point_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> badge_map = new HashMap<String, String>();

		protected void onPreExecute()
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			pd = null;
			pd = new ProgressDialog(Commmon_clinglepoint.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		protected Boolean doInBackground(final String... args)
		{
			try
			{
				if (getIntent().getStringExtra("response") == null)
				{
					return false;
				}
				else
				{
					root_obj = new JSONObject(getIntent().getStringExtra("response")).getJSONObject("response");
					// These keys sit one level higher than in the other two tasks, so a
					// status-wrapped response fails here and the task returns false.
					UserPoint = root_obj.getString("UserPoint");
					summary = root_obj.getString("SummaryMessage");
					action_summary = root_obj.getString("TotalActionPointsMessage");
					action_points = root_obj.getString("TotalActionPoints");
					TotalFriends = root_obj.getString("TotalFriends");
					point_array = root_obj.getJSONArray("PointsReasons");
					if (point_array.length() != 0)
					{
						for (int i = 0; i < point_array.length(); i++)
						{
							point_map.put("point", point_array.getJSONObject(i).getString("Points"));
							point_map.put("point_image", point_array.getJSONObject(i).getString("Image"));
							point_map.put("point_summary", point_array.getJSONObject(i).getString("Reason"));
							point_list.add(point_map);
							point_map = new HashMap<String, String>();
						}
					}
					badge_array = root_obj.getJSONArray("BadgesReasons");
					if (badge_array.length() != 0)
					{
						for (int i = 0; i < badge_array.length(); i++)
						{
							badge_map.put("BadgeMsg", badge_array.getJSONObject(i).getString("BadgeMsg"));
							badge_map.put("BadgeImage", badge_array.getJSONObject(i).getString("BadgeImage"));
							// A badge object lacking "Reasons" throws here and fails the whole
							// parse.
							badge_map.put("BadgeReasons", badge_array.getJSONObject(i).getString("Reasons"));
							badge_map.put("BadgeId", badge_array.getJSONObject(i).getString("BadgeId"));
							badge_list.add(badge_map);
							badge_map = new HashMap<String, String>();
						}
					}
					leader_obj = root_obj.getJSONObject("LeaderBoard");
					detail_array = leader_obj.getJSONArray("Details");
					if (detail_array.length() != 0)
					{
						for (int i = 0; i < detail_array.length(); i++)
						{
							detail_map.put("Name", detail_array.getJSONObject(i).getString("Name"));
							detail_map.put("LanvovoId", detail_array.getJSONObject(i).getString("LanvovoId"));
							detail_map.put("Points", detail_array.getJSONObject(i).getString("Points"));
							detail_map.put("Rank", detail_array.getJSONObject(i).getString("Rank"));
							detail_map.put("ProfilePicture", detail_array.getJSONObject(i).getString("ProfilePicture"));
							detail_list.add(detail_map);
							detail_map = new HashMap<String, String>();
						}
						leaderboardcount=detail_list.size();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			// Returns false after a parse exception, as in the other tasks.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			if (pd != null)
			{
				pd.dismiss();
			}
			if (success)
			{
				// Same UserPoint rule as in the other tasks; the views end GONE in both branches.
				if ((UserPoint != null) && (!UserPoint.equals("null")) && (UserPoint.length() > 1) && (Integer.parseInt(UserPoint) > 0))
				{
					lastsevendays.setText("Points scored in last 7 days");
					lastsevendayscount.setText(UserPoint);
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}
				else
				{
					lastsevendays.setVisibility(View.GONE);
					lastsevendayscount.setVisibility(View.GONE);
				}				
				((TextView) findViewById(R.id.first_row)).setText(summary.toString());
				TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
				table.removeAllViews();
				for (int i = 0; i < point_list.size(); i++)
				{
					TableRow row = new TableRow(Commmon_clinglepoint.this);
					TextView t = new TextView(Commmon_clinglepoint.this);
					TextView tx = new TextView(Commmon_clinglepoint.this);
					t.setText(point_list.get(i).get("point_summary"));
					t.setPadding(5, 5, 10, 5);
					t.setTextSize(14);
					t.setWidth(200);
					t.setMaxLines(2);					
					tx.setText("+"+point_list.get(i).get("point"));
					tx.setTextSize(14);
					t.setTextColor(Color.BLACK);
					tx.setTextColor(Color.BLACK);
					tx.setPadding(0, 0, 15, 0);
					row.removeAllViews();

					row.addView(t);
					row.addView(tx);
					table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				// Unlike GetPointsTask there is no check for zero or less, so a total of "0" is
				// shown as "+0".
				if (action_summary.toString().contains("null") || action_points.toString().contains("null"))
				{
					(((TextView) findViewById(R.id.pointstxt))).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.pointscount))).setVisibility(View.GONE);
				}
				else
				{
					(((TextView) findViewById(R.id.pointstxt))).setText(action_summary.toString());
					(((TextView) findViewById(R.id.pointscount))).setText("+"+action_points.toString());
				}
				if (badge_list.size() == 0)
				{
					((RelativeLayout) findViewById(R.id.achievecontainer)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestrip)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.achievestripbottom)).setVisibility(View.GONE);
				}
				if(badge_list.size()!=0){
				for (int i = 0; i < badge_list.size(); i++)
				{					
					((ImageView) findViewById(R.id.badgeimg)).setTag(badge_list.get(0).get("BadgeImage"));
					image_loader.DisplayImage(badge_list.get(0).get("BadgeImage"), Commmon_clinglepoint.this, (ImageView) findViewById(R.id.badgeimg));
					(((TextView) findViewById(R.id.badgetxt))).setText(badge_list.get(0).get("BadgeReasons"));
					(((TextView) findViewById(R.id.badgemsg))).setText(badge_list.get(0).get("BadgeMsg"));
				}
				}else{
					((ImageView) findViewById(R.id.badgeimg)).setVisibility(View.GONE);
					(((TextView) findViewById(R.id.badgetxt))).setVisibility(View.GONE);
				}
				if(detail_list.size()>2){
					firstimage.setTag(detail_list.get(0).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(0).get("ProfilePicture"), Commmon_clinglepoint.this, firstimage);
					secondimage.setTag(detail_list.get(1).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(1).get("ProfilePicture"), Commmon_clinglepoint.this, secondimage);
					thirdimage.setTag(detail_list.get(2).get("ProfilePicture"));
					image_loader.DisplayImage(detail_list.get(2).get("ProfilePicture"), Commmon_clinglepoint.this, thirdimage);
					if(detail_list.size()>3){
						yourimage.setTag(detail_list.get(3).get("ProfilePicture"));
						image_loader.DisplayImage(detail_list.get(3).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
						yourrank.setText(detail_list.get(3).get("Rank"));
						yourcount.setText(detail_list.get(3).get("Points"));
						
						
						// Only the text of the last-seven-days views changes; they stay GONE from
						// onCreate, so this count is not displayed.
						lastsevendays.setText("Points scored in last 7 days");
						lastsevendayscount.setText(detail_list.get(3).get("Points"));
						int youpoint=Integer.parseInt(detail_list.get(3).get("Points"));
						int third=Integer.parseInt(detail_list.get(2).get("Points"));
								int second=Integer.parseInt(detail_list.get(1).get("Points"));
								int first=Integer.parseInt(detail_list.get(0).get("Points"));
								pointstoreach.setText("You need "+(third-youpoint)+" more points to be in super 3,push things hard and claim your spot!");

					}else{
						// Besides rank and points, a match also copies the user's points into the
						// last-seven-days text.
						for(int i=0;i<detail_list.size();i++){
							if(setting.getString("clingleid", "-1").equals(detail_list.get(i).get("LanvovoId"))){

								yourimage.setTag(detail_list.get(i).get("ProfilePicture"));
								image_loader.DisplayImage(detail_list.get(i).get("ProfilePicture"), Commmon_clinglepoint.this, yourimage);
								yourrank.setText(detail_list.get(i).get("Rank"));
								yourcount.setText(detail_list.get(i).get("Points"));
								lastsevendays.setText("Points scored in last 7 days");
								lastsevendayscount.setText(detail_list.get(i).get("Points"));
								if(i==0){
									pointstoreach.setText("Awesome! You're topping the leaderboard. Now make sure you stay on top forever!");
								}
								if(i==1){
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(first-second)+"  more points to be No.1. Are you game?");
								}
								if(i==2){
									int third=Integer.parseInt(detail_list.get(2).get("Points"));
									int second=Integer.parseInt(detail_list.get(1).get("Points"));
									int first=Integer.parseInt(detail_list.get(0).get("Points"));
									pointstoreach.setText("Congrats! You're in super 3! But you still just need  "
											+(second-third)+"  more points to be No.2. Are you game?");
								}
								i=detail_list.size();
							}
						}
					}
					tvsecond_rank_point.setText(detail_list.get(1).get("Points"));
					tvfirst_rank_point.setText(detail_list.get(0).get("Points"));
					tvthird_rank_point.setText(detail_list.get(2).get("Points"));
					


					}else{
						// A single row still feeds the last-seven-days text before the
						// no-leaderboard panel appears.
						if(detail_list.size()==1){
							lastsevendays.setText("Points scored in last 7 days");
							lastsevendayscount.setText(detail_list.get(0).get("Points"));
						}
						
						findViewById(R.id.leaderboardblue).setVisibility(View.GONE);
						findViewById(R.id.ranks).setVisibility(View.GONE);
						findViewById(R.id.homerank).setVisibility(View.GONE);
						findViewById(R.id.youblue).setVisibility(View.GONE);
						findViewById(R.id.pointstoreach).setVisibility(View.GONE);
						findViewById(R.id.noleadercontainer).setVisibility(View.VISIBLE);
						if(Integer.parseInt(TotalFriends)>2){
							((TextView) findViewById(R.id.noleadertxt)).setText("Not enough friends with points to populate the leaderboard! Consider inviting some");
						}else{
							((TextView) findViewById(R.id.noleadertxt)).setText("You need at least 2 friends to get featured on the Leaderboard! Add some and start playing!");
						}
						
					}

			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.gc();
		if (mLoggedOutReceiver != null)
		{
			// the receiver is only registered when a data connection was available in onCreate
			try
			{
				// When onCreate took the offline path this call throws IllegalArgumentException,
				// and the empty catch lets destruction finish.
				unregisterReceiver(mLoggedOutReceiver);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

	}

	/**
	 * Closes only this screen when the "com.lanvovo.ACTION_LOGGED_OUT" broadcast arrives.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Commmon_clinglepoint.this.finish();
		}
	};

	/**
	 * Only id 0 builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int whichButton)
				{
					Commmon_clinglepoint.this.finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * super.onBackPressed() closes this activity by default. The first true check in this chain
	 * then picks the next screen, in the order isFirstCheckin, isUseraddedPlace, fromvenue,
	 * fromcheckinsearchonly, fromleaveclingsearchonly, fromleaveclinge. With none set, nothing new
	 * is started.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		System.out.println(fromvenue);
		System.out.println("fromleaveclingsearchonly NEW VAL"+fromleaveclingsearchonly);
		if(isFirstCheckin){
			Intent i=new Intent(Commmon_clinglepoint.this,ActivityTab.class);
			// CLEAR_TOP closes the activities above an ActivityTab already in the task, so the
			// user lands back on it rather than on a new copy stacked above this flow.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}else if(isUseraddedPlace){
			Intent i=new Intent(Commmon_clinglepoint.this,ActivityTab.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}else if(fromvenue){
			Intent i=new Intent(Commmon_clinglepoint.this,Venudetails.class);
			// Intent keys are renamed for the target: "clingId" becomes "LanvovoId", "category"
			// becomes "Category" and "placeId" becomes "Id".
			i.putExtra("LanvovoId", getIntent().getStringExtra("clingId"));
			i.putExtra("Category", getIntent().getStringExtra("category"));
			i.putExtra("Id", getIntent().getStringExtra("placeId"));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("firstCheckIn",getIntent().getStringExtra("placeId"));
			startActivity(i);
		}else if(fromcheckinsearchonly){
			// The search-only check-in path returns to the venue without CLEAR_TOP and without the
			// LanvovoId extra.
			Intent i=new Intent(Commmon_clinglepoint.this,Venudetails.class);
			i.putExtra("Category", getIntent().getStringExtra("category"));
			i.putExtra("Id", getIntent().getStringExtra("placeId"));
			startActivity(i);
		}else if(fromleaveclingsearchonly){
			System.out.println("fromleaveclingsearchonly NEW VAL"+fromleaveclingsearchonly);
			// The search-only leave path passes category, place id and place name on to
			// Leave_Lanvovo.
			Intent i=new Intent(Commmon_clinglepoint.this,Leave_Lanvovo.class);
			i.putExtra("Category", getIntent().getStringExtra("category"));
			i.putExtra("Id", getIntent().getStringExtra("placeId"));
			i.putExtra("Name", getIntent().getStringExtra("placename"));
			startActivity(i);
		}else if(fromleaveclinge){
			// This path opens Leave_Lanvovo with no extras.
			Intent i=new Intent(Commmon_clinglepoint.this,Leave_Lanvovo.class);
			startActivity(i);
		}
		// Closes this screen whichever branch ran, so it is not left beneath the screen just
		// started.
		finish();

	}

}
