package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/** A file or folder of a storage-access-framework tree (a "content://" course folder), by name. */
public class DocumentNode {

    private final DocumentFile file;

    private DocumentNode(DocumentFile file) {
        this.file = file;
    }

    public static DocumentNode fromTreeUri(Context context, Uri treeUri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        return file == null ? null : new DocumentNode(file);
    }

    public DocumentNode findFile(String name) {
        DocumentFile child = file.findFile(name);
        return child == null ? null : new DocumentNode(child);
    }

    public DocumentNode[] listFiles() {
        DocumentFile[] children = file.listFiles();
        DocumentNode[] nodes = new DocumentNode[children.length];
        for (int i = 0; i < children.length; i++) {
            nodes[i] = new DocumentNode(children[i]);
        }
        return nodes;
    }

    public String getName() {
        return file.getName();
    }

    public Uri getUri() {
        return file.getUri();
    }
}
