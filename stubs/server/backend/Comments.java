// Backend stand-in: comments on check-ins, activities and photos.
package backend;

final class Comments
{
	static void register(Backend backend)
	{
	}
}
