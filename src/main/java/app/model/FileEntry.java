package app.model;

/**
 * What a document query found out about a file.
 */
public final class FileEntry {
	/**
	 * Bytes; 0 until a query sets it.
	 */
	public long size = 0;
}
