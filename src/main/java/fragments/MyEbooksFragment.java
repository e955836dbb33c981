/*
 * Fetches the user's books or assessments from one endpoint, choosing the type from TAB_TITLE and
 * narrowing it by optional category and search arguments. The answer's items sit one level deeper
 * than the base class expects, so itemsOf is overridden. Only assessment rows react to taps.
 */
package fragments;

import android.content.Intent;

import com.galridex.reader.activity.AssessmentDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;

/** The user's eBooks, or assessments for the "My Assessments" tab, optionally searched. */
public class MyEbooksFragment extends ServerListFragment {

    @Override
    protected ApiResponse fetch() throws IOException {
        HashMap<String, String> params = new HashMap<>();
        // Only the exact title "My Assessments" selects assessments; any other title, or none,
        // asks for books.
        params.put("type", "My Assessments".equals(requireArguments().getString("TAB_TITLE")) ? "assessments" : "books");
        String subTab = requireArguments().getString("SUB_TAB_TITLE", "");
        // Empty sub-tab or query arguments are left out of the request rather than sent blank.
        if (!subTab.isEmpty()) params.put("category", subTab);
        String query = requireArguments().getString("SEARCH_QUERY", "");
        if (!query.isEmpty()) params.put("searchQuery", query);
        return ApiClient.get("v1/users/circleData/get", params, true);
    }

    @Override
    protected JSONArray itemsOf(JSONObject body) throws JSONException {
        // This expects {"data": {"data": [...]}}. A missing level throws JSONException, which the
        // base class catches, leaving the list empty.
        return body.getJSONObject("data").getJSONArray("data");
    }

    @Override
    protected String secondLine(JSONObject item) {
        return item.optString("author");
    }

    /** An assessment opens its detail screen, from where it is taken. */
    @Override
    protected void onItemClick(JSONObject item) {
        if ("My Assessments".equals(requireArguments().getString("TAB_TITLE"))) {
            startActivity(new Intent(requireContext(), AssessmentDetailActivity.class)
                    .putExtra("ASSESSMENT_id", item.optString("_id")).putExtra("ASSESSMENT_TITLE", item.optString("title")));
        }
    }
}
