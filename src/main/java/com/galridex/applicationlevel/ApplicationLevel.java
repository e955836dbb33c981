/*
 * Holds one process-wide instance that init creates from the Application and getInstance returns;
 * before init runs getInstance returns null. Session values are not cached: every getter and
 * setter goes through AppPreferences.getInstance on the kept context, so each read sees the last
 * write. Labels combine the stored organisation config with the app's string resources. The two
 * screenshot flags live only in memory and start false in every process.
 */
package com.galridex.applicationlevel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.harikrishnan.learners.R;

import org.json.JSONObject;

import utils.AppPreferences;

/**
 * The app-wide state: labels from the organisation's config, the ids and tokens of the session
 * (kept in {@link AppPreferences}) and the screenshot-blocking flags the home screen sets.
 * {@link LearnersApplication} creates it. It is not the Application itself, because the
 * platform's hidden int Context.getUserId() would clash with {@link #getUserId()}.
 */
public class ApplicationLevel {
    /**
     * Set only by init, which is package-private so that LearnersApplication in this package can
     * call it.
     */
    private static ApplicationLevel instance;

    private final Context context;
    private boolean blockScreenshotsComp;
    private boolean blockScreenshotsContent;

    private ApplicationLevel(Context context) {
        this.context = context;
    }

    static void init(Context application) {
        instance = new ApplicationLevel(application);
    }

    public static ApplicationLevel getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    private AppPreferences session() {
        return AppPreferences.getInstance(context);
    }

    // ---- labels ----

    /**
     * The organisation's own wording for a label: the config's "labels" object by key, else the
     * app's string resource.
     */
    public String getLabel(int resId, String key) {
        // With labels {"start":"Begin"}, key "start" gives "Begin"; a missing key, an empty value
        // or no labels object at all gives the resource string.
        JSONObject labels = session().getOrgConfig().optJSONObject("labels");
        String label = labels == null ? "" : labels.optString(key, "");
        return label.isEmpty() ? context.getString(resId) : label;
    }

    public String getFormattedLabel(int resId, String key, Object... args) {
        // The label serves as the format pattern, so an organisation's label must keep the
        // resource's format specifiers: "Total %s" with "$500" gives "Total $500".
        return String.format(getLabel(resId, key), args);
    }

    // ---- organisation ----

    /** The organisation the session belongs to; before one is chosen, the build's own. */
    public String getOrgId() {
        String orgId = session().getString("organisation_id");
        // An empty stored id, meaning none has been chosen, falls back to R.string.default_org_id.
        return orgId.isEmpty() ? context.getString(R.string.default_org_id) : orgId;
    }

    /** The organisation's web domain, without a scheme. */
    public String getDomain() {
        return session().getOrgUrl();
    }

    public boolean isAnalyticsEnabled() {
        return session().isFeatureEnabled("analytics");
    }

    // ---- the signed-in user ----

    public String getUserId() {
        return session().getString("userId");
    }

    public void setUserId(String userId) {
        session().setString("userId", userId);
    }

    /** The token every request carries; empty when signed out. */
    public String getAuthToken() {
        return session().getString("authToken");
    }

    public void setAuthToken(String authToken) {
        session().setString("authToken", authToken);
    }

    public void setMicroserviceAuthToken(String token) {
        session().setString("microserviceAuthToken", token);
    }

    public void setCommunityToken(String token) {
        session().setString("communityToken", token);
    }

    /** The user's account record ("_id" of the login answer). */
    public void setRecordId(String recordId) {
        session().setString("recordId", recordId);
    }

    public String getAccountId() {
        return session().getRecordId();
    }

    /** The folder that keeps one user's downloads and cached course lists apart from another's. */
    public String getStorageFolder() {
        // The same value as getUserId, so storage is keyed by the signed-in user's id.
        return getUserId();
    }

    public String getLicenceType() {
        // Also the user id, so CourseCache file names and archived-course entries are kept per
        // user.
        return getStorageFolder();
    }

    // ---- device ----

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty version.
            return "";
        }
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // ---- screenshot blocking (set by the home screen from the org settings) ----

    public void setBlockScreenshotsComp(boolean block) {
        blockScreenshotsComp = block;
    }

    public void setBlockScreenshotsContent(boolean block) {
        blockScreenshotsContent = block;
    }

    /** App-wide blocking: every screen, the home screen included. */
    public boolean isBlockScreenshots() {
        return blockScreenshotsComp;
    }

    /** Blocking on the screens that show course content (forced on by app-wide blocking). */
    public boolean isSecureScreen() {
        return blockScreenshotsContent;
    }
}
