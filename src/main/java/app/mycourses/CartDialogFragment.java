/*
 * Keeps the cart as one static fragment, so its item list lives as long as the process. Store
 * screens add items with addItem, and other screens read getItems, isCartEmpty and getTotal.
 * Showing the fragment lists the items with their total. Removing an item or clearing the cart
 * calls invalidateOptionsMenu so the activity can redraw its menu, for example a cart badge. Items
 * are JSONObjects matched by "_id".
 */
package app.mycourses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.harikrishnan.learners.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import utils.AppPreferences;

/**
 * The one cart of the app: the store courses picked, their total; tapping one removes it. Checkout
 * opens billing, or login first (IS_CART_READY "true") when no one is signed in.
 */
public class CartDialogFragment extends DialogFragment {

    /**
     * The instance is created when the class loads, and every caller shares it along with its
     * items.
     */
    private static final CartDialogFragment instance = new CartDialogFragment();
    private final ArrayList<JSONObject> items = new ArrayList<>();

    public static CartDialogFragment getInstance() {
        return instance;
    }

    public List<JSONObject> getItems() {
        // This is the live list, so changes made through it change the cart.
        return items;
    }

    public boolean isCartEmpty() {
        return items.isEmpty();
    }

    /** Adds a store course once. */
    public void addItem(JSONObject course) {
        for (JSONObject item : items) {
            // optString gives an empty string for a missing "_id", so a second course without an
            // id is also treated as a duplicate and ignored.
            if (item.optString("_id").equals(course.optString("_id"))) return;
        }
        items.add(course);
    }

    public void clearCart() {
        items.clear();
    }

    public double getTotal() {
        double total = 0;
        // A missing or non-numeric price counts as 0. For example, 499 and 299 total 798.0.
        for (JSONObject item : items) total += item.optDouble("price", 0);
        return total;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        String[] rows = new String[items.size()];
        for (int i = 0; i < rows.length; i++) {
            // Rows are built once, when the dialog is created, in the same order as items. That
            // shared order is what lets the index of the tapped row remove the matching item.
            rows[i] = items.get(i).optString("title") + "  " + items.get(i).optString("price");
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(appLevel.getLabel(R.string.total, "total") + ": " + getTotal())
                .setItems(rows, (dialog, which) -> {
                    // A tap on a list row closes an AlertDialog, so the next showing rebuilds the
                    // rows from the shortened list.
                    items.remove(which);
                    requireActivity().invalidateOptionsMenu();
                })
                .setNeutralButton(appLevel.getLabel(R.string.clear, "clear"), (dialog, which) -> {
                    clearCart();
                    requireActivity().invalidateOptionsMenu();
                })
                .setNegativeButton(appLevel.getLabel(R.string.checkout, "checkout"), (dialog, which) -> checkout())
                .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), null)
                .create();
    }

    private void checkout() {
        // A signed-in user goes straight to billing.
        if (AppPreferences.getInstance(requireContext()).isLoggedIn()) {
            startActivity(new Intent(requireContext(), BillingDetailsActivity.class));
        } else {
            // Otherwise login opens with IS_CART_READY set to the string "true".
            startActivity(new Intent(requireContext(), LoginActivity.class).putExtra("IS_CART_READY", "true"));
        }
    }
}
