/*
 * Shows one cling in detail: its sender, up to five receiver pictures, place, text, attached
 * image, audio or video, an optional gift card, and a paged list of comments. It also lets the
 * user favourite, delete, invite friends and add comments. onCreate builds the header and footer
 * views and starts GetUnlocked_detailsTask. That task's onPostExecute fills the header, starts the
 * first comments page and the receiver picture tasks, and the comments tasks hand commentslist to
 * MyAdapter through loadList. Every request posts DeviceId and LanvovoId through PostDataHelper,
 * and results land in shared activity fields that the click handlers read later. onDestroy cancels
 * running tasks, recycles bitmaps and releases the audio players.
 */
package com.lanvovo.leavingclingle;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovo.PostDataHelper;
import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.friend.AddComments;
import com.lanvovo.profile.MyProfile;
import com.lanvovo.venu.DisplayPhotos;
import com.lanvovo.venu.Venudetails;
import com.lanvovo.webview.WebViewForAUrl;
import com.images.ImageLoader;
import com.images.ImageLoaderAsScr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unlocked_details extends ListActivity {

	/**
	 * Inflated by initView from comments_headerleavecling and added as the list header; the play
	 * controls, thumbnail, names and cling text are looked up inside it rather than in the content
	 * view.
	 */
	View headerView;
	ImageButton play = null;
	ImageView prof_image, secondimage, thirdimage, fourthimage, fiveimage,
			more_image, header_proimage, fr_images_thumbnail,
			cling_img;
	View footerView;
	LayoutInflater mInflater;

	/**
	 * Holds the comment audio player most recently created by an OnNewAudioClickListener; callStop
	 * releases whatever player this field holds at that moment.
	 */
	MediaPlayer childMediaplayer;
	/**
	 * Plays the cling's own audio in the header; it is rebuilt on each new play and released by
	 * stopParenrMediaPlayer.
	 */
	private MediaPlayer mediaPlayer;

	MediaPlayer childmediaPlayer;

	/**
	 * Filled by GetUnlocked_detailsTask.doInBackground from the details response and read by its
	 * onPostExecute and by the click handlers; until the first fetch completes they hold null.
	 */
	String UserName, Recevier_ProfilePicture, PlaceId, Sender_UserName,
			Sender_ProfilePicture, SecretText, CreatedDate, Address,
			PlaceName, VirtualCertLandingLink, Category, Cling_image,
			ClingFiles_image, ClingId, LanvovoId, Sender_LanvovoId,type,audio_file_name,vedio_file_name,audio_file_commands,time,CreateDate,IsGiftAvailable,Giftlogo,Giftbyname,Gift_amount,Giftcurrency,Gift,serverdate;
	/**
	 * total_reciver is the receiver count handed to RecentActiveFriendlist; page is the 1-based
	 * comments page, raised by the load-more button and reset to 1 when the list is reloaded.
	 */
	int total_reciver, page = 1;
	/**
	 * One profile picture URL per receiver in response order; indexes 0 to 4 feed the five
	 * receiver picture tasks.
	 */
	String[] recv_image;
	
	String url;
	String value;
	String Loged_user_name;
	String byfav = "0";
	/**
	 * TagId starts null and is overwritten by the details response, then sent with comment
	 * requests and to AddComments and RecentActiveFriendlist; fav_flag is "Y" or "N", the state
	 * FavClingTask posts as FavFlag.
	 */
	String TagId,fav_flag;
	/**
	 * Mirrors fav_flag as 1 or 0 so the popup toggle knows which icon to switch to.
	 */
	int fav_button = 0;
	/**
	 * FAV is the IsFavFlag read from the details, "Y" when favourited; page_count and page_end are
	 * the count and end values of the last comments page, compared to decide whether more pages
	 * exist.
	 */
	String FAV,page_count,page_end;
	int fav = 0;
	/**
	 * One dialog shared by the details, comments, load-more and video tasks; each task dismisses
	 * whatever dialog is current before showing its own.
	 */
	private ProgressDialog pd;
	/**
	 * Intent extra; when it equals "yes" (any case) every comments request goes to the datewise
	 * endpoint instead of the plain one.
	 */
	String from_notification;

	/**
	 * one to five are false while the matching receiver picture is loading, and the photo spinner
	 * hides once all five are true; parentMediaPlayerStarted is true from prepare until stop and
	 * tells the header play button to stop rather than start.
	 */
	boolean sender, one, two, three, four, five,parentMediaPlayerStarted;

	SeekBar seekBarProgressone;

	SharedPreferences settings;

	/**
	 * Rows shown by MyAdapter; the adapter keeps this same list object, so appending to it and
	 * calling notifyDataSetChanged is enough to show new rows.
	 */
	ArrayList<HashMap<String, String>> commentslist = new ArrayList<HashMap<String, String>>();
	SeekBar parent_comment_seekbar;
	TextView parentcomment_timeout, parent_mediaplayer_info;
	ImageButton parent_play_video_bt;
	String parent_video_url;
	/**
	 * date gets the cling's CreateDate on each details fetch and date_comments gets each comment's
	 * CreateDate; both go to DisplayPhotos together with serverdate.
	 */
	ArrayList<String> date = new ArrayList<String>();
	ArrayList<String> date_comments = new ArrayList<String>();
	

	/**
	 * Receiver ids in response order; the details task appends to it, so it must be cleared before
	 * each re-fetch or receivers would be listed twice.
	 */
	ArrayList<String> Recvier_LanvovoId = new ArrayList<String>();
	/**
	 * One map per attached file, keyed by Type plus the media key that type uses.
	 */
	ArrayList<HashMap<String, String>> cling = new ArrayList<HashMap<String, String>>();
	/**
	 * Players, seek bars and buttons started by comment rows since the last callALLStop, kept so
	 * all of them can be stopped at once.
	 */
	HashSet<MediaPlayer> mpset = new HashSet<MediaPlayer>();
	HashSet<SeekBar> seekset = new HashSet<SeekBar>();
	HashSet<ImageButton> btset = new HashSet<ImageButton>();
	// Get Unlocked  task
	AsyncTask<String, Void, Boolean> GetUnlocked_detailsTask_2;

	// Delete cling
	AsyncTask<String, Void, Boolean> Delete_ClingTask;
	AsyncTask<String, Void, Boolean> GetComments_Task;
	AsyncTask<String, Void, Boolean> GetComments_Tasknotification;

	AsyncTask<String, Void, Boolean> loadFirstImage, loadSecondImage,
			loadmoreCheckInTask,SecondImage,ThirdImage,FourthImage,FithImage,loadDownloadAudio;
	
	AsyncTask<String, Void, Boolean> Fav_ClingTask;

	int finalday;
	double dday;
	long hhour;
	long mminute;
	

	Bitmap first_bitmap, second_bitmap, third_bitmap, discoverd_image, ClingFile_bitmap,
			cling_bitmap, Profile_bitmap,vender_thumpnail,secondbitmap,thirdbitmap,fourthbitmap,fivebitmap;
	ImageView gift_logo ;
	AsyncTask<String, Void, File> downloadvideotask;

	protected Handler Handler = new Handler();
	/**
	 * Runs the header seek-bar updater on the main thread at 10 ms intervals.
	 */
	private final Handler parenthandler = new Handler();
	MyAdapter adap;
	ImageLoader image_loader;
	ImageLoaderAsScr image_loader1;
	ImageLoaderAsScr image_cling;
	AsyncTask<String, Void, Boolean> SetclingconformTask;
	/**
	 * Read from the "is3GP" preference; when true, Video3gp URLs are preferred over Mp4Video for
	 * both the cling and its comments.
	 */
	boolean is3GPSupport=false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlockedcling_detail);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.lanvovo.ACTION_LOGGED_OUT"));
		// Must run before the listeners below, because parent_play_video_bt, play and the seek bar
		// come from the header it inflates, and headerView is read again when header_proimage is
		// looked up.
		initView();

		settings = getSharedPreferences("twitprefss",
				Context.MODE_PRIVATE);
		is3GPSupport=settings.getBoolean("is3GP", false);
		Loged_user_name = settings.getString("clinglefirstname", "Cling");
		more_image = (ImageView) findViewById(R.id.moreimage);
	
		prof_image = (ImageView) findViewById(R.id.small_image);
		secondimage = (ImageView) findViewById(R.id.lanvovo_imageone);
		thirdimage = (ImageView) findViewById(R.id.lanvovo_imagetwo);
		fourthimage = (ImageView) findViewById(R.id.lanvovo_imagethree);

		fiveimage = (ImageView) findViewById(R.id.lanvovo_imagefour);
		cling_img = (ImageView) findViewById(R.id.lanvovo_image);
		
		ClingId = getIntent().getStringExtra("ClingId");
		// "-1" stands in when no clingleid is stored; it is sent as LanvovoId and compared with
		// sender and receiver ids.
		LanvovoId = settings.getString("clingleid", "-1");
		header_proimage = (ImageView) headerView.findViewById(R.id.small_image);
		image_cling = new ImageLoaderAsScr(Unlocked_details.this);
		from_notification=getIntent().getStringExtra("fromnotification");
		// First load; the params order URL, DeviceId, LanvovoId, ClingId, TagId matches params[0]
		// to params[4] as read in doInBackground.
		GetUnlocked_detailsTask_2 = new GetUnlocked_detailsTask()
				.execute("http://api.server.example/api/v2.5/clings/getClingDetails.php",
						getDeviceId_2(), LanvovoId, ClingId,getIntent().getStringExtra("TagId"));

		// Footer holding the load-more button; the comments tasks remove it once the last page has
		// arrived.
		footerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.loadmore, null, false);
		Button loadMore = (Button) footerView.findViewById(R.id.loadmore);
		loadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
					// page is raised before the request, so the first tap asks for page 2 with 10
					// rows per page; the endpoint is picked the same way as for page 1 so all
					// pages come from the same ordering.
					page++;
					if(from_notification!=null&&from_notification.equalsIgnoreCase("yes"))
					{
						Log.v("notification","yes");
						loadmoreCheckInTask = new LoadMoreList()
				.execute("http://api.server.example/api/v2.5/clings/get_cling_commentsdatewise.php",
						getDeviceId_2(), LanvovoId, ClingId, TagId, new Integer(
								page).toString(), "10");
						
					}
					else
					{
						Log.v("notificationelse ","yes");
						loadmoreCheckInTask = new LoadMoreList()
				.execute("http://api.server.example/api/v2.5/clings/get_cling_comments.php",
						getDeviceId_2(), LanvovoId, ClingId, TagId, new Integer(
								page).toString(), "10");
					}
				
			}
		});
		// ListView before API 19 requires header and footer views to be added before setAdapter;
		// both are added in onCreate, and the adapter is only set later by loadList after the
		// comments arrive.
		getListView().addFooterView(footerView);
		parent_play_video_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// parent_video_url stays null unless the cling has a Video file, so the button
				// does nothing otherwise; the download is written to external storage, hence the
				// SD card check first.
				if (parent_video_url != null) {
					if (isSdPresent()) {

						getVideo(parent_video_url);

					} else {
						Toast.makeText(getApplicationContext(),
								"Please Insert SD card", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		// Clicks on at_control are taken here and do nothing.
		findViewById(R.id.at_control).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		findViewById(R.id.addcomments).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header audio and every comment player are stopped before AddComments
						// opens; its result comes back as request code 0, which reloads page 1 of
						// the comments.
						if(parentMediaPlayerStarted&&mediaPlayer!=null&&mediaPlayer.isPlaying())
						{
							mediaPlayer.stop();
							stopParenrMediaPlayer();
						}
						callALLStop ();
						Intent i = new Intent(Unlocked_details.this,
								AddComments.class);
						i.putExtra("lanvovoId", settings.getString("clingleid",
								"-1"));
						i.putExtra("clingId", getIntent().getStringExtra(
								"ClingId"));
						i.putExtra("TagId", TagId);
						i.putExtra("typeflag", "leaveclingle");
						startActivityForResult(i, 0);
					}
				});
		
		// for  invite friend

		findViewById(R.id.invitefriendtxt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the sender can invite more receivers; the current receiver ids are
						// passed along, and request code 1 triggers a full re-fetch of the details
						// when it returns.
						if (Sender_LanvovoId.equals(LanvovoId)) {
							Intent i = new Intent(Unlocked_details.this,
									RecentActiveFriendlist.class);
							i.putExtra("total_reciver", total_reciver);
							i.putExtra("TagId", TagId);
							i.putExtra("PlaceId", PlaceId);
							i.putExtra("clingId", getIntent().getStringExtra("ClingId"));
							i.putStringArrayListExtra("total_reciverclingId",
									Recvier_LanvovoId);
							startActivityForResult(i, 1);
						}

					}
				});
		findViewById(R.id.deletebutton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the options popup and sets the favourite icon and fav_button from
						// FAV, the server's last flag, so the toggle starts from the stored state;
						// for example FAV "N" gives fav_button 0 and the plain icon.
						findViewById(R.id.popup)
								.setVisibility(View.VISIBLE);
						if (FAV.equalsIgnoreCase("Y")) {
							findViewById(R.id.fav).setBackgroundResource(R.drawable.detail_pop_fav);
							fav_button = 1;
							fav_flag="Y";
						} else {
							findViewById(R.id.fav).setBackgroundResource(R.drawable.detail_pop_fav_normal);
							fav_button = 0;
							fav_flag="N";
						}
						
						// Non-senders see the invite entry in red, and the invite handler ignores
						// their taps.
						if (!Sender_LanvovoId.equals(LanvovoId)) {
							TextView txt_dismiss = (TextView) findViewById(R.id.invitefriendtxt);
							txt_dismiss.setTextColor(Color.RED);

						}
						
					}
				});
		findViewById(R.id.favtxt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The local state flips before the request, so the new fav_flag is what
						// gets posted; with fav_button 0 a tap sends "Y". On success FavClingTask
						// fetches the details again so FAV matches the server.
						byfav = "1";
						fav = 1;
						if (fav_button == 0) {
							
							findViewById(R.id.fav).setBackgroundResource(R.drawable.detail_pop_fav);
							fav_button = 1;
							fav_flag="Y";
						} else {
							findViewById(R.id.fav).setBackgroundResource(R.drawable.detail_pop_fav_normal);
							fav_button = 0;
							fav_flag="N";
						}
						
						Fav_ClingTask = new FavClingTask()
								.execute("http://api.server.example/api/v2.5/clings/ClingFavourite.php",
										getDeviceId_2(), LanvovoId, ClingId,getIntent().getStringExtra("TagId"));
												
					}
				});

		findViewById(R.id.deltxt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion only starts after the user confirms with Ok; Cancel just closes
						// the dialog.
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								Unlocked_details.this);
						alertbox.setTitle("Confirm Delete");
						alertbox.setMessage("Once deleted,you and the other recipients will no longer be able to access the content of this Cling.Proceed with delete?");
						alertbox.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0, int arg1) {

										Delete_ClingTask = new DeleteClingTask()
												.execute("http://api.server.example/api/v2.5/clings/removeClings.php",
														getDeviceId_2(),
														LanvovoId,ClingId);

									}
								});
						alertbox.setNeutralButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0, int arg1) {
									}
								});
						alertbox.show();
					}
				});
		findViewById(R.id.closetxt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						findViewById(R.id.popup)
								.setVisibility(View.GONE);
					}
				});

		findViewById(R.id.small_image).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent i = new Intent(Unlocked_details.this,
								MyProfile.class);
						i.putExtra("new_clings_id", Sender_LanvovoId);
						startActivity(i);
					}
				});
		
		
		findViewById(R.id.lanvovo_image).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Receiver pictures map to indexes 0 to 4 of Recvier_LanvovoId. The size
						// check makes a tap on an empty slot do nothing.
						if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() > 0 && Recvier_LanvovoId.get(0)!=null) {
							Intent i = new Intent(Unlocked_details.this,
									MyProfile.class);
							i.putExtra("new_clings_id", Recvier_LanvovoId.get(0));
							startActivity(i);
						}
					}

				});

		findViewById(R.id.lanvovo_imageone).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Receivers two to five use the same size check with their own index; the
						// try block drops any exception from starting the profile screen.
						try {
							if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() > 1 && Recvier_LanvovoId.get(1)!=null) {
								Intent i = new Intent(Unlocked_details.this,
										MyProfile.class);
								i.putExtra("new_clings_id",
										Recvier_LanvovoId.get(1));
								startActivity(i);
							}
						} catch (Exception e) {
						}
					}

				});
		findViewById(R.id.lanvovo_imagetwo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() > 2 && Recvier_LanvovoId.get(2)!=null) {
								Intent i = new Intent(Unlocked_details.this,
										MyProfile.class);
								i.putExtra("new_clings_id",
										Recvier_LanvovoId.get(2));
								startActivity(i);
							}
						} catch (Exception e) {
						}
					}

				});
		findViewById(R.id.lanvovo_imagethree).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() > 3 && Recvier_LanvovoId.get(3)!=null) {
								Intent i = new Intent(Unlocked_details.this,
										MyProfile.class);
								i.putExtra("new_clings_id",
										Recvier_LanvovoId.get(3));
								startActivity(i);
							}
						} catch (Exception e) {
						}
					}

				});
		findViewById(R.id.lanvovo_imagefour).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() > 4&& Recvier_LanvovoId.get(4)!=null) {
								Intent i = new Intent(Unlocked_details.this,
										MyProfile.class);
								i.putExtra("new_clings_id",
										Recvier_LanvovoId.get(4));
								startActivity(i);
							}
						} catch (Exception e) {
						}
					}

				});

		// The place name and the address both open the venue screen with the cling's Category and
		// PlaceId.
		findViewById(R.id.venu_name).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							Intent i = new Intent(Unlocked_details.this,
									Venudetails.class);
							i.putExtra("Category", Category);
							i.putExtra("Id", PlaceId);
							startActivity(i);
						} catch (Exception e) {
						}
					}
				});
		findViewById(R.id.venu_address).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							Intent i = new Intent(Unlocked_details.this,
									Venudetails.class);
							i.putExtra("Category", Category);
							i.putExtra("Id", PlaceId);
							startActivity(i);
						} catch (Exception e) {
						}
					}
				});
		// Opens the photo viewer with the File value of the first cling entry, the collected cling
		// dates and serverdate.
		headerView.findViewById(R.id.fr_images).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent i = new Intent(Unlocked_details.this,
								DisplayPhotos.class);
						ArrayList<String> images = new ArrayList<String>();
						images.add(cling.get(0).get("File"));
						i.putStringArrayListExtra("image_urls", images);
				
						i.putStringArrayListExtra("date", date);
						i.putExtra("servertime",serverdate);
						startActivity(i);
					}
				});

		getListView().addHeaderView(headerView);
	// Header audio button: a tap while the header player runs stops it; otherwise a new player
	// streams audio_file_name.
	play.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.parent_comment_play:
			
				
				try {
					if(audio_file_name!=null){
						Utils.printMethod("audio file name in unlocked in click play", "System.out", audio_file_name);
						
						// Both conditions matter: parentMediaPlayerStarted alone would still be
						// true after an error, so isPlaying decides whether this tap is a stop.
						if (parentMediaPlayerStarted && mediaPlayer != null&&mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							stopParenrMediaPlayer();
						} else {
							parent_comment_seekbar.setProgress(0);
							parentcomment_timeout.setText("");
							// A released player can't be reused, so any old one is released and a
							// fresh MediaPlayer is built; prepareAsync keeps network preparation
							// off the main thread and IntializeTheMediaPlayer starts playback.
							if (mediaPlayer != null) {
								mediaPlayer.release();
							}
							parentMediaPlayerStarted = false;
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setLooping(false);
							mediaPlayer.setOnCompletionListener(new ParentMediaPlayerCompleteListener ());
							mediaPlayer.setOnErrorListener(new ParentErrorListener ());
							 mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							mediaPlayer.setDataSource(audio_file_name);
							parent_mediaplayer_info.setText("Downloading..");
							mediaPlayer
									.setOnPreparedListener(new IntializeTheMediaPlayer());
							mediaPlayer.prepareAsync();
							mediaPlayer
									.setOnBufferingUpdateListener(new ParentMediaPlayerBufferUpdateListener());
						}}
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			

			
			}
		}
	});
		
	}

	
	/**
	 * Starts the prepared header player. The seek bar max is set to the duration in milliseconds
	 * so getCurrentPosition can be used as progress directly. A freshly prepared player is not
	 * playing, so on a new play the start branch is the one taken.
	 */
	private class IntializeTheMediaPlayer implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			parent_comment_seekbar.setMax(mp.getDuration());
			parent_mediaplayer_info.setText("");
			parentMediaPlayerStarted = true;
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				play.setImageResource(R.drawable.cling_audio_stop);
			} else {
				mediaPlayer.pause();
				play.setImageResource(R.drawable.cling_audio_play);
			}
			parentSeekBarProgressUpdater();
		}

	}

	/**
	 * Returning false from onError makes MediaPlayer call the completion listener, so an error
	 * also resets the header controls through stopParenrMediaPlayer.
	 */
	private class ParentErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	}

	/**
	 * percent is 0 to 100 of the stream buffered so far and is shown as the seek bar's secondary
	 * progress.
	 */
	private class ParentMediaPlayerBufferUpdateListener implements MediaPlayer.OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			parent_comment_seekbar.setSecondaryProgress(percent);
		}
	}

	private class ParentMediaPlayerCompleteListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			stopParenrMediaPlayer();
		}
	}

	private class ParentMediaPlayerInfoListener implements MediaPlayer.OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}
	}

	/**
	 * Re-posts itself through parentnotification every 10 ms while the position is below the
	 * duration. The time text is in seconds with up to two decimals: 2500 ms gives 2.5 and shows
	 * "2.5". Any exception stops the player.
	 */
	private void parentSeekBarProgressUpdater() {
		if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
			try {
				
				parent_comment_seekbar.setProgress(mediaPlayer
						.getCurrentPosition());
				DecimalFormat myFormatter = new DecimalFormat("##.##");
				
				parentcomment_timeout.setText(String.valueOf(myFormatter.format(mediaPlayer
						.getCurrentPosition() /1000.0f)));
				parenthandler.postDelayed(parentnotification, 10);
			} catch (Exception e) {
				e.printStackTrace();
				stopParenrMediaPlayer ();
			}
		}
	
	}

	private final Runnable parentnotification = new Runnable() {
		

		@Override
		public void run() {
			
			parentSeekBarProgressUpdater();
		}
	};

	/**
	 * Pending updates are removed before release so the updater doesn't query a released player;
	 * clearing the flag lets the next tap start again.
	 */
	void stopParenrMediaPlayer () {
		parent_comment_seekbar.setProgress(0);
		parentcomment_timeout.setText("0.00");
		play.setImageResource(R.drawable.cling_audio_play);
		parenthandler.removeCallbacks(parentnotification);
		mediaPlayer.release();
		parentMediaPlayerStarted = false;
	}
	/**
	 * Reads the device id from TelephonyManager, which needs the phone-state permission; it is
	 * sent as DeviceId in every request.
	 */
	private String getDeviceId_2() {

		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Inflates the list header and finds the header playback views; it sets no listeners, onCreate
	 * does that.
	 */
	private void initView() {
		headerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.comments_headerleavecling, null, false);
		parentcomment_timeout = (TextView) headerView
				.findViewById(R.id.time);
		parent_play_video_bt = (ImageButton) headerView
				.findViewById(R.id.play_video);
		fr_images_thumbnail = (ImageView) headerView
				.findViewById(R.id.fr_images_thumbnail);
		play = (ImageButton) headerView
				.findViewById(R.id.parent_comment_play);

		parent_mediaplayer_info = (TextView) headerView
				.findViewById(R.id.msg);
		parent_comment_seekbar = (SeekBar) headerView
				.findViewById(R.id.parent_comment_seekbar);
	}

	@Override
	protected void onPause() {
		super.onPause();
	

	}

	/**
	 * Request code 0 comes back from AddComments and 1 from RecentActiveFriendlist; both act only
	 * on RESULT_OK with non-null data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// A fresh list and page 1 are used so the new comment shows up in the reloaded
					// first page instead of being appended after rows already loaded.
					if (commentslist != null)
						commentslist = new ArrayList<HashMap<String, String>>();
					page = 1;
					
					if(from_notification!=null&&from_notification.equalsIgnoreCase("yes"))
					{
						Log.v("notification","yes");
						GetComments_Tasknotification = new GetComments_Taskfromnotification()
					.execute("http://api.server.example/api/v2.5/clings/get_cling_commentsdatewise.php",
							getDeviceId_2(), LanvovoId, ClingId, TagId, "1",
							"10");
					}
					else
					{
						Log.v("notification","else");
						GetComments_Task = new GetComments_Task()
						.execute("http://api.server.example/api/v2.5/clings/get_cling_comments.php",
								getDeviceId_2(), LanvovoId, ClingId, TagId, "1",
								"10");
					}
				}
			}
			break;
		case 1:

			if (resultCode == RESULT_OK) {
				if (data != null) {
					findViewById(R.id.popup)
							.setVisibility(View.GONE);
					// The popup is closed and the appended lists are cleared before re-fetching,
					// otherwise receivers and files would be added twice.
					Recvier_LanvovoId.clear();
					cling.clear();
					GetUnlocked_detailsTask_2 = new GetUnlocked_detailsTask()
							.execute("http://api.server.example/api/v2.5/clings/getClingDetails.php",
									getDeviceId_2(), LanvovoId, ClingId,getIntent().getStringExtra("TagId"));
				}
			}
			break;

		}
	}

	/**
	 * Builds a new adapter on each call; the MyAdapter constructor also replaces image_loader,
	 * image_loader1 and mInflater.
	 */
	public void loadList(ArrayList<HashMap<String, String>> elements) {
		adap = new MyAdapter(this, elements);
		getListView().setAdapter(adap);

	}

	// downloads an image from URL; only replaces an already set discoverd_image
	private Bitmap Image_download(String url) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			int scale = 1;
			if (o.outHeight > 70 || o.outWidth > 70) {
				scale = (int) Math.pow(2.0d,
						(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5d)));
			}
			o.inSampleSize = scale;
			// RGB_565 takes two bytes per pixel instead of four for ARGB_8888, halving the decoded
			// bitmap's memory.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inTempStorage = new byte[16 * 1024];
			HttpGet httpRequest = null;
			httpRequest = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity reads the whole body into memory and gives a repeatable stream
			// for decoding.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();

			if (discoverd_image != null) {
				discoverd_image.recycle();
				discoverd_image = BitmapFactory.decodeStream(instream, null, o);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return discoverd_image;
	}

	/**
	 * Caches one comment row's views in the row's tag so findViewById runs once per inflated row
	 * instead of on every getView.
	 */
	class ViewHolder {
		TextView first_row, second_row, third_row, venue_name, venue_address;
		TextView child_time, child_msg;
		ImageView user_image, cling_image,  thumbnail_image;
		ImageButton image_icon;
		
		SeekBar child_seekbar;
		RelativeLayout Audio_controls, venue_controls;
		ImageButton play_audio, video_view;
	}

	/**
	 * Params are URL, DeviceId, LanvovoId, ClingId, TagId; FavFlag is taken from the fav_flag
	 * field when the task runs, not from the params.
	 */
	private class FavClingTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(Unlocked_details.this);
		JSONObject root_obj, status_obj;
		JSONObject obj;
		JSONArray status_array;

		/**
		 * The dialog can't be cancelled, so the popup stays blocked until the request ends.
		 */
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		
		}

	
				
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				keys.add("TagId");
				values.add(params[4]);
				keys.add("FavFlag");
				values.add(fav_flag);

			

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				// A null reply makes onPostExecute skip everything, leaving the toggled icon as it
				// is.
				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				root_obj = jObject.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");

				// true only means response.status was found; onPostExecute still checks its
				// Success value before re-fetching.
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (res) {
				try {
					
					// Read under the key "Success"; on "Y" the comments, receivers and files are
					// reset and the details are fetched again.
					if (status_obj.getString("Success").equalsIgnoreCase("Y")) {
						commentslist = new ArrayList<HashMap<String, String>>();
						Recvier_LanvovoId.clear();
						cling.clear();
						GetUnlocked_detailsTask_2 = new GetUnlocked_detailsTask()
								.execute("http://api.server.example/api/v2.5/clings/getClingDetails.php",
										getDeviceId_2(), LanvovoId, ClingId,getIntent().getStringExtra("TagId"));
						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Params are URL, DeviceId, LanvovoId, ClingId; on success the activity finishes with
	 * RESULT_OK.
	 */
	private class DeleteClingTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(Unlocked_details.this);
		JSONObject root_obj, status_obj;
		JSONObject obj;
		JSONArray status_array;

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);

			

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);

				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				root_obj = jObject.getJSONObject("response");
				status_obj = root_obj.getJSONObject("status");

		
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (res) {
				try {
					
					// This endpoint's status is read under the lowercase key "success", and JSON
					// keys are case sensitive.
					if (status_obj.getString("success").equalsIgnoreCase("Y")) {
					
						// The launching intent is returned with RESULT_OK so the calling screen
						// can see the cling was removed.
						Intent intent=getIntent();
		            	setResult(RESULT_OK,intent);
		            	finish ();
						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Params are URL, DeviceId, LanvovoId, ClingId, TagId. doInBackground writes activity fields
	 * directly and returns true even after an exception, so a parse failure partway leaves earlier
	 * fields set and later ones untouched.
	 */
	private class GetUnlocked_detailsTask extends AsyncTask<String, Void, Boolean> {
		JSONObject root_obj, item_obj, friends_obj,GiftDetails_obj;
		JSONObject obj;
		JSONArray item_array, SenderDetails_array, ReceiverDetails_array,
				clingfiles_array;

		ArrayList<HashMap<String, String>> firiendList = new ArrayList<HashMap<String, String>>();
		/**
		 * Stays empty unless GiftDetails is a JSON object; its size decides whether the gift card
		 * is shown.
		 */
		HashMap<String, String> GiftItem = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			// Closes any dialog left by another task before showing this one, since all of them
			// share pd.
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Unlocked_details.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				keys.add("TagId");
				values.add(params[4]);
			PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);
				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				
				// The server's current time is kept for DisplayPhotos.
				serverdate=jObject.getString("server_current_time").toString();
				root_obj = jObject.getJSONObject("response");

				friends_obj = root_obj.getJSONObject("secrets");

				item_obj = friends_obj.getJSONObject("item");

				if (item_obj != null) {

					Cling_image = item_obj.getString("ClingImage");
					PlaceName = item_obj.getString("PlaceName");
					Address = item_obj.getString("Address");
					SecretText = item_obj.getString("SecretText");
					TagId = item_obj.getString("TagId");
					FAV = item_obj.getString("IsFavFlag");
					CreateDate = item_obj.getString("CreateDate");
					// One date per fetch; a re-fetch adds another entry to date.
					date.add(CreateDate);
					
					Category = item_obj.getString("Category");
					PlaceId = item_obj.getString("PlaceId");
					time = timecalculation(CreateDate);
					ReceiverDetails_array = item_obj
							.getJSONArray("ReceiverDetails");
					if (ReceiverDetails_array != null) {
						// recv_image has one slot per receiver and is indexed by the image loaders
						// in onPostExecute. Recvier_LanvovoId is appended to, not rebuilt, so
						// callers clear it before a re-fetch.
						recv_image = new String[ReceiverDetails_array.length()];

						total_reciver = ReceiverDetails_array.length();
						for (int i = 0; i < ReceiverDetails_array.length(); i++) {
							// With two or more receivers the header reads "Friends", with one it
							// reads that receiver's UserName; for example three receivers give
							// "Friends".
							if (ReceiverDetails_array.length() > 1) {
								UserName = "Friends";
							} else {
								UserName = ReceiverDetails_array
										.getJSONObject(i).getString("UserName");
							}
							// After the loop this holds the last receiver's picture; onPostExecute
							// only uses it as a non-null sign that there are receivers.
							Recevier_ProfilePicture = ReceiverDetails_array
									.getJSONObject(i).getString("ProfilePicture");
							recv_image[i] = ReceiverDetails_array
									.getJSONObject(i)
									.getString("ProfilePicture");
							Recvier_LanvovoId.add(ReceiverDetails_array
									.getJSONObject(i).getString("LanvovoId"));
						}
					}
					
					
					// To get the sender List
					SenderDetails_array = item_obj
							.getJSONArray("SenderDetails");
					if (SenderDetails_array != null) {

						// Only the first sender entry is read; a non-null Sender_LanvovoId is what
						// onPostExecute takes as a successful load.
						Sender_UserName = SenderDetails_array.getJSONObject(0)
								.getString("UserName");
						Sender_ProfilePicture = SenderDetails_array
								.getJSONObject(0).getString("ProfilePicture");
						Sender_LanvovoId = SenderDetails_array.getJSONObject(0)
								.getString("LanvovoId");

					}
					clingfiles_array = item_obj.getJSONArray("ClingFiles");
					// Each file becomes one map with Type and one media key: Image uses File,
					// SoundCloud uses ClingFile, Audio uses Mp3, and Video uses Mp4_video and
					// VideoThumbnail. A new map is made after each add so entries don't share one
					// map.
					if (clingfiles_array.length() != 0) {
						HashMap<String, String> clingItem = new HashMap<String, String>();
						for (int i = 0; i < clingfiles_array.length(); i++) {
							ClingFiles_image = clingfiles_array.getJSONObject(
									i).getString("ClingFile");
							type = clingfiles_array.getJSONObject(i)
									.getString("Type");
							clingItem.put("Type", type);
							if (type.equals("Image")) {

								clingItem.put("File", ClingFiles_image);

							} else if (type.equals("SoundCloud")) {
								
                    clingItem.put("ClingFile", ClingFiles_image);
                    
                        } else if (type.equals("Audio")) {

                            clingItem.put("Mp3", clingfiles_array.getJSONObject(i).getString("Mp3ClingFile"));

			} else if (type.equals("Video")) {
				// The 3gp URL is used only when is3GPSupport is set and Video3gp has more than two
				// characters; otherwise Mp4Video is used if present. For example Video3gp "" falls
				// through to Mp4Video.
				if(is3GPSupport&&clingfiles_array.getJSONObject(i).has("Video3gp")&&clingfiles_array.getJSONObject(i).getString("Video3gp")!=null&&clingfiles_array.getJSONObject(i).getString("Video3gp").length()>2)
				{
				
				clingItem.put("Mp4_video", clingfiles_array
						.getJSONObject(i).getString("Video3gp"));
				
	
				clingItem.put("VideoThumbnail",clingfiles_array.getJSONObject(i).getString("VideoThumbnail"));
				}
				else
				{
					if (clingfiles_array.getJSONObject(i).has("Mp4Video")) {
					clingItem.put("Mp4_video", clingfiles_array
							.getJSONObject(i).getString("Mp4Video"));
					}
					clingItem.put("VideoThumbnail",clingfiles_array.getJSONObject(i).getString("VideoThumbnail"));
				}

			}
							cling.add(clingItem);
							clingItem = new HashMap<String, String>();
						}
					}

					// calculate time

					timecalculation(CreateDate);
					if(item_obj.has("GiftDetails"))
					{
						// optJSONObject returns null when GiftDetails is present but not an
						// object, such as a JSON null, so the gift map stays empty.
						GiftDetails_obj = item_obj.optJSONObject("GiftDetails");
						if(GiftDetails_obj!=null)
						{
						GiftDetails_obj = item_obj.getJSONObject("GiftDetails");
						Log.v("Gift ",GiftDetails_obj.toString());
						GiftItem.put("Amount", GiftDetails_obj.getString("Amount"));
						GiftItem.put("IsOnline", GiftDetails_obj.getString("IsOnline"));
						GiftItem.put("Name", GiftDetails_obj.getString("Name"));
						GiftItem.put("VendorGraphicImageThumbnail", GiftDetails_obj.getString("VendorGraphicImageThumbnail"));	
						GiftItem.put("Currency", GiftDetails_obj.getString("Currency"));	
						GiftItem.put("WebUrl", GiftDetails_obj.getString("WebUrl"));
						GiftItem.put("VirtualCertLandingLink", GiftDetails_obj.getString("VirtualCertLandingLink"));
						GiftItem.put("SolutionId", GiftDetails_obj.getString("SolutionId"));
						IsGiftAvailable=GiftDetails_obj.getString("IsGiftAvailable");
					
						}
					}
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * Parses the server's "yyyy-MM-dd kk:mm:ss" form (kk is hours 1 to 24) and formats it in
		 * the device locale as a medium date with a short time; on a parse failure it returns
		 * "Time".
		 */
		private String timecalculation(String date) {
			String newDateStr = "Time";
			try {
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss");
				java.util.Date dateObj = curFormater.parse(date);

				newDateStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(dateObj);

			} catch (ParseException e) {
				e.printStackTrace();

			}
			return newDateStr;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			// Sender_LanvovoId is assigned only after SenderDetails is parsed, so null here means
			// the response never got that far; the dialog closes, a toast shows and the screen
			// finishes before any view is touched.
			if (Sender_LanvovoId == null) {
				// The cling could not be loaded (gone, or not the user's)
				if (pd != null)
					pd.dismiss();
				Toast.makeText(getApplicationContext(), R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// Setting values in header
			RelativeLayout r1=(RelativeLayout) headerView.findViewById(R.id.top);
			r1.setVisibility(View.VISIBLE);
			
			View l2=(RelativeLayout) headerView.findViewById(R.id.facebook_details_container);
			l2.setVisibility(View.VISIBLE);
			TextView amp;
			amp= (TextView) findViewById(R.id.attext);
			amp.setText("&");
			findViewById(R.id.popup).setVisibility(
					View.GONE);
			// The sender shows as "You" when their id equals LanvovoId; the receiver label checks
			// only the first receiver id and otherwise shows UserName, which may be "Friends".
			if (Sender_LanvovoId.equals(LanvovoId)) {
				TextView sender_name = (TextView) findViewById(R.id.sender);
				sender_name.setText("You");
			} else {
				TextView sender_name = (TextView) findViewById(R.id.sender);
				sender_name.setText(Sender_UserName);
			}
			if (Recvier_LanvovoId!=null && Recvier_LanvovoId.size() != 0&& Recvier_LanvovoId.get(0).equals(LanvovoId)) {
				TextView recevier_name = (TextView) findViewById(R.id.reciver);
				recevier_name.setText("You");
			} else {
				TextView recevier_name = (TextView) findViewById(R.id.reciver);
				recevier_name.setText(UserName);
			}
			TextView venue_name = (TextView) findViewById(R.id.venu_name);
			venue_name.setText(PlaceName);
			TextView venue_address = (TextView) findViewById(R.id.venu_address);
			venue_address.setText(Address);
			TextView tx1 = (TextView) headerView.findViewById(R.id.sender_name);
			tx1.setText(Sender_UserName);
			TextView tx2 = (TextView) headerView.findViewById(R.id.comments);
			tx2.setText(SecretText);
			TextView time = (TextView) headerView.findViewById(R.id.time_txt);
			time.setText(Unlocked_details.this.time);
			
			// The readCling request is sent once the details are on screen; its reply is parsed
			// but not used.
			SetclingconformTask = new SetCling_conformationTask()
				.execute("http://api.server.example/api/v2.5/clings/readCling.php",
						getDeviceId_2(), LanvovoId,ClingId);
			//fetching image cache

			image_loader = new ImageLoader(Unlocked_details.this);
			header_proimage.setTag(Sender_ProfilePicture);
			image_loader.DisplayImage(Sender_ProfilePicture,
					Unlocked_details.this, header_proimage);
			
			
			//set cling image

			if (cling.size() != 0 && cling != null) {
				// Each file sets its own views; with several audio or video entries, the last one
				// wins in audio_file_name or parent_video_url.
				for (int i = 0; i < cling.size(); i++) {
					if (cling.get(i).get("Type").equals("Video")) {
						parent_video_url = cling.get(i).get("Mp4_video");
						parent_play_video_bt.setVisibility(View.VISIBLE);
						
					
						Utils.printMethod("VideoThumbnail in cling---", "system.out", cling.get(i).get("VideoThumbnail"));
						// The thumbnail is shown only when its URL is longer than two characters;
						// shorter values count as absent.
						if (cling.get(i).get("VideoThumbnail") != null
								&& cling.get(i).get("VideoThumbnail").length() > 2) {
							Utils.printMethod("VideoThumbnail in cling---", "system.out", cling.get(i).get("VideoThumbnail"));
							fr_images_thumbnail.setVisibility(View.VISIBLE);
							fr_images_thumbnail.setTag(cling.get(i).get("VideoThumbnail"));
							image_loader.DisplayImage(cling.get(i).get("VideoThumbnail"),Unlocked_details.this,fr_images_thumbnail);
						}
					}
					else if(cling.get(i).get("Type").equals("Audio"))
					{
						int len;
						String myfileurl;
						len = cling.get(i).get("Mp3").lastIndexOf("/");
						myfileurl=cling.get(i).get("Mp3").substring(len+1,cling.get(i).get("Mp3").length());
						// https is swapped for http before the URL reaches the header MediaPlayer;
						// SoundCloud URLs are used unchanged.
						audio_file_name=cling.get(i).get("Mp3").replace("https", "http");
					
						((RelativeLayout) headerView.findViewById(R.id.audio_controls))
						.setVisibility(View.VISIBLE);
					
					}
					else if(cling.get(i).get("Type").equals("SoundCloud"))
	                    {
	                         
	                       
	                        	audio_file_name=cling.get(i).get("ClingFile");
	                        	Utils.printMethod("audio file name in unlocked details", "System.out", audio_file_name);
	                        	Utils.printMethod("audio file name in unlocked details with type", "System.out", cling.get(i).get("Type"));
	                        	
	                        	((RelativeLayout) headerView.findViewById(R.id.audio_controls))
	            				.setVisibility(View.VISIBLE);
	                         
	                    }
					
					else {
						int len;
						String myfileurl;
						len = cling.get(i).get("File").lastIndexOf("/");
						myfileurl=cling.get(i).get("File").substring(len+1,cling.get(i).get("File").length());
						((ImageView)headerView.findViewById(R.id.fr_images)).setVisibility(View.VISIBLE);
						((ImageView)headerView.findViewById(R.id.fr_images)).setTag(cling.get(i).get("File"));
						image_cling.DisplayImage(cling.get(i).get("File"), Unlocked_details.this, ((ImageView)headerView.findViewById(R.id.fr_images)));
						
	
					}
					
				}
			}
	
			// The first comments page uses the same endpoint choice as the load-more button, page
			// "1" and limit "10".
			if(getIntent().getStringExtra("fromnotification")!=null&&getIntent().getStringExtra("fromnotification").equalsIgnoreCase("yes"))
			{
				Log.v("notification","yes");
				GetComments_Tasknotification = new GetComments_Taskfromnotification()
			.execute("http://api.server.example/api/v2.5/clings/get_cling_commentsdatewise.php",
					getDeviceId_2(), LanvovoId, ClingId, TagId, "1",
					"10");
			}
			else
			{
				Log.v("notification","else");
				GetComments_Task = new GetComments_Task()
				.execute("http://api.server.example/api/v2.5/clings/get_cling_comments.php",
						getDeviceId_2(), LanvovoId, ClingId, TagId, "1",
						"10");
			}
			// Starts loading the sender's picture into prof_image; LoadFirstImage changes none of
			// the one to five flags.
			if (Cling_image != null) {
				sender = false;
				one = true;
				two = true;
				three = true;
				four = true;
				five = true;
				loadFirstImage = new LoadFirstImage()
						.execute(new String[] { Unlocked_details.this.Sender_ProfilePicture });
			}

			// Slots: recv_image[0] goes to cling_img through LoadSecondImage, then [1] to
			// secondimage, [2] to thirdimage, [3] to fourthimage and [4] to fiveimage. Each slot
			// started gets its flag set false first, and each task sets its own flag back to true.
			// Example with three receivers: one, two and three are false; once LoadSecondImage,
			// SecondImage and ThirdImage finish, all five are true and the spinner hides.
			if (Recevier_ProfilePicture != null) {
				one = false;
				two = true;
				three = true;
				four = true;
				five = true;
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.VISIBLE);
				loadFirstImage = new LoadSecondImage()
						.execute(new String[] { Unlocked_details.this.recv_image[0] });
				if (recv_image.length == 2) {
					one = false;
					two = false;
					three = true;
					four = true;
					five = true;
					((ProgressBar) findViewById(R.id.photo_progress))
							.setVisibility(View.VISIBLE);

					SecondImage = new SecondImage().execute(new String[] { Unlocked_details.this.recv_image[1] });
				}

				else if (recv_image.length == 3) {
					one = false;
					two = false;
					three = false;
					four = true;
					five = true;
					((ProgressBar) findViewById(R.id.photo_progress))
							.setVisibility(View.VISIBLE);
					SecondImage = new SecondImage().execute(new String[] { Unlocked_details.this.recv_image[1] });

					ThirdImage = new ThirdImage()
							.execute(new String[] { Unlocked_details.this.recv_image[2] });

				}

				else if (recv_image.length == 4) {
					one = false;
					two = false;
					three = false;
					four = false;
					five = true;
					((ProgressBar) findViewById(R.id.photo_progress))
							.setVisibility(View.VISIBLE);
					SecondImage = new SecondImage().execute(new String[] { Unlocked_details.this.recv_image[1] });

					ThirdImage = new ThirdImage()
							.execute(new String[] { Unlocked_details.this.recv_image[2] });
					FourthImage = new FourthImage()
							.execute(new String[] { Unlocked_details.this.recv_image[3] });
				}

				else if (recv_image.length == 5) {
					one = false;
					two = false;
					three = false;
					four = false;
					five = false;
					((ProgressBar) findViewById(R.id.photo_progress))
							.setVisibility(View.VISIBLE);
					SecondImage = new SecondImage().execute(new String[] { Unlocked_details.this.recv_image[1] });

					ThirdImage = new ThirdImage()
							.execute(new String[] { Unlocked_details.this.recv_image[2] });
					FourthImage = new FourthImage()
							.execute(new String[] { Unlocked_details.this.recv_image[3] });
					FithImage = new FithImage()
							.execute(new String[] { Unlocked_details.this.recv_image[4] });
				}
			}
			// The card shows whenever gift details were parsed; readcontrol and both links also
			// need IsGiftAvailable "Y". The amount joins Currency and Amount with no space, so "$"
			// and "10" show as "$10".
			if(GiftItem!=null&&GiftItem.size()!=0)
			{
				findViewById(R.id.giftcard).setVisibility(View.VISIBLE);
				if(IsGiftAvailable.equalsIgnoreCase("Y"))
				{findViewById(R.id.readcontrol).setVisibility(View.VISIBLE);}
				if(vender_thumpnail!=null)
				vender_thumpnail.recycle();
				
				image_loader = new ImageLoader(Unlocked_details.this);
				gift_logo = (ImageView) findViewById(R.id.giftlogo);
				gift_logo.setTag(GiftItem.get("VendorGraphicImageThumbnail"));
				image_loader.DisplayImage(GiftItem.get("VendorGraphicImageThumbnail"),
						Unlocked_details.this, gift_logo);
				
				
				((TextView)findViewById(R.id.amount)).setText(GiftItem.get("Currency").toString()+GiftItem.get("Amount").toString());
				((TextView) findViewById(R.id.giftbyname)).setText(GiftItem.get("Name"));
				// Opens WebUrl only when it is longer than two characters and the gift is
				// available; otherwise the tap does nothing.
				findViewById(R.id.giftcard).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(GiftItem.get("WebUrl").length()>2&&IsGiftAvailable.equalsIgnoreCase("Y"))
							{
								Intent i = new Intent(Unlocked_details.this,WebViewForAUrl.class);
								Bundle bd = new Bundle();
								
								bd.putString("url", GiftItem.get("WebUrl"));
								i.putExtras(bd);
								startActivity(i);
							}
						}
					});
				findViewById(R.id.readme).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(GiftItem.get("VirtualCertLandingLink").length()>2&&IsGiftAvailable.equalsIgnoreCase("Y"))
						{
							Intent i = new Intent(Unlocked_details.this,WebViewForAUrl.class);
							Bundle bd = new Bundle();
							
							bd.putString("url", GiftItem.get("VirtualCertLandingLink"));
							i.putExtras(bd);
							startActivity(i);
						}
					}
				});

			}

			// Set on every load; without a gift, GiftItem has no SolutionId and the tap does
			// nothing.
			findViewById(R.id.readmeoption).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(GiftItem.get("SolutionId") !=null)
							{
							Intent i = new Intent(Unlocked_details.this,
								NearbyGiftVenderList.class);
							i.putExtra("solutionid",GiftItem.get("SolutionId") );
							i.putExtra("weburl",GiftItem.get("WebUrl"));
							startActivity(i);
							}
						}
					});
			if (pd != null)
				pd.dismiss();
		}
	}

	/**
	 * Posts DeviceId, LanvovoId and ClingId to the readCling endpoint; it returns true even after
	 * an exception and its onPostExecute does nothing.
	 */
	private class SetCling_conformationTask extends AsyncTask<String, Void, Boolean> {
		JSONObject root_obj, item_obj;
		JSONObject obj,clingcomment_obj;


	

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				String res = pdata.postData(params[0]);
				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				root_obj = jObject.getJSONObject("response");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {

		}
	}
	
	/**
	 * Loads one page from the datewise endpoint. Params are URL, DeviceId, LanvovoId, ClingId,
	 * TagId, Page, Limit. Rows are appended to commentslist, which callers reset before asking for
	 * page 1.
	 */
	private class GetComments_Taskfromnotification extends AsyncTask<String, Void, Boolean> {
		JSONObject root_obj, obj;
		JSONObject clingcomment_obj, item_obj;
		JSONArray comments_array, ReceiverDetails_array, clingfiles_array;
		String time;
		
		
		HashMap<String, String> comments = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Unlocked_details.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				keys.add("TagId");
				values.add(params[4]);
				keys.add("Page");
				values.add(params[5]);
				keys.add("Limit");
				values.add(params[6]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);
				if(Utils.LOGTHIS)
				System.out.println("response-----notification---------------------------->" + res);

				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				serverdate=jObject.getString("server_current_time").toString();
				root_obj = jObject.getJSONObject("response");
				clingcomment_obj = root_obj.getJSONObject("cling_comment");
				// count and end of the returned page are kept as strings and compared in
				// onPostExecute.
				page_count=clingcomment_obj.getString("count");
				page_end=clingcomment_obj.getString("end");
				
				comments_array = clingcomment_obj.getJSONArray("comment");

				

				if (comments_array != null) {
					// Each comment becomes a map with UserName, CommentText, PlaceId, PlaceName,
					// PlaceAddress, posttime, profileimage and Photo, plus optional Video,
					// VideoThumbnail and Audio; a JSON error stops the loop, but rows already
					// added stay and the task still returns true.
					for (int i = 0; i < comments_array.length(); i++) {

						comments.put("UserName", comments_array.getJSONObject(i).getString("UserName") );		
						comments.put("CommentText", comments_array.getJSONObject(i).getString("CommentText"));
						
						date_comments.add(comments_array
								.getJSONObject(i).getString("CreateDate"));
						time = timecalculation(comments_array
								.getJSONObject(i).getString("CreateDate"));
					
						comments.put("PlaceId",comments_array
								.getJSONObject(i).getString("PlaceId"));
					
						comments.put("PlaceName", comments_array
								.getJSONObject(i).getString("PlaceName"));
						
						comments.put("PlaceAddress", comments_array
								.getJSONObject(i).getString("PlaceAddress"));

						comments.put("posttime",time);
						comments.put("profileimage", comments_array
								.getJSONObject(i).getString("ProfilePicture"));		
						comments.put("Photo", comments_array
								.getJSONObject(i).getString("Photo"));
						// Video follows the same 3gp-first rule as the cling's own video, falling
						// back to Mp4Video.
						if(is3GPSupport&&comments_array
								.getJSONObject(i).has("Video3gp")&&comments_array
								.getJSONObject(i).getString("Video3gp")!=null&&comments_array
								.getJSONObject(i).getString("Video3gp").length()>2)	{
						comments.put("Video", comments_array
								.getJSONObject(i).getString("Video3gp"));
						comments.put("VideoThumbnail", comments_array
								.getJSONObject(i).getString("VideoThumbnail"));
							}
						
						else if(comments_array.getJSONObject(i).has("Mp4Video"))
						{
							comments.put("Video", comments_array
									.getJSONObject(i).getString("Mp4Video"));
							 comments.put("VideoThumbnail", comments_array
								.getJSONObject(i).getString("VideoThumbnail"));
						}
						if(comments_array
								.getJSONObject(i).has("Mp3Audio"))
						{
						comments.put("Audio", comments_array
								.getJSONObject(i).getString("Mp3Audio"));
						}
						// Checked after Mp3Audio, so a SoundCloud comment's Audio ends up as its
						// ItunesAudio URL.
						if(comments_array
								.getJSONObject(i).has("Type")&&comments_array
								.getJSONObject(i).getString("Type").equalsIgnoreCase("SoundCloud"))
						{
							comments.put("Audio", comments_array
								.getJSONObject(i).getString("ItunesAudio"));
						}
					
						commentslist.add(comments);
						comments = new HashMap<String, String>();
						
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * Same conversion as the details task, but the fallback text is "time".
		 */
		private String timecalculation(String date) {
			String newDateStr = "time";
			try {
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss");
				java.util.Date dateObj = curFormater.parse(date);

				newDateStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(dateObj);

			} catch (ParseException e) {
				e.printStackTrace();

			}
			return newDateStr;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (pd != null)
				pd.dismiss();

			if (res) {

			
				findViewById(R.id.commentsprogess).setVisibility(View.GONE);
				loadList(commentslist);
				// The footer is removed when count is not above end; for example count "10", end
				// "10" removes it, while count "10", end "5" keeps it.
				if(Integer.parseInt(page_count)==Integer.parseInt(page_end)||Integer.parseInt(page_count)<Integer.parseInt(page_end))
				 {
					 getListView().removeFooterView(footerView);
					}
			}
		}
	}
	
	/**
	 * Same request and parsing as the datewise task but against the plain comments endpoint; it is
	 * used when the screen was not opened from a notification.
	 */
	private class GetComments_Task extends AsyncTask<String, Void, Boolean> {
		JSONObject root_obj, obj;
		JSONObject clingcomment_obj, item_obj;
		JSONArray comments_array, ReceiverDetails_array, clingfiles_array;
		String time;
		
		
		HashMap<String, String> comments = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Unlocked_details.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				keys.add("TagId");
				values.add(params[4]);
				keys.add("Page");
				values.add(params[5]);
				keys.add("Limit");
				values.add(params[6]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);
				if(Utils.LOGTHIS)
				System.out.println("response----------------------------------->" + res);

				if (res == null)
					return false;

				JSONObject jObject = new JSONObject(res);
				serverdate=jObject.getString("server_current_time").toString();
				root_obj = jObject.getJSONObject("response");
				clingcomment_obj = root_obj.getJSONObject("cling_comment");
				page_count=clingcomment_obj.getString("count");
				page_end=clingcomment_obj.getString("end");
				
				comments_array = clingcomment_obj.getJSONArray("comment");

				

				if (comments_array != null) {
					for (int i = 0; i < comments_array.length(); i++) {

						comments.put("UserName", comments_array.getJSONObject(i).getString("UserName") );		
						comments.put("CommentText", comments_array.getJSONObject(i).getString("CommentText"));
						
						date_comments.add(comments_array
								.getJSONObject(i).getString("CreateDate"));
						time = timecalculation(comments_array
								.getJSONObject(i).getString("CreateDate"));
					
						comments.put("PlaceId",comments_array
								.getJSONObject(i).getString("PlaceId"));
					
						comments.put("PlaceName", comments_array
								.getJSONObject(i).getString("PlaceName"));
						
						comments.put("PlaceAddress", comments_array
								.getJSONObject(i).getString("PlaceAddress"));

						comments.put("posttime",time);
						comments.put("profileimage", comments_array
								.getJSONObject(i).getString("ProfilePicture"));		
						comments.put("Photo", comments_array
								.getJSONObject(i).getString("Photo"));
						if(is3GPSupport&&comments_array
								.getJSONObject(i).has("Video3gp")&&comments_array
								.getJSONObject(i).getString("Video3gp")!=null&&comments_array
								.getJSONObject(i).getString("Video3gp").length()>2)	{
						comments.put("Video", comments_array
								.getJSONObject(i).getString("Video3gp"));
						comments.put("VideoThumbnail", comments_array
								.getJSONObject(i).getString("VideoThumbnail"));
							}
						
						else if(comments_array.getJSONObject(i).has("Mp4Video"))
						{
							comments.put("Video", comments_array
									.getJSONObject(i).getString("Mp4Video"));
							 comments.put("VideoThumbnail", comments_array
								.getJSONObject(i).getString("VideoThumbnail"));
						}
						if(comments_array
								.getJSONObject(i).has("Mp3Audio"))
						{
						comments.put("Audio", comments_array
								.getJSONObject(i).getString("Mp3Audio"));
						}
						if(comments_array
								.getJSONObject(i).getString("Type").equalsIgnoreCase("SoundCloud"))
						{
							comments.put("Audio", comments_array
								.getJSONObject(i).getString("ItunesAudio"));
						}
					
						commentslist.add(comments);
						comments = new HashMap<String, String>();
						
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		

		private String timecalculation(String date) {
			String newDateStr = "time";
			try {
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss");
				java.util.Date dateObj = curFormater.parse(date);

				newDateStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(dateObj);

			} catch (ParseException e) {
				e.printStackTrace();

			}
			return newDateStr;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (pd != null)
				pd.dismiss();

			if (res) {
			
				findViewById(R.id.commentsprogess).setVisibility(View.GONE);
				loadList(commentslist);
				// The null checks keep parseInt from running when the page values were never read.
				if(page_count!=null&&page_end!=null&&(Integer.parseInt(page_count)==Integer.parseInt(page_end)||Integer.parseInt(page_count)<Integer.parseInt(page_end)))
				 {
					 getListView().removeFooterView(footerView);
					}
			}
		}
	}

	/**
	 * Loads the sender's picture into prof_image as a 50 by 50 bitmap; the other picture tasks
	 * below repeat this download for the receiver slots.
	 */
	private class LoadFirstImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			// Spaces in the URL are encoded as %20 because HttpGet rejects URLs containing spaces.
			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream instream = bufHttpEntity.getContent();
				// Any failure, including decodeStream returning null so that scaling throws, is
				// caught and turned into false, and the picture is left unset.
				first_bitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {

			// This task sets no flag, so it only hides the spinner if all receiver tasks have
			// already finished.
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);
			if (res)

			{
				prof_image.setVisibility(View.VISIBLE);
				prof_image.setImageBitmap(first_bitmap);
			}

		}

	}

	private class LoadSecondImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream instream = bufHttpEntity.getContent();
				second_bitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			// Marks the first receiver slot done before the all-done check.
			one = true;
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);
			if (res)

			{
				cling_img.setVisibility(View.VISIBLE);
				cling_img.setImageBitmap(second_bitmap);
			}

		}

	}

	/**
	 * Registered in onCreate for the logged-out action; it simply finishes this screen.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Starts a download only for a non-null URL; LoadvedioTask opens the file when it finishes.
	 */
	void getVideo(final String url) {

		if (url != null) {

			this.downloadvideotask = new LoadvedioTask()
					.execute(new String[] { url });
		}

	}
	/**
	 * Static check that external storage is mounted, used before any video download.
	 */
	public static boolean isSdPresent() {

		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Fetches params[0] with a GET and a 20-second connection timeout; only a 200 reply is parsed
	 * for response.status, and any other code just releases the connection.
	 */
	private class AddCommentsTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(Unlocked_details.this);
		JSONObject root_obj, status_obj;
		JSONObject obj;
		JSONArray status_array;

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
				httpClient.getParams().setParameter(
						"http.connection.timeout", new Integer(20000)); // 20 sec
				org.apache.commons.httpclient.methods.GetMethod getMethod = new org.apache.commons.httpclient.methods.GetMethod();

				getMethod.setURI(new org.apache.commons.httpclient.URI(
						params[0], false));

				int responseCode = httpClient.executeMethod(getMethod);

				if (responseCode != 200) {
					getMethod.releaseConnection();
				} else {

					JSONObject jObject = new JSONObject(
							getMethod.getResponseBodyAsString());

					getMethod.releaseConnection();

					root_obj = jObject.getJSONObject("response");
					status_obj = root_obj.getJSONObject("status");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			try {
				status_obj.getString("success").equalsIgnoreCase("Y");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Binds comment maps to rows; the list passed in is shared with commentslist.
	 */
	private class MyAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<HashMap<String, String>> elements;

		public MyAdapter(Context context,
				ArrayList<HashMap<String, String>> mylist) {
			this.elements = mylist;
			this.ctx = context;
			mInflater = LayoutInflater.from(this.ctx);
			image_loader = new ImageLoader(Unlocked_details.this);
			image_loader1 = new ImageLoaderAsScr(Unlocked_details.this);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {

			return this.elements.size();

		}

		public Object getItem(int position) {
			return this.elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every optional part (venue, photo, audio, video) has its
		 * visibility set on both branches to clear what an earlier row left.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
		
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.row_for_clinglecomments, null);

				holder = new ViewHolder();
				holder.first_row = (TextView) convertView
						.findViewById(R.id.first_row);
				holder.second_row = (TextView) convertView
						.findViewById(R.id.second_row);
				holder.third_row = (TextView) convertView
						.findViewById(R.id.third_row);
				holder.child_time = (TextView) convertView
						.findViewById(R.id.child_time);
				holder.child_msg = (TextView) convertView
						.findViewById(R.id.child_msg);
				holder.venue_name = (TextView) convertView
						.findViewById(R.id.venue_name);
				holder.venue_address = (TextView) convertView
						.findViewById(R.id.venue_address);
				holder.video_view = (ImageButton) convertView
						.findViewById(R.id.video_image);
				holder.user_image = (ImageView) convertView
						.findViewById(R.id.user_image);
				holder.cling_image = (ImageView) convertView
						.findViewById(R.id.fr_images);
				holder.thumbnail_image = (ImageView) convertView
						.findViewById(R.id.fr_images_thumbnail);
				holder.image_icon = (ImageButton) convertView
						.findViewById(R.id.image_icon);
				holder.child_seekbar = (SeekBar) convertView
						.findViewById(R.id.child_seekbar);
				holder.Audio_controls = (RelativeLayout) convertView
						.findViewById(R.id.audio_controls);

				holder.venue_controls = (RelativeLayout) convertView
						.findViewById(R.id.venue_controls);
				holder.play_audio = (ImageButton) convertView
						.findViewById(R.id.playbutton);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.first_row.setText(elements.get(position).get("UserName"));
			holder.second_row.setText(elements.get(position).get("CommentText"));
			Utils.printMethod("----- comment text ---", "system.out", elements.get(position).get("CommentText"));

			holder.third_row.setText(elements.get(position).get("posttime"));
			// The venue block shows only when both name and address have at least two characters.
			// Text longer than 25 characters is cut to its first 23 plus "...", so a 30-character
			// name shows as 26 characters.
			if(elements.get(position).get("PlaceName").length()>=2&&elements.get(position).get("PlaceAddress").length()>=2)
			{
				holder.venue_controls.setVisibility(View.VISIBLE);
				if(elements.get(position).get("PlaceName").length()>25)
			{
				holder.venue_name.setText(elements.get(position).get("PlaceName").substring(0,23) + "...");
			}
			else
			{
				holder.venue_name.setText(elements.get(position).get("PlaceName"));
			}
			
			if(elements.get(position).get("PlaceAddress").length()>25)
			{
				holder.venue_address.setText(elements.get(position).get("PlaceAddress").substring(0,23) + "...");
			}
			else
			{
				holder.venue_address
				.setText(elements.get(position).get("PlaceAddress"));	
			}
			
			// The listener is rebuilt on each bind so it carries this row's current position.
			holder.venue_controls.setOnClickListener(new venueclicklistener(elements,position));
			
			}
			else
			{
				holder.venue_controls.setVisibility(View.GONE);
			}
			
			
			holder.user_image.setTag(elements.get(position).get(
					"profileimage"));
			image_loader.DisplayImage(
					elements.get(position).get("profileimage"),
					Unlocked_details.this, holder.user_image);
			
			// A Photo URL of two or more characters shows the image and hides image_icon; tapping
			// the image opens it full screen.
			if(elements.get(position).get("Photo").length()>=2)
			{
				holder.cling_image.setVisibility(View.VISIBLE);
				holder.image_icon.setVisibility(View.INVISIBLE);
				holder.cling_image.setTag(elements.get(position).get("Photo"));
				image_loader1.DisplayImage(elements.get(position).get("Photo"),Unlocked_details.this, holder.cling_image);
				holder.cling_image.setOnClickListener(new OnphotoClickListener(position, elements));
			}
			else
			{
				holder.cling_image.setVisibility(View.GONE);
				holder.image_icon.setVisibility(View.GONE);
			}
			if(elements.get(position).containsKey("Audio"))
			{
				// Each row gets its own listener holding its own URL, seek bar and labels;
				// audio_file_commands is only a carrier for that URL.
				if (elements.get(position).get("Audio").length() >= 2 ) {

					audio_file_commands=elements.get(position).get("Audio");
					
					holder.Audio_controls.setVisibility(View.VISIBLE);
					
				
					
					// Placeholder max until onPrepared sets the real duration in milliseconds.
					holder.child_seekbar.setMax(99);
					holder.play_audio.setOnClickListener(new OnNewAudioClickListener(
							audio_file_commands, holder.child_seekbar,
							holder.child_time, holder.child_msg));
				} else {
					holder.Audio_controls.setVisibility(View.GONE);
				}
			}
				
				if (elements.get(position).containsKey("Video") && elements.get(position).get("Video").length() >= 2) {
					vedio_file_name=elements.get(position).get("Video");


					
					holder.video_view.setVisibility(View.VISIBLE);
					holder.video_view.setOnClickListener(new OnNewVideoClickListener (vedio_file_name));
					
					// A thumbnail appears only next to a video and only when its URL has at least
					// two characters.
					if (elements.get(position).containsKey("VideoThumbnail") && elements.get(position).get("VideoThumbnail").length() >= 2) {
					


						
						holder.thumbnail_image.setVisibility(View.VISIBLE);
						holder.thumbnail_image.setTag(elements.get(position).get("VideoThumbnail"));
						image_loader1.DisplayImage(elements.get(position).get("VideoThumbnail"), Unlocked_details.this, holder.thumbnail_image);
					}
					else {
						holder.thumbnail_image.setVisibility(View.GONE);
					}
				} else {
					holder.thumbnail_image.setVisibility(View.GONE);
					holder.video_view.setVisibility(View.GONE);
				}
			// Rows without an Audio key hide the controls, covering rows recycled from an audio
			// comment.
			if(!elements.get(position).containsKey("Audio"))
			{
				holder.Audio_controls.setVisibility(View.GONE);
			
			}

			return convertView;
		}
		/**
		 * Downloads and opens a comment's video through getVideo.
		 */
		private class OnNewVideoClickListener implements View.OnClickListener {
			
			String url;
			OnNewVideoClickListener (String _url) {
				url = _url;
			}
			@Override
			public void onClick(View view) {
				getVideo(url);
				
			}
			
		}
		/**
		 * Captures the list and position at bind time and opens the venue screen with only that
		 * comment's PlaceId.
		 */
		private class venueclicklistener implements View.OnClickListener {
			int mPosition;
			ArrayList<HashMap<String, String>> comments;
			venueclicklistener(ArrayList<HashMap<String, String>> elements, int position)
			{
				mPosition = position;
				comments = elements;
			}
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Unlocked_details.this,Venudetails.class);
				i.putExtra("Id", comments.get(mPosition).get("PlaceId"));
				startActivity(i);
				
			}}
		/**
		 * One object per bound row, serving both as the play button's click listener and as the
		 * listener for the MediaPlayer it creates.
		 */
		private class OnNewAudioClickListener implements View.OnClickListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {
			
			String url;
			ImageButton mybt;
			
			SeekBar seekbar;
			boolean isStarted;
			boolean isPaused = false;
			TextView time_counter, msg_displayer;
			private final Handler handler = new Handler();

			OnNewAudioClickListener(String myurl, SeekBar mysk,
					TextView timecounter, TextView msg) {
				url = myurl;
				seekbar = mysk;
				isStarted = false;
				time_counter = timecounter;
				msg_displayer = msg;
			}

			@Override
			public void onClick(View view) {
				// First tap: every other comment player is stopped, this row's button and seek bar
				// are registered, and a new player is prepared asynchronously; isStarted stays
				// false until onPrepared.
				if (isStarted == false) {
					
					callALLStop ();
					mybt = (ImageButton) view;
					btset.add(mybt);
					seekbar.setProgress(0);
					seekset.add(seekbar);
					time_counter.setText("");
					msg_displayer.setText("Downloading..");
					isStarted = false;
					childMediaplayer = new MediaPlayer();
					// Registering the player lets callALLStop and onDestroy release it later.
					mpset.add(childMediaplayer);

					childMediaplayer.setOnCompletionListener(this);
					childMediaplayer.setOnErrorListener(this);
					try {
						childMediaplayer.setAudioStreamType(AudioManager.STREAM_RING);
						childMediaplayer.setDataSource(url);

						childMediaplayer.setOnPreparedListener(this);
						childMediaplayer.prepareAsync();

					} catch (IllegalArgumentException e) {
					
						e.printStackTrace();
					} catch (IllegalStateException e) {
						
						e.printStackTrace();
					} catch (IOException e) {
						
						e.printStackTrace();
					}

					childMediaplayer
							.setOnBufferingUpdateListener(this);

				} else {
				
					// Second tap on a started row stops and releases it.
					isStarted = false;
					callStop ();
				}
			}

			@Override
			public void onCompletion(MediaPlayer mp) {
				callStop ();
			}
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {

				seekbar.setSecondaryProgress(percent);

			}

			/**
			 * Returning false makes MediaPlayer call onCompletion, which runs callStop and resets
			 * the row.
			 */
			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				isStarted = false;
				return false;
			}

		
		
			@Override
			public void onPrepared(MediaPlayer mp) {
				seekbar.setMax(mp.getDuration());
				msg_displayer.setText(" ");
				if(!mp.isPlaying())
				{
					// isStarted turns true here, so the next tap on this row stops it and the
					// updater keeps rescheduling.
					isStarted = true;
				mp.start();
				mybt
						.setImageResource(R.drawable.cling_audio_stop);
				}
				else
				{
					mp.pause();
					mybt
					.setImageResource(R.drawable.cling_audio_play);
				}
				primarySeekBarProgressUpdater();
			}
			/**
			 * Updates progress and the seconds label every 10 ms while childMediaplayer is playing
			 * and before its end; on any exception the row is stopped.
			 */
			private void primarySeekBarProgressUpdater() {
				
				try {
					if(childMediaplayer!=null&& childMediaplayer.isPlaying() &&childMediaplayer.getCurrentPosition()<childMediaplayer.getDuration())
					{
					 		seekbar.setProgress(childMediaplayer
					 				.getCurrentPosition());
					 		DecimalFormat myFormatter = new DecimalFormat("##.##");
					 		
					 		time_counter.setText(String.valueOf(myFormatter.format(childMediaplayer
							 				.getCurrentPosition() /1000.0f)));
					
			 		handler.postDelayed(notification, 10);
				}
			 	} catch (Exception e) {
				
			 		e.printStackTrace();
			 		callStop ();
				}
			  	}



			  	/**
			  	 * Re-runs the updater only while isStarted, so updates end once the row is
			  	 * stopped.
			  	 */
			  	private final Runnable notification = new Runnable() {
			  		

			  		@Override
			  		public void run() {
			  			if (isStarted)
			  				primarySeekBarProgressUpdater();
			  		}
			  	};
			  	
			  /**
			   * Resets the row's seek bar, time text and button, removes pending updates, then
			   * releases the player held in childMediaplayer.
			   */
			  void callStop () {
			  	seekbar.setProgress(0);
				time_counter.setText("0.00");
			  	mybt
				.setImageResource(R.drawable.cling_audio_play);
			  	handler.removeCallbacks(notification);
			  	childMediaplayer.release();
			  	isStarted = false;
			  }
		}

		/**
		 * Opens the photo viewer with this row's Photo, all collected comment dates and
		 * serverdate.
		 */
		private class OnphotoClickListener implements View.OnClickListener {
			private int mPosition;
			ArrayList<HashMap<String, String>> elements = new ArrayList<HashMap<String, String>>();

			public OnphotoClickListener(int position,
					ArrayList<HashMap<String, String>> _elements) {
				mPosition = position;
				elements = _elements;
			}

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Unlocked_details.this, DisplayPhotos.class);
				ArrayList<String> images = new ArrayList<String>();
				images.add(elements.get(mPosition).get("Photo"));
				
				i.putStringArrayListExtra("image_urls", images);
				i.putStringArrayListExtra("date", date_comments);
				i.putExtra("servertime", serverdate);
				startActivity(i);
			}
		}
		} 

	/**
	 * Downloads a video to external storage once and opens it with a viewer picked by the system;
	 * pd shows while it runs.
	 */
	private class LoadvedioTask extends AsyncTask<String, Void, File> {
		
		private final int TIMEOUT_CONNECTION = 5000;// 5sec

		private final int TIMEOUT_SOCKET = 30000;// 30sec
		private boolean isfilenotfound=false;
		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Unlocked_details.this);
			pd.setMessage("Downloading ...");
			pd.show();
		}

		@Override
		protected File doInBackground(String... params) {
			String myurl = params[0];
			// The saved file name is the URL text after its last "/", so a URL ending in
			// "/clip.mp4" is saved as "clip.mp4".
			myurl = myurl.substring(myurl.lastIndexOf("/") + 1);
			String PATH;
			int len = 1;
			URL url;
			try {
				url = new URL(params[0]);

				URLConnection ucon = url.openConnection();

				// Reads time out after 5000 ms and connecting after 30000 ms.
				ucon.setReadTimeout(TIMEOUT_CONNECTION);
				ucon.setConnectTimeout(TIMEOUT_SOCKET);
				InputStream is = ucon.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
				// Videos go under lanvovo-videos on external storage, and the folder is created on
				// first use. The header play button checks isSdPresent before starting this task.
				PATH = Environment.getExternalStorageDirectory()
						+ "/lanvovo-videos/";
				File outputdir = new File(PATH);

				if (!outputdir.exists()) {
					outputdir.mkdirs();
				}
				File outputFile = new File(outputdir, myurl);

				// A file already on disk with that name is returned without downloading again, so
				// the same video is fetched only once.
				if (!outputFile.exists()) {
					FileOutputStream outStream = new FileOutputStream(
							outputFile);
					byte[] buff = new byte[5 * 1024];

					// Read bytes (and store them) until there is nothing more
					// to read

					try {
					// Copies in 5 KB chunks until read returns -1 at end of stream.
					while ((len = inStream.read(buff)) != -1) {
						outStream.write(buff, 0, len);

					}

					// clean up

					outStream.flush();
					} catch (IOException e) {
						// On a copy error the partial file is deleted so it won't later be taken
						// for a complete download, then the error is rethrown to the outer
						// handlers.
						outStream.close();
						outputFile.delete();
						throw e;
					}
					outStream.close();
					inStream.close();
				}
				return outputFile;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				
			} catch (FileNotFoundException e){
				
				// HttpURLConnection reports an HTTP 404 as FileNotFoundException; this flag
				// selects the "failed to download" toast instead of the generic one.
				isfilenotfound=true;
				e.printStackTrace();
				return null;
			}catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(File res) {
			if (pd != null)
				pd.dismiss();

			if (res != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(res), "video/*");
				startActivity(intent);
			} else {
				if(isfilenotfound)
				{
					Toast.makeText(getApplicationContext(), "Oops..Failed to download video.please try again.", Toast.LENGTH_SHORT).show();
				}
				else
				Toast.makeText(getApplicationContext(),
						R.string.errorfetchingrecords, Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Tear-down: recycle bitmaps, cancel running tasks, unregister the logout receiver, then stop
	 * comment and header audio.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(first_bitmap != null)
		 first_bitmap.recycle(); 
		if(second_bitmap != null)
		second_bitmap.recycle();
		if(discoverd_image != null)
		discoverd_image.recycle();
		// cancel(true) also interrupts the download thread; only tasks still RUNNING are
		// cancelled.
		if(downloadvideotask!=null&&downloadvideotask.getStatus()==AsyncTask.Status.RUNNING)
			downloadvideotask.cancel(true);
		if(Profile_bitmap != null)
		Profile_bitmap.recycle();
		if(cling_bitmap != null)
		cling_bitmap.recycle();
		if(ClingFile_bitmap != null)
		ClingFile_bitmap.recycle();
		if(secondbitmap != null)
			secondbitmap.recycle();
		
		if(thirdbitmap != null)
			thirdbitmap.recycle();
		if(fourthbitmap != null)
			fourthbitmap.recycle();
		if(fivebitmap != null)
			fivebitmap.recycle();
		if(vender_thumpnail != null)
			vender_thumpnail.recycle();
		
		if(GetUnlocked_detailsTask_2!=null&&GetUnlocked_detailsTask_2.getStatus()==AsyncTask.Status.RUNNING)
			GetUnlocked_detailsTask_2.cancel(true);
		if(Delete_ClingTask!=null&&Delete_ClingTask.getStatus()==AsyncTask.Status.RUNNING)
			Delete_ClingTask.cancel(true);
		if(GetComments_Task!=null&&GetComments_Task.getStatus()==AsyncTask.Status.RUNNING)
			GetComments_Task.cancel(true);
		if(GetComments_Tasknotification!=null&&GetComments_Tasknotification.getStatus()==AsyncTask.Status.RUNNING)
			GetComments_Tasknotification.cancel(true);
		if(Fav_ClingTask!=null&&Fav_ClingTask.getStatus()==AsyncTask.Status.RUNNING)
			Fav_ClingTask.cancel(true);
		if(loadFirstImage!=null&&loadFirstImage.getStatus()==AsyncTask.Status.RUNNING)
			loadFirstImage.cancel(true);
		if(loadSecondImage!=null&&loadSecondImage.getStatus()==AsyncTask.Status.RUNNING)
			loadSecondImage.cancel(true);		
		if(loadDownloadAudio!=null&&loadDownloadAudio.getStatus()==AsyncTask.Status.RUNNING)
			loadDownloadAudio.cancel(true);
		if(SecondImage!=null&&SecondImage.getStatus()==AsyncTask.Status.RUNNING)
			SecondImage.cancel(true);
		if(ThirdImage!=null&&ThirdImage.getStatus()==AsyncTask.Status.RUNNING)
			ThirdImage.cancel(true);
		if(FourthImage!=null&&FourthImage.getStatus()==AsyncTask.Status.RUNNING)
			FourthImage.cancel(true);
		if(FithImage!=null&&FithImage.getStatus()==AsyncTask.Status.RUNNING)
			FithImage.cancel(true);
		if(SetclingconformTask!=null&&SetclingconformTask.getStatus()==AsyncTask.Status.RUNNING)
			SetclingconformTask.cancel(true);
		// Pairs with the registerReceiver call in onCreate.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
		// Comment players are released first, then the header player if one was ever created.
		callALLStop();
		if (mediaPlayer != null) {
			stopParenrMediaPlayer ();
		}
	}

	// releases all comment audio players and resets their controls
	public void callALLStop() {
		for (MediaPlayer mp : mpset) {
			if (mp != null)
				mp.release();
		}
		mpset.clear();
		for (SeekBar smp : seekset) {
			if (smp != null)
				smp.setProgress(0);
		}
		seekset.clear();
		for (ImageButton btmp : btset) {
			if (btmp != null)
				btmp.setImageResource(R.drawable.cling_audio_play);
		}
		btset.clear();
	}

	/**
	 * Under low memory the whole screen closes instead of trying to free bitmaps.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		finish();
	}
	
	
	
	
	/**
	 * Loads the next comments page into newComments and appends it to commentslist only in
	 * onPostExecute, on the main thread, so the adapter's list is not changed from the background
	 * thread.
	 */
	private class LoadMoreList extends AsyncTask<String, Void, Boolean> {
		ArrayList<HashMap<String, String>> newComments = new ArrayList<HashMap<String, String>>();
		JSONObject root_obj, obj;
		JSONObject clingcomment_obj, item_obj;
		JSONArray comments_array, ReceiverDetails_array, clingfiles_array;
		String time;
		
		
		HashMap<String, String> comments = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (pd != null)
				pd.dismiss();

			pd = null;
			pd = new ProgressDialog(Unlocked_details.this);
			pd.setMessage("Loading ...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("DeviceId");
				values.add(params[1]);
				keys.add("LanvovoId");
				values.add(params[2]);
				keys.add("ClingId");
				values.add(params[3]);
				keys.add("TagId");
				values.add(params[4]);
				keys.add("Page");
				values.add(params[5]);
				keys.add("Limit");
				values.add(params[6]);

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());

				String res = pdata.postData(params[0]);

				if (res == null)
					return false;
				JSONObject jObject = new JSONObject(res);
				
				serverdate=jObject.getString("server_current_time").toString();
				root_obj = jObject.getJSONObject("response");
				clingcomment_obj = root_obj.getJSONObject("cling_comment");
				
				page_count=clingcomment_obj.getString("count");
				page_end=clingcomment_obj.getString("end");
				
				comments_array = clingcomment_obj.getJSONArray("comment");

			
				
				if (comments_array != null) {
					// Rows use the same keys as the first-page tasks.
					for (int i = 0; i < comments_array.length(); i++) {

						comments.put("UserName", comments_array.getJSONObject(i).getString("UserName") );		
						comments.put("CommentText", comments_array.getJSONObject(i).getString("CommentText"));
						time = timecalculation(comments_array
								.getJSONObject(i).getString("CreateDate"));
					
						comments.put("PlaceId",comments_array
								.getJSONObject(i).getString("PlaceId"));
					
						comments.put("PlaceName", comments_array
								.getJSONObject(i).getString("PlaceName"));
						comments.put("PlaceAddress", comments_array
								.getJSONObject(i).getString("PlaceAddress"));
						comments.put("posttime",time);
						comments.put("profileimage", comments_array
								.getJSONObject(i).getString("ProfilePicture"));		
						comments.put("Photo", comments_array
								.getJSONObject(i).getString("Photo"));
						if(is3GPSupport&&comments_array
								.getJSONObject(i).has("Video3gp")&&comments_array
								.getJSONObject(i).getString("Video3gp")!=null&&comments_array
								.getJSONObject(i).getString("Video3gp").length()>2)	{
						comments.put("Video", comments_array
								.getJSONObject(i).getString("Video3gp"));
							}
						else if(comments_array
								.getJSONObject(i).has("Mp4Video"))
						{
							comments.put("Video", comments_array
									.getJSONObject(i).getString("Mp4Video"));
						   
						}
						if(comments_array
								.getJSONObject(i).has("Mp3Audio"))
						{
							
						comments.put("Audio", comments_array
								.getJSONObject(i).getString("Mp3Audio"));
						}
						newComments.add(comments);
						comments = new HashMap<String, String>();
						
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		private String timecalculation(String date) {
			String newDateStr = "time";
			try {
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd kk:mm:ss");
				java.util.Date dateObj = curFormater.parse(date);

				newDateStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(dateObj);

			} catch (ParseException e) {
				e.printStackTrace();

			}
			return newDateStr;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			if (pd != null)
				pd.dismiss();

			if (res) {
			
				// On the last page (count not above end) the list is refreshed when non-empty and
				// the footer removed; otherwise only the refresh runs and the button stays.
				commentslist.addAll(newComments);
				if(Integer.parseInt(page_count)==Integer.parseInt(page_end)||Integer.parseInt(page_count)<Integer.parseInt(page_end))
				 {
					 
					 if(!commentslist.isEmpty())
						{
							adap.notifyDataSetChanged();	
						}
					 	getListView().removeFooterView(footerView);
					
						}
				else
				{
					adap.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads the second receiver picture into secondimage as a 50 by 50 bitmap and sets flag two.
	 */
	private class SecondImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream instream = bufHttpEntity.getContent();
				secondbitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			// The flag is set even on failure, so a missing picture still lets the spinner hide.
			two = true;
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);

			if (res) {
				secondimage.setVisibility(View.VISIBLE);
				secondimage.setImageBitmap(secondbitmap);

			}

		}

	}

	/**
	 * Loads the third receiver picture into thirdimage and sets flag three.
	 */
	private class ThirdImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;
				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream instream = bufHttpEntity.getContent();
				thirdbitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			three = true;
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);

			if (res) {
				thirdimage.setVisibility(View.VISIBLE);
				thirdimage.setImageBitmap(thirdbitmap);
			}

		}

	}

	/**
	 * Loads the fourth receiver picture into fourthimage and sets flag four.
	 */
	private class FourthImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream instream = bufHttpEntity.getContent();
				fourthbitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			four = true;
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);
			if (res) {
				fourthimage.setVisibility(View.VISIBLE);
				fourthimage.setImageBitmap(fourthbitmap);

			}

		}

	}
	
	/**
	 * Loads the fifth receiver picture into fiveimage and sets flag five; it is started only when
	 * there are exactly five receivers.
	 */
	private class FithImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0] == null)
				return false;

			String trimed_url = params[0].replace(" ", "%20");

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				int scale = 1;
				if (o.outHeight > 70 || o.outWidth > 70) {
					scale = (int) Math.pow(2.0d,
							(int) Math.round(Math.log(70.0d / Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5d)));
				}
				o.inSampleSize = scale;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inTempStorage = new byte[16 * 1024];
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(trimed_url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				InputStream instream = bufHttpEntity.getContent();
				fivebitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(instream, null, o), 50, 50,
						true);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			// The last flag to clear when five receivers were loaded; once the others are done,
			// this hides the photo spinner.
			five = true;
			if (one && two && three && four && five)
				((ProgressBar) findViewById(R.id.photo_progress))
						.setVisibility(View.GONE);
			if (res) {
				fiveimage.setVisibility(View.VISIBLE);
				fiveimage.setImageBitmap(fivebitmap);

			}

		}

	}
}
