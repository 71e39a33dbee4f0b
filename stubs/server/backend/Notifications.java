// Backend stand-in: notifications.
//
// The notifications table's rows (user, from, kind, about, text, date, read) are written by the calls that
// tell someone something: kind "friendrequest" (about = the friends row), "accepted" (the friends row),
// "comment" (the comments row), "cling" (the cling), "badge" (the badge), "vip" (the place). The app shows
// them by NotificationType: "N" a friend request (opens the friend list with the requests), "Y" a request
// accepted (the friend's profile), "CC" / "ACT_COMM" a comment on a check-in / other activity (its
// comments), "CLING" / "CLINGCOMMENT" a cling / a comment on a cling (the cling), "VIP" a badge or VIP.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notifications
{
	static void register(Backend backend)
	{
		State state = backend.state;

		// The signed-in user's notifications, newest first, Limit a page; Status is "N" for one not seen
		// before this call, which marks the page's rows seen.
		backend.on("notification/getAllNotifications.php", r -> {
			Map<String, String> me = r.user();
			List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
			if (me != null)
				mine.addAll(state.where("notifications", "user", me.get("id")));
			mine.sort((a, b) -> a.get("date").equals(b.get("date"))
					? Integer.compare(Integer.parseInt(b.get("id")), Integer.parseInt(a.get("id")))
					: b.get("date").compareTo(a.get("date")));
			int limit = Math.max(1, number(r.get("Limit"), 15)), page = Math.max(1, number(r.get("Page"), 1));
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++)
			{
				Map<String, String> row = mine.get(i);
				JSONObject item = item(state, row);
				if (item == null)
					continue;
				items.put(item);
				row.put("read", "Y");
			}
			return new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject()
					.put("notifications", new JSONObject().put("count", mine.size()).put("item", items)));
		});
	}

	/** A notification as the app reads it, or null when what it was about is gone. */
	private static JSONObject item(State state, Map<String, String> row) throws Exception
	{
		Map<String, String> from = state.find("users", "id", row.get("from"));
		if (from == null)
			return null;
		String type;
		JSONObject details = new JSONObject().put("LanvovoId", from.get("id"));
		switch (row.get("kind"))
		{
		case "friendrequest":
			type = "N";
			break;
		case "accepted":
			type = "Y";
			break;
		case "cling":
			type = "CLING";
			details.put("ClingId", row.get("about"));
			break;
		case "comment":
			Map<String, String> comment = state.find("comments", "id", row.get("about"));
			if (comment == null)
				return null;
			if ("cling".equals(comment.get("kind")))
			{
				type = "CLINGCOMMENT";
				details.put("ClingId", comment.get("target"));
				break;
			}
			type = "checkin".equals(comment.get("kind")) || "user_checkin_place".equals(comment.get("kind")) ? "CC"
					: "ACT_COMM";
			details = activity(state, comment);
			if (details == null)
				return null;
			break;
		default:
			type = "VIP";
		}
		return new JSONObject().put("NotificationId", row.get("id")).put("Status", row.get("read"))
				.put("DateUpdated", row.get("date")).put("NotificationType", type)
				.put("NotificationUserId", from.get("id")).put("NotificationUserName", Users.name(from))
				.put("TextMessage", row.get("text")).put("TimeZone", TimeZone.getDefault().getID())
				.put("ProfilePicture", State.field(from, "photo")).put("NotificationDetails", details);
	}

	/** The commented activity (a check-in, photo, tip or badge) with its owner and place. */
	private static JSONObject activity(State state, Map<String, String> comment) throws Exception
	{
		Map<String, String> about = state.find(Comments.OWNERS.getOrDefault(comment.get("kind"), "checkins"), "id",
				comment.get("target"));
		Map<String, String> owner = about == null ? null : state.find("users", "id", about.get("user"));
		if (owner == null)
			return null;
		Map<String, String> venue = state.find("venues", "id", about.get("venue"));
		String text = about.containsKey("message") ? about.get("message") : State.field(about, "text");
		String photo = about.containsKey("url") ? about.get("url") : State.field(about, "photo");
		return new JSONObject().put("CheckinId", about.get("id")).put("LanvovoId", owner.get("id"))
				.put("UserName", Users.name(owner)).put("ProfilePicture", State.field(owner, "photo"))
				.put("PlaceName", venue == null ? "" : State.field(venue, "name"))
				.put("Address", venue == null ? "" : State.field(venue, "address"))
				.put("City", venue == null ? "" : State.field(venue, "city"))
				.put("Phone", venue == null ? "" : State.field(venue, "phone"))
				.put("Latitude", venue == null ? "" : State.field(venue, "lat"))
				.put("Longitude", venue == null ? "" : State.field(venue, "lon"))
				.put("Category", venue == null ? "" : State.field(venue, "category"))
				.put("PlaceId", venue == null ? "" : venue.get("id")).put("CreateDate", about.get("date"))
				.put("CommentText", text).put("CheckinPhoto", photo);
	}

	private static int number(String value, int otherwise)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}
}
