package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The home screen's and My Courses' endpoints: the store, the user's library lists (courses,
 * eBooks, assessments) with filters and search, archiving, offline sync, the forum, affiliate
 * links and codes, and the become-affiliate request.
 *
 * Data: "courses" [{_id, title, filter1, inStore, price, currency, items, ...}], "enrolments"
 * {userId: [courseId]}, "archivedCourses" {userId: [courseId]}, "ebooks" and "libraryAssessments"
 * [{_id, title, author, category, users}], "libraryFilters", "forumPosts", "affiliateLinks" and
 * "affiliateCodes" [{userId, ...}].
 */
class HomeRoutes {

    static void register(StubServer s) {
        s.publicGet("store/courses", call -> {
            JSONArray onSale = new JSONArray();
            JSONArray courses = call.data.getJSONArray("courses");
            for (int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                if (course.optBoolean("inStore")) {
                    onSale.put(new JSONObject().put("_id", course.getString("_id")).put("title", course.getString("title"))
                            .put("price", course.optDouble("price")).put("currency", course.optString("currency")));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("data", onSale));
        });

        // The user's courses (less archived ones), eBooks or assessments; filtered, searched, paged.
        s.get("v1/users/circleData/get", call -> {
            String userId = call.user.getString("userId");
            String query = call.param("searchQuery").toLowerCase(Locale.ROOT);
            JSONArray filter1 = null;
            if (!call.param("queryData").isEmpty()) {
                filter1 = new JSONObject(call.param("queryData")).optJSONArray("galridex:resource.galridex:filter1");
            }
            JSONArray found = new JSONArray();
            String type = call.param("type");
            JSONArray all = call.data.getJSONArray(type.equals("books") ? "ebooks"
                    : type.equals("assessments") ? "libraryAssessments" : "courses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                String id = item.getString("_id");
                boolean mine = type.equals("courses")
                        ? contains(userList(call.data, "enrolments", userId), id) && !contains(userList(call.data, "archivedCourses", userId), id)
                        : contains(item.optJSONArray("users"), userId);
                if (mine && item.optString("title").toLowerCase(Locale.ROOT).contains(query)
                        && (filter1 == null || contains(filter1, item.optString("filter1")))
                        && (call.param("category").isEmpty() || call.param("category").equals(item.optString("category")))) {
                    JSONObject listed = new JSONObject(item.toString());
                    listed.remove("items");
                    listed.remove("users");
                    found.put(listed);
                }
            }
            int skip = call.param("skip").isEmpty() ? 0 : Integer.parseInt(call.param("skip"));
            int limit = call.param("limit").isEmpty() ? found.length() : Integer.parseInt(call.param("limit"));
            JSONArray page = new JSONArray();
            for (int i = skip; i < found.length() && i < skip + limit; i++) page.put(found.get(i));
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("data", page).put("total", found.length())));
        });

        s.get("library/filters", call -> StubServer.Reply.json(new JSONObject().put("data", call.data.getJSONArray("libraryFilters"))));

        s.get("organizations/{orgId}/activeUsers/count", call ->
                StubServer.Reply.json(new JSONObject().put("count", call.data.getJSONArray("users").length())));

        s.post("courses/{courseId}/archive", call -> {
            String userId = call.user.getString("userId");
            if (!contains(userList(call.data, "enrolments", userId), call.param("courseId"))) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "Not your course"));
            }
            userList(call.data, "archivedCourses", userId).put(call.param("courseId"));
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        // Time and completions made offline: {"courses": [{courseId, time, items: [{itemId, time, completed}]}]},
        // added to the user's progress where the course routes keep it.
        s.post("courses/offline/sync", call -> {
            JSONArray courses = new JSONObject(call.param("data")).getJSONArray("courses");
            for (int i = 0; i < courses.length(); i++) {
                JSONObject sent = courses.getJSONObject(i);
                JSONObject course = CourseRoutes.progress(call, sent.getString("courseId"));
                course.put("time", course.getInt("time") + sent.optInt("time"));
                for (int j = 0; j < sent.getJSONArray("items").length(); j++) {
                    JSONObject sentItem = sent.getJSONArray("items").getJSONObject(j);
                    JSONObject item = CourseRoutes.itemProgress(course, sentItem.getString("itemId"));
                    item.put("time", item.getInt("time") + sentItem.optInt("time")).put("completed", item.getBoolean("completed") || sentItem.optBoolean("completed"));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.get("courses/{courseId}/report", call -> {
            JSONObject reports = call.data.optJSONObject("courseReports");
            JSONObject mine = reports == null ? null : reports.optJSONObject(call.user.getString("userId"));
            JSONObject report = mine == null ? null : mine.optJSONObject(call.param("courseId"));
            return StubServer.Reply.json(new JSONObject().put("courseId", call.param("courseId"))
                    .put("report", report == null ? new JSONObject() : report));
        });

        s.post("users/becomeAffiliate", call -> {
            call.user.put("affiliateRequested", true);
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.get("forum/posts", call -> {
            JSONArray posts = call.data.getJSONArray("forumPosts");
            JSONArray newestFirst = new JSONArray();
            for (int i = posts.length() - 1; i >= 0; i--) newestFirst.put(posts.get(i));
            return StubServer.Reply.json(new JSONObject().put("data", newestFirst));
        });

        s.post("forum/posts", call -> {
            if (call.param("text").trim().isEmpty()) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "Write something first"));
            }
            JSONArray posts = call.data.getJSONArray("forumPosts");
            JSONObject post = new JSONObject().put("_id", "p" + (posts.length() + 1))
                    .put("author", call.user.optString("fname")).put("text", call.param("text").trim());
            posts.put(post);
            return StubServer.Reply.json(post);
        });

        s.get("affiliate/links", call -> StubServer.Reply.json(new JSONObject().put("data", ofUser(call, "affiliateLinks"))));
        s.get("affiliate/codes", call -> StubServer.Reply.json(new JSONObject().put("data", ofUser(call, "affiliateCodes"))));
    }

    private static JSONArray ofUser(StubServer.Call call, String key) throws JSONException {
        JSONArray all = call.data.getJSONArray(key);
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("userId").equals(call.user.getString("userId"))) mine.put(all.get(i));
        }
        return mine;
    }

    /** The list kept for one user under a top-level key, made when missing. */
    static JSONArray userList(JSONObject data, String key, String userId) throws JSONException {
        JSONObject byUser = data.optJSONObject(key);
        if (byUser == null) {
            byUser = new JSONObject();
            data.put(key, byUser);
        }
        if (!byUser.has(userId)) byUser.put(userId, new JSONArray());
        return byUser.getJSONArray(userId);
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }
}
