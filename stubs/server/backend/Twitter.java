// Backend stand-in: the few Twitter calls twitter4j makes (xAuth, friends).
//
// twitter4j is pointed here by its own settings (src/main/resources/twitter4j.properties). Twitter
// accounts are the state table `twitter`: screen_name, password, name, friends (comma-separated screen
// names of the accounts it follows), and token, secret (the access token it was last given).
// A wrong name or password gets no answer (404), so twitter4j throws a TwitterException.
package backend;

import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Twitter
{
	static void register(Backend backend)
	{
		State state = backend.state;

		// xAuth: POST oauth/access_token with x_auth_username, x_auth_password, x_auth_mode=client_auth
		backend.on("oauth/access_token", r -> {
			Map<String, String> account = account(state, r.get("x_auth_username"));
			if (account == null || !r.get("x_auth_password").equals(account.get("password")))
				return null;
			account.put("token", account.get("id") + "-" + UUID.randomUUID().toString().replace("-", ""));
			account.put("secret", UUID.randomUUID().toString().replace("-", ""));
			return "oauth_token=" + URLEncoder.encode(account.get("token"), "UTF-8") + "&oauth_token_secret="
					+ URLEncoder.encode(account.get("secret"), "UTF-8") + "&user_id=" + account.get("id")
					+ "&screen_name=" + URLEncoder.encode(account.get("screen_name"), "UTF-8");
		});

		// GET friends/list.json?screen_name=...&cursor=...: everyone the account follows, on one page
		backend.on("friends/list.json", r -> {
			Map<String, String> account = r.get("screen_name").length() > 0 ? account(state, r.get("screen_name"))
					: state.find("twitter", "id", r.get("user_id"));
			if (account == null)
				return null;
			JSONArray users = new JSONArray();
			for (String name : String.valueOf(account.get("friends")).split(","))
			{
				Map<String, String> friend = account(state, name.trim());
				if (friend == null)
					continue;
				String display = friend.get("name") == null ? friend.get("screen_name") : friend.get("name");
				users.put(new JSONObject().put("id", Long.parseLong(friend.get("id"))).put("id_str", friend.get("id"))
						.put("name", display).put("screen_name", friend.get("screen_name")));
			}
			// Twitter pages this list and gives a nonzero next_cursor while more accounts remain,
			// while this stub always answers with one page and cursor 0.
			return new JSONObject().put("users", users).put("next_cursor", 0).put("next_cursor_str", "0")
					.put("previous_cursor", 0).put("previous_cursor_str", "0");
		});
	}

	/** The account with this screen name (Twitter's names ignore case), or null. */
	static Map<String, String> account(State state, String screenName)
	{
		for (Map<String, String> row : state.rows("twitter"))
			if (screenName.length() > 0 && screenName.equalsIgnoreCase(row.get("screen_name")))
				return row;
		return null;
	}
}
