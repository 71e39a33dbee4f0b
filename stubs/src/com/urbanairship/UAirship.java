// Stand-in for the Urban Airship push SDK's start-up class: remembers the Application and makes a
// push id once per install (kept in the SharedPreferences file "com.urbanairship").
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {

	/**
	 * Reads no airship config and registers with no server, unlike the SDK.
	 */
	public static void takeOff(Application app) {
		SharedPreferences prefs = app.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE);
		if (prefs.getString("push_id", null) == null) {
			prefs.edit().putString("push_id", UUID.randomUUID().toString()).commit();
		}
		PushManager.shared().setApplication(app);
	}
}
