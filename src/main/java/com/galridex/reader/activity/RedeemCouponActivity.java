/*
 * Sends a typed code to the server through ServerTask. On a 200 answer it shows the reply's
 * message and sets a static flag that tells My Courses to load its list again. Any other answer is
 * handled inside ServerTask, which shows the server's message instead.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

import java.util.HashMap;
import java.util.Map;

import app.mycourses.MyCoursesFragment;
import network.ApiClient;

/**
 * Redeems an access code (POST accessCode/redeem): the server adds the code's course to the
 * user's courses and answers with a message, which is shown, as is its error for a bad code;
 * My Courses then loads the list again.
 */
public class RedeemCouponActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        setTitle(R.string.redeem_title);
        EditText codeView = findViewById(R.id.redeem_code);
        findViewById(R.id.redeem_button).setOnClickListener(view -> {
            Map<String, String> params = new HashMap<>();
            // Surrounding whitespace is trimmed. An empty field is still sent, and the server's
            // reply decides what happens.
            params.put("code", codeView.getText().toString().trim());
            ServerTask.run(this, () -> ApiClient.post("accessCode/redeem", params),
                    json -> {
                        // Static flag read by MyCoursesFragment. It is set only on a 200 answer,
                        // so a rejected code leaves the list as it is.
                        MyCoursesFragment.reloadCourses = true;
                        ServerTask.showMessage(this, json.optString("message"));
                    });
        });
    }
}
