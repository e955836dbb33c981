/*
 * Polls the item's chat: each GET answer replaces the shown lines and, while the fragment is still
 * resumed, queues the next GET REFRESH_MILLIS later on the main handler. onResume starts the cycle
 * and onPause removes the queued refresh, so polling runs only while the chat is shown. A sent
 * message goes out as a POST, and a successful POST triggers an immediate GET. Every request
 * carries the CHAT_TOKEN argument, and the blocked and liveChat flags reach the listener only when
 * they differ from the previous answer's.
 */
package chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;
import network.ApiResponse;

/**
 * An item's live chat (arguments ITEM_ID, ITEM_TITLE, FNAME, CHAT_TOKEN): the messages from the
 * server, refreshed every few seconds while shown, and the user's own sent to it. It tells its
 * listener whether the item's chat is open and whether this user may write in it.
 */
public class ChatFragment extends Fragment {

    public interface Listener {
        void onChatBlockedChanged(boolean blocked);

        void onChatAvailabilityChanged(boolean liveChat);
    }

    private static final long REFRESH_MILLIS = 5000;

    private final List<String> lines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadMessages;
    private Listener listener;
    private ArrayAdapter<String> adapter;
    /**
     * Null until the first answer, so the first answer always reports both flags.
     */
    private Boolean blocked;
    private Boolean available;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, lines);
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    /** Sends the user's message; the list reloads once the server has it. */
    public void sendMessage(String text) {
        Map<String, String> params = chatParams();
        // The sender name is the FNAME argument, or "" when it is absent.
        params.put("name", requireArguments().getString("FNAME", ""));
        params.put("text", text);
        new ChatTask("POST", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadMessages() {
        // Drops a refresh that is already queued, so a send or a resume never leaves two polling
        // cycles running.
        handler.removeCallbacks(refresh);
        new ChatTask("GET", chatParams()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Map<String, String> chatParams() {
        Map<String, String> params = new HashMap<>();
        params.put("chatToken", requireArguments().getString("CHAT_TOKEN", ""));
        return params;
    }

    private String path() {
        return "chat/" + requireArguments().getString("ITEM_ID") + "/messages";
    }

    private void showChat(JSONObject chat) throws JSONException {
        lines.clear();
        JSONArray messages = chat.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            lines.add(message.optString("name") + ": " + message.optString("text"));
        }
        adapter.notifyDataSetChanged();
        boolean isBlocked = chat.optBoolean("blocked", false);
        boolean isAvailable = chat.optBoolean("liveChat", false);
        // Boolean.valueOf(x).equals(null) is false, so on the first answer even blocked=false is
        // reported; after that the listener is called only when the value flips.
        if (listener != null && !Boolean.valueOf(isBlocked).equals(blocked)) {
            listener.onChatBlockedChanged(isBlocked);
        }
        if (listener != null && !Boolean.valueOf(isAvailable).equals(available)) {
            listener.onChatAvailabilityChanged(isAvailable);
        }
        // Stored even when no listener is set, so a listener set later hears only changes from
        // then on.
        blocked = isBlocked;
        available = isAvailable;
    }

    private class ChatTask extends AsyncTask<Void, Void, ApiResponse> {
        private final String method;
        private final Map<String, String> params;
        /**
         * A field initializer runs in the constructor on the calling main thread, so the ITEM_ID
         * argument is read there and not in doInBackground.
         */
        private final String path = path();

        ChatTask(String method, Map<String, String> params) {
            this.method = method;
            this.params = params;
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            try {
                return method.equals("GET") ? ApiClient.get(path, params) : ApiClient.post(path, params);
            } catch (Exception e) {
                e.printStackTrace();
                // A null response counts as unanswered in onPostExecute.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            if (!isAdded()) {
                return;
            }
            // A 200 whose body is not a JSON object still counts as a failure.
            boolean answered = response != null && response.getStatusCode() == 200 && response.getBody().startsWith("{");
            if (method.equals("POST")) {
                if (answered) {
                    loadMessages();
                } else {
                    Toast.makeText(getContext(), ApplicationLevel.getInstance().getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                // A POST never queues a refresh; the GET cycle keeps its own timer.
                return;
            }
            try {
                if (answered) {
                    showChat(new JSONObject(response.getBody()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the fragment was paused while this GET was in flight, nothing is queued, and
            // onResume restarts the cycle.
            if (isResumed()) {
                handler.postDelayed(refresh, REFRESH_MILLIS);
            }
        }
    }
}
