/*
 * Shows the sales filters as a bottom sheet, preset from the arguments STATUS, CHANNEL, ITEM_ID
 * and ITEM_TITLE, and hands the choice to a FiltersListener that must be set before a button is
 * pressed. Status and channel are radio groups whose buttons carry their values as view tags. The
 * item spinner is backed by two parallel lists, ids and titles, whose entry 0 means all items. The
 * preset item is listed at once, and a background load then appends every other item found in the
 * account's transactions.
 */
package app.mycourses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatSpinner;

import com.galridex.applicationlevel.ApplicationLevel;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;

/**
 * Bottom sheet where the sales list's status, channel and item filters are chosen. The items offered
 * are those found in the account's transactions.
 */
public class TransactionFiltersSheet extends BottomSheetDialogFragment {
    private FiltersListener filtersListener;
    private RadioGroup statusGroup, channelGroup;
    private AppCompatSpinner itemSpinner;
    private ArrayAdapter<String> itemAdapter;
    /**
     * Parallel to itemTitles: one index gives an item's id and its shown title, and the spinner
     * position indexes both.
     */
    private final ArrayList<String> itemIds = new ArrayList<>();
    private final ArrayList<String> itemTitles = new ArrayList<>();
    private String selectedItemId = "";

    public interface FiltersListener {
        void applyFilters(String status, String channel, String itemId, String itemTitle);

        void resetFilters();
    }

    public void setFiltersListener(FiltersListener filtersListener) {
        this.filtersListener = filtersListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transaction_filters_sheet, container, false);
        statusGroup = view.findViewById(R.id.status_group);
        channelGroup = view.findViewById(R.id.channel_group);
        itemSpinner = view.findViewById(R.id.item_spinner);
        Bundle args = requireArguments();
        // Missing arguments fall back to "All"; a value that matches no button's tag checks the
        // group's first child instead.
        checkTagged(statusGroup, args.getString("STATUS", "All"));
        checkTagged(channelGroup, args.getString("CHANNEL", "All"));

        itemIds.clear();
        itemTitles.clear();
        // Entry 0 has the empty id and stands for all items.
        addItem("", getString(R.string.sales_all));
        selectedItemId = args.getString("ITEM_ID", "");
        // When no item was preset, ITEM_ID is "" and this call is skipped as a duplicate of entry
        // 0, so the lists keep one entry and the selection below is position 0.
        addItem(selectedItemId, args.getString("ITEM_TITLE", ""));
        itemAdapter = new ArrayAdapter<>(requireActivity(), R.layout.item_course_search, R.id.autoCompleteItem, itemTitles);
        itemSpinner.setAdapter(itemAdapter);
        itemSpinner.setSelection(itemIds.indexOf(selectedItemId));

        view.findViewById(R.id.apply_filters_button).setOnClickListener(this::onApply);
        view.findViewById(R.id.reset_filters_button).setOnClickListener(this::onReset);
        // The account id is read here on the main thread and handed to the task.
        new ItemsLoadTask(ApplicationLevel.getInstance().getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    private void checkTagged(RadioGroup group, String value) {
        View choice = group.findViewWithTag(value);
        group.check(choice != null ? choice.getId() : group.getChildAt(0).getId());
    }

    private void addItem(String id, String title) {
        // A repeated id is ignored and its first title kept, so the two lists stay the same length
        // and aligned.
        if (!itemIds.contains(id)) {
            itemIds.add(id);
            itemTitles.add(title);
        }
    }

    private static String checkedTag(RadioGroup group) {
        return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
    }

    private void onApply(View v) {
        int position = itemSpinner.getSelectedItemPosition();
        filtersListener.applyFilters(checkedTag(statusGroup), checkedTag(channelGroup),
                itemIds.get(position), position == 0 ? "" : itemTitles.get(position));
        dismiss();
    }

    private void onReset(View v) {
        filtersListener.resetFilters();
        dismiss();
    }

    /** Collects the distinct items of the account's transactions for the item choice. */
    private class ItemsLoadTask extends AsyncTask<Void, Void, JSONArray> {
        private final String accountId;

        ItemsLoadTask(String accountId) {
            this.accountId = accountId;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                ApiResponse response = ApiClient.get("transactions/" + accountId + "/get", new HashMap<>());
                // Any other status, or an exception, ends in an empty array, which leaves only the
                // preset entries.
                if (response.getStatusCode() == 200) {
                    return new JSONObject(response.getBody()).getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONArray();
        }

        @Override
        protected void onPostExecute(JSONArray transactions) {
            // The sheet may have been dismissed before the answer arrives; then nothing is
            // touched.
            if (!isAdded()) {
                return;
            }
            for (int i = 0; i < transactions.length(); i++) {
                JSONArray items = transactions.optJSONObject(i).optJSONArray("items");
                // Transactions with no "items" array are skipped.
                for (int j = 0; items != null && j < items.length(); j++) {
                    addItem(items.optJSONObject(j).optString("id"), items.optJSONObject(j).optString("title"));
                }
            }
            itemAdapter.notifyDataSetChanged();
            // Re-applied after the adapter change so the preset item stays selected; its position
            // never moves because new items are only appended.
            itemSpinner.setSelection(itemIds.indexOf(selectedItemId));
        }
    }
}
