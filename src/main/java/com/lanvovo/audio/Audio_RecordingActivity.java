/*
 * Records up to 30 seconds of microphone audio to one fixed file on external storage, plays it
 * back, and hands the file path back to the calling activity. The record and play button listeners
 * each flip their own start/stop flag and run a CountDownTimer alongside the recorder or player.
 * Shared state ties them together: mRecorder and mPlayer are non-null only while active, the
 * record flag keeps the seek bar polling alive, and timing carries the seconds left at the end of
 * recording so playback's countdown can be sized. Disabling buttons keeps recording and playback
 * from running at once.
 */
package com.lanvovo.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.leavingclingle.Leave_Lanvovo;

import java.io.IOException;

public class Audio_RecordingActivity extends Activity {

	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Static, so the path set by the constructor is shared by every instance and read by the
	 * recorder, the player and the result intent.
	 */
	private static String mFileName = null;

	private Button mRecordButton = null;
	private MediaRecorder mRecorder = null;

	private Button mPlayButton = null;
	public Button mUsethis=null;
	public MediaPlayer mPlayer = null;
	public TextView tx = null;
	public TextView end_tx=null;
	/**
	 * Seconds still left on the 30-second recording countdown at its last tick; playback uses 30
	 * minus this as its own countdown length.
	 */
	public long timing = 0;
	

	public SeekBar seekbar;
	private int mediaFileLengthInMilliseconds;

	public Audio_RecordingActivity() {
		 mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		 mFileName += "/clingleaudio.mp3";
	}

	private void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * Record is disabled while playing and re-enabled only by stopPlaying, so the recorder cannot
	 * overwrite the file being read.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		mRecordButton.setEnabled(false);
	
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			mRecordButton.setEnabled(false);
			// Stored for the playback progress calculation, which divides by it.
			mediaFileLengthInMilliseconds = mPlayer.getDuration();

		
		} catch (IOException e) {
		}

		// Runs even when prepare failed, in which case the player is not playing and polling stops
		// after one update.
		primarySeekBarProgressUpdater();

	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mRecordButton.setEnabled(true);
		}
	}

	/**
	 * The counter is reset so the seek bar starts from zero for each new recording.
	 */
	private void startRecording() {
		record=true;
		timer_seekbar=0;
		mPlayButton.setEnabled(false);
		mUsethis.setEnabled(false);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			// On prepare failure the recorder is released, the flag cleared and the other buttons
			// restored, leaving state as if recording never began.
			mRecorder.release();
			mRecorder = null;
			record=false;
			mPlayButton.setEnabled(true);
			mUsethis.setEnabled(true);
			return;
		}

		mRecorder.start();
		primarySeekBarProgressUpdater_Record(); 
	}
	
	boolean record=false;
	
	/**
	 * Clearing record first stops the one-second seek bar polling at its next check.
	 */
	private void stopRecording() {
		record=false;
		if(mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			
			mPlayButton.setEnabled(true);
			mUsethis.setEnabled(true);
		}
	}

	int timer_seekbar=0;
	/**
	 * Each call adds one to timer_seekbar and maps it onto the seek bar: 15 counts give 15/30*50 =
	 * 25. The countdown's onTick also increments timer_seekbar, so both sources add to the same
	 * count.
	 */
	private void primarySeekBarProgressUpdater_Record() {
		timer_seekbar++;
		float second=30;
		float current_progress= (float)timer_seekbar/second;
		float sec= current_progress*50;
		seekbar.setProgress((int) sec);
		if (mRecorder != null && record) {
			// Re-run once a second while recording is active
			Runnable notification = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater_Record();
				}
			};
			Handler.postDelayed(notification, 1000);
		}
	}

	
	/**
	 * Progress is position over length as a percentage: 7500 ms into a 15000 ms file gives 50; the
	 * seek bar max is 99.
	 */
	private void primarySeekBarProgressUpdater() {
		if (mPlayer != null) {
			// Percentage of the current playback position relative to the file length
			seekbar.setProgress((int) (((float) mPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));

			// Polling stops once playback ends or the player is released and nulled.
			if (mPlayer.isPlaying()) {

				Runnable notification = new Runnable() {
					public void run() {
						primarySeekBarProgressUpdater();
					}
				};
				Handler.postDelayed(notification, 1000);
			}
		}
	}

	protected Handler Handler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_recording);
		seekbar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		seekbar.setMax(99);

		tx = (TextView) findViewById(R.id.starttime);
		end_tx=(TextView)findViewById(R.id.endtime);

		mRecordButton = (Button) findViewById(R.id.record);

		mRecordButton.setOnClickListener(new View.OnClickListener() {
			boolean mStartRecording = true;
			CountDownTimer count = null;

			@Override
			public void onClick(View v) {
				if (mStartRecording) {
					onRecord(mStartRecording);
					mRecordButton.setBackgroundResource(R.drawable.stop_rec);

					// Recording is capped at 30 seconds with a tick each second; onFinish stops
					// recording and resets the flag so the next click starts again.
					count = new CountDownTimer(30000, 1000) {
						public void onTick(long millisUntilFinished) {
							timer_seekbar++;
							tx.setText("-0:" + millisUntilFinished / 1000);
							timing= (int)millisUntilFinished/1000;
						}

						public void onFinish() {
							tx.setText("done!");
							mRecordButton
									.setBackgroundResource(R.drawable.start_rec);
							onRecord(false);
							mStartRecording = true;
						}
					};
					count.start();

				} else {
					// A manual stop cancels the countdown so its onFinish does not later call
					// stopRecording a second time.
					count.cancel();
					onRecord(mStartRecording);

					mRecordButton
							.setBackgroundResource(R.drawable.start_rec);

				}

				// Flipped after every click, so the next click takes the other branch.
				mStartRecording = !mStartRecording;
			}
		});

		mPlayButton = (Button) findViewById(R.id.play);

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			boolean mStartPlaying = true;
			CountDownTimer play_count = null;
			long play_timing = 0;

			@Override
			public void onClick(View v) {
				if (mStartPlaying) {

					onPlay(mStartPlaying);
					mPlayButton.setBackgroundResource(R.drawable.audio_stop);
					
					// Example: stopping the recording with 12 seconds left gives timing 12, so
					// playback counts down 18 seconds.
					play_timing=30-timing;
					
					play_count = new CountDownTimer(play_timing*1000, 1000) {
						public void onTick(long millisUntilFinished) {
							tx.setText("" + millisUntilFinished / 1000);
						}

						public void onFinish() {
							tx.setText("done!");

							mPlayButton
									.setBackgroundResource(R.drawable.audio_play);
							onPlay(false);
							mStartPlaying = true;
							
						}
					};

					play_count.start();

				} else {
					play_count.cancel();
					onPlay(mStartPlaying);
					mPlayButton.setBackgroundResource(R.drawable.audio_play);
				}

				mStartPlaying = !mStartPlaying;
			}
		});

		mUsethis=(Button)findViewById(R.id.usethis);
		mUsethis.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The recorded file's path goes back to the caller under the "Audio_filepath"
				// extra with RESULT_OK.
				Intent i=new Intent(Audio_RecordingActivity.this,Leave_Lanvovo.class);
				i.putExtra("Audio_filepath", mFileName);
				setResult(Activity.RESULT_OK, i);
				Audio_RecordingActivity.this.finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops and releases the recorder and releases the player when the activity leaves the
		// foreground; nulling them makes later stop calls skip them.
		if (mRecorder != null) {
			record=false;
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mPlayButton.setEnabled(true);
			mUsethis.setEnabled(true);
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
