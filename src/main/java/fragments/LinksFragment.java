package fragments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;

/** The affiliate's links (IS_LINK) or referral codes, each with what it earns. */
public class LinksFragment extends ServerListFragment {

    private boolean isLink() {
        return requireArguments().getBoolean("IS_LINK", false);
    }

    @Override
    protected ApiResponse fetch() throws IOException {
        return ApiClient.get(isLink() ? "affiliate/links" : "affiliate/codes", new HashMap<>());
    }

    @Override
    protected JSONArray itemsOf(JSONObject body) throws JSONException {
        return body.getJSONArray("data");
    }

    @Override
    protected String firstLine(JSONObject item) {
        return item.optString("title");
    }

    @Override
    protected String secondLine(JSONObject item) {
        return isLink() ? item.optString("url") : item.optString("code");
    }
}
