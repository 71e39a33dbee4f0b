// Backend stand-in: the home tabs' feeds, computed from the check-ins, tips, photos, badges and
// friendships made before.
//
// An activity is a check-in (TypeFlag "checkin", or "user_checkin_place" at a place a user added), a
// photo ("photo"), a tip ("tips") or a badge earned ("badges"). Its CheckInId is the id of its row
// (checkins, photos, tips, userbadges), which the comments on it name as their target (see Comments).
// The news adds friendships ("friend") and becoming a place's VIP ("vip"; its CheckInId is the
// check-in that made it). LanvovoId is whose feed; a feed lists newest first, Limit rows to a Page
// (from 1). With nothing at all "checkins" is left out; past the last page its "item" is empty.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Feeds
{
	static final List<String> ACTIVITIES = Arrays.asList("checkin", "photo", "tips", "badges");

	static void register(Backend backend)
	{
		State state = backend.state;

		// Activities: the user's and their friends' activities of every kind.
		backend.on("checkin/getFriendsTopNewsVIP_new.php",
				r -> page(r, activities(state, withFriends(state, r.get("LanvovoId")), ACTIVITIES)));

		// Check-ins: the user's and their friends' check-ins.
		backend.on("checkin/getFriendsActivity.php",
				r -> page(r, activities(state, withFriends(state, r.get("LanvovoId")), Arrays.asList("checkin"))));

		// Me: the user's own activities.
		backend.on("checkin/getUserCheckinNews.php", r -> page(r,
				activities(state, new LinkedHashSet<String>(Arrays.asList(r.get("LanvovoId"))), ACTIVITIES)));

		// News: new friendships, badges and VIPs of the user and their friends.
		backend.on("checkin/getUserNews.php", r -> {
			Set<String> people = withFriends(state, r.get("LanvovoId"));
			List<JSONObject> news = activities(state, people, Arrays.asList("badges"));
			for (Map<String, String> row : state.where("friends", "status", "Y"))
				if (people.contains(row.get("user")) || people.contains(row.get("friend")))
				{
					Map<String, String> user = state.find("users", "id", row.get("user"));
					Map<String, String> friend = state.find("users", "id", row.get("friend"));
					news.add(item(state, "friend", row.get("id"), user, null, row.get("date"),
							Users.name(user) + " is now friends with " + Users.name(friend), "")
							.put("FriendLanvovoId", friend.get("id"))
							.put("FriendProfilePicture", State.field(friend, "photo")));
				}
			// who was VIP of each place after each check-in there: a change is news
			Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
			Map<String, String> vips = new HashMap<String, String>();
			for (Map<String, String> checkin : state.rows("checkins"))
			{
				String venue = checkin.get("venue"), user = checkin.get("user");
				Map<String, Integer> here = counts.computeIfAbsent(venue, v -> new HashMap<String, Integer>());
				here.merge(user, 1, Integer::sum);
				String vip = vips.get(venue);
				if (vip != null && here.get(user) <= here.get(vip) || user.equals(vip))
					continue;
				vips.put(venue, user);
				if (people.contains(user))
				{
					Map<String, String> place = state.find("venues", "id", venue), who = state.find("users", "id", user);
					news.add(item(state, "vip", checkin.get("id"), who, place, checkin.get("date"),
							Users.name(who) + " is now the VIP of " + State.field(place, "name"), ""));
				}
			}
			return page(r, news);
		});
	}

	/** The user and their friends. */
	static Set<String> withFriends(State state, String user)
	{
		Set<String> people = new LinkedHashSet<String>();
		people.add(user);
		people.addAll(Checkins.friends(state, user));
		return people;
	}

	/** The activities of the kinds given ("checkin" takes in "user_checkin_place") by these people. */
	static List<JSONObject> activities(State state, Set<String> people, List<String> kinds) throws Exception
	{
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Map<String, String> c : kinds.contains("checkin") ? state.rows("checkins") : new ArrayList<Map<String, String>>())
			if (people.contains(c.get("user")))
			{
				Map<String, String> venue = state.find("venues", "id", c.get("venue"));
				String photo = "";
				int photos = 0;
				for (Map<String, String> p : state.where("photos", "checkin", c.get("id")))
				{
					photo = p.get("url");
					photos++;
				}
				Map<String, String> last = null;
				for (Map<String, String> mine : state.where("checkins", "user", c.get("user")))
					last = mine;
				boolean audio = !State.field(c, "audio").isEmpty();
				items.add(item(state, State.field(venue, "user").isEmpty() ? "checkin" : "user_checkin_place",
						c.get("id"), state.find("users", "id", c.get("user")), venue, c.get("date"),
						State.field(c, "message"), photo)
						.put("UserCheckIn", last == c ? "Y" : "N").put("PhotoCount", String.valueOf(photos))
						.put("Mp4Video", State.field(c, "video")).put("AudioType", audio ? "Recorded" : "")
						.put("Mp3AudioFileName", State.field(c, "audio")));
			}
		for (Map<String, String> p : kinds.contains("photo") ? state.rows("photos") : new ArrayList<Map<String, String>>())
			if (people.contains(p.get("user")))
				items.add(item(state, "photo", p.get("id"), state.find("users", "id", p.get("user")),
						state.find("venues", "id", p.get("venue")), p.get("date"), "", p.get("url")));
		for (Map<String, String> t : kinds.contains("tips") ? state.rows("tips") : new ArrayList<Map<String, String>>())
			if (people.contains(t.get("user")))
				items.add(item(state, "tips", t.get("id"), state.find("users", "id", t.get("user")),
						state.find("venues", "id", t.get("venue")), t.get("date"), t.get("text"), ""));
		for (Map<String, String> b : kinds.contains("badges") ? state.rows("userbadges") : new ArrayList<Map<String, String>>())
			if (people.contains(b.get("user")))
			{
				Map<String, String> user = state.find("users", "id", b.get("user"));
				Map<String, String> badge = state.find("badges", "id", b.get("badge"));
				Map<String, String> venue = state.find("venues", "id", b.get("venue"));
				items.add(item(state, "badges", b.get("id"), user, venue, b.get("date"),
						Users.name(user) + " earned the " + badge.get("name") + " badge"
								+ (venue == null ? "" : " at " + venue.get("name")), badge.get("image"))
						.put("BadgeId", badge.get("id")));
			}
		return items;
	}

	/** One feed row with every field the feeds read; empty values are "". */
	static JSONObject item(State state, String type, String id, Map<String, String> user, Map<String, String> venue,
			String date, String text, String photo) throws Exception
	{
		String comments = String.valueOf(Comments.about(state, type, id).size());
		String place = venue == null ? "" : venue.get("id");
		return new JSONObject().put("TypeFlag", type).put("CheckInId", id).put("CreateDate", date)
				.put("CommentCount", comments).put("ActivityCommentsCount", comments)
				.put("LanvovoId", user.get("id")).put("UserName", Users.name(user))
				.put("ProfilePicture", State.field(user, "photo"))
				.put("VipStatus", !place.isEmpty() && user.get("id").equals(Checkins.vip(state, place)) ? "Y" : "N")
				.put("PlaceId", place).put("PlaceName", State.field(venue, "name"))
				.put("Address", venue == null ? "" : Venues.item(venue).getString("Address"))
				.put("Category", State.field(venue, "category")).put("Source", venue == null ? "" : "lanvovo")
				.put("CommentText", text).put("CheckinPhoto", photo).put("PhotoCount", "0").put("BadgeId", "")
				.put("UserCheckIn", "N").put("Video3gp", "").put("Mp4Video", "").put("ThumbnailForCheckInVideo", "")
				.put("AudioType", "").put("AudioFileName", "").put("Mp3AudioFileName", "")
				.put("FriendLanvovoId", "").put("FriendProfilePicture", "");
	}

	/** The page asked for (Page from 1, Limit rows) of the rows, newest first. */
	static JSONObject page(Backend.Request r, List<JSONObject> items) throws Exception
	{
		items.sort((a, b) -> {
			int byDate = b.optString("CreateDate").compareTo(a.optString("CreateDate"));
			return byDate != 0 ? byDate : Profiles.number(b.optString("CheckInId")) - Profiles.number(a.optString("CheckInId"));
		});
		JSONObject answer = new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject());
		if (items.isEmpty())
			return answer;
		int limit = Math.max(1, Profiles.number(r.get("Limit")) == 0 ? 10 : Profiles.number(r.get("Limit")));
		int from = Math.max(0, (Profiles.number(r.get("Page")) - 1) * limit);
		int to = Math.min(items.size(), from + limit);
		JSONArray page = new JSONArray();
		for (int i = from; i < to; i++)
			page.put(items.get(i));
		answer.getJSONObject("response").put("checkins", new JSONObject().put("count", String.valueOf(items.size()))
				.put("end", String.valueOf(to)).put("item", page));
		return answer;
	}
}
