package app.mycourses;

/** State the PDF reader leaves for the screens that opened it. */
public class ReaderState {

    /** Set when a reader opened from the bookmarks list may have changed the bookmarks. */
    public static boolean bookmarksChanged = false;
}
