/*
 * Pairs a filter id with its title and a mutable selected flag, which starts false; being
 * Serializable lets it travel in Bundles and Intent extras.
 */
package com.galridex.reader.models;

import java.io.Serializable;

/** One value of the library's first filter (for example a subject), which courses are tagged with. */
public class VerticalFilter implements Serializable {

    private final Id id;
    private final String title;
    private boolean selected;

    /**
     * The id string is wrapped in Id, whose constructor is package-private, so Ids are made only
     * in this package.
     */
    public VerticalFilter(String filterId, String title) {
        this.id = new Id(filterId);
        this.title = title;
    }

    public Id getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The filter's id under its resource key "galridex:resource.galridex:filter1". */
    public static class Id implements Serializable {
        private final String galridexResourceGalridexFilter1;

        Id(String galridexResourceGalridexFilter1) {
            this.galridexResourceGalridexFilter1 = galridexResourceGalridexFilter1;
        }

        public String getGalridexResourceGalridexFilter1() {
            return galridexResourceGalridexFilter1;
        }

        /**
         * Ids compare by their string, so two filters with the same id match here, while
         * VerticalFilter itself keeps identity equality and its selected flag plays no part.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Id
                    && galridexResourceGalridexFilter1.equals(((Id) other).galridexResourceGalridexFilter1);
        }

        @Override
        public int hashCode() {
            return galridexResourceGalridexFilter1.hashCode();
        }
    }
}
