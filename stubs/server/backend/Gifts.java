// Backend stand-in: gift-card merchants and orders.
package backend;

final class Gifts
{
	static void register(Backend backend)
	{
	}
}
