/*
 * Lists forum posts, with each post's text as the first line and its author as the second, and
 * reuses the base form to post new ones. A post runs PostTask in the background. On success it
 * clears the input and calls load() to fetch the whole list again, so the new post appears only
 * through the server's answer.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.harikrishnan.learners.R;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import utils.AppUtils;

/** The public forum: everyone's posts, newest first, and a box to post one. */
public class DiscussionFragment extends ServerListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        form.setVisibility(View.VISIBLE);
        input.setHint(appLevel.getLabel(R.string.write_post, "write_post"));
        view.findViewById(R.id.list_send).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Blank or whitespace-only input is ignored, and the trimmed text is what gets posted.
            if (!text.isEmpty()) new PostTask(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    @Override
    protected ApiResponse fetch() throws IOException {
        return ApiClient.get("forum/posts", new HashMap<>());
    }

    @Override
    protected String firstLine(JSONObject item) {
        return item.optString("text");
    }

    @Override
    protected String secondLine(JSONObject item) {
        return item.optString("author");
    }

    private class PostTask extends AsyncTask<Void, Void, ApiResponse> {
        private final String text;

        PostTask(String text) {
            this.text = text;
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("text", text);
            try {
                return ApiClient.post("forum/posts", params);
            } catch (IOException e) {
                // A network failure becomes an empty response with the default code, so
                // onPostExecute handles it like any other server answer.
                return new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // UI work is skipped when the fragment was detached while posting. A failure keeps the
            // typed text, so it can be sent again.
            if (!isAdded() || handleFailure(response)) return;
            input.setText("");
            load();
        }
    }
}
