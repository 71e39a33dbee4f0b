// Backend stand-in: friendships and finding people.
//
// A friend request is a `friends` row (user asked friend, status "P") and a `notifications` row for the
// other user (kind "friendrequest"); when the other had already asked, the row becomes "Y" (friends).
// People are found by name or e-mail, by the device's contacts' e-mails, by the user's Facebook friends
// (state table `facebook`: fbid, friends = comma-separated fb ids; users carry their `fbid`) and by the
// Twitter screen names the app sends (users carry their `twitter` screen name).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Friends
{
	static void register(Backend backend)
	{
		State state = backend.state;

		backend.on("users/friend_request_send.php", r -> {
			Map<String, String> me = r.user();
			Map<String, String> other = state.find("users", "id", r.get("FriendId"));
			if (me == null || other == null)
				return status("N", me == null ? "Please sign in" : "No such user", null);
			Map<String, String> row = friendship(state, me.get("id"), other.get("id"));
			if (row == null)
			{
				row = state.add("friends", "user", me.get("id"), "friend", other.get("id"), "status", "P", "date",
						State.now());
				state.add("notifications", "user", other.get("id"), "from", me.get("id"), "kind", "friendrequest",
						"about", row.get("id"), "text", Users.name(me) + " sent you a friend request", "date",
						State.now(), "read", "N");
				return status("Y", "Friend request sent", "P");
			}
			if ("P".equals(row.get("status")) && other.get("id").equals(row.get("user")))
			{
				row.put("status", "Y");
				row.put("date", State.now());
				Clings.notify(state, other.get("id"), me.get("id"), "accepted", row.get("id"),
						Users.name(me) + " accepted your friend request");
				return status("Y", "You are now friends", "Y");
			}
			return "Y".equals(row.get("status")) ? status("Y", "You are already friends", "Y")
					: status("Y", "Friend request already sent", "P");
		});

		backend.on("users/searchFriends.php", r -> {
			Map<String, String> me = r.user();
			String keyword = r.get("Keyword").trim().toLowerCase();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			if (me != null && keyword.length() > 0)
				for (Map<String, String> user : state.rows("users"))
					if (Users.name(user).toLowerCase().contains(keyword)
							|| text(user.get("email")).toLowerCase().contains(keyword))
						found.add(user);
			return people(state, me, found, false);
		});

		backend.on("users/getContactsFriends.php", r -> {
			Map<String, String> me = r.user();
			Set<String> emails = set(r.get("Emails").toLowerCase());
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			if (me != null)
				for (Map<String, String> user : state.rows("users"))
					if (emails.contains(text(user.get("email")).toLowerCase()))
						found.add(user);
			return people(state, me, found, false);
		});

		backend.on("users/getFacebookFriends.php", r -> {
			Map<String, String> me = r.user();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			if (me != null && r.get("SNId").length() > 0)
			{
				// the app's user is linked to the Facebook account it signed in with
				me.put("fbid", r.get("SNId"));
				me.put("fbtoken", r.get("SNAccessToken"));
				Map<String, String> account = state.find("facebook", "fbid", r.get("SNId"));
				Set<String> fbids = set(account == null ? "" : account.get("friends"));
				for (Map<String, String> user : state.rows("users"))
					if (fbids.contains(user.get("fbid")))
						found.add(user);
			}
			return people(state, me, found, false);
		});

		backend.on("users/getTwitterFriends.php", r -> {
			Map<String, String> me = r.user();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			if (me != null)
			{
				// the app's user is linked to the Twitter account it signed in with
				if (r.get("TwUserName").length() > 0)
					me.put("twitter", r.get("TwUserName"));
				Set<String> names = set(r.get("TwFriends").toLowerCase());
				for (Map<String, String> user : state.rows("users"))
					if (user.get("twitter") != null && names.contains(user.get("twitter").toLowerCase()))
						found.add(user);
			}
			return people(state, me, found, true);
		});

		// The signed-in caller (LanvovoId) approves the friend request of FriendLanvovoId: friends both ways,
		// and the asker is told.
		backend.on("users/friend_request_approve.php", r -> {
			Map<String, String> me = r.user();
			Map<String, String> row = me == null ? null : request(state, r.get("FriendLanvovoId"), me.get("id"));
			if (row == null)
				return status("N", me == null ? "Please sign in" : "No such friend request", null);
			row.put("status", "Y");
			row.put("date", State.now());
			Clings.notify(state, row.get("user"), me.get("id"), "accepted", row.get("id"),
					Users.name(me) + " accepted your friend request");
			return status("Y", "You are now friends", "Y");
		});

		// The signed-in caller denies the friend request of FriendLanvovoId: the request is removed.
		backend.on("users/friend_request_deny.php", r -> {
			Map<String, String> me = r.user();
			Map<String, String> row = me == null ? null : request(state, r.get("FriendLanvovoId"), me.get("id"));
			if (row == null)
				return status("N", me == null ? "Please sign in" : "No such friend request", null);
			state.rows("friends").remove(row);
			return status("Y", "Friend request denied", "N");
		});

		backend.on("users/getAllFriendsLastCheckins.php", r -> {
			String id = r.get("LanvovoId").length() > 0 ? r.get("LanvovoId") : r.get("CId");
			JSONArray items = new JSONArray();
			for (Map<String, String> row : state.rows("friends"))
			{
				if (!"Y".equals(row.get("status")) || !(id.equals(row.get("user")) || id.equals(row.get("friend"))))
					continue;
				Map<String, String> friend = state.find("users", "id",
						id.equals(row.get("user")) ? row.get("friend") : row.get("user"));
				Map<String, String> last = null;
				for (Map<String, String> checkin : state.where("checkins", "user", friend.get("id")))
					if (last == null || checkin.get("date").compareTo(last.get("date")) >= 0)
						last = checkin;
				Map<String, String> venue = last == null ? null : state.find("venues", "id", last.get("venue"));
				if (venue == null)
					continue;
				items.put(new JSONObject().put("name", Users.name(friend)).put("id", friend.get("id"))
						.put("picture", text(friend.get("photo")).isEmpty() ? State.NO_PHOTO : friend.get("photo"))
						.put("lastCheckin", new JSONObject().put("PlaceName", venue.get("name"))
								.put("DateTime", last.get("date")).put("Category", text(venue.get("category")))
								.put("PlaceId", venue.get("id")).put("Latitude", text(venue.get("lat")))
								.put("Longitude", text(venue.get("lon")))));
			}
			return new JSONObject().put("server_current_time", State.now()).put("response",
					new JSONObject().put("friends", new JSONObject().put("item", items)));
		});

		// All the signed-in caller's friends, by name (name, id, picture), to choose from.
		backend.on("users/getAllFriendsForTagging.php", r -> {
			Map<String, String> me = r.user();
			List<String> friends = new ArrayList<String>(me == null ? new HashSet<String>() : Profiles.friends(state, me.get("id")));
			friends.sort((x, y) -> Users.name(state.find("users", "id", x)).compareToIgnoreCase(Users.name(state.find("users", "id", y))));
			return Clings.friends(state, friends);
		});
	}

	/** The friendship row between two users, whichever of them asked, or null. */
	static Map<String, String> friendship(State state, String a, String b)
	{
		for (Map<String, String> row : state.rows("friends"))
			if ((a.equals(row.get("user")) && b.equals(row.get("friend")))
					|| (b.equals(row.get("user")) && a.equals(row.get("friend"))))
				return row;
		return null;
	}

	/** The pending request that asker sent to user, or null. */
	static Map<String, String> request(State state, String asker, String user)
	{
		Map<String, String> row = friendship(state, asker, user);
		return row != null && "P".equals(row.get("status")) && asker.equals(row.get("user")) ? row : null;
	}

	/** Found people as the finding screens read them: the caller left out, each with the caller's friendship. */
	private static JSONObject people(State state, Map<String, String> me, List<Map<String, String>> users,
			boolean twitter) throws Exception
	{
		JSONArray items = new JSONArray();
		for (Map<String, String> user : users)
		{
			if (me == null || me.get("id").equals(user.get("id")))
				continue;
			Map<String, String> row = friendship(state, me.get("id"), user.get("id"));
			// "Y" friends, "P" the caller has asked, "N" otherwise (also when the other has asked)
			String status = row == null ? "N" : "Y".equals(row.get("status")) ? "Y"
					: me.get("id").equals(row.get("user")) ? "P" : "N";
			JSONObject item = new JSONObject().put("id", user.get("id")).put("name", Users.name(user))
					.put("picture", text(user.get("photo"))).put("FriendStatus", status);
			if (twitter)
				item.put("twitter", user.get("twitter"));
			items.put(item);
		}
		return new JSONObject().put("server_current_time", State.now()).put("response",
				new JSONObject().put("friends", new JSONObject().put("item", items)));
	}

	private static JSONObject status(String success, String message, String friendStatus) throws Exception
	{
		JSONObject response = new JSONObject().put("status",
				new JSONObject().put("success", success).put("message", message));
		if (friendStatus != null)
			response.put("FriendStatus", friendStatus);
		return new JSONObject().put("response", response);
	}

	private static Set<String> set(String commaSeparated)
	{
		Set<String> set = new HashSet<String>();
		for (String part : Arrays.asList(commaSeparated.split(",")))
			if (part.trim().length() > 0)
				set.add(part.trim());
		return set;
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}
}
