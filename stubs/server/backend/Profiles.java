// Backend stand-in: profiles, their counts and lists.
package backend;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Profiles
{
	static void register(Backend backend)
	{
		State state = backend.state;

		// LanvovoId = whose profile. The person, their counts and how the signed-in caller stands with them
		// (FriendStatus: self, friend, request_sent (by the caller), request_received (by the caller), none).
		backend.on("users/getUserProfile.php", r -> {
			Map<String, String> caller = r.user();
			Map<String, String> user = state.find("users", "id", r.get("LanvovoId"));
			if (caller == null)
				return status("N", "Not signed in");
			if (user == null)
				return status("N", "No such user");
			String id = user.get("id");
			int points = 0;
			for (Map<String, String> checkin : state.where("checkins", "user", id))
				points += number(checkin.get("points"));
			int requests = 0;
			for (Map<String, String> request : state.where("friends", "friend", id))
				if ("P".equals(request.get("status")))
					requests++;
			boolean self = id.equals(caller.get("id"));
			JSONObject profile = new JSONObject().put("LanvovoId", id).put("UserName", Users.name(user))
					.put("FirstName", field(user, "first")).put("LastName", field(user, "last"))
					.put("ProfilePicture", field(user, "photo")).put("UserCity", field(user, "city"))
					.put("FriendStatus", self ? "self" : friendStatus(state, caller.get("id"), id))
					.put("CheckinCount", String.valueOf(state.where("checkins", "user", id).size()))
					.put("VipCount", String.valueOf(vipPlaces(state, id).size()))
					.put("BadgeCount", String.valueOf(state.where("userbadges", "user", id).size()))
					.put("FriendCount", String.valueOf(friends(state, id).size()))
					.put("FriendRequestCount", String.valueOf(self ? requests : 0))
					.put("WishlistCount", String.valueOf(state.where("wishlist", "user", id).size()))
					.put("PhotoCount", String.valueOf(state.where("photos", "user", id).size()))
					.put("TipCount", String.valueOf(state.where("tips", "user", id).size()))
					.put("Points", String.valueOf(points));
			JSONObject answer = status("Y", "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("profile", profile);
			return answer;
		});
	}

	/** The ids of a user's friends (a "Y" row either way). */
	static Set<String> friends(State state, String id)
	{
		Set<String> friends = new HashSet<String>();
		for (Map<String, String> row : state.rows("friends"))
			if ("Y".equals(row.get("status")))
			{
				if (id.equals(row.get("user")))
					friends.add(row.get("friend"));
				else if (id.equals(row.get("friend")))
					friends.add(row.get("user"));
			}
		return friends;
	}

	/** How "me" stands with "other": friend, request_sent, request_received or none. */
	static String friendStatus(State state, String me, String other)
	{
		if (friends(state, me).contains(other))
			return "friend";
		for (Map<String, String> row : state.where("friends", "status", "P"))
		{
			if (me.equals(row.get("user")) && other.equals(row.get("friend")))
				return "request_sent";
			if (other.equals(row.get("user")) && me.equals(row.get("friend")))
				return "request_received";
		}
		return "none";
	}

	/**
	 * The places where a user is VIP: the user with the most check-ins at a place is its VIP; who gets
	 * there first keeps it until someone has more.
	 */
	static Set<String> vipPlaces(State state, String id)
	{
		Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
		Map<String, String> vip = new HashMap<String, String>();
		for (Map<String, String> checkin : state.rows("checkins"))
		{
			String venue = checkin.get("venue"), user = checkin.get("user");
			Map<String, Integer> here = counts.get(venue);
			if (here == null)
				counts.put(venue, here = new HashMap<String, Integer>());
			Integer count = here.get(user);
			here.put(user, count = count == null ? 1 : count + 1);
			if (!vip.containsKey(venue) || count > here.get(vip.get(venue)))
				vip.put(venue, user);
		}
		Set<String> places = new HashSet<String>();
		for (Map.Entry<String, String> place : vip.entrySet())
			if (id.equals(place.getValue()))
				places.add(place.getKey());
		return places;
	}

	static int number(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static String field(Map<String, String> row, String key)
	{
		String value = row.get(key);
		return value == null ? "" : value;
	}

	static JSONObject status(String success, String message) throws Exception
	{
		return new JSONObject().put("response",
				new JSONObject().put("status", new JSONObject().put("success", success).put("message", message)));
	}
}
