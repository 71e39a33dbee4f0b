// Backend stand-in: places, their categories, a place's page, search, editing and the wishlist; adding
// a place, the nearby and trending lists, and the geocoder (addresses to coordinates).
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
			details.put("City", State.field(venue, "city")).put("State", State.field(venue, "state"))
					.put("Country", State.field(venue, "country")).put("ZipCode", State.field(venue, "zip"))
					.put("Phone", State.field(venue, "phone")).put("Email", State.field(venue, "email"))
					.put("Area", State.field(venue, "area")).put("Address", State.field(venue, "address"));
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
				String where = (State.field(venue, "address") + " " + State.field(venue, "city") + " " + State.field(venue, "state")
						+ " " + State.field(venue, "area")).toLowerCase();
				if (State.field(venue, "name").toLowerCase().contains(keyword) && where.contains(location))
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

		// LanvovoId: whose wishlist (the signed-in caller's when empty). Newest first, all on one page.
		backend.on("bookmark/getAllFavoritePlaces.php", r -> {
			Map<String, String> caller = r.user();
			if (caller == null)
				return status("N", "Not signed in");
			String whose = r.get("LanvovoId").isEmpty() ? caller.get("id") : r.get("LanvovoId");
			List<Map<String, String>> wishes = state.where("wishlist", "user", whose);
			JSONArray items = new JSONArray();
			for (int i = wishes.size() - 1; i >= 0; i--)
			{
				Map<String, String> venue = state.find("venues", "id", wishes.get(i).get("venue"));
				if (venue != null)
					items.put(new JSONObject().put("PlaceId", venue.get("id")).put("PlaceName", State.field(venue, "name"))
							.put("Source", "lanvovo").put("Address", item(venue).getString("Address"))
							.put("Latitude", State.field(venue, "lat")).put("Longitude", State.field(venue, "lon"))
							.put("City", State.field(venue, "city")).put("Category", State.field(venue, "category"))
							.put("Phone", State.field(venue, "phone")).put("Image", image(venue)));
			}
			JSONObject answer = status("Y", "");
			answer.getJSONObject("response").put("checkins", new JSONObject().put("count", String.valueOf(items.length()))
					.put("end", String.valueOf(items.length())).put("item", items));
			return answer;
		});

		// VeneueId (sic, as the photo grid sends it): the place's photos, oldest first, as on its page.
		backend.on("venue/get_venue_photos.php", r -> {
			Map<String, String> venue = state.find("venues", "id", r.get("VeneueId"));
			if (venue == null)
				return status("N", "No such place");
			JSONArray photos = new JSONArray();
			for (Map<String, String> photo : state.where("photos", "venue", venue.get("id")))
				photos.put(new JSONObject().put("VenueImage", photo.get("url")).put("CreateDate", photo.get("date")));
			JSONObject answer = status("Y", "");
			answer.put("server_current_time", State.now());
			answer.getJSONObject("response").put("venue_photos", new JSONObject().put("photos", photos));
			return answer;
		});

		// ImageName (the file name at the end of the photo's URL): the signed-in user reports the photo as
		// inappropriate. photos.flags keeps the ids of those who reported it, each once.
		backend.on("photoflag/addPhotoFlag.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			Map<String, String> found = null;
			for (Map<String, String> photo : state.rows("photos"))
				if (!r.get("ImageName").isEmpty() && State.field(photo, "url").endsWith("/" + r.get("ImageName")))
					found = photo;
			if (found == null)
				return status("N", "No such photo");
			List<String> flags = new ArrayList<String>();
			for (String id : State.field(found, "flags").split(","))
				if (!id.isEmpty())
					flags.add(id);
			if (!flags.contains(user.get("id")))
				flags.add(user.get("id"));
			found.put("flags", String.join(",", flags));
			return status("Y", "Thanks, the photo has been reported");
		});

		// LanvovoId, Name, Category (the sub-category's name, or the category's), MainCategory, and
		// with an address Address, City, State, ZipCode, Phone; Latitude, Longitude (empty when
		// unknown): the signed-in user adds a place. A name and a category are needed, and a place of
		// the same name within PLACE_MILES of the point is the one already there.
		backend.on("places/addPlace.php", r -> {
			Map<String, String> user = r.user();
			String name = r.get("Name").trim();
			String category = r.get("Category").trim().isEmpty() ? r.get("MainCategory").trim() : r.get("Category").trim();
			if (user == null)
				return placeStatus("N", "Not signed in", null);
			if (name.isEmpty())
				return placeStatus("N", "Please enter the place name", null);
			if (category.isEmpty())
				return placeStatus("N", "Please choose a category", null);
			String lat = r.get("Latitude").trim(), lon = r.get("Longitude").trim();
			for (Map<String, String> venue : state.rows("venues"))
				if (name.equalsIgnoreCase(State.field(venue, "name")) && miles(lat, lon, venue) <= PLACE_MILES)
					return placeStatus("N", State.field(venue, "name") + " is already on Lanvovo", null);
			Map<String, String> venue = state.add("venues", "name", name, "category", category,
					"address", r.get("Address").trim(), "city", r.get("City").trim(), "state", r.get("State").trim(),
					"country", "", "zip", r.get("ZipCode").trim(), "phone", r.get("Phone").trim(), "email", "",
					"area", "", "lat", number(lat), "lon", number(lon), "user", user.get("id"), "date", State.now());
			return placeStatus("Y", "The place has been added", venue);
		});

		// Latitude, Longitude, SubCategory (a category as the explore lists name it), Category (its main
		// category, optional), Page, Limit: the places of the category within NEARBY_MILES, nearest
		// first, Distance in miles.
		backend.on("venue/get_venues_nearby.php", r -> {
			List<Object[]> found = new ArrayList<Object[]>();
			for (Object[] near : nearby(state, r.get("Latitude"), r.get("Longitude")))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> venue = (Map<String, String>) near[1];
				if (inCategory(state, venue, r.get("SubCategory"))
						&& (r.get("Category").isEmpty() || inCategory(state, venue, r.get("Category"))))
					found.add(near);
			}
			return page(found, r);
		});

		// DeviceId, Latitude, Longitude, Page, Limit: every place within NEARBY_MILES, nearest first.
		backend.on("venue/get_all_venues_nearby.php", r -> page(nearby(state, r.get("Latitude"), r.get("Longitude")), r));

		// Latitude, Longitude, Page, Limit: the places within NEARBY_MILES checked in at during the last
		// TRENDING_DAYS days, most check-ins first (nearest first on a tie).
		backend.on("venue/get_trending_venues_nearby.php", r -> {
			String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(System.currentTimeMillis() - TRENDING_DAYS * 24L * 3600 * 1000));
			List<Object[]> found = new ArrayList<Object[]>();
			Map<Object[], Integer> counts = new HashMap<Object[], Integer>();
			for (Object[] near : nearby(state, r.get("Latitude"), r.get("Longitude")))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> venue = (Map<String, String>) near[1];
				int count = 0;
				for (Map<String, String> checkin : state.where("checkins", "venue", venue.get("id")))
					if (checkin.get("date").compareTo(since) >= 0)
						count++;
				if (count > 0)
				{
					found.add(near);
					counts.put(near, count);
				}
			}
			Collections.sort(found, (a, b) -> counts.get(b) - counts.get(a));
			return page(found, r);
		});

		// GET searchCity=<address>,<city>,<state>: where that is, as XML Results of Latitude,
		// Longitude, City, State. A place already known at that address comes first, then the city
		// from the gazetteer (seed); nothing known gives no Result.
		backend.on("Geocode/geocodeByCity.php", r -> {
			String[] parts = r.get("searchCity").split(",");
			String city = parts.length < 2 ? "" : parts[parts.length - 2].trim();
			String region = parts[parts.length - 1].trim();
			String address = parts.length < 3 ? "" : String.join(",", Arrays.copyOf(parts, parts.length - 2)).trim();
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Results>");
			for (Map<String, String> venue : state.rows("venues"))
				if (!address.isEmpty() && address.equalsIgnoreCase(State.field(venue, "address"))
						&& city.equalsIgnoreCase(State.field(venue, "city")) && region.equalsIgnoreCase(State.field(venue, "state"))
						&& !State.field(venue, "lat").isEmpty() && !State.field(venue, "lon").isEmpty())
					result(xml, venue.get("lat"), venue.get("lon"), venue.get("city"), venue.get("state"));
			for (Map<String, String> place : state.rows("gazetteer"))
				if (city.equalsIgnoreCase(place.get("city"))
						&& (region.equalsIgnoreCase(place.get("state")) || region.equalsIgnoreCase(place.get("code"))))
					result(xml, place.get("lat"), place.get("lon"), place.get("city"), place.get("state"));
			return xml.append("</Results>\n").toString();
		});
	}

	/** A place as the lists read it. */
	static JSONObject item(Map<String, String> venue) throws Exception
	{
		List<String> parts = new ArrayList<String>();
		for (String key : new String[] { "address", "city", "state" })
			if (!State.field(venue, key).isEmpty())
				parts.add(State.field(venue, key));
		return new JSONObject().put("Id", venue.get("id")).put("Name", State.field(venue, "name"))
				.put("Address", String.join(", ", parts)).put("Category", State.field(venue, "category"))
				.put("Image", image(venue)).put("Source", "lanvovo")
				.put("Latitude", State.field(venue, "lat")).put("Longitude", State.field(venue, "lon"));
	}

	/** The picture of a place: its category's. */
	static String image(Map<String, String> venue)
	{
		String category = State.field(venue, "category");
		return IMAGES + (category.isEmpty() ? "nearby@2x" : category.replace(' ', '_')) + ".png";
	}

	/** A person as the venue lists read one. */
	static JSONObject person(Map<String, String> user) throws Exception
	{
		return new JSONObject().put("LanvovoId", user.get("id")).put("Name", Users.name(user))
				.put("UserCity", State.field(user, "city")).put("ProfilePicture", State.field(user, "photo"));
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

	/** Places of the same name closer than this (miles) are one place. */
	static final double PLACE_MILES = 0.1;

	/** How far (miles) the nearby lists reach. */
	static final double NEARBY_MILES = 25;

	/** How many days of check-ins make a place trending. */
	static final int TRENDING_DAYS = 7;

	/** The addPlace answer: status with reason, and the place's details when there is one. */
	static JSONObject placeStatus(String success, String reason, Map<String, String> venue) throws Exception
	{
		JSONObject status = new JSONObject().put("success", success).put("reason", reason);
		if (venue != null)
		{
			JSONObject item = item(venue);
			status.put("place_details", new JSONObject().put("Id", item.get("Id")).put("Name", item.get("Name"))
					.put("Category", item.get("Category")).put("ImageUrl", item.get("Image"))
					.put("Address", item.get("Address")).put("Latitude", item.get("Latitude"))
					.put("Longitude", item.get("Longitude")));
		}
		return new JSONObject().put("response", new JSONObject().put("status", status));
	}

	/** The places within NEARBY_MILES of a point as { miles, place }, nearest first. */
	static List<Object[]> nearby(State state, String lat, String lon)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (Map<String, String> venue : state.rows("venues"))
		{
			double distance = miles(lat, lon, venue);
			if (distance <= NEARBY_MILES)
				found.add(new Object[] { distance, venue });
		}
		Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		return found;
	}

	/**
	 * One page (Page from 1, Limit places) of { miles, place } as the venue lists read it; a page with
	 * no places has no "item", which the lists take as the end.
	 */
	static JSONObject page(List<Object[]> found, Backend.Request r) throws Exception
	{
		int limit = Math.max(1, Profiles.number(r.get("Limit").isEmpty() ? "15" : r.get("Limit")));
		int from = (Math.max(1, Profiles.number(r.get("Page").isEmpty() ? "1" : r.get("Page"))) - 1) * limit;
		JSONArray items = new JSONArray();
		for (int i = from; i < found.size() && i < from + limit; i++)
		{
			@SuppressWarnings("unchecked")
			Map<String, String> venue = (Map<String, String>) found.get(i)[1];
			items.put(item(venue).put("Distance", String.format(java.util.Locale.US, "%.2f", (Double) found.get(i)[0])));
		}
		JSONObject venues = new JSONObject();
		if (items.length() > 0)
			venues.put("item", items);
		return new JSONObject().put("response", new JSONObject().put("venues", venues));
	}

	/**
	 * Whether a place is in a category named as the explore lists name it: a category's value
	 * ("Food", with its sub-categories), a sub-category's table ("Food__Pizza"), or a name.
	 */
	static boolean inCategory(State state, Map<String, String> venue, String value)
	{
		String name = State.field(venue, "category");
		Map<String, String> main = state.find("categories", "category", value);
		if (main != null)
		{
			if (name.equalsIgnoreCase(main.get("name")) || name.equalsIgnoreCase(main.get("category")))
				return true;
			for (Map<String, String> sub : state.where("subcategories", "category_id", main.get("category_id")))
				if (name.equalsIgnoreCase(sub.get("SubCategoryName")))
					return true;
			return false;
		}
		Map<String, String> sub = state.find("subcategories", "SubCategoryTable", value);
		return name.equalsIgnoreCase(sub != null ? sub.get("SubCategoryName") : value);
	}

	/** A coordinate as given, or "" when it is not a number. */
	static String number(String value)
	{
		try
		{
			Double.parseDouble(value);
			return value;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static void result(StringBuilder xml, String lat, String lon, String city, String state)
	{
		xml.append("<Result><Latitude>").append(lat).append("</Latitude><Longitude>").append(lon)
				.append("</Longitude><City>").append(escape(city)).append("</City><State>").append(escape(state))
				.append("</State></Result>");
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
