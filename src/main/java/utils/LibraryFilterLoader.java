/*
 * Runs GET requests for the library filter list and the IP lookup on AsyncTask's shared thread
 * pool and delivers their results to the main thread. Both public calls go through one generic
 * fetch, which takes a reader that turns a parsed 200 body into a value. The filter reader maps
 * the body's data array to VerticalFilter entries; the IP reader passes the body on unchanged. A
 * non-200 status, an IOException or a JSONException goes to the failure callback with the status
 * and body last seen.
 */
package utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.galridex.reader.models.LibraryFilterModel;
import com.galridex.reader.models.VerticalFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import models.ErrorResponse;
import network.ApiClient;
import network.ApiResponse;

/** Fetches the library's filters from the server; listeners are called on the main thread. */
public class LibraryFilterLoader {

    /**
     * The class holds no fields, so this one instance serves every caller.
     */
    public static final LibraryFilterLoader instance = new LibraryFilterLoader();

    public interface LibraryFilterListener {
        void onSuccess(LibraryFilterModel response);

        void onError(ErrorResponse errorResponse);
    }

    public void fetchFilters(LibraryFilterListener listener) {
        // Each entry must have "_id" and "title"; a missing key throws JSONException, which fetch
        // reports as an error carrying status 200 and the body.
        fetch("library/filters", body -> {
            JSONArray filters = body.getJSONArray("data");
            ArrayList<VerticalFilter> verticalFilters = new ArrayList<>();
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                verticalFilters.add(new VerticalFilter(filter.getString("_id"), filter.getString("title")));
            }
            return new LibraryFilterModel(verticalFilters);
        }, listener::onSuccess, listener::onError);
    }

    public interface IpInfoCallback {
        void onFailure(ErrorResponse error);

        void onSuccess(JSONObject ipInfo);
    }

    /** Where the device is, as the server's IP lookup ("ipinfo") tells; answered on the main thread. */
    public void fetchIpInfo(IpInfoCallback callback) {
        fetch("ipinfo", body -> body, callback::onSuccess, callback::onFailure);
    }

    private interface Reader<T> {
        T read(JSONObject body) throws JSONException;
    }

    /** GETs a path off the main thread; what the reader makes of a 200 answer, or why it failed, goes to the main thread. */
    private static <T> void fetch(String path, Reader<T> reader, Consumer<T> success, Consumer<ErrorResponse> failure) {
        // The Handler is bound to the main looper, not the caller's, so fetch may be called from
        // any thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Starts as an empty body with AppUtils.DEFAULT_RESPONSE_CODE, so if ApiClient.get
            // throws before returning, the error reports those values.
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            try {
                response = ApiClient.get(path, new HashMap<>());
                if (response.getStatusCode() == 200) {
                    // The reader runs on the worker thread; only its result crosses to the main
                    // thread.
                    T result = reader.read(new JSONObject(response.getBody()));
                    mainThread.post(() -> success.accept(result));
                    // Returning here keeps the failure post below from also running.
                    return;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // Reached on a non-200 status or a caught exception; after a JSON error in a 200
            // answer, the error still carries 200.
            ErrorResponse error = new ErrorResponse(response.getStatusCode(), response.getBody());
            mainThread.post(() -> failure.accept(error));
        });
    }
}
