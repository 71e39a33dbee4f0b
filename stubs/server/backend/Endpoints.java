// Backend stand-in: the table of endpoints, each area's calls registered by name.
package backend;

final class Endpoints
{
	static void register(Backend backend)
	{
		Users.register(backend);
		Profiles.register(backend);
		Badges.register(backend);
		Friends.register(backend);
		Twitter.register(backend);
		Venues.register(backend);
		Checkins.register(backend);
		Clings.register(backend);
		Comments.register(backend);
		Gifts.register(backend);
		Notifications.register(backend);
		SoundCloud.register(backend);
		Feeds.register(backend);
		Pages.register(backend);
	}
}
