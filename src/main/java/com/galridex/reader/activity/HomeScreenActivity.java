/*
 * Drives the app's home screen: a navigation drawer whose items, pruned by session features, role
 * and login state, map to tab titles that navigateTo turns into a fragment in the content frame,
 * another activity, an external link or a login prompt. The field currentTab ties the pieces
 * together: navigateTo sets it, onPrepareOptionsMenu picks toolbar actions from it, checkMenuItem
 * highlights the matching drawer item and onResume chooses the header layout from it. Public
 * static flags hold requests that outlive one call and are consumed in onResume or onRestart. An
 * offer pager auto-slides on a Handler started in onCreate and onResume and stopped in onPause.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;

import adapters.OfferPagerAdapter;

import utils.AppPreferences;
import utils.AppUtils;
import utils.DownloadUtils;
import utils.LocaleHelper;

import com.bumptech.glide.request.RequestOptions;

import navigation.HomeTab;

import update.UpdateInfo;
import update.UpdateManager;
import update.UpdateManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.mycourses.CartDialogFragment;
import fragments.ContentFragment;
import fragments.DiscussionFragment;
import fragments.LinksFragment;
import fragments.CoursesPagerFragment;
import fragments.MyEbooksFragment;
import fragments.StoreFragment;
import fragments.TermsDialogFragment;
import app.mycourses.TransactionsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.browser.customtabs.CustomTabsIntent;

import network.ApiClient;
import network.ApiResponse;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Registered as the NavigationView listener in onCreate, so drawer taps arrive in
 * onNavigationItemSelected, which records a tab title and hands it to navigateTo and
 * checkMenuItem.
 */
