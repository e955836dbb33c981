/*
 * Shows the user's enrolled courses in a grid. A background task loads them from the server when
 * online, or from a cached response when offline. The same fragment also handles course taps,
 * archiving, report downloads, folder picking and vertical filters. LoadCoursesTask first uploads
 * pending offline reports and progress through syncOfflineData. It then fetches the list with the
 * query from buildFilterJson, parses it into the shared courses list minus archived ids, and
 * caches the raw body. Its onPostExecute shows the list, an empty state, a logout or an error
 * toast. The static flags let other screens ask for a reload or a progress refresh, which onResume
 * applies.
 */
package app.mycourses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.models.LibraryFilterModel;
import com.galridex.reader.models.VerticalFilter;

import models.ErrorResponse;

import adapters.CourseListAdapter;
import adapters.SelectedFilterAdapter;

import utils.AppPreferences;
import utils.AppUtils;
import utils.FragmentArgs;
import utils.LibraryFilterLoader;
import utils.ReportDownloadTask;

import cache.CourseCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fragments.CoursesPagerFragment;

import network.ApiClient;
import network.ApiResponse;

/**
 * Acts as the adapter's listener, so taps, archive, download and folder requests from rows come
 * back to this fragment.
 */
public class MyCoursesFragment extends Fragment implements CourseListAdapter.CourseListListener {

    /**
     * Static, so it is shared by every instance. Other code sets it to ask for a full reload;
     * onResume clears it and calls loadCourses.
     */
    public static boolean reloadCourses;
    public static boolean coursesChanged;
    /**
     * When set, onResume copies progress values from the cached course response onto the entries
     * already in memory, without a network call, then clears the flag.
     */
    public static boolean refreshProgress;
    public Activity activity;
    public String contentType = "courses";
    /**
     * Read from the IS_EMBEDDED argument in onCreateView. When true, loadCourses does nothing and
     * swipe refresh only stops its spinner. The count and filter links are also hidden, and the
     * unarchive tooltip is not shown.
     */
    boolean isEmbedded = false;
    /**
     * Filter options, null until the first showFilters fetch succeeds. Their selected flags feed
     * both buildFilterJson and the selected-filter strip. clearFilters, showSelectedFilters and
     * onFilterRemoved loop over this list, so they need it loaded.
     */
    private ArrayList<VerticalFilter> verticalFilters;
    /**
     * Lets updateCourseList choose the header layout on the first completed load only.
     */
    private Boolean firstLoad = true;
    /**
     * The one list shared with the adapter and the background tasks. parseCourses clears and
     * refills it on a worker thread, and onArchiveCourse positions index into it.
     */
    private final ArrayList<BookEntity> courses = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView selectedFiltersView;
    private CourseListAdapter courseAdapter;
    private RecyclerView courseList;
    private ProgressBar progressBar;
    private TextView noDataText, noDataText2, noDataText3;
    private Button noContentButton, noContentButton2, noContentButton3;
    private LinearLayout separator1, separator2;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView coursesCountText, filtersText;
    private AppPreferences prefs;
    private Context context;
    private ApplicationLevel app;
    private ImageView emptyIcon;
    /**
     * excludedIds holds the archived course ids for the current licence type, as one string from
     * prefs; parseCourses skips any item whose _id appears in it. searchQuery is sent with the
     * list request only when it is not empty.
     */
    private String excludedIds, searchQuery;
    /**
     * Each of these fields holds the latest task of its kind, so a new request of the same kind
     * can cancel the one before it.
     */
    private LoadCoursesTask loadCoursesTask;
    private OpenCourseTask openCourseTask;
    private ArchiveCourseTask archiveTask;
    private ReportDownloadTask reportTask;
    /**
     * Filled in onActivityCreated from a comma list in prefs, splitting on commas with any
     * surrounding whitespace. For example, "a , b" gives [a, b]. Each parseCourse call receives
     * this list; it stays empty when the pref is empty.
     */
    private List<String> visibleCourseIds = new ArrayList<>();
    /**
     * Set when the coupon redemption screen opens, so that onResume can load once on return if the
     * list is still empty.
     */
    private boolean redeemPending = false;
    /**
     * Course id waiting on the folder picker. onActivityResult hands it to the adapter together
     * with the chosen tree.
     */
    private String pendingFolderBookId = "";
    private RelativeLayout parentContainer;
    /**
     * Anchor view for the unarchive tooltip.
     */
    private View tooltipView;

