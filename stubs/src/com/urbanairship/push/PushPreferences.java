// Stand-in for the Urban Airship push SDK's PushPreferences: reads the push id that
// UAirship.takeOff stored.
package com.urbanairship.push;

import android.content.Context;

public class PushPreferences {

	private final Context context;

	PushPreferences(Context context) {
		this.context = context;
	}

	/** The push id, or null before UAirship.takeOff. */
	public String getPushId() {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE).getString("push_id", null);
	}
}
