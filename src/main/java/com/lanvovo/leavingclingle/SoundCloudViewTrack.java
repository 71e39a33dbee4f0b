/*
 * Plays a SoundCloud track streamed from a URL passed in the launching intent and lets the user
 * return that URL and its title to the caller. The play button toggles between building a new
 * MediaPlayer that prepares asynchronously and stopping the current one. Once the player is
 * prepared, IntializeTheMediaPlayer starts it and begins a self-reposting Runnable that moves the
 * seek bar and time label. Completion, a playback error, a failure inside the updater and
 * onDestroy all end in stopParenrMediaPlayer, which resets the UI, cancels the updater and
 * releases the player.
 */
package com.lanvovo.leavingclingle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;
import com.lanvovo.preferences.PreferencesClass;

import java.text.DecimalFormat;
import java.util.HashSet;

public class SoundCloudViewTrack extends Activity {
	/**
	 * Replaced by a new instance on each start from the play button; stopParenrMediaPlayer
	 * releases it but leaves the reference set.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Set true only in onPrepared and cleared on stop, so a click while the player is still
	 * preparing takes the rebuild branch.
	 */
	boolean parentMediaPlayerStarted;
	TextView parentcomment_timeout;
	TextView parent_mediaplayer_info;
	SeekBar parent_comment_seekbar;
	HashSet<MediaPlayer> mpset = new HashSet<MediaPlayer>();
	HashSet<SeekBar> seekset = new HashSet<SeekBar>();
	HashSet<ImageButton> btset = new HashSet<ImageButton>();
	SharedPreferences settings;

	String clingleid;
	String audio_file_name;
	String id, title, image, stream_url;
	ImageButton play;
	Button usethis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_track);
		settings = getSharedPreferences(PreferencesClass.PREF_NAME,
				Context.MODE_PRIVATE);
		clingleid = settings.getString(PreferencesClass.PREF_LANVOVO_ID,
				(String) null);

		id = getIntent().getStringExtra("id");

		title = getIntent().getStringExtra("title");
		image = getIntent().getStringExtra("image");
		stream_url = getIntent().getStringExtra("stream_url");
		 // String concatenation never yields null, so audio_file_name is non-null even when the
		 // stream_url extra is absent.
		 audio_file_name = stream_url + ("?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
		if (Utils.LOGTHIS)
			System.out.println("-----------------id=" + id + "title=" + title
					+ "image=" + image + "stream_url=" + stream_url);
		play = (ImageButton) findViewById(R.id.playbutton);
		parent_comment_seekbar = (SeekBar) findViewById(R.id.child_seekbar);

		parentcomment_timeout = (TextView) findViewById(R.id.child_time);
		parent_mediaplayer_info = (TextView) findViewById(R.id.child_msg);
		usethis = (Button) findViewById(R.id.usethis);
		findViewById(R.id.usethis).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Utils.LOGTHIS)
					System.out.println("-----------------in use this click id="
							+ id + "title=" + title + "image=" + image
							+ "stream_url=" + stream_url);

				Intent i = new Intent(SoundCloudViewTrack.this,
						Leave_Lanvovo.class);
				Utils.printMethod("--audiofilename--", "System.out",
						audio_file_name);
				 // The caller receives the stream URL with the query parameter attached, plus the
				 // title, through the activity result.
				 i.putExtra("Audio_filepath", audio_file_name);
				 i.putExtra("title", title);
				 setResult(RESULT_OK, i);
				 finish();

			}
		});

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int id = v.getId();

					if (id == R.id.playbutton) {
						if (audio_file_name != null) {
							if (parentMediaPlayerStarted && mediaPlayer != null
									&& mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								stopParenrMediaPlayer();
							} else {
								parent_comment_seekbar.setProgress(0);
								parentcomment_timeout.setText("");

								// The previous player is released before being replaced so its
								// native resources are not left behind.
								if (mediaPlayer != null)
									mediaPlayer.release();
								parentMediaPlayerStarted = false;
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setLooping(false);
								mediaPlayer
										.setOnCompletionListener(new ParentMediaPlayerCompleteListener());
								mediaPlayer
										.setOnErrorListener(new ParentErrorListener());
								mediaPlayer
										.setAudioStreamType(AudioManager.STREAM_RING);

								mediaPlayer.setDataSource(audio_file_name);
								parent_mediaplayer_info.setText("Downloading..");
								// The listener is attached before prepareAsync so the prepared
								// callback is received; the Downloading text stays until
								// onPrepared clears it.
								mediaPlayer
										.setOnPreparedListener(new IntializeTheMediaPlayer());
								mediaPlayer.prepareAsync();

								mediaPlayer
										.setOnBufferingUpdateListener(new ParentMediaPlayerBufferUpdateListener());

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	void stopParenrMediaPlayer() {
		parent_comment_seekbar.setProgress(0);
		parentcomment_timeout.setText("0.00");
		play.setImageResource(R.drawable.cling_audio_play);
		// Pending updater posts are removed before release so the Runnable does not query a
		// released player.
		parenthandler.removeCallbacks(parentnotification);

		mediaPlayer.release();

		parentMediaPlayerStarted = false;

	}

	private final Handler parenthandler = new Handler();
	private final Runnable parentnotification = new Runnable() {

		@Override
		public void run() {
			parentSeekBarProgressUpdater();

		}
	};

	/**
	 * Reposts itself only while the position is below the duration, so the loop ends by itself at
	 * the end of the track.
	 */
	private void parentSeekBarProgressUpdater() {
		// Set the progress of the seek bar based on the value of the song
		// being played.
		if (mediaPlayer != null
				&& mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
			try {
				parent_comment_seekbar
						.setProgress((int) mediaPlayer.getCurrentPosition());
				// Converts milliseconds to seconds with at most two decimals and no trailing
				// zeros, for example 1500 ms shows 1.5 and 2000 ms shows 2.
				DecimalFormat myFormatter = new DecimalFormat("##.##");

				parentcomment_timeout.setText(String.valueOf(myFormatter
						.format(mediaPlayer.getCurrentPosition() / (1000f))));

				// Repeats every 10 ms on the main thread for a smooth seek bar.
				parenthandler.postDelayed(parentnotification, 10);
			} catch (Exception e) {
				e.printStackTrace();
				stopParenrMediaPlayer();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			stopParenrMediaPlayer();
		}
	}

	private class ParentMediaPlayerBufferUpdateListener implements
			MediaPlayer.OnBufferingUpdateListener {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

			parent_comment_seekbar.setSecondaryProgress(percent);
		}
	}

	private class ParentMediaPlayerCompleteListener implements
			MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			stopParenrMediaPlayer();
		}
	}

	private class ParentErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			// Returning false makes MediaPlayer call the completion listener, so an error also
			// ends in stopParenrMediaPlayer.
			return false;
		}

	}

	private class IntializeTheMediaPlayer implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			parent_comment_seekbar
					.setMax(Integer.valueOf(mp.getDuration() - 0));

			parent_mediaplayer_info.setText("");

			parentMediaPlayerStarted = true;
			// Right after preparation the player is not yet playing, so this normally starts it
			// and shows the stop icon.
			if (mediaPlayer.isPlaying() == false) {
				mediaPlayer.start();
				play.setImageResource(R.drawable.cling_audio_stop);

			} else {
				mediaPlayer.pause();
				play.setImageResource(R.drawable.cling_audio_play);

			}

			parentSeekBarProgressUpdater();

		}

	}
}
