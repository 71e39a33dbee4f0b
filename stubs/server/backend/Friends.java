// Backend stand-in: friendships and finding people.
package backend;

final class Friends
{
	static void register(Backend backend)
	{
	}
}
