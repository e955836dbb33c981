/*
 * Lists affiliate links or referral codes depending on the IS_LINK argument, which is read again
 * on each use.
 */
package fragments;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;

/** The affiliate's links (IS_LINK), each with its address, or referral codes, each with its code. */
public class LinksFragment extends ServerListFragment {

    private boolean isLink() {
        // A missing argument defaults to false, so codes are listed; the first line comes from the
        // inherited "title".
        return requireArguments().getBoolean("IS_LINK", false);
    }

    @Override
    protected ApiResponse fetch() throws IOException {
        return ApiClient.get(isLink() ? "affiliate/links" : "affiliate/codes", new HashMap<>());
    }

    @Override
    protected String secondLine(JSONObject item) {
        return isLink() ? item.optString("url") : item.optString("code");
    }
}
