// Stand-in for the Urban Airship push SDK's PushManager: keeps the Application and the receiver
// class; deliver(alert) lets a test hand a push to that receiver as the SDK would.
package com.urbanairship.push;

import android.app.Application;
import android.content.Intent;

public class PushManager {

	private static final PushManager shared = new PushManager();

	private Application app;
	private Class<?> receiverClass;
	private boolean enabled;

	private PushManager() {
	}

	public static PushManager shared() {
		return shared;
	}

	/**
	 * Only sets a flag here; the SDK also registers the device for pushes.
	 */
	public static void enablePush() {
		shared.enabled = true;
	}

	/** Called by UAirship.takeOff. */
	public void setApplication(Application app) {
		this.app = app;
	}

	public void setIntentReceiver(Class<?> receiverClass) {
		this.receiverClass = receiverClass;
	}

	public PushPreferences getPreferences() {
		return new PushPreferences(app);
	}

	/** Sends a push with the given alert text to the registered receiver. */
	public void deliver(String alert) {
		if (app == null || receiverClass == null || !enabled) {
			return;
		}
		Intent intent = new Intent(app, receiverClass);
		intent.setAction("com.urbanairship.push.PUSH_RECEIVED");
		intent.putExtra("com.urbanairship.push.ALERT", alert);
		app.sendBroadcast(intent);
	}
}
