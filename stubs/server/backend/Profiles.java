// Backend stand-in: profiles, their counts and lists.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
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
					.put("FirstName", State.field(user, "first")).put("LastName", State.field(user, "last"))
					.put("ProfilePicture", State.field(user, "photo")).put("UserCity", State.field(user, "city"))
					.put("FriendStatus", self ? "self" : friendStatus(state, caller.get("id"), id))
					.put("CheckinCount", String.valueOf(state.where("checkins", "user", id).size()))
					.put("VipCount", String.valueOf(vipPlaces(state, id).size()))
					.put("BadgeCount", String.valueOf(state.where("userbadges", "user", id).size()))
					.put("FriendCount", String.valueOf(friends(state, id).size()))
					.put("FriendRequestCount", String.valueOf(self ? requests : 0))
					.put("WishlistCount", String.valueOf(state.where("wishlist", "user", id).size()))
					.put("PhotoCount", String.valueOf(state.where("photos", "user", id).size()))
					.put("TipCount", String.valueOf(state.where("tips", "user", id).size()))
					.put("DiscoverCount", String.valueOf(state.where("venues", "user", id).size()))
					.put("VideoCount", String.valueOf(videos(state, id).size()))
					.put("Points", String.valueOf(points));
			JSONObject answer = status("Y", "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("profile", profile);
			return answer;
		});

		// LanvovoId, Page, Limit: the user's check-ins, newest first, each with its place.
		backend.on("checkin/getAllCheckinsUser.php", r -> {
			Map<String, String> user = state.find("users", "id", r.get("LanvovoId"));
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> checkin : newestFirst(state.where("checkins", "user", r.get("LanvovoId"))))
			{
				Map<String, String> venue = state.find("venues", "id", checkin.get("venue"));
				if (venue == null)
					continue;
				String day = checkin.get("date").substring(0, 10);
				Set<String> people = new HashSet<String>(), others = new HashSet<String>();
				for (Map<String, String> c : state.where("checkins", "venue", venue.get("id")))
				{
					people.add(c.get("user"));
					if (c.get("date").startsWith(day) && !c.get("user").equals(user.get("id")))
						others.add(c.get("user"));
				}
				items.add(place(venue).put("LanvovoId", user.get("id")).put("CheckInId", checkin.get("id"))
						.put("Distance", "").put("NumPeopleHere", String.valueOf(people.size()))
						.put("UserName", Users.name(user)).put("ProfilePicture", State.field(user, "photo"))
						.put("UserCity", State.field(user, "city")).put("CheckInOthers", String.valueOf(others.size()))
						.put("CreateDate", checkin.get("date")).put("TimeZone", TimeZone.getDefault().getID())
						.put("CommentCount", String.valueOf(comments(state, "checkin", checkin.get("id"))))
						.put("PhotoCount", String.valueOf(state.where("photos", "checkin", checkin.get("id")).size()))
						.put("CommentText", State.field(checkin, "message"))
						.put("VipStatus", user.get("id").equals(Checkins.vip(state, venue.get("id"))) ? "Y" : "N")
						.put("CategoryImage", Venues.image(venue)));
			}
			return list("checkins", items, r);
		});

		// LanvovoId, Page, Limit: the places where the user is VIP, the latest first, with the date they
		// became VIP there (CreateDate).
		backend.on("users/user_mayor.php", r -> {
			String id = r.get("LanvovoId");
			List<Map<String, String>> since = new ArrayList<Map<String, String>>();
			for (String venue : vipPlaces(state, id))
				since.add(Map.of("venue", venue, "date", vipSince(state, venue)));
			Collections.sort(since, (a, b) -> b.get("date").compareTo(a.get("date")));
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> vip : since)
				items.add(place(state.find("venues", "id", vip.get("venue"))).put("CreateDate", vip.get("date")));
			return list("checkins", items, r);
		});

		// LanvovoId, Page, Limit: the places the user discovered (added to the app), newest first.
		backend.on("users/user_discoverer.php", r -> {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> venue : newestFirst(state.where("venues", "user", r.get("LanvovoId"))))
				items.add(place(venue));
			return list("checkins", items, r);
		});

		// LanvovoId (whose friends), currentuser_LanvovoId (the viewer, when not their own): the friends,
		// each with their last check-in; on the signed-in user's own list also the requests they got.
		backend.on("users/getAllFriendsNew.php", r -> {
			String id = r.get("LanvovoId");
			Map<String, String> caller = r.user();
			JSONArray groups = new JSONArray();
			if (caller != null && id.equals(caller.get("id")))
			{
				JSONArray requests = new JSONArray();
				for (Map<String, String> row : state.where("friends", "friend", id))
					if ("P".equals(row.get("status")))
					{
						Map<String, String> from = state.find("users", "id", row.get("user"));
						requests.put(new JSONObject().put("id", from.get("id")).put("name", Users.name(from))
								.put("picture", State.field(from, "photo")).put("email", State.field(from, "email"))
								.put("UserCity", State.field(from, "city")));
					}
				if (requests.length() > 0)
					groups.put(new JSONObject().put("FriendType", "Friend Requests").put("item", requests));
			}
			JSONArray friends = new JSONArray();
			for (String friendId : Checkins.friends(state, id))
			{
				Map<String, String> friend = state.find("users", "id", friendId);
				JSONObject item = new JSONObject().put("id", friendId).put("name", Users.name(friend))
						.put("picture", State.field(friend, "photo")).put("UserCity", State.field(friend, "city"));
				List<Map<String, String>> checkins = newestFirst(state.where("checkins", "user", friendId));
				Map<String, String> venue = checkins.isEmpty() ? null
						: state.find("venues", "id", checkins.get(0).get("venue"));
				if (venue != null)
					item.put("lastCheckin", place(venue).put("LanvovoId", friendId)
							.put("DateTime", checkins.get(0).get("date")));
				friends.put(item);
			}
			groups.put(new JSONObject().put("FriendType", "Friends").put("item", friends));
			return new JSONObject().put("server_current_time", State.now())
					.put("response", new JSONObject().put("friends", groups));
		});

		// LanvovoId: the pictures the user put up, newest first.
		backend.on("venue/get_user_photos.php", r -> {
			JSONArray photos = new JSONArray();
			for (Map<String, String> photo : newestFirst(state.where("photos", "user", r.get("LanvovoId"))))
				photos.put(new JSONObject().put("VenueImage", photo.get("url")).put("CreateDate", photo.get("date")));
			return new JSONObject().put("server_current_time", State.now()).put("response",
					new JSONObject().put("venue_photos", new JSONObject().put("photos", photos)));
		});

		// LanvovoId, Page, Limit: the tips the user left, newest first, each with its place.
		backend.on("checkin/getUserTips.php", r -> {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> tip : newestFirst(state.where("tips", "user", r.get("LanvovoId"))))
			{
				Map<String, String> venue = state.find("venues", "id", tip.get("venue"));
				if (venue != null)
					items.add(place(venue).put("Distance", "").put("TipMsg", tip.get("text"))
							.put("CreateDate", tip.get("date")).put("TimeZone", TimeZone.getDefault().getID()));
			}
			JSONArray tips = new JSONArray(page(items, r));
			return new JSONObject().put("server_current_time", State.now()).put("response",
					new JSONObject().put("tips_detail", new JSONObject().put("tips", tips)));
		});

		// LanvovoId, Page, Limit: the user's check-ins that carry a video, newest first. The server keeps
		// one file of each video, given as both renditions.
		backend.on("checkin/getVideosListsCheckIns.php", r -> {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> checkin : newestFirst(videos(state, r.get("LanvovoId"))))
			{
				Map<String, String> venue = state.find("venues", "id", checkin.get("venue"));
				items.add(new JSONObject().put("PlaceId", checkin.get("venue")).put("Name", State.field(venue, "name"))
						.put("CheckInId", checkin.get("id")).put("Address", State.field(venue, "address"))
						.put("Mp4Video", checkin.get("video")).put("Video3gp", checkin.get("video"))
						.put("PrivateFlag", "N").put("ThumbnailForCheckInVideo", State.field(checkin, "photo"))
						.put("CommentText", State.field(checkin, "message")).put("CreateDate", checkin.get("date"))
						.put("TimeZone", TimeZone.getDefault().getID()));
			}
			return list("checkins", items, r);
		});

		// LanvovoId: the user and their friends, most points first, ranked.
		backend.on("dashboard/getLeaderBoardList.php", r -> {
			String me = r.get("LanvovoId");
			List<String> people = new ArrayList<String>();
			if (state.find("users", "id", me) != null)
				people.add(me);
			people.addAll(Checkins.friends(state, me));
			Collections.sort(people, (a, b) -> Checkins.points(state, b) - Checkins.points(state, a));
			JSONArray items = new JSONArray();
			for (int i = 0; i < people.size(); i++)
			{
				Map<String, String> user = state.find("users", "id", people.get(i));
				items.put(new JSONObject().put("LanvovoId", user.get("id")).put("UserName", Users.name(user))
						.put("ProfilePicture", State.field(user, "photo"))
						.put("Points", String.valueOf(Checkins.points(state, user.get("id"))))
						.put("Rank", String.valueOf(i + 1)));
			}
			return new JSONObject().put("response",
					new JSONObject().put("leaderboard", new JSONObject().put("item", items)));
		});

		// You & me: LanvovoId (the caller) and FriendLanvovoId. The friends both have.
		backend.on("users/getCommonFriendsYouAndMe.php", r -> {
			Set<String> common = Checkins.friends(state, r.get("LanvovoId"));
			common.retainAll(Checkins.friends(state, r.get("FriendLanvovoId")));
			JSONArray items = new JSONArray();
			for (String id : common)
			{
				Map<String, String> user = state.find("users", "id", id);
				items.put(new JSONObject().put("id", id).put("name", Users.name(user))
						.put("picture", State.field(user, "photo")).put("email", State.field(user, "email"))
						.put("UserCity", State.field(user, "city")));
			}
			return new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject()
					.put("friends", new JSONArray().put(new JSONObject().put("FriendType", "Friends").put("item", items))));
		});

		// The places both have checked in at, the caller's latest first.
		backend.on("users/getCommonPlacesYouAndMe.php", r -> {
			Set<String> theirs = new HashSet<String>();
			for (Map<String, String> c : state.where("checkins", "user", r.get("FriendLanvovoId")))
				theirs.add(c.get("venue"));
			Set<String> common = new java.util.LinkedHashSet<String>();
			for (Map<String, String> c : newestFirst(state.where("checkins", "user", r.get("LanvovoId"))))
				if (theirs.contains(c.get("venue")))
					common.add(c.get("venue"));
			return places(state, common);
		});

		// The places on both wishlists, the caller's latest first.
		backend.on("users/getCommonFavoritePlacesYouAndMe.php", r -> {
			Set<String> theirs = new HashSet<String>();
			for (Map<String, String> w : state.where("wishlist", "user", r.get("FriendLanvovoId")))
				theirs.add(w.get("venue"));
			Set<String> common = new java.util.LinkedHashSet<String>();
			for (Map<String, String> w : newestFirst(state.where("wishlist", "user", r.get("LanvovoId"))))
				if (theirs.contains(w.get("venue")))
					common.add(w.get("venue"));
			return places(state, common);
		});

		// LanvovoId, FriendLanvovoId, Page, Limit: the clings either of the two left for the other
		// (also those left for all friends), newest first.
		backend.on("users/getCommonClingsLeftByYouAndMe.php", r -> {
			String me = r.get("LanvovoId"), friend = r.get("FriendLanvovoId");
			List<Map<String, String>> between = new ArrayList<Map<String, String>>();
			for (Map<String, String> cling : newestFirst(state.rows("clings")))
				if (me.equals(cling.get("sender")) && Clings.receivers(state, cling).contains(friend)
						|| friend.equals(cling.get("sender")) && Clings.receivers(state, cling).contains(me))
					between.add(cling);
			return Clings.secrets(state, between, r);
		});
	}

	/** Rows newest first (rows are kept in the order they were made). */
	static List<Map<String, String>> newestFirst(List<Map<String, String>> rows)
	{
		List<Map<String, String>> reversed = new ArrayList<Map<String, String>>(rows);
		Collections.reverse(reversed);
		return reversed;
	}

	/** A place as the profile lists read it. */
	static JSONObject place(Map<String, String> venue) throws Exception
	{
		return new JSONObject().put("PlaceName", State.field(venue, "name")).put("PlaceId", venue.get("id"))
				.put("Address", State.field(venue, "address")).put("City", State.field(venue, "city"))
				.put("Category", State.field(venue, "category")).put("Latitude", State.field(venue, "lat"))
				.put("Longitude", State.field(venue, "lon")).put("Phone", State.field(venue, "phone")).put("Source", "lanvovo")
				.put("Image", Venues.image(venue));
	}

	/** The places with these ids, as the you-and-me lists read them. */
	static JSONObject places(State state, Set<String> ids) throws Exception
	{
		JSONArray items = new JSONArray();
		for (String id : ids)
			items.put(place(state.find("venues", "id", id)));
		return new JSONObject().put("response",
				new JSONObject().put("checkins", new JSONObject().put("item", items)));
	}

	/** One page of items (Page from 1, Limit; all when no Limit is given). */
	static List<JSONObject> page(List<JSONObject> items, Backend.Request r)
	{
		int limit = number(r.get("Limit")), page = Math.max(1, number(r.get("Page")));
		if (limit <= 0)
			return items;
		int from = Math.min(items.size(), (page - 1) * limit);
		return items.subList(from, Math.min(items.size(), from + limit));
	}

	/**
	 * A paged list under response.name: count (all items), end (the number of items up to the end of
	 * this page) and this page's items, with the server's time.
	 */
	static JSONObject list(String name, List<JSONObject> items, Backend.Request r) throws Exception
	{
		int limit = number(r.get("Limit")), page = Math.max(1, number(r.get("Page")));
		int end = limit <= 0 ? items.size() : Math.min(items.size(), page * limit);
		JSONObject list = new JSONObject().put("count", String.valueOf(items.size()))
				.put("end", String.valueOf(end)).put("item", new JSONArray(page(items, r)));
		return new JSONObject().put("server_current_time", State.now())
				.put("response", new JSONObject().put(name, list));
	}

	/** The number of comments on something (a comments row's kind and target). */
	static int comments(State state, String kind, String target)
	{
		int count = 0;
		for (Map<String, String> comment : state.where("comments", "target", target))
			if (kind.equals(comment.get("kind")))
				count++;
		return count;
	}

	/** A user's check-ins that carry a video. */
	static List<Map<String, String>> videos(State state, String id)
	{
		List<Map<String, String>> videos = new ArrayList<Map<String, String>>();
		for (Map<String, String> checkin : state.where("checkins", "user", id))
			if (!State.field(checkin, "video").isEmpty())
				videos.add(checkin);
		return videos;
	}

	/** When the present VIP of a place became its VIP: the check-in that put them ahead. */
	static String vipSince(State state, String venue)
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		String vip = null, since = "";
		for (Map<String, String> c : state.where("checkins", "venue", venue))
		{
			Integer count = counts.get(c.get("user"));
			counts.put(c.get("user"), count = count == null ? 1 : count + 1);
			if (vip == null || count > counts.get(vip))
			{
				if (!c.get("user").equals(vip))
					since = c.get("date");
				vip = c.get("user");
			}
		}
		return since;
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

	static JSONObject status(String success, String message) throws Exception
	{
		return new JSONObject().put("response",
				new JSONObject().put("status", new JSONObject().put("success", success).put("message", message)));
	}
}
