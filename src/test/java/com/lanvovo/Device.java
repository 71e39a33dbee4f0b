/*
 * Gives the Robolectric host the device parts the app needs: a back camera with a camcorder
 * profile, a phone id, a network location, contacts and a SAX parser that acts like Android's.
 * setUp runs once per test before any screen opens. The other methods act at the test's chosen
 * moment: located and storeLocation write the saved position, locate sends a fix, contacts
 * installs an address book and nextScreen waits for a started activity.
 */
package com.lanvovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part of a device: a back camera with a camcorder profile, a phone id, a location, and
 * Android's kind of SAX parser.
 */
public final class Device
{
	/**
	 * The device's fixed position, used for every fix and for the saved preferences.
	 */
	public static final double LAT = 12.9716, LON = 77.5946;

	public static void setUp()
	{
		Context app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 is registered as the back-facing camera.
		ShadowCamera.addCameraInfo(0, back);
		// A QUALITY_HIGH profile for camera 0, so code asking for that profile finds one.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263,
				384000, 15, 352, 288, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// An enabled network provider with a last-known fix lets code read a position before any
		// update arrives.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
		// Makes SAXParserFactory.newInstance() return AndroidSax for everything parsed later in
		// the test.
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSax.class.getName());
	}

	/** The platform's SAX parser as Android's: namespace processing on, so handlers get local names. */
	public static class AndroidSax extends SAXParserFactory
	{
		/**
		 * newDefaultInstance skips the system property set in setUp, so this inner factory is the
		 * platform's own and does not create another AndroidSax.
		 */
		private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

		public AndroidSax()
		{
			// Namespace awareness is set once here, before any parser is made.
			jdk.setNamespaceAware(true);
		}

		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
		{
			return jdk.newSAXParser();
		}

		public void setFeature(String name, boolean value)
				throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
		{
			jdk.setFeature(name, value);
		}

		public boolean getFeature(String name)
				throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
		{
			return jdk.getFeature(name);
		}
	}

	/** Leaves the device's place in the prefs, as the start does once a fix has come. */
	public static void located()
	{
		// commit writes the preferences synchronously, so screens opened next read the stored lat
		// and long.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit()
				.putString("lat", String.valueOf(LAT)).putString("long", String.valueOf(LON)).commit();
	}

	/** A fix reaching the app's location listeners. */
	public static void locate()
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Delivered to the location listeners already registered with the manager.
		shadowOf(lm).simulateLocation(fix());
	}

	/** A location fix at the device's place. */
	public static Location fix()
	{
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LON);
		// Stamped with the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The device's address book: one contact for each of these e-mail addresses. */
	public static void contacts(String... emails)
	{
		// Each query ignores its URI, projection, selection and order and returns one row per
		// given address in the Email DATA column.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider()
		{
			public boolean onCreate()
			{
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
			{
				MatrixCursor rows = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
				for (String email : emails)
					rows.addRow(new Object[] { email });
				return rows;
			}

			// The provider only answers queries; type, insert, delete and update do nothing.
			public String getType(Uri uri)
			{
				return null;
			}

			public Uri insert(Uri uri, ContentValues values)
			{
				return null;
			}

			public int delete(Uri uri, String selection, String[] args)
			{
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args)
			{
				return 0;
			}
		});
	}

	/** The screen an activity started last, waiting for it while the looper runs. */
	public static Intent nextScreen(Activity from) throws Exception
	{
		// The screen may be started after background work, so this waits until one is queued; peek
		// leaves it in place and get then takes it, so the next call sees the next screen.
		Screens.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The location as NewSplashScreen stores it for the screens that read it later. */
	public static void storeLocation()
	{
		// Writes the same preferences and values as located.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitprefss", Context.MODE_PRIVATE).edit()
				.putString("lat", String.valueOf(LAT)).putString("long", String.valueOf(LON)).commit();
	}
}
