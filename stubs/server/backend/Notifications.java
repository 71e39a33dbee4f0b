// Backend stand-in: notifications.
package backend;

final class Notifications
{
	static void register(Backend backend)
	{
	}
}
