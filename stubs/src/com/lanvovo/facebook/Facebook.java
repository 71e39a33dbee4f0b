// Stand-in for the Facebook Android SDK's sign-in client. There is no Facebook here: the user's
// account is a /me JSON object set with setTestAccount, and signing in makes a local session.
package com.lanvovo.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private static String testAccount;

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	/** Sets the /me JSON (id, name, first_name, last_name, email, birthday, gender), or null for none. */
	public static void setTestAccount(String json) {
		testAccount = json;
	}

	/** Signs in the test account at once; with no account the user is taken to have cancelled. */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		String account = testAccount;
		if (account == null) {
			listener.onCancel();
			return;
		}
		try {
			accessToken = "fb-" + new JSONObject(account).getString("id");
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError("Bad test account: " + e.getMessage()));
			return;
		}
		accessExpires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		listener.onComplete(new Bundle());
	}

	/** authorize finishes without another activity, so there is nothing to complete here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only forgets the token here; the SDK also ends the session with Facebook and clears its web
	 * cookies.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
	}

	/** Answers "me" with the test account while the session is valid, else a Graph error object. */
	public String request(String graphPath) {
		if (!isSessionValid()) {
			return "{\"error\":{\"message\":\"An active access token must be used.\"}}";
		}
		if (!"me".equals(graphPath) || testAccount == null) {
			return "{\"error\":{\"message\":\"Unknown path: " + graphPath + "\"}}";
		}
		return testAccount;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * Package-private here; public in the SDK.
	 */
	void setAccessToken(String token) {
		accessToken = token;
	}

	void setAccessExpires(long time) {
		accessExpires = time;
	}
}
