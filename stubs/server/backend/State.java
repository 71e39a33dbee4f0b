// Backend stand-in's state: tables of rows (string fields, each row with an "id"), kept in memory and
// seeded from stubs/seed.json with only what no call of the app creates.
//
// Tables and their fields (dates as "yyyy-MM-dd HH:mm:ss", flags "Y"/"N", references by id):
//   users: email, password, first, last, photo (URL), gender, dob, bio, city, fbid, fbtoken, twitter, apid, token, date
//   friends: user, friend, status ("P" asked by user, "Y" friends both ways), date
//   categories, subcategories (seed): category_id, category, name, main / SubCategoryTable, SubCategoryName
//   venues: name, category, address, city, state, country, zip, phone, email, area, lat, lon, user, date
//   checkins: user, venue, date, message, points, photo, video, audio
//   tips: venue, user, text, date            photos: venue, user, checkin, url, date, flags
//   comments: kind ("checkin", "photo", "cling"), target, user, text, photo, date
//   clings: sender, receiver ("" for all friends), venue, text, type, file, photo, video, gift, date, read, favourite, unlocked (see Clings)
//   badges (seed): badge_id, name, image, rule, reason      userbadges: user, badge, venue, date
//   wishlist: user, venue, date               notifications: user, from, kind, about, text, date, read
//   facebook: fbid, friends (fb ids, comma-separated)   twitter: screen_name, password, name, friends, token, secret
//   mails: to, subject, text, date (what the server would send by e-mail)
//   posts: user, network ("facebook", "twitter"), account, text, date (what the server posted for the user)
//   merchants (seed), orders, quota: see Gifts
//   gazetteer (seed): city, state, code, lat, lon (what the geocoder knows)
//   settings: user, name, value (a web page's setting, see Pages)
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class State
{
	private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int next;

	/** Empties every table and loads the seed data again. */
	public synchronized void reset() throws Exception
	{
		tables.clear();
		files.clear();
		next = 1;
		Path seedFile = Paths.get(System.getProperty("stub.seed", "stubs/seed.json"));
		String seed = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
		files.put("nophoto.png", Files.readAllBytes(seedFile.resolveSibling("nophoto.png")));
		JSONObject json = new JSONObject(seed);
		for (Iterator<String> names = json.keys(); names.hasNext();)
		{
			String table = names.next();
			JSONArray rows = json.getJSONArray(table);
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject row = rows.getJSONObject(i);
				Map<String, String> fields = new LinkedHashMap<String, String>();
				for (Iterator<String> keys = row.keys(); keys.hasNext();)
				{
					String key = keys.next();
					fields.put(key, row.getString(key));
				}
				insert(table, fields);
			}
		}
	}

	/** Adds a row from key, value pairs; it gets the next id unless it names one. */
	public synchronized Map<String, String> add(String table, String... keyValues)
	{
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			row.put(keyValues[i], keyValues[i + 1]);
		return insert(table, row);
	}

	private Map<String, String> insert(String table, Map<String, String> row)
	{
		if (!row.containsKey("id"))
			row.put("id", String.valueOf(next++));
		rows(table).add(row);
		return row;
	}

	public synchronized List<Map<String, String>> rows(String table)
	{
		List<Map<String, String>> rows = tables.get(table);
		if (rows == null)
			tables.put(table, rows = new ArrayList<Map<String, String>>());
		return rows;
	}

	public synchronized List<Map<String, String>> where(String table, String key, String value)
	{
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows(table))
			if (value != null && value.equals(row.get(key)))
				found.add(row);
		return found;
	}

	/** The first row whose field equals the value, or null. */
	public synchronized Map<String, String> find(String table, String key, String value)
	{
		List<Map<String, String>> found = where(table, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The picture served for a user who has none, where the app needs a picture (a map marker). */
	public static final String NO_PHOTO = "http://api.example/app/api/files/nophoto.png";

	/** Keeps an uploaded file and returns the URL it is served at. */
	public synchronized String putFile(String extension, byte[] bytes)
	{
		String name = next++ + "." + extension;
		files.put(name, bytes);
		return "http://api.example/app/api/files/" + name;
	}

	public synchronized byte[] file(String name)
	{
		return files.get(name);
	}

	/** A row's field, "" when the row or the field is missing. */
	public static String field(Map<String, String> row, String key)
	{
		String value = row == null ? null : row.get(key);
		return value == null ? "" : value;
	}

	/** The server's clock, in the format the app parses. */
	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
