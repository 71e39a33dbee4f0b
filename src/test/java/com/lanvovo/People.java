package com.lanvovo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: people made and signed in through the app's own calls. */
public final class People
{
	public static final String PASSWORD = "secret1";

	/** Makes an account with the sign-up call NewAccount sends; returns the user the server answers. */
	public static JSONObject signUp(String first, String last, String email) throws Exception
	{
		JSONObject answer = post("http://api.example/app/api/v2.5/users/signup.php", "FirstName", first,
				"LastName", last, "Email", email, "Password", PASSWORD, "Gender", "", "DOB", "", "FbId", "", "AApId", "");
		return answer.getJSONObject("response").getJSONObject("user");
	}

	/** Leaves the device signed in as the user, as SignIn does. */
	public static void signIn(JSONObject user) throws Exception
	{
		SignIn.saveAccount(RuntimeEnvironment.getApplication(), user, PASSWORD);
	}

	/** Makes two people friends: each sends the other a friend request. Leaves b signed in. */
	public static void befriend(JSONObject a, JSONObject b) throws Exception
	{
		signIn(a);
		post("http://api.example/app/api/v2.5/users/friend_request_send.php", "FriendId", b.getString("LanvovoId"));
		signIn(b);
		post("http://api.example/app/api/v2.5/users/friend_request_send.php", "FriendId", a.getString("LanvovoId"));
	}

	/** The signed-in user checks in at a place with a message and a tip, as Common_venu_checkin does. */
	public static JSONObject checkIn(String placeId, String message, String tip) throws Exception
	{
		return post("http://api.example/app/api/v2.5/checkin/checkin.php", "VenueId", placeId, "Message", message,
				"Tip", tip);
	}

	/** Posts key, value pairs through PostDataHelper as the signed-in device does. */
	public static JSONObject post(String url, String... keyValues) throws Exception
	{
		ArrayList<String> keys = new ArrayList<String>(), values = new ArrayList<String>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			keys.add(keyValues[i]);
			values.add(keyValues[i + 1]);
		}
		return new JSONObject(new PostDataHelper(keys, values, RuntimeEnvironment.getApplication()).postData(url));
	}
}
