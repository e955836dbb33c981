/*
 * Fetching the list and marking it read happen in one background step. The success step then
 * resets the stored badge count and shows one two-line row per notification, title above message.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;

/**
 * The user's notifications from the server, newest first. Seeing them marks them read there,
 * and the home screen's notification badge count goes back to 0.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setTitle(R.string.notifications_title);
        ServerTask.run(this, this::loadNotifications, json -> {
            // The count is reset on the main thread only after the list has arrived.
            AppPreferences.getInstance(this).setNotificationCount(0);
            JSONArray notifications = json.getJSONArray("data");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                rows.add(notifications.getJSONObject(i).optString("title") + "\n"
                        + notifications.getJSONObject(i).optString("message"));
            }
            ServerTask.showRows(this, rows);
        });
    }

    /** Background: the list, then marking it read. */
    private ApiResponse loadNotifications() throws IOException {
        ApiResponse response = ApiClient.get("notifications", new HashMap<>());
        if (response.getStatusCode() == 200) {
            // The mark-read request is sent only after a successful fetch, and its answer is
            // ignored. The fetched list is shown even if this request fails.
            ApiClient.post("notifications/read", new HashMap<>());
        }
        return response;
    }
}
