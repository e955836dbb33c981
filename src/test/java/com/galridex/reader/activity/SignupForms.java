/*
 * Helpers shared by the sign-up tests. Feature flags and field changes edit the organisation
 * config held in the session and write it back as organisation_json, so they take effect for forms
 * built afterwards. Form fields are found by their config key as a view tag inside the inner
 * container. fillProfileFields and assertProfileFields form a pair whose values must agree.
 * pickImage answers the image chooser through the Gallery provider, which gives a file path, or
 * only a display name for document uris.
 */
package com.galridex.reader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import testsupport.TestSupport;

/** Steps the sign-up tests share: the org's features, the form's fields, a picked image, the server's users. */
final class SignupForms {

    static void setFeature(String feature, boolean on) throws Exception {
        // Reads the whole config, sets one flag under features and stores the whole object back;
        // without a features object, getJSONObject throws JSONException.
        JSONObject org = TestSupport.session().getOrgConfig();
        org.getJSONObject("features").put(feature, on);
        TestSupport.session().setString("organisation_json", org.toString());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static View field(Activity activity, String key) {
        // Each dynamic field carries its config key as its tag, for example city or idProof.
        return activity.findViewById(R.id.inner_container).findViewWithTag(key);
    }

    /** Fills the org's text, list, radio, date and number sign-up fields. */
    static void fillProfileFields(Activity activity) {
        ((EditText) field(activity, "city")).setText("Kochi");
        ((Spinner) field(activity, "qualification")).setSelection(3);
        // The first radio button is chosen, which assertProfileFields expects to be stored as
        // Female.
        RadioGroup gender = (RadioGroup) field(activity, "gender");
        gender.check(gender.getChildAt(0).getId());
        // Tapping the dob field opens a DatePickerDialog. Months count from zero, so
        // updateDate(1994, 6, 9) means 9 July, stored as 1994-07-09.
        field(activity, "dob").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1994, 6, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set callback, so the field is filled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) field(activity, "experience")).setText("4");
    }

    static void assertProfileFields(JSONObject user) throws Exception {
        // The five values are joined with |, so a single assertion shows every mismatch at once.
        org.junit.Assert.assertEquals("Kochi|Postgraduate|Female|1994-07-09|4", user.getString("city") + "|"
                + user.getString("qualification") + "|" + user.getString("gender") + "|" + user.getString("dob")
                + "|" + user.getString("experience"));
    }

    /** Taps the file field's upload button and picks an image from the gallery. */
    static void pickImage(Activity activity, String key) throws Exception {
        // The default uri's path lies under /images, so Gallery answers with a real file path.
        pickImage(activity, key, "content://gallery.test/images/7");
    }

    /** Android 13 and later grant image access, never storage writes; a "documents" uri has no file path. */
    static void pickImage(Activity activity, String key, String uri) throws Exception {
        // Granted before the click, so tapping upload starts the image chooser for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ((View) field(activity, key).getParent()).findViewById(R.id.dynamic_upload_button).performClick();
        // The chooser intent is kept so the fake result below is delivered for that same request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The provider is registered under gallery.test before the result arrives, so the screen's
        // query on the picked uri reaches it.
        Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
        // Returns the picked uri as an OK result, then settles so the screen can read the image
        // and upload it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        TestSupport.settle();
    }

    /** Takes the type off the org's "city" sign-up field. */
    static void untypeCity() throws Exception {
        JSONObject org = TestSupport.session().getOrgConfig();
        // Index 2 of userProfileFields is the city field in the seeded config; without its type
        // the form falls back to plain text.
        org.getJSONArray("userProfileFields").getJSONObject(2).remove("type");
        TestSupport.session().setString("organisation_json", org.toString());
    }

    static JSONObject serverUser(String email) throws Exception {
        JSONArray users = TestSupport.server().data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // The server stores emails with a learners- prefix, so the lookup adds it; the result
            // is null when no user matches.
            if (users.getJSONObject(i).getString("email").equals("learners-" + email)) return users.getJSONObject(i);
        }
        return null;
    }

    /** The gallery: gives a picked image's file path in the DATA column, as the media store does. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A /documents uri answers only a DISPLAY_NAME column and no DATA path, which the form
            // is expected to refuse.
            if (uri.getPath().startsWith("/documents")) {
                MatrixCursor named = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
                named.addRow(new Object[]{"id-card.png"});
                return named;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            try {
                File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "id-card.png");
                // A blank 300 by 200 PNG is written to the cache dir on every query, so the path
                // returned always points at a readable file.
                ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);
                cursor.addRow(new Object[]{image.getPath()});
            } catch (Exception e) {
                // A failed write surfaces as an unchecked exception, since query cannot throw
                // checked ones.
                throw new IllegalStateException(e);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports image/png, matching the file written above.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is inserted, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
