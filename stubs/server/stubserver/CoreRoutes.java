package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The organisation's config, sign-in, the user's profile and course reports. */
class CoreRoutes {

    static void register(StubServer s) {
        // The org config, read before anyone signs in.
        s.publicGet("organizations/{orgId}/config", call -> {
            JSONObject org = call.data.getJSONObject("org");
            JSONArray others = call.data.optJSONArray("organizations");
            for (int i = 0; others != null && i < others.length(); i++) {
                if (others.getJSONObject(i).getString("_id").equals(call.param("orgId"))) org = others.getJSONObject(i);
            }
            if (!org.getString("_id").equals(call.param("orgId"))) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No such organisation"));
            }
            return StubServer.Reply.json(org);
        });

        // Sign-in with "<org prefix>-<email>" and password; issues a new token.
        s.publicPost("login", call -> {
            JSONArray users = call.data.getJSONArray("users");
            String prefix = call.data.getJSONObject("org").getString("_id") + "-";
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("email").equalsIgnoreCase(call.param("email"))
                        && user.getString("password").equals(call.param("password"))) {
                    return StubServer.Reply.json(new JSONObject()
                            .put("authToken", StubServer.issueToken(user))
                            .put("userId", user.getString("userId"))
                            .put("_id", user.getString("_id"))
                            .put("userEmail", user.getString("email").substring(prefix.length()))
                            .put("phone", user.optString("phone"))
                            .put("downloadedCourses", user.optJSONArray("downloadedCourses") == null
                                    ? new JSONArray() : user.getJSONArray("downloadedCourses")));
                }
            }
            return StubServer.Reply.json(401, new JSONObject().put("message", "Wrong email or password"));
        });

        // The signed-in user's profile: every field but the password and token.
        s.get("user/getById", call -> StubServer.Reply.json(profile(call.user)));

        // A course's progress report, kept per user and course.
        s.post("courses/{courseId}/report/sync", call -> {
            JSONObject reports = call.data.optJSONObject("courseReports");
            if (reports == null) {
                reports = new JSONObject();
                call.data.put("courseReports", reports);
            }
            JSONObject userReports = reports.optJSONObject(call.user.getString("userId"));
            if (userReports == null) {
                userReports = new JSONObject();
                reports.put(call.user.getString("userId"), userReports);
            }
            userReports.put(call.param("courseId"), new JSONObject(call.param("report")));
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });
    }

    /** A user's record as the app may see it: without the password and token. */
    static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        profile.remove("authToken");
        return profile;
    }
}
