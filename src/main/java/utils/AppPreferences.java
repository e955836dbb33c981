/*
 * Wraps the private "session" SharedPreferences file as a process-wide singleton and keeps two
 * parsed JSON copies in memory: the org config and the user profile. Both copies are re-read by
 * loadSession whenever setString writes their keys and after clearUserData, so config and profile
 * reads never parse on each call. Plain values go straight to SharedPreferences with apply(),
 * which makes them readable at once while the disk write happens later. Offline progress, pending
 * reports and archived courses are stored as JSON texts that are read, changed and written back
 * whole. Storage paths combine the user's chosen folder with ApplicationLevel's licence type.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The session and the settings, kept in SharedPreferences: who is signed in (ids, tokens,
 * profile), the organisation's config (features, settings, labels, config values), and what
 * the app keeps between runs (time and completions made offline, pending reports, archived
 * courses, storage folders).
 *
 * Org config shape: {"domain", "features": {name: bool}, "settings": {name: value or group},
 * "labels": {key: text}, "userProfileFields": [...], other config values at the top level}.
 */
public class AppPreferences {
    /**
     * The two keys whose writes through setString also refresh the in-memory copies.
     */
    private static final String ORG_CONFIG = "organisation_json";
    private static final String USER_PROFILE = "user_profile";
    private static final String OFFLINE_DATA = "offline_data";
    private static final String PENDING_REPORTS = "pending_reports";
    /**
     * Removed by both resetSession and clearUserData.
     */
    private static final String[] SESSION_KEYS = {"authToken", "userId", "recordId", "loginToken",
            "microserviceAuthToken", "communityToken"};
    /**
     * Removed only by clearUserData; the org config, storage folders and archived courses survive
     * it.
     */
    private static final String[] USER_KEYS = {"email", "password", "phone", "fname", USER_PROFILE,
            "loginGroup", "downloadedBooks", "downloadedCourses", PENDING_REPORTS, OFFLINE_DATA,
            "notificationCount", "lastSyncTime", "assessmentStarted", "affiliateRequested"};

