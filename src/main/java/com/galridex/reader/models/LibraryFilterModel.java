/*
 * Holds the first-filter values; the getter hands out the stored list itself, so every holder sees
 * the same filter objects and their selection flags.
 */
package com.galridex.reader.models;

import java.util.ArrayList;
import java.util.List;

/** The library's filters as the server lists them. */
public class LibraryFilterModel {

    private final ArrayList<VerticalFilter> verticalFilters;

    public LibraryFilterModel(ArrayList<VerticalFilter> verticalFilters) {
        this.verticalFilters = verticalFilters;
    }

    public List<VerticalFilter> getVerticalFilters() {
        return verticalFilters;
    }
}
