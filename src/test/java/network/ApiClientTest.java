/*
 * Tests ApiClient against the stub server after a real sign-in that runs before each test. That
 * sign-in goes through TestSupport.login, which also leaves the account and profile in
 * ApplicationLevel and AppPreferences. Each test then drives ApiClient, initSession or
 * AppUtils.syncReport and checks three places: the HTTP result, the shared session objects and the
 * data the stub server recorded.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import testsupport.TestSupport;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApplicationLevel appLevel;

    @Before
    public void signIn() throws Exception {
        // Login clears the previous user's data and throws AssertionError on any status other than
        // 200, so a test never runs without a session.
        TestSupport.login("asha@example.com", "asha1234");
        // Taken after login so that it is the instance holding the fresh token and account.
        appLevel = ApplicationLevel.getInstance();
    }

    @Test
    public void signedInCallsCarryTheSession() throws Exception {
        ApiResponse profile = ApiClient.get("user/getById", new HashMap<>());
        assertEquals(200, profile.getStatusCode());
        assertEquals("Asha Verma", new JSONObject(profile.getBody()).getString("fname"));
        // The account id comes from the sign-in itself, not from this request, so it is already
        // set before the profile call.
        assertEquals("acc-1001", appLevel.getAccountId());
        assertEquals("Asha Verma", TestSupport.session().getString("fname"));
        assertEquals("asha@example.com", TestSupport.session().getEmailWithoutPrefix());
    }

    @Test
    public void wrongTokenOrPasswordIsRefused() throws Exception {
        // Replaces the token later calls send with one the server never issued.
        appLevel.setAuthToken("stale-token");
        ApiResponse refused = ApiClient.get("/user/getById", new HashMap<>());
        // A token refusal still comes back as status 200; only the plain-text body tells it apart,
        // so callers must inspect the body and not just the status.
        assertEquals(200, refused.getStatusCode());
        assertEquals("Auth token do not match", refused.getBody());

        Map<String, String> params = new HashMap<>();
        params.put("email", "learners-asha@example.com");
        params.put("password", "wrong");
        // The login endpoint is called directly, with the prefixed form of the address. Unlike the
        // token case, a wrong password must give a status other than 200.
        assertNotEquals(200, ApiClient.post("login", params).getStatusCode());
    }

    @Test
    public void initSessionSignsInAgainWithTheSavedCredentials() throws Exception {
        String oldToken = appLevel.getAuthToken();
        // Clearing the stored token means initSession cannot reuse it and has to sign in again
        // with the saved credentials. The next three asserts check that a different, non-empty
        // token results and that it works.
        TestSupport.session().setSessionToken("");
        ApiClient.initSession();
        assertFalse(appLevel.getAuthToken().isEmpty());
        assertNotEquals(oldToken, appLevel.getAuthToken());
        assertEquals(200, ApiClient.get("user/getById", new HashMap<>()).getStatusCode());
    }

    @Test
    public void pendingReportIsSentOnceAndKept() throws Exception {
        // Seeds one pending entry for course c-7, flagged as updated and holding watched = 42,
        // stored as a JSON string under the key syncReport reads.
        TestSupport.session().setString("pending_reports", new JSONArray()
                .put(new JSONObject().put("IS_REPORT_UPDATED", true).put("course_id", "c-7")
                        .put("report", new JSONObject().put("watched", 42))).toString());

        AppUtils.syncReport(new JSONObject().put("watched", 42), "c-7", TestSupport.session());

        // The stub server files reports per user and then per course id, so the value 42 must show
        // up under c-7.
        JSONObject stored = TestSupport.server().data().getJSONObject("courseReports").getJSONObject("u1001");
        assertEquals(42, stored.getJSONObject("c-7").getInt("watched"));
        // The entry stays at index 0 with its flag turned false: the report is sent once and kept
        // in the list rather than removed.
        assertFalse(TestSupport.session().getPendingReports().getJSONObject(0).getBoolean("IS_REPORT_UPDATED"));
    }
}
