/*
 * Lists the user's courses and passes every tap and menu pick to a CourseListListener, which the
 * hosting screen implements. The "sdcard" course directory from AppPreferences is the shared root
 * for several steps. tocFile builds a path under it, isDownloaded reads through
 * CourseDecryptManager, and resumeDownload writes the fetched items there on a pool thread.
 * DownloadUtils keeps a per-course in-progress flag in the same preferences. setCourses swaps the
 * whole list and redraws every row.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.CourseDecryptManager;
import com.harikrishnan.learners.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;
import utils.DownloadUtils;

/**
 * The user's courses, each with its progress and a menu (archive, download the report, and for
 * "sdcard" courses, choose the folder). An "sdcard" course is on the device once its table of
 * contents is saved in its folder of the SD card folder.
 */
public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.CourseHolder> {

    public interface CourseListListener {
        void onCourseClick(BookEntity book);

        void onItemMenuAction(String bookId, int action);

        void onChooseFolder(BookEntity book);

        void onDownloadCourse(String bookId, int position);

        void onArchiveCourse(String bookId, int position);
    }

    private final CourseListListener listener;
    private final Context context;
    private final AppPreferences prefs;
    private final ApplicationLevel app = ApplicationLevel.getInstance();
    /**
     * This field is not final because setCourses replaces the list. The adapter holds the caller's
     * list itself.
     */
    private ArrayList<BookEntity> courses;

    public CourseListAdapter(CourseListListener listener, Context context, ArrayList<BookEntity> courses) {
        this.listener = listener;
        this.context = context;
        this.courses = courses;
        prefs = AppPreferences.getInstance(context);
    }

    public void setCourses(ArrayList<BookEntity> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    /** Opens the listed course with this id, as a tap on it would. */
    public void openCourse(String courseId) {
        // This is a linear search where the first matching id wins. An id that is not listed does
        // nothing.
        for (BookEntity book : courses) {
            if (book.getBookId().equals(courseId)) {
                listener.onCourseClick(book);
                return;
            }
        }
    }

    private File tocFile(String courseId) {
        // The path has the form <sdcard course directory>/<courseId>/<COURSE_DATA_FILE>.
        return new File(prefs.getCourseDirectory("sdcard") + File.separator + courseId, CourseDecryptManager.COURSE_DATA_FILE);
    }

    /** Whether the course's folder in the SD card folder (a path or a document tree) holds its table of contents. */
    public boolean isDownloaded(String courseId) {
        try {
            // A null result and an IOException both count as not downloaded.
            return CourseDecryptManager.fromRoot(context, courseId, prefs.getCourseDirectory("sdcard")).readCourseData() != null;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isDownloading(String courseId) {
        // The flag lives in preferences through DownloadUtils, so it outlasts this adapter.
        return DownloadUtils.isDownloading(prefs, courseId);
    }

    /** Fetches the course's table of contents again and saves it, which puts the course on the device. */
    public void resumeDownload(BookEntity book) {
        // The flag is set on the calling thread before the task is queued, so isDownloading
        // reports true at once.
        DownloadUtils.setDownloading(prefs, book.getBookId(), true);
        // The request and the file write run on the shared AsyncTask pool, off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                ApiResponse response = ApiClient.get("courses/" + book.getBookId() + "/items", new HashMap<>());
                // Only a 200 response writes the file and clears the flag. Any other status, or an
                // IOException, leaves the course marked as downloading.
                if (response.getStatusCode() == 200) {
                    File toc = tocFile(book.getBookId());
                    // Creates the course folder and any missing parents before the write. The
                    // result of mkdirs is not checked.
                    toc.getParentFile().mkdirs();
                    // Saves the body as UTF-8 bytes in place of any earlier file, which is what
                    // isDownloaded then reads.
                    Files.write(toc.toPath(), response.getBody().getBytes(StandardCharsets.UTF_8));
                    DownloadUtils.setDownloading(prefs, book.getBookId(), false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void showNoInternetAlert() {
        showAlert(app.getLabel(R.string.nointernet, "nointernet"));
    }

    public void showNotDownloadedAlert() {
        showAlert(app.getLabel(R.string.course_not_downloaded, "course_not_downloaded"));
    }

    private void showAlert(String message) {
        // OK has no handler, so it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(app.getLabel(R.string.ok, "ok"), null).show();
    }

    /** Keeps the folder the user chose as the SD card folder, where each course is found by its id. */
    public void onFolderSelected(Uri folderUri, String courseId) {
        // Stores the URI as text under "sdcardPath". It replaces any earlier choice and applies to
        // every course.
        prefs.setString("sdcardPath", folderUri.toString());
    }

    @Override
    public CourseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, parent, false));
    }

    @Override
    public void onBindViewHolder(CourseHolder holder, int position) {
        BookEntity book = courses.get(position);
        holder.title.setText(book.getTitle());
        holder.progress.setProgress(book.getCourseProgress());
        // Listeners are set again on every bind, so a recycled row always acts on the book now
        // bound to it.
        holder.itemView.setOnClickListener(v -> listener.onCourseClick(book));
        // getBindingAdapterPosition runs inside the click, so the position passed along is the
        // row's position at tap time, not at bind time.
        holder.menu.setOnClickListener(v -> showMenu(v, book, holder.getBindingAdapterPosition()));
    }

    private void showMenu(View anchor, BookEntity book, int position) {
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu().add(0, R.id.course_archive, 0, app.getLabel(R.string.archive, "archive"));
        menu.getMenu().add(0, R.id.course_report, 1, app.getLabel(R.string.download_report, "download_report"));
        // Archive and report are always offered. The folder item appears only when the course type
        // is "sdcard", ignoring case.
        if (book.getCourseType().equalsIgnoreCase("sdcard")) {
            menu.getMenu().add(0, R.id.course_folder, 2, app.getLabel(R.string.choose_folder, "choose_folder"));
        }
        menu.setOnMenuItemClickListener(item -> {
            // Every pick goes first to onItemMenuAction and then to its specific callback.
            listener.onItemMenuAction(book.getBookId(), item.getItemId());
            if (item.getItemId() == R.id.course_archive) listener.onArchiveCourse(book.getBookId(), position);
            else if (item.getItemId() == R.id.course_report) listener.onDownloadCourse(book.getBookId(), position);
            else listener.onChooseFolder(book);
            // Returning true marks the click as handled.
            return true;
        });
        menu.show();
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    static class CourseHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ProgressBar progress;
        final TextView menu;

        CourseHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.course_title);
            progress = itemView.findViewById(R.id.course_progress);
            menu = itemView.findViewById(R.id.course_menu);
        }
    }
}
