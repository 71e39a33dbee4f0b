/*
 * Static helpers shared by the screens: a network check, dates in the server's yyyy-MM-dd kk:mm:ss
 * form, relative age text, logging that can be switched off and a profile-picture download.
 */
package com.lanvovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Settings and small helpers shared by every screen.
 */
public class Utils
{
	/**
	 * printMethod prints only while this is true.
	 */
	public static final boolean LOGTHIS = false;

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String[] FB_Permission = { "email", "user_birthday", "publish_stream" };
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final String FORGOT_PASSWORD = "http://api.example/app/api/v2.5/users/forgotpassword.php";

	/** Choices of the "Add Location From" dialog: 0 opens manuvalinput, any other pinonthemap. */
	public static final String[] location_tile = { "Enter the address", "Pin on the map" };

	/* Check for network connectivity */
	public static boolean isDataConnected(Context context)
	{
		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which counts as not connected.
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The server's date format, also sent as DeviceTimeStamp. */
	public static String getTimesStamp()
	{
		// kk counts hours 1 to 24, so the hour after midnight is written 24; the device's default
		// time zone is used.
		return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(new Date());
	}

	/**
	 * How long before the server's current time a row was made: "<n>days ago", "<n>hours ago",
	 * "<n>minutes ago" or "Just a minutes".
	 */
	public static String timecalculation(String datefirst, String checkdate1)
	{
		long mminute = 0, hhour = 0;
		int finalday = 0;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
			// ".000" is appended so strings without milliseconds match the pattern; both times are
			// cut to whole minutes before subtracting.
			long then = sdf.parse(checkdate1 + ".000").getTime() / (60 * 1000);
			long now = sdf.parse(datefirst + ".000").getTime() / (60 * 1000);
			mminute = now - then;
			hhour = mminute / 60;
			// Example: 1500 minutes gives ceil(1.04) - 1 = 1 day, but exactly 1440 gives 0 days
			// and falls through to "24hours ago".
			finalday = (int) Math.ceil((double) mminute / (60 * 24)) - 1;
		}
		catch (ParseException e)
		{
			// An unreadable string leaves every value 0, so the result is "Just a minutes".
			e.printStackTrace();
		}
		if (finalday > 0)
			return finalday + "days ago";
		else if (hhour != 0)
			return hhour + "hours ago";
		else if (mminute != 0)
			return mminute + "minutes ago";
		else
			return "Just a minutes";
	}

	/** The time of a row's date in milliseconds, 0 when it cannot be read. */
	public static long getWhen(String createDate)
	{
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(createDate).getTime();
		}
		catch (Exception e)
		{
			// Null or unreadable dates give 0.
			return 0;
		}
	}

	public static void printMethod(String label, String stream, String value)
	{
		if (LOGTHIS)
			System.out.println(label + " " + value);
	}

	/** Downloads a profile picture; the previous bitmap is recycled. */
	public static Bitmap GetProfileImageBitMap(String url, Bitmap previous) throws IOException
	{
		// Spaces in the URL are encoded as %20 before the request.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url.replace(" ", "%20")));
		InputStream instream = new BufferedHttpEntity(response.getEntity()).getContent();
		// Recycled only after the request and its body succeed, so an IOException leaves the
		// previous bitmap usable; decodeStream returns null when the body is not an image.
		if (previous != null)
			previous.recycle();
		return BitmapFactory.decodeStream(instream);
	}
}
