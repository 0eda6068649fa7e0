/*
 * Deletes one document through the storage access framework and returns the platform's boolean
 * unchanged; a missing document throws FileNotFoundException.
 */
package app.install;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

public final class DocumentDeleter {
	public static boolean deleteDocument(ContentResolver resolver, Uri documentUri) throws FileNotFoundException {
		return DocumentsContract.deleteDocument(resolver, documentUri);
	}
}
