package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The endpoints of the screens the home screen and My Courses start: organisations, notifications,
 * the profile picture, videos by category, access codes, archived courses, search, a package's
 * courses, a course's items and a course's page (profile fields: SignupRoutes).
 *
 * Data: "organizations" [org config] (organisations other than "org"); "notifications"
 * [{_id, userId, title, message, createdDate, read}]; "videoCategories" [{_id, title, parentId}];
 * "videos" [{_id, title, categoryId}]; "accessCodes" [{code, courseId, redeemedBy: [userId]}];
 * the home area's "courses" (a package: courseType "package" with "courseIds"; a page: tagline,
 * language, validity, mrp, description), "enrolments" and "archivedCourses" {userId: [courseId]},
 * "forumPosts", "affiliateLinks"; the course area's "bookmarks".
 */
class ScreensRoutes {

    /** Uploaded profile pictures by user id, kept for the server's life. */
    private static final Map<String, StubServer.Reply> PICTURES = new HashMap<>();

    static void register(StubServer s) {
        s.publicGet("organizations", call -> {
            JSONArray organisations = new JSONArray().put(call.data.getJSONObject("org"));
            JSONArray others = call.data.optJSONArray("organizations");
            for (int i = 0; others != null && i < others.length(); i++) {
                organisations.put(others.get(i));
            }
            JSONArray listed = new JSONArray();
            for (int i = 0; i < organisations.length(); i++) {
                JSONObject org = organisations.getJSONObject(i);
                listed.put(new JSONObject().put("_id", org.getString("_id")).put("name", org.getString("name")));
            }
            return StubServer.Reply.json(new JSONObject().put("data", listed));
        });

        // The user's notifications, newest first, with how many are unread.
        s.get("notifications", call -> {
            List<JSONObject> mine = ofUser(call, "notifications");
            int unread = 0;
            for (JSONObject notification : mine) {
                unread += notification.optBoolean("read") ? 0 : 1;
            }
            mine.sort((a, b) -> b.optString("createdDate").compareTo(a.optString("createdDate")));
            return StubServer.Reply.json(new JSONObject().put("data", new JSONArray(mine)).put("unread", unread));
        });

        s.post("notifications/read", call -> {
            for (JSONObject notification : ofUser(call, "notifications")) {
                notification.put("read", true);
            }
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        // A new picture: kept, and the profile's picture version goes up. Answers the profile.
        s.post("profile/picture/upload", call -> {
            if (call.file == null || !call.file.contentType.startsWith("image/")) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "Please choose a picture"));
            }
            PICTURES.put(call.user.getString("userId"), StubServer.Reply.bytes(call.file.contentType, call.file.bytes));
            call.user.put("profilePicVersion", String.valueOf(call.user.optInt("profilePicVersion", 0) + 1));
            return StubServer.Reply.json(CoreRoutes.profile(call.user));
        });

        s.publicGet("profile/{userId}/thumb", call -> {
            StubServer.Reply picture = PICTURES.get(call.param("userId"));
            return picture != null ? picture : StubServer.Reply.json(404, new JSONObject().put("message", "No picture"));
        });

        // One level of the video library: the subcategories of a category ("" = top) and its videos.
        s.get("videos/categories", call -> {
            String parent = call.param("queryData");
            return StubServer.Reply.json(new JSONObject()
                    .put("categories", new JSONArray(where(call.data.optJSONArray("videoCategories"), "parentId", parent)))
                    .put("videos", new JSONArray(where(call.data.optJSONArray("videos"), "categoryId", parent))));
        });

