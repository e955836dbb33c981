/*
 * Turns the questions of the shared AssessmentSession singleton into pager pages. getItem makes a
 * QuestionFragment that carries only its position; the fragment reads its question, saved answer
 * and display flags from the session and from the hosting activity, which must implement
 * QuestionPagerListener. Edits on a page go straight back into the session through saveAnswer,
 * which also moves the static answered, skipped and unattempted counters of
 * AssessmentPlayerActivity2. checkAnswer sets a flag on the question and calls
 * notifyDataSetChanged; because getItemPosition always returns POSITION_NONE, every page is then
 * rebuilt and draws itself marked. setPrimaryItem tells the host when the current page holds a
 * type the page cannot render.
 */
package player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import utils.AssessmentSession;

/**
 * One page per question of the AssessmentSession: its text and options in the player's language,
 * the learner's answer saved into the session as it changes, and, once checked or in solution
 * mode, the marked options with the solution. The page asks its host (the listener) for uploads,
 * bookmarks and for the offline course files its web views load.
 */
public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Implemented by the activity that hosts the pager. Each QuestionFragment casts
     * requireActivity() to this type, so any other host fails with a ClassCastException when a
     * page is created.
     */
    public interface QuestionPagerListener {
        void showDisabledQuestion(int position, String questionType);

        void hideDisabledQuestion();

        String getLanguageKey();

        boolean isReviseModeFlag();

        boolean isDownloadedCourseAssessment();

        String getContentRootPath();

        String getAssessmentId();

        String getCourseId();

        /**
         * Called from the web views' shouldInterceptRequest only while
         * isDownloadedCourseAssessment is true; a null return lets the web view load the URL
         * itself.
         */
        WebResourceResponse interceptContentRequest(String url);

        void onFileChooserRequest(String fileId);

        void onFileRemoveRequest(String fileId);

        /**
         * Receives the page position as text, not the question id.
         */
        void onBookmarkAdd(String position);

        void onBookmarkRemove(String position);

        boolean isLockedFlowFlag();
    }

    private final QuestionPagerListener listener;
    /**
     * The same singleton the fragments fetch, so the adapter's count and the pages read one
     * question list.
     */
    private final AssessmentSession session = AssessmentSession.getInstance();
    /**
     * The last page reported to setPrimaryItem; starting at -1 makes the first call always report.
     */
    private int primaryPosition = -1;

    public QuestionPagerAdapter(FragmentManager fragmentManager, Context context, QuestionPagerListener listener) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listener = listener;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only the index travels in the arguments; the fragment looks up everything else in the
        // session when its view is built, so a recreated page shows the session's current state.
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Read straight from the session; the count must not change without a notifyDataSetChanged
        // call, or the pager throws.
        return session.getQuestionCount();
    }

    /** Every page is rebuilt from the session (language, uploaded files, marks) on notifyDataSetChanged. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the state adapter destroy and re-create each page after
        // notifyDataSetChanged, which is how checkAnswer's flag reaches a page already on screen.
        return POSITION_NONE;
    }

    /** Shows the overlay over a question of a type the player cannot show. */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this repeatedly for the same page, so host callbacks fire only when the
        // page changes; going from page 3 to 4 sends one call for 4.
        if (position != primaryPosition) {
            primaryPosition = position;
            String type = session.getQuestion(position).getQuestionType();
            // Only these three types have a page layout. Any other type string gets the host's
            // overlay with a 1-based number, so position 0 is shown as 1.
            if (type.equals("objective") || type.equals("multichoice") || type.equals("subjective")) {
                listener.hideDisabledQuestion();
            } else {
                listener.showDisabledQuestion(position + 1, type);
            }
        }
    }

    public String getQuestionId(int position) {
        return session.getQuestion(position).getQuestionId();
    }

    /** Marks the learner's answer against the key and shows the solution; the answer is then fixed. */
    public void checkAnswer(int position) {
        // Only sets the question's flag; the marking itself happens when onCreateView rebuilds the
        // page with marked true, which disables the options and the answer field.
        session.getQuestion(position).setShowInstantSolution(true);
        notifyDataSetChanged();
    }

    public void showSolution(int position) {
        // Same effect as checkAnswer: both reveal the solution and lock the page.
        checkAnswer(position);
    }

    public static class QuestionFragment extends Fragment {

        /**
         * Looked up by position when the view is built; the click and save handlers below read it
         * later, so they stay tied to this page's question.
         */
        private QuestionEntity question;
        private AssessmentSession session;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.question_page, container, false);
            QuestionPagerListener listener = (QuestionPagerListener) requireActivity();
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            session = AssessmentSession.getInstance();
            int position = requireArguments().getInt("POSITION");
            question = session.getQuestion(position);
            String language = listener.getLanguageKey();
            // Revise mode of the host, or a checked question. Either one disables input and turns
            // on the colours, the remark and the solution.
            boolean marked = listener.isReviseModeFlag() || question.isShowInstantSolution();
            // The saved answer, either option ids or a one-element array holding subjective text.
            // It is null when nothing is saved, and contains() and the text setup treat null as
            // empty.
            JSONArray answer = session.getUserAnswers().optJSONArray(question.getQuestionId());

            // One client serves both web views, so question and solution HTML fetch their assets
            // from the downloaded course files when the assessment is offline.
            WebViewClient contentClient = new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                    return listener.isDownloadedCourseAssessment() ? listener.interceptContentRequest(request.getUrl().toString()) : null;
                }
            };
            WebView questionText = view.findViewById(R.id.question_text);
            questionText.setWebViewClient(contentClient);
            // Relative links in the HTML resolve against the API base URL, and that full URL is
            // what the interceptor receives.
            questionText.loadDataWithBaseURL(ApiClient.getBaseUrl(), question.getText(language), "text/html", "UTF-8", null);

            CheckBox bookmark = view.findViewById(R.id.bookmark_checkbox);
            // Hidden when the session does not support bookmarks or is in bookmark mode.
            bookmark.setVisibility(session.isBookmarkSupported() && !session.isBookmarkMode() ? View.VISIBLE : View.GONE);
            bookmark.setChecked(question.isBookmark());
            // The handler reads the question's own bookmark state, not the checkbox, to choose
            // between add and remove; the host decides the outcome.
            bookmark.setOnClickListener(v -> {
                if (question.isBookmark()) {
                    listener.onBookmarkRemove(String.valueOf(position));
                } else {
                    listener.onBookmarkAdd(String.valueOf(position));
                }
            });

            RadioGroup options = view.findViewById(R.id.options_group);
            for (OptionsEntity option : question.getOptions()) {
                // Multichoice questions get check boxes so several options can be on; other types
                // get radio buttons, which the RadioGroup keeps exclusive.
                CompoundButton button = question.getQuestionType().equals("multichoice") ? new CheckBox(getContext()) : new RadioButton(getContext());
                button.setText(Html.fromHtml(option.getText(language)));
                // Set before the change listener is attached, so restoring the saved answer does
                // not call saveChoice.
                button.setChecked(contains(answer, option.getOptionId()));
                button.setEnabled(!marked);
                if (marked) {
                    // Colour precedence: the option's own colour, else green for a correct option,
                    // else red for a wrong option the learner picked, else none. Example: correct
                    // {B} and learner chose A gives A red, B green and C plain.
                    int color = option.getColor() != 0 ? option.getColor()
                            : question.getCorrectOptions().contains(option.getOptionId()) ? getResources().getColor(R.color.green_button)
                            : button.isChecked() ? getResources().getColor(R.color.red) : Color.TRANSPARENT;
                    button.setBackgroundColor(color);
                }
                // Every check change re-reads all buttons, so the saved answer is always the full
                // current selection. When a radio choice moves from A to B, whichever event fires
                // last sees only B.
                button.setOnCheckedChangeListener((b, checked) -> saveChoice(options));
                // The tag carries the option id that saveChoice stores.
                button.setTag(option.getOptionId());
                options.addView(button);
            }

            boolean subjective = question.getQuestionType().equals("subjective");
            EditText answerText = view.findViewById(R.id.subjective_answer);
            answerText.setVisibility(subjective ? View.VISIBLE : View.GONE);
            answerText.setEnabled(!marked);
            // Subjective answers are a one-element array; an empty or missing array shows an empty
            // field.
            answerText.setText(answer != null && answer.length() > 0 ? answer.optString(0) : "");
            // The field shows the session's answer; a rebuilt page restores no text over it.
            answerText.setSaveEnabled(false);
            // The watcher is added after setText, so filling in the saved answer is not saved
            // back.
            if (subjective) answerText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    JSONArray text = new JSONArray();
                    // Text of only spaces saves an empty array, which counts as unanswered; any
                    // other text is stored untrimmed.
                    if (s.toString().trim().length() > 0) {
                        text.put(s.toString());
                    }
                    saveAnswer(text);
                }
            });

            // Null when the question has no uploaded file; this choice decides between the upload
            // and the remove button, so at most one of them shows.
            JSONObject uploaded = session.getUploadedFile(question.getQuestionId());
            Button upload = view.findViewById(R.id.upload_file_button);
            Button remove = view.findViewById(R.id.remove_file_button);
            TextView fileName = view.findViewById(R.id.uploaded_file_name);
            upload.setText(appLevel.getLabel(R.string.upload_file, "upload_file"));
            remove.setText(appLevel.getLabel(R.string.remove_file, "remove_file"));
            // Upload and remove appear only on subjective questions that are still open to change.
            upload.setVisibility(subjective && !marked && uploaded == null ? View.VISIBLE : View.GONE);
            remove.setVisibility(subjective && !marked && uploaded != null ? View.VISIBLE : View.GONE);
            fileName.setVisibility(uploaded != null ? View.VISIBLE : View.GONE);
            fileName.setText(uploaded != null ? uploaded.optString("name") : "");
            // The host handles the chooser and the removal; the page only passes the question id.
            upload.setOnClickListener(v -> listener.onFileChooserRequest(question.getQuestionId()));
            remove.setOnClickListener(v -> listener.onFileRemoveRequest(question.getQuestionId()));

            TextView remark = view.findViewById(R.id.solution_remark);
            // The remark and the solution appear only when the page is marked and the value
            // exists; otherwise the solution web view loads nothing.
            remark.setVisibility(marked && question.getSolutionRemark() != null ? View.VISIBLE : View.GONE);
            remark.setText(question.getSolutionRemark());
            WebView solution = view.findViewById(R.id.solution_text);
            String solutionHtml = question.getSolution(language);
            solution.setVisibility(marked && solutionHtml != null ? View.VISIBLE : View.GONE);
            if (marked && solutionHtml != null) {
                solution.setWebViewClient(contentClient);
                solution.loadDataWithBaseURL(ApiClient.getBaseUrl(), solutionHtml, "text/html", "UTF-8", null);
            }
            return view;
        }

        private static boolean contains(JSONArray array, String value) {
            // A null array ends the loop at once, so the method returns false.
            for (int i = 0; array != null && i < array.length(); i++) {
                if (value.equals(array.optString(i))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects the tags of checked buttons in view order; with options A and C checked, the
         * answer becomes their two ids in that order.
         */
        private void saveChoice(RadioGroup options) {
            JSONArray chosen = new JSONArray();
            for (int i = 0; i < options.getChildCount(); i++) {
                CompoundButton button = (CompoundButton) options.getChildAt(i);
                if (button.isChecked()) {
                    chosen.put(button.getTag());
                }
            }
            saveAnswer(chosen);
        }

        /** Saves the answer and moves the question between the answered and skipped tallies. */
        private void saveAnswer(JSONArray answer) {
            try {
                // A failing setAnswer is only logged; the tallies below still change.
                session.setAnswer(question.getQuestionId(), answer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Counters move only when the answer switches between empty and non-empty. Example: an
            // unattempted question gets its first choice, so unattempted drops by 1 and answered
            // rises by 1; clearing it later makes answered drop by 1 and skipped rise by 1.
            String status = question.getQuestionStatus();
            // Any status other than answered or skipped is counted as unattempted.
            if (answer.length() > 0 && !status.equals("answered")) {
                if (status.equals("skipped")) {
                    AssessmentPlayerActivity2.skippedCount--;
                } else {
                    AssessmentPlayerActivity2.unattemptedCount--;
                }
                AssessmentPlayerActivity2.answeredCount++;
                question.setQuestionStatus("answered");
            } else if (answer.length() == 0 && status.equals("answered")) {
                AssessmentPlayerActivity2.answeredCount--;
                AssessmentPlayerActivity2.skippedCount++;
                question.setQuestionStatus("skipped");
            }
        }
    }
}
