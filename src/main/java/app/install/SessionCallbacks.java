package app.install;

/**
 * Progress and cancel queries that ZipArchive makes while it reads or writes an archive. Every
 * boolean answer tells the worker whether cancel has been requested.
 */
public interface SessionCallbacks {
	boolean isReady();

	void cancel();

	boolean isApiLevelAtLeast(int api);

	boolean matchesPackage(String from, String to);

	boolean isErrorCode(int code);
}
