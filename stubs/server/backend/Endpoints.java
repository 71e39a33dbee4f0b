// Backend stand-in: the table of endpoints, each area's calls registered by name.
package backend;

final class Endpoints
{
	static void register(Backend backend)
	{
		Users.register(backend);
		Venues.register(backend);
		Checkins.register(backend);
	}
}
