// Backend stand-in: the web pages the app opens in its web view (WebViewForAUrl).
//
// The notification and privacy settings of a user (LanvovoId) are each a form that posts back to its own
// page and saves what it sends (save=1 and the boxes left checked), kept in the settings table: user,
// name, value ("Y"/"N"; a setting never saved is "Y"). The notification settings have one box for each
// kind of notice the notifications table records. The world leaderboard ranks everyone by points.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Pages
{
	static final String[][] NOTICES = { { "friendrequest", "Friend requests" },
			{ "accepted", "Friend requests accepted" }, { "comment", "Comments" }, { "cling", "Clings" },
			{ "badge", "Badges" }, { "vip", "VIP status" } };
	static final String[][] PRIVACY = { { "checkins", "Friends see my check-ins" },
			{ "findme", "People can find me by name or e-mail" } };

	static void register(Backend backend)
	{
		State state = backend.state;
		backend.on("settings/notifications.php", r -> settings(state, r, "Notification settings", NOTICES));
		backend.on("settings/privacy.php", r -> settings(state, r, "Privacy settings", PRIVACY));

		// Placeholder texts: the stand-in has no policy or terms of its own.
		backend.on("settings/privacy_policy.html", r -> page("Privacy policy", "<p>The privacy policy goes here.</p>"));
		backend.on("settings/terms.html", r -> page("Terms of use", "<p>The terms of use go here.</p>"));

		backend.on("leaderboard/worldleaderboard.php", r -> {
			List<Map<String, String>> people = new ArrayList<Map<String, String>>(state.rows("users"));
			people.sort((a, b) -> Checkins.points(state, b.get("id")) - Checkins.points(state, a.get("id")));
			StringBuilder rows = new StringBuilder("<table>");
			for (int i = 0; i < people.size(); i++)
				rows.append("<tr><td>").append(i + 1).append("</td><td>").append(html(Users.name(people.get(i))))
						.append("</td><td>").append(Checkins.points(state, people.get(i).get("id"))).append("</td></tr>");
			return page("World leaderboard", rows.append("</table>").toString());
		});
	}

	private static String settings(State state, Backend.Request r, String title, String[][] names)
	{
		Map<String, String> user = state.find("users", "id", r.get("LanvovoId"));
		if (user == null)
			return null;
		StringBuilder form = new StringBuilder("<form method=\"post\" action=\"?LanvovoId=" + user.get("id")
				+ "\"><input type=\"hidden\" name=\"save\" value=\"1\">");
		for (String[] name : names)
		{
			Map<String, String> setting = null;
			for (Map<String, String> row : state.where("settings", "user", user.get("id")))
				if (row.get("name").equals(name[0]))
					setting = row;
			if (setting == null)
				setting = state.add("settings", "user", user.get("id"), "name", name[0], "value", "Y");
			if (!r.get("save").isEmpty())
				setting.put("value", r.get(name[0]).isEmpty() ? "N" : "Y");
			form.append("<p><label><input type=\"checkbox\" name=\"").append(name[0]).append("\" value=\"Y\"")
					.append("Y".equals(setting.get("value")) ? " checked" : "").append("> ").append(name[1])
					.append("</label></p>");
		}
		return page(title, form.append("<p><input type=\"submit\" value=\"Save\"></p></form>").toString());
	}

	private static String page(String title, String body)
	{
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String html(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
