/*
 * Holds process-wide login and push state. onCreate loads the saved ids from twitprefss into the
 * static CID and UTID, starts Urban Airship and enables push with PushReceiver as its receiver. It
 * also saves the push id under Apid when one is known. The remaining accessors keep Facebook and
 * Lanvovo session values in memory only, so they are lost when the process ends.
 */
package com.lanvovo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.lanvovo.facebook.Facebook;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class MyConstant extends Application {
	
private String facebookId;
private String profile_name;
private String profile_image;
private String cligle_id;
private String token;
private String ctoken;
private String lanvovoUserId;
private boolean isFaceBookLogged;
private long tracker_session_id;
/**
 * Read once in onCreate, with "-1" when nothing was saved.
 */
public static String CID;
public static String UTID;


/**
 * Static, so every caller shares one Facebook object through the instance setter and getter.
 */
private static Facebook objFacebook = null;


@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences settings = getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		CID = settings.getString("clingleid", "-1");
		UTID = settings.getString("clingleaccesstoken", "-1");

		// Start Urban Airship
		UAirship.takeOff(this);

		// Enable push
		PushManager.enablePush();
		// These PushManager calls come after UAirship.takeOff, which has to run first.
		PushManager.shared().setIntentReceiver(PushReceiver.class);
		PushPreferences prefs = PushManager.shared().getPreferences();
		// The push id is saved only when it is already known; otherwise any earlier Apid value
		// stays.
		if(prefs.getPushId() != null) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("Apid",prefs.getPushId() );
			edit.commit();
		}
	}

public void setSessionId(long tracker_session_id) {
	this.tracker_session_id = tracker_session_id;
}

public long getSessionId() {
	return this.tracker_session_id;
}

public void setIsFaceBookLogged(boolean isFaceBookLogged) {
	this.isFaceBookLogged = isFaceBookLogged;
}

public boolean getIsFaceBookLogged() {
    return this.isFaceBookLogged ;
}

public void setFaceBookId(String facebookId) {
	this.facebookId = facebookId;
}

public String getFaceBookId() {
    return this.facebookId ;
}

public void setFaceBookProfileName(String profile_name) {
	this.profile_name = profile_name;
}

public String getFaceBookProfileName() {
    return this.profile_name ;
}

public void setFaceBookProfileImage(String profile_image) {
	this.profile_image = profile_image;
}

public String getFaceBookProfileImage() {
    return this.profile_image ;
}

/**
 * Stores into the cligle_id field.
 */
public void setLanvovo_Id(String cligle_id) {
	this.cligle_id = cligle_id;
}

public String getLanvovo_Id() {
    return this.cligle_id ;
}

public void setToken(String token) {
	this.token = token;
}

public String getToken() {
    return this.token ;
}

public void setFaceBookObject(Facebook mFacebook) {
	this.objFacebook = mFacebook;
}

public Facebook getFaceBookObject() {
    return this.objFacebook ;
}

public void setLanvovoToken(String ctoken) {
	this.ctoken = ctoken;
}

public String getLanvovoToken() {
    return this.ctoken;
}

/**
 * Despite the parameter name, the value goes to lanvovoUserId, not ctoken.
 */
public void setLanvovoUserId(String ctoken) {
	this.lanvovoUserId = ctoken;
}

public String getLanvovoUserId() {
    return this.lanvovoUserId;
}

	public String getDeviceId_2() {
		TelephonyManager tm =(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission.
		return tm.getDeviceId();     
	}
}
