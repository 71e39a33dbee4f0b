// Backend stand-in: clings, their media and comments.
package backend;

final class Clings
{
	static void register(Backend backend)
	{
	}
}
