/*
 * Holds the single assessment the app is playing, as one process-wide instance. load parses the
 * assessment JSON in order: first the settings and languages, then an answer key mapped by
 * question id, then the questions (flattening question groups), each paired with its correct
 * options. Last, it builds one answer array per kept question, restored from a saved attempt when
 * present. Players and pages then read settings and questions and write answers and uploaded
 * files. clearData ends the attempt's timing and started flag but keeps the content for the
 * solutions; clearAll also forgets the content, and load always calls it first.
 */
package utils;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one assessment being played: what ContentDownloadTask loaded (settings, questions, answer
 * key), how it is played (course or library, modes) and the learner's answers and uploaded files.
 * The loader fills it, the player and its pages read and write it, the result screens clear it.
 *
 * Assessment JSON ("galridex:resource" with "galridex:questions", "galridex:answers",
 * "galridex:chapters" and the settings below), plus an optional "attempt" with saved "answers"
 * and "totalTime" (ms).
 */
public class AssessmentSession {

    /**
     * Created eagerly, so every caller shares one session; the mutating methods are synchronized
     * on it, while the getters read without locking.
     */
    private static final AssessmentSession instance = new AssessmentSession();

    private JSONObject assessmentJson;
    private final List<QuestionEntity> questions = new ArrayList<>();
    /**
     * Distinct objectives in the order questions first use them; a question without one adds "".
     */
    private final ArrayList<String> objectives = new ArrayList<>();
    /**
     * Insertion-ordered so that "def" stays first.
     */
    private final LinkedHashMap<String, String> languages = new LinkedHashMap<>();
    /**
     * Maps question id to the learner's answer array. It is null before load and after clearAll;
     * after load it holds an entry, possibly empty, for every kept question.
     */
    private JSONObject userAnswers;
    /**
     * Keyed by question id, which hasSubjectiveQuestions relies on.
     */
    private JSONObject uploadedFiles = new JSONObject();
    private String assessmentId = "";
    private String title = "";
    private String courseId = "";
    private String courseType = "";
    private String index = "";
    private String assessmentType = "";
    private String instructions = "";
    private String postSubmitMessage = "";
    private String bookmarkData = "";
    private boolean courseDownloaded;
    private boolean controlledFlow;
    private boolean bookmarkSupported;
    private boolean lockedFlow;
    private boolean instantReport;
    private boolean solutionMode;
    private boolean previewMode;
    private boolean bookmarkMode;
    /**
     * In ms, converted from the minutes given in the JSON.
     */
    private long timeLimit;
    private long elapsedTime;
    private long startTime;
    private int minimumTimeMinutes;

    public static AssessmentSession getInstance() {
        return instance;
    }

