/*
 * Lists store courses with their price as the second line. Tapping one adds it to the shared cart
 * dialog's items without opening the dialog.
 */
package fragments;

import android.widget.Toast;

import com.harikrishnan.learners.R;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import app.mycourses.CartDialogFragment;
import network.ApiClient;
import network.ApiResponse;

/** The org's store: the courses on sale. Tapping one puts it in the cart. */
public class StoreFragment extends ServerListFragment {

    @Override
    protected ApiResponse fetch() throws IOException {
        return ApiClient.get("store/courses", new HashMap<>());
    }

    @Override
    protected String secondLine(JSONObject item) {
        return item.optString("currency") + " " + item.optString("price");
    }

    @Override
    protected void onItemClick(JSONObject item) {
        CartDialogFragment.getInstance().addItem(item);
        // The activity rebuilds its options menu so the menu can reflect the changed cart, and a
        // short toast confirms the addition.
        requireActivity().invalidateOptionsMenu();
        Toast.makeText(requireContext(), appLevel.getLabel(R.string.added_to_cart, "added_to_cart"), Toast.LENGTH_SHORT).show();
    }
}
