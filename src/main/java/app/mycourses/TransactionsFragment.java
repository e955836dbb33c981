/*
 * Shows a paged list of sales transactions with summary totals, filtered by date range, payment
 * status, channel and item. The date spinner, the custom from/to picker, the filter chips and the
 * filter bottom sheet each change the filter fields and start a fresh load through
 * loadTransactions, which cancels any earlier TransactionsLoadTask and starts a new one. The task
 * builds the query from those fields off the main thread and parses the totals, per-currency
 * amounts and commission, and one page of 12 rows. Back on the main thread it appends the rows to
 * the list shared with TransactionsAdapter and fills the summary views. setupView must run before
 * any load, because it creates the adapter and reads the preferences the task uses for commission.
 */
package app.mycourses;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.TransactionEntity;

import utils.AppUtils;
import utils.AppPreferences;
import adapters.TransactionsAdapter;
import network.ApiClient;
import network.ApiResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment implements
        TransactionsAdapter.AdapterCallback,TransactionFiltersSheet.FiltersListener {
    /**
     * Value of dateRange when the spinner's third option is chosen. setupView and the "DAYS"
     * argument lookup match against this same string, so changing it changes all three.
     */
    private final static String CUSTOM_DATE_RANGE = "date_range";
    private ApplicationLevel appLevel;
    private AppPreferences settings;
    private TransactionFiltersSheet filtersSheet;

    private RecyclerView transactionsRecycler;
    private ProgressBar progressBar, footerProgressBar;
    private TextView totalTransactionsText, successfulTransactionsText, transactionAmountText, affiliateCommissionText, noDataText;
    private TextInputEditText fromDateInput, toDateInput;
    private AppCompatSpinner dateSpinner;
    private LinearLayout datePickerContainer, statusTagParent, channelTagParent, itemTagParent;
    private TextView statusTagText, channelTagText, itemTagText;
    private HorizontalScrollView tagsScroll;
    private DatePickerDialog datePickerDialog;

    private TransactionsAdapter adapter;
    /**
     * The one list handed to every adapter this fragment creates. Fresh loads clear it first, and
     * each finished task appends its page to it.
     */
    private final ArrayList<TransactionEntity> transactions = new ArrayList<>();
    /**
     * True while the current load fetches the next page. onPreExecute reads it to decide whether
     * to advance the offset or reset it.
     */
    private boolean loadingMore = false;
    /**
     * Most recently started task. loadTransactions cancels it before starting another.
     */
    private TransactionsLoadTask loadTask;
    /**
     * Number of rows to skip, sent as "skip". It moves in steps of 12 to match the "limit" of each
     * request.
     */
    private int offset = 0;
    /**
     * Sent as createdDate: "7days", "30days", CUSTOM_DATE_RANGE, or "custom-<from>-<to>" once a
     * custom range is applied.
     */
    private String dateRange = "7days", currencySymbol;
    private int totalCount = 0, successfulCount = 0;
    /**
     * "All" for the status and channel, and an empty itemId, mean that filter adds nothing to the
     * query.
     */
    private String statusFilter = "All", channelFilter = "All", itemId = "", itemTitle = "";
    /**
     * Whether the custom from/to picker is shown. While it is true, setupView starts no automatic
     * load.
     */
    private boolean customRange = false;

    /**
     * Spinner position last acted on. -1 means none yet. It is a field of the fragment rather than
     * the view, so it is still set when the view is rebuilt.
     */
    private int selectedDatePosition = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
    }

    /**
     * Inflates the layout, binds every view, fills the labels from appLevel and wires the click
     * handlers. It then sets the grid and builds the date spinner, which may trigger the first
     * load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.transactions_fragment, container, false);
        transactionsRecycler = view.findViewById(R.id.transactions_recycler_view);
        progressBar = view.findViewById(R.id.transactions_progress_bar);
        footerProgressBar = view.findViewById(R.id.footer_progress_bar);
        totalTransactionsText = view.findViewById(R.id.total_transactions_text_view);
        successfulTransactionsText = view.findViewById(R.id.successful_transactions_text_view);
        transactionAmountText = view.findViewById(R.id.transaction_amount_text_view);
        affiliateCommissionText = view.findViewById(R.id.affiliate_commission_text_view);
        noDataText = view.findViewById(R.id.no_data_text);
        MaterialButton dateSelectionBtn = view.findViewById(R.id.date_range_button);
        fromDateInput = view.findViewById(R.id.from_date);
        toDateInput = view.findViewById(R.id.to_date);
        ImageView fromCal = view.findViewById(R.id.from_date_calendar);
        ImageView toCal = view.findViewById(R.id.to_date_calendar);
        datePickerContainer = view.findViewById(R.id.date_picker_container);
        dateSpinner = view.findViewById(R.id.date_spinner);

        statusTagParent = view.findViewById(R.id.status_tag_parent);
        channelTagParent = view.findViewById(R.id.channel_tag_parent);
        itemTagParent = view.findViewById(R.id.item_tag_parent);
        ImageView statusRemove = view.findViewById(R.id.status_tag_icon);
        ImageView channelRemove = view.findViewById(R.id.channel_tag_icon);
        ImageView itemRemove = view.findViewById(R.id.item_tag_icon);
        statusTagText = view.findViewById(R.id.status_tag_text);
        channelTagText = view.findViewById(R.id.channel_tag_text);
        itemTagText = view.findViewById(R.id.item_tag_text);
        tagsScroll = view.findViewById(R.id.tags_parent);

        TextView totalTransactionsLabel = view.findViewById(R.id.total_transactions_label);
        TextView successfulTransactionsLabel = view.findViewById(R.id.successful_transactions_label);
        TextView transactionAmountLabel = view.findViewById(R.id.transaction_amount_label);
        TextView affiliateCommissionLabel = view.findViewById(R.id.affiliate_commission_label);
        TextView transactionsLabel = view.findViewById(R.id.transactions);
        TextView filtersLabel = view.findViewById(R.id.filter_btn);

        appLevel = ApplicationLevel.getInstance();
        totalTransactionsLabel.setText(appLevel.getLabel(R.string.total_transactions_label, "total_transactions_label"));
        successfulTransactionsLabel.setText(appLevel.getLabel(R.string.successful_transactions_label, "successful_transactions_label"));
        transactionAmountLabel.setText(appLevel.getLabel(R.string.transaction_amount_label, "transaction_amount_label"));
        affiliateCommissionLabel.setText(appLevel.getLabel(R.string.affiliate_commission_label, "affiliate_commission_label"));
        transactionsLabel.setText(appLevel.getLabel(R.string.transactions, "transactions"));
        filtersLabel.setText(appLevel.getLabel(R.string.filters, "filters"));

        dateSelectionBtn.setOnClickListener(this::onDateRangeApply);
        fromCal.setOnClickListener(this::onFromDateCalendarClick);
        toCal.setOnClickListener(this::onToDateCalendarClick);
        fromDateInput.setOnClickListener(this::onFromDateClick);
        toDateInput.setOnClickListener(this::onToDateClick);
        statusRemove.setOnClickListener(this::clearStatusFilter);
        channelRemove.setOnClickListener(this::clearChannelFilter);
        itemRemove.setOnClickListener(this::clearItemFilter);
        filtersLabel.setOnClickListener(this::openFilters);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        transactionsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        // Runs after transactionsRecycler is bound, because the restore path in setupDateSpinner
        // calls setupView, which sets the adapter on it.
        setupDateSpinner();
        return view;
    }

    private void onFromDateCalendarClick(View v) {
        showDatePicker(true);
    }

    private void onToDateCalendarClick(View v) {
        showDatePicker(false);
    }

    private void onFromDateClick(View v) {
        showDatePicker(true);
    }

    private void onToDateClick(View v) {
        showDatePicker(false);
    }

    private void clearStatusFilter(View v) {
        statusFilter = "All";
        statusTagParent.setVisibility(View.GONE);
        // Re-applies the remaining filters unchanged, so the list reloads from offset 0 with only
        // the status filter dropped.
        applyFilters(statusFilter, channelFilter, itemId, itemTitle);
    }

    private void clearChannelFilter(View v) {
        channelFilter = "All";
        channelTagParent.setVisibility(View.GONE);
        applyFilters(statusFilter, channelFilter, itemId, itemTitle);
    }

    private void clearItemFilter(View v) {
        itemId = "";
        itemTitle = "";
        itemTagParent.setVisibility(View.GONE);
        applyFilters(statusFilter, channelFilter, itemId, itemTitle);
    }

    private void openFilters(View v) {
        showFilterSheet();
    }

    /**
     * DatePicker months are zero-based, so 1 is added. Day 5, month index 2 and year Y give
     * "5/3/Y". The same text is later sent to the server inside dateRange.
     */
    private void setDateText(boolean isFromDate, DatePicker view, int year, int month, int dayOfMonth) {
        if (isFromDate) {
            fromDateInput.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
        } else {
            toDateInput.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
        }
    }

    /**
     * Loads one page of transactions and the summary totals. doInBackground returns "true" on a
     * parsed page, "false" on any failure, or the server's auth-mismatch body. onPostExecute acts
     * on that result only if the fragment is still attached.
     */
    public class TransactionsLoadTask extends AsyncTask<Void, String, String> {
        String amountText, commissionText;
        final ArrayList<TransactionEntity> rows = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {

            // If building or sending the request throws, this default response, with an empty
            // body, is what the checks below examine.
            String errorText = AppUtils.defaultErrorMessage;
            ApiResponse response = new ApiResponse("", errorText);
            try {
                Map<String, String> reqParams = new HashMap<>();
                // "limit" must stay at 12 to match the offset step in onPreExecute. "skip" reads
                // offset, which onPreExecute has already set on the main thread before this method
                // runs.
                reqParams.put("limit", "12");
                reqParams.put("skip", offset + "");
                reqParams.put("sortBy", "createdDate");
                // Sorts by creation date with direction -1, so the newest transactions come first.
                reqParams.put("sortDir", "-1");
                reqParams.put("timezoneOffset", String.valueOf(getTimezoneOffsetMinutes()));

                JSONObject queryData = new JSONObject();
                String channelId;
                // Each status choice maps to the response code the server filters on. "All", or
                // any other value, adds no RESPCODE key.
                if (statusFilter.equalsIgnoreCase("Success")) {
                    queryData.put("RESPCODE", "01");
                } else if (statusFilter.equalsIgnoreCase("Initiated")) {
                    queryData.put("RESPCODE", "123456");
                } else if (statusFilter.equalsIgnoreCase("Refund")) {
                    queryData.put("RESPCODE", "REFUND");
                }
                // The "Android" choice is sent as channel id "WAP". Any other value, including
                // "All", adds no CHANNELID key.
                if (channelFilter.equalsIgnoreCase("Web")) {
                    channelId = "WEB";
                    queryData.put("CHANNELID", channelId);
                } else if (channelFilter.equalsIgnoreCase("Android")) {
                    channelId = "WAP";
                    queryData.put("CHANNELID", channelId);
                } else if (channelFilter.equalsIgnoreCase("iOS")) {
                    channelId = "iOS";
                    queryData.put("CHANNELID", channelId);
                }
                if (!itemId.isEmpty()) {
                    queryData.put("items.id", itemId);
                }
                queryData.put("createdDate", dateRange);

                reqParams.put("queryData", queryData.toString());
                // The account id from appLevel is part of the path, so each account sees only its
                // own transactions.
                response = ApiClient.get("/transactions/" + appLevel.getAccountId() + "/get", reqParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Checked before the status code so that onPostExecute can tell this case apart and
            // log the user out.
            if ("Auth token do not match".equals(response.getBody())) return response.getBody();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response.getBody());
                    // These fields are written here even if parsing fails further down, but they
                    // only reach the views on a "true" result.
                    totalCount = responseJson.optInt("total", 0);
                    JSONObject successObject = responseJson.optJSONObject("successfulTransactionData");
                    // settings is assigned in setupView. A task started before setupView would
                    // fail here, and the catch for JSONException would not handle it.
                    double commissionPercent = settings.getCommissionPercent();
                    successfulCount = 0;
                    if (successObject != null) {
                        // With one currency, its count is the successful count. If the object is
                        // missing or empty, amountText and commissionText stay null and
                        // successfulCount stays 0.
                        if (successObject.length() == 1) {
                            Iterator<String> currencies = successObject.keys();
                            while (currencies.hasNext()) {
                                String currencyCode = currencies.next();
                                JSONObject currencyObj = successObject.getJSONObject(currencyCode);

                                successfulCount = currencyObj.optInt("count", 0);
                                double amount = currencyObj.optDouble("amount", 0.0);
                                // The symbol comes from the currency code, not from
                                // currencySymbol. For an amount of 1500.0 with a commission of 10
                                // percent, amountText is the symbol followed by 1500.0 and
                                // commissionText is the symbol followed by 150.0.
                                amountText = AppUtils.getCurrencySymbol(currencyCode) + amount;
                                if (amount > 0) {
                                    commissionText = AppUtils.getCurrencySymbol(currencyCode) + (amount * commissionPercent / 100.0);
                                } else {
                                    commissionText = "-";
                                }
                            }
                        } else if (successObject.length() > 1) {
                            // Each currency is prefixed with "|", and substring(1) drops the first
                            // bar. Two currencies give text such as "A100.0|B20.0" and
                            // "A10.0|B2.0". The builders are never empty here, since length is
                            // above 1.
                            StringBuilder amountStr = new StringBuilder();
                            StringBuilder commissionStr = new StringBuilder();

                            // Counts are summed over all currencies of this response
                            successfulCount = 0;
                            Iterator<String> currencies = successObject.keys();
                            while (currencies.hasNext()) {
                                String currencyCode = currencies.next();
                                JSONObject currencyObj = successObject.getJSONObject(currencyCode);

                                successfulCount += currencyObj.optInt("count", 0);
                                double amount = currencyObj.optDouble("amount", 0.0);

                                amountStr.append("|").append(AppUtils.getCurrencySymbol(currencyCode)).append(amount);
                                if (amount > 0) {
                                    commissionStr.append("|").append(AppUtils.getCurrencySymbol(currencyCode)).append(amount * commissionPercent / 100.0);
                                } else {
                                    commissionStr.append("|").append("-");
                                }
                            }
                            amountText = amountStr.substring(1);
                            commissionText = commissionStr.substring(1);
                        }
                    }

                    // A missing "data" array throws, and the method returns "false".
                    JSONArray dataArray = responseJson.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject cartItem = dataArray.getJSONObject(i);
                        TransactionEntity transaction = parseTransaction(cartItem);
                        // Rows are kept on the task and join the adapter's list in onPostExecute,
                        // which a cancelled task never reaches.
                        rows.add(transaction);
                    }
                    return "true";
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // The task can finish after the fragment is detached. Its rows are then dropped and no
            // view is touched.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            // Both spinners are hidden and loadingMore is cleared whatever the result, so a failed
            // page does not leave the footer spinning.
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            // status is never null, because doInBackground returns only fixed strings or a body
            // already equal to this text.
            if (status.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(getActivity());
                getActivity().finish();
            } else {
                if (status.equalsIgnoreCase("true")) {
                    // Rows are appended, not set. Fresh loads rely on their callers having cleared
                    // the list, while a next page simply extends it.
                    transactions.addAll(rows);
                    adapter.notifyDataSetChanged();
                    updateDatePickerVisibility();
                    updateTagViews();
                    totalTransactionsText.setText(String.valueOf(totalCount));
                    successfulTransactionsText.setText(String.valueOf(successfulCount));
                    transactionAmountText.setText(amountText);
                    affiliateCommissionText.setText(commissionText);

                    // Counts the adapter's items, which are the shared list, so the message
                    // appears only when no page so far has returned any row.
                    if (adapter.getItemCount() == 0) {
                        noDataText.setText(appLevel.getLabel(R.string.no_data_found, "no_data_found"));
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(),
                            appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG).show();
                }
            }
            // The adapter's shared loading flag is cleared on every completion, success or
            // failure.
            if (TransactionsAdapter.isLoading) {
                TransactionsAdapter.isLoading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);
            // Runs on the main thread before doInBackground. Paging goes 0, 12, 24, and so on,
            // while any fresh load starts again at 0.
            if (loadingMore) {
                offset = offset + 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                offset = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any missing required key throws and fails the whole page. The amount uses the resource
     * currencySymbol, not the transaction's own currency.
     */
    private TransactionEntity parseTransaction(JSONObject cartObj) throws JSONException {
        TransactionEntity transaction = new TransactionEntity();
        transaction.setAmount(currencySymbol + cartObj.getDouble("TXNAMOUNT"));
        transaction.setChannel(cartObj.getString("CHANNELID"));
        JSONObject dateObj = cartObj.getJSONObject("createdDate");
        transaction.setDate(AppUtils.formatDate(dateObj.getString("$date")));
        transaction.setStatus(cartObj.getString("STATUS"));
        transaction.setUserName(cartObj.getString("userName"));
        transaction.setUserPhone(cartObj.getString("userPhone"));
        transaction.setTxnId(cartObj.getString("TXNID"));
        transaction.setOrderId(cartObj.getString("ORDERID"));
        StringBuilder chipStr = new StringBuilder();
        JSONArray cartItemsArray = cartObj.getJSONArray("items");
        // Item titles are joined with a leading ", " before each one. Titles "A" and "B" give ",
        // A, B", and the substring below turns that into "A, B". An empty items array gives "".
        for (int j = 0; j < cartItemsArray.length(); j++) {
            JSONObject itemObj = cartItemsArray.getJSONObject(j);
            chipStr.append(", ").append(itemObj.getString("title"));
        }
        transaction.setItems(chipStr.substring(Math.min(2, chipStr.length())));

        // The thumbnail URL is built from the API base URL and the buyer's userId.
        String imageUrl = ApiClient.getBaseUrl() + "profile/" + cartObj.getString("userId") + "/thumb";
        transaction.setProfilePicUrl(imageUrl);
        return transaction;
    }

    /**
     * Each chip is visible only when its filter differs from the default. The scroll row holding
     * the chips is shown only if at least one chip is visible. The chip texts are set either way.
     */
    private void updateTagViews() {
        boolean hasTags = false;
        if (statusFilter.equalsIgnoreCase("All")) {
            statusTagParent.setVisibility(View.GONE);
        } else {
            statusTagParent.setVisibility(View.VISIBLE);
            hasTags = true;
        }
        if (channelFilter.equalsIgnoreCase("All")) {
            channelTagParent.setVisibility(View.GONE);
        } else {
            channelTagParent.setVisibility(View.VISIBLE);
            hasTags = true;
        }
        if (itemId.isEmpty()) {
            itemTagParent.setVisibility(View.GONE);
        } else {
            itemTagParent.setVisibility(View.VISIBLE);
            hasTags = true;
        }

        statusTagText.setText(statusFilter);
        channelTagText.setText(channelFilter);
        itemTagText.setText(itemTitle);

        if (hasTags) {
            tagsScroll.setVisibility(View.VISIBLE);
        } else {
            tagsScroll.setVisibility(View.GONE);
        }
    }

    private void updateDatePickerVisibility() {
        datePickerContainer.setVisibility(customRange ? View.VISIBLE : View.GONE);
    }

    /**
     * The three options must stay in this order: positions 0 to 2 map to "7days", "30days" and
     * CUSTOM_DATE_RANGE in the listener and in the argument lookup below.
     */
    private void setupDateSpinner() {
        ArrayList<String> dateOptions = new ArrayList<>();
        dateOptions.add(appLevel.getLabel(R.string.last_7_days, "last_7_days"));
        dateOptions.add(appLevel.getLabel(R.string.last_30_days, "last_30_days"));
        dateOptions.add(appLevel.getLabel(R.string.date_range, "date_range"));
        final ArrayAdapter<String> dateSpinnerAdapter = new ArrayAdapter<>(requireActivity(),
                R.layout.item_course_search, R.id.autoCompleteItem, dateOptions);
        dateSpinner.setAdapter(dateSpinnerAdapter);
        // Restores the choice kept across view recreation and loads it again into the new views.
        // The listener below then ignores that same position.
        if (selectedDatePosition != -1) {
            dateSpinner.setSelection(selectedDatePosition);
            transactions.clear();
            setupView();
        } else if (getArguments() != null) dateSpinner.setSelection(Math.max(0, Arrays.asList("7days", "30days", CUSTOM_DATE_RANGE).indexOf(getArguments().getString("DAYS"))));
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Reselecting the position already acted on does nothing, which stops a duplicate
                // load after the restore above.
                if (selectedDatePosition == position) return;
                selectedDatePosition = position; // Save user selection

                switch (position) {
                    case 0:
                        dateRange = "7days";
                        break;
                    case 1:
                        dateRange = "30days";
                        break;
                    case 2:
                        dateRange = CUSTOM_DATE_RANGE;
                        break;
                    default:
                        dateRange = "7days";
                        break;
                }
                // Clearing first makes setupView's empty-list check start a fresh load. For the
                // custom range the load waits for onDateRangeApply instead.
                transactions.clear();
                setupView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Dismisses any open picker first, so only one dialog is open at a time. The new one starts on
     * today's date and writes the picked date into the from or to field.
     */
    private void showDatePicker(final boolean isFromDate) {
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(getActivity(),
                (view, year1, monthOfYear, dayOfMonth) -> setDateText(isFromDate, view, year1, monthOfYear, dayOfMonth),
                year, month, day);
        datePickerDialog.show();
    }

    /**
     * Reuses a single sheet instance, dismissing it if it is already shown. The current filters
     * are passed as arguments, and this fragment is set as the listener, so the sheet's choices
     * come back through applyFilters or resetFilters.
     */
    private void showFilterSheet() {
        if (filtersSheet == null) {
            filtersSheet = new TransactionFiltersSheet();
        } else if (filtersSheet.isAdded()) {
            filtersSheet.dismiss();
        }
        Bundle filterData = new Bundle();
        filterData.putString("CHANNEL", channelFilter);
        filterData.putString("STATUS", statusFilter);
        filterData.putString("ITEM_ID", itemId);
        filterData.putString("ITEM_TITLE", itemTitle);
        filtersSheet.setArguments(filterData);
        filtersSheet.setFiltersListener(this);
        if (getFragmentManager() != null) {
            filtersSheet.show(getFragmentManager(), "TransactionFiltersBottomSheet");
        }
    }

    private int getTimezoneOffsetMinutes() {
        TimeZone tz = TimeZone.getDefault();
        long offsetInMillis = tz.getOffset(System.currentTimeMillis());

        // getOffset counts the daylight saving in force now, and the sign is flipped so that zones
        // east of UTC give a negative count: UTC+5:30 is 19,800,000 ms, which is 330 minutes and is
        // sent as -330.
        return -(int) TimeUnit.MILLISECONDS.toMinutes(offsetInMillis);
    }

    /**
     * Both dates are required. From "1/2/Y" and to "3/4/Y" the range becomes "custom-1/2/Y-3/4/Y".
     * customRange is set so that the picker stays visible through the updateDatePickerVisibility
     * call after the load.
     */
    private void onDateRangeApply(View view) {
        if (fromDateInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), appLevel.getLabel(R.string.from_date_empty, "from_date_empty"), Toast.LENGTH_SHORT).show();
            return;
        } else if (toDateInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), appLevel.getLabel(R.string.to_date_empty, "to_date_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        transactions.clear();
        customRange = true;
        dateRange = "custom-" + fromDateInput.getText() + "-" + toDateInput.getText();
        loadTransactions(false);
    }

    /**
     * Skip value of the most recently prepared request, exposed to the adapter.
     */
    @Override
    public int getOffset() {
        return offset;
    }

    /**
     * The flag is stored before the task starts so that onPreExecute sees it. The thread-pool
     * executor runs the task in parallel rather than queueing it behind other AsyncTasks on the
     * default serial executor.
     */
    @Override
    public void loadTransactions(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // A cancelled AsyncTask never reaches onPostExecute, so only the newest task adds its rows
        // and updates the views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new TransactionsLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the filter sheet and by each chip's remove icon. All four values are replaced, and
     * the list reloads from offset 0.
     */
    @Override
    public void applyFilters(String statusValue, String channelValue, String itemIdValue, String itemTitleValue) {
        statusFilter = statusValue;
        channelFilter = channelValue;
        itemId = itemIdValue;
        itemTitle = itemTitleValue;

        transactions.clear();
        offset = 0;
        loadTransactions(false);
    }

    /**
     * Restores the status, channel and item id defaults and reloads from offset 0.
     */
    @Override
    public void resetFilters() {
        statusFilter = "All";
        channelFilter = "All";
        itemId = "";

        transactions.clear();
        offset = 0;
        loadTransactions(false);
    }

    /**
     * Derives customRange from dateRange, then sets the title, currency symbol and preferences,
     * and binds a new adapter over the shared list. It loads only when the list is empty and no
     * custom range is selected, so a custom range waits until the user applies dates.
     */
    void setupView() {
        customRange = dateRange != null && dateRange.equalsIgnoreCase(CUSTOM_DATE_RANGE);
        updateDatePickerVisibility();

        if (getActivity() != null) {
            getActivity().setTitle(appLevel.getLabel(R.string.sales, "sales"));
        }
        currencySymbol = getString(R.string.currency_symbol);
        settings = AppPreferences.getInstance(getActivity());

        adapter = new TransactionsAdapter(getActivity(), transactions, this);
        transactionsRecycler.setAdapter(adapter);

        if (transactions.size() == 0 && !customRange)
            loadTransactions(false);
    }
}
