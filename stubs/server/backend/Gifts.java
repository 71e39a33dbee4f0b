// Backend stand-in: gift-card merchants and orders.
//
// merchants (seed; one gift card a row, its id is the SolutionId): GiftangoId, BrandId, MerchantName,
//   CategoryId, CategoryName, StartingPrice ("$10"), IsiStash ("y": a card paid for, on Gift_denomination;
//   otherwise a free gift from the user's quota, on Free_Gift_denomination), Currency, denominations (the
//   amounts, joined with ","), Disclaimer ("" for none), online ("Y": redeemable online too), colour (its logo).
// orders: user (who gives), receiver, merchant (the SolutionId), amount, currency, date. The GiftOrderID is
//   the row's id; the cling the gift is left with carries it (clings.gift).
// quota: user, left: the free gifts a user may still send (FREE_GIFTS before the first is sent).
// A merchant's stores are the places whose name holds the merchant's name: the card is redeemed there.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gifts
{
	static final int FREE_GIFTS = 3;
	static final double NEAR_MILES = 25;
	static final String API = "http://api.example/app/api/v2.5/Giftango/";

	static void register(Backend backend)
	{
		State state = backend.state;

		// The merchants by category, in the seed's order.
		backend.on("Giftango/getAllMerchants.php", r -> {
			JSONArray categories = new JSONArray();
			JSONObject category = null;
			for (Map<String, String> m : state.rows("merchants"))
			{
				if (category == null || !m.get("CategoryId").equals(category.getString("CategoryId")))
					categories.put(category = new JSONObject().put("CategoryName", m.get("CategoryName"))
							.put("CategoryId", m.get("CategoryId")).put("MerchantList", new JSONArray()));
				category.getJSONArray("MerchantList").put(new JSONObject().put("GiftangoId", m.get("GiftangoId"))
						.put("BrandId", m.get("BrandId")).put("MerchantName", m.get("MerchantName"))
						.put("VendorGraphicImageThumbnail", logo(m)).put("StartingPrice", m.get("StartingPrice"))
						.put("SolutionId", m.get("id")).put("IsiStash", m.get("IsiStash")));
			}
			return new JSONObject().put("response",
					new JSONObject().put("merchantdetails", new JSONObject().put("item", categories)));
		});

		// SolutionId: the card's amounts (inventorydetails), currency, disclaimer and sample page.
		backend.on("Giftango/GetVendorDenominations.php", r -> {
			Map<String, String> m = state.find("merchants", "id", r.get("SolutionId"));
			JSONObject answer = new JSONObject().put("DesktopSampleLink", m == null ? "" : page(m) + "&Page=sample");
			if (m == null)
				return new JSONObject().put("response", answer.put("success", "N").put("message", "No such gift card"));
			JSONArray amounts = new JSONArray();
			for (String amount : amounts(m))
				amounts.put(Integer.parseInt(amount));
			answer.put("success", "Y").put("DisclaimerFlag", m.get("Disclaimer").isEmpty() ? "N" : "Y")
					.put("Disclaimer", m.get("Disclaimer")).put("Currency", m.get("Currency")).put("inventorydetails", amounts);
			return new JSONObject().put("response", answer);
		});

		// Whether the signed-in user may send the free gift SolutionId: while the quota lasts.
		backend.on("Giftango/getiStashStatus.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> m = state.find("merchants", "id", r.get("SolutionId"));
			String refusal = user == null ? "Please sign in" : m == null ? "No such gift card"
					: "y".equalsIgnoreCase(m.get("IsiStash")) ? "This gift card is not free" : null;
			JSONObject status = new JSONObject().put("Success", "N").put("ShowFlag", "N");
			if (refusal != null)
				status.put("Message", refusal);
			else
			{
				int left = left(state, user.get("id"));
				status.put("Success", left > 0 ? "Y" : "N").put("ShowFlag", "Y").put("ClingLeft", String.valueOf(left))
						.put("Message", left > 0 ? "You can send " + left + " more free gift" + (left == 1 ? "" : "s")
								: "You have no free gifts left");
			}
			return new JSONObject().put("response", new JSONObject().put("OrderStatus", status));
		});

		// The signed-in user gives the free gift SolutionId (Quantity 1, Price one of its amounts) to the friend
		// ToLanvovoId: an order is recorded and the quota goes down by one.
		backend.on("Giftango/SubmitOrderiStash.php", r -> {
			Map<String, String> user = r.user();
			Map<String, String> m = state.find("merchants", "id", r.get("SolutionId"));
			if (user == null)
				return order("N", "Please sign in");
			if (m == null || "y".equalsIgnoreCase(m.get("IsiStash")))
				return order("N", "This gift card is not free");
			if (!"1".equals(r.get("Quantity")) || !amounts(m).contains(r.get("Price").trim()))
				return order("N", "Please choose one of the card's amounts");
			if (!Profiles.friends(state, user.get("id")).contains(r.get("ToLanvovoId")))
				return order("N", "Please choose one of your friends");
			int left = left(state, user.get("id"));
			if (left <= 0)
				return order("N", "You have no free gifts left");
			Map<String, String> order = state.add("orders", "user", user.get("id"), "receiver", r.get("ToLanvovoId"),
					"merchant", m.get("id"), "amount", r.get("Price").trim(), "currency", m.get("Currency"), "date", State.now());
			quota(state, user.get("id")).put("left", String.valueOf(left - 1));
			JSONObject answer = order("Y", "Your gift is ready");
			answer.getJSONObject("response").put("GiftOrderID", order.get("id")).put("SolutionId", m.get("id"))
					.put("Amount", order.get("amount")).put("VendorGraphicImageThumbnail", logo(m));
			return answer;
		});

		// SolutionId, Latitude, Longitude, Page, Limit: the merchant's stores within NEAR_MILES, nearest first.
		backend.on("orders/getOrderVenueNearBy.php", r -> {
			Map<String, String> m = state.find("merchants", "id", r.get("SolutionId"));
			List<Object[]> found = new ArrayList<Object[]>();
			for (Map<String, String> venue : state.rows("venues"))
			{
				double miles = Venues.miles(r.get("Latitude"), r.get("Longitude"), venue);
				if (m != null && miles <= NEAR_MILES
						&& State.field(venue, "name").toLowerCase().contains(m.get("MerchantName").toLowerCase()))
					found.add(new Object[] { miles, venue });
			}
			Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			int limit = Math.max(1, Profiles.number(r.get("Limit"))), from = (Math.max(1, Profiles.number(r.get("Page"))) - 1) * limit;
			JSONArray items = new JSONArray();
			for (Object[] match : found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size())))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> venue = (Map<String, String>) match[1];
				items.put(new JSONObject().put("Id", venue.get("id")).put("Id_Ref", venue.get("id"))
						.put("Name", State.field(venue, "name")).put("Address", State.field(venue, "address"))
						.put("City", State.field(venue, "city")).put("Phone", State.field(venue, "phone"))
						.put("Category", State.field(venue, "category")).put("Image", Venues.image(venue))
						.put("Source", "lanvovo").put("Latitude", State.field(venue, "lat"))
						.put("Longitude", State.field(venue, "lon"))
						.put("Distance", String.format(Locale.US, "%.2f", (Double) match[0])));
			}
			return new JSONObject().put("response", new JSONObject().put("venues", new JSONObject().put("item", items)));
		});



		// A merchant's logo: a square in its colour.
		backend.on("Giftango/logo.php", r -> {
			Map<String, String> m = state.find("merchants", "id", r.get("SolutionId"));
			if (m == null)
				return null;
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Color colour = Color.decode(m.get("colour"));
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++)
					image.setRGB(x, y, colour.getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		});

		// The merchant's page (SolutionId; Page=sample: a sample card) or an order's certificate (GiftOrderID).
		backend.on("Giftango/giftPage.php", r -> {
			Map<String, String> order = state.find("orders", "id", r.get("GiftOrderID"));
			Map<String, String> m = state.find("merchants", "id", order != null ? order.get("merchant") : r.get("SolutionId"));
			if (m == null)
				return null;
			String body = order != null ? "<p>Gift card worth " + order.get("currency") + order.get("amount")
					+ "</p><p>Certificate " + order.get("id") + "</p>"
					: ("sample".equals(r.get("Page")) ? "<p>Sample gift card</p>" : "")
							+ "<p>Gift cards of " + m.get("Currency") + String.join(", " + m.get("Currency"), amounts(m)) + "</p>";
			return "<html><body><h1>" + m.get("MerchantName") + "</h1>" + body + "</body></html>";
		});
	}

	/** The GiftDetails of a cling's gift order as the viewer sees it (available to its receiver), or null. */
	static JSONObject details(State state, String orderId, String viewer) throws Exception
	{
		Map<String, String> order = state.find("orders", "id", orderId);
		Map<String, String> m = order == null ? null : state.find("merchants", "id", order.get("merchant"));
		if (m == null)
			return null;
		return new JSONObject().put("Amount", order.get("amount")).put("IsOnline", m.get("online"))
				.put("Name", m.get("MerchantName")).put("VendorGraphicImageThumbnail", logo(m))
				.put("Currency", order.get("currency")).put("WebUrl", page(m))
				.put("VirtualCertLandingLink", API + "giftPage.php?GiftOrderID=" + order.get("id"))
				.put("SolutionId", m.get("id")).put("IsGiftAvailable", order.get("receiver").equals(viewer) ? "Y" : "N");
	}

	static List<String> amounts(Map<String, String> merchant)
	{
		return Arrays.asList(merchant.get("denominations").split(","));
	}

	static String logo(Map<String, String> merchant)
	{
		return API + "logo.php?SolutionId=" + merchant.get("id");
	}

	static String page(Map<String, String> merchant)
	{
		return API + "giftPage.php?SolutionId=" + merchant.get("id");
	}

	/** The user's quota row, made with FREE_GIFTS on first use. */
	static Map<String, String> quota(State state, String user)
	{
		Map<String, String> row = state.find("quota", "user", user);
		return row != null ? row : state.add("quota", "user", user, "left", String.valueOf(FREE_GIFTS));
	}

	static int left(State state, String user)
	{
		return Profiles.number(quota(state, user).get("left"));
	}

	static JSONObject order(String success, String message) throws Exception
	{
		return new JSONObject().put("response", new JSONObject().put("success", success).put("message", message));
	}

}
