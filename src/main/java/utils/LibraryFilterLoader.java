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

import models.ErrorResponse;
import network.ApiClient;
import network.ApiResponse;

/** Fetches the library's filters from the server; listeners are called on the main thread. */
public class LibraryFilterLoader {

    public static final LibraryFilterLoader instance = new LibraryFilterLoader();
    public static final LibraryFilterLoader INSTANCE = instance;

    public interface LibraryFilterListener {
        void onSuccess(LibraryFilterModel response);

        void onError(ErrorResponse errorResponse);
    }

    public void fetchFilters(LibraryFilterListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ApiResponse response = new ApiResponse("", AppUtils.defaultStatusCode);
            try {
                response = ApiClient.get("library/filters", new HashMap<>());
                if (response.getStatusCode() == 200) {
                    JSONArray filters = new JSONObject(response.getBody()).getJSONArray("data");
                    ArrayList<VerticalFilter> verticalFilters = new ArrayList<>();
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        verticalFilters.add(new VerticalFilter(filter.getString("_id"), filter.getString("title")));
                    }
                    mainThread.post(() -> listener.onSuccess(new LibraryFilterModel(verticalFilters)));
                    return;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            ErrorResponse error = new ErrorResponse(response.getStatusCode(), response.getBody());
            mainThread.post(() -> listener.onError(error));
        });
    }

    public interface IpInfoCallback {
        void onFailure(ErrorResponse error);

        void onSuccess(JSONObject ipInfo);
    }

    /** Where the device is, as the server's IP lookup ("ipinfo") tells; answered on the main thread. */
    public void fetchIpInfo(IpInfoCallback callback) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ApiResponse response = new ApiResponse("", AppUtils.defaultStatusCode);
            try {
                response = ApiClient.get("ipinfo", new HashMap<>());
                if (response.getStatusCode() == 200) {
                    JSONObject ipInfo = new JSONObject(response.getBody());
                    mainThread.post(() -> callback.onSuccess(ipInfo));
                    return;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            ErrorResponse error = new ErrorResponse(response.getStatusCode(), response.getBody());
            mainThread.post(() -> callback.onFailure(error));
        });
    }
}
