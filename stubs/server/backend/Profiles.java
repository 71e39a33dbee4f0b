// Backend stand-in: profiles, their counts and lists.
package backend;

final class Profiles
{
	static void register(Backend backend)
	{
	}
}