    /**
     * Builds the filter query from the selected vertical filters. Example: two selected ids a and
     * b give {"galridex:resource.galridex:filter1":["a","b"]}. With none selected the result is "{}",
     * and on a JSON error it is "".
     */
    private String buildFilterJson() {
        try {
            JSONObject root = new JSONObject();
            JSONArray filter1Ids = new JSONArray();

            if (verticalFilters != null && !verticalFilters.isEmpty()) {
                for (VerticalFilter filter : verticalFilters) {
                    if (filter.isSelected()) {
                        filter1Ids.put(filter.getId().getGalridexResourceGalridexFilter1());
                    }
                }
                if (filter1Ids.length() >= 1) {
                    root.put("galridex:resource.galridex:filter1", filter1Ids);
                }
            }

            return root.toString();

        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * An embedded instance never reloads, so its spinner is stopped here at once. Otherwise the
     * reload's onPostExecute stops it.
     */
    private void onSwipeRefresh() {
        if (isEmbedded) {
            swipeRefresh.setRefreshing(false);
        } else {
            loadCourses();
        }
    }

    /**
     * One button serves two roles, told apart by its current label compared case-insensitively.
     * With the try-again label it retries the load, but only when a network is present; otherwise
     * the click does nothing. With any other label it opens coupon redemption and sets
     * redeemPending, so onResume reloads on return.
     */
    private void onNoContentClick(View view) {
        if (noContentButton.getText().toString().equalsIgnoreCase(app.getLabel(R.string.try_again, "try_again"))) {
            if (AppUtils.isNetworkAvailable(context))
                loadCourses();
        } else {
            redeemPending = true;
            Intent intent = new Intent(activity, RedeemCouponActivity.class);
            startActivity(intent);
        }
    }

    private void onFilterClick(View view) {
        showFilters();
    }

    /**
     * Opens the configured default course page in the course web view when the defaultCourseURL
     * config value is non-empty. Otherwise it falls back to the store. The fallback requires the
     * host activity to be a HomeActivity.
     */
    private void onDefaultCourseClick(View view) {
        String url = prefs.getConfigValue("defaultCourseURL");
        if (!url.isEmpty()) {
            Intent intent = AppUtils.getCourseWebIntent(getActivity());
            intent.putExtra("COURSE_WEB_URL", url);
            startActivity(intent);
        } else {
            ((HomeActivity) activity).openStore();
        }
    }

    /**
     * Requires the host activity to be a HomeActivity.
     */
    private void onHomeClick(View view) {
        ((HomeActivity) activity).openDiscussions();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Positive action of the expired-course dialog. It dismisses the dialog, then opens the book's
     * web URL id in the course web view, or shows a generic error toast when that id is empty.
     */
    private void openCourseUrl(BookEntity book, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!book.getWebUrlId().isEmpty()) {
            Intent intent = AppUtils.getCourseWebIntent(getActivity());
            intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
            startActivity(intent);
        } else {
            showToast(app.getLabel(R.string.somethingwentwrong, "somethingwentwrong"));
        }
    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Action of the forced-expiry dialog. It finishes the host activity, when there is one, and
     * then sends the user to the device home screen in a new task.
     */
    private void exitToHome(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (getActivity() != null)
            getActivity().finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Cancels any running load before starting a new one. A cancelled AsyncTask skips its
     * onPostExecute, so an older result is not shown over a newer one. The task runs on
     * AsyncTask's default serial executor, and embedded instances never load from here.
     */
    private void loadCourses() {
        if (!isEmbedded) {
            if (loadCoursesTask != null)
                loadCoursesTask.cancel(true);
            loadCoursesTask = new LoadCoursesTask();
            loadCoursesTask.execute();
        }
    }

    /**
     * Opens a course whose id arrived in the host activity's intent as COURSE_ID. It acts only
     * once the user is logged in and has passed each check the features require: phone when
     * userMobileVerify is on, email when userEmailVerify is on. The extra is then reset to an
     * empty string, so later list updates do not open the course again. Exceptions inside the try
     * are printed and ignored.
     */
    private void openPendingCourse() {
        if (AppUtils.isLoggedIn(getActivity()) &&
                (!prefs.isFeatureEnabled("userMobileVerify") || prefs.isFlagSet("phoneVerified")) &&
                (!prefs.isFeatureEnabled("userEmailVerify") || prefs.isFlagSet("emailVerified"))) {
            try {
                if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("COURSE_ID"))) {
                    courseAdapter.openCourse(getActivity().getIntent().getStringExtra("COURSE_ID"));
                    getActivity().getIntent().putExtra("COURSE_ID", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the spinner in every case and opens the bottom sheet only when filters are present,
     * returning whether it did. showFilters uses that result to skip the network fetch.
     */
    private boolean showFilterSheet() {
        progressBar.setVisibility(View.GONE);
        if (verticalFilters != null && verticalFilters.size() > 0) {
            FilterSheetFragment.newInstance(verticalFilters).show(getChildFragmentManager(), "tag_sheet_transaction_fragment");
            return true;
        }
        return false;
    }

    /**
     * The tooltip is anchored below tooltipView and hides itself after 3000 ms or on tap. Embedded
     * instances show nothing.
     */
    private void showUnarchiveTooltip() {
        if (isEmbedded) {
            // dont show
        } else {
            ViewTooltip.on(activity, tooltipView)
                    .autoHide(true, 3000L)
                    .color(getResources().getColor(R.color.textColorPrimary))
                    .corner(30).clickToHide(true)
                    .position(ViewTooltip.Position.BOTTOM)
                    .text(app.getLabel(R.string.unarchive_course_tooltip_msg, "unarchive_course_tooltip_msg"))
                    .show();
        }

    }

    /**
     * Warning shown as the offline-use limit nears. It can be cancelled, and OK only dismisses it,
     * so the list stays usable.
     */
    private void showFlexibleExpiryDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle(app.getLabel(R.string.time_error_label, "time_error_label"))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(app.getLabel(R.string.ok, "ok"), MyCoursesFragment::closeDialog)
                .show();
    }

    /**
     * Shown once the offline-use limit has passed. It cannot be cancelled, and OK leaves the app
     * through exitToHome.
     */
    private void showForcedExpiryDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle(app.getLabel(R.string.time_error_label, "time_error_label"))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(app.getLabel(R.string.ok, "ok"), this::exitToHome)
                .show();
    }

    /**
     * Chooses one of three empty layouts. An embedded instance only shows the empty container.
     * When store access or the storeCourses feature is on, the store prompt shows; builds whose
     * package name resource contains a fixed marker also show the access-code and discussion
     * prompts. In every other case only the no-data icon shows and the store prompt is hidden.
     */
    private void showEmptyState(int activeUsers) {
        if (getArguments() != null && getArguments().getBoolean(FragmentArgs.IS_EMBEDDED, false)) {
            emptyLayout.setVisibility(View.VISIBLE);
            courseList.setVisibility(View.GONE);
        } else if (prefs.hasStoreAccess() || prefs.isFeatureEnabled("storeCourses")) {
            courseList.setVisibility(View.GONE);
            emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            emptyIcon.setVisibility(View.VISIBLE);
            noContentButton2.setText(app.getLabel(R.string.gotostore, "gotostore"));
            noDataText2.setText(app.getLabel(R.string.donthavecourse, "donthavecourse"));
            noContentButton2.setVisibility(View.VISIBLE);
            noDataText2.setVisibility(View.VISIBLE);
            if (getResources().getString(R.string.packageName).contains("exampleacademy")) {
                noDataText.setText(getResources().getString(R.string.no_course_message));
                noContentButton.setText(app.getLabel(R.string.apply_access_code, "apply_access_code"));
                noDataText.setVisibility(View.VISIBLE);
                noContentButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.VISIBLE);
                // activeUsers is the count fetched by LoadCoursesTask after an empty online
                // result. It is 0 after the last course is archived.
                noDataText3.setText(getString(R.string.discuss_with_learners_msg, activeUsers));
                noContentButton3.setVisibility(View.VISIBLE);
                noDataText3.setVisibility(View.VISIBLE);
                separator2.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
                noContentButton.setVisibility(View.GONE);
                separator1.setVisibility(View.GONE);
                noContentButton3.setVisibility(View.GONE);
                noDataText3.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }
        } else {
            //Show No content icon
            courseList.setVisibility(View.GONE);
            emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            emptyIcon.setVisibility(View.VISIBLE);
            //Hide Store, Get Courses & its text
            noContentButton2.setVisibility(View.GONE);
            noDataText2.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
        }

    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the table-of-contents screen with the course's fields. IS_SAMPLE is fixed to false
     * here, and isDownloaded tells that screen whether the content is local.
     */
    private void openCourseToc(BookEntity book, boolean isDownloaded) {
        Intent intent = new Intent(getActivity(), CourseTocActivity2.class);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", book.isAllowOffLine());
        intent.putExtra("TITLE", book.getTitle());
        intent.putExtra("COURSE_ID", book.getBookId());
        intent.putExtra("COURSE_TYPE", book.getCourseType());
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", book.getValidityType());
        startActivity(intent);
    }

    /**
     * Runs on a worker thread from both tasks: before the list fetch and before a course opens. It
     * starts a session when no auth token is held. It then uploads each pending report flagged
     * IS_REPORT_UPDATED; a JSON error stops the report loop at that entry. Last, it posts the
     * stored offline progress.
     */
    private void syncOfflineData() {
        if (app.getAuthToken().isEmpty()) {
            ApiClient.initSession();
        }
        // Upload reports marked as updated
        JSONArray pendingReports = prefs.getPendingReports();
        if (pendingReports != null && pendingReports.length() > 0) {
            try {
                for (int i = 0; i < pendingReports.length(); i++) {
                    JSONObject object = pendingReports.getJSONObject(i);
                    if (object.optBoolean("IS_REPORT_UPDATED", false)) {
                        AppUtils.syncReport(object.getJSONObject("report"), object.getString("course_id"), prefs);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Upload stored offline course data
        Map<String, String> params = new HashMap<>();
        String offlineData = prefs.getOfflineData();
        // Empty data, or data starting with "[" (an array rather than the object parsed below), is
        // left in place and not sent.
        if (offlineData.isEmpty() || offlineData.startsWith("[")) {
            // Nothing to do
        } else {
            try {
                JSONObject circleData = new JSONObject(offlineData);
                JSONObject progressData = AppUtils.buildOfflineSyncData(circleData);
                params.put("data", progressData.toString());
                ApiResponse response = ApiClient.post("courses/offline/sync", params);
                // Offline data is cleared only after a 200 reply, so a failed or thrown post keeps
                // it for the next sync.
                if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    prefs.clearOfflineData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the first completed load only, a list of more than 10 courses switches the parent pager
     * to its large header and shows the count and filter links. Later loads keep that choice: 12
     * courses on the first load show the headers, and a later load of 3 leaves them shown. That
     * branch requires a CoursesPagerFragment parent. After updating the count and adapter, it
     * opens any course id waiting in the intent.
     */
    private void updateCourseList() {
        if (firstLoad) {
            firstLoad = false;
            if (courses.size() > 10) {
                coursesCountText.setVisibility(View.VISIBLE);
                filtersText.setVisibility(View.VISIBLE);
                ((CoursesPagerFragment) getParentFragment()).largeListHeader.setVisibility(View.VISIBLE);
                ((CoursesPagerFragment) getParentFragment()).smallListHeader.setVisibility(View.GONE);
            }
        }
        coursesCountText.setText(getString(R.string.your_courses) + " (" + courses.size() + ")");
        courseAdapter.setCourses(courses);
        openPendingCourse();
    }

    /**
     * Shows the spinner, then opens the sheet at once if filters are already held. Otherwise it
     * fetches them through the shared loader. On success the filters are stored for later calls
     * and the sheet opens; on error the spinner is only hidden.
     */
    private void showFilters() {
        progressBar.setVisibility(View.VISIBLE);
        if (showFilterSheet()) {
            return; // no API needed, instant open
        }
        // Fetch only if data not loaded yet
        LibraryFilterLoader.instance.fetchFilters(new LibraryFilterLoader.LibraryFilterListener() {
            @Override
            public void onSuccess(LibraryFilterModel response) {
                // The cast expects the loader to return an ArrayList.
                verticalFilters = (ArrayList<VerticalFilter>) response.getVerticalFilters();
                showFilterSheet();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Unlike loadCourses, this runs even in embedded instances. The query stays in searchQuery, so
     * later reloads from refresh or filter changes keep using it until a new query replaces it.
     */
    public void searchCourses(String query) {
        emptyLayout.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
        searchQuery = query;
        if (loadCoursesTask != null) {
            loadCoursesTask.cancel(true);
        }
        loadCoursesTask = new LoadCoursesTask();
        loadCoursesTask.execute();
    }

    /**
     * Clears the selected flag of the matching entry, matched by id, in the master filter list, so
     * the next buildFilterJson leaves it out. The strip hides when updatedFilters has at most one
     * entry, then the courses reload.
     */
    public void onFilterRemoved(VerticalFilter removedFilter, ArrayList<VerticalFilter> updatedFilters) {
        for (VerticalFilter filter : verticalFilters) {
            if (filter.getId().equals(removedFilter.getId())) {
                filter.setSelected(false);
                break;
            }
        }
        if (updatedFilters.size() <= 1) {
            selectedFiltersView.setVisibility(View.GONE);
        }
        loadCourses();
    }

    /**
     * Routes a tap by course type and state. Packages open their own course list. Courses not
     * available on Android only show a toast. Expired courses show a toast, or a dialog offering
     * the web page when they are available for market. For the other types, see the comments
     * below.
     */
    @Override
    public void onCourseClick(BookEntity book) {
        if (book.getCourseType().equalsIgnoreCase("package")) {
            Intent intent = new Intent(context, MyPackageCoursesActivity.class);
            intent.putExtra("PACKAGE_ID", book.getBookId());
            intent.putExtra("PACKAGE_TITLE", book.getTitle());
            context.startActivity(intent);
        } else {
            if (!book.isAvailableOnAndroid()) {
                Toast.makeText(context, app.getLabel(R.string.course_not_available_on_device_alert, "course_not_available_on_device_alert"), Toast.LENGTH_SHORT).show();
            } else {
                String noInternet = app.getLabel(R.string.nointernet, "nointernet");
                if (book.isExpired()) {
                    if (!book.isAvailableForMarket()) {
                        Toast.makeText(context, app.getLabel(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(book.getTitle())
                                .setMessage(app.getLabel(R.string.course_validity_expired_msg, "course_validity_expired_msg"))
                                .setCancelable(true)
                                .setNegativeButton(app.getLabel(R.string.cancel, "cancel"), MyCoursesFragment::cancelDialog)
                                .setPositiveButton(app.getLabel(R.string.gotostore, "gotostore"), (dialog, which) -> openCourseUrl(book, dialog, which))
                                .show();
                    }
                } else {
                    // Downloaded sdcard courses open locally. An sdcard course still downloading
                    // resumes only when a network is present, and otherwise shows an alert. Any
                    // other sdcard course shows the not-downloaded alert.
                    if (book.getCourseType().equalsIgnoreCase("sdcard")) {
                        if (courseAdapter.isDownloaded(book.getBookId())) {
                            openCourseToc(book, true);
                        } else if (courseAdapter.isDownloading(book.getBookId())) {
                            if (AppUtils.isNetworkAvailable(context)) {
                                courseAdapter.resumeDownload(book);
                            } else {
                                courseAdapter.showNoInternetAlert();
                            }
                        } else {
                            courseAdapter.showNotDownloadedAlert();
                        }
                    } else {
                        // Online, the course opens after a fresh offline sync on the thread pool,
                        // cancelling any earlier open. Offline, it opens only if its
                        // course_toc.json exists under the storage path.
                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            if (openCourseTask != null)
                                openCourseTask.cancel(true);
                            openCourseTask = new OpenCourseTask(book);
                            openCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            String externalDir = prefs.getStoragePath("normal");
                            if (externalDir.length() > 0) {
                                // Example: storage path /s, licence type L and course id 7 give
                                // /s/L/7/course_toc.json.
                                String tocFilePath = externalDir + File.separator + app.getLicenceType() + File.separator + book.getBookId() + File.separator + "course_toc.json";
                                File tocFile = new File(tocFilePath);
                                if (tocFile.exists()) {
                                    openCourseToc(book, false);
                                } else {//course not downloaded
                                    showToast(noInternet);
                                }
                            } else {
                                showToast(noInternet);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemMenuAction(String bookId, int action) {
    }

    /**
     * Remembers the course, then opens the system document-tree picker. The chosen folder arrives
     * in onActivityResult.
     */
    @Override
    public void onChooseFolder(BookEntity book) {
        pendingFolderBookId = book.getBookId();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 42);
    }

    /**
     * Starts a report download for the course on the thread pool, cancelling the previous one
     * first.
     */
    @Override
    public void onDownloadCourse(String bookId, int position) {
        if (reportTask != null)
            reportTask.cancel(true);
        reportTask = new ReportDownloadTask(context, bookId);
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests write-storage permission, or notification permission instead on Android 13 and
     * later, when it is not already held. It then loads visible and archived ids and builds the
     * adapter over the shared list. It loads only when the list is empty, so a recreated view that
     * still has data in memory does not fetch again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        if (getActivity() != null && !AppUtils.hasPermissions(getActivity(), permissions))
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        if (getActivity() != null)
            getActivity().setTitle(app.getLabel(R.string.mycourses, "mycourses"));
        if (!prefs.getVisibleCourseIds().isEmpty()) {
            visibleCourseIds = Arrays.asList(prefs.getVisibleCourseIds().split("\\s*,\\s*"));
        }
        String licenceType = app.getLicenceType();
        // Archived ids are scoped by licence type and read here, and again by each parse, so an
        // archive or unarchive in this session holds on the next load; an archived course also
        // leaves the list.
        if (!prefs.getArchivedCourseIds(licenceType).isEmpty()) {
            excludedIds = prefs.getArchivedCourseIds(licenceType);
        }
        courseAdapter = new CourseListAdapter(this, context, courses);
        courseList.setAdapter(courseAdapter);
        if (courses.size() == 0)
            loadCourses();
    }

    /**
     * Takes persistable read and write permission on the picked tree, so access lasts past a
     * restart. It then passes the tree and the remembered course id to the adapter. Nothing
     * happens when the pick is cancelled or the adapter does not exist yet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && courseAdapter != null) {
            Uri folderUri = data.getData();
            context.grantUriPermission(context.getPackageName(), folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            context.getContentResolver().takePersistableUriPermission(folderUri, takeFlags);
            courseAdapter.onFolderSelected(folderUri, pendingFolderBookId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the context and the application singleton before any view or task uses them. activity
     * is set only when the context is an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.app = ApplicationLevel.getInstance();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Binds the views, wires the click and refresh listeners and reads IS_EMBEDDED. The grid
     * column count comes from an integer resource. prefs is created here, so onActivityCreated and
     * the tasks depend on this running first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.my_courses_fragment,
                container, false);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        parentContainer = rootView.findViewById(R.id.parent_container);
        selectedFiltersView = rootView.findViewById(R.id.rv_selected_filters);
        courseList = rootView.findViewById(R.id.course_items_list);
        progressBar = rootView.findViewById(R.id.course_progress_bar);
        noDataText = rootView.findViewById(R.id.no_data_text);
        noContentButton = rootView.findViewById(R.id.no_content_button);
        emptyLayout = rootView.findViewById(R.id.ll_empty);
        coursesCountText = rootView.findViewById(R.id.txt_courses);
        noDataText2 = rootView.findViewById(R.id.no_data_text2);
        noContentButton2 = rootView.findViewById(R.id.no_content_button2);
        separator1 = rootView.findViewById(R.id.seprator);
        emptyIcon = rootView.findViewById(R.id.empty_list_icon);

        noDataText3 = rootView.findViewById(R.id.no_data_text3);
        noContentButton3 = rootView.findViewById(R.id.no_content_button3);
        separator2 = rootView.findViewById(R.id.seprator2);
        tooltipView = rootView.findViewById(R.id.tooltip_view);
        filtersText = rootView.findViewById(R.id.txt_filters);
        courseList.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_courses_columns_count_list)));
        emptyIcon.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);
        noContentButton.setVisibility(View.GONE);

        prefs = AppPreferences.getInstance(context);

        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        noContentButton.setOnClickListener(this::onNoContentClick);

        filtersText.setOnClickListener(this::onFilterClick);

        noContentButton2.setOnClickListener(this::onDefaultCourseClick);

        noContentButton3.setOnClickListener(this::onHomeClick);

        if (getArguments() != null) {
            isEmbedded = getArguments().getBoolean(FragmentArgs.IS_EMBEDDED, false);
        }

        if (isEmbedded) {
            coursesCountText.setVisibility(View.GONE);
            filtersText.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Handles three requests in order, clearing each flag before acting so it is handled once. A
     * return from coupon redemption reloads only if the list is empty. The static reload flag
     * forces a reload. The progress flag copies each cached item's progress, defaulting to 0, onto
     * the entry with the same _id.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (redeemPending) {
            redeemPending = false;
            if (courses.size() == 0)
                loadCourses();
        }
        if (MyCoursesFragment.reloadCourses) {
            MyCoursesFragment.reloadCourses = false;
            loadCourses();
        }
        if (MyCoursesFragment.refreshProgress) {
            MyCoursesFragment.refreshProgress = false;
            try {
                // A cache that does not parse, or lacks data.data, throws JSONException; the
                // exception is printed and progress stays unchanged.
                JSONObject object = new JSONObject(CourseCache.readCourses(app.getLicenceType(), activity));
                JSONArray list = object.getJSONObject("data").getJSONArray("data");
                for (int j = 0; j < list.length(); j++) {
                    String courseId = list.getJSONObject(j).getString("_id");
                    int progress = list.getJSONObject(j).optInt("progress", 0);
                    for (BookEntity book : courses) {
                        if (book.getBookId().equals(courseId)) {
                            book.setCourseProgress(progress);
                            break;
                        }
                    }
                }
                courseAdapter.setCourses(courses);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes the list in memory back to the adapter when it has entries, so a restarted view shows
     * them without waiting for a load.
     */
    @Override
    public void onStart() {
        if (courses.size() > 0) {
            courseAdapter.setCourses(courses);
        }
        super.onStart();
    }

    /**
     * Archives on the thread pool, cancelling any earlier archive. position must still index the
     * same course when the task finishes, because the entry is removed by position.
     */
    @Override
    public void onArchiveCourse(String bookId, int position) {
        if (archiveTask != null)
            archiveTask.cancel(true);
        archiveTask = new ArchiveCourseTask(position, bookId);
        archiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deselects every filter, hides the strip and reloads the courses.
     */
    public void clearFilters() {

        for (VerticalFilter filter : verticalFilters) {
            filter.setSelected(false);
        }
        selectedFiltersView.setVisibility(View.GONE);
        loadCourses();
    }

    /**
     * Rebuilds the horizontal strip from the selected filters and shows it only when at least one
     * is selected. It then reloads with the new filter query.
     */
    public void showSelectedFilters() {
        selectedFiltersView.setVisibility(View.GONE);
        ArrayList<VerticalFilter> selectedFilters = new ArrayList<>();

        for (VerticalFilter filter : verticalFilters) {
            if (filter.isSelected()) {
                selectedFilters.add(filter);
            }
        }
        if (!selectedFilters.isEmpty()) {
            selectedFiltersView.setVisibility(View.VISIBLE);
        }
        SelectedFilterAdapter adapter = new SelectedFilterAdapter(this,selectedFilters);
        selectedFiltersView.setLayoutManager(
                new LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        );
        selectedFiltersView.setAdapter(adapter);
        loadCourses();
    }

    /**
     * Empties the shared list and the adapter and shows the list view over any empty state. It
     * does not load.
     */
    public void clearCourses() {
        emptyLayout.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
        courses.clear();
        courseAdapter.setCourses(courses);
    }

    /**
     * status carries the result to onPostExecute: "true", "no_data", the auth-mismatch body or
     * "false". activeUserCount is set only after an empty online result.
     */
    public class LoadCoursesTask extends AsyncTask<Void, String, String> {
        String status = "";
        int activeUserCount = 0;

        @Override
        protected String doInBackground(Void... voidArr) {
            if (AppUtils.isNetworkAvailable(context)) {
                syncOfflineData();
                // Placeholder response, so the body and status checks below still have a response
                // object if the request throws.
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "courses");
                params.put("queryData", buildFilterJson());
                params.put("categoryLevel", "1");
                params.put("isVerticalFilters", "false");
                // Requests up to 500 courses in one page from offset 0; no further pages are
                // fetched.
                params.put("limit", "500");
                params.put("skip", "0");
                params.put("apiVersion", "5");
                if (!TextUtils.isEmpty(searchQuery))
                    params.put("searchQuery", searchQuery);
                try {
                    response = ApiClient.get("v1/users/circleData/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }
                // The server signals a rejected session with this exact body, and onPostExecute
                // logs out on it.
                if (response.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    parseCourses(response.getBody());
                    // Only a non-empty parsed list is cached, so the offline cache keeps the last
                    // non-empty response.
                    if (courses.size() > 0) {
                        CourseCache.saveCourses(app.getLicenceType(), activity, response.getBody());
                        status = "true";
                    }else{
                        status = "no_data";
                        // params is reused, now empty, for the active-user count. That count fills
                        // the discussion message in the empty state, and any failure leaves it at
                        // 0.
                        params.clear();
                        try {
                            ApiResponse countResponse = ApiClient.get("organizations/" + app.getOrgId() + "/activeUsers/count", params, true);
                            if (countResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                JSONObject object = new JSONObject(countResponse.getBody());
                                activeUserCount = object.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    status = "false";
                }
            } else {
                // Offline, the cached body is parsed. The final status depends only on whether any
                // course survived parsing, so a cache whose courses are all archived gives
                // "no_data".
                status = CourseCache.readCourses(app.getLicenceType(),activity).trim();
                if (status.isEmpty()) {
                    status = "no_data";
                }else{
                    parseCourses(status);
                }
                if (courses.size() > 0)
                    status = "true";
                else
                    status = "no_data";
            }
            return status;
        }

        /**
         * Re-reads the archived ids so that archives since the last load apply. courses is cleared
         * only after the body parses and data.data is found, so a malformed body keeps the
         * previous list. An error partway through keeps the items parsed so far. Items are not
         * added while the fragment is detached from its activity.
         */
        private void parseCourses(String responseBody) {
            excludedIds = prefs.getArchivedCourseIds(app.getLicenceType());
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseBody);
                JSONArray itemList = jsonObject.getJSONObject("data").getJSONArray("data");
                courses.clear();
                if (excludedIds == null || excludedIds.isEmpty()) {
                    for (int i = 0; i < itemList.length(); i++) {
                        if (getActivity() != null)
                            courses.add(AppUtils.parseCourse(prefs, itemList.getJSONObject(i), visibleCourseIds));
                    }
                } else {
                    for (int i = 0; i < itemList.length(); i++) {
                        if (!excludedIds.contains(itemList.getJSONObject(i).getString("_id"))) {
                            if (getActivity() != null)
                                courses.add(AppUtils.parseCourse(prefs, itemList.getJSONObject(i), visibleCourseIds));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPostExecute(String status) {
            // The spinner is hidden before the isAdded check; nothing else is touched once the
            // fragment is detached.
            progressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            swipeRefresh.setRefreshing(false);
            switch (status) {
                case "true":
                    updateCourseList();
                    courseList.setVisibility(View.VISIBLE);
                    emptyIcon.setVisibility(View.GONE);
                    noDataText.setVisibility(View.GONE);
                    noContentButton.setVisibility(View.GONE);
                    noContentButton2.setText(app.getLabel(R.string.gotostore, "gotostore"));
                    noDataText2.setText(app.getLabel(R.string.donthavecourse, "donthavecourse"));
                    noContentButton2.setVisibility(View.GONE);
                    noDataText2.setVisibility(View.GONE);
                    separator1.setVisibility(View.GONE);
                    if (AppUtils.isNetworkAvailable(context)) {
                        prefs.saveLastSyncTime();
                    }
                    // Offline-use limit: whole days since the last online sync are compared with
                    // the daysWithoutOnline config value. A limit of 0, or an empty setting, skips
                    // the check, and the break leaves the switch. With a limit of 30, 26 to 30
                    // days give the soft warning and 31 or more force an exit. A network-available
                    // load resets the sync time just above, which brings the elapsed days to 0.
                    int daysLimit = 0;
                    String lastSyncTimeStr = prefs.getLastSyncTime();
                    if (!lastSyncTimeStr.isEmpty()) {
                        long lastSyncTime = Long.parseLong(lastSyncTimeStr);
                        long currentTime = System.currentTimeMillis();
                        long daysElapsed = TimeUnit.MILLISECONDS.toDays(currentTime - lastSyncTime);
                        String daysWithoutOnlineUseLimit = prefs.getConfigValue("daysWithoutOnline");
                        if (!daysWithoutOnlineUseLimit.isEmpty())
                            daysLimit = Integer.parseInt(daysWithoutOnlineUseLimit);
                        if (daysLimit == 0)
                            break;

                        if (daysElapsed > daysLimit) {
                            showForcedExpiryDialog(app.getLabel(R.string.days_without_login_forced_msg, "days_without_login_forced_msg"));
                        } else if (daysElapsed > (daysLimit - 5)) {
                            showFlexibleExpiryDialog(app.getLabel(R.string.days_without_login_flexible_msg, "days_without_login_flexible_msg"));
                        }
                    }
                    break;
                case "no_data":
                    parentContainer.setBackground(null);
                    showEmptyState(activeUserCount);
                    break;
                // Shows the try-again button, whose label onNoContentClick checks to decide on a
                // retry.
                case "no_internet":
                    parentContainer.setBackground(null);
                    courseList.setVisibility(View.GONE);
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    noDataText.setText(app.getLabel(R.string.no_internet_connection2, "no_internet_connection2"));
                    noContentButton.setText(app.getLabel(R.string.try_again, "try_again"));
                    emptyIcon.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    noContentButton.setVisibility(View.VISIBLE);
                    noContentButton2.setVisibility(View.GONE);
                    noDataText2.setVisibility(View.GONE);
                    separator1.setVisibility(View.GONE);
                    noContentButton3.setVisibility(View.GONE);
                    noDataText3.setVisibility(View.GONE);
                    separator2.setVisibility(View.GONE);
                    break;
                // Session rejected: logs out and closes the host activity.
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(context);
                    if (getActivity() != null)
                        getActivity().finish();
                    break;
                // Any other status, "false" included, shows a generic error toast.
                default:
                    Toast.makeText(context, app.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs syncOfflineData off the main thread before the course opens, so pending progress is
     * uploaded first. The result is always "true". The course opens only if the fragment is still
     * attached and its activity is not finishing.
     */
    private class OpenCourseTask extends AsyncTask<Void, Void, String> {
        BookEntity course;

        public OpenCourseTask(BookEntity course) {
            this.course = course;
        }

        @Override
        protected String doInBackground(Void... voids) {
            syncOfflineData();
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAdded()&&!requireActivity().isFinishing()) {
                progressBar.setVisibility(View.GONE);
                openCourseToc(course, false);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the archive request with empty params. It returns "false" on an I/O failure or a
     * non-200 reply, "no_internet" when offline, or the auth-mismatch body.
     */
    public class ArchiveCourseTask extends AsyncTask<Void, Void, String> {

        String courseId;
        int position;

        public ArchiveCourseTask(int position, String courseId) {
            this.position = position;
            this.courseId = courseId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String status = "false";
            if (AppUtils.isNetworkAvailable(context)) {
                Map<String, String> params = new HashMap<String, String>();
                ApiResponse response;
                try {
                    response = ApiClient.post("courses/" + courseId + "/archive", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return status;
                }
                if (response.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    status = "true";
                }
            } else {
                status = "no_internet";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            progressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            switch (status) {
                case "true":
                    // On success the id is stored locally per licence type, so parseCourses hides
                    // it on later loads, including loads from the cache. The row at position is
                    // then removed.
                    try {
                        prefs.addArchivedCourse(app.getLicenceType(), courseId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    courses.remove(position);
                    courseAdapter.setCourses(courses);
                    if (courses.size() == 0)
                        showEmptyState(0);
                    showToast(app.getLabel(R.string.archive_course_success_msg, "archive_course_success_msg"));
                    // The tooltip is shown at most once, because the shown flag is set after each
                    // successful archive whether or not it appeared.
                    if (!prefs.isUnarchiveTooltipShown()) {
                        showUnarchiveTooltip();
                    }
                    prefs.setUnarchiveTooltipShown();
                    break;
                case "no_internet":
                    showToast(app.getLabel(R.string.nointernet, "nointernet"));
                    break;
                case "false":
                    showToast(app.getLabel(R.string.somethingwentwrong, "somethingwentwrong"));
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(context);
                    if (getActivity() != null)
                        getActivity().finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
