package app.install;

/**
 * Progress and cancel queries that ZipArchive makes while it reads or writes an archive. Every
 * boolean answer tells the worker whether cancel has been requested.
 */
public interface SessionCallbacks {
	boolean isCancelled();

	/**
	 * The boolean answers of the other methods report whether this was called.
	 */
	void cancel();

	boolean setTotalProgress(int percent);

	boolean showFromTo(String from, String to);

	boolean setFileProgress(int percent);
}
