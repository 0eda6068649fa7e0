package app.install;

/**
 * Byte counters and timing for a single archive entry.
 */
public class EntryInfo
{
	public long readBytes = 0;
	public long totalBytes = 0;
	public long writtenBytes = 0;
	public long elapsedTime = 0;
	public boolean finished = false;
}
