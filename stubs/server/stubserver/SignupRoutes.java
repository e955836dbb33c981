package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

/** Sign-up: phone codes, new accounts, profile completion, profile file uploads, the caller's location. */
class SignupRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) {
        // Sends a new 6-digit code to the phone; the app compares it with what the user types.
        s.publicPost("signup/mobile/sendotp", call -> {
            String phone = call.param("phone");
            if (!phone.matches("\\+\\d{8,15}")) {
                return StubServer.Reply.json(new JSONObject().put("response", false).put("message", "Enter a valid phone number"));
            }
            String otp = String.format("%06d", RANDOM.nextInt(1000000));
            CourseRoutes.object(call.data, "otps").put(phone, otp);
            return StubServer.Reply.json(new JSONObject().put("response", true).put("otp", otp));
        });

        // A new account from the sign-up form ("user": JSON with "<org>-<email>", password, fname, ...).
        s.publicPost("users", call -> {
            JSONObject user = new JSONObject(call.param("user"));
            JSONArray users = call.data.getJSONArray("users");
            String email = user.optString("email");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                    return StubServer.Reply.text(400, "An account with this email already exists");
                }
            }
            if (email.isEmpty() || user.optString("fname").isEmpty()
                    || ("external".equals(user.optString("type")) && user.optString("password").isEmpty())) {
                return StubServer.Reply.text(400, "Name, email and password are required");
            }
            String number = String.valueOf(2000 + users.length());
            user.put("userId", "u" + number).put("_id", "acc-" + number).put("role", "student").put("emailVerified", false);
            users.put(user);
            return StubServer.Reply.json(new JSONObject().put("userId", user.getString("userId")));
        });

        // Files for profile fields: from the sign-up form (before any sign-in) and from a signed-in user.
        s.publicPost("myprofile/upload/{key}", call -> saveUpload(call, call.param("key")));
        s.post("users/{key}/uploadField", call -> saveUpload(call, call.param("key")));
        s.get("profile/images/{fileName}", call -> {
            JSONObject upload = CourseRoutes.object(call.data, "uploads").optJSONObject(call.param("fileName"));
            if (upload == null) return StubServer.Reply.text(404, "No such file");
            return StubServer.Reply.bytes(upload.getString("contentType"), Base64.getDecoder().decode(upload.getString("data")));
        });

        // The signed-in user completes their profile ("userData": JSON of the fields).
        s.post("users/{userId}/profile", call -> {
            if (!call.param("userId").equals(call.user.getString("userId"))) {
                return StubServer.Reply.text(403, "Not your profile");
            }
            JSONObject fields = new JSONObject(call.param("userData"));
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("role") && !key.equals("userId") && !key.equals("_id")) {
                    call.user.put(key, fields.get(key));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        // A paid checkout: the courses join the buyer's library.
        s.post("orders", call -> {
            JSONArray courseIds = new JSONArray(call.param("courseIds"));
            if (call.param("paymentId").isEmpty() || courseIds.length() == 0) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "No payment or no courses"));
            }
            JSONObject enrolments = CourseRoutes.object(call.data, "enrolments");
            String userId = call.user.getString("userId");
            if (!enrolments.has(userId)) enrolments.put(userId, new JSONArray());
            JSONArray owned = enrolments.getJSONArray(userId);
            for (int i = 0; i < courseIds.length(); i++) {
                boolean has = false;
                for (int j = 0; j < owned.length(); j++) has |= owned.getString(j).equals(courseIds.getString(i));
                if (!has) owned.put(courseIds.getString(i));
            }
            return StubServer.Reply.json(new JSONObject().put("orderId", "order-" + UUID.randomUUID()));
        });

        // Where the caller is, looked up by the caller's IP address ("ipInfo" {address: {...}}).
        s.publicGet("ipinfo", call -> {
            JSONObject info = call.data.getJSONObject("ipInfo").optJSONObject(call.remoteAddress);
            return info == null ? StubServer.Reply.json(404, new JSONObject().put("message", "Unknown address")) : StubServer.Reply.json(info);
        });
    }

    private static StubServer.Reply saveUpload(StubServer.Call call, String key) throws Exception {
        if (call.file == null) return StubServer.Reply.text(400, "No file");
        String name = call.file.fileName;
        String fileName = key + "-" + UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        CourseRoutes.object(call.data, "uploads").put(fileName, new JSONObject().put("contentType", call.file.contentType)
                .put("data", Base64.getEncoder().encodeToString(call.file.bytes)));
        return StubServer.Reply.json(new JSONObject().put("fileName", fileName));
    }
}
