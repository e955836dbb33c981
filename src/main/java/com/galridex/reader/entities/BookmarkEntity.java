/*
 * A mutable holder for a bookmark's server id, note text, page number and creation time, each set
 * separately after construction.
 */
package com.galridex.reader.entities;

import java.util.Date;

/** A bookmark on one page of a course PDF, with the reader's note. */
public class BookmarkEntity {

    /**
     * Null until setId runs.
     */
    private String id;
    private String notes;
    private int pageNumber;
    private Date createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
