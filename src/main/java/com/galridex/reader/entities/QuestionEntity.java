/*
 * Holds the fixed content of one question page, given whole to the constructor, next to the fields
 * the player changes while the learner works. Group membership comes from groupId alone, language
 * lookups fall back to the def key, and isMultiLangual counts the text map's entries. The
 * constructor stores the maps and lists it receives without copying them, so they stay shared with
 * the caller.
 */
package com.galridex.reader.entities;

import java.util.List;
import java.util.Map;

/**
 * One page of an assessment: a question (or one sub-question of a question group) with its text
 * and solution per language key, its options, the answer key when the server sent one, and the
 * learner-side state the player keeps on it (status in the question list, bookmark, checked
 * answer, solution remark and colour).
 */
public class QuestionEntity {

    private final String questionId;
    private final String groupId;
    private final String questionType;
    private final String objective;
    private final Map<String, String> text;
    private final Map<String, String> solution;
    private final List<OptionsEntity> options;
    private final List<String> correctOptions;
    /**
     * Starts as not_visited; the player replaces it with other status strings as the learner moves
     * through the questions.
     */
    private String questionStatus = "not_visited";
    private boolean bookmark;
    /**
     * Server id of the bookmark, kept next to the bookmark flag.
     */
    private String bookMarkId;
    private boolean showInstantSolution;
    private String solutionRemark;
    /**
     * 0 until setReviseListColor runs.
     */
    private int reviseListColor;

    public QuestionEntity(String questionId, String groupId, String questionType, String objective, Map<String, String> text,
                          Map<String, String> solution, List<OptionsEntity> options, List<String> correctOptions) {
        this.questionId = questionId;
        this.groupId = groupId;
        this.questionType = questionType;
        this.objective = objective;
        this.text = text;
        this.solution = solution;
        this.options = options;
        this.correctOptions = correctOptions;
    }

    public String getQuestionId() {
        return questionId;
    }

    public boolean isGroupQuestion() {
        // A null groupId means a standalone question; any non-null value, even an empty one, marks
        // it as part of a group.
        return groupId != null;
    }

    public String getGroupId() {
        return groupId;
    }

    /** "objective" (one option), "multichoice" (several options) or "subjective" (typed text or a file). */
    public String getQuestionType() {
        return questionType;
    }

    public String getObjective() {
        return objective;
    }

    public boolean isMultiLangual() {
        // More than one entry means more than one language. Example: keys def and hi give true;
        // def alone gives false.
        return text.size() > 1;
    }

    public String getText(String languageKey) {
        // A missing key falls back to def, and the result is null if def is missing too.
        return text.containsKey(languageKey) ? text.get(languageKey) : text.get("def");
    }

    /** The worked solution in the language, or null when the server sent none. */
    public String getSolution(String languageKey) {
        // The solution map itself must be non-null, because containsKey is called on it.
        return solution.containsKey(languageKey) ? solution.get(languageKey) : solution.get("def");
    }

    public List<OptionsEntity> getOptions() {
        return options;
    }

    /** The answer key; empty when the server did not send it. */
    public List<String> getCorrectOptions() {
        // Returns the same list passed to the constructor, so a caller that changes it changes
        // this question's key.
        return correctOptions;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public String getBookMarkId() {
        return bookMarkId;
    }

    public void setBookMarkId(String bookMarkId) {
        this.bookMarkId = bookMarkId;
    }

    public boolean isShowInstantSolution() {
        return showInstantSolution;
    }

    public void setShowInstantSolution(boolean showInstantSolution) {
        this.showInstantSolution = showInstantSolution;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }
}
