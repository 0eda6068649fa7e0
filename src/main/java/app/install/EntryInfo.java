package app.install;

/**
 * Progress counters of an archive job, and whether the archive is a content: URI.
 */
public class EntryInfo
{
	public long readBytes = 0;
	public long nextOverallBytes = 0;
	public long bytesToAdd = 0;
	public long overallStep = 0;
	public boolean isContentUri = false;
}
