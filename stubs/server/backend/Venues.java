// Backend stand-in: places and their categories.
package backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Venues
{
	static final String IMAGES = "http://api.example/app/api/graphics/category_images/";

	static void register(Backend backend)
	{
		State state = backend.state;

		// More=Y lists every category; otherwise the main ones and a "more" row.
		backend.on("venue/get_categories_list.php", r -> {
			JSONArray items = new JSONArray();
			boolean more = "Y".equals(r.get("More"));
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
