/*
 * Mutable record for one archive entry; status starts at -1 until the entry is filled in.
 */
package app.install;

public final class FileHeader {
	public int status = -1;
	public long position = 0;
	public byte[] data = null;
	public long size = 0;
	public String name = null;
	public String path = null;
	public int flags = 0;
}
