/*
 * A mutable holder for one leaderboard row. Marks are kept as a string, as given; the rank is an
 * int.
 */
package com.galridex.reader.entities;

/** One row of an assessment leaderboard. */
public class LeaderBoardEntity {

    private String name;
    private String marksObtained;
    private int rank;
    private String profileImageUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    /**
     * Stores marksObtained, which getMarksObtained returns.
     */
    public void setMarksObtainer(String marksObtained) {
        this.marksObtained = marksObtained;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
