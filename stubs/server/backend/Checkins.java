// Backend stand-in: check-ins and what comes with them (tips, photos, videos), their points, badges,
// VIP and the friends' leaderboard.
//
// Points for a check-in (kept in checkins.points; a user's points are the sum of theirs):
//   +5  a check-in at a place where the user has not checked in yet today (a second check-in at the
//       same place on the same day is recorded but earns nothing),
//   +10 the user's first check-in ever at that place,
//   +3  the user's first check-in of the day anywhere.
// Badges (seed table "badges") are earned once each, when their rule holds after a check-in. A rule is
// "<measure>>=<n>" with measure: checkins (the user's check-ins), places (distinct places), here (the
// user's check-ins at this place), vip (places where the user is VIP).
// VIP: the user with the most check-ins at a place; who gets there first keeps it until someone has more.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Checkins
{
	static void register(Backend backend)
	{
		State state = backend.state;

		backend.on("checkin/getVenueTips.php", r -> {
			JSONArray tips = new JSONArray();
			for (Map<String, String> tip : state.where("tips", "venue", r.get("VenueId")))
			{
				Map<String, String> user = state.find("users", "id", tip.get("user"));
				tips.put(new JSONObject().put("Name", Users.name(user)).put("TipMsg", tip.get("text"))
						.put("LanvovoId", user.get("id")).put("ProfilePicture", user.get("photo"))
						.put("CreatedDate", tip.get("date")));
			}
			return new JSONObject().put("response", new JSONObject().put("tips_detail", new JSONObject().put("tips", tips)));
		});

		// VenueId (empty for a place given only by its name: PlaceName, Category, Address, Latitude and
		// Longitude make it), Message, Tip (optional; kept as a tip of the place). The answer's status
		// carries what the points screen reads, and PlaceId.
		backend.on("checkin/checkin.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return Venues.status("N", "Not signed in");
			Map<String, String> venue;
			if (r.get("VenueId").isEmpty())
			{
				if (r.get("PlaceName").trim().isEmpty())
					return Venues.status("N", "Please enter the place name");
				String category = "null".equals(r.get("Category")) ? "" : r.get("Category");
				venue = state.add("venues", "name", r.get("PlaceName").trim(), "category", category,
						"address", r.get("Address"), "city", "", "state", "", "country", "", "zip", "", "phone", "",
						"email", "", "area", "", "lat", r.get("Latitude"), "lon", r.get("Longitude"),
						"user", user.get("id"), "date", State.now());
			}
			else if ((venue = state.find("venues", "id", r.get("VenueId"))) == null)
				return Venues.status("N", "No such place");
			String me = user.get("id"), here = venue.get("id"), place = venue.get("name");
			String now = State.now(), today = now.substring(0, 10);

			boolean beenHere = false, hereToday = false, checkedInToday = false;
			List<Map<String, String>> mine = state.where("checkins", "user", me);
			for (Map<String, String> c : mine)
			{
				boolean sameDay = c.get("date").startsWith(today);
				checkedInToday |= sameDay;
				if (here.equals(c.get("venue")))
				{
					beenHere = true;
					hereToday |= sameDay;
				}
			}
			String vipBefore = vip(state, here);

			JSONArray reasons = new JSONArray();
			int points = 0;
			if (!hereToday)
				points += reason(reasons, 5, "Check-in at " + place);
			if (!beenHere)
				points += reason(reasons, 10, "First check-in at " + place);
			if (!checkedInToday)
				points += reason(reasons, 3, "First check-in of the day");
			state.add("checkins", "user", me, "venue", here, "date", now, "message", r.get("Message").trim(),
					"points", String.valueOf(points), "photo", "", "video", "", "audio", "");
			if (!r.get("Tip").trim().isEmpty())
				state.add("tips", "venue", here, "user", me, "text", r.get("Tip").trim(), "date", now);
			// Being here unlocks the clings left for the user at this place.
			Clings.unlock(state, me, State.field(venue, "lat"), State.field(venue, "lon"));

			JSONArray badges = new JSONArray();
			for (Map<String, String> badge : state.rows("badges"))
			{
				boolean had = false;
				for (Map<String, String> earned : state.where("userbadges", "user", me))
					had |= badge.get("id").equals(earned.get("badge"));
				if (!had && holds(state, badge.get("rule"), me, here))
				{
					state.add("userbadges", "user", me, "badge", badge.get("id"), "venue", here, "date", now);
					Clings.notify(state, me, me, "badge", badge.get("id"),
							"You've unlocked the " + badge.get("name") + " badge!");
					badges.put(new JSONObject().put("BadgeId", badge.get("id"))
							.put("BadgeMsg", "You've unlocked the " + badge.get("name") + " badge!")
							.put("BadgeImage", badge.get("image")).put("Reason", badge.get("reason")));
				}
			}

			String vip = me.equals(vip(state, here))
					? (me.equals(vipBefore) ? "You're still the VIP of " : "You're now the VIP of ") + place + "!" : "";
			if (!vip.isEmpty() && !me.equals(vipBefore))
				Clings.notify(state, me, me, "vip", here, vip);
			Set<String> friends = friends(state, me);

			JSONObject status = new JSONObject().put("success", "Y").put("message", "Checked in")
					.put("PlaceId", here)
					.put("SummaryMessage", "You're checked in at " + place + "."
							+ (hereToday ? " You've already checked in here today, so no points this time." : ""))
					.put("UserPoint", String.valueOf(points(state, me)))
					.put("TotalActionPointsMessage", "Total points for this check-in")
					.put("TotalActionPoints", String.valueOf(points))
					.put("FirstCheckin", mine.isEmpty() ? "Y" : "N")
					.put("VipStatus", vip)
					.put("TotalFriends", String.valueOf(friends.size()))
					.put("PointsReasons", reasons)
					.put("BadgesReasons", badges)
					.put("LeaderBoard", new JSONObject().put("Details", leaderboard(state, me, friends)));
			return new JSONObject().put("response", new JSONObject().put("status", status));
		});

		// A photo added to the user's (LanvovoId) latest check-in at the place (PlaceId): the picture's
		// bytes are the body; Photo (the picture's file name), DeviceId and LanvovoAccessToken are query
		// fields. The picture is kept as the photo's file.
		backend.on("checkin/addPhoto.php", r -> {
			Map<String, String> user = state.find("users", "id", r.get("LanvovoId"));
			if (user == null)
				return Venues.status("N", "Not signed in");
			if (r.body.length == 0)
				return Venues.status("N", "No photo");
			Map<String, String> checkin = null;
			for (Map<String, String> c : state.where("checkins", "user", user.get("id")))
				if (c.get("venue").equals(r.get("PlaceId")))
					checkin = c;
			if (checkin == null)
				return Venues.status("N", "Please check in here first");
			state.add("photos", "venue", checkin.get("venue"), "user", user.get("id"), "checkin", checkin.get("id"),
					"url", state.putFile("jpg", r.body), "date", State.now(), "flags", "");
			return Venues.status("Y", "Photo added");
		});
	}

	private static int reason(JSONArray reasons, int points, String text) throws Exception
	{
		reasons.put(new JSONObject().put("Points", String.valueOf(points)).put("Image", "").put("Reason", text));
		return points;
	}

	/** Whether a badge rule ("<measure>>=<n>") holds for the user after a check-in at a place. */
	static boolean holds(State state, String rule, String user, String venue)
	{
		String[] parts = rule.split(">=");
		int need = Integer.parseInt(parts[1].trim());
		List<Map<String, String>> mine = state.where("checkins", "user", user);
		int have = 0;
		switch (parts[0].trim())
		{
		case "checkins":
			have = mine.size();
			break;
		case "places":
			Set<String> places = new HashSet<String>();
			for (Map<String, String> c : mine)
				places.add(c.get("venue"));
			have = places.size();
			break;
		case "here":
			for (Map<String, String> c : mine)
				if (venue.equals(c.get("venue")))
					have++;
			break;
		case "vip":
			Set<String> venues = new HashSet<String>();
			for (Map<String, String> c : state.rows("checkins"))
				venues.add(c.get("venue"));
			for (String v : venues)
				if (user.equals(vip(state, v)))
					have++;
			break;
		}
		return have >= need;
	}

	/** The VIP of a place (most check-ins; the first to get there keeps it on a tie), or null. */
	static String vip(State state, String venue)
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		String vip = null;
		for (Map<String, String> c : state.where("checkins", "venue", venue))
		{
			Integer count = counts.get(c.get("user"));
			counts.put(c.get("user"), count = count == null ? 1 : count + 1);
			if (vip == null || count > counts.get(vip))
				vip = c.get("user");
		}
		return vip;
	}

	/** A user's friends (friendships with status Y, either way round). */
	static Set<String> friends(State state, String user)
	{
		Set<String> friends = new LinkedHashSet<String>();
		for (Map<String, String> row : state.where("friends", "status", "Y"))
			if (user.equals(row.get("user")))
				friends.add(row.get("friend"));
			else if (user.equals(row.get("friend")))
				friends.add(row.get("user"));
		return friends;
	}

	/** A user's points: the sum of their check-ins' points. */
	static int points(State state, String user)
	{
		int points = 0;
		for (Map<String, String> c : state.where("checkins", "user", user))
			try
			{
				points += Integer.parseInt(c.get("points"));
			}
			catch (Exception e)
			{
			}
		return points;
	}

	/**
	 * The user and their friends who have points, most first, ranked: the top three, then the user
	 * with their own rank when not among them (the points screen shows a fourth entry as "you").
	 */
	static JSONArray leaderboard(State state, String me, Set<String> friends) throws Exception
	{
		List<String> people = new ArrayList<String>();
		for (String id : friends)
			if (points(state, id) > 0)
				people.add(id);
		if (points(state, me) > 0)
			people.add(me);
		Collections.sort(people, (a, b) -> points(state, b) - points(state, a));
		JSONArray details = new JSONArray();
		for (int i = 0; i < people.size(); i++)
			if (i < 3 || (people.get(i).equals(me)))
			{
				Map<String, String> user = state.find("users", "id", people.get(i));
				details.put(new JSONObject().put("Name", Users.name(user)).put("LanvovoId", user.get("id"))
						.put("Points", points(state, user.get("id"))).put("Rank", String.valueOf(i + 1))
						.put("ProfilePicture", State.field(user, "photo")));
			}
		return details;
	}
}
