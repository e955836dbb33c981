package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A course's items as the players use them: an item's file and its download link, time spent,
 * completion, PDF page bookmarks and the item's discussion.
 *
 * Data: the items of "courses" [{_id, items: [{_id, type, title, file, password, allowDownload, ...}]}]
 * (an item's "file" is a file beside the data file); "enrolments" {userId: [courseId]};
 * "courseProgress" {userId: {courseId: {time, items: {itemId: {time, completed}}}}}; "bookmarks"
 * [{_id, userId, courseId, pdfId, pdfPage, notes, createdDate}]; "activities" [{_id, orgId, courseId,
 * courseItemId, userId, userName, text, createdDate}], oldest first.
 */
class CourseRoutes {

    static void register(StubServer s) {
        s.get("courses/{courseId}/items/{itemId}/file", call -> {
            JSONObject item = enrolledItem(call);
            if (item == null || item.optString("file").isEmpty()) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "This item has no file"));
            }
            return StubServer.Reply.bytes("application/pdf", file(item.getString("file")));
        });

        s.get("courses/{courseId}/pdfs/{itemId}/download", call -> {
            JSONObject item = enrolledItem(call);
            if (item == null || !item.optBoolean("allowDownload")) {
                return StubServer.Reply.json(403, new JSONObject().put("message", "This PDF may not be downloaded"));
            }
            String url = s.baseUrl() + "courses/" + call.param("courseId") + "/items/"
                    + call.param("itemId") + "/file?userId=" + call.user.getString("userId") + "&authToken=" + call.user.getString("authToken");
            return StubServer.Reply.json(new JSONObject().put("url", url));
        });

        s.post("courses/{courseId}/time/update", call -> {
            if (!enrolled(call, call.param("courseId"))) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "Not your course"));
            }
            int seconds = Integer.parseInt(call.param("time"));
            JSONObject course = progress(call);
            course.put("time", course.getInt("time") + seconds);
            if (!call.param("itemId").isEmpty()) {
                JSONObject item = itemProgress(course, call.param("itemId"));
                item.put("time", item.getInt("time") + seconds);
            }
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        // Marks the item done, with the seconds spent since the last time update.
        s.post("courses/{courseId}/items/{itemId}/completed", call -> {
            if (enrolledItem(call) == null) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No such item in your courses"));
            }
            int seconds = call.param("time").isEmpty() ? 0 : Integer.parseInt(call.param("time"));
            JSONObject course = progress(call);
            JSONObject item = itemProgress(course, call.param("itemId"));
            course.put("time", course.getInt("time") + seconds);
            item.put("time", item.getInt("time") + seconds).put("completed", true);
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.get("bookmark/pdf/page/getAllByPdfId", call -> {
            JSONArray mine = new JSONArray();
            JSONArray bookmarks = list(call.data, "bookmarks");
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                if (isOwn(call, bookmark) && bookmark.optString("pdfId").equals(call.param("pdfId"))) {
                    mine.put(new JSONObject(bookmark.toString()).put("createdDate", new JSONObject().put("$date", bookmark.getString("createdDate"))));
                }
            }
            return StubServer.Reply.json(mine);
        });

        s.post("bookmark/pdf/page/add", call -> {
            if (enrolledItem(call, call.param("courseId"), call.param("pdfId")) == null) {
                return StubServer.Reply.json(404, new JSONObject().put("response", false).put("message", "No such PDF in your courses"));
            }
            JSONObject bookmark = new JSONObject().put("_id", UUID.randomUUID().toString()).put("userId", call.user.getString("userId"))
                    .put("courseId", call.param("courseId")).put("pdfId", call.param("pdfId"))
                    .put("pdfPage", Integer.parseInt(call.param("pdfPage"))).put("notes", call.param("notes")).put("createdDate", now());
            list(call.data, "bookmarks").put(bookmark);
            return StubServer.Reply.json(new JSONObject().put("response", true).put("id", bookmark.getString("_id")));
        });

        s.post("bookmark/delNote", call -> {
            int index = ownBookmark(call);
            if (index < 0) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No such bookmark"));
            }
            list(call.data, "bookmarks").getJSONObject(index).put("notes", "");
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.post("bookmark/delete", call -> {
            int index = ownBookmark(call);
            if (index < 0) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No such bookmark"));
            }
            list(call.data, "bookmarks").remove(index);
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        // An item's discussion, newest first and paged; "total" counts all its posts.
        s.get("activities/organization/{orgId}", call -> {
            JSONArray found = new JSONArray();
            JSONArray activities = list(call.data, "activities");
            for (int i = activities.length() - 1; i >= 0; i--) {
                JSONObject activity = activities.getJSONObject(i);
                if (activity.optString("orgId").equals(call.param("orgId")) && activity.optString("courseId").equals(call.param("courseId"))
                        && activity.optString("courseItemId").equals(call.param("courseItemId"))) {
                    found.put(activity);
                }
            }
            int skip = call.param("skip").isEmpty() ? 0 : Integer.parseInt(call.param("skip"));
            int limit = call.param("limit").isEmpty() ? found.length() : Integer.parseInt(call.param("limit"));
            JSONArray page = new JSONArray();
            for (int i = skip; i < found.length() && i < skip + limit; i++) page.put(found.get(i));
            return StubServer.Reply.json(new JSONObject().put("total", found.length()).put("activities", page));
        });

        s.post("activities/organization/{orgId}/add", call -> {
            if (call.param("text").trim().isEmpty() || enrolledItem(call, call.param("courseId"), call.param("courseItemId")) == null) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "Write something about an item of your course"));
            }
            JSONObject activity = new JSONObject().put("_id", UUID.randomUUID().toString()).put("orgId", call.param("orgId"))
                    .put("courseId", call.param("courseId")).put("courseItemId", call.param("courseItemId"))
                    .put("userId", call.user.getString("userId")).put("userName", call.user.optString("fname"))
                    .put("text", call.param("text").trim()).put("createdDate", now());
            list(call.data, "activities").put(activity);
            return StubServer.Reply.json(new JSONObject().put("response", true).put("id", activity.getString("_id")));
        });
    }

    private static boolean enrolled(StubServer.Call call, String courseId) throws JSONException {
        JSONObject enrolments = call.data.optJSONObject("enrolments");
        JSONArray courses = enrolments == null ? null : enrolments.optJSONArray(call.user.getString("userId"));
        for (int i = 0; courses != null && i < courses.length(); i++) {
            if (courses.getString(i).equals(courseId)) return true;
        }
        return false;
    }

    static JSONObject enrolledItem(StubServer.Call call) throws JSONException {
        return enrolledItem(call, call.param("courseId"), call.param("itemId"));
    }

    /** The item of one of the user's courses; null when the user is not enrolled or there is none. */
    static JSONObject enrolledItem(StubServer.Call call, String courseId, String itemId) throws JSONException {
        JSONArray courses = enrolled(call, courseId) ? call.data.optJSONArray("courses") : null;
        for (int i = 0; courses != null && i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (!course.getString("_id").equals(courseId)) continue;
            JSONArray items = course.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                if (items.getJSONObject(j).optString("_id").equals(itemId)) return items.getJSONObject(j);
            }
        }
        return null;
    }

    static JSONObject progress(StubServer.Call call) throws JSONException {
        return progress(call, call.param("courseId"));
    }

    static JSONObject progress(StubServer.Call call, String courseId) throws JSONException {
        JSONObject byUser = object(call.data, "courseProgress");
        JSONObject courses = object(byUser, call.user.getString("userId"));
        if (!courses.has(courseId)) {
            courses.put(courseId, new JSONObject().put("time", 0).put("items", new JSONObject()));
        }
        return courses.getJSONObject(courseId);
    }

    static JSONObject itemProgress(JSONObject course, String itemId) throws JSONException {
        JSONObject items = course.getJSONObject("items");
        if (!items.has(itemId)) {
            items.put(itemId, new JSONObject().put("time", 0).put("completed", false));
        }
        return items.getJSONObject(itemId);
    }

    private static boolean isOwn(StubServer.Call call, JSONObject record) throws JSONException {
        return record.optString("userId").equals(call.user.getString("userId"));
    }

    private static int ownBookmark(StubServer.Call call) throws JSONException {
        JSONArray bookmarks = list(call.data, "bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            if (isOwn(call, bookmarks.getJSONObject(i)) && bookmarks.getJSONObject(i).optString("_id").equals(call.param("id"))) return i;
        }
        return -1;
    }

    static JSONObject object(JSONObject parent, String key) throws JSONException {
        if (!parent.has(key)) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    static JSONArray list(JSONObject data, String key) throws JSONException {
        if (!data.has(key)) data.put(key, new JSONArray());
        return data.getJSONArray(key);
    }

    /** A file beside the data file. */
    static byte[] file(String name) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data.json")).toAbsolutePath().getParent().resolve(name));
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
