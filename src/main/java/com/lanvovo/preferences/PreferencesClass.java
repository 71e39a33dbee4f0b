/*
 * Holds the SharedPreferences file name and the key strings that activities use to read and write
 * stored user, login, social account, flag and location values. Callers such as
 * SoundCloudViewTrack pass PREF_NAME to getSharedPreferences and then look up entries with these
 * keys. The constants are only strings; the type stored under each key is decided by the code that
 * writes it.
 */
package com.lanvovo.preferences;

public class PreferencesClass {

	/**
	 * Changing this name makes the app open a different preferences file, so values saved under
	 * the old name are no longer found.
	 */
	public static final String PREF_NAME = "twitprefss";
	public static final String PREF_LANVOVO_LOGGED_IN_NAME = "Lanvovo_name";

	/**
	 * Read in SoundCloudViewTrack with a null default, so a missing entry comes back as null.
	 */
	public static final String PREF_LANVOVO_ID = "clingleid";
	public static final String PREF_CITY_CODE = "citycode";
	public static final String PREF_LANVOVO_USER_ID = "clingleuserid";
	public static final String PREF_LANVOVO_ACESS_TOKEN = "clingleaccesstoken";
	public static final String PREF_LANVOVO_TOKEN = "clingletoken";
	public static final String PREF_LANVOVO_PASSWORD = "clinglepassword";
	public static final String PREF_LANVOVO_FIRSTNAME = "clinglefirstname";
	public static final String PREF_LANVOVO_LASTNAME = "clinglelastname";
	public static final String PREF_LANVOVO_LOGGED_IN_Profile_image = "Lanvovo_image";
	public static final String PREF_LANVOVO_FBID = "clinglefbid";
	public static final String PREF_LANVOVO_TWUSERNAME = "clingletwitterusername";
	public static final String PREF_LANVOVO_USERNAME = "clingleusername";
	public static final String PREF_LANVOVO_TWSECRET = "clingletwittersecret";
	public static final String PREF_LANVOVO_SPECIALUSER = "IsSpecialUser";
	public static final String PREF_LANVOVO_PUSHAPPID = "Apid";
	public static final String PREF_VIDEO_IS3GP = "is3GP";
	public static final String PREF_LANVOVO_USER_PHOTO = "clingleuserphoto";
	public static final String PREF_LANVOVO_TWToken = "clingletwittertoken";

	public static final String PREF_ACTIVITY_TABNAME = "tabname";

	public static final String PREF_LANVOVO_TWFLAG = "lanvovoTwitterFlag";

	

	

	// TWITTER PREF
	public static final String PREF_TWIT_USERNAME = "gowalausername";
	public static final String PREF_TWIT_PASSWORD = "gowalapassword";

	// FLAG PREF
	public static final String PREF_FLAG_ACTIVATE_MANUAL_LOCATION = "activate";
	public static final String PREF_FLAG_GOWALA_LOGGIN = "gowalalogin";
	public static final String PREF_FLAG_TWIT_LOGGIN = "gowalalogin";
	public static final String PREF_GOWALA_USERNAME = "gowalausername";
	public static final String PREF_GOWALA_PASSWORD = "gowalapassword";
	
	/**
	 * Only the key is defined here; whoever writes this entry decides its stored type, and readers
	 * must use the matching getter.
	 */
	public static final String PREF_LOGOUT = "isLogOut";
	
	/**
	 * Renaming any of these key values leaves earlier saved coordinates and place names under keys
	 * nothing reads anymore.
	 */
	public static final String PREF_LOC_LONGITUDE = "long";
	public static final String PREF_LOC_LATITUDE = "lat";
	
	public static final String PREF_LOC_CITY = "city";
	public static final String PREF_LOC_STATE = "state";
	
}
