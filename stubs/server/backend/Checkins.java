// Backend stand-in: check-ins and what comes with them (tips, photos, videos).
package backend;

import java.util.Map;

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
	}
}
