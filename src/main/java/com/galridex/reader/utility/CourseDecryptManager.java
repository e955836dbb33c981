/*
 * Opens one downloaded course either as a plain folder or as a document-tree node, and reads files
 * from it through open, which handles both. On construction it loads course_toc.json once and
 * indexes its items by _id, which getPassword and isDownloadAllowed then consult. getItemFile
 * finds an item's file by its id prefix, and getResponse serves assessment resources to a WebView
 * from the same folder. Each factory replaces the static instance with the course it just opened.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import androidx.documentfile.provider.DocumentFile;

/**
 * A downloaded course, read back for the players.
 *
 * A course is one folder: {@code <storage root>/<userId>/<courseId>}, or the folder named by the course
 * id in a document tree the user picked. It holds {@code course_toc.json}, the course data as the
 * server sends it ({@code {"items": [{"_id", "password", "allowDownload", ...}]}}), and one folder per
 * item, {@code <itemId>/}, with the item's files as the server sends them, each named
 * {@code <fileId>.<ext>}: a PDF is {@code <itemId>.pdf} (kept behind its own password from the course
 * data), a live class recording {@code <recordingId>.mp4}; an assessment's resources keep their names.
 * Files are stored as served, so reading one back is reading its bytes.
 */
public class CourseDecryptManager {

    public static final String COURSE_DATA_FILE = "course_toc.json";

    /** The course a factory opened last. */
    public static CourseDecryptManager instance;

    /**
     * The factories set exactly one of courseFolder and courseNode; context is set only together
     * with a node, for its content resolver.
     */
    private final File courseFolder;
    private final Context context;
    private final DocumentFile courseNode;
    /**
     * Item id to its item object from the course data; stays empty when the file is missing or
     * cannot be parsed, so every item then has no password and no download permission.
     */
    private final JSONObject items = new JSONObject();

    private CourseDecryptManager(File courseFolder, Context context, DocumentFile courseNode) {
        this.courseFolder = courseFolder;
        this.context = context;
        this.courseNode = courseNode;
        try (InputStream in = open(COURSE_DATA_FILE)) {
            if (in != null) {
                JSONArray array = new JSONObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8)).optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // A later item with the same _id replaces an earlier one.
                    items.put(array.getJSONObject(i).getString("_id"), array.getJSONObject(i));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public static CourseDecryptManager fromPath(String courseId, String coursePath) {
        instance = new CourseDecryptManager(new File(coursePath), null, null);
        return instance;
    }

    public static CourseDecryptManager fromDocument(Context context, String courseId, DocumentFile courseNode) {
        instance = new CourseDecryptManager(null, context, courseNode);
        return instance;
    }

    /**
     * The course's folder under a root: {@code <root>/<courseId>}, or, where the root is a document
     * tree ("content://..."), its child named by the course id.
     */
    public static CourseDecryptManager fromRoot(Context context, String courseId, String root) {
        // Example: root "/r" and course "c1" give the folder "/r/c1". When the tree has no child
        // named by the course id, the node is null and every lookup then finds nothing.
        return root.startsWith("content")
                ? fromDocument(context, courseId, DocumentFile.fromTreeUri(context, Uri.parse(root)).findFile(courseId))
                : fromPath(courseId, root + File.separator + courseId);
    }

    /** The course data saved in the folder (course_toc.json) as text; null when it is not there. */
    public String readCourseData() throws IOException {
        try (InputStream in = open(COURSE_DATA_FILE)) {
            return in == null ? null : new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    public String getPassword(String itemId) {
        JSONObject item = items.optJSONObject(itemId);
        // Unknown items and items without a password both give an empty string.
        return item == null ? "" : item.optString("password", "");
    }

    public boolean isDownloadAllowed(String itemId) {
        JSONObject item = items.optJSONObject(itemId);
        return item != null && item.optBoolean("allowDownload", false);
    }

    /** The item's file as a path, or as a content URI for a document tree; "" when it is not there. */
    public String getFilePath(String itemId) {
        Uri uri = getItemFile(itemId);
        // A file URI, from the plain-folder branch, becomes its file path; a document URI stays a
        // content string.
        return uri == null ? "" : ("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    /** The file named {@code <fileId>.<ext>}, looked for in the folder {@code <fileId>/} first, then in the other item folders. */
    public Uri getItemFile(String fileId) {
        if (courseFolder != null) {
            File[] folders = courseFolder.listFiles(File::isDirectory);
            // The item's own folder is searched first; a missing folder gives null from listFiles,
            // which findFile treats as empty.
            File file = findFile(new File(courseFolder, fileId).listFiles(), fileId);
            // Then every sub-folder is tried in listing order until a match turns up; the first
            // match wins.
            for (int i = 0; file == null && folders != null && i < folders.length; i++) {
                file = findFile(folders[i].listFiles(), fileId);
            }
            return file == null ? null : Uri.fromFile(file);
        }
        if (courseNode == null) {
            return null;
        }
        DocumentFile folder = courseNode.findFile(fileId);
        // The document branch follows the same order, the own folder first, then every child of
        // the course node.
        DocumentFile file = folder == null ? null : findNode(folder.listFiles(), fileId);
        DocumentFile[] folders = courseNode.listFiles();
        for (int i = 0; file == null && folders != null && i < folders.length; i++) {
            file = findNode(folders[i].listFiles(), fileId);
        }
        return file == null ? null : file.getUri();
    }

    /**
     * A resource that an assessment's question content asks for: {@code <assessmentId>/<filename>}
     * in the course folder, or null when the course has no such file. The cipher exceptions are
     * declared for the caller that catches them; stored files are plain.
     */
    public WebResourceResponse getResponse(String path, String assessmentId, String filename)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        InputStream in = open(assessmentId + "/" + filename);
        if (in == null) {
            return null;
        }
        // The type is guessed from the file name, e.g. "q1.png" gives image/png; an unknown
        // extension falls back to application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8", in);
    }

    /** Opens a file by its path inside the course folder, or gives null when it is not there. */
    private InputStream open(String relativePath) throws IOException {
        if (courseFolder != null) {
            File file = new File(courseFolder, relativePath);
            // Only regular files open; a missing path or a folder gives null, not an exception.
            return file.isFile() ? new FileInputStream(file) : null;
        }
        DocumentFile node = courseNode;
        // The document tree has no paths, so each "/"-separated name is looked up in turn; one
        // missing step makes the whole result null.
        for (String name : relativePath.split("/")) {
            node = node == null ? null : node.findFile(name);
        }
        return node == null ? null : context.getContentResolver().openInputStream(node.getUri());
    }

    private static File findFile(File[] files, String fileId) {
        for (int i = 0; files != null && i < files.length; i++) {
            // A name matches when it starts with the id and a dot, so "abc.pdf" matches id "abc"
            // while "abcd.pdf" does not.
            if (files[i].isFile() && files[i].getName().startsWith(fileId + ".")) {
                return files[i];
            }
        }
        return null;
    }

    private static DocumentFile findNode(DocumentFile[] nodes, String fileId) {
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            String name = nodes[i].getName();
            // Unlike findFile this does not check that the node is a file; nodes with no name are
            // skipped.
            if (name != null && name.startsWith(fileId + ".")) {
                return nodes[i];
            }
        }
        return null;
    }
}