    /**
     * Replaces the session with the assessment in json. onlyQuestionId keeps that one question
     * (bookmark mode) and null keeps them all. Saved answers in "attempt" are restored.
     */
    public synchronized void load(JSONObject json, String assessmentId, String courseId, String courseType, String index,
                                  boolean courseDownloaded, boolean controlledFlow, boolean bookmarkSupported,
                                  boolean solutionMode, boolean previewMode, String onlyQuestionId) throws JSONException {
        // Clearing first drops any earlier assessment's questions and answers and also marks no
        // attempt as started.
        clearAll();
        JSONObject resource = json.getJSONObject("galridex:resource");
        this.assessmentJson = json;
        this.assessmentId = assessmentId;
        // Null ids become "", so isCourseAssessment and other callers can test for emptiness
        // without null checks.
        this.courseId = courseId == null ? "" : courseId;
        this.courseType = courseType == null ? "" : courseType;
        this.index = index == null ? "" : index;
        this.courseDownloaded = courseDownloaded;
        this.controlledFlow = controlledFlow;
        this.bookmarkSupported = bookmarkSupported;
        this.solutionMode = solutionMode;
        this.previewMode = previewMode;
        // Bookmark mode is derived rather than passed: any onlyQuestionId turns it on.
        this.bookmarkMode = onlyQuestionId != null;
        title = resource.optString("galridex:title", "");
        instructions = resource.optString("galridex:instruction", "");
        // An assessment without a type is played as practice.
        assessmentType = resource.optString("galridex:assessmentType", "practice");
        postSubmitMessage = resource.optString("galridex:postSubmitMessage", "");
        lockedFlow = resource.optBoolean("galridex:lockedFlow", false);
        instantReport = resource.optBoolean("galridex:instantReport", false);
        // Example: a limit of 45 minutes becomes 2,700,000 ms; 0 or a missing value means no
        // limit.
        timeLimit = resource.optLong("galridex:timeLimit", 0) * 60000;
        minimumTimeMinutes = resource.optInt("galridex:minimumTime", 0);
        JSONArray languageArray = resource.optJSONArray("galridex:languages");
        // "def" is put first; a declared "def" later only renames it and keeps its first position,
        // since a LinkedHashMap keeps the first insertion's order.
        languages.put("def", "Default");
        for (int i = 0; languageArray != null && i < languageArray.length(); i++) {
            languages.put(languageArray.getJSONObject(i).getString("key"), languageArray.getJSONObject(i).getString("name"));
        }

        // The key is built before the questions so that addQuestion can attach each question's
        // correct options.
        Map<String, List<String>> key = new HashMap<>();
        JSONObject answers = resource.optJSONObject("galridex:answers");
        // When an answers object is present, its "answer" array is required; without one, every
        // question gets an empty key.
        JSONArray answerArray = answers == null ? new JSONArray() : answers.getJSONArray("answer");
        for (int i = 0; i < answerArray.length(); i++) {
            // The option may be an array of ids, an object with its own option field, or a single
            // value: {"option": ["a","c"]} gives [a, c], while "b" gives [b].
            Object option = answerArray.getJSONObject(i).getJSONObject("correctOptions").get("option");
            List<String> correct = new ArrayList<>();
            if (option instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) option).length(); j++) {
                    correct.add(((JSONArray) option).getString(j));
                }
            } else {
                correct.add(option instanceof JSONObject ? ((JSONObject) option).getString("option") : option.toString());
            }
            // A question id listed twice keeps its last entry.
            key.put(answerArray.getJSONObject(i).getString("questionId"), correct);
        }

        JSONArray questionArray = resource.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < questionArray.length(); i++) {
            JSONObject question = questionArray.getJSONObject(i);
            // A group's sub-questions are added to the list in order, each with its group so it
            // can show the passage; the group itself is not a question.
            if (question.optBoolean("questiongroup", false)) {
                JSONArray group = question.getJSONArray("question");
                for (int j = 0; j < group.length(); j++) {
                    addQuestion(group.getJSONObject(j), question, key, onlyQuestionId);
                }
            } else {
                addQuestion(question, null, key, onlyQuestionId);
            }
        }

        userAnswers = new JSONObject();
        // Saved answers are copied only for kept questions, so in bookmark mode the answers to
        // other questions are dropped.
        JSONObject saved = json.has("attempt") ? json.getJSONObject("attempt").optJSONObject("answers") : null;
        for (QuestionEntity question : questions) {
            JSONArray answer = saved == null ? null : saved.optJSONArray(question.getQuestionId());
            // Questions without a saved answer start with an empty array.
            userAnswers.put(question.getQuestionId(), answer == null ? new JSONArray() : answer);
        }
        // Time from the saved attempt carries over, and this sitting is timed from now.
        elapsedTime = json.has("attempt") ? json.getJSONObject("attempt").optLong("totalTime", 0) : 0;
        startTime = System.currentTimeMillis();
    }

    private void addQuestion(JSONObject question, JSONObject group, Map<String, List<String>> key, String onlyQuestionId) throws JSONException {
        String questionId = question.getString("id");
        // In bookmark mode every other question is skipped before anything is parsed, so it adds
        // no objective either.
        if (onlyQuestionId != null && !onlyQuestionId.equals(questionId)) {
            return;
        }
        Map<String, String> text = toMap(question.getJSONObject("text"));
        if (group != null) {
            // A sub-question shows its group's passage above its own text.
            Map<String, String> passage = toMap(group.getJSONObject("text"));
            for (Map.Entry<String, String> e : text.entrySet()) {
                // For each language of the question, the passage in that language is used, else
                // the default passage. Example: passage {def: "P"} and text {def: "Q", hi: "R"}
                // give {def: "PQ", hi: "PR"}. Setting values through the entry set keeps the map's
                // keys and order.
                e.setValue((passage.containsKey(e.getKey()) ? passage.get(e.getKey()) : passage.get("def")) + e.getValue());
            }
        }
        List<OptionsEntity> options = new ArrayList<>();
        JSONArray optionArray = question.optJSONArray("options");
        for (int i = 0; optionArray != null && i < optionArray.length(); i++) {
            options.add(new OptionsEntity(optionArray.getJSONObject(i).getString("id"), toMap(optionArray.getJSONObject(i).getJSONObject("text"))));
        }
        String objective = question.optString("galridex:objective", "");
        // A question missing from the answer key gets an empty list of correct options rather than
        // null.
        List<String> correct = key.get(questionId);
        questions.add(new QuestionEntity(questionId, group == null ? null : group.getString("id"), question.getString("type"), objective,
                text, toMap(question.optJSONObject("solution")), options, correct == null ? new ArrayList<>() : correct));
        // The contains check keeps each objective once, in order of first use.
        if (!objectives.contains(objective)) {
            objectives.add(objective);
        }
    }

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new LinkedHashMap<>();
        // A null object, as for a question without a solution, gives an empty map.
        JSONArray names = object == null ? null : object.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            map.put(names.getString(i), object.getString(names.getString(i)));
        }
        return map;
    }

    /** Marks the loaded assessment as the next bookmarks to practise (a JSON array, "" when none). */
    public synchronized void setBookmarkData(String bookmarkData) {
        this.bookmarkData = bookmarkData;
    }

    public synchronized void setAnswer(String questionId, JSONArray answer) throws JSONException {
        // Replaces the whole answer array for that question.
        userAnswers.put(questionId, answer);
    }

    public int getQuestionCount() {
        return questions.size();
    }

    public QuestionEntity getQuestion(int position) {
        return questions.get(position);
    }

    public List<QuestionEntity> getQuestions() {
        // Returns the live list, not a copy, so changes show in every reader.
        return questions;
    }

    public ArrayList<String> getObjectives() {
        return objectives;
    }

    public boolean isObjectiveFilterEnabled() {
        // The filter is offered only when the questions span at least two objectives.
        return objectives.size() > 1;
    }

    public String getObjectiveAt(int position) {
        return questions.get(position).getObjective();
    }

    public int getFirstPageOfObjective(String objective) {
        // Matching ignores case and the first match wins; an unknown objective returns page 0.
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getObjective().equalsIgnoreCase(objective)) {
                return i;
            }
        }
        return 0;
    }

    /** Language key to its name, the default language ("def") first. */
    public HashMap<String, String> getLanguages() {
        // The declared type is HashMap, but the object is the LinkedHashMap, so iteration keeps
        // the order built in load.
        return languages;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    public JSONObject getAssessmentJson() {
        return assessmentJson;
    }

    public void addUploadedFile(String fileId, JSONObject file) throws JSONException {
        uploadedFiles.put(fileId, file);
    }

    public void removeUploadedFile(String fileId) {
        uploadedFiles.remove(fileId);
    }

    /** The server's record of the file uploaded for the question, or null. */
    public JSONObject getUploadedFile(String fileId) {
        // Null when no file was recorded for that id.
        return uploadedFiles.optJSONObject(fileId);
    }

    /**
     * Whether a subjective question was answered (typed text or an uploaded file): such an attempt
     * waits for a teacher's marks, while one whose subjective questions were left blank is scored
     * at once.
     */
    public boolean hasSubjectiveQuestions() {
        for (QuestionEntity question : questions) {
            String id = question.getQuestionId();
            // An uploaded file counts because it is keyed by the question's id; a typed answer
            // counts once its array is non-empty.
            if (question.getQuestionType().equals("subjective") && (userAnswers.optJSONArray(id).length() > 0 || uploadedFiles.has(id))) {
                return true;
            }
        }
        return false;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getIndex() {
        return index;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public String getBookmarkData() {
        return bookmarkData;
    }

    public boolean isCourseAssessment() {
        // True only for a non-empty course id, since load maps null to "".
        return !courseId.isEmpty();
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

    public boolean isLockedFlow() {
        return lockedFlow;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public boolean isBookmarkMode() {
        return bookmarkMode;
    }

    /** Solution mode: the questions are shown with the answer key and the learner's answers, read-only. */
    public void setSolutionMode(boolean solutionMode) {
        this.solutionMode = solutionMode;
    }

    public boolean isReviseMode() {
        // Revise mode reads the same flag as solution mode.
        return solutionMode;
    }

    /** The time limit in ms, 0 for none. */
    public long getTimeLimit() {
        return timeLimit;
    }

    public int getMinimumTimeMinutes() {
        return minimumTimeMinutes;
    }

    /** Time spent in earlier sittings of this attempt, in ms. */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /** When this sitting started, in epoch ms. */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Ends the attempt: it is no longer started and its timing restarts, while the questions,
     * answers and marks stay for the solutions.
     */
    public synchronized void clearData() {
        // The started flag lives in preferences, so clearing it outlasts this object.
        AppPreferences.getInstance(ApplicationLevel.getInstance().getContext()).setAssessmentStarted(false);
        elapsedTime = 0;
        // startTime is reset to now, not to zero, so a later sitting measures from this point.
        startTime = System.currentTimeMillis();
    }

    /** Ends the attempt and forgets the assessment. */
    public synchronized void clearAll() {
        clearData();
        // The lists are cleared in place, so references obtained from getQuestions and
        // getObjectives see them empty.
        questions.clear();
        objectives.clear();
        languages.clear();
        userAnswers = null;
        assessmentJson = null;
        // Uploaded files are dropped along with the assessment.
        uploadedFiles = new JSONObject();
        assessmentId = "";
        courseId = "";
        bookmarkData = "";
        solutionMode = false;
        previewMode = false;
        bookmarkMode = false;
    }
}
