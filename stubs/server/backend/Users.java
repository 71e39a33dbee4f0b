// Backend stand-in: accounts, sessions and profiles.
//
// An account is found by its e-mail, which the app sends as LanvovoUserId (login, forgot password,
// change password, logout). A session is the user's token, made fresh by login and sign-up and sent
// back by the app as Ut with the user's id as CId.
package backend;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Users
{
	static void register(Backend backend)
	{
		State state = backend.state;

		// LanvovoUserId = e-mail, Password, AApId (push id, kept when given). The feeds repeat this call
		// while signed in to keep the push id: a caller already signed in as that user keeps its token.
		backend.on("users/login.php", r -> {
			Map<String, String> user = byEmail(state, r.get("LanvovoUserId"));
			if (user == null || !user.get("password").equals(r.get("Password")))
				return status("N", "Invalid e-mail or password");
			if (r.get("AApId").length() > 0)
				user.put("apid", r.get("AApId"));
			if (r.user() != user)
				user.put("token", newToken());
			return signedIn(user);
		});

		// FirstName, LastName, Email, Password, Gender, DOB, FbId and SNAccessToken (a Facebook account to
		// link), AApId.
		backend.on("users/signup.php", r -> {
			String email = r.get("Email").trim();
			if (r.get("FirstName").trim().isEmpty() || r.get("LastName").trim().isEmpty() || email.isEmpty()
					|| r.get("Password").isEmpty())
				return status("N", "Please fill in every field");
			if (byEmail(state, email) != null)
				return status("N", "Email id already exists");
			Map<String, String> user = state.add("users", "email", email, "password", r.get("Password"),
					"first", r.get("FirstName").trim(), "last", r.get("LastName").trim(), "photo", "",
					"gender", r.get("Gender"), "dob", r.get("DOB"), "bio", "", "city", "", "fbid", r.get("FbId"),
					"fbtoken", r.get("SNAccessToken"), "apid", r.get("AApId"), "token", newToken(), "date", State.now());
			return signedIn(user);
		});

		// FbId, SNAccessToken (of the Facebook sign-in), AApId: signs in the account that Facebook id is
		// linked to (NewAccount, given a Facebook profile). There is no Facebook here to check the token with.
		backend.on("users/fblogin.php", r -> {
			Map<String, String> user = r.get("FbId").isEmpty() || r.get("SNAccessToken").isEmpty() ? null
					: state.find("users", "fbid", r.get("FbId"));
			if (user == null)
				return status("N", "No account for this Facebook id");
			user.put("fbtoken", r.get("SNAccessToken"));
			if (r.get("AApId").length() > 0)
				user.put("apid", r.get("AApId"));
			user.put("token", newToken());
			return signedIn(user);
		});

		// LanvovoUserId = e-mail. The password is "sent" by keeping the mail in the mails table.
		backend.on("users/forgotpassword.php", r -> {
			Map<String, String> user = byEmail(state, r.get("LanvovoUserId"));
			if (user == null)
				return status("N", "Email id does not exist");
			state.add("mails", "to", user.get("email"), "subject", "Your password",
					"text", "Your password is " + user.get("password"), "date", State.now());
			return status("Y", "Password sent");
		});

		// The signed-in caller (CId, Ut) ends the session (its token is replaced by one nobody holds);
		// the push id it sends (AApId) stops getting pushes.
		backend.on("users/logout.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			user.put("token", newToken());
			if (r.get("AApId").equals(user.get("apid")))
				user.put("apid", "");
			return status("Y", "Signed out");
		});

		// LanvovoUserId = e-mail, OldPassword, NewPassword; a refusal gives status.reason.
		backend.on("users/changepassword.php", r -> {
			Map<String, String> user = byEmail(state, r.get("LanvovoUserId"));
			if (user == null || !user.get("password").equals(r.get("OldPassword")))
				return status("N", "Old password is wrong");
			user.put("password", r.get("NewPassword"));
			return status("Y", "Password changed");
		});

		// LanvovoId, AApId: the signed-in user's push id.
		backend.on("users/updateAPIDs.php", r -> {
			Map<String, String> user = r.user();
			if (user == null || !user.get("id").equals(r.get("LanvovoId")))
				return status("N", "Not signed in");
			user.put("apid", r.get("AApId"));
			return status("Y", "Updated");
		});

		// The signed-in user's own profile, for EditProfile.
		backend.on("users/getMyProfile.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			JSONObject answer = status("Y", "");
			answer.getJSONObject("response").put("user", user(user));
			return answer;
		});

		// FirstName, LastName, Gender, Bio, ProfilePicture (a URL from uploadProfilePhoto.php).
		backend.on("users/editProfile.php", r -> {
			Map<String, String> user = r.user();
			if (user == null)
				return status("N", "Not signed in");
			if (r.get("FirstName").trim().isEmpty() || r.get("LastName").trim().isEmpty())
				return status("N", "Please enter your name");
			user.put("first", r.get("FirstName").trim());
			user.put("last", r.get("LastName").trim());
			user.put("gender", r.get("Gender"));
			user.put("bio", r.get("Bio"));
			user.put("photo", r.get("ProfilePicture"));
			JSONObject answer = status("Y", "Profile saved");
			answer.getJSONObject("response").put("user", user(user));
			return answer;
		});

		// The picture's bytes are the body; Ext (the file extension), CId and Ut are query fields.
		// The file is kept and its URL returned; editProfile.php makes it the profile picture.
		backend.on("users/uploadProfilePhoto.php", r -> {
			if (r.user() == null)
				return status("N", "Not signed in");
			if (r.body.length == 0)
				return status("N", "No picture");
			String ext = r.get("Ext").matches("[A-Za-z0-9]+") ? r.get("Ext").toLowerCase() : "jpg";
			JSONObject answer = status("Y", "Uploaded");
			answer.getJSONObject("response").put("photo", state.putFile(ext, r.body));
			return answer;
		});

		// LanvovoId (the signed-in caller): the Facebook account linked to it, answered under "response"
		// itself: success, SNId (the fb id) and SNAccessToken; "N" with empty ones when none is linked.
		backend.on("users/FbAccountCheck_android.php", r -> {
			Map<String, String> user = r.user();
			boolean linked = user != null && user.get("id").equals(r.get("LanvovoId")) && State.field(user, "fbid").length() > 0;
			return new JSONObject().put("response", new JSONObject().put("success", linked ? "Y" : "N")
					.put("SNId", linked ? user.get("fbid") : "").put("SNAccessToken", linked ? State.field(user, "fbtoken") : ""));
		});

		// LanvovoId (the signed-in caller), SNId, SNAccessToken: links the Facebook account the app signed
		// in with to the user (DisplayBadgeDetails, after a Facebook login).
		backend.on("users/FbAccountCheck.php", r -> {
			Map<String, String> user = r.user();
			if (user == null || !user.get("id").equals(r.get("LanvovoId")) || r.get("SNId").isEmpty())
				return status("N", "Not signed in");
			user.put("fbid", r.get("SNId"));
			user.put("fbtoken", r.get("SNAccessToken"));
			return status("Y", "Facebook account linked");
		});
	}

	/** The name shown for a user: first and last name. */
	static String name(Map<String, String> user)
	{
		return (user.get("first") + " " + user.get("last")).trim();
	}

	static Map<String, String> byEmail(State state, String email)
	{
		for (Map<String, String> user : state.rows("users"))
			if (email.trim().equalsIgnoreCase(user.get("email")))
				return user;
		return null;
	}

	/** A user as the account screens read it. */
	static JSONObject user(Map<String, String> user) throws Exception
	{
		return new JSONObject().put("LanvovoId", user.get("id")).put("UserName", name(user))
				.put("FirstName", State.field(user, "first")).put("LastName", State.field(user, "last"))
				.put("Email", State.field(user, "email")).put("ProfilePicture", State.field(user, "photo"))
				.put("Gender", State.field(user, "gender")).put("DOB", State.field(user, "dob")).put("Bio", State.field(user, "bio"));
	}

	static JSONObject status(String success, String message) throws Exception
	{
		return new JSONObject().put("response", new JSONObject().put("status",
				new JSONObject().put("success", success).put("message", message).put("reason", message)));
	}

	/** The answer to a login or sign-up: the status, the user and the session's token (AccessToken). */
	static JSONObject signedIn(Map<String, String> user) throws Exception
	{
		JSONObject answer = status("Y", "Signed in");
		answer.getJSONObject("response").put("user", user(user).put("AccessToken", user.get("token")));
		return answer;
	}

	static String newToken()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
