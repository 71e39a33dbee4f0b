// Backend stand-in: comments on check-ins, activities and photos.
//
// A comment is a comments row: kind (the activity's TypeFlag: "checkin", "user_checkin_place", "photo",
// "tips", ...; "cling" for clings, see Clings), target (its CheckInId), user, text, photo, date. The owner
// of what was commented on gets a notifications row of kind "comment" about the comment.
package backend;

import java.util.Map;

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
	}
}
