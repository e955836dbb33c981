/*
 * Shows the signed-in user's name, email, phone and thumbnail picture, and lets them replace the
 * picture. onCreate starts a background GET through ServerTask and passes the JSON answer to
 * showProfile, which stores it in AppPreferences and fills the views. The change button opens a
 * system content picker, and onActivityResult uploads the chosen bytes through a second
 * ServerTask. The answer to that upload goes through showProfile again, so the stored details and
 * the picture shown always come from the latest server object.
 * HomeScreenActivity.profilePicChanged is the static flag this screen shares with the home screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;

/**
 * The user's details from the server (GET /user/getById) and picture. A picture picked from the
 * device is uploaded (multipart, profile/picture/upload); the server's answer is the updated
 * profile, which is saved, and the home screen reloads its drawer picture.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult, so the picker's result is told apart from any
     * other result this activity receives.
     */
    private static final int PICK_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.profile_title);
        findViewById(R.id.profile_change_picture).setOnClickListener(view -> pickPicture());
        ServerTask.run(this, () -> ApiClient.get("/user/getById", new HashMap<>()), this::showProfile);
    }

    /**
     * Runs on the main thread as a ServerTask answer, both after the first load and after each
     * upload.
     */
    private void showProfile(JSONObject profile) {
        AppPreferences session = AppPreferences.getInstance(this);
        // The whole object is stored before the views are filled, so other screens read the same
        // details this one shows.
        session.saveUserDetails(profile.toString());
        TextView details = findViewById(R.id.profile_details);
        details.setText(profile.optString("fname") + "\n" + session.getEmailWithoutPrefix() + "\n" + profile.optString("phone"));
        // profilePicVersion goes into the query string, so a new version gives a new address and
        // Glide loads the image again instead of reusing what it cached for the old one.
        String pictureUrl = ApiClient.getBaseUrl() + "profile/" + ApplicationLevel.getInstance().getUserId()
                + "/thumb?&v=" + profile.optString("profilePicVersion");
        Glide.with(this).load(pictureUrl).into((ImageView) findViewById(R.id.profile_picture));
    }

    private void pickPicture() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result that carries no content URI, is ignored and nothing is
        // sent.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picture = data.getData();
            ServerTask.run(this, () -> upload(picture), profile -> {
                // Set only on a 200 answer and before the views refresh, so the home screen
                // reloads its picture the next time it checks the flag.
                HomeScreenActivity.profilePicChanged = true;
                showProfile(profile);
                ServerTask.showMessage(this, getString(R.string.profile_picture_updated));
            });
        }
    }

    /** Background: the picked picture's bytes, sent to the server. */
    private ApiResponse upload(Uri picture) throws IOException {
        // The whole picture is read into memory before sending. Try-with-resources closes the
        // stream even when reading fails, and the IOException then goes up to ServerTask, which
        // turns it into a failed answer.
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            bytes = IOUtils.toByteArray(in);
        }
        // Content type as reported by the provider; when it reports none, image/jpeg is sent. The
        // file name is profile.jpg whatever the real type is.
        String type = getContentResolver().getType(picture);
        return ApiClient.uploadFile("profile/picture/upload", new HashMap<>(), bytes, "profile.jpg",
                type == null ? "image/jpeg" : type);
    }
}
