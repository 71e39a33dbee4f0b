// Backend stand-in: accounts, sessions and profiles.
package backend;

import java.util.Map;

final class Users
{
	static void register(Backend backend)
	{
	}

	/** The name shown for a user: first and last name. */
	static String name(Map<String, String> user)
	{
		return (user.get("first") + " " + user.get("last")).trim();
	}
}
