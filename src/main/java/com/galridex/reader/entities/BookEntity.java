/*
 * Turns one course JSON object into fields when it is constructed, and only courseProgress can
 * change afterwards. The constructor requires an _id and gives defaults for everything else.
 * Android availability combines the caller's flag with the course's own.
 */
package com.galridex.reader.entities;

import org.json.JSONException;
import org.json.JSONObject;

/** One course of the user's list, read from the server's course object. */
public class BookEntity {

    private final String bookId;
    private final String title;
    private final String courseType;
    private final String webUrlId;
    private final String validityType;
    private final boolean allowOffLine;
    private final boolean availableOnAndroid;
    private final boolean availableForMarket;
    private final long expiresAt;
    private int courseProgress;

    /** availableOnAndroid is false when the org hides the course from this app. */
    public BookEntity(JSONObject course, boolean availableOnAndroid) throws JSONException {
        // getString throws JSONException when _id is missing, so the caller must handle a course
        // without one.
        bookId = course.getString("_id");
        title = course.optString("title");
        // Missing optional keys: courseType becomes normal, the other strings become empty, the
        // flags false, and expiresAt and progress 0.
        courseType = course.optString("courseType", "normal");
        webUrlId = course.optString("webUrlId");
        validityType = course.optString("validityType");
        allowOffLine = course.optBoolean("allowOffline", false);
        availableForMarket = course.optBoolean("availableForMarket", false);
        expiresAt = course.optLong("expiresAt", 0);
        courseProgress = course.optInt("progress", 0);
        // Both must allow it. A missing availableOnAndroid key counts as true, so the caller's
        // flag decides. Example: caller true and course false gives false.
        this.availableOnAndroid = availableOnAndroid && course.optBoolean("availableOnAndroid", true);
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public String getValidityType() {
        return validityType;
    }

    public boolean isAllowOffLine() {
        return allowOffLine;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    /** A course with an end date (milliseconds) in the past has expired. */
    public boolean isExpired() {
        // 0 means there is no end date, so such a course never expires. Any positive value earlier
        // than the current clock gives true.
        return expiresAt > 0 && expiresAt < System.currentTimeMillis();
    }

    public int getCourseProgress() {
        return courseProgress;
    }

    /**
     * Progress is the only field that can change after construction.
     */
    public void setCourseProgress(int courseProgress) {
        this.courseProgress = courseProgress;
    }
}
