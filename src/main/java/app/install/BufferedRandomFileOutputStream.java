package app.install;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Seekable output on an already open file, such as a document's file descriptor.
 */
public final class BufferedRandomFileOutputStream extends RandomAccessFileOutputStream {
	/**
	 * Throws like the parent constructor when the stream's file cannot seek.
	 */
	public BufferedRandomFileOutputStream(FileOutputStream stream) throws IOException {
		super(stream);
	}
}
