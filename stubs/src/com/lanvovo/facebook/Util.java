// Stand-in for the Facebook Android SDK's Util: parses a Graph response.
package com.lanvovo.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Parses a Graph JSON response; throws FacebookError if it holds an "error" object. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response == null) {
			throw new FacebookError("Empty response");
		}
		// The SDK treats a plain "false" or "true" reply specially; here such text fails to parse.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
