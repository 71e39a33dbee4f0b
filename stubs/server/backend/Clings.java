// Backend stand-in: clings, their media and comments.
//
// A cling is one row of the clings table: sender, receiver (the receivers' ids joined with ","; "" while it
// is for all the sender's friends), venue, text, type ("Audio", "SoundCloud", or "" for text only; the
// details screen also knows "Image" and "Video"), file (the audio's URL), photo, video, gift (the gift
// order's id, GiftOrderID), date, read, favourite. Its ClingId and TagId are both the row's id. A comment on
// a cling is a comments row of kind "cling" whose target is the cling. Receivers are told through
// notifications rows: kind "cling" (about = the cling) and kind "comment" (about = the comment).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
					"gift", r.get("GiftOrderID"), "date", State.now(), "read", "N", "favourite", "N");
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

		// LanvovoId, Page, Limit, Sort: the clings the user left, newest first.
		backend.on("clings/getAllClingsLeftByMeSent.php",
				r -> secrets(state, Profiles.newestFirst(state.where("clings", "sender", r.get("LanvovoId"))), r));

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
							.put("ProfilePicture", Users.field(receiver, "photo")));
			}
			JSONObject from = new JSONObject().put("LanvovoId", sender.get("id")).put("UserName", Users.name(sender))
					.put("ProfilePicture", Users.field(sender, "photo"));
			items.add(new JSONObject().put("ClingId", cling.get("id")).put("TagId", cling.get("id"))
					.put("LanvovoId", sender.get("id")).put("UserName", Users.name(sender))
					.put("ProfilePicture", Users.field(sender, "photo"))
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
