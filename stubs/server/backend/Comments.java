// Backend stand-in: comments on check-ins, activities and photos.
//
// A comment is a comments row: kind (the activity's TypeFlag: "checkin", "user_checkin_place", "photo",
// "tips", ...; "cling" for clings, see Clings), target (its CheckInId), user, text, photo, date. The owner
// of what was commented on gets a notifications row of kind "comment" about the comment.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Comments
{
	/** Where the owner of a commented activity is found, by the activity's kind; check-ins otherwise. */
	static final Map<String, String> OWNERS = Map.of("photo", "photos", "tips", "tips", "badges", "userbadges");

	static void register(Backend backend)
	{
		State state = backend.state;

		// The signed-in caller comments on an activity: CheckInId, TypeFlag, PlaceId, CommentText.
		backend.on("Comments/addActivityComment.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return Clings.status("N", "Not signed in");
			String text = r.get("CommentText").trim();
			if (r.get("CheckInId").isEmpty() || r.get("TypeFlag").isEmpty() || text.isEmpty())
				return Clings.status("N", "Please write a comment");
			Map<String, String> comment = state.add("comments", "kind", r.get("TypeFlag"), "target",
					r.get("CheckInId"), "user", user.get("id"), "text", text, "photo", "", "date", State.now());
			Map<String, String> about = state.find(OWNERS.getOrDefault(r.get("TypeFlag"), "checkins"), "id",
					r.get("CheckInId"));
			if (about != null && about.get("user") != null && !about.get("user").equals(user.get("id")))
				Clings.notify(state, about.get("user"), user.get("id"), "comment", comment.get("id"),
						Users.name(user) + " commented on your activity");
			return Clings.status("Y", "Comment added");
		});

		// The comments on an activity (RefType its TypeFlag, RefId its CheckInId), Limit to a Page.
		backend.on("Comments/getActivityComments.php",
				r -> thread(state, r, r.get("RefType"), r.get("RefId"), new ArrayList<Map<String, String>>()));

		// The comments on a check-in (CheckInId) and the photos added to it, Limit to a Page.
		backend.on("checkin/getCheckinPhotoComments.php", r -> thread(state, r, "checkin", r.get("CheckInId"),
				state.where("photos", "checkin", r.get("CheckInId"))));
	}

	/** The comments on an activity; a check-in's whether it was named "checkin" or "user_checkin_place". */
	static List<Map<String, String>> about(State state, String kind, String target)
	{
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> comment : state.where("comments", "target", target))
			if (family(kind).equals(family(comment.get("kind"))))
				found.add(comment);
		return found;
	}

	private static String family(String kind)
	{
		return "user_checkin_place".equals(kind) ? "checkin" : kind;
	}

	/**
	 * An activity's comments and photos as the comments screen reads them, oldest first: page 1 holds
	 * the newest Limit of them, page 2 the Limit before. No "checkins" when there is no such activity.
	 */
	private static JSONObject thread(State state, Backend.Request r, String kind, String target,
			List<Map<String, String>> photos) throws Exception
	{
		JSONObject answer = new JSONObject().put("server_current_time", State.now()).put("response", new JSONObject());
		if (state.find(OWNERS.getOrDefault(family(kind), "checkins"), "id", target) == null)
			return answer;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(about(state, kind, target));
		rows.addAll(photos);
		rows.sort((a, b) -> {
			int byDate = a.get("date").compareTo(b.get("date"));
			return byDate != 0 ? byDate : Profiles.number(a.get("id")) - Profiles.number(b.get("id"));
		});
		int limit = Profiles.number(r.get("Limit")) > 0 ? Profiles.number(r.get("Limit")) : 15;
		int to = rows.size() - Math.max(0, Profiles.number(r.get("Page")) - 1) * limit;
		JSONArray comments = new JSONArray();
		for (int i = Math.max(0, to - limit); i < to; i++)
		{
			Map<String, String> row = rows.get(i);
			Map<String, String> user = state.find("users", "id", row.get("user"));
			JSONObject entry = new JSONObject().put("Name", Users.name(user)).put("LanvovoId", user.get("id"))
					.put("ProfilePicture", State.field(user, "photo")).put("CreateDate", row.get("date"));
			if (row.containsKey("text"))
				entry.put("CommentText", row.get("text")).put("CommentId", row.get("id"));
			else
				entry.put("Photo", row.get("url")).put("PhotoId", row.get("id"));
			comments.put(entry);
		}
		answer.getJSONObject("response").put("checkins",
				new JSONObject().put("checkin_comments", new JSONObject().put("comments", comments)));
		return answer;
	}
}
