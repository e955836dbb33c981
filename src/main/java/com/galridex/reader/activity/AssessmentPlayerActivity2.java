/*
 * Runs one assessment attempt as a pager of questions, loading every question and setting from the
 * shared AssessmentSession singleton in onCreate. Each page change updates the navigation buttons
 * and the per-question status in AssessmentLeftFragment2.questionList, and it also updates the
 * static answered, skipped and unattempted counters that the result dialog shows. While resumed
 * outside revise mode, a 30-second timer posts the answers as progress, and for course assessments
 * a 60-second timer reports study time; onPause stops both. A final submit either posts the
 * answers and then the submit call through SubmitAssessmentTask, or, for offline course
 * assessments, grades on the device in showResultAndFinish. Nested AsyncTasks handle file upload
 * and removal, bookmarks and error reports, and report back on the UI thread.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.CourseDecryptManager;

import utils.AppPreferences;
import utils.AppUtils;
import utils.AssessmentSession;
import utils.ContentDownloadTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.mycourses.ErrorReportDialog;
import app.mycourses.InstructionsDialog;
import network.ApiClient;
import network.ApiResponse;
import player.QuestionPagerAdapter;
import player.SessionFlags;
import androidx.documentfile.provider.DocumentFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager adapter's listener, so the adapter calls back here for the language key,
 * content paths, file slots and bookmarks. It also implements the error report dialog's listener,
 * which hands back the typed description.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity implements QuestionPagerAdapter.QuestionPagerListener, ErrorReportDialog.ErrorReportListener {

    /**
     * Reused by every sendTimeSpent call, which overwrites the same three keys each time instead
     * of building a fresh map.
     */
    Map<String, String> apiParams = new HashMap<>();
    /**
     * Seconds of study time added up by sendTimeSpent. showResultDialog compares it with the
     * minimum time, and showResultAndFinish passes it to the analytics screen.
     */
    private int timeTakenSecs = 0;
    /**
     * Start of the current study-time interval. It is reset when the study timer starts and after
     * each 60-second tick, so sendElapsedTime sends only the seconds since the last tick.
     */
    long lastTickTime = System.currentTimeMillis();
    /**
     * Mirrors the drawer state. Both toggleDrawer and the drawer listener update it, so opening or
     * closing the drawer by swipe keeps it in step.
     */
    private boolean isDrawerOpen = false;
    /**
     * Countdown length in ms. Zero or less means untimed: the timer view is hidden, and the result
     * dialog's Continue button always closes the dialog.
     */
    long timeLimitMs = 0;
    /**
     * Combined with startOffsetMs in SubmitAssessmentTask as totalTime = now - startOffsetMs +
     * elapsedBaseMs. For example, a start of 1,000,000 ms, now 1,300,000 ms and 60,000 ms carried
     * over give 360,000 ms.
     */
    long elapsedBaseMs = 0;
    long startOffsetMs = 0;
    public String assessmentTitle;
    /**
     * The check button's text is compared with this label, ignoring case. Whether a tap checks the
     * answer or opens the result dialog therefore depends on updateNavForPage setting exactly this
     * text.
     */
    public String checkAnswerLabel;
    /**
     * Set by a language switch and cleared by toggleDrawer. In revise mode the drawer list is
     * refreshed only when this is set.
     */
    private boolean isLanguageChanged = false;

    private String assessmentType = "";
    private boolean isInstantReport = false;
    /**
     * Counts non-200 save and submit responses. A background save shows its error toast only when
     * this equals exactly 1, so a run of failures toasts once.
     */
    private int failedAttempts = 0;
    private DrawerLayout drawerLayout;
    Timer saveTimer;
    TimerTask saveTimerTask;
    Timer studyTimer;
    TimerTask studyTimerTask;


    private TextView timerView;
    private Button nextButton;
    private Button prevButton;
    private Button submitButton;
    private TextView checkButton;
    private LinearLayout bottomContainer;

    /**
     * Key into languageMap for the language the questions are shown in; "def" is the default. It
     * is restored from the saved state on recreation, and the pager adapter reads it through
     * getLanguageKey.
     */
    private String languageKey = "def";

    public HashMap<String, String> languageMap;
    /**
     * currentPage is 1-based. After a move, previousPage becomes the 0-based index of the page
     * just left, and that page is checked for skipping. Example: moving from index 2 to 3 with
     * currentPage 3 sets previousPage to 2 and currentPage to 4.
     */
    private int currentPage = 1;
    private int previousPage = 1;
    private boolean isMultiLanguage;
    /**
     * Public and static. onCreate resets answered and skipped to zero and sets unattempted to the
     * question count. onPageSelected moves one from unattempted to skipped each time a not_visited
     * page is left.
     */
    public static int answeredCount = 0;
    public static int skippedCount = 0;
    public static int unattemptedCount = 0;
    private boolean isReviseMode;

    private boolean isSolutionEnabled = false;
    private QuestionPagerAdapter pagerAdapter;

    /**
     * Static and shared. onDestroy cancels and nulls it, and a final SubmitAssessmentTask cancels
     * it before posting.
     */
    public static CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private ApplicationLevel appLevel;
    private AppPreferences appPreferences;
    private AssessmentSession assessmentSession;

    private String assessmentId = "";
    /**
     * A new error report cancels the previous task, so one report runs at a time.
     */
    private ErrorReportTask errorReportTask;
    private ErrorReportDialog errorReportDialog;
    private boolean isCourseAssessment = false;
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    /**
     * True between onResume and onPause outside revise mode. The save timer's task reads it, so no
     * progress post starts while the screen is paused.
     */
    private boolean isForeground = false;

    private String courseId = "";
    private String indexPath = "";
    private String courseType;
    private boolean isLockedFlow;
    /**
     * Number of pages, read from the adapter right after binding. It is used to find the first and
     * last page when setting button visibility.
     */
    private int pageCount = 0;
    private ArrayList<String> objectiveList;
    private Spinner objectiveSpinner;
    private String selectedObjective;
    private TextView disabledQuestionText;
    private FrameLayout overlayContainer;
    private ImageView reviseIcon;
    private ImageView languageIcon;
    private boolean isBookmarkMode;
    /**
     * In bookmark mode, an empty value means there is no next bookmark. After the answer is
     * checked, the whole bottom bar is then hidden; otherwise Next loads this data with
     * ContentDownloadTask.
     */
    private String bookmarkData = "";
    private UnScrollableViewPager questionPager;
    /**
     * Slot id for the file operation in progress. onFileChooserRequest or onFileRemoveRequest sets
     * it, and the upload and remove tasks read it later, so a newer request replaces the id an
     * older task will use.
     */
    private String selectedFileId;
    private FileUploadTask uploadTask;

    /**
     * Lets a second Back press while the exit confirmation is flagged as shown go straight to the
     * default back handling.
     */
    private boolean isExitDialogShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        appLevel = ApplicationLevel.getInstance();
        appPreferences = AppPreferences.getInstance(this);

        // Keeps the screen on for the whole test. When the app asks for a secure screen,
        // FLAG_SECURE also blocks screenshots and screen recording of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(appLevel.isSecureScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
        // Permits all thread-policy operations, so network or disk calls made on the main thread
        // are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        drawerLayout = findViewById(R.id.drawer_layout);
        reviseIcon = findViewById(R.id.assessment_revise_icon);
        languageIcon = findViewById(R.id.change_language_icon);
        ImageView reportIcon = findViewById(R.id.report_question_icon);
        timerView = findViewById(R.id.assessment_timer);
        submitButton = findViewById(R.id.submit_button_main);
        nextButton = findViewById(R.id.next_button);
        prevButton = findViewById(R.id.prev_button);
        checkButton = findViewById(R.id.check_button);
        questionPager = findViewById(R.id.questionViewPager);
        bottomContainer = findViewById(R.id.bottom_container);
        objectiveSpinner = findViewById(R.id.objective_spinner);
        overlayContainer = findViewById(R.id.overlay_container);
        disabledQuestionText = findViewById(R.id.question_disabled_text);

        // Each label comes from appLevel.getLabel with a resource id and a key; the check label is
        // kept in a field for the later text comparison.
        checkAnswerLabel = appLevel.getLabel(R.string.check_answer, "check_answer");
        checkButton.setText(checkAnswerLabel);
        submitButton.setText(appLevel.getLabel(R.string.submit, "submit"));
        nextButton.setText(appLevel.getLabel(R.string.next, "next"));
        prevButton.setText(appLevel.getLabel(R.string.previous, "previous"));

        assessmentSession = AssessmentSession.getInstance();
        // Restores the chosen language after recreation; a fresh start uses the default key.
        if (savedInstanceState != null) {
            languageKey = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            languageKey = "def";
        }

        currentPage = 1;
        previousPage = 1;

        // The counters are static, so they are reset here; otherwise values from a previous
        // attempt would carry over into this one.
        answeredCount = 0;
        skippedCount = 0;
        unattemptedCount = assessmentSession.getQuestionCount();
        // With no questions, the activity shows a toast and returns, skipping all remaining setup,
        // including listeners, the countdown and the instructions dialog.
        if (unattemptedCount == 0) {
            Toast.makeText(this, appLevel.getLabel(R.string.no_question_in_assessment_msg, "no_question_in_assessment_msg"), Toast.LENGTH_SHORT).show();
            return;
        }

        assessmentType = assessmentSession.getAssessmentType();
        isInstantReport = assessmentSession.isInstantReport();
        isReviseMode = assessmentSession.isReviseMode();
        isCourseAssessment = assessmentSession.isCourseAssessment();
        isCourseDownloaded = assessmentSession.isCourseDownloaded();
        isControlledFlow = assessmentSession.isControlledFlow();
        courseId = assessmentSession.getCourseId();
        indexPath = assessmentSession.getIndex();
        assessmentTitle = assessmentSession.getTitle();
        assessmentId = assessmentSession.getAssessmentId();
        timeLimitMs = assessmentSession.getTimeLimit();
        elapsedBaseMs = assessmentSession.getElapsedTime();
        startOffsetMs = assessmentSession.getStartTime();
        courseType = assessmentSession.getCourseType();
        languageMap = assessmentSession.getLanguages();
        isLockedFlow = assessmentSession.isLockedFlow();
        isBookmarkMode = assessmentSession.isBookmarkMode();
        bookmarkData = assessmentSession.getBookmarkData();
        isSolutionEnabled = assessmentSession.isReviseMode();

        // More than one language entry turns on the language toggle icon.
        if (languageMap.size() > 1) {
            isMultiLanguage = true;
        }

        // The adapter reads questions and settings back through this activity's listener methods.
        // pageCount is taken right after binding, so it reflects the adapter's count at creation.
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), this, this);
        questionPager.setAdapter(pagerAdapter);
        pageCount = pagerAdapter.getCount();

        // Bookmark mode shows a single bookmarked question, with no timer, submit button, spinner
        // or drawer. The top bar stays only when there is a language to toggle. Only question 0 is
        // read, to choose between Next and Check.
        if (isBookmarkMode) {
            if (isMultiLanguage) {
                languageIcon.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.INVISIBLE);
                reviseIcon.setVisibility(View.GONE);
                timerView.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.top_container).setVisibility(View.GONE);
            }
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.spinner_container).setVisibility(View.GONE);
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setText(appLevel.getLabel(R.string.next_bookmark, "next_bookmark"));

            QuestionEntity question = assessmentSession.getQuestion(0);
            // Subjective questions cannot be checked here, so Next is shown at once, and the
            // question gets the subjective remark and the blue list color. Every other type shows
            // Check first.
            if (question.getQuestionType().equals("subjective")) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
                question.setSolutionRemark(appLevel.getLabel(R.string.subjective_question_remark, "subjective_question_remark"));
                question.setReviseListColor(getResources().getColor(R.color.galridex_blue));
            } else {
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }
            bottomContainer.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {

            // Revise mode allows free swiping and hides submit; Check is hidden inside
            // updatePrevNextVisibility.
            if (isReviseMode) {
                reviseIcon.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.INVISIBLE);
                questionPager.setPagingEnabled(true);
                updatePrevNextVisibility(0);

            } else {
                // In a normal attempt, Submit is visible from the start only for a single page.
                // Otherwise it appears on reaching the last page, through updateSubmitVisibility
                // or updateNavForPage.
                bottomContainer.setVisibility(View.VISIBLE);
                if (pageCount == 1) {
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    submitButton.setVisibility(View.INVISIBLE);
                }

                // Locked flow disables swiping, the drawer and the objective spinner. The user
                // moves only with the buttons updateNavForPage shows, and those depend on whether
                // the current question has been checked.
                if (isLockedFlow) {
                    reviseIcon.setVisibility(View.INVISIBLE);
                    questionPager.setPagingEnabled(false);
                    findViewById(R.id.spinner_container).setVisibility(View.GONE);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    updateNavForPage(0);
                } else {
                    reviseIcon.setVisibility(View.VISIBLE);
                    questionPager.setPagingEnabled(true);
                    updatePrevNextVisibility(0);
                }
            }
        }

        // objectiveList.get(0) needs at least one objective. selectedObjective is set before the
        // listener is attached, so the spinner's initial selection callback sees no change and
        // does not jump pages.
        objectiveList = assessmentSession.getObjectives();
        ArrayAdapter<String> objectiveAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, objectiveList);
        objectiveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objectiveSpinner.setAdapter(objectiveAdapter);
        objectiveSpinner.setSelection(0);
        selectedObjective = objectiveList.get(0);
        objectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String objective = objectiveList.get(position);
                if (!objective.equalsIgnoreCase(selectedObjective)) {
                    selectedObjective = objective;
                    // Jumps to the first page of the chosen objective. goToPage updates the page
                    // bookkeeping before moving so onPageSelected can mark the page left.
                    int page = assessmentSession.getFirstPageOfObjective(objective);
                    goToPage(page);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!assessmentSession.isObjectiveFilterEnabled()) {
            objectiveSpinner.setVisibility(View.INVISIBLE);
        }


        // Builds display names and keys in the map's iteration order, with the default key shown
        // as Default. The language toggle alternates only between "def" and the key at index 1 of
        // this list.
        List<String> languageList = new ArrayList<>();
        final List<String> languageKeyList = new ArrayList<>();
        for (Map.Entry<String, String> e : languageMap.entrySet()) {
            String languageKey = e.getKey();
            languageKeyList.add(languageKey);
            String language = languageKey.equals("def") ? "Default" : e.getValue();
            languageList.add(language);
        }

        // The icon is shown for multi-language tests, and is enabled and fully opaque only when
        // question 0 itself has more than one language. onPageSelected repeats this check for each
        // later page.
        if (isMultiLanguage) {
            languageIcon.setVisibility(View.VISIBLE);
            if (assessmentSession.getQuestion(0).isMultiLangual()) {
                languageIcon.setEnabled(true);
                languageIcon.setAlpha(1.0f);
            } else {
                languageIcon.setEnabled(false);
                languageIcon.setAlpha(0.5f);
            }
        } else {
            languageIcon.setVisibility(View.GONE);
        }

        reportIcon.setOnClickListener(v -> {
            showErrorReportDialog();
        });

        submitButton.setOnClickListener(v -> {
            showResultDialog();
        });

        // In bookmark mode, Next loads the next bookmark's content in the background; otherwise it
        // moves one page forward, which triggers onPageSelected.
        nextButton.setOnClickListener(v -> {
            if (isBookmarkMode) {
                new ContentDownloadTask(this, bookmarkData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                questionPager.setCurrentItem(questionPager.getCurrentItem() + 1);
            }
        });

        // In bookmark mode, once checking makes the question show its instant solution, Check is
        // replaced by Next, or the bar is hidden when no further bookmark exists. Elsewhere the
        // button also acts as the final submit: on the last page after checking, its text is the
        // submit label, so a tap opens the result dialog.
        checkButton.setOnClickListener(v -> {
            if (isBookmarkMode) {
                pagerAdapter.checkAnswer(questionPager.getCurrentItem());
                QuestionEntity question = assessmentSession.getQuestion(questionPager.getCurrentItem());
                if (question.isShowInstantSolution()) {
                    checkButton.setVisibility(View.GONE);
                    if (bookmarkData.isEmpty()) {
                        bottomContainer.setVisibility(View.GONE);
                    } else {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (checkButton.getText().toString().equalsIgnoreCase(checkAnswerLabel)) {
                    pagerAdapter.checkAnswer(questionPager.getCurrentItem());
                    updateNavForPage(questionPager.getCurrentItem());
                } else {
                    showResultDialog();
                }
            }
        });

        prevButton.setOnClickListener(v -> {
            questionPager.setCurrentItem(questionPager.getCurrentItem() - 1);
        });

        // Switching languages requires both more than one listed language and the multi-language
        // flag. Otherwise a toast says the test has a single language.
        languageIcon.setOnClickListener(v -> {

            if (languageList.size() > 1 && isMultiLanguage) {

                // icon resource shown for the newly selected language
                if (languageKey.equalsIgnoreCase("def")) {
                    languageKey = languageKeyList.get(1);
                    languageIcon.setImageDrawable(getResources().getDrawable(2131232157));
                } else {
                    languageKey = "def";
                    languageIcon.setImageDrawable(getResources().getDrawable(2131232156));
                }

                // notifyDataSetChanged makes the adapter rebuild its pages with the new key. The
                // flag makes the next drawer opening refresh the list.
                isLanguageChanged = true;
                pagerAdapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, appLevel.getLabel(R.string.test_single_language_message, "test_single_language_message"), Toast.LENGTH_SHORT).show();
            }

        });

        // Tapping the timer opens the same result dialog as Submit.
        timerView.setOnClickListener(v -> {
            showResultDialog();
        });

        setupDrawerListeners();

        // Runs after every page change, whether from swipes, buttons or goToPage. It syncs the
        // objective spinner, buttons and language icon, then updates the skipped bookkeeping for
        // the page just left.
        questionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                String objective = assessmentSession.getObjectiveAt(page);
                selectObjective(objective);

                if (!isReviseMode) {
                    if (isLockedFlow) {
                        updateNavForPage(page);
                    } else {
                        updatePrevNextVisibility(page);
                        updateSubmitVisibility(page);
                    }

                    if (isMultiLanguage) {
                        if (assessmentSession.getQuestion(page).isMultiLangual()) {
                            languageIcon.setEnabled(true);
                            languageIcon.setAlpha(1.0f);
                        } else {
                            languageIcon.setEnabled(false);
                            languageIcon.setAlpha(0.5f);
                        }
                    }

                    // isSolutionEnabled is copied from isReviseMode, and this branch runs only
                    // outside revise mode.
                    if (isSolutionEnabled) {
                        pagerAdapter.showSolution(page);
                    }

                    // currentPage equals page+1 here only after goToPage has set it; previousPage,
                    // holding the old currentPage, is then decremented to the old index. Example:
                    // going from index 2 to 5 leaves previousPage 2. The other two branches handle
                    // a one-step move forward or back.
                    if (currentPage == page + 1) {
                        previousPage--;
                        // Leaving a page still marked not_visited marks it skipped and moves one
                        // count from unattempted to skipped. Pages already answered or skipped are
                        // left unchanged.
                        if (AssessmentLeftFragment2.questionList.get(previousPage).getQuestionStatus().equals("not_visited")) {
                            skippedCount = skippedCount + 1;
                            unattemptedCount = unattemptedCount - 1;
                            AssessmentLeftFragment2.questionList.get(previousPage).setQuestionStatus("skipped");
                        }
                    } else if (currentPage < page + 1) {
                        previousPage = currentPage;
                        previousPage--;
                        if (AssessmentLeftFragment2.questionList.get(previousPage).getQuestionStatus().equals("not_visited")) {
                            skippedCount = skippedCount + 1;
                            unattemptedCount = unattemptedCount - 1;
                            AssessmentLeftFragment2.questionList.get(previousPage).setQuestionStatus("skipped");
                        }
                        currentPage++;
                    } else {
                        previousPage = currentPage;
                        previousPage--;
                        if (AssessmentLeftFragment2.questionList.get(previousPage).getQuestionStatus().equals("not_visited")) {
                            skippedCount = skippedCount + 1;
                            unattemptedCount = unattemptedCount - 1;
                            AssessmentLeftFragment2.questionList.get(previousPage).setQuestionStatus("skipped");
                        }
                        currentPage--;
                    }
                } else {
                    // Revise mode keeps the same page bookkeeping but never changes statuses or
                    // counters.
                    updatePrevNextVisibility(page);

                    if (currentPage == page + 1) {
                        previousPage--;
                    } else if (currentPage < page + 1) {
                        previousPage = currentPage;
                        previousPage--;
                        currentPage++;
                    } else {
                        previousPage = currentPage;
                        previousPage--;
                        currentPage--;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Revise mode has no countdown. Otherwise the countdown is built whenever there is a time
        // limit, but started here only if the assessment was already started; if not, the
        // instructions dialog is shown instead.
        if (isReviseMode) {
            timerView.setVisibility(View.INVISIBLE);
            submitButton.setVisibility(View.GONE);
        } else {
            if (timeLimitMs > 0) {
                timerView.setVisibility(View.VISIBLE);
                countDownTimer = new AssessmentCountDownTimer(timeLimitMs, 1000);
                if (appPreferences.isAssessmentStarted()) {
                    countDownTimer.start();
                }
            } else {
                timerView.setVisibility(View.INVISIBLE);
            }
            if (!appPreferences.isAssessmentStarted()) {
                InstructionsDialog dialog = new InstructionsDialog();
                Bundle bundle = new Bundle();
                bundle.putString("ASSESSMENT_INSTRUCTION", assessmentSession.getInstructions());
                if (isCourseAssessment) {
                    bundle.putString("COURSE_TYPE", courseType);
                }
                // Tells the instructions dialog whether the test is timed, based on a positive
                // time limit.
                bundle.putBoolean("is_timer", timeLimitMs > 0);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "");
            }
        }

    }

    @Override
    public void onErrorReportSubmit(String description) {
        // Cancels any report still running, then sends the description and the current page's
        // question id in that order, matching ErrorReportTask's indices.
        if (errorReportTask != null) {
            errorReportTask.cancel(true);
        }
        String questionId = pagerAdapter.getQuestionId(questionPager.getCurrentItem());
        errorReportTask = new ErrorReportTask();
        String params[] = new String[2];
        params[0] = description;
        params[1] = questionId;
        errorReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void showDisabledQuestion(int position, String questionType) {
        // The overlay covers the pager and shows the question's position and type in the formatted
        // text.
        disabledQuestionText.setText(getString(R.string.quiz_disabled_question_text, position, questionType));
        overlayContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDisabledQuestion() {
        overlayContainer.setVisibility(View.GONE);
    }

    public void selectObjective(String objective) {
        // Called on every page change. It returns at once when the page's objective is already
        // selected, and an objective not in the list is ignored.
        if (objective.equalsIgnoreCase(selectedObjective)) {
            return;
        }
        int  index = -1;
        for (int i = 0; i < objectiveList.size(); i++) {
            String o = objectiveList.get(i);
            if (o.equalsIgnoreCase(objective)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // selectedObjective is set before setSelection, so the spinner listener sees no change
            // and does not call goToPage again.
            selectedObjective = objective;
            objectiveSpinner.setSelection(index);
        }
    }

    public void goToPage(int page) {
        // Records the 1-based target in currentPage before moving, so onPageSelected takes its
        // first branch and marks the page being left.
        previousPage = currentPage;
        currentPage = page + 1;
        questionPager.setCurrentItem(page);
    }

    /**
     * Locked-flow navigation: Next appears only after the current question is checked, that is,
     * when isShowInstantSolution is true. On the last page, checking turns the check button into
     * Submit and shows the top Submit. Example with 5 pages: page 4 unchecked shows Prev and
     * Check; after checking, the button reads Submit.
     */
    public void updateNavForPage(int page) {
        QuestionEntity question = assessmentSession.getQuestion(page);
        boolean isQuestionAnswered = question.isShowInstantSolution();
        boolean isFirst = page == 0;
        boolean isLast = page == pageCount - 1;

        if (isFirst && isLast) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);
            if (isQuestionAnswered) {
                checkButton.setText(appLevel.getLabel(R.string.submit, "submit"));
            } else {
                checkButton.setText(checkAnswerLabel);
            }
        } else if (isFirst) {
            prevButton.setVisibility(View.INVISIBLE);
            if (isQuestionAnswered) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }
        } else if (isLast) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);
            if (isQuestionAnswered) {
                checkButton.setText(appLevel.getLabel(R.string.submit, "submit"));
                submitButton.setVisibility(View.VISIBLE);
            } else {
                checkButton.setText(checkAnswerLabel);
                submitButton.setVisibility(View.INVISIBLE);
            }
        } else {
            prevButton.setVisibility(View.VISIBLE);
            if (isQuestionAnswered) {
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getLanguageKey() {
        return languageKey;
    }

    @Override
    public boolean isReviseModeFlag() {
        return isReviseMode;
    }

    @Override
    public boolean isDownloadedCourseAssessment() {
        return isCourseAssessment && isCourseDownloaded;
    }

    @Override
    public String getContentRootPath() {
        // sdcard courses sit directly under the sdcard storage path; other courses sit under the
        // default storage path plus the user id. Example: with user "42" and course "c1", the
        // result is the storage path, then "/42/", then "c1".
        String path = (courseType.equalsIgnoreCase("sdcard")) ? appPreferences.getStoragePath("sdcard") +
                File.separator : appPreferences.getStoragePath("") +
                File.separator + appLevel.getUserId() + File.separator;
        return path + courseId;

    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    @Override
    public WebResourceResponse interceptContentRequest(String url) {
        // Decodes percent-escapes so the path and file name match the stored names; the file name
        // is everything after the last slash.
        String path = URLDecoder.decode(url);
        String filename = path.substring(path.lastIndexOf('/') + 1);
        CourseDecryptManager courseDecryptManager = CourseDecryptManager.instance;
        WebResourceResponse response = null;
        try {
            if (courseDecryptManager != null) {
                response = courseDecryptManager.getResponse(path, assessmentId, filename);
            } else {
                String rootPath = getContentRootPath();
                // A root starting with "content" is treated as a storage-access tree URI and
                // searched through DocumentFile. If no child is named exactly after the course id,
                // the first child whose name contains the id is used.
                if (rootPath.startsWith("content")) {
                    DocumentFile rootNode = DocumentFile.fromTreeUri(this, Uri.parse(rootPath));
                    DocumentFile courseNode = rootNode.findFile(courseId);
                    if (courseNode == null) {
                        DocumentFile[] courses = rootNode.listFiles();
                        if (courses != null) {
                            for (DocumentFile n : courses) {
                                if (n.getName().contains(courseId)) {
                                    courseNode = rootNode.findFile(n.getName());
                                    break;
                                }
                            }
                        }
                    }
                    courseDecryptManager = CourseDecryptManager.fromDocument(this, courseId, courseNode);
                } else {
                    courseDecryptManager =
                            CourseDecryptManager.fromPath(courseId, rootPath);
                }

                response = courseDecryptManager.getResponse(path, assessmentId,  filename);
            }
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void startFileUpload(Uri uri, long size, String filename) {
        // Cancels any upload still running before starting the new one, so only the latest chosen
        // file is sent.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new FileUploadTask(uri, size, filename);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onReviseIconClick(View v) {
        toggleDrawer();
    }

    private void setupDrawerListeners() {
        reviseIcon.setOnClickListener(v -> {
            onReviseIconClick(v);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    public void toggleDrawer() {
        // Opening the drawer refreshes the question list, except in revise mode when the language
        // has not changed since the last refresh.
        if (!isDrawerOpen) {
            isDrawerOpen = true;
            drawerLayout.openDrawer(GravityCompat.START);
            if (isReviseMode && !isLanguageChanged) {
                return;
            }
            isLanguageChanged = false;
            AssessmentLeftFragment2.refreshList();
        } else {
            isDrawerOpen = false;
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void updateSubmitVisibility(int page) {
        // Only ever shows Submit outside revise mode. Leaving the last page does not hide it
        // again, so once reached it stays visible.
        if (isReviseMode) {
            submitButton.setVisibility(View.INVISIBLE);
        } else {
            boolean isLastPage = page == pageCount - 1;
            if (!isLastPage) return;
            submitButton.setVisibility(View.VISIBLE);
        }

    }

    public void updatePrevNextVisibility(int page) {
        // Free navigation: Check is hidden except in a locked normal attempt. A single-page test
        // hides the whole bottom bar.
        if (isReviseMode || !isLockedFlow) {
            checkButton.setVisibility(View.GONE);
        }
        boolean isFirst = page == 0;
        boolean isLast = page == pageCount - 1;

        if (isFirst && isLast) {
            bottomContainer.setVisibility(View.GONE);
        } else if (isFirst) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (isLast) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelTestConfirmed(DialogInterface dialog, int id) {
        // Leaving sends a non-final progress save, except for offline course assessments. Live
        // tests keep their session and stay on this screen after the dialog closes; every other
        // type clears the session data and finishes.
        if (!isCourseAssessment || !AppUtils.isOfflineCourse(courseType)) {
            new SubmitAssessmentTask(false).execute();
        }
        dialog.dismiss();
        isExitDialogShown = false;
        if (!assessmentType.equalsIgnoreCase("live")) {
            assessmentSession.clearData();
            finish();
        }
    }

    private void onContinueTest(DialogInterface dialog, int id) {
        dialog.dismiss();
        isExitDialogShown = false;
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Revise mode, bookmark mode, or a Back press while the
        // exit dialog is flagged as shown use the default handling. Otherwise a non-cancelable
        // confirmation appears, and its negative button leaves the test.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            toggleDrawer();
        } else if (isReviseMode || isExitDialogShown || isBookmarkMode) {
            super.onBackPressed();
        } else {
            isExitDialogShown = true;
            String msg = isCourseAssessment ? appLevel.getLabel(R.string.cancel_test_alert_course,
                    "cancel_test_alert_course") : appLevel.getLabel(R.string.cancel_test_alert,
                    "cancel_test_alert");

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLabel(R.string.cancel_test_label, "cancel_test_label"))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(appLevel.getLabel(R.string.cancel_test_label, "cancel_test_label"),
                            (dialog1, id) -> {
                                onCancelTestConfirmed(dialog1, id);
                            })
                    .setPositiveButton(appLevel.getLabel(R.string.continue_label, "continue_label"), (dialog12, id) -> {
                        onContinueTest(dialog12, id);
                    })
                    .create();
            dialog.show();
            // The dialog's buttons are fetched after show(), because that is when AlertDialog
            // creates them; turning off all-caps keeps the labels as given.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setAllCaps(false);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setAllCaps(false);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the language key; everything else is reloaded from AssessmentSession in
        // onCreate.
        outState.putString("LANGUAGE_KEY", languageKey);
    }

    private void showErrorReportDialog() {
        // A new dialog is created for each report and listens through this activity, which starts
        // ErrorReportTask in onErrorReportSubmit.
        errorReportDialog = new ErrorReportDialog();
        errorReportDialog.setListener(this);
        errorReportDialog.show(getSupportFragmentManager(), errorReportDialog.getTag());
    }

    public void showResultDialog() {

        if (assessmentSession.isPreviewMode()) {
            Toast.makeText(this, getString(R.string.preview_mode_action_alert), Toast.LENGTH_SHORT).show();
            return;
        }

        // Changes the timer's icon while the dialog is open; onResultDismissed sets it back.
        timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(2131232031), null, null, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assessment_result_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final TextView answeredCountText = dialog.findViewById(R.id.answered_text_count);
        final TextView skippedCountText = dialog.findViewById(R.id.skipped_text_count);
        final TextView unattemptedCountText = dialog.findViewById(R.id.unattempted_text_count);
        TextView notVisitedLabel = dialog.findViewById(R.id.not_visited_label);
        TextView answeredLabel = dialog.findViewById(R.id.answered_label);
        TextView skippedLabel = dialog.findViewById(R.id.skipped_label);
        TextView timeLeftTextview = dialog.findViewById(R.id.time_left_textview);
        Button continueTestButton = dialog.findViewById(R.id.continue_test);
        Button submitTestButton = dialog.findViewById(R.id.submit_test);
        final TextView submitMessage = dialog.findViewById(R.id.submit_msg);
        submitMessage.setText(appLevel.getLabel(R.string.assessment_result_alert, "assessment_result_alert"));
        submitTestButton.setText(appLevel.getLabel(R.string.submit, "submit"));
        notVisitedLabel.setText(appLevel.getLabel(R.string.notvisited, "notvisited"));
        answeredLabel.setText(appLevel.getLabel(R.string.answered, "answered"));
        skippedLabel.setText(appLevel.getLabel(R.string.skipped, "skipped"));

        // Locked flow cannot leave pages unvisited, so the not-visited row is hidden.
        if (isLockedFlow) {
            dialog.findViewById(R.id.not_visited_container).setVisibility(View.GONE);
        }

        if (isCourseAssessment) {

            if (timeLimitMs > 0 && timerView.getVisibility() == View.VISIBLE) {
                timeLeftTextview.setVisibility(View.VISIBLE);
                timeLeftTextview.setText(appLevel.getFormattedLabel(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));
            } else {
                timeLeftTextview.setVisibility(View.GONE);
            }

            // For course assessments with a minimum time, Submit is hidden until timeTakenSecs
            // reaches minutes times 60. Example: a 10-minute minimum with 420 seconds counted
            // gives 600 > 420, so it stays hidden.
            int minTimeLimit = assessmentSession.getMinimumTimeMinutes();
            if (minTimeLimit > 0 &&  minTimeLimit * 60 > timeTakenSecs) {
                submitTestButton.setVisibility(View.GONE);
                submitMessage.setText(appLevel.getFormattedLabel(R.string.test_min_time_alert, "test_min_time_alert", minTimeLimit));
                submitMessage.setTextColor(getResources().getColor(R.color.galridex_red_light));
            }
        }

        continueTestButton.setOnClickListener(v1 -> {
            onResultContinueClick(dialog, v1);
        });

        submitTestButton.setOnClickListener(v1 -> {
            onResultSubmitClick(dialog, v1);
        });

        // The time-left text is set for every assessment type, but only the course branch above
        // changes its visibility.
        timeLeftTextview.setText(appLevel.getFormattedLabel(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));
        answeredCountText.setText(String.valueOf(answeredCount));
        skippedCountText.setText(String.valueOf(skippedCount));
        unattemptedCountText.setText(String.valueOf(unattemptedCount));

        dialog.setOnDismissListener(dialog1 -> {
            onResultDismissed(dialog1);
        });
        dialog.show();

    }

    private void onResultDismissed(DialogInterface dialog1) {
        timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(2131231998), null, null, null);
    }

    private void onResultContinueClick(Dialog dialog, View v1) {
        // Continue does nothing once a timed test's clock reads 00:00:00, so after time runs out
        // only Submit can close the dialog.
        if (!timerView.getText().toString().equals("00:00:00") || timeLimitMs <= 0) {
            dialog.dismiss();
        }
    }

    private void onResultSubmitClick(Dialog dialog, View v1) {
        dialog.dismiss();
        // Offline course assessments are graded on the device; every other assessment posts the
        // answers and then a final submit.
        if (isCourseAssessment && AppUtils.isOfflineCourse(courseType)) {
            showResultAndFinish();
        } else {
            new SubmitAssessmentTask(true).execute();
        }
    }

    @Override
    public void onPause() {

        // Sends the seconds since the last study tick before stopping the study timer, so part of
        // a minute is still counted.
        if (!isReviseMode) {
            isForeground = false;
            if (isCourseAssessment) {
                sendElapsedTime();
                stopStudyTimer();
            }
            stopSaveTimer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        // Each resume creates a new save timer and, for course assessments, a new study timer.
        // onPause cancels them, so one of each runs while resumed.
        if (!isReviseMode) {
            isForeground = true;
            if (isCourseAssessment) {
                startStudyTimer();
            }
            startSaveTimer();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Marks that other screens need a refresh and that the player is closed, then cancels
        // every timer and dismisses the progress dialog so none outlives the activity.
        assessmentId = "";
        SessionFlags.refreshNeeded = true;
        SessionFlags.playerOpen = false;
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (isCourseAssessment) {
            stopStudyTimer();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Streams a picked file to the upload endpoint as a hand-built multipart body with a fixed
     * content length, showing a progress dialog meanwhile. When the JSON reply's "response" flag
     * is true, the returned file object is stored in the session under selectedFileId.
     */
    private class FileUploadTask extends AsyncTask<Void, Integer, String> {

        private JSONObject uploadedFile;
        private Dialog progressDialog;
        private Uri fileUri;
        private long fileSize;
        private String fileName;

        /**
         * Parts of the multipart body: each part starts with two hyphens and the boundary, and the
         * body ends with the boundary followed by two more hyphens.
         */
        private final  String boundary = "---------------------------boundary";
        private final  String attachmentName = "fileToUpload";
        private final  String crlf = "\r\n";
        private final  String twoHyphens = "--";
        private final  String contentType = "application/octet-stream";
        private  static final String DATA_URL = ApiClient.getBaseUrl();

        private FileUploadTask(Uri uri, long size, String name) {
            fileUri = uri;
            fileSize = size;
            fileName = name;
            progressDialog = new Dialog(AssessmentPlayerActivity2.this);
            progressDialog.setContentView(R.layout.upload_file_progress);
            TextView message = progressDialog.findViewById(R.id.label);
            message.setText(appLevel.getLabel(R.string.uploading_file, "uploading_file"));
        }


        private boolean isAllowedHost(String urlHost, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHost, sslSession);
        }

        @Override
        protected String doInBackground(Void... voids) {
             JSONObject resp = null;
            HttpURLConnection connection = null;
            // The path identifies the course, the assessment and the upload slot; the query
            // carries the organization, user, auth token and app version.
            String apiPath = "courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + selectedFileId + "/mobile/upload";
            String urlString = DATA_URL + apiPath + "?orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getAuthToken() + "&mobile=mobile&version=" + appLevel.getAppVersion();
            // setFollowRedirects is static, so this changes the default for every
            // HttpURLConnection created later in the process, not just this one.
            HttpsURLConnection.setFollowRedirects(false);

            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                String footRaw = crlf + twoHyphens + boundary +
                        twoHyphens + crlf;
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);


                String formStart = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"metadata\"" + crlf + crlf + crlf;
                String headRaw =
                        twoHyphens + boundary + crlf +
                                "Content-Disposition: form-data; name=\"" +
                                attachmentName + "\"; filename=\"" +
                                fileName + "\"" + crlf +
                                "Content-Type: " + contentType + crlf +
                                "Content-Transfer-Encoding: binary" + crlf;

                // writeBytes emits one byte per char, so string lengths equal the bytes sent. The
                // total is the header length, plus the file size, plus the footer length; for a
                // 1000-byte file, that is formStart.length() + 1000 + footRaw.length().
                long flen = fileSize + footRaw.length();

                String lengthHead = "Content-length: " + flen + crlf;

                headRaw += lengthHead + crlf;
                formStart += headRaw;

                long headLen = formStart.length();
                long fLength = headLen + flen;
                String cl = "" + fLength;
                connection.setRequestProperty("Content-length", cl);

                // The long total is cast to int for setFixedLengthStreamingMode, so totals above
                // Integer.MAX_VALUE do not fit.
                connection.setFixedLengthStreamingMode((int) fLength);

                // The custom verifier delegates to the platform's default hostname verifier.
                if (connection instanceof HttpsURLConnection) ((HttpsURLConnection) connection).setHostnameVerifier((s, sslSession) -> {
                    return isAllowedHost(s, sslSession);
                });
                connection.connect();

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(formStart);
                outputStream.flush();

                ContentResolver resolver = getContentResolver();
                byte[] buffer = new byte[1024];
                // Copies the file in 1 KB chunks. In fixed-length mode, sending more or fewer
                // bytes than declared makes the write or the close throw, which returns "false".
                try (BufferedInputStream in = new BufferedInputStream(resolver.openInputStream(fileUri))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        outputStream.flush();
                    }
                }
                outputStream.writeBytes(footRaw);
                outputStream.flush();
                outputStream.close();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                resp = new JSONObject(responseBuilder.toString());

                boolean response = resp.optBoolean("response", false);
                // The task still returns "true" when the flag is false; onPostExecute then needs
                // uploadedFile to be non-null before it treats the upload as done.
                if (response) {
                    uploadedFile = resp.getJSONObject("file");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (o.equals("true") && uploadedFile != null) {
                try {
                    // selectedFileId holds the slot id passed to onFileChooserRequest, not the
                    // picked file's display name, and the uploaded entry is stored under that id.
                    assessmentSession.addUploadedFile(selectedFileId, uploadedFile);
                    pagerAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog built in the constructor; onPostExecute dismisses it
            // whatever the outcome.
            progressDialog.show();
            super.onPreExecute();
        }
    }

    public void startSaveTimer() {
        // The first save runs 30 seconds after the timer starts and then every 30 seconds.
        // Bookmark and preview modes never save.
        if (!isBookmarkMode && !assessmentSession.isPreviewMode()) {
            saveTimer = new Timer();
            createSaveTimerTask();
            saveTimer.schedule(saveTimerTask, 30000, 30000);
        }
    }

    public void stopSaveTimer() {
        // Uses the same bookmark and preview guard as startSaveTimer, so in those modes there is
        // no timer to cancel.
        if (!isBookmarkMode && !assessmentSession.isPreviewMode()) {
            if (saveTimer != null) {
                saveTimer.cancel();
                saveTimer = null;
            }
        }
    }

    public void startStudyTimer() {
        if (!isBookmarkMode && !assessmentSession.isPreviewMode()) {
            studyTimer = new Timer();
            // Resetting lastTickTime keeps time from before the pause from being counted again by
            // the next sendElapsedTime.
            lastTickTime = System.currentTimeMillis();
            createStudyTimerTask();
            studyTimer.schedule(studyTimerTask, 60000, 60000);
        }
    }

    public void stopStudyTimer() {
        if (!isBookmarkMode && !assessmentSession.isPreviewMode()) {
            if (studyTimer != null) {
                studyTimer.cancel();
                studyTimer = null;
            }
        }
    }

    public void createSaveTimerTask() {
        // Each tick starts a separate thread that builds and runs a non-final
        // SubmitAssessmentTask. isForeground is read there, so a tick after onPause sends nothing.
        saveTimerTask = new TimerTask() {

            private void saveProgress() {
                if (isForeground) {
                    new SubmitAssessmentTask(false).execute();
                }
            }

            @Override
            public void run() {
                Thread t = new Thread(() -> {
                    saveProgress();
                });
                t.start();
            }

        };
    }

    public void createStudyTimerTask() {
        // Each run reports a full 60 seconds from the timer thread and posts the lastTickTime
        // reset to the UI thread.
        studyTimerTask = new TimerTask() {

            private void resetTickTime() {
                lastTickTime = System.currentTimeMillis();
            }

            @Override
            public void run() {
                runOnUiThread(() -> resetTickTime());
                sendTimeSpent(60);
            }
        };
    }

    /**
     * Asks the server to delete the file in selectedFileId's slot. On HTTP 200, it removes the
     * file from the session and rebuilds the pages; when offline, it returns "no_internet" without
     * sending a request.
     */
    private class FileRemoveTask extends AsyncTask<Void, Integer, String> {

        private Dialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {

            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this);
            if (isNetworkAvailable) {
                Map<String, String> apiParams = new HashMap<>();
                try {
                    String apiPath = "courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + selectedFileId  + "/file/delete";
                    ApiResponse r = ApiClient.post(apiPath, apiParams);
                    if (r.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }

        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (o.equals("true")) {
                assessmentSession.removeUploadedFile(selectedFileId);
                pagerAdapter.notifyDataSetChanged();
            } else if (o.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(AssessmentPlayerActivity2.this);
            progressDialog.setContentView(R.layout.upload_file_progress);
            TextView message = progressDialog.findViewById(R.id.label);
            message.setText(appLevel.getLabel(R.string.removing_file, "removing_file"));
            progressDialog.show();
            super.onPreExecute();
        }
    }

    @Override
    public void onFileChooserRequest(String fileId) {
        Intent intent = AppUtils.getFileChooserIntent();
        // The slot id is kept for the upload that follows. Request code 1234 is matched in
        // onActivityResult.
        selectedFileId = fileId;
        startActivityForResult(Intent.createChooser(intent, appLevel.getLabel(R.string.select_file, "select_file")), 1234);
    }

    @Override
    public void onFileRemoveRequest(String fileId) {
        selectedFileId = fileId;
        FileRemoveTask removeTask = new FileRemoveTask();
        removeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBookmarkAdd(String id) {
        // The id is the question's position in the session as a string; the task parses it back
        // into an int.
        BookmarkAddTask task = new BookmarkAddTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    @Override
    public void onBookmarkRemove(String id) {
        BookmarkRemoveTask task = new BookmarkRemoveTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    @Override
    public boolean isLockedFlowFlag() {
        // The adapter treats bookmark mode as locked flow too.
        return isLockedFlow || isBookmarkMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1234:
                if(resultCode == RESULT_OK){
                    try {
                        Uri uri = data.getData();
                        // Reads the display name and size from the first row of the provider's
                        // cursor. Any failure, including a null cursor, an empty result or a
                        // missing column, is caught and shows the open-file error toast.
                        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                            int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                            c.moveToFirst();
                            long size = c.getLong(sizeIndex);
                            String fileName = c.getString(nameIndex);
                            startFileUpload(uri, size, fileName);
                        }

                    } catch (Exception e) {
                        Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a bookmark for the question at the given position. Group sub-questions are bookmarked
     * with the group id as questionId and their own id as subQuestionId. On success, the returned
     * bookmark id is stored on the question so it can be removed later.
     */
    private class BookmarkAddTask extends AsyncTask<String, Integer, String> {

        String message;

        @Override
        protected String doInBackground(String... strings) {
            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this);
            if (isNetworkAvailable) {
                int questionPosition = Integer.parseInt(strings[0]);
                QuestionEntity question = assessmentSession.getQuestion(questionPosition);
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("courseId", courseId);
                apiParams.put("assessmentId", assessmentId);
                if (question.isGroupQuestion()) {
                    apiParams.put("questionId", question.getGroupId());
                    apiParams.put("subQuestionId", question.getQuestionId());
                } else {
                    apiParams.put("questionId", question.getQuestionId());
                }

                try {
                    ApiResponse response = ApiClient.post("bookmark/assessment/question/add", apiParams);
                    if (response.getStatusCode() == 200) {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        // The server's message is kept for the toast whether the response flag is
                        // true or false; it stays null when no 200 reply arrives.
                        message = responseObject.getString("message");
                        boolean success = responseObject.getBoolean("response");
                        if (success) {
                            String bookmarkId = responseObject.getString("id");
                            question.setBookMarkId(bookmarkId);
                            question.setBookmark(true);
                            return "true";
                        } else {
                            return "false";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            Toast toast;
            if (o.equals("true")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT);
            } else if (o.equals("no_internet")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT);
            } else {
                if (message != null) {
                    toast = Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                }
            }
            toast.show();
        }
    }

    /**
     * Deletes the bookmark by the id BookmarkAddTask stored on the question. Any 200 reply counts
     * as success and clears the question's bookmark flag.
     */
    private class BookmarkRemoveTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this);
            if (isNetworkAvailable) {
                String questionPosition = strings[0];
                int position = Integer.parseInt(questionPosition);
                QuestionEntity question = assessmentSession.getQuestion(position);

                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("id", question.getBookMarkId());
                try {
                    ApiResponse response = ApiClient.post("bookmark/delete", apiParams);
                    if (response.getStatusCode() == 200) {

                        question.setBookmark(false);
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            Toast toast;
            if (o.equals("true")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT);
            } else if (o.equals("no_internet")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * Sends an error report for the current question. Before the assessment starts, it sends the
     * 1-based currentPage as qno; afterwards, it sends the question id as qid.
     */
    public class ErrorReportTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            try {
                boolean isNetworkAvailable = AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this);
                if (isNetworkAvailable) {
                    Map<String, String> params = new HashMap<>();
                    params.put("title", assessmentTitle);
                    String qParam = appPreferences.isAssessmentStarted() ? "qid" : "qno";
                    String qIdOrNo = appPreferences.isAssessmentStarted() ? strings[1] : String.valueOf(currentPage);
                    params.put(qParam, qIdOrNo);
                    params.put("description", strings[0]);
                    String apiPath = "/assessments/" + assessmentId + "/errorReport";
                    ApiResponse r = ApiClient.post(apiPath, params);
                    if (r.getStatusCode() == 200) {
                        return "true";
                    }
                } else {
                    return "no_internet";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress indicator is always hidden, but the dialog closes only on success or
            // when offline, so after a failure the user can retry.
            if (errorReportDialog != null) {
                errorReportDialog.hideProgress();
            }
            switch (s) {
                case "no_internet":
                    if (errorReportDialog != null) {
                        errorReportDialog.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "true":
                    if (errorReportDialog != null) {
                        errorReportDialog.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.error_reported_msg, "error_reported_msg"), Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    }

    /**
     * Posts the answers JSON as an attempted update and, when isSubmit is true, follows with the
     * submit call. A 200 reply whose body is the token-mismatch text is not counted as success.
     * For non-final saves, a mismatch logs the user out, and other failures toast only on the
     * first one.
     */
    private class SubmitAssessmentTask extends AsyncTask<Void, Void, String> {
        /**
         * The placeholder carries AppUtils.DEFAULT_RESPONSE_CODE, so a call that throws is treated as
         * a non-200 result.
         */
        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
        boolean isSubmit;
        String courseSubmitMessage;
        long totalTime = 0;

        SubmitAssessmentTask(boolean submit) {
            isSubmit = submit;
            // Captured when the task is built, using the same formula documented on the time
            // fields.
            totalTime = new Date().getTime() - startOffsetMs + elapsedBaseMs;
        }

        @Override
        protected String doInBackground(Void... voids) {

            Map<String, String> apiParams = new HashMap<>();
            apiParams.put("totalTime", "" + totalTime);
            if (isCourseAssessment) {
                apiParams.put("courseId", courseId);
            }
            // With no stored answers, no request is made: a save counts as done and a submit as
            // failed.
            if (assessmentSession.getUserAnswers() != null) {
                apiParams.put("answers", assessmentSession.getUserAnswers().toString());
                try {
                    if (isCourseAssessment && assessmentSession.hasSubjectiveQuestions()) {
                        apiParams.put("hasSubjectiveQuestions", "true");
                    }
                    response = ApiClient.post("assessments/" + assessmentId + "/questions/attempted/update" , apiParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200 && !response.getBody().trim().equals("Auth token do not match")) {
                    if (isSubmit) {
                        apiParams.clear();
                        if (isCourseAssessment) {
                            apiParams.put("courseId", courseId);
                            apiParams.put("apiVersion", "2");
                        }
                        try {
                            response = ApiClient.post("v1/assessments/" + assessmentId.trim() + "/submit", apiParams);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }
                        if (response.getStatusCode() == 200) {
                            if (isCourseAssessment) {
                                courseSubmitMessage = response.getBody();
                            }
                            return "true";
                        }

                        return "false";
                    }

                    return "true";

                } else {
                    // The mismatch body is returned as the result so onPostExecute can recognise
                    // it. Other failures are told apart by whether the network is available when
                    // the reply is not 200.
                    if (response.getBody().trim().equals("Auth token do not match")) {
                        return response.getBody();
                    } else if (response.getStatusCode() != 200 && !AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                        failedAttempts++;
                        return "no_internet";
                    } else {
                        if (response.getStatusCode() != 200) {
                            failedAttempts++;
                        }
                        return "false";
                    }
                }

            } else {
                if (isSubmit) {
                    return "false";
                }
                return "true";
            }
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            // Skips all UI work when the activity is already finishing, for example after leaving
            // the test.
            if (isFinishing()) {
                return;
            }
            if (isSubmit) {
                dismissProgressDialog();

                if (o.equals("true")) {

                    AlertDialog.Builder alertDialogBuilder;
                    String message;
                    if (isCourseAssessment) {

                        stopStudyTimer();

                        // After a live course test, the user sees the post-submit message or the
                        // default submitted text, and OK clears the session and closes.
                        if (assessmentType.equalsIgnoreCase("live")) {
                            message = assessmentSession.getPostSubmitMessage() != null && !assessmentSession.getPostSubmitMessage().isEmpty() ?
                                    assessmentSession.getPostSubmitMessage() : appLevel.getLabel(R.string.answerssubmitted, "answerssubmitted");

                            alertDialogBuilder = new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(appLevel.getLabel(R.string.successfully_submitted, "successfully_submitted"))
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), (dialog, id) -> {
                                        onResultConfirmed(dialog, id);
                                    });

                            alertDialogBuilder.show();
                        } else {
                            // Course tests with subjective questions show a notice and close; the
                            // rest go straight to course analytics with IS_COMPLETED false.
                            if (assessmentSession.hasSubjectiveQuestions()) {

                                message = appLevel.getLabel(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg");
                                alertDialogBuilder = new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(appLevel.getLabel(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), (dialog, id) -> {
                                            onSubjectiveConfirmed(dialog, id);
                                        });

                                alertDialogBuilder.show();
                            } else {
                                Intent intent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                                intent.putExtra("ASSESSMENT_id", assessmentId);
                                intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                                intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                                intent.putExtra("COURSE_ID", courseId);
                                intent.putExtra("COURSE_TYPE", courseType);
                                intent.putExtra("INDEX", indexPath);
                                intent.putExtra("IS_COMPLETED", false);
                                intent.putExtra("BOOKMARK_SUPPORT", assessmentSession.isBookmarkSupported());
                                intent.putExtra("IS_LIVE_TEST", assessmentType.equals("livetest"));
                                assessmentSession.clearData();
                                startActivity(intent);
                                finish();
                            }
                        }

                    } else {
                        // Records the submitted id in a static field of AssessmentDetailActivity
                        // before leaving.
                        AssessmentDetailActivity.submittedAssessmentId = assessmentId;

                        // Non-live tests, and live tests with an instant report, open analytics at
                        // once; other live tests show the submitted message first.
                        if (!assessmentType.equalsIgnoreCase("live")) {
                            openAnalytics();
                        } else {
                            message = assessmentSession.getPostSubmitMessage() != null && !assessmentSession.getPostSubmitMessage().isEmpty() ?
                                    assessmentSession.getPostSubmitMessage() : appLevel.getLabel(R.string.answerssubmitted, "answerssubmitted");

                            if (isInstantReport) {
                                openAnalytics();
                            } else {
                                alertDialogBuilder = new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(appLevel.getLabel(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(message)
                                        .setCancelable(true)
                                        .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), (dialog, id) -> {
                                            onFinishConfirmed(dialog, id);
                                        });
                                alertDialogBuilder.show();
                            }
                        }
                    }

                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            } else {
                if (o.equals("true")) {
                } else if (o.equals("Auth token do not match")) {
                    // A token mismatch during a background save ends the session: the task is
                    // cancelled, the session data cleared, the user logged out and the screen
                    // closed.
                    cancel(true);
                    assessmentSession.clearData();
                    AppUtils.logout(AssessmentPlayerActivity2.this);
                    finish();
                } else {
                    // failedAttempts is never reset, so only the first failed save shows a toast.
                    if (failedAttempts == 1) {
                        if (o.equals("false")) {
                            Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                        } else if (o.equals("no_internet")) {
                            Toast.makeText(AssessmentPlayerActivity2.this, appLevel.getLabel(R.string.no_internet_message_while_submitting_test, "no_internet_message_while_submitting_test"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For a final submit, stops autosave and the countdown so neither fires while
            // submitting. The one spinner dialog is created once and reused.
            if (isSubmit) {
                stopSaveTimer();

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(appLevel.getLabel(R.string.saving, "saving"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

        }



        private void onResultConfirmed(DialogInterface dialog, int id) {
            // Confirming clears the session with clearAll before closing.
            assessmentSession.clearAll();
            dialog.dismiss();
            finish();
        }

        private void onSubjectiveConfirmed(DialogInterface dialog, int id) {
            assessmentSession.clearAll();
            dialog.dismiss();
            finish();
        }

        private void onFinishConfirmed(DialogInterface dialog, int id) {
            assessmentSession.clearAll();
            dialog.dismiss();
            finish();
        }
    }

    private void openAnalytics() {
        // Opens the analytics screen for non-course assessments, passing the instant-report flag
        // and the post-submit message, and finishes this one.
        Intent intent = new Intent(AssessmentPlayerActivity2.this, AssessmentAnalyticsActivity.class);
        intent.putExtra("ASSESSMENT_id", assessmentId);
        intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        intent.putExtra("ASSESSMENT_TYPE", assessmentType);
        intent.putExtra("INSTANT_REPORT", isInstantReport);
        intent.putExtra("POST_SUBMIT_MESSAGE", assessmentSession.getPostSubmitMessage());
        startActivity(intent);
        finish();
    }

    /**
     * Counts down the time limit in one-second steps, writing the remaining time to the timer
     * view.
     */
    private class AssessmentCountDownTimer extends CountDownTimer {

        public AssessmentCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            timerView.setText(getString(R.string._00_00_00));
            stopStudyTimer();
            showResultDialog();
        }

        @Override
        public void onTick(long millisUntilFinished) {

            int sec = (int) (millisUntilFinished / 1000) % 60;
            String secs = "" + sec;
            int min = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            String mins = "" + min;
            int hr = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            String hrs = "0" + hr;
            if (sec < 10) {
                secs = "0" + secs;
            }
            if (min < 10) {
                mins = "0" + mins;
            }
            timerView.setText(hrs + ":" + mins + ":" + secs);

        }

    }

    private void sendElapsedTime() {
        // Sends the whole seconds since the last tick from a background task. Example: a pause 95
        // seconds after the timer started, with one tick at 60 seconds, sends 35.
        if (assessmentSession.isPreviewMode()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long currentTime = System.currentTimeMillis();
                int tick = (int) ((currentTime - lastTickTime) / 1000);
                sendTimeSpent(tick);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendTimeSpent(int tick) {
        // Online, it posts the seconds to the course time endpoint, and timeTakenSecs grows even
        // if the post fails. Offline, only downloaded courses count the time and store it locally;
        // otherwise the tick is dropped.
        if (AppUtils.isNetworkAvailable(this)) {
            timeTakenSecs += tick;
            apiParams.put("itemId", assessmentId);
            apiParams.put("time", String.valueOf(tick));
            apiParams.put("apiVersion", "2");
            try {
                ApiClient.post("/courses/" + courseId + "/time/update", apiParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        } else if (isCourseDownloaded) {
            timeTakenSecs += tick;
            appPreferences.saveTimeSpent(courseId, assessmentId, tick);
        }
    }

    public boolean containsAnswer(JSONArray jsonArray, String item) {
        // A linear scan using equals, so only String elements match the given String. It does not
        // stop at the first match.
        boolean result = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i).equals(item)) {
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Calculates set difference jsonArrayA\jsonArrayB - removes items in jsonArrayB in jsonArrayA
     */
    public JSONArray subtractAnswers(JSONArray jsonArrayA, JSONArray jsonArrayB) {
        // Compares string forms, so 1 and "1" count as equal, and duplicates in A are all removed.
        // On a JSONException, A is returned unchanged. Example: ["a","b"] minus ["b"] gives ["a"].
        JSONArray filteredArray = jsonArrayA;
        try {
            ArrayList<String> listA = new ArrayList<>();
            for (int i = 0; i < jsonArrayA.length(); i++) {
                listA.add(jsonArrayA.get(i).toString());
            }
            ArrayList<String> listB = new ArrayList<>();
            if (jsonArrayB != null) {
                for (int i = 0; i < jsonArrayB.length(); i++) {
                    listB.add(jsonArrayB.get(i).toString());
                }
            }
            listA.removeAll(listB);
            filteredArray = new JSONArray(listA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filteredArray;
    }

    private void showResultAndFinish() {

        try {
            JSONObject resp = assessmentSession.getAssessmentJson();
            if (resp.has("attempted") && resp.getBoolean("attempted")) {
                return;
            }

            JSONObject resource = resp.getJSONObject("galridex:resource");
            int totalQuestions = resource.getInt("galridex:totalQuestions");
            JSONObject galridexChaptersObject = resource.getJSONObject("galridex:chapters");
            JSONObject chapObjectivesObject = new JSONObject();
            // Maps each trimmed objective name to its chapter name. The chapter entry and each
            // objectives entry may be a single value or an array, so both shapes are handled.
            Object chapterObject = galridexChaptersObject.get("galridex:chapter");
            if (chapterObject instanceof JSONArray) {
                JSONArray chapterArray = (JSONArray) chapterObject;
                for (int i = 0; i < chapterArray.length(); ++i) {
                    JSONObject chapterObj = chapterArray.getJSONObject(i);
                    String chapterName = chapterObj.getString("galridex:chapter-name");
                    JSONObject galridexObjObj = chapterObj.getJSONObject("galridex:objectives");
                    Object galridexObjective = galridexObjObj.get("galridex:objective");
                    if (galridexObjective instanceof JSONArray) {
                        JSONArray galridexObjectiveArray = (JSONArray) galridexObjective;
                        for (int j = 0; j< galridexObjectiveArray.length(); ++j) {
                            String obj = galridexObjectiveArray.getString(j).trim();
                            chapObjectivesObject.put(obj, chapterName);
                        }
                    } else {
                        chapObjectivesObject.put(((String) galridexObjective).trim(), chapterName);
                    }
                }

            } else {
                JSONObject chapterObj = (JSONObject) chapterObject;
                String chapterName = chapterObj.getString("galridex:chapter-name");
                JSONObject galridexObjObj = chapterObj.getJSONObject("galridex:objectives");
                Object galridexObjective = galridexObjObj.get("galridex:objective");
                if (galridexObjective instanceof JSONArray) {
                    JSONArray galridexObjectiveArray = (JSONArray) galridexObjective;
                    for (int j = 0; j< galridexObjectiveArray.length(); ++j) {
                        String obj = galridexObjectiveArray.getString(j).trim();
                        chapObjectivesObject.put(obj, chapterName);
                    }
                } else {
                    chapObjectivesObject.put(((String) galridexObjective).trim(), chapterName);
                }


            }

            JSONObject result = new JSONObject();
            result.put("correct", new JSONArray());
            result.put("incorrect", new JSONArray());
            result.put("skipped", new JSONArray());
            result.put("userSelectedOptions", new JSONArray());

            JSONObject userAnswers = assessmentSession.getUserAnswers();
            JSONObject answersObject = resource.getJSONObject("galridex:answers");
            JSONArray answersArray = answersObject.getJSONArray("answer");
            JSONObject questionsObject = resource.getJSONObject("galridex:questions");
            JSONArray questionArray = questionsObject.getJSONArray("question");
            JSONArray modifiedQuestionArray = new JSONArray();
            // Flattens grouped questions so that modifiedQuestionArray lines up with answersArray
            // by index; scoring relies on this alignment.
            for (int i = 0; i < questionArray.length(); ++i) {
                JSONObject question = questionArray.getJSONObject(i);
                if (question.has("questiongroup") && question.getBoolean("questiongroup")) {

                    for (int j = 0; j < question.getJSONArray("question").length(); ++j) {
                        modifiedQuestionArray.put(question.getJSONArray("question").get(j));
                    }
                } else {
                    modifiedQuestionArray.put(question);
                }
            }
            JSONObject objectiveObject = new JSONObject();
            JSONObject correctOptionsByQuestion = new JSONObject();

            double marksObtained = 0;
            double totalMarks = 0;
            int skipped = 0;
            int correctCount = 0;

            for (int i = 0; i < answersArray.length(); ++i) {

                // When a question has no mark or penalty, it is worth 3 marks with a 1-mark
                // penalty.
                double marks = modifiedQuestionArray.getJSONObject(i).optDouble("mark", 3);
                double negativeMarks = modifiedQuestionArray.getJSONObject(i).optDouble("penalty", 1);

                JSONObject answersAtIndex = answersArray.getJSONObject(i);
                String questionId = answersAtIndex.getString("questionId");
                // Every answered question id must be present in the user answers, otherwise
                // getJSONArray throws and grading stops.
                JSONArray userSelectedOption = userAnswers.getJSONArray(questionId);
                totalMarks += marks;

                JSONObject userOptObject = new JSONObject();
                userOptObject.put(questionId, userSelectedOption);
                result.getJSONArray("userSelectedOptions").put(userOptObject);

                String objectiveKey = modifiedQuestionArray.getJSONObject(i).getString("galridex:objective");

                // Each objective collects its question count, total marks, result counts, marks
                // obtained, chapter name and question ids.
                if (!objectiveObject.has(objectiveKey)) {
                    JSONObject objectiveValueObject = new JSONObject();
                    objectiveValueObject.put("totalQuestions", 1);
                    objectiveValueObject.put("totalMarks", marks);
                    objectiveValueObject.put("skipped", 0);
                    objectiveValueObject.put("correctQuestions", 0);
                    objectiveValueObject.put("incorrectQuestions", 0);
                    objectiveValueObject.put("marksObtained", 0);
                    objectiveValueObject.put("chapterName", chapObjectivesObject.getString(objectiveKey.trim()));
                    objectiveValueObject.put("questions", new JSONArray());
                    objectiveObject.put(objectiveKey, objectiveValueObject);
                } else {
                    objectiveObject.getJSONObject(objectiveKey).put("totalQuestions", objectiveObject.getJSONObject(objectiveKey).getInt("totalQuestions") + 1);
                    objectiveObject.getJSONObject(objectiveKey).put("totalMarks", objectiveObject.getJSONObject(objectiveKey).getDouble("totalMarks") + marks);
                }

                objectiveObject.getJSONObject(objectiveKey).getJSONArray("questions").put(questionId);
                JSONObject correctOptionsObject = answersAtIndex.getJSONObject("correctOptions");
                Object options = correctOptionsObject.get("option");

                JSONArray correctedArray = new JSONArray();
                // Correct options may be an array, an object with its own option field, or a plain
                // string; all three become a string array.
                if (options instanceof JSONArray) {
                    JSONArray optionsArray = (JSONArray) options;
                    for (int j = 0; j < optionsArray.length(); ++j) {
                        correctedArray.put(optionsArray.getString(j));
                    }
                } else {
                    correctedArray.put(options instanceof JSONObject ? ((JSONObject) options).getString("option") : (String) options);
                }

                correctOptionsByQuestion.put(questionId, correctedArray);
                // An empty selection counts as skipped with no penalty. A selection of a different
                // size is wrong outright. A same-size selection is right only when nothing is left
                // after removing the correct options. Example with mark 3 and penalty 1: choosing
                // {a,b} for correct {a,b} adds 3, while {a} or {a,c} subtracts 1.
                if (userSelectedOption.length() > 0) {

                    if (userSelectedOption.length() != correctedArray.length()) {
                        objectiveObject.getJSONObject(objectiveKey).put("incorrectQuestions", objectiveObject.getJSONObject(objectiveKey).getInt("incorrectQuestions") + 1);
                        result.getJSONArray("incorrect").put(questionId);
                        objectiveObject.getJSONObject(objectiveKey).put("marksObtained", objectiveObject.getJSONObject(objectiveKey).getDouble("marksObtained") - negativeMarks);
                        marksObtained = marksObtained - negativeMarks;
                    } else {
                        JSONArray subtractedArray = subtractAnswers(userSelectedOption, correctedArray);
                        if (subtractedArray.length() == 0) {
                            objectiveObject.getJSONObject(objectiveKey).put("correctQuestions", objectiveObject.getJSONObject(objectiveKey).getInt("correctQuestions") + 1);
                            result.getJSONArray("correct").put(questionId);
                            objectiveObject.getJSONObject(objectiveKey).put("marksObtained", objectiveObject.getJSONObject(objectiveKey).getDouble("marksObtained") + marks);
                            ++correctCount;
                            marksObtained = marksObtained + marks;
                        } else {
                            objectiveObject.getJSONObject(objectiveKey).put("incorrectQuestions", objectiveObject.getJSONObject(objectiveKey).getInt("incorrectQuestions") + 1);
                            objectiveObject.getJSONObject(objectiveKey).put("marksObtained", objectiveObject.getJSONObject(objectiveKey).getDouble("marksObtained") - negativeMarks);
                            result.getJSONArray("incorrect").put(questionId);
                            marksObtained = marksObtained - negativeMarks;
                        }
                    }
                } else {
                    objectiveObject.getJSONObject(objectiveKey).put("skipped", objectiveObject.getJSONObject(objectiveKey).getInt("skipped") + 1);
                    result.getJSONArray("skipped").put(questionId);
                    ++skipped;
                }
            }

            JSONArray correctArray = result.getJSONArray("correct");
            JSONArray incorrectArray = result.getJSONArray("incorrect");

            // For review, the user's options are colored green when the question is correct and
            // red when it is wrong. Correct options are also colored green for wrong and skipped
            // questions, but only for objective and multichoice types.
            for (int i = 0; i < assessmentSession.getQuestionCount(); ++i) {
                QuestionEntity questionEntity = assessmentSession.getQuestion(i);
                final String qid = questionEntity.getQuestionId();
                JSONArray userOptArray = userAnswers.getJSONArray(qid);
                JSONArray correctOptArray = correctOptionsByQuestion.getJSONArray(qid);
                String solutionRemark;
                if (containsAnswer(correctArray, qid)) {
                    solutionRemark = appLevel.getLabel(R.string.right_question_remark, "right_question_remark");
                    questionEntity.setReviseListColor(getResources().getColor(R.color.green_button));
                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        try {
                            for (int j = 0; j < userOptArray.length(); ++j) {
                                String userOpt = userOptArray.getString(j);
                                for (int k = 0; k < questionEntity.getOptions().size(); ++k) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(userOpt)) {
                                        questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (containsAnswer(incorrectArray, qid)) {
                    solutionRemark = appLevel.getLabel(R.string.wrong_question_remark, "wrong_question_remark");
                    questionEntity.setReviseListColor(getResources().getColor(R.color.red));
                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        try {
                            for (int j = 0; j < userOptArray.length(); ++j) {
                                String userOpt = userOptArray.getString(j);
                                for (int k = 0; k < questionEntity.getOptions().size(); ++k) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(userOpt)) {
                                        questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.red));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        for (int j = 0; j < correctOptArray.length(); ++j) {
                            String correctOpt = correctOptArray.getString(j);
                            for (int k = 0; k < questionEntity.getOptions().size(); ++k) {
                                if (questionEntity.getOptions().get(k).getOptionId().equals(correctOpt)) {
                                    questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }
                } else {
                    solutionRemark = appLevel.getLabel(R.string.skipped_question_remark, "skipped_question_remark");
                    questionEntity.setReviseListColor(getResources().getColor(R.color.galridex_blue));

                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        for (int j = 0; j < correctOptArray.length(); ++j) {
                            String correctOpt = correctOptArray.getString(j);
                            for (int k = 0; k < questionEntity.getOptions().size(); ++k) {
                                if (questionEntity.getOptions().get(k).getOptionId().equals(correctOpt)) {
                                    questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }
                }
                questionEntity.setSolutionRemark(solutionRemark);
            }


            // The incorrect count is derived rather than counted, so it agrees with the key only
            // when galridex:totalQuestions equals the number of answer entries. Example: 10 total, 2
            // skipped and 6 correct give 4.
            int incorrectCount = totalQuestions - (skipped + correctCount);
            // Marks are passed as a string with two decimals, for example -1.5 becomes "-1.50";
            // total marks are passed as a double.
            DecimalFormat df = new DecimalFormat("0.00");

            Intent intent = new Intent(this, CourseAssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", assessmentId);
            intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
            intent.putExtra("ASSESSMENT_TYPE", assessmentType);
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", courseType);
            intent.putExtra("INDEX", indexPath);
            intent.putExtra("BOOKMARK_SUPPORT", assessmentSession.isBookmarkSupported());
            intent.putExtra("TOTAL_QUESTION", totalQuestions);
            intent.putExtra("CORRECT_COUNT", correctCount);
            intent.putExtra("INCORRECT_COUNT", incorrectCount);
            intent.putExtra("SKIPPED_COUNT", skipped);
            intent.putExtra("TIME_TAKEN_IN_SECS", timeTakenSecs);
            intent.putExtra("IS_COMPLETED", true);
            intent.putExtra("MARKS_OBTAINED", df.format(marksObtained));
            intent.putExtra("TOTAL_MARKS", totalMarks);
            startActivity(intent);
            // The session is cleared after the analytics screen is started, and this activity then
            // finishes.
            assessmentSession.clearData();
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
