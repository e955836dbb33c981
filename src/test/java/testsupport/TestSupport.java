/*
 * Shared setup for Robolectric tests. It starts one stub server and points ApiClient at it through
 * the readerapi.url system property, then runs the app's own steps for fetching the organisation
 * config or signing a user in. Every entry point calls server() first, so the property is in place
 * before any ApiClient request. settle and waitFor drive the main looper until the AsyncTask pool
 * and the looper stay idle, and they fail the test after 10 s.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.onboarding.activities.LoginActivity;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import network.ApiClient;
import network.ApiResponse;
import stubserver.StubServer;
import utils.AppPreferences;

/** The stub server for tests, and the steps the app takes to get its org and sign a user in. */
public final class TestSupport {
    /**
     * Created lazily by server() and reused by every later call.
     */
    private static StubServer server;

    /** The stub server, started once; ApiClient's base URL points at it. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            // The server's real address is read back from baseUrl() instead of being assumed from
            // the argument.
            server = StubServer.start(0);
        }
        // Set on every call, not only when the server starts, so each caller leaves the property
        // pointing at this server.
        System.setProperty("readerapi.url", server.baseUrl());
        return server;
    }

    public static AppPreferences session() {
        // Looked up again on each call, from ApplicationLevel's context, so every caller uses that
        // context's AppPreferences instance.
        return AppPreferences.getInstance(ApplicationLevel.getInstance().getContext());
    }

    /** Fetches the build's org config and keeps it as the app does ("organisation_json"). */
    public static void loadOrgConfig() throws Exception {
        server();
        String orgId = ApplicationLevel.getInstance().getOrgId();
        // With an org id of o1, for example, this requests organizations/o1/config.
        ApiResponse config = ApiClient.get("organizations/" + orgId + "/config", new HashMap<>());
        // The raw body is stored under the key AppPreferences reads its feature flags and settings
        // from, as AppPreferencesTest relies on.
        session().setString("organisation_json", config.getBody());
    }

    /**
     * Signs a seeded user in through the app's login, which saves the session, config and profile;
     * whoever was signed in is signed out first, as the app only offers login when no one is.
     */
    public static void login(String email, String password) throws Exception {
        server();
        // The app only offers login when no one is signed in, so any earlier user's data is
        // removed before LoginActivity.signIn saves the new session.
        session().clearUserData();
        ApiResponse response = LoginActivity.signIn(ApplicationLevel.getInstance().getContext(), email, password);
        if (response.getStatusCode() != 200) {
            throw new AssertionError("login failed: " + response.getBody());
        }
    }

    /** Waits for the AsyncTask pool to be idle, running the main looper meanwhile. */
    public static void settle() {
        // The cast gives access to the active count and the queue, which the condition below needs
        // to tell whether background work remains.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Runs the main looper until the condition holds and nothing is left to run, on five checks in
     * a row, 20 ms apart (a task just handed to a pool thread is not counted until that thread runs); 10 s at most.
     */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is measured from entry: if five quiet checks in a row never happen within
        // 10 s, the loop throws instead of hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        for (int settled = 0; settled < 5; ) {
            // Runs every main-looper task that is due, including results that background tasks
            // posted back, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Any check that finds work resets the count to 0. For example, the sequence quiet,
            // quiet, busy, quiet needs four more quiet checks, so at least about 100 ms of calm is
            // required.
            settled = done.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle() ? settled + 1 : 0;
            if (settled < 5 && System.currentTimeMillis() > deadline) throw new AssertionError("background work did not finish");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
