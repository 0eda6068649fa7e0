/*
 * Wraps two platform APIs: opening a named write stream in a package install session, and creating
 * a file or folder document under a parent document URI. Each method returns the platform's result
 * unchanged.
 */
package app.install;

import android.content.ContentResolver;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens install session streams and creates documents below a document URI.
 */
public final class DocumentsHelper {
	/**
	 * Writing starts at offset 0, and size is the byte count the session is told to expect.
	 */
	public static OutputStream openSessionStreamSized(PackageInstaller.Session session, String name, long size) throws IOException {
		return session.openWrite(name, 0, size);
	}

	/**
	 * A length of -1 tells the session that the size is unknown.
	 */
	public static OutputStream openSessionStream(PackageInstaller.Session session, String name) throws IOException {
		return session.openWrite(name, 0, -1);
	}

	public static Uri createFileDocument(ContentResolver resolver, Uri parentDocument, String name) throws FileNotFoundException {
		// The octet-stream type makes the new document a plain file of bytes.
		return DocumentsContract.createDocument(resolver, parentDocument, "application/octet-stream", name);
	}

	public static Uri createDirectoryDocument(ContentResolver resolver, Uri parentDocument, String name) throws FileNotFoundException {
		// MIME_TYPE_DIR makes the provider create a folder rather than a file.
		return DocumentsContract.createDocument(resolver, parentDocument, DocumentsContract.Document.MIME_TYPE_DIR, name);
	}
}
