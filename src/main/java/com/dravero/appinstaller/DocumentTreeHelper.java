package com.dravero.appinstaller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import app.model.FileEntry;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Access to files through the storage access framework: names and sizes of content URIs, and
 * document trees the user granted, such as Android/obb.
 */
public final class DocumentTreeHelper {
    /**
     * Tree URIs whose access was taken, with true when it includes writing.
     */
    public static final HashMap<String, Boolean> grantedFlags = new HashMap<>();

    /**
     * The display name of a content URI, or the decoded URI when the provider gives none.
     */
    public static String decodeDisplayPath(ContentResolver resolver, String uri) {
        // A failed query also falls back to the decoded URI.
        String name = queryString(resolver, Uri.parse(uri), OpenableColumns.DISPLAY_NAME);
        return name != null ? name : AppUtils.urlDecode(uri);
    }

    /**
     * Size of a content URI, or null when the provider does not know it.
     */
    public static FileEntry queryDocumentInfo(ContentResolver resolver, String uri) {
        String size = queryString(resolver, Uri.parse(uri), OpenableColumns.SIZE);
        if (size == null) {
            return null;
        }
        FileEntry entry = new FileEntry();
        // The size column comes as text; a value that is not a number throws
        // NumberFormatException.
        entry.size = Long.parseLong(size);
        return entry;
    }

    /**
     * Asks the user for the given document tree (request code 25 in MainActivity).
     */
    public static void requestTreeAccess(TcApplication app, Activity activity, String treeUri, int requestCode,
                                         boolean write) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists from API 26; older pickers start in their own default folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(treeUri));
        }
        // Persistable access is asked for so takePersistablePermission can keep the grant; write
        // access only when asked.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
        try {
            // A failed start, such as no app to pick a tree, shows the tree URI in a message
            // instead.
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable t) {
            AppUtils.showMessage(activity, app.getResourceString(R.string.cannot_open_filefolder) + "\n" + treeUri);
        }
    }

    /**
     * Keeps the access the picker granted to the tree in data across restarts.
     */
    public static void takePersistablePermission(ContentResolver resolver, Intent data) {
        // Keeps only the read and write bits of the picker's grant flags.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // A failure leaves grantedFlags unchanged, since the entry is put only after the
            // permission is taken.
            resolver.takePersistableUriPermission(data.getData(), flags);
            grantedFlags.put(data.getData().toString(), (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        } catch (Throwable t) {
        }
    }

    /**
     * Explains that the folder is write protected; OK leads to the tree picker through
     * InstallConfirmCallback.
     */
    public static void showWriteProtectedWarning(TcApplication app, Activity activity, String treeUri) {
        // The dialog is type 1, so OK passes 0 and Cancel passes 1 to the callback.
        final InstallConfirmCallback callback = new InstallConfirmCallback(app, activity, treeUri);
        AppUtils.showDialog(activity, app, app.getResourceString(R.string.title_warning),
                "The folder\n" + AppUtils.urlDecode(treeUri) + "\nis write protected.\n\nPlease allow access to it on the next page.",
                1, new AppUtils.DialogListener() {
                    @Override
                    public void onChoice(int choice) {
                        callback.onConfirmed(choice);
                    }
                });
    }

    /**
     * The folder (with a trailing slash) of a granted writable document tree that holds path, or
     * null.
     */
    public static String findRootForPath(TcApplication app, String path) {
        for (UriPermission permission : app.getContentResolver().getPersistedUriPermissions()) {
            String root = treePath(app, permission.getUri());
            // Read-only grants are skipped, and the first writable tree that holds path wins. root
            // ends with a slash, so Android/obb/ does not match Android/obbx; a path naming the
            // folder itself needs the slash too.
            if (root != null && permission.isWritePermission() && path.startsWith(root)) {
                return root;
            }
        }
        return null;
    }

    /**
     * The granted tree URI of a folder found by findRootForPath.
     */
    public static Uri getPersistedUri(TcApplication app, String root) {
        for (UriPermission permission : app.getContentResolver().getPersistedUriPermissions()) {
            // Compares in the form treePath gives, trailing slash included.
            if (root.equals(treePath(app, permission.getUri()))) {
                return permission.getUri();
            }
        }
        return null;
    }

    /**
     * The document ID of a folder below the tree, or null when it does not exist.
     */
    public static String resolveDocumentId(TcApplication app, ContentResolver resolver, String relPath, Uri treeUri) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        // A tree ID ending in ':' is a volume root. With relPath "a/b", "primary:" gives
        // "primary:a/b", while "primary:Android" gives "primary:Android/a/b".
        String documentId = treeId.endsWith(":") ? treeId + relPath : treeId + "/" + relPath;
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        // A query that finds no row, or fails, means the folder does not exist.
        return queryString(resolver, documentUri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null ? documentId : null;
    }

    /**
     * Creates a document in the folder parentDocumentId of the tree, or in the tree's own folder
     * when it is null.
     */
    public static Uri createDocument(ContentResolver resolver, Uri treeUri, String parentDocumentId, String name,
                                     String mimeType) throws FileNotFoundException {
        // The parent is a document ID inside the tree, so its URI is built through the tree to
        // keep the grant.
        String parent = parentDocumentId != null ? parentDocumentId : DocumentsContract.getTreeDocumentId(treeUri);
        return DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(treeUri, parent),
                mimeType != null ? mimeType : "application/octet-stream", name);
    }

    /**
     * Whether a content URI points into Android/data or Android/obb, which API 30 restricts.
     */
    public static boolean isRestrictedAndroidDataPath(String path) {
        // Decoded first, since the URI carries ':' and '/' as %3A and %2F.
        String decoded = AppUtils.urlDecode(path);
        return decoded.contains(":Android/data") || decoded.contains(":Android/obb");
    }

    /**
     * The folder of an external storage tree URI, with a trailing slash: the tree
     * "primary:Android/obb" is the folder Android/obb/ of the primary storage.
     */
    private static String treePath(TcApplication app, Uri uri) {
        // Only external storage trees map to file paths; other providers and plain document URIs
        // give null.
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority()) || !DocumentsContract.isTreeUri(uri)) {
            return null;
        }
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        int colon = treeId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = treeId.substring(0, colon);
        // "primary" is the external storage folder; other volumes, such as "1234-abcd", sit under
        // /storage/.
        String base = volume.equals("primary") ? app.externalStorageDir : "/storage/" + volume;
        // "1234-abcd:Music" gives "/storage/1234-abcd/Music/", and "1234-abcd:" gives
        // "/storage/1234-abcd/" with no doubled slash.
        return AppUtils.addSlash(AppUtils.addSlash(base) + treeId.substring(colon + 1));
    }

    private static String queryString(ContentResolver resolver, Uri uri, String column) {
        // The cursor is closed on every path. A null cursor, an empty result or any provider error
        // gives null.
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable t) {
        }
        return null;
    }
}
