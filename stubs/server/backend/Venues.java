// Backend stand-in: places, their categories, a place's page, search, editing and the wishlist.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Venues
{
	static final String IMAGES = "http://api.example/app/api/graphics/category_images/";

	static void register(Backend backend)
	{
		State state = backend.state;

		// More=Y (or 1, as the venue editor sends it) lists every category; otherwise the main ones and
		// a "more" row.
		backend.on("venue/get_categories_list.php", r -> {
			JSONArray items = new JSONArray();
			boolean more = "Y".equals(r.get("More")) || "1".equals(r.get("More"));
			for (Map<String, String> c : state.rows("categories"))
				if (more || "Y".equals(c.get("main")))
					items.put(category(c.get("category_id"), c.get("category"), c.get("name")));
			if (!more)
				items.put(category("0", "more_categories", "More categories"));
			return content(items);
		});

		backend.on("venue/getListofSubCategory.php", r -> {
			JSONArray items = new JSONArray();
			Map<String, String> c = state.find("categories", "category_id", r.get("CategoryId"));
			for (Map<String, String> s : state.where("subcategories", "category_id", r.get("CategoryId")))
				items.put(new JSONObject().put("SubCategoryTable", s.get("SubCategoryTable"))
						.put("SubCategoryName", s.get("SubCategoryName"))
						.put("ImageURL", IMAGES + s.get("SubCategoryName").replace(' ', '_') + ".png"));
			JSONObject answer = content(items);
			answer.getJSONObject("content").put("category_table", c == null ? "" : c.get("category"));
			return answer;
		});

		// VenueId. The place's page for the signed-in caller: its fields, counts, whether it is on the
		// caller's wishlist, its VIP, the caller's friends who checked in there and its photos.
		backend.on("venue/get_venue_details.php", r -> {
			Map<String, String> venue = state.find("venues", "id", r.get("VenueId"));
			if (venue == null)
				return status("N", "No such place");
			String id = venue.get("id");
			Map<String, String> caller = r.user();
			String me = caller == null ? "" : caller.get("id");

			JSONObject details = item(venue);
			details.put("City", field(venue, "city")).put("State", field(venue, "state"))
					.put("Country", field(venue, "country")).put("ZipCode", field(venue, "zip"))
					.put("Phone", field(venue, "phone")).put("Email", field(venue, "email"))
					.put("Area", field(venue, "area")).put("Address", field(venue, "address"));
			boolean bookmarked = false;
			for (Map<String, String> wish : state.where("wishlist", "user", me))
				bookmarked |= id.equals(wish.get("venue"));
			details.put("Bookmark", bookmarked ? "Y" : "N");
			details.put("TotalCheckins", String.valueOf(state.where("checkins", "venue", id).size()));
			details.put("TotalTips", String.valueOf(state.where("tips", "venue", id).size()));

			String vip = Checkins.vip(state, id);
			if (vip != null)
				details.put("Vip", person(state.find("users", "id", vip)));

			Set<String> friends = Checkins.friends(state, me);
			Set<String> been = new LinkedHashSet<String>();
			List<Map<String, String>> checkins = state.where("checkins", "venue", id);
			for (int i = checkins.size() - 1; i >= 0; i--)
				if (friends.contains(checkins.get(i).get("user")))
					been.add(checkins.get(i).get("user"));
			JSONArray people = new JSONArray();
			for (String friend : been)
				people.put(person(state.find("users", "id", friend)));
			details.put("FriendsBeenHere", people);

			JSONArray photos = new JSONArray();
			for (Map<String, String> photo : state.where("photos", "venue", id))
				photos.put(new JSONObject().put("VenueImage", photo.get("url")).put("CreateDate", photo.get("date")));
			details.put("Photos", photos);

			JSONObject answer = status("Y", "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("venue", details);
			return answer;
		});

		// Keyword (part of the name; empty for any), Location (part of the address, city, state or area;
		// empty for anywhere), Latitude, Longitude: the matches, nearest first, with their distance in miles.
		backend.on("venue/venue_search.php", r -> {
			String keyword = r.get("Keyword").trim().toLowerCase();
			String location = r.get("Location").trim().toLowerCase();
			List<Object[]> found = new ArrayList<Object[]>();
			for (Map<String, String> venue : state.rows("venues"))
			{
				String where = (field(venue, "address") + " " + field(venue, "city") + " " + field(venue, "state")
						+ " " + field(venue, "area")).toLowerCase();
				if (field(venue, "name").toLowerCase().contains(keyword) && where.contains(location))
					found.add(new Object[] { miles(r.get("Latitude"), r.get("Longitude"), venue), venue });
			}
			Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			JSONArray items = new JSONArray();
			for (Object[] match : found)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> venue = (Map<String, String>) match[1];
				double distance = (Double) match[0];
				items.put(item(venue).put("Distance",
						distance == Double.MAX_VALUE ? "" : String.format(java.util.Locale.US, "%.2f", distance)));
			}
			return new JSONObject().put("response", new JSONObject().put("venues", new JSONObject().put("item", items)));
		});

		// VenueId, Name, Address, City, State, Country, ZipCode, Phone, Email, Area, Category, Latitude,
		// Longitude: the signed-in user corrects a place. A name is needed; empty coordinates keep the old ones.
		backend.on("venue/editVenue.php", r -> {
			Map<String, String> venue = state.find("venues", "id", r.get("VenueId"));
			if (r.user() == null)
				return status("N", "Not signed in");
			if (venue == null)
				return status("N", "No such place");
			if (r.get("Name").trim().isEmpty())
				return status("N", "Please enter the place name");
			venue.put("name", r.get("Name").trim());
			venue.put("address", r.get("Address").trim());
			venue.put("city", r.get("City").trim());
			venue.put("state", r.get("State").trim());
			venue.put("country", r.get("Country").trim());
			venue.put("zip", r.get("ZipCode").trim());
			venue.put("phone", r.get("Phone").trim());
			venue.put("email", r.get("Email").trim());
			venue.put("area", r.get("Area").trim());
			if (!r.get("Category").trim().isEmpty())
				venue.put("category", r.get("Category").trim());
			if (!r.get("Latitude").trim().isEmpty() && !r.get("Longitude").trim().isEmpty())
			{
				venue.put("lat", r.get("Latitude").trim());
				venue.put("lon", r.get("Longitude").trim());
			}
			return status("Y", "Thanks! The place has been updated");
		});

		// PlaceId, BookmarkFlag: Y puts the place on the signed-in user's wishlist, N takes it off.
		backend.on("bookmark/addThisPlaceIntoFavorite.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			if (state.find("venues", "id", r.get("PlaceId")) == null)
				return status("N", "No such place");
			String me = user.get("id");
			boolean there = false;
			for (Map<String, String> wish : new ArrayList<Map<String, String>>(state.where("wishlist", "user", me)))
				if (r.get("PlaceId").equals(wish.get("venue")))
				{
					there = true;
					if ("N".equals(r.get("BookmarkFlag")))
						state.rows("wishlist").remove(wish);
				}
			if ("N".equals(r.get("BookmarkFlag")))
				return status("Y", "Removed from your wishlist");
			if (!there)
				state.add("wishlist", "user", me, "venue", r.get("PlaceId"), "date", State.now());
			return status("Y", "Added to your wishlist");
		});

		// LanvovoId: the places on the user's wishlist, the latest added first (count and end: all of them).
		backend.on("bookmark/getAllFavoritePlaces.php", r -> {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map<String, String> wish : Profiles.newestFirst(state.where("wishlist", "user", r.get("LanvovoId"))))
			{
				Map<String, String> venue = state.find("venues", "id", wish.get("venue"));
				if (venue != null)
					items.add(Profiles.place(venue));
			}
			return Profiles.list("checkins", items, r);
		});
	}

	/** A place as the lists read it. */
	static JSONObject item(Map<String, String> venue) throws Exception
	{
		List<String> parts = new ArrayList<String>();
		for (String key : new String[] { "address", "city", "state" })
			if (!field(venue, key).isEmpty())
				parts.add(field(venue, key));
		return new JSONObject().put("Id", venue.get("id")).put("Name", field(venue, "name"))
				.put("Address", String.join(", ", parts)).put("Category", field(venue, "category"))
				.put("Image", image(venue)).put("Source", "lanvovo")
				.put("Latitude", field(venue, "lat")).put("Longitude", field(venue, "lon"));
	}

	/** The picture of a place: its category's. */
	static String image(Map<String, String> venue)
	{
		String category = field(venue, "category");
		return IMAGES + (category.isEmpty() ? "nearby@2x" : category.replace(' ', '_')) + ".png";
	}

	/** A person as the venue lists read one. */
	static JSONObject person(Map<String, String> user) throws Exception
	{
		return new JSONObject().put("LanvovoId", user.get("id")).put("Name", Users.name(user))
				.put("UserCity", field(user, "city")).put("ProfilePicture", field(user, "photo"));
	}

	/** Miles from a point to a place; MAX_VALUE when either has no coordinates. */
	static double miles(String lat, String lon, Map<String, String> venue)
	{
		try
		{
			double lat1 = Math.toRadians(Double.parseDouble(lat)), lat2 = Math.toRadians(Double.parseDouble(venue.get("lat")));
			double dLat = lat2 - lat1;
			double dLon = Math.toRadians(Double.parseDouble(venue.get("lon")) - Double.parseDouble(lon));
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
			return 3958.75 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		}
		catch (Exception e)
		{
			return Double.MAX_VALUE;
		}
	}

	static String field(Map<String, String> row, String key)
	{
		String value = row == null ? null : row.get(key);
		return value == null ? "" : value;
	}

	static JSONObject status(String success, String message) throws Exception
	{
		return new JSONObject().put("response",
				new JSONObject().put("status", new JSONObject().put("success", success).put("message", message)));
	}

	static JSONObject category(String id, String value, String name) throws Exception
	{
		return new JSONObject().put("category_id", id).put("category", value).put("name", name)
				.put("image_url", IMAGES + name.replace(' ', '_') + ".png");
	}

	static JSONObject content(JSONArray items) throws Exception
	{
		return new JSONObject().put("content", new JSONObject().put("item", items));
	}
}
