/*
 * Callbacks ProgressSyncTask calls on the main thread; after showLoading, exactly one of the other
 * three follows.
 */
package listeners;

/** What a player hears back while a course item is being marked done on the server. */
public interface CourseItemListener {

    void onNoInternet();

    void showLoading();

    void onError(String error);

    void onItemFinished(String courseId, String itemId);
}
