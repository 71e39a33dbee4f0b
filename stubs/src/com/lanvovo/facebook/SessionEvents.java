// Stand-in for the Facebook SDK sample's SessionEvents: tells the registered auth listeners how a
// sign-in ended.
package com.lanvovo.facebook;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		synchronized (authListeners) {
			authListeners.add(listener);
		}
	}

	public static void removeAuthListener(AuthListener listener) {
		synchronized (authListeners) {
			authListeners.remove(listener);
		}
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : copy()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : copy()) {
			listener.onAuthFail(error);
		}
	}

	/** No logout listeners can be registered in this stand-in, so there is no one to tell. */
	public static void onLogoutBegin() {
	}

	private static List<AuthListener> copy() {
		synchronized (authListeners) {
			return new ArrayList<AuthListener>(authListeners);
		}
	}
}
