/*
 * Sets up accounts, friendships, places, check-ins and clings by posting the same form calls the
 * app sends. Every call goes through post, which hands alternating key and value strings to
 * PostDataHelper and parses the reply as JSON. Most calls act as whoever is signed in, so signIn
 * must come first, and befriend switches the signed-in user twice and ends on its second person.
 * Each helper digs its id out of the reply's response object, and org.json throws JSONException
 * when that path is missing.
 */
package com.lanvovo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: people made and signed in through the app's own calls. */
public final class People
{
	/**
	 * Every account made here shares this password, so signIn can store it and the sign-in tests
	 * can type it.
	 */
	public static final String PASSWORD = "secret1";

	/** Makes an account with the sign-up call NewAccount sends; returns the user the server answers. */
	public static JSONObject signUp(String first, String last, String email) throws Exception
	{
		// The Gender, DOB, FbId and AApId fields are sent empty.
		JSONObject answer = post("http://api.example/app/api/v2.5/users/signup.php", "FirstName", first,
				"LastName", last, "Email", email, "Password", PASSWORD, "Gender", "", "DOB", "", "FbId", "", "AApId", "");
		return answer.getJSONObject("response").getJSONObject("user");
	}

	/** Leaves the device signed in as the user, as SignIn does. */
	public static void signIn(JSONObject user) throws Exception
	{
		// Saves the user and password through SignIn.saveAccount, so the helpers below act as this
		// user.
		SignIn.saveAccount(RuntimeEnvironment.getApplication(), user, PASSWORD);
	}

	/** Makes two people friends: each sends the other a friend request. Leaves b signed in. */
	public static void befriend(JSONObject a, JSONObject b) throws Exception
	{
		signIn(a);
		// Each request is sent by whoever is signed in at that moment, which is why signIn comes
		// before each one.
		post("http://api.example/app/api/v2.5/users/friend_request_send.php", "FriendId", b.getString("LanvovoId"));
		signIn(b);
		post("http://api.example/app/api/v2.5/users/friend_request_send.php", "FriendId", a.getString("LanvovoId"));
	}

	/** The signed-in user checks in at a place not yet known, as Common_venu_checkin sends it; returns its id. */
	public static String checkInNew(String name, String category, String address, String tip) throws Exception
	{
		// An empty place id marks the place as new, so the name, category and address are what
		// describe it.
		return checkIn("", name, category, address, tip);
	}

	/** The signed-in user checks in at a known place, leaving a tip unless it is empty. */
	public static String checkIn(String placeId, String tip) throws Exception
	{
		return checkIn(placeId, "", "", "", tip);
	}

	/**
	 * Sends the fixed device coordinates with empty Source and Message fields, and returns the
	 * PlaceId from the reply's status.
	 */
	static String checkIn(String placeId, String name, String category, String address, String tip) throws Exception
	{
		JSONObject answer = post("http://api.example/app/api/v2.5/checkin/checkin.php", "VenueId", placeId,
				"PlaceName", name, "Category", category, "Source", "", "Address", address, "Latitude",
				String.valueOf(Device.LAT), "Longitude", String.valueOf(Device.LON), "Message", "", "Tip", tip);
		return answer.getJSONObject("response").getJSONObject("status").getString("PlaceId");
	}

	/** Adds a place with the call Getcurrentplace sends, as the signed-in user; returns its id. */
	public static String addPlace(String name, String category, String main, double lat, double lon) throws Exception
	{
		return post("http://places-api.example/api/v2.5/places/addPlace.php", "Name", name, "Category", category,
				"MainCategory", main, "Latitude", String.valueOf(lat), "Longitude", String.valueOf(lon))
				.getJSONObject("response").getJSONObject("status").getJSONObject("place_details").getString("Id");
	}

	/** Checks the signed-in user in as Common_venu_checkin does: at a known place, or a new one by its name. */
	public static String checkIn(String venueId, String placeName, String tip) throws Exception
	{
		// Category and address are fixed, so a place made this way is always Food at the same
		// address.
		return checkIn(venueId, placeName, "Food", "1 Main St", tip);
	}

	/** The signed-in user checks in at a place with a message and a tip, as Common_venu_checkin does. */
	public static JSONObject checkInSaying(String placeId, String message, String tip) throws Exception
	{
		// Sends only the place, message and tip, and hands back the whole reply instead of an id.
		return post("http://api.example/app/api/v2.5/checkin/checkin.php", "VenueId", placeId, "Message", message,
				"Tip", tip);
	}

	/** Posts key, value pairs through PostDataHelper as the signed-in device does. */
	public static JSONObject post(String url, String... keyValues) throws Exception
	{
		ArrayList<String> keys = new ArrayList<String>(), values = new ArrayList<String>();
		// Steps two at a time, with even positions as keys and odd ones as their values. An odd
		// count reads past the end and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			keys.add(keyValues[i]);
			values.add(keyValues[i + 1]);
		}
		// PostDataHelper gets the application context. Its reply text must be a JSON object, or
		// the JSONObject constructor throws.
		return new JSONObject(new PostDataHelper(keys, values, RuntimeEnvironment.getApplication()).postData(url));
	}

	/** Adds a place through the check-in call that adds one (the signed-in user checks in there); its id. */
	public static String place(String name, double lat, double lon) throws Exception
	{
		// Unlike checkIn, the coordinates come from the caller, so tests can put places at chosen
		// spots.
		return post("http://api.example/app/api/v2.5/checkin/checkin.php", "VenueId", "", "PlaceName", name,
				"Category", "Food", "Address", "", "Latitude", String.valueOf(lat), "Longitude", String.valueOf(lon),
				"Message", "", "Tip", "").getJSONObject("response").getJSONObject("status").getString("PlaceId");
	}

	/** The signed-in user leaves a text cling (for a friend, or "" for all friends) as Leave_Lanvovo posts it; its id. */
	public static String cling(String placeId, String to, String text) throws Exception
	{
		// Type and ClingFile go empty for a text cling, and the reply carries ClingId directly
		// under response.
		return post("http://api.example/app/api/v2.5/clings/leaveCling.php", "PlaceId", placeId, "ToLanvovoId", to,
				"SecretText", text, "Type", "", "ClingFile", "").getJSONObject("response").getString("ClingId");
	}
}
