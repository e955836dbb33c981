/*
 * Static helpers shared across the app's screens, grouped by concern: network and session state,
 * library tab choice, dialogs and intents, device facts, files and images, and text formatting.
 * Session helpers read and clear per-user data through AppPreferences. Logout then restarts the
 * app from its launcher in a cleared task, so no screen of the old session stays on the back
 * stack. The two offline helpers move course progress to the server: buildOfflineSyncData reshapes
 * stored progress, and syncReport posts a report and marks it sent only on success. Every member
 * is static, and the two public flags are the only mutable state.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galridex.reader.entities.BookEntity;
import com.galridex.applicationlevel.ApplicationLevel;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import coursepage.CourseLandingPageActivity;
import network.ApiClient;
import network.ApiResponse;

public class AppUtils {

    /** Status of a response that never came (the request failed before an answer). */
    public static final int DEFAULT_RESPONSE_CODE = 0;
    public static final String defaultErrorMessage = "No answer from the server";

    /** Set while the app's own forced-update dialog is up. */
    public static boolean forceUpdateActive;
    /** Set when a login started from a library tab should return to the library. */
    public static boolean loginReturnsToLibrary;

    /**
     * LIBRARY_TABS and LIBRARY_FEATURES are parallel arrays: the tab at index i is offered when
     * the feature at index i is enabled. Both must keep the same length and order, and that order
     * is the priority getFirstTab uses.
     */
    private static final String[] LIBRARY_TABS = {"My eBooks", "My Assessments", "My Videos", "My Courses"};
    private static final String[] LIBRARY_FEATURES = {"library-books", "library-assessments", "library-videos", "library-courses"};

    // ---- network and session ----

    public static boolean isNetworkAvailable(Context context) {
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isLoggedIn(Context context) {
        return AppPreferences.getInstance(context).isLoggedIn();
    }

    /**
     * Signs the user out (the server refused the token, or the user asked) and starts the app
     * afresh from its launcher screen. The caller finishes its own screen.
     */
    public static void logout(Context context) {
        AppPreferences.getInstance(context).clearUserData();
        // When the package has no launch intent, only the stored user data is cleared and no
        // screen is started.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (start != null) {
            // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops every
            // screen of the signed-out session from the back stack.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(start);
        }
    }

    /** Names the signed-in user to analytics ({@link AppPreferences#getUserInfo()}). */
    public static void setLoggedInUser(JSONObject user) {
        Context context = ApplicationLevel.getInstance().getContext();
        // A user object without userId sets an empty id, since optString returns "" for a missing
        // key.
        FirebaseAnalytics.getInstance(context).setUserId(user.optString("userId"));
    }

    public static void handleInvalidAuthToken(Activity activity) {
        // logout clears the data and starts the launcher first; finishing afterwards also removes
        // this activity.
        logout(activity);
        activity.finish();
    }

    /** Sends a course's pending report; once the server has it, it is no longer pending. */
    public static void syncReport(JSONObject report, String courseId, AppPreferences prefs) {
        Map<String, String> params = new HashMap<>();
        params.put("report", report.toString());
        try {
            // The call hands back its response directly, so this method blocks until the server
            // answers or the call throws.
            ApiResponse response = ApiClient.post("courses/" + courseId + "/report/sync", params);
            // Only a 200 marks the report sent; any other status, or a thrown exception that is
            // only printed, leaves it pending.
            if (response.getStatusCode() == 200) {
                prefs.markReportSent(courseId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the offline data kept by {@link AppPreferences#getOfflineData()} into what
     * "courses/offline/sync" takes: {"courses": [{"courseId", "time",
     * "items": [{"itemId", "time", "completed"}]}]}.
     */
    public static JSONObject buildOfflineSyncData(JSONObject offlineData) throws JSONException {
        // Example: {"c1": {"time": 30, "items": {"i1": {"time": 10, "completed": true}}}} becomes
        // {"courses": [{"courseId": "c1", "time": 30, "items": [{"itemId": "i1", "time": 10,
        // "completed": true}]}]}.
        JSONArray courses = new JSONArray();
        for (Iterator<String> courseIds = offlineData.keys(); courseIds.hasNext(); ) {
            String courseId = courseIds.next();
            JSONObject course = offlineData.getJSONObject(courseId);
            // A course with no items object still goes out, with an empty items array; a missing
            // time is sent as 0 and a missing completed flag as false.
            JSONObject items = course.optJSONObject("items");
            JSONArray itemList = new JSONArray();
            if (items != null) {
                for (Iterator<String> itemIds = items.keys(); itemIds.hasNext(); ) {
                    String itemId = itemIds.next();
                    // An item that is not an object makes getJSONObject throw, which aborts the
                    // whole build with JSONException.
                    JSONObject item = items.getJSONObject(itemId);
                    itemList.put(new JSONObject().put("itemId", itemId).put("time", item.optInt("time"))
                            .put("completed", item.optBoolean("completed")));
                }
            }
            courses.put(new JSONObject().put("courseId", courseId).put("time", course.optInt("time"))
                    .put("items", itemList));
        }
        return new JSONObject().put("courses", courses);
    }

    // ---- tabs and layout ----

    /** The organisation's default tab, else the first library tab it offers. */
    public static String getDefaultTab(Context context) {
        String tab = AppPreferences.getInstance(context).getSetting("defaultTab");
        // An empty setting falls back to getFirstTab.
        return tab.isEmpty() ? getFirstTab(context) : tab;
    }

    /** The first library tab the organisation offers; the store when it offers none. */
    public static String getFirstTab(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Tabs are tried in array order, so My eBooks wins over My Assessments when both features
        // are enabled.
        for (int i = 0; i < LIBRARY_TABS.length; i++) {
            if (prefs.isFeatureEnabled(LIBRARY_FEATURES[i])) {
                return LIBRARY_TABS[i];
            }
        }
        // With no library feature enabled, the store is the only tab left.
        return "Store";
    }

    /** The store's offers take the full width of the header. */
    public static boolean isWideLayout(AppPreferences prefs) {
        // A missing setting counts as off.
        return prefs.isSettingEnabled("wideLayout", false);
    }

    public static boolean isOfflineCourse(String courseType) {
        // Comparison ignores case, and null gives false because the literal is the receiver.
        return "sdcard".equalsIgnoreCase(courseType);
    }

    public static boolean isUntrackedCourseType(String courseType) {
        // Untracked course types are exactly the offline ones.
        return isOfflineCourse(courseType);
    }

    // ---- dialogs and intents ----

    public static void showMessage(Context context, String title, String message) {
        // The OK button only dismisses the dialog; the caller gets no callback.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /** A custom tab for web pages; null when nothing on the device opens one. */
    public static CustomTabsIntent getCustomTabsIntent(Context context) {
        // Probes with a bare https view intent: if no activity on the device handles web links, a
        // custom tab could not open, so null is returned instead.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        if (context.getPackageManager().queryIntentActivities(view, 0).isEmpty()) {
            return null;
        }
        return new CustomTabsIntent.Builder().build();
    }

    /** A course of the user's list; when the org names the visible courses, only those open here. */
    public static BookEntity parseCourse(AppPreferences prefs, JSONObject course, List<String> visibleIds) throws JSONException {
        // An empty visibleIds list means no filter, so every course is enabled; otherwise only
        // listed ids are. A course without "_id" throws JSONException.
        return new BookEntity(course, visibleIds.isEmpty() || visibleIds.contains(course.getString("_id")));
    }

    /** Opens a course's page; the caller puts its address as COURSE_WEB_URL. */
    public static Intent getCourseWebIntent(Context context) {
        return new Intent(context, CourseLandingPageActivity.class);
    }

    public static Intent getFileChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, limited to openable content so the returned URI can be read
        // as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static boolean isLastActivityInStack(Activity activity) {
        // True when this activity is the root of its task, so closing it leaves the task empty.
        return activity.isTaskRoot();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first denied permission; an empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ---- device ----

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The ISO code of the country the device is in, as the SIM, the network or the locale tell. */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Sources are tried in order: SIM country, then the current network's country, then the
        // default locale. Each step runs only when the one before gave null or empty.
        String code = telephony == null ? "" : telephony.getSimCountryIso();
        if ((code == null || code.isEmpty()) && telephony != null) {
            code = telephony.getNetworkCountryIso();
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        // Telephony codes come lower-case, so every result is upper-cased into one form, e.g. "in"
        // becomes "IN"; the result is "" when no source knows the country.
        return code.toUpperCase(Locale.ROOT);
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 15 dp at density 2.75 is 41.25, rounded to 41 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // ---- files and images ----

    /** The MIME type a URL's extension stands for; null when unknown. */
    public static String getMimeType(String url) {
        if (url == null) return null;
        // The extension is taken from the URL's path; a URL without one yields "" and so null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Lower-cased so that "PDF" finds the same entry as "pdf".
        return extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /** The largest power of two that keeps the decoded image at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // options must already hold the source size in outWidth and outHeight, as a bounds-only
        // decode fills them. Example: 4000x3000 requested at 1000x750 doubles to 2 (2000x1500
        // fits), then to 4 (1000x750 is exactly enough), and stops because 8 would give 500x375.
        int sampleSize = 1;
        while (options.outHeight / (sampleSize * 2) >= requestedHeight && options.outWidth / (sampleSize * 2) >= requestedWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Always JPEG, so any transparency is lost; quality is the 0 to 100 JPEG quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        return bytes.toByteArray();
    }

    // ---- text ----

    public static boolean isValidEmail(String email) {
        // Null is rejected before the platform's email pattern is applied.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A strict password has a letter, a digit and a sign that is neither. */
    public static boolean isValidPassword(String password) {
        // Three independent checks leave the order of characters free: "abc123!" passes, and
        // "abc123" fails for lack of a sign.
        return password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*") && password.matches(".*[^A-Za-z0-9].*");
    }

    /** The prompt first, then the values of a list field. */
    public static List<String> buildSpinnerItems(String prompt, JSONArray values) throws JSONException {
        List<String> items = new ArrayList<>();
        // The prompt sits at position 0, so value i of the array shows at position i + 1.
        items.add(prompt);
        for (int i = 0; i < values.length(); i++) {
            items.add(values.getString(i));
        }
        return items;
    }

    public static String getCurrencySymbol(String currencyCode) {
        try {
            // The symbol depends on the default locale; a code that Currency does not know falls
            // back to the code itself.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    /** Seconds as "HH:MM:SS". */
    public static String formatDuration(int seconds) {
        // Example: 3725 seconds gives 01:02:05. Hours are not wrapped, so 90000 gives 25:00:00;
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatDate(long millis, String pattern) {
        // Formats in the device's default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** A server date ("2024-05-01T10:15:00.000Z", UTC) in local time; the text itself if unreadable. */
    public static String formatDate(String isoDate) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe and its zone
        // is set here.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The trailing Z is matched as a literal, so UTC must be set explicitly or the time would
        // be read as local.
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = parseDate(isoDate, serverFormat);
        // Unreadable text is returned as given rather than failing.
        return date == null ? isoDate : formatDate(date.getTime(), "dd MMM yyyy, hh:mm a");
    }

    /** The date the text gives in that format; null if it gives none. */
    public static Date parseDate(String text, SimpleDateFormat format) {
        try {
            // parse reads from the start of the text and may ignore trailing characters; an
            // unparseable start gives null.
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
