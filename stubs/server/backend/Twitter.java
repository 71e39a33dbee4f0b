// Backend stand-in: the few Twitter calls twitter4j makes (xAuth, friends).
package backend;

final class Twitter
{
	static void register(Backend backend)
	{
	}
}
