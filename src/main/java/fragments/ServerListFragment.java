/*
 * Base class for tabs that fetch one JSON list and show it in a two-line ListView. onCreateView
 * binds the views and an ArrayAdapter backed directly by the items list, then calls load().
 * LoadTask runs the subclass's fetch() on the thread pool, passes the answer through handleFailure
 * and refills items from itemsOf. Subclasses choose the request, where the array sits, the row
 * text and the tap action, and they share the form and input fields when they post.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import network.ApiResponse;
import utils.AppPreferences;
import utils.AppUtils;

/**
 * A tab that lists what one server call returns, two lines per item, with an optional form above
 * the list. A token the server no longer accepts logs the user out.
 */
public abstract class ServerListFragment extends Fragment {

    /**
     * This list backs the adapter directly, so it must change only on the main thread and be
     * followed by notifyDataSetChanged.
     */
    protected final ArrayList<JSONObject> items = new ArrayList<>();
    protected AppPreferences session;
    protected ApplicationLevel appLevel;
    protected View form;
    protected EditText input;
    private ProgressBar progress;
    private TextView message;
    private ArrayAdapter<JSONObject> adapter;

    /** The server call; runs on a background thread. */
    protected abstract ApiResponse fetch() throws IOException;

    /** The listed items of the answer: its "data" array, unless the tab's answer differs. */
    protected JSONArray itemsOf(JSONObject body) throws JSONException {
        return body.getJSONArray("data");
    }

    protected String firstLine(JSONObject item) {
        return item.optString("title");
    }

    protected abstract String secondLine(JSONObject item);

    /**
     * Taps do nothing unless a subclass overrides this.
     */
    protected void onItemClick(JSONObject item) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        session = AppPreferences.getInstance(requireContext());
        appLevel = ApplicationLevel.getInstance();
        form = root.findViewById(R.id.list_form);
        input = root.findViewById(R.id.list_input);
        progress = root.findViewById(R.id.list_progress);
        message = root.findViewById(R.id.list_message);
        ListView list = root.findViewById(R.id.list_items);
        adapter = new ArrayAdapter<JSONObject>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass call inflates or recycles the two-line row. Both lines are then
                // overwritten, replacing the toString text ArrayAdapter put in text1.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(firstLine(getItem(position)));
                ((TextView) row.findViewById(android.R.id.text2)).setText(secondLine(getItem(position)));
                return row;
            }
        };
        list.setAdapter(adapter);
        // The position indexes items directly, which matches because the adapter is backed by the
        // same list.
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        load();
        return root;
    }

    protected void load() {
        // Each call starts a new task, so calls in quick succession can overlap, and each one
        // clears and refills the list when it finishes.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Whether a server call failed; true (and the reason shown) when it did, false for a 200 answer. */
    protected boolean handleFailure(ApiResponse response) {
        // This exact body means the stored token was rejected. The user is logged out and the host
        // activity is closed, whatever the status code.
        if (response.getBody().equals("Auth token do not match")) {
            AppUtils.logout(requireContext());
            requireActivity().finish();
            return true;
        }
        // Any other non-200 status shows the generic error label.
        if (response.getStatusCode() != 200) {
            message.setText(appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"));
            message.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private class LoadTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            try {
                return fetch();
            } catch (IOException e) {
                return new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // The fragment may have been detached during the call, and its views and context must
            // not be touched then.
            if (!isAdded()) return;
            progress.setVisibility(View.GONE);
            if (handleFailure(response)) return;
            // The list is cleared before parsing, so a malformed body leaves an empty list rather
            // than the previous one. A failure partway through keeps the items read before it.
            items.clear();
            try {
                JSONArray array = itemsOf(new JSONObject(response.getBody()));
                for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            // An empty result shows the nothing_here label, whether it came from an empty array or
            // a parse failure.
            if (items.isEmpty()) {
                message.setText(appLevel.getLabel(R.string.nothing_here, "nothing_here"));
                message.setVisibility(View.VISIBLE);
            }
        }
    }
}
