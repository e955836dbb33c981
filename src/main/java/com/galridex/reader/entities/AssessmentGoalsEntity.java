/*
 * A plain holder for one goal's question counts and marks, filled through setters and read through
 * getters. Nothing is computed or checked, so the counts agree with each other only as far as the
 * code that fills them makes them.
 */
package com.galridex.reader.entities;

/** One goal (learning objective) row of a course assessment report. */
public class AssessmentGoalsEntity {

    /**
     * Null until setGoalTitle runs.
     */
    private String goalTitle;
    /**
     * All int fields start at 0 until their setters run. Nothing ties the correct, incorrect and
     * skipped counts to totalQuestions, or marksObtained to totalMarks.
     */
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    private int totalMarks;
    private int totalQuestions;
    private int marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
