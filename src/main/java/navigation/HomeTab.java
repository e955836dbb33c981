/*
 * Maps an enum name to the tab title the home screen uses.
 */
package navigation;

/**
 * The home screen's tabs that other screens open by name (the GO_TO_TAB extra). The home screen
 * knows its tabs by their titles, so it reads an enum name through {@link #titleOf(String)}.
 */
public enum HomeTab {
    STORE("Store"),
    LIBRARY("My Courses");

    private final String title;

    HomeTab(String title) {
        this.title = title;
    }

    /** The tab title for an enum name ("LIBRARY"); any other text is already a title. */
    public static String titleOf(String tab) {
        for (HomeTab homeTab : values()) {
            if (homeTab.name().equals(tab)) return homeTab.title;
        }
        return tab;
    }
}