        // An access code adds its course to the user's courses, once per user.
        s.post("accessCode/redeem", call -> {
            JSONArray codes = call.data.optJSONArray("accessCodes");
            String userId = call.user.getString("userId");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                JSONObject code = codes.getJSONObject(i);
                if (code.getString("code").equalsIgnoreCase(call.param("code"))) {
                    JSONArray redeemedBy = userIds(code, "redeemedBy");
                    if (HomeRoutes.contains(redeemedBy, userId)) {
                        return StubServer.Reply.json(400, new JSONObject().put("message", "You have already used this access code"));
                    }
                    redeemedBy.put(userId);
                    JSONArray enrolled = HomeRoutes.userList(call.data, "enrolments", userId);
                    if (!HomeRoutes.contains(enrolled, code.getString("courseId"))) {
                        enrolled.put(code.getString("courseId"));
                    }
                    JSONObject course = course(call.data, code.getString("courseId"));
                    return StubServer.Reply.json(new JSONObject().put("courseId", course.getString("_id"))
                            .put("message", course.getString("title") + " is added to your courses"));
                }
            }
            return StubServer.Reply.json(400, new JSONObject().put("message", "This access code is not valid"));
        });

        s.get("courses/archived", call -> {
            JSONArray archived = new JSONArray();
            JSONArray ids = HomeRoutes.userList(call.data, "archivedCourses", call.user.getString("userId"));
            for (int i = 0; i < ids.length(); i++) {
                JSONObject course = course(call.data, ids.getString(i));
                archived.put(new JSONObject().put("_id", course.getString("_id")).put("title", course.getString("title")));
            }
            return StubServer.Reply.json(new JSONObject().put("data", archived));
        });

        s.post("courses/{courseId}/unarchive", call -> {
            JSONArray ids = HomeRoutes.userList(call.data, "archivedCourses", call.user.getString("userId"));
            for (int i = 0; i < ids.length(); i++) {
                if (ids.getString(i).equals(call.param("courseId"))) {
                    ids.remove(i);
                    return StubServer.Reply.json(new JSONObject().put("response", true));
                }
            }
            return StubServer.Reply.json(404, new JSONObject().put("message", "This course is not archived"));
        });

        // What a tab lists, by text: the store (default), the forum, the user's links or bookmarks.
        s.get("search", call -> {
            String query = call.param("query").toLowerCase(Locale.ROOT);
            String tab = call.param("fromTab");
            Iterable<JSONObject> listed;
            String field;
            if (tab.equals("Public Forum")) {
                listed = all(call.data.optJSONArray("forumPosts"));
                field = "text";
            } else if (tab.equals("Affiliate Links")) {
                listed = ofUser(call, "affiliateLinks");
                field = "title";
            } else if (tab.equals("My Bookmarks")) {
                listed = ofUser(call, "bookmarks");
                field = "notes";
            } else {
                listed = where(call.data.getJSONArray("courses"), "inStore", true);
                field = "title";
            }
            JSONArray found = new JSONArray();
            for (JSONObject item : listed) {
                if (item.optString(field).toLowerCase(Locale.ROOT).contains(query)) {
                    found.put(new JSONObject().put("_id", item.optString("_id")).put("title", item.optString(field)));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("data", found));
        });

        s.get("packages/{packageId}/courses", call -> {
            JSONObject pack = course(call.data, call.param("packageId"));
            if (pack == null || !pack.optString("courseType").equals("package")) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No such package"));
            }
            JSONArray courses = new JSONArray();
            JSONArray ids = pack.getJSONArray("courseIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject course = course(call.data, ids.getString(i));
                courses.put(new JSONObject().put("_id", course.getString("_id")).put("title", course.getString("title")));
            }
            return StubServer.Reply.json(new JSONObject().put("data", courses));
        });

        // A course's contents, for its enrolled users: the course with its items, each marked
        // completed from the user's progress ("courseProgress" {userId: {courseId: {items: {itemId: {completed}}}}}).
        s.get("courses/{courseId}/items", call -> {
            String userId = call.user.getString("userId");
            JSONObject course = course(call.data, call.param("courseId"));
            if (course == null || !HomeRoutes.contains(HomeRoutes.userList(call.data, "enrolments", userId), course.getString("_id"))) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "This course is not in your courses"));
            }
            JSONObject progress = call.data.optJSONObject("courseProgress");
            progress = progress == null ? null : progress.optJSONObject(userId);
            progress = progress == null ? null : progress.optJSONObject(course.getString("_id"));
            JSONObject done = progress == null || progress.optJSONObject("items") == null ? new JSONObject() : progress.getJSONObject("items");
            JSONArray items = new JSONArray();
            for (JSONObject item : all(course.optJSONArray("items"))) {
                JSONObject itemDone = done.optJSONObject(item.getString("_id"));
                items.put(new JSONObject(item.toString()).put("completed", itemDone != null && itemDone.optBoolean("completed")));
            }
            return StubServer.Reply.json(new JSONObject().put("_id", course.getString("_id"))
                    .put("title", course.getString("title")).put("controlledFlow", course.optBoolean("controlledFlow")).put("items", items));
        });

        // A course's page by its web address or the address's last part (webUrlId).
        s.publicGet("courses/page", call -> {
            String[] parts = call.param("webUrl").replaceAll("[?#].*$", "").replaceAll("/+$", "").split("/");
            for (JSONObject course : all(call.data.getJSONArray("courses"))) {
                if (course.optString("webUrlId").equals(parts[parts.length - 1])) {
                    return StubServer.Reply.json(course);
                }
            }
            return StubServer.Reply.json(404, new JSONObject().put("message", "No such course"));
        });
    }

    private static JSONObject course(JSONObject data, String courseId) throws JSONException {
        for (JSONObject course : all(data.getJSONArray("courses"))) {
            if (course.getString("_id").equals(courseId)) {
                return course;
            }
        }
        return null;
    }

    private static JSONArray userIds(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    private static List<JSONObject> all(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.optJSONObject(i));
        }
        return objects;
    }

    private static List<JSONObject> ofUser(StubServer.Call call, String key) throws JSONException {
        return where(call.data.optJSONArray(key), "userId", call.user.getString("userId"));
    }

    private static List<JSONObject> where(JSONArray array, String field, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject object : all(array)) {
            if (value.equals(object.opt(field) == null ? "" : object.opt(field))) {
                found.add(object);
            }
        }
        return found;
    }
}