    /**
     * Replaced when a different application context is passed, because getInstance compares by
     * reference.
     */
    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject orgConfig;
    private JSONObject profile;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        loadSession();
    }

    public static synchronized AppPreferences getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AppPreferences(application);
        }
        return instance;
    }

    /** Reads the org config and the user's profile again from storage. */
    public synchronized void loadSession() {
        // A missing or corrupt value becomes an empty object, so readers never see null.
        orgConfig = parse(prefs.getString(ORG_CONFIG, ""));
        profile = parse(prefs.getString(USER_PROFILE, ""));
    }

    private static JSONObject parse(String json) {
        try {
            // Both empty text and invalid JSON become {}.
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // ---- stored values ----

    private String stored(String key) {
        return prefs.getString(key, "");
    }

    /** A value of the user's profile when it has one, else the stored value; never null. */
    public String getString(String key) {
        // Only the profile read is locked; the SharedPreferences fallback needs no lock. A key
        // present with JSON null falls through, so a profile holding {"fname": null} returns the
        // stored fname.
        synchronized (this) {
            if (profile.has(key) && !profile.isNull(key)) {
                return profile.optString(key);
            }
        }
        return stored(key);
    }

    public void setString(String key, String value) {
        // apply() makes the value readable in this process at once, so the loadSession call below
        // already sees it.
        prefs.edit().putString(key, value).apply();
        // Only these two keys back the cached objects; other writes need no reload.
        if (key.equals(ORG_CONFIG) || key.equals(USER_PROFILE)) {
            loadSession();
        }
    }

    public int getSavedInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void setSavedInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // ---- organisation config ----

    public synchronized JSONObject getOrgConfig() {
        return orgConfig;
    }

    private JSONObject section(String name) {
        // A missing or non-object section reads as {}, so every lookup below falls back to its
        // default.
        JSONObject section = getOrgConfig().optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** A feature is on only when the config's "features" says true. */
    public boolean isFeatureEnabled(String feature) {
        // optBoolean also accepts the strings "true" and "false"; any other value counts as off.
        return section("features").optBoolean(feature, false);
    }

    /** A value of the config's "settings"; "" when absent. */
    public String getSetting(String key) {
        return section("settings").optString(key, "");
    }

    /** A value inside a group of settings, such as ("footerOptions", "fbPage"); "" when absent. */
    public String getSetting(String group, String key) {
        JSONObject settings = section("settings").optJSONObject(group);
        // A group that is missing or is not an object gives "", the same as a missing key.
        return settings == null ? "" : settings.optString(key, "");
    }

    /** A boolean setting; the default applies only when the setting is absent. */
    public boolean isSettingEnabled(String key, boolean defaultValue) {
        return section("settings").optBoolean(key, defaultValue);
    }

    /** Whether a social page of the footer options has no address. */
    public boolean isBlank(String page) {
        // A value made only of spaces counts as blank, as does a missing group or key.
        return getSetting("footerOptions", page).trim().isEmpty();
    }

    /** A top-level value of the config; "" when absent. */
    public String getConfigValue(String key) {
        return getOrgConfig().optString(key, "");
    }

    public int getInt(String key, int defaultValue) {
        // optInt also converts numbers written as strings; otherwise the default is returned.
        return getOrgConfig().optInt(key, defaultValue);
    }

    public String getOrgUrl() {
        return getConfigValue("domain");
    }

    public void setOrganisationId(String orgId) {
        setString("organisation_id", orgId);
    }

    public void setOrgName(String name) {
        setString("orgName", name);
    }

    /** Users of one organisation sign in as "<prefix>-<email>". */
    public String getEmailPrefix() {
        // Taken from ApplicationLevel's org id, not from the config read here.
        return ApplicationLevel.getInstance().getOrgId();
    }

    public String getVisibleCourseIds() {
        return getConfigValue("visibleCourseIds");
    }

    public boolean isReferralEnabled() {
        return isFeatureEnabled("referral");
    }

    public boolean isStrictPasswordEnabled() {
        return isFeatureEnabled("strictPassword");
    }

    public boolean isRankEnabled() {
        // On unless settings.showRank is false.
        return isSettingEnabled("showRank", true);
    }

    public boolean isCoursesOnly() {
        return isFeatureEnabled("coursesOnly");
    }

    public boolean hasStoreAccess() {
        return isFeatureEnabled("store");
    }

    /** The store is the organisation's home tab. */
    public boolean hasStoreByDefault() {
        return isSettingEnabled("storeHome", false);
    }

    public boolean hasDefaultTab() {
        return !getSetting("defaultTab").isEmpty();
    }

    public double getCommissionPercent() {
        JSONObject affiliate = section("settings").optJSONObject("affiliateSettings");
        // 0 when there are no affiliate settings or no commission value.
        return affiliate == null ? 0 : affiliate.optDouble("commissionPercent", 0);
    }

    /** A student may ask to become an affiliate where the organisation allows it, once. */
    public boolean canBecomeAffiliate() {
        JSONObject affiliate = section("settings").optJSONObject("affiliateSettings");
        boolean allowed = affiliate != null && affiliate.optBoolean("allowLearnerAsAffiliate", false);
        // Example: in an org that allows it, a user who is not yet an affiliate and has sent no
        // request gets true; after markAffiliateRequested, false. A profile with isAffiliate true
        // keeps it true.
        return allowed && (isFlagSet("isAffiliate") || !prefs.getBoolean("affiliateRequested", false));
    }

    public void markAffiliateRequested() {
        prefs.edit().putBoolean("affiliateRequested", true).apply();
    }

    public String getWatermarkText() {
        return getSetting("watermarkText");
    }

    // ---- the signed-in user ----

    public boolean isLoggedIn() {
        // Signed in means a userId is stored; resetSession removes it.
        return !stored("userId").isEmpty();
    }

    /** A true/false field of the user's profile, such as "isAffiliate" or "phoneVerified". */
    public synchronized boolean isFlagSet(String flag) {
        // Reads the cached profile, so a change shows only after the profile is saved through
        // setString.
        return profile.optBoolean(flag, false);
    }

    /** What the login saves: the fourth value is the user's name, kept only when given. */
    public void saveUserDetails(String email, String password, String phone, String fname,
                                String userId, String authToken) {
        // All values go in one edit, so no reader sees a new userId alongside an old token.
        SharedPreferences.Editor editor = prefs.edit().putString("email", email)
                .putString("password", password).putString("phone", phone)
                .putString("userId", userId).putString("authToken", authToken);
        // fname must not be null; an empty name keeps the one already stored.
        if (!fname.isEmpty()) {
            editor.putString("fname", fname);
        }
        editor.apply();
    }

    /** The user's profile as the server gives it ("/user/getById"). */
    public void saveUserDetails(String profileJson) {
        // Goes through setString, so the cached profile is reloaded at once.
        setString(USER_PROFILE, profileJson);
    }

    /** The saved values of the user's profile fields, as a JSON object. */
    public synchronized String getProfileFieldsJson() {
        return profile.toString();
    }

    public void savePassword(String password) {
        setString("password", password);
    }

    public String getEmail() {
        return stored("email");
    }

    /** The email the user signs in with, without the organisation's prefix. */
    public String getEmailWithoutPrefix() {
        String prefix = getEmailPrefix() + "-";
        String email = getEmail();
        // Example: prefix "org1" and stored email "org1-ann" give "ann"; an email without the
        // prefix is returned unchanged.
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** Who is signed in, as the login saved it: {"userId", "email", "phone", "fname"}. */
    public JSONObject getUserInfo() {
        JSONObject user = new JSONObject();
        try {
            for (String key : new String[]{"userId", "email", "phone", "fname"}) {
                // Each key goes through getString, so a profile value wins over the value the
                // login stored.
                user.put(key, getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public String getRecordId() {
        return stored("recordId");
    }

    public void setSessionToken(String token) {
        setString("authToken", token);
    }

    public void setLoginToken(String token) {
        setString("loginToken", token);
    }

    public void setLoginGroup(String group) {
        setString("loginGroup", group);
    }

    public void setLastEmail(String email) {
        setString("lastEmail", email);
    }

    public String getReferralCode() {
        return stored("referralCode");
    }

    public void setReferralCode(String code) {
        setString("referralCode", code);
    }

    public String getUtmSource() {
        return stored("utmSource");
    }

    public String getPubId() {
        return stored("pubId");
    }

    public void setDownloadedBooks(String json) {
        setString("downloadedBooks", json);
    }

    /**
     * Keeps, of the books the server lists as the user's downloads (ids, or objects with "_id"),
     * only those whose folder is on this device, under the storage path and the user's id.
     */
    public void syncDownloadedBooks(Context context, String userId) {
        JSONArray books;
        try {
            // Nothing stored, or invalid text, leaves the saved list untouched.
            books = new JSONArray(stored("downloadedBooks"));
        } catch (JSONException e) {
            return;
        }
        // Uses the default storage root, never the SD card path.
        File userFolder = new File(getStoragePath(""), userId);
        JSONArray onDevice = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            // Entries may be plain ids or objects with "_id"; an entry that is kept keeps its
            // original form.
            String bookId = book == null ? books.optString(i) : book.optString("_id");
            // Example: ["b1", {"_id":"b2"}] with only <root>/<userId>/b2 present leaves
            // [{"_id":"b2"}].
            if (!bookId.isEmpty() && new File(userFolder, bookId).exists()) {
                onDevice.put(books.opt(i));
            }
        }
        setDownloadedBooks(onDevice.toString());
    }

    public void setDownloadedCourses(String json) {
        setString("downloadedCourses", json);
    }

    public int getNotificationCount() {
        return prefs.getInt("notificationCount", 0);
    }

    public void setNotificationCount(int count) {
        prefs.edit().putInt("notificationCount", count).apply();
    }

    /** Ends the signed-in session: ids and tokens go, the user's saved data stays. */
    public void resetSession() {
        SharedPreferences.Editor editor = prefs.edit();
        // Only the session keys go; the cached copies need no reload, because neither cached key
        // is removed.
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Forgets the user: the session and everything saved for them, in one edit, so that no other
     * thread sees the saved credentials without the token. The org stays.
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        // The profile key was removed, so the cached profile becomes {}; the org config reloads
        // unchanged.
        loadSession();
    }

    /** Remembers the server's clock, read off each answer's Date header. */
    public void saveServerTime(long millis) {
        prefs.edit().putLong("serverTime", millis).apply();
    }

    /** The device clock may not run more than a day behind the server's last known time. */
    public boolean isDeviceTimeValid() {
        // Example: with a last server time T, any device time from T minus 24 hours on passes.
        // With nothing saved the bound is a day before 0, so any clock passes.
        return System.currentTimeMillis() >= prefs.getLong("serverTime", 0) - 24L * 60 * 60 * 1000;
    }

    // ---- progress made offline, and reports waiting to be sent ----

    /** {courseId: {"time": seconds, "items": {itemId: {"time": seconds, "completed": bool}}}}, or "". */
    public String getOfflineData() {
        return stored(OFFLINE_DATA);
    }

    public void clearOfflineData() {
        prefs.edit().remove(OFFLINE_DATA).apply();
    }

    private interface OfflineChange {
        void apply(JSONObject course) throws JSONException;
    }

    /**
     * Synchronized so that two changes cannot both read the same text and lose one update; each
     * call reads and rewrites the whole offline JSON.
     */
    private synchronized void changeOfflineCourse(String courseId, OfflineChange change) {
        try {
            JSONObject data = parse(getOfflineData());
            JSONObject course = data.optJSONObject(courseId);
            if (course == null) {
                // A course seen for the first time gets time 0 and an empty items map, which
                // item() and the adders rely on.
                course = new JSONObject().put("time", 0).put("items", new JSONObject());
                data.put(courseId, course);
            }
            change.apply(course);
            prefs.edit().putString(OFFLINE_DATA, data.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject item(JSONObject course, String itemId) throws JSONException {
        JSONObject items = course.getJSONObject("items");
        if (!items.has(itemId)) {
            // New items start at 0 seconds and not completed.
            items.put(itemId, new JSONObject().put("time", 0).put("completed", false));
        }
        return items.getJSONObject(itemId);
    }

    public void addItemTime(String courseId, String itemId, int seconds) {
        changeOfflineCourse(courseId, course -> {
            JSONObject item = item(course, itemId);
            // Example: an item at 30 seconds with 15 added ends at 45.
            item.put("time", item.getInt("time") + seconds);
        });
    }

    public void addCourseTime(String courseId, int seconds) {
        changeOfflineCourse(courseId, course -> course.put("time", course.getInt("time") + seconds));
    }

    /** Time spent on an item offline counts for the item and for its course. */
    public void saveTimeSpent(String courseId, String itemId, int seconds) {
        // Two separate read-write rounds, so the item and the course each grow by the same number
        // of seconds.
        addItemTime(courseId, itemId, seconds);
        addCourseTime(courseId, seconds);
    }

    public void markItemCompleted(String courseId, String itemId) {
        changeOfflineCourse(courseId, course -> item(course, itemId).put("completed", true));
    }

    /** An item finished offline: its last stretch of time, and whether it is now completed. */
    public void saveOfflineCompletion(String courseId, String itemId, int seconds, boolean completed) {
        saveTimeSpent(courseId, itemId, seconds);
        // Time always counts; completion can only turn the flag on, never off.
        if (completed) {
            markItemCompleted(courseId, itemId);
        }
    }

    /** [{"IS_REPORT_UPDATED": bool, "report": {...}, "course_id": id}], or null when none. */
    public synchronized JSONArray getPendingReports() {
        try {
            String reports = stored(PENDING_REPORTS);
            // Empty or invalid text gives null, not an empty array, so callers must check for
            // null.
            return reports.isEmpty() ? null : new JSONArray(reports);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A course's report reached the server: it is no longer waiting. */
    public synchronized void markReportSent(String courseId) {
        JSONArray reports = getPendingReports();
        // With nothing pending there is nothing to write.
        if (reports == null) return;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject record = reports.optJSONObject(i);
            // Every record with this course_id is updated; records stay in the list with the flag
            // set to false.
            if (record != null && courseId.equals(record.optString("course_id"))) {
                try {
                    record.put("IS_REPORT_UPDATED", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Written back even when no record matched.
        prefs.edit().putString(PENDING_REPORTS, reports.toString()).apply();
    }

    public void saveLastSyncTime() {
        // Stored as the text of epoch milliseconds.
        setString("lastSyncTime", String.valueOf(System.currentTimeMillis()));
    }

    /** Milliseconds of the last online course load, as text; "" before the first. */
    public String getLastSyncTime() {
        return stored("lastSyncTime");
    }

    // ---- archived courses ----

    /** The archived course ids of one licence, as a JSON array text; "" when none. */
    public String getArchivedCourseIds(String licenceType) {
        // A missing or invalid stored text, a missing licence and an empty array all give "".
        JSONArray ids = parse(stored("archivedCourses")).optJSONArray(licenceType);
        return ids == null || ids.length() == 0 ? "" : ids.toString();
    }

    public void addArchivedCourse(String licenceType, String courseId) throws JSONException {
        String saved = stored("archivedCourses");
        // Unlike the reader above, invalid stored text throws to the caller here.
        JSONObject archived = saved.isEmpty() ? new JSONObject() : new JSONObject(saved);
        JSONArray ids = archived.optJSONArray(licenceType);
        if (ids == null) {
            ids = new JSONArray();
            archived.put(licenceType, ids);
        }
        // Duplicates are not checked, so adding an id twice stores it twice.
        ids.put(courseId);
        setString("archivedCourses", archived.toString());
    }

    public void removeArchivedCourse(String licenceType, String courseId) {
        JSONObject archived = parse(stored("archivedCourses"));
        JSONArray ids = archived.optJSONArray(licenceType);
        // Runs backwards so that removing index i does not shift entries still to be visited, and
        // every copy of the id goes. A missing licence starts at -1 and skips the loop.
        for (int i = ids == null ? -1 : ids.length() - 1; i >= 0; i--) {
            if (courseId.equals(ids.optString(i))) {
                ids.remove(i);
            }
        }
        // Written back even when nothing changed; invalid stored text becomes {} at this point.
        setString("archivedCourses", archived.toString());
    }

    public boolean isUnarchiveTooltipShown() {
        return prefs.getBoolean("unarchiveTooltipShown", false);
    }

    public void setUnarchiveTooltipShown() {
        prefs.edit().putBoolean("unarchiveTooltipShown", true).apply();
    }

    // ---- assessments ----

    public boolean isAssessmentStarted() {
        return prefs.getBoolean("assessmentStarted", false);
    }

    public void setAssessmentStarted(boolean started) {
        prefs.edit().putBoolean("assessmentStarted", started).apply();
    }

    // ---- downloads ----

    /** The folder the user chose for downloads; the default when none was chosen. */
    public String getCustomStoragePath(String defaultPath) {
        String path = stored("storagePath");
        // An empty stored path means no folder was chosen.
        return path.isEmpty() ? defaultPath : path;
    }

    /**
     * The root of downloaded courses: for "sdcard" the SD card folder the user chose ("" if none),
     * else the chosen folder or the app's own "courses" folder.
     */
    public String getStoragePath(String kind) {
        // Case-insensitive; returns "" when no SD card folder was ever stored.
        if ("sdcard".equalsIgnoreCase(kind)) {
            return stored("sdcardPath");
        }
        // Any other kind, including "", uses the chosen folder or <filesDir>/courses.
        return getCustomStoragePath(new File(context.getFilesDir(), "courses").getPath());
    }

    /**
     * The folder that holds the course folders ({@code <courseId>/}): the SD card folder itself for
     * "sdcard", else the user's folder under the storage root.
     */
    public String getCourseDirectory(String courseType) {
        // Example: kind "" with licence type L gives <root>/L, while "sdcard" gives the SD card
        // folder with no licence subfolder.
        return "sdcard".equalsIgnoreCase(courseType) ? getStoragePath(courseType)
                : getStoragePath(courseType) + File.separator + ApplicationLevel.getInstance().getLicenceType();
    }

    /** {"<courseId>-<itemId>": {"status": ..., ...}} as JSON text; "" when nothing was downloaded. */
    public String getDownloadStatuses() {
        return stored("downloadStatuses");
    }

    /** Forgets a downloaded recording ({recordingId: {...}} under "recordings"). */
    public void deleteRecording(String recordingId) {
        // Invalid stored text becomes {}; removing an id that is not present leaves the other
        // recordings as they were.
        JSONObject recordings = parse(stored("recordings"));
        recordings.remove(recordingId);
        setString("recordings", recordings.toString());
    }
}
