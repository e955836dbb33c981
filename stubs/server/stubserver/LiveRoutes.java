package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Hosted videos and live classes of a course: video completion, a live class's status (seconds
 * till live, its room, ended, its recording), the recording's status, stream and download, the
 * class's cover and room page, and a video's live chat.
 *
 * Data: items of "courses" [{_id, items: [...]}] (the user must be enrolled, "enrolments"):
 * a hosted video {_id, type "ytvideo", title, videoId, isLive, liveChat, chatToken, allowWaterMark};
 * a live class {_id, type "liveclass", title, startDate (UTC), isLive, streamEnded, preClassMessage,
 * postClassMessage, allowDownload, cover, recording: {_id, status "ready"|"processing"|"failed",
 * description, file}} (files beside the data file). "liveChats" {itemId: {blockedUsers: [userId],
 * messages: [{_id, userId, name, text, createdDate}]}}; completion goes to "courseProgress" as the
 * course routes keep it.
 */
class LiveRoutes {
    private static final String RECORDING = "courses/{courseId}/liveclasses/{itemId}/videos/{recordingId}/";

    static void register(StubServer s) {
        s.post("courses/{courseId}/videos/{itemId}/completed", call -> {
            if (CourseRoutes.enrolledItem(call) == null) return notFound("No such video in your courses");
            CourseRoutes.itemProgress(CourseRoutes.progress(call), call.param("itemId")).put("completed", true);
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.get("v1/courses/{courseId}/liveclasses/{itemId}/get", call -> {
            JSONObject live = CourseRoutes.enrolledItem(call);
            if (live == null || !"liveclass".equals(live.optString("type"))) return notFound("No such live class in your courses");
            long secondsTillLive = Math.max(0, (parseDate(live.getString("startDate")) - System.currentTimeMillis()) / 1000);
            boolean isLive = live.optBoolean("isLive") && !live.optBoolean("streamEnded");
            JSONObject resource = new JSONObject().put("galridex:startDate", live.getString("startDate"))
                    .put("galridex:preClassMessage", live.optString("preClassMessage"))
                    .put("galridex:postClassMessage", live.optString("postClassMessage"))
                    .put("galridex:isLive", isLive).put("galridex:streamEnded", live.optBoolean("streamEnded"))
                    .put("galridex:allowDownload", live.optBoolean("allowDownload"));
            if (!isLive && !live.optBoolean("streamEnded") && secondsTillLive == 0) {
                resource.put("error", "Waiting for the teacher to start the class");
            }
            JSONObject recording = live.optJSONObject("recording");
            if (recording != null) {
                resource.put("galridex:recordingId", recording.getString("_id"))
                        .put("galridex:recordingInProgress", "processing".equals(recording.optString("status")));
            }
            return StubServer.Reply.json(new JSONObject().put("secondsTillLive", secondsTillLive)
                    .put("url", s.baseUrl() + "liveclasses/" + live.getString("_id") + "/room").put("galridex:resource", resource));
        });

        s.get(RECORDING + "get", call -> {
            JSONObject recording = recording(call);
            if (recording == null) return notFound("This class has no recording");
            return StubServer.Reply.json(new JSONObject().put("galridex:resource", new JSONObject()
                    .put("galridex:underProcess", "processing".equals(recording.optString("status")))
                    .put("galridex:completed", !"failed".equals(recording.optString("status")))
                    .put("galridex:description", recording.optString("description"))));
        });

        // The recording as a one-part stream; the part's address carries the caller's session.
        s.get(RECORDING + "index.m3u8", call -> {
            JSONObject recording = recording(call);
            if (recording == null || !"ready".equals(recording.optString("status"))) return notFound("This recording cannot be played yet");
            String session = "authToken=" + call.param("authToken") + "&userId=" + call.param("userId") + "&orgId=" + call.param("orgId") + "&mobile=mobile";
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nrecording.mp4?" + session + "\n#EXT-X-ENDLIST\n";
            return StubServer.Reply.bytes("application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        });

        s.get(RECORDING + "recording.mp4", call -> {
            JSONObject recording = recording(call);
            if (recording == null || !"ready".equals(recording.optString("status"))) return notFound("This recording cannot be played yet");
            return StubServer.Reply.bytes("video/mp4", CourseRoutes.file(recording.getString("file")));
        });

        // A live class's recording, for a device to keep (when the class allows it).
        s.get("courses/{courseId}/videos/{itemId}/download/v1", call -> {
            JSONObject live = CourseRoutes.enrolledItem(call);
            JSONObject recording = live == null ? null : live.optJSONObject("recording");
            if (recording == null || !"ready".equals(recording.optString("status"))) return notFound("This class has no recording to download");
            if (!live.optBoolean("allowDownload") || call.param("deviceId").isEmpty()) {
                return StubServer.Reply.json(403, new JSONObject().put("message", "This recording may not be downloaded"));
            }
            return StubServer.Reply.bytes("video/mp4", CourseRoutes.file(recording.getString("file")));
        });

        s.publicGet("videos/{itemId}/cover", call -> {
            JSONObject live = anyItem(call.data, call.param("itemId"));
            if (live == null || live.optString("cover").isEmpty()) return notFound("No cover");
            return StubServer.Reply.bytes("image/png", CourseRoutes.file(live.getString("cover")));
        });

        // The class's room, as the meeting service shows it in a browser.
        s.publicGet("liveclasses/{itemId}/room", call -> {
            JSONObject live = anyItem(call.data, call.param("itemId"));
            if (live == null) return notFound("No such class");
            String page = "<!DOCTYPE html><html><body><h1>" + live.optString("title") + "</h1><p>"
                    + (live.optBoolean("isLive") ? "The class is live." : "The class is not live.") + "</p></body></html>";
            return StubServer.Reply.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });

        s.get("chat/{itemId}/messages", call -> {
            JSONObject video = chatItem(call);
            if (video == null) return StubServer.Reply.json(403, new JSONObject().put("message", "Not your chat"));
            JSONObject chat = chat(call);
            return StubServer.Reply.json(new JSONObject().put("liveChat", video.optBoolean("liveChat"))
                    .put("blocked", isBlocked(call, chat)).put("messages", chat.getJSONArray("messages")));
        });

        s.post("chat/{itemId}/messages", call -> {
            JSONObject video = chatItem(call);
            JSONObject chat = video == null ? null : chat(call);
            if (chat == null || !video.optBoolean("liveChat") || isBlocked(call, chat) || call.param("text").trim().isEmpty()) {
                return StubServer.Reply.json(403, new JSONObject().put("message", "You cannot write in this chat"));
            }
            JSONObject message = new JSONObject().put("_id", UUID.randomUUID().toString()).put("userId", call.user.getString("userId"))
                    .put("name", call.param("name").isEmpty() ? call.user.optString("fname") : call.param("name"))
                    .put("text", call.param("text").trim()).put("createdDate", CourseRoutes.now());
            chat.getJSONArray("messages").put(message);
            return StubServer.Reply.json(new JSONObject().put("response", true).put("message", message));
        });
    }

    private static StubServer.Reply notFound(String message) throws JSONException {
        return StubServer.Reply.json(404, new JSONObject().put("message", message));
    }

    private static JSONObject anyItem(JSONObject data, String itemId) throws JSONException {
        JSONArray courses = data.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            JSONObject item = find(courses.getJSONObject(i).optJSONArray("items"), itemId);
            if (item != null) return item;
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optString("_id").equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject recording(StubServer.Call call) throws JSONException {
        JSONObject live = CourseRoutes.enrolledItem(call);
        JSONObject recording = live == null ? null : live.optJSONObject("recording");
        return recording != null && recording.getString("_id").equals(call.param("recordingId")) ? recording : null;
    }

    /** The video of the chat, when the user may see it and the chat token is the video's. */
    private static JSONObject chatItem(StubServer.Call call) throws JSONException {
        JSONArray courses = call.data.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            JSONObject video = find(courses.getJSONObject(i).optJSONArray("items"), call.param("itemId"));
            if (video != null) {
                boolean mine = CourseRoutes.enrolledItem(call, courses.getJSONObject(i).getString("_id"), video.getString("_id")) != null;
                return mine && video.optString("chatToken").equals(call.param("chatToken")) ? video : null;
            }
        }
        return null;
    }

    private static JSONObject chat(StubServer.Call call) throws JSONException {
        JSONObject chat = CourseRoutes.object(CourseRoutes.object(call.data, "liveChats"), call.param("itemId"));
        if (!chat.has("messages")) chat.put("messages", new JSONArray());
        return chat;
    }

    private static boolean isBlocked(StubServer.Call call, JSONObject chat) throws JSONException {
        JSONArray blocked = chat.optJSONArray("blockedUsers");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if (blocked.getString(i).equals(call.user.getString("userId"))) return true;
        }
        return false;
    }

    private static long parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }
}
