// Backend stand-in: clings, their media and comments.
//
// A cling is one row of the clings table: sender, receiver (the receivers' ids joined with ","; "" while it
// is for all the sender's friends), venue, text, type ("Audio", "SoundCloud", or "" for text only; the
// details screen also knows "Image" and "Video"), file (the audio's URL), photo, video, gift (the gift
// order's id, GiftOrderID), date, read (the receivers who opened it), favourite (the users who marked it),
// unlocked (the receivers who have been at its place); the last three are ids joined with ",". Its ClingId
// and TagId are both the row's id. A comment on a cling is a comments row of kind "cling" whose target is
// the cling. Receivers are told through notifications rows: kind "cling" (about = the cling) and kind
// "comment" (about = the comment).
//
// Locked: a cling's text and files are hidden from a receiver until the receiver has been at its place,
// that is, until a clings list call sends a location (the app's stored one) within AT_PLACE miles of it.
// The sender's own clings are never locked.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Clings
{
	static final List<String> TYPES = Arrays.asList("", "Audio", "SoundCloud", "Image", "Video");

	static void register(Backend backend)
	{
		State state = backend.state;

		// A recorded file's bytes are the body; Ext, CId and Ut are query fields. The file is kept and its URL
		// returned (ClingFile), which leaveCling.php then carries.
		backend.on("clings/uploadClingFile.php", r -> {
			if (r.user() == null)
				return status("N", "Not signed in");
			if (r.body.length == 0)
				return status("N", "No file");
			String ext = r.get("Ext").matches("[A-Za-z0-9]+") ? r.get("Ext").toLowerCase() : "3gp";
			JSONObject answer = status("Y", "Uploaded");
			answer.getJSONObject("response").put("ClingFile", state.putFile(ext, r.body));
			return answer;
		});

		// The signed-in caller leaves a cling: PlaceId, ToLanvovoId (a friend, or "" for all friends),
		// SecretText, Type and ClingFile (the audio), GiftOrderID (a gift already ordered). Answers ClingId, TagId.
		backend.on("clings/leaveCling.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			Map<String, String> venue = state.find("venues", "id", r.get("PlaceId"));
			if (venue == null)
				return status("N", "Please choose a place");
			String text = r.get("SecretText").trim();
			if (text.isEmpty())
				return status("N", "Please write something");
			String to = r.get("ToLanvovoId").trim();
			if (!to.isEmpty() && state.find("users", "id", to) == null)
				return status("N", "Unknown friend");
			String type = r.get("Type");
			if (!TYPES.contains(type) || !type.isEmpty() && r.get("ClingFile").isEmpty())
				return status("N", "Unknown file");
			Map<String, String> cling = state.add("clings", "sender", user.get("id"), "receiver", to, "venue",
					venue.get("id"), "text", text, "type", type, "file", r.get("ClingFile"), "photo", "", "video", "",
					"gift", r.get("GiftOrderID"), "date", State.now(), "read", "", "favourite", "", "unlocked", "");
			for (String id : receivers(state, cling))
				notify(state, id, user.get("id"), "cling", cling.get("id"),
						Users.name(user) + " left you a cling at " + venue.get("name"));
			JSONObject answer = status("Y", "Cling left");
			answer.getJSONObject("response").put("ClingId", cling.get("id")).put("TagId", cling.get("id"));
			return answer;
		});

		// The sender adds receivers (ReceiverIds, joined with ",") to the cling ClingId.
		backend.on("clings/addClingReceivers.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> cling = state.find("clings", "id", r.get("ClingId"));
			if (user == null || cling == null || !user.get("id").equals(cling.get("sender")))
				return status("N", "Only the sender can invite friends");
			List<String> receivers = receivers(state, cling);
			for (String id : r.get("ReceiverIds").split(","))
			{
				id = id.trim();
				if (state.find("users", "id", id) == null || receivers.contains(id) || id.equals(user.get("id")))
					continue;
				receivers.add(id);
				Map<String, String> venue = state.find("venues", "id", cling.get("venue"));
				notify(state, id, user.get("id"), "cling", cling.get("id"),
						Users.name(user) + " left you a cling at " + (venue == null ? "" : venue.get("name")));
			}
			cling.put("receiver", String.join(",", receivers));
			return status("Y", "Friends invited");
		});

		// A comment on a cling, from a GET with DeviceId, LanvovoId (the commenter), ClingId, CommentText.
		backend.on("clings/clingComments.php", r -> {
			Map<String, String> user = state.find("users", "id", r.get("LanvovoId"));
			Map<String, String> cling = state.find("clings", "id", r.get("ClingId"));
			if (user == null || cling == null)
				return status("N", "Unknown cling");
			String text = r.get("CommentText").trim();
			if (text.isEmpty())
				return status("N", "Please write a comment");
			Map<String, String> comment = state.add("comments", "kind", "cling", "target", cling.get("id"), "user",
					user.get("id"), "text", text, "photo", "", "date", State.now());
			List<String> told = receivers(state, cling);
			told.add(cling.get("sender"));
			for (String id : told)
				if (!id.equals(user.get("id")))
					notify(state, id, user.get("id"), "comment", comment.get("id"), Users.name(user) + " commented on a cling");
			return status("Y", "Comment added");
		});

		// My clings, from a GET: LanvovoId, Latitude, Longitude (the stored location), Page, Limit. The clings the
		// user left and those left for the user that are unlocked, newest first. The location unlocks the
		// clings for the user at that place.
		backend.on("clings/getAllClingsLeftByMeForMe.php", r -> {
			String me = r.get("LanvovoId");
			unlock(state, me, r.get("Latitude"), r.get("Longitude"));
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> cling : newestFirst(state))
				if (me.equals(cling.get("sender")) || receivers(state, cling).contains(me) && !locked(cling, me))
					found.add(cling);
			return list(state, found, r);
		});

		// The clings the signed-in caller left, newest first: Page, Limit.
		backend.on("clings/getAllClingsLeftByMeSent.php", r -> {
			Map<String, String> user = r.user();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> cling : newestFirst(state))
				if (user != null && user.get("id").equals(cling.get("sender")))
					found.add(cling);
			return list(state, found, r);
		});

		// Nearby clings, from a GET like getAllClingsLeftByMeForMe.php: those left for the user that are still
		// locked, at places within NEARBY miles of the location sent, newest first.
		backend.on("clings/getAllClingsLeftByMeForMeNearBy.php", r -> {
			String me = r.get("LanvovoId");
			unlock(state, me, r.get("Latitude"), r.get("Longitude"));
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> cling : newestFirst(state))
				if (receivers(state, cling).contains(me) && locked(cling, me)
						&& Venues.miles(r.get("Latitude"), r.get("Longitude"), venue(state, cling)) <= NEARBY)
					found.add(cling);
			return list(state, found, r);
		});

		// One cling (ClingId, or TagId) for its sender or a receiver. While it is locked for the caller its
		// text says where to go and its files are left out.
		backend.on("clings/getClingDetails.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> cling = cling(state, r);
			if (user == null || cling == null || !allowed(state, cling, user.get("id")))
				return status("N", "No such cling");
			String me = user.get("id");
			Map<String, String> venue = venue(state, cling);
			Map<String, String> sender = state.find("users", "id", cling.get("sender"));
			boolean locked = locked(cling, me);
			JSONObject place = Venues.item(venue);
			JSONObject item = new JSONObject().put("ClingId", cling.get("id")).put("TagId", cling.get("id"))
					.put("ClingImage", State.field(sender, "photo")).put("PlaceName", place.getString("Name"))
					.put("Address", place.getString("Address"))
					.put("SecretText", locked ? "This cling unlocks when you are at " + place.getString("Name") + "."
							: cling.get("text"))
					.put("IsFavFlag", ids(cling.get("favourite")).contains(me) ? "Y" : "N")
					.put("CreateDate", cling.get("date")).put("Category", place.getString("Category"))
					.put("PlaceId", place.getString("Id")).put("ReceiverDetails", people(state, receivers(state, cling)))
					.put("SenderDetails", people(state, Arrays.asList(cling.get("sender"))))
					.put("ClingFiles", locked ? new JSONArray() : files(cling))
					.put("GiftDetails", locked ? null : Gifts.details(state, cling.get("gift"), me));
			JSONObject answer = status("Y", locked ? "Locked" : "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("secrets", new JSONObject().put("item", item));
			return answer;
		});

		// A receiver has opened the cling (ClingId); a locked cling is not read yet.
		backend.on("clings/readCling.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> cling = cling(state, r);
			if (user == null || cling == null || !allowed(state, cling, user.get("id")))
				return status("N", "No such cling");
			if (receivers(state, cling).contains(user.get("id")) && !locked(cling, user.get("id")))
				cling.put("read", join(with(ids(cling.get("read")), user.get("id"))));
			return status("Y", "Read");
		});

		// A cling's comments, oldest first (the latest ones first for the date-wise call): ClingId, Page, Limit.
		backend.on("clings/get_cling_comments.php", r -> comments(state, r, false));
		backend.on("clings/get_cling_commentsdatewise.php", r -> comments(state, r, true));

		// FavFlag Y marks the cling (ClingId) as the caller's favourite, N takes the mark off. The details
		// screen reads the answer's status.Success.
		backend.on("clings/ClingFavourite.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> cling = cling(state, r);
			JSONObject status = new JSONObject().put("Success", "N").put("message", "No such cling");
			if (user != null && cling != null && allowed(state, cling, user.get("id")))
			{
				List<String> marked = ids(cling.get("favourite"));
				marked.remove(user.get("id"));
				if ("Y".equals(r.get("FavFlag")))
					marked.add(user.get("id"));
				cling.put("favourite", join(marked));
				status.put("Success", "Y").put("message", "Y".equals(r.get("FavFlag")) ? "Marked as favourite" : "Unmarked");
			}
			return new JSONObject().put("response", new JSONObject().put("status", status));
		});

		// The sender or a receiver deletes the cling (ClingId) for everyone, with its comments.
		backend.on("clings/removeClings.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> cling = cling(state, r);
			if (user == null || cling == null || !allowed(state, cling, user.get("id")))
				return status("N", "No such cling");
			state.rows("clings").remove(cling);
			for (Map<String, String> comment : new ArrayList<Map<String, String>>(state.where("comments", "target", cling.get("id"))))
				if ("cling".equals(comment.get("kind")))
					state.rows("comments").remove(comment);
			return status("Y", "Cling deleted");
		});

		// The signed-in caller's friends, by name, to choose whom a cling is for.
		backend.on("clings/getClingsFriendsList.php", r -> {
			Map<String, String> user = r.user();
			List<String> friends = new ArrayList<String>(user == null ? new ArrayList<String>() : Profiles.friends(state, user.get("id")));
			friends.sort((a, b) -> Users.name(state.find("users", "id", a)).compareToIgnoreCase(Users.name(state.find("users", "id", b))));
			return friends(state, friends);
		});

		// The friends the signed-in caller has left clings for or has had clings from, the latest first.
		backend.on("clings/getrecentclinguser.php", r -> {
			Map<String, String> user = r.user();
			List<String> recent = new ArrayList<String>();
			if (user != null)
			{
				String me = user.get("id");
				Set<String> friends = Profiles.friends(state, me);
				for (Map<String, String> cling : newestFirst(state))
				{
					List<String> others = me.equals(cling.get("sender")) ? receivers(state, cling)
							: receivers(state, cling).contains(me) ? Arrays.asList(cling.get("sender")) : new ArrayList<String>();
					for (String id : others)
						if (friends.contains(id) && !recent.contains(id))
							recent.add(id);
				}
			}
			return friends(state, recent);
		});

		// LanvovoId (the signed-in viewer), VenueId: the clings at the place that the viewer left or that were
		// left for them, newest first. Both venue screens read this answer: the list of clings for the viewer
		// (flat fields) and the clings at the place (SenderDetails, ReceiverDetails, count and end).
		backend.on("clings/getAllUserClingsForVenue.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> venue = state.find("venues", "id", r.get("VenueId"));
			if (user == null || venue == null)
				return status("N", user == null ? "Not signed in" : "No such place");
			String me = user.get("id");
			List<Map<String, String>> clings = state.where("clings", "venue", venue.get("id"));
			JSONArray items = new JSONArray();
			for (int i = clings.size() - 1; i >= 0; i--)
			{
				Map<String, String> cling = clings.get(i);
				List<String> receivers = receivers(state, cling);
				if (!me.equals(cling.get("sender")) && !receivers.contains(me))
					continue;
				Map<String, String> sender = state.find("users", "id", cling.get("sender"));
				JSONArray to = new JSONArray();
				for (String id : receivers)
					to.put(details(state.find("users", "id", id)));
				String comments = String.valueOf(state.where("comments", "target", cling.get("id")).stream()
						.filter(c -> "cling".equals(c.get("kind"))).count());
				items.put(new JSONObject().put("ClingId", cling.get("id")).put("LanvovoId", sender.get("id"))
						.put("UserName", Users.name(sender)).put("ProfilePicture", State.field(sender, "photo"))
						.put("PlaceId", venue.get("id")).put("PlaceName", venue.get("name"))
						.put("PlaceAddress", Venues.item(venue).getString("Address")).put("ReadStatus", ids(cling.get("read")).contains(me) ? "Y" : "N")
						.put("LockStatus", locked(cling, me) ? "Y" : "N").put("CreateDate", cling.get("date"))
						.put("TimeZone", java.util.TimeZone.getDefault().getID()).put("SecretText", cling.get("text"))
						.put("TotalComments", comments).put("CommentsCount", comments)
						.put("SenderDetails", new JSONArray().put(details(sender))).put("ReceiverDetails", to));
			}
			JSONObject answer = status("Y", "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("secrets", new JSONObject().put("count", String.valueOf(items.length()))
					.put("end", String.valueOf(items.length())).put("item", items));
			return answer;
		});

		// Places to leave a cling at: with SearchName, those whose name holds it; otherwise those within NEARBY
		// miles of Latitude, Longitude, a page (Page, Limit) at a time. Nearest first, Distance in miles; a
		// page past the end has no item.
		backend.on("clings/getClingsVenuesList.php", r -> {
			String search = r.get("SearchName").trim().toLowerCase();
			List<Object[]> found = new ArrayList<Object[]>();
			for (Map<String, String> venue : state.rows("venues"))
			{
				double miles = Venues.miles(r.get("Latitude"), r.get("Longitude"), venue);
				if (search.isEmpty() ? miles <= NEARBY : State.field(venue, "name").toLowerCase().contains(search))
					found.add(new Object[] { miles, venue });
			}
			found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			int[] page = search.isEmpty() ? page(found.size(), r) : new int[] { 0, found.size() };
			JSONObject venues = new JSONObject();
			if (!search.isEmpty() || Profiles.number(r.get("Page")) <= 1 || page[0] < found.size())
			{
				JSONArray items = new JSONArray();
				for (Object[] match : found.subList(page[0], page[1]))
				{
					@SuppressWarnings("unchecked")
					Map<String, String> venue = (Map<String, String>) match[1];
					double miles = (Double) match[0];
					items.put(Venues.item(venue).put("Distance",
							miles == Double.MAX_VALUE ? "" : String.format(Locale.US, "%.2f", miles)));
				}
				venues.put("item", items);
			}
			return new JSONObject().put("response", new JSONObject().put("venues", venues));
		});
	}

	/** A person as the cling lists read one. */
	static JSONObject details(Map<String, String> user) throws Exception
	{
		return new JSONObject().put("LanvovoId", user.get("id")).put("UserName", Users.name(user))
				.put("ProfilePicture", State.field(user, "photo"));
	}

	/** The ids of a cling's receivers: those named, or all the sender's friends. */
	/** Miles from a place within which a receiver is at it (unlocks it), and within which it is nearby. */
	static final double AT_PLACE = 0.25, NEARBY = 10;

	/** The receiver at (lat, lon) unlocks the clings left for them at places within AT_PLACE miles. */
	static void unlock(State state, String me, String lat, String lon)
	{
		for (Map<String, String> cling : state.rows("clings"))
			if (locked(cling, me) && receivers(state, cling).contains(me)
					&& Venues.miles(lat, lon, venue(state, cling)) <= AT_PLACE)
				cling.put("unlocked", join(with(ids(cling.get("unlocked")), me)));
	}

	static boolean locked(Map<String, String> cling, String user)
	{
		return !user.equals(cling.get("sender")) && !ids(cling.get("unlocked")).contains(user);
	}

	/** Whether the user may see the cling at all: its sender or a receiver. */
	static boolean allowed(State state, Map<String, String> cling, String user)
	{
		return user.equals(cling.get("sender")) || receivers(state, cling).contains(user);
	}

	static Map<String, String> cling(State state, Backend.Request r)
	{
		return state.find("clings", "id", r.get("ClingId").isEmpty() ? r.get("TagId") : r.get("ClingId"));
	}

	static Map<String, String> venue(State state, Map<String, String> cling)
	{
		Map<String, String> venue = state.find("venues", "id", cling.get("venue"));
		return venue == null ? new HashMap<String, String>() : venue;
	}

	static List<Map<String, String>> newestFirst(State state)
	{
		List<Map<String, String>> clings = new ArrayList<Map<String, String>>(state.rows("clings"));
		clings.sort((a, b) -> b.get("date").compareTo(a.get("date")) != 0 ? b.get("date").compareTo(a.get("date"))
				: Integer.compare(Integer.parseInt(b.get("id")), Integer.parseInt(a.get("id"))));
		return clings;
	}

	/** A page (Page, Limit) of clings as the clings lists read them: count is the total, end how many so far. */
	static JSONObject list(State state, List<Map<String, String>> clings, Backend.Request r) throws Exception
	{
		int[] page = page(clings.size(), r);
		JSONArray items = new JSONArray();
		for (Map<String, String> cling : clings.subList(page[0], page[1]))
		{
			Map<String, String> sender = state.find("users", "id", cling.get("sender"));
			Map<String, String> venue = venue(state, cling);
			int comments = 0;
			for (Map<String, String> comment : state.where("comments", "target", cling.get("id")))
				if ("cling".equals(comment.get("kind")))
					comments++;
			items.put(new JSONObject().put("ClingId", cling.get("id")).put("TagId", cling.get("id"))
					.put("LanvovoId", cling.get("sender")).put("UserName", Users.name(sender))
					.put("ProfilePicture", State.field(sender, "photo")).put("PlaceId", State.field(venue, "id"))
					.put("PlaceName", State.field(venue, "name")).put("CreateDate", cling.get("date"))
					.put("TimeZone", TimeZone.getDefault().getID())
					.put("CommentsCount", String.valueOf(comments)).put("ClingFiles", files(cling))
					.put("SenderDetails", people(state, Arrays.asList(cling.get("sender"))))
					.put("ReceiverDetails", people(state, receivers(state, cling))));
		}
		return new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject().put("secrets",
				new JSONObject().put("count", String.valueOf(clings.size())).put("end", String.valueOf(page[1])).put("item", items)));
	}

	/** A cling's files as the screens read them, each with its Type. */
	static JSONArray files(Map<String, String> cling) throws Exception
	{
		JSONArray files = new JSONArray();
		String type = State.field(cling, "type");
		if (type.equals("Audio"))
			files.put(new JSONObject().put("ClingId", cling.get("id")).put("Type", type)
					.put("ClingFile", cling.get("file")).put("Mp3ClingFile", cling.get("file")));
		else if (type.equals("SoundCloud"))
			files.put(new JSONObject().put("ClingId", cling.get("id")).put("Type", type).put("ClingFile", cling.get("file")));
		if (!State.field(cling, "photo").isEmpty())
			files.put(new JSONObject().put("ClingId", cling.get("id")).put("Type", "Image").put("ClingFile", cling.get("photo")));
		if (!State.field(cling, "video").isEmpty())
			files.put(new JSONObject().put("ClingId", cling.get("id")).put("Type", "Video").put("ClingFile", cling.get("video"))
					.put("Mp4Video", cling.get("video")).put("VideoThumbnail", ""));
		return files;
	}

	static JSONArray people(State state, List<String> ids) throws Exception
	{
		JSONArray people = new JSONArray();
		for (String id : ids)
		{
			Map<String, String> user = state.find("users", "id", id);
			if (user != null)
				people.put(new JSONObject().put("LanvovoId", id).put("UserName", Users.name(user))
						.put("ProfilePicture", State.field(user, "photo")));
		}
		return people;
	}

	/** People as the friend pickers read them: name, id, picture. */
	static JSONObject friends(State state, List<String> ids) throws Exception
	{
		JSONArray items = new JSONArray();
		for (String id : ids)
		{
			Map<String, String> user = state.find("users", "id", id);
			items.put(new JSONObject().put("name", Users.name(user)).put("id", id).put("picture", State.field(user, "photo")));
		}
		return new JSONObject().put("response", new JSONObject().put("friends", new JSONObject().put("item", items)));
	}

	/** A page of a cling's comments (response.cling_comment: count, end, comment). */
	static JSONObject comments(State state, Backend.Request r, boolean latestFirst) throws Exception
	{
		Map<String, String> user = r.user();
		Map<String, String> cling = cling(state, r);
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		if (user != null && cling != null && allowed(state, cling, user.get("id")))
			for (Map<String, String> comment : state.where("comments", "target", cling.get("id")))
				if ("cling".equals(comment.get("kind")))
					found.add(latestFirst ? 0 : found.size(), comment);
		int[] page = page(found.size(), r);
		JSONArray items = new JSONArray();
		for (Map<String, String> comment : found.subList(page[0], page[1]))
		{
			Map<String, String> by = state.find("users", "id", comment.get("user"));
			items.put(new JSONObject().put("CommentId", comment.get("id")).put("UserName", Users.name(by))
					.put("LanvovoId", comment.get("user")).put("ProfilePicture", State.field(by, "photo"))
					.put("CommentText", comment.get("text")).put("CreateDate", comment.get("date"))
					.put("PlaceId", "").put("PlaceName", "").put("PlaceAddress", "")
					.put("Photo", State.field(comment, "photo")).put("Type", ""));
		}
		return new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject().put(
				"cling_comment", new JSONObject().put("count", String.valueOf(found.size())).put("end", String.valueOf(page[1]))
						.put("comment", items)));
	}

	/** Where the page asked for (Page from 1, Limit) starts and ends among that many rows. */
	static int[] page(int size, Backend.Request r)
	{
		int limit = Math.max(1, Profiles.number(r.get("Limit")));
		int from = Math.min(size, (Math.max(1, Profiles.number(r.get("Page"))) - 1) * limit);
		return new int[] { from, Math.min(size, from + limit) };
	}

	static List<String> ids(String joined)
	{
		List<String> ids = new ArrayList<String>();
		for (String id : (joined == null ? "" : joined).split(","))
			if (!id.trim().isEmpty())
				ids.add(id.trim());
		return ids;
	}

	static List<String> with(List<String> ids, String id)
	{
		if (!ids.contains(id))
			ids.add(id);
		return ids;
	}

	static String join(List<String> ids)
	{
		return String.join(",", ids);
	}

	/**
	 * A page of clings as the cling lists read them (response.secrets: count, end, item), with the
	 * server's time. Each item carries its sender, place, file, receivers and comment count.
	 */
	static JSONObject secrets(State state, List<Map<String, String>> clings, Backend.Request r) throws Exception
	{
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Map<String, String> cling : clings)
		{
			Map<String, String> sender = state.find("users", "id", cling.get("sender"));
			Map<String, String> venue = state.find("venues", "id", cling.get("venue"));
			JSONArray files = new JSONArray();
			if (!cling.get("type").isEmpty())
				files.put(new JSONObject().put("ClingId", cling.get("id")).put("ClingFile", cling.get("file"))
						.put("Type", cling.get("type")));
			JSONArray receivers = new JSONArray();
			for (String id : receivers(state, cling))
			{
				Map<String, String> receiver = state.find("users", "id", id);
				if (receiver != null)
					receivers.put(new JSONObject().put("LanvovoId", id).put("UserName", Users.name(receiver))
							.put("ProfilePicture", State.field(receiver, "photo")));
			}
			JSONObject from = new JSONObject().put("LanvovoId", sender.get("id")).put("UserName", Users.name(sender))
					.put("ProfilePicture", State.field(sender, "photo"));
			items.add(new JSONObject().put("ClingId", cling.get("id")).put("TagId", cling.get("id"))
					.put("LanvovoId", sender.get("id")).put("UserName", Users.name(sender))
					.put("ProfilePicture", State.field(sender, "photo"))
					.put("PlaceName", venue == null ? "" : venue.get("name")).put("CreateDate", cling.get("date"))
					.put("TimeZone", TimeZone.getDefault().getID())
					.put("CommentsCount", String.valueOf(Profiles.comments(state, "cling", cling.get("id"))))
					.put("ClingFiles", files).put("SenderDetails", new JSONArray().put(from))
					.put("ReceiverDetails", receivers));
		}
		return Profiles.list("secrets", items, r);
	}

	/** The ids of a cling's receivers: those named, or all the sender's friends. */
	static List<String> receivers(State state, Map<String, String> cling)
	{
		List<String> ids = new ArrayList<String>();
		if (!cling.get("receiver").isEmpty())
			ids.addAll(Arrays.asList(cling.get("receiver").split(",")));
		else
			for (Map<String, String> f : state.rows("friends"))
			{
				String sender = cling.get("sender");
				String other = sender.equals(f.get("user")) ? f.get("friend") : sender.equals(f.get("friend")) ? f.get("user") : null;
				if ("Y".equals(f.get("status")) && other != null && !ids.contains(other))
					ids.add(other);
			}
		return ids;
	}

	static void notify(State state, String user, String from, String kind, String about, String text)
	{
		state.add("notifications", "user", user, "from", from, "kind", kind, "about", about, "text", text,
				"date", State.now(), "read", "N");
	}

	static JSONObject status(String success, String message) throws Exception
	{
		return new JSONObject().put("response", new JSONObject().put("status",
				new JSONObject().put("success", success).put("message", message)));
	}
}
