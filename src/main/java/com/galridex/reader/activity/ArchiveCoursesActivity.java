/*
 * Loads the archived courses into courses and shows their titles; the array and the list rows
 * share positions, so a tapped row's position indexes the array. After the server accepts an
 * unarchive, the course is dropped from the locally stored archived set for the licence type and
 * My Courses is flagged to reload. Its entry is then removed and the rows redrawn, so positions
 * stay aligned.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import app.mycourses.MyCoursesFragment;
import network.ApiClient;
import utils.AppPreferences;

/**
 * The user's archived courses from the server. Tapping one unarchives it (POST
 * courses/{id}/unarchive): it leaves this list and shows in My Courses again.
 */
public class ArchiveCoursesActivity extends AppCompatActivity {

    private JSONArray courses = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_courses);
        setTitle(R.string.archive_courses_title);
        ListView list = findViewById(R.id.screen_list);
        list.setOnItemClickListener((parent, view, position, id) -> unarchive(position));
        ServerTask.run(this, () -> ApiClient.get("courses/archived", new HashMap<>()), json -> {
            courses = json.getJSONArray("data");
            ServerTask.showRows(this, ServerTask.texts(courses, "title"));
        });
    }

    private void unarchive(int position) {
        JSONObject course = courses.optJSONObject(position);
        // The id is read before the request, so the callback uses it even though the array changes
        // afterwards.
        String courseId = course.optString("_id");
        ServerTask.run(this, () -> ApiClient.post("courses/" + courseId + "/unarchive", new HashMap<>()), json -> {
            AppPreferences.getInstance(this).removeArchivedCourse(ApplicationLevel.getInstance().getLicenceType(), courseId);
            MyCoursesFragment.reloadCourses = true;
            courses.remove(position);
            ServerTask.showRows(this, ServerTask.texts(courses, "title"));
        });
    }
}
