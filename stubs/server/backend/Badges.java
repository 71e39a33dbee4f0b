// Backend stand-in: badges a user earned, one badge's page, and sharing it.
//
// Badges are the seed table `badges`; a user earns one as a `userbadges` row (see Checkins). Sharing a
// badge is the server posting on the user's Facebook or Twitter account: what it posts is kept in the
// `posts` table (user, network "facebook" or "twitter", account: the fb id or screen name, text, date).
// A Twitter account is linked to the user (users.twitter) with the access token the Twitter stand-in
// gave it; Facebook is linked by the fb id and access token the app signed in with (users.fbid).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Badges
{
	static void register(Backend backend)
	{
		State state = backend.state;

		// LanvovoId: the user's badges, in the order earned.
		backend.on("users/user_badges.php", r -> items(state, earned(state, r.get("LanvovoId"))));

		// LanvovoId, FriendLanvovoId: the badges both have, in the order the first earned them.
		backend.on("users/getCommonBadgesYouAndMe.php", r -> {
			List<Map<String, String>> common = new ArrayList<Map<String, String>>();
			for (Map<String, String> badge : earned(state, r.get("LanvovoId")))
				if (earned(state, r.get("FriendLanvovoId")).contains(badge))
					common.add(badge);
			return items(state, common);
		});

		// BadgeId, LanvovoId (whose badge): the badge, when and where that user earned it. No item when
		// the user has not earned it.
		backend.on("users/badge_detailpage.php", r -> {
			Map<String, String> badge = state.find("badges", "id", r.get("BadgeId"));
			JSONArray items = new JSONArray();
			Map<String, String> earned = earning(state, r.get("LanvovoId"), r.get("BadgeId"));
			if (badge != null && earned != null)
			{
				JSONObject item = new JSONObject().put("LanvovoId", earned.get("user")).put("BadgeName", badge.get("name"))
						.put("DateTime", earned.get("date")).put("BadgeImage", badge.get("image"))
						.put("Description", badge.get("reason"));
				Map<String, String> venue = state.find("venues", "id", earned.get("venue"));
				if (venue != null)
					item.put("Place_details", new JSONObject().put("PlaceId", venue.get("id"))
							.put("PlaceName", venue.get("name")).put("Address", State.field(venue, "address"))
							.put("Image", Venues.image(venue)).put("Category", State.field(venue, "category")));
				items.put(item);
			}
			return new JSONObject().put("response",
					new JSONObject().put("user_badges", new JSONObject().put("item", items)));
		});

		// LanvovoId (the signed-in caller), BadgeId, SNId, SNAccessToken: posts the caller's badge on the
		// Facebook account they signed in with, and links that account to them.
		backend.on("users/badge_fb_post.php", r -> {
			Map<String, String> user = caller(r);
			Map<String, String> badge = state.find("badges", "id", r.get("BadgeId"));
			if (user == null || badge == null || earning(state, user.get("id"), badge.get("id")) == null)
				return Users.status("N", "No such badge");
			if (!signedIn(r.get("SNId")) || !signedIn(r.get("SNAccessToken")))
				return Users.status("N", "Please sign in with Facebook");
			user.put("fbid", r.get("SNId"));
			post(state, user, "facebook", r.get("SNId"), badge);
			return Users.status("Y", "Posted on Facebook");
		});

		// DeviceId, LanvovoId (the signed-in caller), TwAuthToken, TwAuthSecret, TwUserName: links the
		// Twitter account whose access token this is to the caller.
		backend.on("users/updateTwitterAc.php", r -> {
			Map<String, String> user = caller(r);
			Map<String, String> account = Twitter.account(state, r.get("TwUserName"));
			if (user == null)
				return Users.status("N", "Not signed in");
			if (account == null || !r.get("TwAuthToken").equals(account.get("token"))
					|| !r.get("TwAuthSecret").equals(account.get("secret")))
				return Users.status("N", "Please sign in with Twitter");
			user.put("twitter", account.get("screen_name"));
			return Users.status("Y", "Twitter account linked");
		});

		// LanvovoId (the signed-in caller), BadgeId: posts the caller's badge on their linked Twitter account.
		backend.on("users/badge_twitter_post.php", r -> {
			Map<String, String> user = caller(r);
			Map<String, String> badge = state.find("badges", "id", r.get("BadgeId"));
			if (user == null || badge == null || earning(state, user.get("id"), badge.get("id")) == null)
				return Users.status("N", "No such badge");
			Map<String, String> account = Twitter.account(state, State.field(user, "twitter"));
			if (account == null || account.get("token") == null)
				return Users.status("N", "Please sign in with Twitter");
			post(state, user, "twitter", account.get("screen_name"), badge);
			return Users.status("Y", "Posted on Twitter");
		});
	}

	/** The signed-in caller when LanvovoId names them, else null. */
	private static Map<String, String> caller(Backend.Request r)
	{
		Map<String, String> user = r.user();
		return user != null && user.get("id").equals(r.get("LanvovoId")) ? user : null;
	}

	/** The badges a user earned, in the order earned. */
	static List<Map<String, String>> earned(State state, String user)
	{
		List<Map<String, String>> badges = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : state.where("userbadges", "user", user))
		{
			Map<String, String> badge = state.find("badges", "id", row.get("badge"));
			if (badge != null)
				badges.add(badge);
		}
		return badges;
	}

	/** The userbadges row of a user's badge, or null. */
	static Map<String, String> earning(State state, String user, String badge)
	{
		for (Map<String, String> row : state.where("userbadges", "user", user))
			if (row.get("badge").equals(badge))
				return row;
		return null;
	}

	private static JSONObject items(State state, List<Map<String, String>> badges) throws Exception
	{
		JSONArray items = new JSONArray();
		for (Map<String, String> badge : badges)
			items.put(new JSONObject().put("BadgeId", badge.get("id")).put("BadgeName", badge.get("name"))
					.put("BadgeImage", badge.get("image")));
		return new JSONObject().put("response",
				new JSONObject().put("user_badges", new JSONObject().put("item", items)));
	}

	/** The app sends "-1" (or nothing) for an account it has not signed in with. */
	private static boolean signedIn(String value)
	{
		return value.length() > 0 && !"-1".equals(value);
	}

	private static void post(State state, Map<String, String> user, String network, String account,
			Map<String, String> badge)
	{
		state.add("posts", "user", user.get("id"), "network", network, "account", account,
				"text", Users.name(user) + " unlocked the " + badge.get("name") + " badge on Lanvovo!", "date", State.now());
	}
}
