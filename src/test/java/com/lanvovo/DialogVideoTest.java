/*
 * Checks that DialogVideo downloads the video at its "url" extra from the local backend and then
 * starts playing the saved copy in its VideoView.
 */
package com.lanvovo;

import static com.lanvovo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DialogVideoTest
{
	@Test
	public void theVideoIsDownloadedThenPlaysOnTheScreen() throws Exception
	{
		// The backend serves three bytes as an mp4 file and returns the address to download it
		// from.
		String url = Backend.start().state.putFile("mp4", new byte[] { 1, 2, 3 });
		Device.setUp();
		// External storage is marked mounted so the download can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DialogVideo screen = Robolectric.buildActivity(DialogVideo.class, new Intent().putExtra("url", url)).setup().get();
		ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.video));
		waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START);
		// Only file names are compared: the path played is a local one whose name matches the last
		// part of the URL.
		assertEquals(url.substring(url.lastIndexOf('/') + 1),
				video.getVideoPath().substring(video.getVideoPath().lastIndexOf('/') + 1));
	}
}