public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Delay in milliseconds between onCreate and showPostLoginMessage, which is posted through a
     * Handler rather than called directly.
     */
    private static final int AFTER_LOGIN_MSG_DELAY = 1500;
    /**
     * Tab titles compared as plain strings in navigateTo, checkMenuItem, onPrepareOptionsMenu and
     * onResume; a title has to match in each of them for a tab to be routed, highlighted and given
     * its toolbar actions, and the literal titles used elsewhere follow the same rule.
     */
    private static final String TAB_TITLE_BLOGS = "Blog";
    private static final String TAB_TITLE_ABOUT = "About";
    private static final String TAB_REFER_EARN = "Refer & Earn";
    private static final String TAB_AFFILIATE_SALES = "Sales";
    private static final String TAB_PUBLIC_FORUM = "Public Forum";
    private static final String TAB_AFFILIATE_LINKS = "Affiliate Links";
    /**
     * Prefix for profile thumbnails; onCreate and onRestart append the user id, "/thumb?&v=" and
     * the stored profilePicVersion, so a new version value yields a different URL and Glide does
     * not reuse the image cached under the old one.
     */
    private static final String CLOUD_PICS_BASE_API_PATH = ApiClient.getBaseUrl() + "profile/";
    /**
     * DAYS argument for TransactionsFragment when the sales tab opens from the drawer, and the
     * value for spinner position 0.
     */
    private static final String SEVEN_DAYS = "7days";
    private static final String TAB_HELP_AND_SUPPORT = "Help & Support";

    /**
     * Fixed page opened in WebviewActivity when the drawer's custom item routes to
     * NEW_DEMAT_TAB_TITLE in navigateTo.
     */
    private static final String NEW_DEMAT_ACCOUNT_URL = "https://accounts.example/clientregistration";
    private static final String NEW_DEMAT_TAB_TITLE = "Open Demat Account";
    private static final String TERMS_DIALOG_TAG = "";
    /**
     * When true, navigateTo rebuilds a tab even if it is already currentTab; navigateTo clears it
     * at the end of every call, so one assignment forces at most one reload.
     */
    public static boolean forceTabReload;
    /**
     * Set by showPostLoginMessage and checked in onCreate; being static, it stays true for later
     * instances of this activity, which then skip scheduling the message.
     */
    private static boolean postLoginMessageShown = false;
    ApplicationLevel appLevel;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Request to open My Courses: set by onLoginAlertConfirmed for library targets, consumed by
     * onResume (which navigates there) and by onRestart (which picks the tab for the relaunched
     * home screen), and cleared on logout.
     */
    public static boolean pendingMyCoursesOpen;
    /**
     * Read in onResume, which calls logoutUser and then clears it.
     */
    public static boolean logoutPending;
    /**
     * Lets navigateTo open My Courses even when hasCompletedProfileFields is false; navigateTo
     * clears it once the list fragment is committed, and onResume also navigates to My Courses
     * while it is set.
     */
    public static boolean courseListRefresh;
    /**
     * When set, onRestart finishes this activity and starts HomeActivity on a fresh task instead
     * of resuming.
     */
    public static boolean restartHomeOnResume;
    /**
     * Read in onRestart, which reloads the profile thumbnail for a logged-in user and clears it.
     */
    public static boolean profilePicChanged;
    /**
     * Pixel heights computed in onCreate; toolbarHeight stays 0 if the theme's actionBarSize can't
     * be resolved, and every header layout derives its app-bar height from these two.
     */
    private int expandedHeight = 0;
    private int toolbarHeight = 0;
    /**
     * Title of the shown tab; saved under "mCurrentIndex" and restored in onCreate. An empty value
     * matches no tab, so onResume falls back to showDefaultLayout and onPrepareOptionsMenu hides
     * every action.
     */
    public String currentTab = "";
    private ProgressBar progressBar;
    /**
     * Tab opened by onCreate, taken from the GO_TO_TAB extra when present;
     * onNavigationItemSelected then reuses it to hold the last drawer choice.
     */
    private String initialTab = "Store";
    /**
     * GO_TO_SUB_TAB extra, passed on to MyEbooksFragment as SUB_TAB_TITLE.
     */
    private String subTab = "";
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Makes the next onPrepareOptionsMenu show the store actions even after currentTab has
     * changed; set when a login starts from the store and consumed by that first menu pass.
     */
    private boolean storeTabPending = false;
    private Toolbar toolbar;
    /**
     * Obtained first in onCreate; nearly every method reads it, so none of them may run before
     * onCreate assigns it.
     */
    private AppPreferences session = null;
    private TabLayout tabLayout;
    private TextView profileEmailView;
    private TextView profileNameView;
    private ImageView profilePicView;
    /**
     * In-library search text from the search dialog, passed to MyEbooksFragment as SEARCH_QUERY;
     * onCreate and onResume reset it to empty.
     */
    private String searchQuery = "";

    /**
     * True only when the org config's androidOptions enable blog with blogLocation "sidebar";
     * computed in onCreate before the drawer is built, and when false any Blog title is swapped
     * for Store.
     */
    boolean hasBlog = false;

    private NavigationView navigationView;

    private FrameLayout offerContainer;
    private ViewPager offersPager;
    private OfferPagerAdapter offerAdapter;
    private LinearLayout dotsContainer;
    /**
     * One indicator dot per offer page, built by setupOfferDots; offerCount is the size they were
     * built with and bounds the page-change loop.
     */
    private ImageView[] dotViews;
    private int offerCount;

    private AppBarLayout appBarLayout;

    private Button becomeAffiliateButton, switchOrgButton;

    /**
     * Last range picked in the toolbar sales spinner, -1 until a pick; kept across menu rebuilds
     * so the spinner is restored to it.
     */
    private int spinnerSelection = -1;
    /**
     * Next offer page the slider moves to; static, so the position carries over to later instances
     * of this activity.
     */
    private static int offerSlideIndex;

    /**
     * Main-thread handler that schedules sliderRunnable; onPause removes pending runs and onResume
     * re-posts.
     */
    private Handler sliderHandler = new Handler();
    /**
     * Moves the offer pager to offerSlideIndex every 4000 ms and re-posts itself, raising the
     * index by one per tick. With 3 offers, once the index exceeds 3 the runnable removes its
     * callbacks and posts nothing more.
     */
    private Runnable sliderRunnable = new Runnable() {

        @Override
        public void run() {

            // A single offer never slides: the runnable then neither moves the pager nor re-posts.
            if (offerAdapter.getCount() > 1) {

                if (offerSlideIndex > offerAdapter.getCount()) {
                    sliderHandler.removeCallbacks(sliderRunnable);
                } else {
                    offersPager.setCurrentItem(offerSlideIndex, true);
                    sliderHandler.postDelayed(sliderRunnable, 4000L);
                    offerSlideIndex++;
                }

            }

        }
    };

    /**
     * First tap of the double-back exit; onBackPressed sets it and resetBackPressed clears it 2000
     * ms later.
     */
    boolean backPressedOnce = false;

    /**
     * Shows the terms dialog for a logged-in user other than a course-admin when the org's
     * termsOfUseVersion is newer than the locally saved one; e.g. 3 against a saved 2 shows it, 2
     * against 2 does not.
     */
    private void showTermsDialogIfNeeded() {
        if (!session.isLoggedIn()) return;
        if (session.getString("role").equals("course-admin"))
            return;
        int termsOfUseVersion = session.getInt("termsOfUseVersion", 0);
        int savedTermsOfUseVersion = session.getSavedInt("termsOfUseVersion", 0);

        // Neither side has a version, so there is nothing to accept.
        if (termsOfUseVersion == 0 && savedTermsOfUseVersion == 0) return;

        if (termsOfUseVersion > savedTermsOfUseVersion) {
            TermsDialogFragment termsDialogFragment = new TermsDialogFragment();
            termsDialogFragment.show(getSupportFragmentManager(), TERMS_DIALOG_TAG);
        }
    }

    /**
     * Builds the drawer once per onCreate: relabels every item through appLevel.getLabel, then
     * removes the items the session doesn't allow. removeItem takes the item out of this menu for
     * the rest of its life, which is why checkMenuItem null-checks every lookup before touching an
     * item.
     */
    private void updateNavigationMenu() {
        navigationView.getMenu().findItem(R.id.nav_store).setTitle(appLevel.getLabel(R.string.store, "store"));
        navigationView.getMenu().findItem(R.id.nav_library).setTitle(appLevel.getLabel(R.string.mylibrary, "mylibrary"));
        navigationView.getMenu().findItem(R.id.nav_affiliate).setTitle(appLevel.getLabel(R.string.affiliate, "affiliate"));
        navigationView.getMenu().findItem(R.id.nav_news).setTitle(appLevel.getLabel(R.string.BLOGS_TAB, "BLOGS_TAB"));
        navigationView.getMenu().findItem(R.id.nav_discussion).setTitle(appLevel.getLabel(R.string.publicforum, "publicforum"));
        navigationView.getMenu().findItem(R.id.nav_reffer_n_earn).setTitle(appLevel.getLabel(R.string.referearn, "referearn"));
        navigationView.getMenu().findItem(R.id.nav_help).setTitle(appLevel.getLabel(R.string.HELP_TAB, "HELP_TAB"));
        navigationView.getMenu().findItem(R.id.nav_about).setTitle(appLevel.getLabel(R.string.aboutus, "aboutus"));
        navigationView.getMenu().findItem(R.id.nav_fb).setTitle(appLevel.getLabel(R.string.facebook, "facebook"));
        navigationView.getMenu().findItem(R.id.nav_insta).setTitle(appLevel.getLabel(R.string.instagram, "instagram"));
        navigationView.getMenu().findItem(R.id.nav_twitter).setTitle(appLevel.getLabel(R.string.twitter, "twitter"));

        // Courses-only orgs decide by canShowStore (storeCourses feature or store by default);
        // others use the session's store access.
        boolean canShowStore = session.isCoursesOnly() ? canShowStore() :
                session.hasStoreAccess();

        if (!canShowStore)
            navigationView.getMenu().removeItem(R.id.nav_store);

        // Looked up after the store removal; the library item itself is never removed here, so its
        // submenu is always present for these calls.
        SubMenu librarySubMenu = navigationView.getMenu().findItem(R.id.nav_library).getSubMenu();
        librarySubMenu.findItem(R.id.nav_my_bookmarks).setTitle(appLevel.getLabel(R.string.mybookmarks, "mybookmarks"));
        librarySubMenu.findItem(R.id.nav_my_courses).setTitle(appLevel.getLabel(R.string.mycourses, "mycourses"));
        librarySubMenu.findItem(R.id.nav_my_books).setTitle(appLevel.getLabel(R.string.MY_EBOOKS_TAB, "MY_EBOOKS_TAB"));
        librarySubMenu.findItem(R.id.nav_my_assessments).setTitle(appLevel.getLabel(R.string.MY_ASSESSMENTS_TAB, "MY_ASSESSMENTS_TAB"));
        librarySubMenu.findItem(R.id.nav_my_videos).setTitle(appLevel.getLabel(R.string.MY_VIDEOS_TAB, "MY_VIDEOS_TAB"));

        // Each library entry stays only if its feature flag is on; with every flag off the submenu
        // is left empty while the library heading stays.
        if (!session.isFeatureEnabled("library-books")) {
            librarySubMenu.removeItem(R.id.nav_my_books);
        }
        if (!session.isFeatureEnabled("library-assessments")) {
            librarySubMenu.removeItem(R.id.nav_my_assessments);
        }
        if (!session.isFeatureEnabled("library-videos")) {
            librarySubMenu.removeItem(R.id.nav_my_videos);
        }

        if (!session.isFeatureEnabled("library-courses")) {
            librarySubMenu.removeItem(R.id.nav_my_courses);
        }

        if (!session.isFeatureEnabled("bookmarkSupport")) {
            librarySubMenu.removeItem(R.id.nav_my_bookmarks);
        }

        // Affiliate entries are relabelled before the block below, which may remove the whole
        // affiliate item.
        SubMenu affiliateSubMenu = navigationView.getMenu().findItem(R.id.nav_affiliate).getSubMenu();
        affiliateSubMenu.findItem(R.id.nav_affiliate_sales).setTitle(appLevel.getLabel(R.string.sales, "sales"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_links).setTitle(appLevel.getLabel(R.string.affiliatelinks, "affiliatelinks"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_codes).setTitle(appLevel.getLabel(R.string.affiliatecodes, "affiliatecodes"));

        // A logged-in student allowed to become an affiliate keeps the affiliate menu only once
        // flagged isAffiliate, and otherwise gets the become-affiliate button in its place; other
        // logged-in roles keep the menu only as "affiliate"; logged-out users get neither.
        if (session.isLoggedIn()) {
            if (session.canBecomeAffiliate() && session.getString("role").equals("student")) {
                if (session.isFlagSet("isAffiliate")) {
                    becomeAffiliateButton.setVisibility(View.GONE);
                } else {
                    navigationView.getMenu().removeItem(R.id.nav_affiliate);
                    becomeAffiliateButton.setVisibility(View.VISIBLE);
                    // The org's custom button text wins; an empty setting falls back to the
                    // localized default label.
                    String buttonText = session.getSetting("affiliateSettings", "allowLearnerAsAffiliateButtonText");
                    if (buttonText.isEmpty()) {
                        buttonText = appLevel.getLabel(R.string.become_affiliate, "become_affiliate");
                    }
                    becomeAffiliateButton.setText(buttonText);
                }

            } else {
                if (!session.getString("role").equals("affiliate")) {
                    navigationView.getMenu().removeItem(R.id.nav_affiliate);
                }
                becomeAffiliateButton.setVisibility(View.GONE);
            }
        } else {
            navigationView.getMenu().removeItem(R.id.nav_affiliate);
            becomeAffiliateButton.setVisibility(View.GONE);
        }

        // The switch-organisation button follows a build resource flag, not the session.
        if (getResources().getBoolean(R.bool.is_galridex_app)) {
            switchOrgButton.setVisibility(View.VISIBLE);
        } else {
            switchOrgButton.setVisibility(View.GONE);
        }

        if (!hasBlog) {
            navigationView.getMenu().removeItem(R.id.nav_news);
        }

        // Refer & Earn needs both referral support and a logged-in user.
        if (!session.isReferralEnabled() || !session.isLoggedIn()) {
            navigationView.getMenu().removeItem(R.id.nav_reffer_n_earn);
        }

        // One item serves login and logout; navigateTo handles both titles in a single case.
        if (session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLabel(R.string.logout, "logout"));
        } else {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLabel(R.string.login, "login"));

        }

        // The custom item appears only for a logged-in user in a build whose packageName resource
        // contains "brokerapp".
        String packageName = getResources().getString(R.string.packageName);
        if (packageName.contains("brokerapp") && session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_custom_one).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_custom_one);
        }

        // && binds tighter than ||, so this reads (logged in and discussion enabled) or a
        // "teacherapp" package; the second case keeps the forum item even when logged out.
        if (session.isLoggedIn() && session.isFeatureEnabled("discussion") || packageName.contains("teacherapp")) {
            navigationView.getMenu().findItem(R.id.nav_discussion).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_discussion);
        }

        // aboutUs defaults to enabled, so About stays unless the setting turns it off.
        if (!session.isSettingEnabled("aboutUs", true)) {
            navigationView.getMenu().removeItem(R.id.nav_about);
        }

        // Social items go when their page setting is blank; navigateTo reads the links themselves
        // from footerOptions.
        if (session.isBlank("fbPage")) {
            navigationView.getMenu().removeItem(R.id.nav_fb);
        }

        if (session.isBlank("instaPage")) {
            navigationView.getMenu().removeItem(R.id.nav_insta);
        }

        if (session.isBlank("twitterPage")) {
            navigationView.getMenu().removeItem(R.id.nav_twitter);
        }

        // Login/logout is an action rather than a tab, so it is kept from showing a check mark
        // like the others.
        navigationView.getMenu().findItem(R.id.nav_login_logout).setCheckable(false);
    }

    /**
     * Replaces the content with a fresh MyEbooksFragment titled "My eBooks" carrying the current
     * subTab and searchQuery; used after a library search, so the new query reaches the fragment
     * through its arguments.
     */
    private void showMyEbooks() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        currentTab = "My eBooks";

        Fragment f = new MyEbooksFragment();
        Bundle b = new Bundle();
        b.putString("TAB_TITLE", "My eBooks");
        b.putString("SUB_TAB_TITLE", subTab);
        b.putString("SEARCH_QUERY", searchQuery);
        f.setArguments(b);

        ft.replace(R.id.content_frame, f);
        ft.commit();
    }

    /**
     * Blocking prompt for forced updates: it can't be cancelled, so only the update button, which
     * opens the store listing, closes it. The message is config HTML rendered through
     * Html.fromHtml, and nothing is shown while the activity is finishing.
     */
    private void showUpdateDialog(String msg) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLabel(R.string.update_app, "update_app"))
                    .setMessage(Html.fromHtml(msg))
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLabel(R.string.update, "update"), (dialog, which) -> openPlayStoreForUpdate(dialog, which))
                    .show();
        }
    }

    private boolean canShowStore() {
        return session.isFeatureEnabled("storeCourses") || session.hasStoreByDefault();
    }

    private boolean canShowPackages() {
        return session.isFeatureEnabled("storePackages");
    }

    /**
     * Returns false as soon as one config field marked isPartOfMyCourses has no key in the user's
     * saved profile fields. It returns true when the config lists no such fields, when all are
     * filled, and when the JSON can't be parsed, since the exception is only logged. E.g. fields
     * [city (part of My Courses), phone] with saved {phone} give false because city is missing.
     */
    private boolean hasCompletedProfileFields() {

        JSONObject configuration = session.getOrgConfig();

        if (configuration.has("userProfileFields")) {
            try {
                JSONObject completedProfileFields = new JSONObject(session.getProfileFieldsJson());
                JSONArray profileFieldsJsonArray = configuration.getJSONArray("userProfileFields");

                for (int i = 0; i < profileFieldsJsonArray.length(); i++) {

                    JSONObject currentField = profileFieldsJsonArray.getJSONObject(i);

                    if (currentField.optBoolean("isPartOfMyCourses", false)) {

                        if (!completedProfileFields.has(currentField.getString("key"))) {

                            return false;

                        }

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;

    }

    /**
     * Sends the become-affiliate request off the main thread; onPreExecute and onPostExecute run
     * on the UI thread and show and hide the progress bar around it. The outcome travels as the
     * string "true" or "false".
     */
    private class AffiliateRequestTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Starts from an empty response with the default code, so when the post throws, the
            // status checked below is that default.
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            HashMap<String, String> requestParams = new HashMap<String, String>();

            try {
                response = ApiClient.post("/users/becomeAffiliate", requestParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null && response.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // A 200 shows a dialog the user must dismiss; any other result shows a long toast
            // instead.
            if (s.equals("true")) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(HomeScreenActivity.this).
                            setMessage(appLevel.getLabel(R.string.affiliate_success_message, "affiliate_success_message")).
                            setCancelable(false).
                            setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).
                            show();
                }
            } else {
                Toast toast = Toast.makeText(HomeScreenActivity.this,
                        appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the force-update flag before leaving, then opens this package's listing through the
     * store app's market: scheme, falling back to the web version of the listing when no activity
     * handles that scheme.
     */
    private void openPlayStoreForUpdate(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.forceUpdateActive = false;
        final String appName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Logged-in users see the affiliate terms and accept through showWebDialog; others get a login
     * prompt with an empty tab title, which onLoginAlertConfirmed treats as a non-library target.
     */
    private void onBecomeAffiliateClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);

        if (session.isLoggedIn()) {
            showWebDialog(session.getSetting("affiliateSettings", "termsConditions"));
        } else {
            showLoginAlert(appLevel.getLabel(R.string.become_affiliate_alert, "become_affiliate_alert"), "");
        }
    }

    /**
     * Does blocking network work, so onSwitchOrgClick calls it from a background thread. An empty
     * auth token is refreshed first; then only stored reports flagged IS_REPORT_UPDATED are sent,
     * each with its course_id. A malformed record ends the loop there, leaving later records
     * unsent.
     */
    private void syncReports() {

        if (appLevel.getAuthToken().isEmpty()) {
            try {
                ApiClient.refreshToken();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray reportsArray = session.getPendingReports();
        if (reportsArray != null && reportsArray.length() > 0) {

            try {

                for (int i = 0; i < reportsArray.length(); i++) {

                    JSONObject currentRecord = reportsArray.getJSONObject(i);

                    if (currentRecord.optBoolean("IS_REPORT_UPDATED", false)) {
                        AppUtils.syncReport(currentRecord.getJSONObject("report"), currentRecord.getString("course_id"), session);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the current organisation. Offline it only toasts, and with downloads running it only
     * shows an alert. Otherwise it resets the language and clears the organisation id; a logged-in
     * user has reports synced and data cleared before this activity finishes, while a logged-out
     * user has the stored org cleared and goes straight to SwitchOrgActivity.
     */
    private void onSwitchOrgClick(View v) {

        drawerLayout.closeDrawer(GravityCompat.START);

        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, appLevel.getLabel(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (DownloadUtils.hasActiveDownloads(session)) {
            AppUtils.showMessage(this, "", getString(R.string.active_dowload_alert_on_switch_org));
        } else {

            // The language comes from Resources.getSystem(), i.e. the device's system locale, not
            // from this activity's possibly overridden configuration.
            LocaleHelper.applyLanguage(this, Resources.getSystem().getConfiguration().locale.getLanguage());

            session.setOrganisationId("");

            if (session.isLoggedIn()) {

                // sync reports; the user's data is cleared only once they are sent
                new Thread(() -> {
                    syncReports();
                    // View updates and finish() need the UI thread, so the cleanup is posted back
                    // with runOnUiThread once syncReports returns.
                    runOnUiThread(() -> {
                        session.clearUserData();

                        pendingMyCoursesOpen = false;
                        restartHomeOnResume = false;
                        profileEmailView.setText("");
                        profileNameView.setText("");
                        profileEmailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        CartDialogFragment.getInstance().clearCart();
                        // finish() only schedules the teardown, so resetSession on the following
                        // line still runs.
                        finish();

                        session.resetSession();
                    });
                }).start();

            } else {

                session.setString("organisation_json", "");
                session.setOrgName("");
                CartDialogFragment.getInstance().clearCart();

                // IS_FROM_HOME marks the launch source for SwitchOrgActivity, and this activity
                // finishes right after starting it.
                Intent intent = new Intent(HomeScreenActivity.this, SwitchOrgActivity.class);
                intent.putExtra("IS_FROM_HOME", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }

        }

    }

    private void onProfileEmailClick(View v) {
        openProfile();
    }

    private void onProfileNameClick(View v) {
        openProfile();
    }

    /**
     * Unlike the name and email taps, the picture tap does nothing when logged out.
     */
    private void onProfilePicClick(View v) {

        if (!session.isLoggedIn()) return;

        openProfile();
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Acts only when an update is available and the immediate type is allowed. The org setting
     * androidAppUpdateType "forceUpdate" shows this activity's own blocking dialog with the
     * configured message; any other value starts the UpdateManager's immediate flow with request
     * code 200.
     */
    private void onUpdateInfoAvailable(UpdateManager updateManager, UpdateInfo updateInfo) {

        if (updateInfo.getAvailability() == UpdateInfo.UPDATE_AVAILABLE &&
                updateInfo.isTypeAllowed(UpdateInfo.IMMEDIATE)) {

            if (session.getConfigValue("androidAppUpdateType").equals("forceUpdate")) {

                AppUtils.forceUpdateActive = true;

                showUpdateDialog(session.getConfigValue("androidAppUpdateMsg"));

            } else {

                // Request the update.
                try {
                    updateManager.startUpdateFlow(updateInfo, UpdateInfo.IMMEDIATE, this, 200);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Marks the message as shown before opening it, so later onCreate calls skip scheduling it;
     * the configured msgAfterLogin is passed as the URL of the login web view.
     */
    private void showPostLoginMessage() {

        postLoginMessageShown = true;

        String msgAfterLogin = session.getConfigValue("msgAfterLogin");

        openLoginWebView(msgAfterLogin);

    }

    /**
     * Uses the shared cart singleton: an empty cart only toasts, otherwise the cart dialog opens.
     */
    private void onCartClick(View v) {

        CartDialogFragment dialog = CartDialogFragment.getInstance();

        if (dialog.isCartEmpty()) {
            Toast.makeText(this, appLevel.getLabel(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            dialog.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }

    }

    /**
     * Opening notifications hides the badge at once; logged-out users get a login prompt with
     * Store as the tab to return to.
     */
    private void onNotificationClick(TextView notificationTextView, View v) {

        if (session.isLoggedIn()) {
            notificationTextView.setVisibility(View.GONE);
            startActivity(new Intent(HomeScreenActivity.this, NotificationActivity.class));
        } else {

            showLoginAlert(appLevel.getLabel(R.string.login_notification_alert, "login_notification_alert"), "Store");

        }

    }

    /**
     * Records the request in the session before the network call starts, then runs
     * AffiliateRequestTask on the thread pool executor rather than AsyncTask's default serial one.
     */
    private void onAffiliateAccepted(DialogInterface dialog, int which) {
        session.markAffiliateRequested();
        dialog.dismiss();
        new AffiliateRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Starts LoginActivity with the target tab in GO_TO_TAB. Library targets (My eBooks, My
     * Courses) set pendingMyCoursesOpen and loginReturnsToLibrary so onResume or onRestart routes
     * to the library afterwards; any other title clears both. Leaving from Store sets
     * storeTabPending so the menu keeps the store actions meanwhile.
     */
    private void onLoginAlertConfirmed(String tabTitle, DialogInterface dialog, int id) {
        dialog.dismiss();

        if (currentTab.equals("Store")) {
            storeTabPending = true;
        }

        if (tabTitle.equals("My eBooks") || tabTitle.equals("My Courses")) {
            AppUtils.loginReturnsToLibrary = true;
            pendingMyCoursesOpen = true;
        } else {
            AppUtils.loginReturnsToLibrary = false;
            pendingMyCoursesOpen = false;
        }
        Intent loginIntent = new Intent(HomeScreenActivity.this, LoginActivity.class);
        loginIntent.putExtra("IS_CART_READY", "false");
        loginIntent.putExtra("GO_TO_TAB", tabTitle);
        startActivity(loginIntent);
    }

    /**
     * onNavigationItemSelected checks the tapped item even when only a login prompt follows, so
     * cancelling moves the check mark back to the current tab.
     */
    private void onLoginAlertCancelled(DialogInterface dialog, int id) {
        checkMenuItem(currentTab);
        dialog.dismiss();
    }

    /**
     * Hides the keyboard, stores the typed text and rebuilds My eBooks so the query reaches the
     * fragment through its arguments.
     */
    private void onSearchConfirmed(EditText textInput, DialogInterface dialog, int which) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchQuery = textInput.getText().toString();
        showMyEbooks();

        dialog.cancel();
    }

    private void onSearchCancelled(DialogInterface dialog, int which) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.cancel();
    }

    /**
     * Clears stored user data, resets the static My Courses and restart flags, blanks the drawer
     * header and empties the shared cart, then finishes. finish() returns at once, so the session
     * token on the last line is still cleared.
     */
    private void logoutUser() {
        session.clearUserData();
        pendingMyCoursesOpen = false;
        restartHomeOnResume = false;
        profileEmailView.setText("");
        profileNameView.setText("");
        profileEmailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        CartDialogFragment.getInstance().clearCart();
        finish();
        AppPreferences.getInstance(getApplicationContext()).setSessionToken("");
    }

    /**
     * Replaces the content with a TransactionsFragment for the given range ("7days", "30days" or
     * "date_range" from the spinner) and marks the sales tab current.
     */
    private void showSalesTab(String dataRange) {
        // Chart frag
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Update current tab
        currentTab = TAB_AFFILIATE_SALES;

        Fragment f = new TransactionsFragment();
        Bundle b = new Bundle();
        b.putString("DAYS", dataRange);

        f.setArguments(b);

        ft.replace(R.id.content_frame, f);
        ft.commit();
    }

    /**
     * Fills dotsContainer with one unselected dot per offer and marks the first. Index 0 is used
     * directly, so at least one offer must exist; onCreate calls this only when the adapter count
     * is above 0.
     */
    private void setupOfferDots() {
        offerCount = offerAdapter.getCount();
        dotViews = new ImageView[offerCount];

        for (int i = 0; i < offerCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins are in pixels: 4 px on either side of each dot.
            params.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dotViews[i], params);

        }

        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        offersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Resets all dots, then marks the page just selected; e.g. moving to page 2 of 3
            // leaves dot 2 as the only selected one.
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < offerCount; i++) {
                    dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }

                dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

            }
        });

    }

    /**
     * Configures a WebView for HTML content and loads it wrapped in a page that embeds the app's
     * raw course CSS in a style block. JavaScript and mixed content are enabled, caching is off,
     * and zoom, long-press and scrollbars are disabled.
     */
    private void loadWebContent(WebView webView, String content) {
        WebSettings ws = webView.getSettings();
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setAllowFileAccess(true);
        ws.setSupportZoom(false);
        ws.setJavaScriptEnabled(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setLoadsImagesAutomatically(true);
        webView.setLongClickable(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());


        String cssContent = null;
        try {
            InputStream stream = getResources().openRawResource(R.raw.course_activity_css);
            // Reads the whole raw resource in one call, using available() as the buffer size.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String css = new String(buffer);
            cssContent = "<style type=\"text/css\">\n\n" + css + "\n\n</style>";
            // Each backslash-quote pair in the CSS becomes &quot;.
            cssContent = cssContent.replaceAll("\\\\\"", "&quot;");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The content is placed inside body verbatim, so callers pass an HTML fragment rather than
        // a full document.
        String htmlString = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssContent + "\n</head><body>"
                + content
                + "</body></html>";

        // The base URL is the org domain over https, so relative links and images in the content
        // resolve against it.
        webView.loadDataWithBaseURL("https://" + appLevel.getDomain(), htmlString, "text/html", "UTF-8", null);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
    }

    /**
     * Shows the affiliate terms HTML in a non-cancellable dialog; Accept sends the affiliate
     * request and Cancel only dismisses.
     */
    private void showWebDialog(String content) {
        if (!isFinishing()) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View webLayout = layoutInflater.inflate(R.layout.webview_dialog_fragment, null);
            WebView webview = webLayout.findViewById(R.id.dialog_webview);

            loadWebContent(webview, content);

            new AlertDialog.Builder(this).
                    setView(webLayout).
                    setCancelable(false).
                    setPositiveButton(appLevel.getLabel(R.string.accept, "accept"), (dialog, which) -> onAffiliateAccepted(dialog, which)).
                    setNegativeButton(appLevel.getLabel(R.string.cancel, "cancel"), (dialog, which) -> dismissDialog(dialog, which)).
                    show();
        }
    }

    /**
     * Both web view launchers pass the URL plus a flag telling LoginLogoutWebViewActivity which
     * message it is showing; only that extra differs between them.
     */
    private void openLoginWebView(String url) {

        if (!isFinishing()) {
            Intent intent = new Intent(HomeScreenActivity.this, LoginLogoutWebViewActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("is_login", true);
            startActivity(intent);
        }
    }

    /**
     * Login prompt that remembers which tab the user wanted; tabTitle reaches
     * onLoginAlertConfirmed through the lambda.
     */
    private void showLoginAlert(String message, String tabTitle) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLabel(R.string.login, "login"), (dialog, i) -> onLoginAlertConfirmed(tabTitle, dialog, i))
                    .setNegativeButton(appLevel.getLabel(R.string.cancel, "cancel"), (dialog, id) -> onLoginAlertCancelled(dialog, id))
                    .show();
        }
    }

    private void openLogoutWebView(String url) {
        if (!isFinishing()) {
            Intent intent = new Intent(HomeScreenActivity.this, LoginLogoutWebViewActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("is_logout", true);
            startActivity(intent);
        }
    }

    /**
     * In-library search dialog for the eBooks tab; OK runs onSearchConfirmed, Cancel only hides
     * the keyboard and closes.
     */
    private void showSearchDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(HomeScreenActivity.this);
        View layout = layoutInflater.inflate(R.layout.edit_text, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeScreenActivity.this);
        alertDialogBuilder.setView(layout);

        final EditText textInput = layout.findViewById(R.id.edit_text);
        textInput.setHint(appLevel.getLabel(R.string.search_in_library, "search_in_library"));

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), (dialog, which) -> onSearchConfirmed(textInput, dialog, which))
                .setNegativeButton(appLevel.getLabel(R.string.cancel, "cancel"), (dialog, which) -> onSearchCancelled(dialog, which));

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Header for the store. On wide layouts the offer slider shows and the app bar is
     * expandedHeight tall, scrolling until collapsed; elsewhere the slider hides and the app bar
     * is two toolbar heights, e.g. 336 px for a 168 px toolbar, re-entering on any downward
     * scroll.
     */
    private void showStoreLayout() {

        tabLayout.setVisibility(View.VISIBLE);

        if (AppUtils.isWideLayout(session)) {
            offerContainer.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams appbarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            appbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(appbarLayoutParams);
            appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight));
        } else {
            offerContainer.setVisibility(View.GONE);
            AppBarLayout.LayoutParams appbarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            appbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            collapsingToolbar.setLayoutParams(appbarLayoutParams);
            appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight * 2));
        }

    }

    /**
     * Header for tabs without offers: the tab strip shows, the slider hides and the app bar is two
     * toolbar heights with enter-always scrolling.
     */
    private void showDefaultLayout() {

        tabLayout.setVisibility(View.VISIBLE);
        offerContainer.setVisibility(View.GONE);
        AppBarLayout.LayoutParams appbarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        appbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        collapsingToolbar.setLayoutParams(appbarLayoutParams);
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight * 2));
    }

    private void openProfile() {
        Intent intent = new Intent(HomeScreenActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Uses a custom tab when one is available; otherwise the link goes to any app that
     * handles it.
     */
    private void openExternalLink(String url) {

        CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(this);

        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }

    }

    /**
     * Highlights the drawer item for a tab title. Every known item is unchecked first, skipping
     * ones updateNavigationMenu removed, then the matching item is checked; an unknown title or a
     * removed item leaves nothing checked. It returns at once while navigationView is still null.
     */
    public void checkMenuItem(String tabName) {
        if (navigationView == null) {
            return;
        }
        String tabTitle = tabName;

        // Compared ignoring case, so any casing of Blog falls back to Store when there is no
        // sidebar blog.
        if (tabName.equalsIgnoreCase(TAB_TITLE_BLOGS)) {
            if (!hasBlog) {
                tabTitle = "Store";
            }
        }

        Menu menu = navigationView.getMenu();

        if (menu == null) return;

        if (menu.findItem(R.id.nav_my_books) != null)
            menu.findItem(R.id.nav_my_books).setChecked(false);
        if (menu.findItem(R.id.nav_my_videos) != null)
            menu.findItem(R.id.nav_my_videos).setChecked(false);
        if (menu.findItem(R.id.nav_my_courses) != null)
            menu.findItem(R.id.nav_my_courses).setChecked(false);
        if (menu.findItem(R.id.nav_my_bookmarks) != null)
            menu.findItem(R.id.nav_my_bookmarks).setChecked(false);
        if (menu.findItem(R.id.nav_store) != null)
            menu.findItem(R.id.nav_store).setChecked(false);
        if (menu.findItem(R.id.nav_my_assessments) != null)
            menu.findItem(R.id.nav_my_assessments).setChecked(false);
        if (menu.findItem(R.id.nav_news) != null)
            menu.findItem(R.id.nav_news).setChecked(false);
        if (menu.findItem(R.id.nav_about) != null)
            menu.findItem(R.id.nav_about).setChecked(false);
        if (menu.findItem(R.id.nav_discussion) != null)
            menu.findItem(R.id.nav_discussion).setChecked(false);
        if (menu.findItem(R.id.nav_help) != null)
            menu.findItem(R.id.nav_help).setChecked(false);
        if (menu.findItem(R.id.nav_affiliate_sales) != null)
            menu.findItem(R.id.nav_affiliate_sales).setChecked(false);
        if (menu.findItem(R.id.nav_affiliate_links) != null)
            menu.findItem(R.id.nav_affiliate_links).setChecked(false);
        if (menu.findItem(R.id.nav_affiliate_codes) != null)
            menu.findItem(R.id.nav_affiliate_codes).setChecked(false);
        if (menu.findItem(R.id.nav_fb) != null)
            menu.findItem(R.id.nav_fb).setChecked(false);
        if (menu.findItem(R.id.nav_insta) != null)
            menu.findItem(R.id.nav_insta).setChecked(false);
        if (menu.findItem(R.id.nav_twitter) != null)
            menu.findItem(R.id.nav_twitter).setChecked(false);

        // Titles here must match those used by navigateTo and onNavigationItemSelected, including
        // the lowercase "twitter".
        MenuItem item;
        switch (tabTitle) {
            case "My eBooks":
                if (menu.findItem(R.id.nav_my_books) == null) return;
                item = menu.findItem(R.id.nav_my_books);
                break;
            case "My Courses":
                if (menu.findItem(R.id.nav_my_courses) == null) return;
                item = menu.findItem(R.id.nav_my_courses);
                break;
            case "Store":
                if (menu.findItem(R.id.nav_store) == null) return;
                item = menu.findItem(R.id.nav_store);
                break;
            case TAB_TITLE_BLOGS:
                if (menu.findItem(R.id.nav_news) == null) return;
                item = menu.findItem(R.id.nav_news);
                break;
            case "My Assessments":
                if (menu.findItem(R.id.nav_my_assessments) == null) return;
                item = menu.findItem(R.id.nav_my_assessments);
                break;
            case TAB_TITLE_ABOUT:
                if (menu.findItem(R.id.nav_about) == null) return;
                item = menu.findItem(R.id.nav_about);
                break;
            case TAB_PUBLIC_FORUM:
                if (menu.findItem(R.id.nav_discussion) == null) return;
                item = menu.findItem(R.id.nav_discussion);
                break;
            case TAB_HELP_AND_SUPPORT:
                if (menu.findItem(R.id.nav_help) == null) return;
                item = menu.findItem(R.id.nav_help);
                break;
            case TAB_AFFILIATE_SALES:
                if (menu.findItem(R.id.nav_affiliate_sales) == null) return;
                item = menu.findItem(R.id.nav_affiliate_sales);
                break;
            case TAB_AFFILIATE_LINKS:
                if (menu.findItem(R.id.nav_affiliate_links) == null) return;
                item = menu.findItem(R.id.nav_affiliate_links);
                break;
            case "Affiliate Codes":
                if (menu.findItem(R.id.nav_affiliate_codes) == null) return;
                item = menu.findItem(R.id.nav_affiliate_codes);
                break;
            case "My Bookmarks":
                if (menu.findItem(R.id.nav_my_bookmarks) == null) return;
                item = menu.findItem(R.id.nav_my_bookmarks);
                break;
            case "Facebook":
                if (menu.findItem(R.id.nav_fb) == null) return;
                item = menu.findItem(R.id.nav_fb);
                break;

            case "Instagram":
                if (menu.findItem(R.id.nav_insta) == null) return;
                item = menu.findItem(R.id.nav_insta);
                break;

            case "twitter":
                if (menu.findItem(R.id.nav_twitter) == null) return;
                item = menu.findItem(R.id.nav_twitter);
                break;

            case TAB_REFER_EARN:
                if (menu.findItem(R.id.nav_reffer_n_earn) == null) return;
                item = menu.findItem(R.id.nav_reffer_n_earn);
                break;
            default:
                return;
        }
        item.setChecked(true);
    }

    /**
     * Store header used when the tab strip has at most one tab (see onResume). On wide layouts the
     * strip hides, the slider sits one toolbar height below the top and the app bar shrinks by
     * that height: with expandedHeight 1056 and a 168 px toolbar it becomes 888 px. Narrow layouts
     * hide the header entirely.
     */
    public void showStoreWithOffers() {
        if (AppUtils.isWideLayout(session)) {
            tabLayout.setVisibility(View.GONE);
            offerContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams offerContainerLayoutParams = (FrameLayout.LayoutParams) offerContainer.getLayoutParams();
            offerContainerLayoutParams.setMargins(0, toolbarHeight, 0, 0);
            offerContainer.setLayoutParams(offerContainerLayoutParams);
            AppBarLayout.LayoutParams appbarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            appbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(appbarLayoutParams);
            appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight - toolbarHeight));
        } else {
            hideHeader();
        }

    }

    /**
     * Collapses the header to the toolbar alone: tab strip and slider gone and the app bar sized
     * to its content.
     */
    public void hideHeader() {
        tabLayout.setVisibility(View.GONE);
        offerContainer.setVisibility(View.GONE);
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Routes a tab title to a screen. Most tab cases skip work when the title is already
     * currentTab unless forceTabReload is set; logged-out users on account-only tabs get a login
     * alert, and offline cases show ContentFragment titled with the tab. Titles without a case,
     * such as Blog, About and Help & Support, reach only the shared steps at the end.
     */
    public void navigateTo(String tabName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        switch (tabName) {

            case "Login":
            case "Logout":
                drawerLayout.closeDrawer(GravityCompat.START);

                // Check login
                if (session.isLoggedIn()) {
                    // Logout is immediate unless showMsgBeforeLogout is on, in which case the
                    // configured message opens in the logout web view first.
                    if (!session.isFeatureEnabled("showMsgBeforeLogout")) {
                        logoutUser();
                    } else {
                        openLogoutWebView(session.getConfigValue("msgBeforeLogout"));
                    }
                } else {
                    // check current tab
                    if (currentTab.equals("Store")) {
                        // Keeps the store's toolbar actions on the next menu pass while the login
                        // screen is open.
                        storeTabPending = true;
                    }
                    AppUtils.loginReturnsToLibrary = true;
                    Intent intent = new Intent(HomeScreenActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("IS_CART_READY", "false");
                    startActivity(intent);
                }
                break;

            case TAB_PUBLIC_FORUM:
                // The forum needs both a connection and a login; offline it shows the generic
                // content screen even for logged-in users.
                if (currentTab.equals(tabName) && !forceTabReload) break;
                currentTab = tabName;
                if (AppUtils.isNetworkAvailable(this)) {
                    if (session.isLoggedIn()) {
                        showDefaultLayout();
                        Fragment f = new DiscussionFragment();
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginAlert(appLevel.getLabel(R.string.login_discussion_alert, "login_discussion_alert"), TAB_PUBLIC_FORUM);
                    }
                } else {
                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", tabName);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }
                break;

            // My Videos opens a separate activity at category level 0 with an empty breadcrumb, so
            // currentTab is left unchanged; logged-out users online are prompted with My eBooks as
            // the return tab.
            case "My Videos":

                if (session.isLoggedIn()) {
                    showDefaultLayout();
                    pendingMyCoursesOpen = false;

                    Intent intent = new Intent(HomeScreenActivity.this, LibraryVideoCategoryActivity.class);
                    intent.putExtra("ITEM_TITLE", tabName);
                    intent.putExtra("QUERY_DATA", "");
                    intent.putExtra("ITEM_LEVEL", 0);
                    intent.putExtra("BREAD_CRUM", new ArrayList<String>());

                    startActivity(intent);

                } else {

                    if (AppUtils.isNetworkAvailable(this)) {

                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginAlert(appLevel.getLabel(R.string.login_my_library_alert, "login_my_library_alert"), "My eBooks");
                        break;
                    }

                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", tabName);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }

                break;

            case "My eBooks":
            case "My Assessments":

                // My eBooks and My Assessments share MyEbooksFragment, told apart by TAB_TITLE;
                // currentTab changes only on the logged-in path, so a login prompt leaves the
                // previous tab current.
                if (currentTab.equals(tabName) && !forceTabReload) break;
                if (session.isLoggedIn()) {
                    showDefaultLayout();
                    pendingMyCoursesOpen = false;
                    currentTab = tabName;
                    Fragment f = new MyEbooksFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", tabName);
                    b.putString("SUB_TAB_TITLE", subTab);
                    b.putString("SEARCH_QUERY", searchQuery);

                    f.setArguments(b);

                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {

                    if (AppUtils.isNetworkAvailable(this)) {

                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginAlert(appLevel.getLabel(R.string.login_my_library_alert, "login_my_library_alert"), "My eBooks");
                        break;
                    }

                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", tabName);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }
                break;


            // The store needs no login. showStoreLayout runs after the commit is queued, and
            // onResume may later swap it for showStoreWithOffers depending on the tab count.
            case "Store":
                if (currentTab.equals(tabName) && !forceTabReload) break;
                currentTab = tabName;
                if (AppUtils.isNetworkAvailable(this)) {

                    Fragment f = new StoreFragment();
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                    showStoreLayout();

                } else {
                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", appLevel.getLabel(R.string.store, "store"));
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }
                break;
            case "My Courses":
                if (session.isLoggedIn()) {
                    // An incomplete profile sends the user to CompleteMyCourseUserDetailsActivity
                    // instead; courseListRefresh bypasses that check once and is cleared here.
                    if (hasCompletedProfileFields() || courseListRefresh) {
                        hideHeader();
                        courseListRefresh = false;
                        pendingMyCoursesOpen = false;
                        currentTab = tabName;
                        Fragment f = new CoursesPagerFragment();
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        Intent intent = new Intent(HomeScreenActivity.this, CompleteMyCourseUserDetailsActivity.class);
                        startActivity(intent);
                    }
                } else {

                    if (AppUtils.isNetworkAvailable(this)) {

                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginAlert(appLevel.getLabel(R.string.login_my_course_alert, "login_my_course_alert"), "My Courses");
                        break;
                    }

                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", tabName);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }
                break;
            case "My Bookmarks":
                if (session.isLoggedIn()) {
                    // showDefaultLayout runs before the same-tab check, so repeating the tap still
                    // restores the header; online, only currentTab changes in this method.
                    showDefaultLayout();
                    if (currentTab.equals(tabName) && !forceTabReload) break;
                    currentTab = tabName;
                    // Check network
                    if (!AppUtils.isNetworkAvailable(this)) {
                        hideHeader();
                        Fragment f = new ContentFragment();
                        Bundle b = new Bundle();
                        b.putString("TAB_TITLE", appLevel.getLabel(R.string.mybookmarks, "mybookmarks"));
                        f.setArguments(b);
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    }
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    showLoginAlert(appLevel.getLabel(R.string.login_my_course_alert, "login_my_course_alert"), "My Bookmarks");
                }
                break;
            case TAB_REFER_EARN:
                // The header is hidden before the same-tab check; online, this case only records
                // currentTab.
                hideHeader();
                if (currentTab.equals(tabName) && !forceTabReload) break;
                currentTab = tabName;
                // Check network
                if (!AppUtils.isNetworkAvailable(this)) {
                    hideHeader();
                    Fragment f = new ContentFragment();
                    Bundle b = new Bundle();
                    b.putString("TAB_TITLE", TAB_REFER_EARN);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                }
                break;
            case TAB_AFFILIATE_SALES:
                if (session.isLoggedIn()) {
                    hideHeader();
                    pendingMyCoursesOpen = false;
                    currentTab = tabName;
                    Fragment f = new TransactionsFragment();
                    Bundle b = new Bundle();
                    // The drawer entry always starts at the 7-day range; the toolbar spinner picks
                    // other ranges through showSalesTab.
                    b.putString("DAYS", SEVEN_DAYS);
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    // check network
                    if (!AppUtils.isNetworkAvailable(this)) {
                        hideHeader();
                        // Fragment
                        Fragment f = new ContentFragment();
                        Bundle b = new Bundle();
                        b.putString("TAB_TITLE", tabName);
                        f.setArguments(b);
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        // The prompt's return tab is "My Courses", so accepting it sets
                        // pendingMyCoursesOpen just as for library tabs.
                        showLoginAlert(appLevel.getLabel(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    }
                }
                break;
            case "Affiliate Codes":
            case TAB_AFFILIATE_LINKS:
                if (session.isLoggedIn()) {
                    hideHeader();
                    pendingMyCoursesOpen = false;
                    currentTab = tabName;
                    Fragment f = new LinksFragment();
                    Bundle b = new Bundle();
                    // Links and codes share LinksFragment; IS_LINK is true only for the links
                    // title.
                    b.putBoolean("IS_LINK", tabName.equals(TAB_AFFILIATE_LINKS));
                    f.setArguments(b);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    // check network
                    if (!AppUtils.isNetworkAvailable(this)) {
                        hideHeader();
                        Fragment f = new ContentFragment();
                        Bundle b = new Bundle();
                        b.putString("TAB_TITLE", tabName);
                        f.setArguments(b);
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginAlert(appLevel.getLabel(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    }
                }
                break;

            // Social entries open the page from footerOptions in a custom tab or browser, leaving
            // currentTab and the content untouched.
            case "twitter":
                openExternalLink(session.getSetting("footerOptions", "twitterPage"));
                break;

            case "Facebook":
                openExternalLink(session.getSetting("footerOptions", "fbPage"));
                break;

            case "Instagram":
                openExternalLink(session.getSetting("footerOptions", "instaPage"));
                break;


            // Opens WebviewActivity with an empty title; currentTab stays unchanged.
            case NEW_DEMAT_TAB_TITLE:
                Intent dematIntent = new Intent(HomeScreenActivity.this, WebviewActivity.class);
                dematIntent.putExtra("TITLE", "");
                dematIntent.putExtra("URL", NEW_DEMAT_ACCOUNT_URL);
                startActivity(dematIntent);
                break;

            default:
                break;
        }

        // Drawer
        forceTabReload = false;
        // Runs for every title, including ones that hit a break above: the reload flag is
        // consumed, the drawer closed and the keyboard hidden from whichever view has focus.
        drawerLayout.closeDrawer(GravityCompat.START);

        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Navigates, then invalidates the options menu so onPrepareOptionsMenu reads the new
     * currentTab, then moves the drawer check mark.
     */
    public void navigateAndRefresh(String tabName) {

        navigateTo(tabName);

        invalidateOptionsMenu();  // refreshes the options menu

        checkMenuItem(tabName);

    }

    /**
     * Back closes an open drawer first, then pops the fragment back stack, and only with both
     * empty applies the double-tap rule: the first press toasts and arms backPressedOnce, and a
     * second press within 2000 ms leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {

            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                // Check double back to exit
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.backPressedOnce = true;
                Toast.makeText(this, appLevel.getLabel(R.string.press_back_to_exit_msg, "press_back_to_exit_msg"), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(this::resetBackPressed, 2000);
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: session and appLevel come first because almost every later step reads them;
     * views and the drawer toggle exist before updateNavigationMenu and navigateTo use them;
     * hasBlog is computed before the Blog fallback and the menu build. After a restore, currentTab
     * comes from saved state and navigateTo is skipped, since the fragment manager restores the
     * shown fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("mCurrentIndex");
        }

        session = AppPreferences.getInstance(this);
        appLevel = ApplicationLevel.getInstance();


        // Content screens block screenshots when either the whole-app setting or the content
        // setting is on, and the content setting defaults to on.
        appLevel.setBlockScreenshotsComp(session.isSettingEnabled("blockScreenshotsCompApp", false));
        appLevel.setBlockScreenshotsContent(session.isSettingEnabled("blockScreenshotsCompApp", false) ||
                session.isSettingEnabled("blockScreenshotsContentScreen", true));

        // FLAG_SECURE keeps this window's contents out of screenshots and screen recordings.
        if (appLevel.isBlockScreenshots()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_home_screen);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progress_bar);

        offerContainer = findViewById(R.id.offer_container);
        appBarLayout = findViewById(R.id.app_bar);
        collapsingToolbar = findViewById(R.id.toolbar_layout);

        offersPager = findViewById(R.id.store_offers_pager);

        dotsContainer = findViewById(R.id.viewPagerCountDots);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // For a 1080 × 2340 px portrait screen with a 168 px action bar: 2 × 1080 / 3 = 720, so
        // expandedHeight = 720 + 2 × 168 = 1056. The multiplication runs before the integer
        // division.
        int collapsingHeaderHeight = (2 * screenWidth / 3);

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Portrait offers use ratio 1.0; landscape uses height over width, e.g. 1080 / 2340 ≈
        // 0.46, and the header becomes two thirds of the screen height plus two toolbar heights.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            expandedHeight = collapsingHeaderHeight + 2 * toolbarHeight;
            offerAdapter = new OfferPagerAdapter(getSupportFragmentManager(), this, 1.0f);
        } else {
            expandedHeight = (2 * screenHeight / 3) + 2 * toolbarHeight;
            offerAdapter = new OfferPagerAdapter(getSupportFragmentManager(), this, (float) screenHeight / (float) screenWidth);
        }

        offersPager.setAdapter(offerAdapter);

        // Dots and the first slide post are set up only when at least one offer exists.
        if (offerAdapter.getCount() > 0) {

            // Keeping every offer page alive lets the slider move between them without recreating
            // pages.
            offersPager.setOffscreenPageLimit(offerAdapter.getCount());
            setupOfferDots();

            sliderHandler.postDelayed(sliderRunnable, 4000L);
        }

        searchQuery = "";
        Intent intent = getIntent();

        // The GO_TO_TAB extra passes through HomeTab.titleOf before becoming initialTab; without
        // the extra the store opens.
        if (intent.hasExtra("GO_TO_TAB")) {
            initialTab = HomeTab.titleOf(intent.getStringExtra("GO_TO_TAB"));
        }

        if (intent.hasExtra("GO_TO_SUB_TAB")) {
            subTab = intent.getStringExtra("GO_TO_SUB_TAB");
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        tabLayout = findViewById(R.id.tabs);

        becomeAffiliateButton = findViewById(R.id.become_affiliate);
        switchOrgButton = findViewById(R.id.switch_org);

        // Profile header
        View profileHeader = View.inflate(this, R.layout.profile, null);

        profilePicView = profileHeader.findViewById(R.id.profile_pic);
        profileEmailView = profileHeader.findViewById(R.id.profile_email);
        profileNameView = profileHeader.findViewById(R.id.profile_name);

        becomeAffiliateButton.setOnClickListener(this::onBecomeAffiliateClick);

        switchOrgButton.setOnClickListener(this::onSwitchOrgClick);

        profileEmailView.setOnClickListener(this::onProfileEmailClick);

        profileNameView.setOnClickListener(this::onProfileNameClick);

        profilePicView.setOnClickListener(this::onProfilePicClick);

        // The header shows user details only when logged in; onResume refreshes name and email and
        // onRestart reloads the picture after a change.
        if (session.isLoggedIn()) {
            profileNameView.setText(session.getString("fname"));
            profileEmailView.setText(session.getEmail());

            profileEmailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_24dp, 0);

            String profilePicUrl = CLOUD_PICS_BASE_API_PATH + appLevel.getUserId() +
                    "/thumb?&v=" + session.getString("profilePicVersion");

            Glide.with(this).load(profilePicUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.avatar).into(profilePicView);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // Invalidating the menu on open and close lets onPrepareOptionsMenu run again; while
        // sliding, the toolbar fades to half opacity at full open (1 − 1/2).
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }


            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // Posted so the toggle is synced once the drawer has been laid out; onPostCreate syncs it
        // again after state restore.
        drawerLayout.post(this::syncDrawerState);

        navigationView = findViewById(R.id.nav_view);
        navigationView.addHeaderView(profileHeader);
        navigationView.setNavigationItemSelectedListener(this);

        // A missing androidOptions object is logged and leaves hasBlog false.
        try {
            JSONObject configuration = session.getOrgConfig();
            JSONObject androidOptions = configuration.getJSONObject("androidOptions");
            if (androidOptions.optBoolean("blog", false) && androidOptions.optString("blogLocation", "").equalsIgnoreCase("sidebar")) {
                hasBlog = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (initialTab != null && initialTab.equalsIgnoreCase(TAB_TITLE_BLOGS)) {
            if (!hasBlog) {
                initialTab = "Store";
            }
        }

        updateNavigationMenu();

        // Without the storePackages feature the header starts hidden; the navigateTo call below
        // may set another layout.
        if (!canShowPackages()) {
            hideHeader();
        }

        if (!session.isDeviceTimeValid()) {
            AppUtils.showMessage(this, appLevel.getLabel(R.string.time_error_label, "time_error_label"), appLevel.getLabel(R.string.time_error_message, "time_error_message"));
        }

        // Only a fresh start navigates; checkMenuItem follows so the check mark matches the opened
        // tab.
        if (savedInstanceState == null && initialTab != null) {

            navigateTo(initialTab);

            checkMenuItem(initialTab);

        }

        // The update check is asynchronous, and onUpdateInfoAvailable runs only on success.
        UpdateManager updateManager = UpdateManagerFactory.create(HomeScreenActivity.this);

        // Checks whether an update is available
        updateManager.requestUpdateInfo().addSuccessListener(updateInfo -> onUpdateInfoAvailable(updateManager, updateInfo));

        // Scheduled once per process through postLoginMessageShown, opening after
        // AFTER_LOGIN_MSG_DELAY ms.
        if (session.isLoggedIn() && session.isFeatureEnabled("showMsgAfterLogin")) {

            if (!postLoginMessageShown) {
                new Handler().postDelayed(this::showPostLoginMessage, AFTER_LOGIN_MSG_DELAY);
            }

        }

        // The terms check comes last, after the first tab has been requested.
        showTermsDialogIfNeeded();

    }

    /**
     * Builds the toolbar actions, whose visibility onPrepareOptionsMenu then decides. The sales
     * spinner offers three ranges, and the notification and cart items are custom views whose
     * count badges are read from the session and the shared cart at build time, so they refresh
     * only when the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu, menu);

        // Sales
        Spinner transactionSpinner = (Spinner) menu.findItem(R.id.transaction_date_spinner).getActionView();

        ArrayList<String> list = new ArrayList<String>();

        list.add(appLevel.getLabel(R.string.last_7_days, "last_7_days"));
        list.add(appLevel.getLabel(R.string.last_30_days, "last_30_days"));
        list.add(appLevel.getLabel(R.string.date_range, "date_range"));

        ArrayAdapter dataAdapter = new ArrayAdapter(HomeScreenActivity.this, R.layout.spinner_item_white, list);

        transactionSpinner.setAdapter(dataAdapter);

        // Restores the last pick after a rebuild.
        if (spinnerSelection != -1) {
            transactionSpinner.setSelection(spinnerSelection);
        }

        transactionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reports of the stored position are ignored, so restoring a pick through
                // setSelection doesn't reload the sales tab. Positions map to DAYS values: 0 →
                // "7days", 1 → "30days", 2 → "date_range".
                if (spinnerSelection == position) return;

                spinnerSelection = position;

                String days = SEVEN_DAYS;

                switch (position) {
                    case 0:
                        break;
                    case 1:
                        days = "30days";
                        break;
                    case 2:
                        days = "date_range";
                        break;
                    default:
                        break;
                }
                showSalesTab(days);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Notification
        View notificationView = menu.findItem(R.id.app_notification).getActionView();
        TextView notificationBadge = notificationView.findViewById(R.id.txtCount);
        // E.g. 5 unread shows "5"; 0 or less leaves the badge hidden.
        int count = session.getNotificationCount();
        notificationBadge.setVisibility(View.GONE);
        if (count > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.format("%d", count));
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
        notificationView.setOnClickListener(v -> onNotificationClick(notificationBadge, v));

        // Cart item
        View cartView = menu.findItem(R.id.store_cart_item).getActionView();
        TextView cartBadge = cartView.findViewById(R.id.txtCount);

        if (CartDialogFragment.getInstance().getItems().size() > 0) {
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(String.format("%d", CartDialogFragment.getInstance().getItems().size()));
        } else {
            cartBadge.setVisibility(View.GONE);
        }

        cartView.setOnClickListener(this::onCartClick);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the tapped item's id to a tab title kept in initialTab and routes it. An id with no
     * branch leaves initialTab as it was, so the previous selection is routed again. Returning
     * true lets the NavigationView show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_store) {
            initialTab = "Store";
        } else if (id == R.id.nav_my_courses) {
            initialTab = "My Courses";
        } else if (id == R.id.nav_my_bookmarks) {
            initialTab = "My Bookmarks";
        } else if (id == R.id.nav_my_books) {
            initialTab = "My eBooks";
        } else if (id == R.id.nav_my_videos) {
            initialTab = "My Videos";
        } else if (id == R.id.nav_my_assessments) {
            initialTab = "My Assessments";
        } else if (id == R.id.nav_news) {

            initialTab = TAB_TITLE_BLOGS;
        } else if (id == R.id.nav_reffer_n_earn) {
            initialTab = TAB_REFER_EARN;
        } else if (id == R.id.nav_help) {
            initialTab = TAB_HELP_AND_SUPPORT;
        } else if (id == R.id.nav_login_logout) {
            initialTab = "Login";
        } else if (id == R.id.nav_about) {
            initialTab = TAB_TITLE_ABOUT;
        } else if (id == R.id.nav_discussion) {
            initialTab = TAB_PUBLIC_FORUM;
        } else if (id == R.id.nav_affiliate_links) {
            initialTab = TAB_AFFILIATE_LINKS;
        } else if (id == R.id.nav_affiliate_sales) {
            initialTab = TAB_AFFILIATE_SALES;
        } else if (id == R.id.nav_affiliate_codes) {
            initialTab = "Affiliate Codes";
        } else if (id == R.id.nav_custom_one) {
            initialTab = NEW_DEMAT_TAB_TITLE;
        } else if (id == R.id.nav_fb) {
            initialTab = "Facebook";
        } else if (id == R.id.nav_insta) {
            initialTab = "Instagram";
        } else if (id == R.id.nav_twitter) {
            initialTab = "twitter";
        }

        navigateTo(initialTab);

        checkMenuItem(initialTab);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (item.getItemId() == R.id.library_coupon_item) {

            if (session.isLoggedIn()) {
                Intent intent = new Intent(HomeScreenActivity.this,
                        RedeemCouponActivity.class);
                startActivity(intent);
            } else {
                showLoginAlert(appLevel.getLabel(R.string.login_access_code_alert, "login_access_code_alert"), "My eBooks");

            }
            return true;

        } else if (item.getItemId() == R.id.go_to_library) {
            // With the library-courses feature, Library opens My Courses; otherwise
            // AppUtils.getDefaultTab picks the tab.
            String gotoTab = (session.isFeatureEnabled("library-courses")) ? "My Courses" :
                    AppUtils.getDefaultTab(this);

            navigateAndRefresh(gotoTab);
            return true;
        } else if (item.getItemId() == R.id.go_to_archive_courses) {

            Intent intent = new Intent(HomeScreenActivity.this,
                    ArchiveCoursesActivity.class);
            startActivity(intent);

            return true;
        } else if (item.getItemId() == R.id.store_search) {
            // Outside My eBooks, search opens SearchActivity with FROM_TAB naming the forum,
            // affiliate links or bookmarks context; in My eBooks it opens the in-library dialog
            // and then falls through to the superclass call.
            if (!currentTab.equals("My eBooks")) {
                Intent intent = new Intent(HomeScreenActivity.this,
                        SearchActivity.class);
                if (currentTab.equals(TAB_PUBLIC_FORUM)) {
                    intent.putExtra("FROM_TAB", TAB_PUBLIC_FORUM);
                    intent.putExtra("FEED_TYPE", getString(R.string.all));
                } else if (currentTab.equals(TAB_AFFILIATE_LINKS)) {
                    intent.putExtra("FROM_TAB", TAB_AFFILIATE_LINKS);
                } else if (currentTab.equals("My Bookmarks")) {
                    intent.putExtra("FROM_TAB", "My Bookmarks");

                }
                startActivity(intent);
                return true;
            }
            showSearchDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the slider while hidden; onResume re-posts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sliderHandler != null) {
            sliderHandler.removeCallbacks(sliderRunnable);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Sets labels and, from currentTab, which toolbar actions show. The early return covers a menu
     * without the cart item, since every later findItem call assumes the full menu is present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.store_cart_item) == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        menu.findItem(R.id.go_to_archive_courses).setTitle(appLevel.getLabel(R.string.archived,
                "archived"));
        menu.findItem(R.id.go_to_library).setTitle(appLevel.getLabel(R.string.library,
                "library"));
        menu.findItem(R.id.app_notification).setTitle(appLevel.getLabel(R.string.notifications, "notifications"));
        menu.findItem(R.id.store_cart_item).setTitle(appLevel.getLabel(R.string.view_cart, "view_cart"));
        menu.findItem(R.id.library_coupon_item).setTitle(appLevel.getLabel(R.string.apply_access_code, "apply_access_code"));
        menu.findItem(R.id.transaction_date_spinner).setTitle(appLevel.getLabel(R.string.select_date, "select_date"));

        // storeTabPending shows the store actions for one pass even when currentTab has changed,
        // then is cleared.
        if (currentTab.equals("Store") || storeTabPending) {
            storeTabPending = false;
            menu.findItem(R.id.store_cart_item).setVisible(true);
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(true);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My eBooks")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My Courses")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(true);
        } else if (currentTab.equals("My Assessments")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My Videos")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals(TAB_PUBLIC_FORUM)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);

        } else if (currentTab.equals(TAB_AFFILIATE_SALES)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
        } else if (currentTab.equals(TAB_AFFILIATE_LINKS) || currentTab.equals("My Bookmarks")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);

        } else {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        }

        // Access codes default to supported; turning them off hides the coupon item on every tab,
        // overriding the choices above.
        if (!session.isSettingEnabled("accessCodeSupport", true)) {

            menu.findItem(R.id.library_coupon_item).setVisible(false);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With restartHomeOnResume set, replaces this activity with a new HomeActivity: Store by
     * default, or for a pending My Courses request, My Courses in courses-only orgs and
     * AppUtils.getDefaultTab otherwise. Without it, only a changed profile picture is reloaded.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (restartHomeOnResume) {
            AppUtils.loginReturnsToLibrary = false;
            restartHomeOnResume = false;
            finish();
            Intent homeIntent = new Intent(this, HomeActivity.class);
            String gotoTab = "Store";
            if (pendingMyCoursesOpen) {

                pendingMyCoursesOpen = false;

                gotoTab = session.isCoursesOnly() ? "My Courses" : AppUtils.getDefaultTab(this);

            }

            homeIntent.putExtra("GO_TO_TAB", gotoTab);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, leaving the new
            // HomeActivity as its only one.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(homeIntent);
        } else {

            if (profilePicChanged && session.isLoggedIn()) {

                profilePicChanged = false;

                String profilePicUrl = CLOUD_PICS_BASE_API_PATH + appLevel.getUserId() +
                        "/thumb?&v=" + session.getString("profilePicVersion");

                Glide.with(this).load(profilePicUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.avatar).into(profilePicView);

            }
        }
    }

    /**
     * Refreshes per-visit state: the search query resets, the menu and check mark follow
     * currentTab, and the header is chosen from it, with store layouts for Store, a hidden header
     * for tabs that draw their own screen or open elsewhere, and the default layout otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();

        searchQuery = "";
        invalidateOptionsMenu();
        checkMenuItem(currentTab);
        if (session.isLoggedIn()) {
            profileNameView.setText(session.getString("fname"));
            profileEmailView.setText(session.getEmail());
        }

        if (currentTab.equals("Store")) {

            // More than one tab in the strip keeps the strip; a single tab switches to the
            // offer-only header.
            if (tabLayout.getTabCount() > 1) {
                showStoreLayout();
            } else {
                showStoreWithOffers();
            }

        } else if (currentTab.equals(NEW_DEMAT_TAB_TITLE) || currentTab.equals("My Courses")
                || currentTab.equals(TAB_AFFILIATE_SALES) || currentTab.equals("Affiliate Codes") ||
                currentTab.equals(TAB_AFFILIATE_LINKS) || currentTab.equals(TAB_TITLE_ABOUT) ||
                currentTab.equals(TAB_REFER_EARN) || currentTab.equals("Facebook")
                || currentTab.equals("Instagram") || currentTab.equals("twitter") ||
                (currentTab.equals(TAB_PUBLIC_FORUM) && !session.isLoggedIn())) {
            hideHeader();
        } else {
            showDefaultLayout();
        }

        // Auto-sliding stopped in onPause goes on again.
        if (offerAdapter.getCount() > 0) {
            // Removing first leaves one pending run, so the post from onCreate and this one don't
            // advance the pager twice per 4000 ms.
            sliderHandler.removeCallbacks(sliderRunnable);
            sliderHandler.postDelayed(sliderRunnable, 4000L);
        }

        // Runs after the header is set, so My Courses then applies its own hidden header. The
        // request is used once: a login or details screen the user leaves is not opened again,
        // while details just saved (courseListRefresh) still open the list.
        if (pendingMyCoursesOpen || courseListRefresh) {
            pendingMyCoursesOpen = false;
            navigateTo("My Courses");
        }

        // A logout requested while this activity was away runs now; logoutUser also finishes the
        // activity.
        if (logoutPending) {

            logoutUser();
            logoutPending = false;
        }

    }

    /**
     * Saved under "mCurrentIndex", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentIndex", currentTab);
    }

}
